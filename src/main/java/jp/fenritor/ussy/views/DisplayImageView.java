/*
 * Shows one decoded image as a second, scaled bitmap drawn at a pixel offset, and lets callers pan
 * and zoom it. Each Load method refreshes the display size, decodes a bitmap and passes it to
 * displayImage. displayImage computes the fit scale and the zoom limit, picks the initial zoom and
 * offset, and builds _bmpResized through getBmpResized. onDraw clamps the offset by the margin
 * rate before drawing. move, zoomUp, zoomDown and zoomAt change the same _zoomRate and
 * _imageX/_imageY and rebuild _bmpResized. In memory mode each change is also pushed to the
 * MarkerManager singleton so its markers follow the drawn image.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import java.io.InputStream;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.shviewer.R;

public class DisplayImageView extends View {
	/**
	 * Context used for system services, string lookups, preferences and toasts.
	 */
	private Context _parent;

	private final String TAG = "MyDisplayImageView";
	/**
	 * Subtracted from the display height in updateWindowSize, so every fit computation works on
	 * this reduced height.
	 */
	private final int HIGHT_DPI_STATUS_BAR_HEIGHT = 38;
	/**
	 * Multiplied by the larger of the width and height fit scales to give _zoomMax, so the cap
	 * depends on orientation.
	 */
	private final float ZOOM_MAX_PORT = 2.0f;
	private final float ZOOM_MAX_LAND = 3.0f;
	
	private final int ANIMATION_DURATION = 100;

	/**
	 * Top-left corner of _bmpResized in view pixels; it is negative when the scaled image is
	 * larger than the display.
	 */
	private int _imageX;
	private int _imageY;
	/**
	 * Smaller of the width and height fit scales, so the whole image (or the chosen half) fits the
	 * display; zoom methods use it as the lower bound.
	 */
	private float _fitScales;

	// Share of the display the image may leave empty when dragged (0.0 ~ 1.0)
	private float _margineRate = 0.7f;

	/**
	 * Owned by this view: displayImage recycles the old bitmap before storing a new one.
	 */
	private Bitmap _bmpImageFile = null; // decoded image
	private Bitmap _bmpResized = null; // scaled image that is drawn

 	/**
 	 * Default display size minus the status bar allowance, refreshed by updateWindowSize before
 	 * each load.
 	 */
 	private int _nWidthDisp;
	private int _nHeightDisp;
	private Bitmap _background;

	/**
	 * Chooses whether the whole bitmap or only its left or right half is scaled and measured; LEFT
	 * and RIGHT halve the width used in every scale computation.
	 */
	private DisplayRegion _displayRegion = DisplayRegion.ALL;
	
	/**
	 * Safe mode selects HIGH_COMPRESS decoding and the base size limit; off doubles the limit and
	 * uses LOW_COMPRESS.
	 */
	private boolean _isSafeMode = true;
	MarkerManager _markerMgr;
	/**
	 * Scale from _bmpImageFile to _bmpResized; it stays 0 until the first image, which makes
	 * PREVIOUS fall back to the fit scale.
	 */
	private float _zoomRate;
	private float _zoomMax;
	/**
	 * The marker manager receives _zoomRate divided by this value.
	 */
	int _sampleSize = 1;
	boolean _isMarkerDrawing;
	ResourceHelper _resHelper;

	/**
	 * Selects how displayImage chooses the zoom for a new image; PREVIOUS keeps the zoom relative
	 * to the new image's fit scale.
	 */
	public enum ScalePolicy {
		FIT_AUTO,
		FIT_WIDTH,
		FIT_HEIGHT,
		PREVIOUS,
	};

	public enum SpreadMode {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT,
		OFF,
	};

	/**
	 * LEFT and RIGHT show one half of a two-page bitmap; ALL shows the whole bitmap.
	 */
	public enum DisplayRegion {
		ALL,
		LEFT,
		RIGHT,
	};

	/**
	 * Where displayImage places the scaled image; INIT_POS_CONTINUE leaves _imageX and _imageY as
	 * they were.
	 */
	public enum InitialPosition {
		INIT_POS_CONTINUE,
		INIT_POS_TOP_LEFT,
		INIT_POS_TOP_CENTER,
		INIT_POS_TOP_RIGHT,
		INIT_POS_CENTER_LEFT,
		INIT_POS_CENTER_CENTER,
		INIT_POS_CENTER_RIGHT,
	};

	public DisplayImageView(Context context) {
		this(context, null, 0);
	}

	public DisplayImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    /**
     * The marker manager is fetched only in memory mode, and the display size is read at once so
     * it is set before the first load.
     */
    public DisplayImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context);
		_parent = context;		
		if (ResourceHelper.isMemoryMode(_parent)){
			_markerMgr = MarkerManager.getInstance();
		}
		updateWindowSize();
		_imageX = 0;
		_imageY = 0;

		_zoomRate = 0;
		_background = null;
		_resHelper = new ResourceHelper(_parent);
    }

	
	
	/**
	 * Decodes the stream at a size targeted to the display, rotates it by rotation degrees, then
	 * hands it to displayImage; returns false for a null stream or when displayImage fails.
	 */
	public boolean LoadInputStream(InputStream inputStream, boolean bInvalidate, ScalePolicy sPolicy,
			InitialPosition iPosition,int rotation,DisplayRegion region) {
		MyLog.v(TAG,"LoadInputStream" );
		
		// Refreshed first so that the decode target and the fit scales match the current
		// orientation.
		updateWindowSize();
		if (inputStream == null) {
			MyLog.e(TAG, "inputStream = null ");
			return false;
		}

		_displayRegion = region;

		BitmapHelper.COMPRESS_TYPE type = _isSafeMode ? BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS : BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS;
		Bitmap bitmap = BitmapHelper.getBitmap(inputStream, _nWidthDisp, _nHeightDisp, type);
		
		bitmap = BitmapHelper.rotateImage(bitmap, rotation);
		return displayImage(bitmap, bInvalidate, sPolicy, iPosition);
	}

	/**
	 * Decodes only once: while a background is held, later calls keep the first bitmap until
	 * unsetBackground clears it.
	 */
	public void setBackground(int resId){
		MyLog.d(this,"setBackground");
		if ( _background != null ){
			// Do nothing
		} else {
			Resources res = getResources();
			_background = BitmapFactory.decodeResource(res, resId);
		}
	}
	
	public void unsetBackground(){
		if ( _background != null ){
			_background.recycle();
			_background = null;
		}
	}
	
	/**
	 * Decodes a resource bitmap; when a background is set, the resource is composited over it and
	 * the composite is displayed instead.
	 */
	public boolean LoadResourceId(int resId,boolean bInvalidate, ScalePolicy sPolicy,
			InitialPosition iPosition,int rotation,DisplayRegion region){
		boolean ret = false;
	
		MyLog.d(this,"LoadResourceId");
		Resources res = getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res,resId);
		
		updateWindowSize();
		_displayRegion = region;
		if (_background == null ){
			ret = displayImage(bitmap, bInvalidate, sPolicy, iPosition);			
		} else {
			// Draw the resource over the background into a new bitmap
			Bitmap monitor = Bitmap.createBitmap(_background.getWidth(), _background.getHeight(), Bitmap.Config.RGB_565);
			// The composite takes the background's size, so any part of the resource beyond it is
			// cut off, and RGB_565 holds no alpha.
			Canvas mCvs = new Canvas(monitor);
			mCvs.drawBitmap(_background, 0, 0, null);
			mCvs.drawBitmap(bitmap, 0, 0, null);
			// The resource bitmap is recycled once drawn, because displayImage takes ownership of
			// the composite only.
			bitmap.recycle();
			ret = displayImage(monitor, bInvalidate, sPolicy, iPosition);
		}
		return ret;
	}

	/**
	 * Same path as LoadInputStream, but decodes from a file path.
	 */
	public boolean LoadImageFile(String  strFile, boolean bInvalidate, ScalePolicy sPolicy,
			InitialPosition iPosition,int rotation,DisplayRegion region) {
		MyLog.v(TAG,"LoadImageFile" );
		updateWindowSize();
		_displayRegion = region;
		

		BitmapHelper.COMPRESS_TYPE type = _isSafeMode ? BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS : BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS;
		Bitmap bitmap = BitmapHelper.getBitmap(strFile, _nWidthDisp, _nHeightDisp, type);
		return displayImage(bitmap, bInvalidate, sPolicy, iPosition);
	}

	/**
	 * Takes ownership of bitmap and sets the fit scale, _zoomMax, _zoomRate and the offset. It
	 * then rebuilds _bmpResized and returns true, or false for a null bitmap, a zero size or an
	 * unknown policy.
	 */
	private boolean displayImage(Bitmap bitmap, boolean bInvalidate,ScalePolicy sPolicy, InitialPosition iPosition){
		MyLog.d(this,"displayImage");
		
		if (bitmap == null) {
			MyLog.e(this,"bitmp = null ");
			return false;
		}
		// Recycled before replacement; on the zero-size failure below, the new bitmap has already
		// been stored.
		if (_bmpImageFile != null) {
			_bmpImageFile.recycle();
		}

		_bmpImageFile = bitmap;
		MyLog.v(TAG, "Decoded");

		int nWidth;
		if (_displayRegion == DisplayRegion.ALL) {
			nWidth = _bmpImageFile.getWidth();
		} else {
			nWidth = _bmpImageFile.getWidth() / 2;
		}
		int nHeight = _bmpImageFile.getHeight();

		if ((nWidth == 0) || (nHeight == 0)) {
			MyLog.e(TAG, "Invalid image size ( width = " + nWidth + ", nHeight = " + nHeight);
			Toast.makeText(this.getContext(), "Invalid image size ( width = " + nWidth + ", height = " + nHeight, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Kept so that PREVIOUS can rescale the old zoom against the new fit scale.
		float fOldFitScales = _fitScales; // oldscales

		// Example: a 1080x1882 display and a 2160x3000 image give a width scale of 0.5 and a
		// height scale of about 0.627, so _fitScales is 0.5 and the portrait _zoomMax is about
		// 1.25.
		float fWidthScales = (float) _nWidthDisp / nWidth;
		float fHeightScales = (float) _nHeightDisp / nHeight;
		_fitScales = Math.min(fWidthScales, fHeightScales);

		//zoom max <- 
		if(this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE){
			_zoomMax = Math.max(fWidthScales, fHeightScales)*ZOOM_MAX_LAND;
			MyLog.d(TAG,"LAND");
		}else if(this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
			_zoomMax = Math.max(fWidthScales, fHeightScales)*ZOOM_MAX_PORT;
			MyLog.d(TAG,"PORT");
		}
		// <- zoom max

		MyLog.d(this, "widthScale = " + fWidthScales + " heightScales = " + fHeightScales);

		switch (sPolicy) {
		case FIT_AUTO:
			MyLog.v(TAG, "FIT_AUTO");
			_zoomRate = _fitScales;
			break;
		case FIT_WIDTH:
			MyLog.v(TAG, "FIT_WIDTH");
			_zoomRate = fWidthScales;
			break;
		case FIT_HEIGHT:
			MyLog.v(TAG, "FIT_HEIGHT");
			_zoomRate = fHeightScales;
			break;
		case PREVIOUS:
			// oldscales
			if (_zoomRate == 0) {
				_zoomRate = _fitScales;
			} else {
				if (fOldFitScales != 0) {
					_zoomRate = _zoomRate * _fitScales / fOldFitScales;
				}
				if (_zoomRate < _fitScales) {
					_zoomRate = _fitScales;
				}
			}
			break;
		default:
			MyLog.e(this, "Invalid ScalePolicy");
			return false;
		}
		MyLog.d(this, "_zoomRate = " + _zoomRate);

		int sizeLimit = 0;
		if(_isSafeMode) {
			sizeLimit = BitmapHelper.getSizeLimit();
		}else  {
			sizeLimit = 2 * BitmapHelper.getSizeLimit();
		}
		
		// INIT_ZOOM_LIMIT
		if (_zoomRate * Math.max(nWidth, nHeight) > sizeLimit) {
			_zoomRate = (float) sizeLimit / Math.max(nWidth, nHeight);
			Toast.makeText(_parent, _parent.getText(R.string.toast_error_cant_zoom), Toast.LENGTH_SHORT).show();
		}

		switch (iPosition) {
		case INIT_POS_CONTINUE:
			// none;
			break;
		case INIT_POS_TOP_LEFT:
			_imageX = 0;
			_imageY = 0;
			break;
		case INIT_POS_TOP_CENTER:
			// Centering: a scaled width of 0.5*2160=1080 on a 1080 display gives 0. Wider images
			// get negative offsets, and the RIGHT cases align the right edges.
			_imageX = (int) ((_nWidthDisp - _zoomRate * nWidth) / 2);
			_imageY = 0;
			break;
		case INIT_POS_TOP_RIGHT:
			_imageX = (int) (_nWidthDisp - _zoomRate * nWidth);
			_imageY = 0;
			break;
		case INIT_POS_CENTER_LEFT:
			_imageX = 0;
			_imageY = (int) ((_nHeightDisp - _zoomRate * nHeight) / 2);
			break;
		case INIT_POS_CENTER_CENTER:
			_imageX = (int) ((_nWidthDisp - _zoomRate * nWidth) / 2);
			_imageY = (int) ((_nHeightDisp - _zoomRate * nHeight) / 2);
			break;
		case INIT_POS_CENTER_RIGHT:
			_imageX = (int) (_nWidthDisp - _zoomRate * nWidth);
			_imageY = (int) ((_nHeightDisp - _zoomRate * nHeight) / 2);
			break;
		}
		
		// The marker manager gets the full decoded width even when only half of the bitmap is
		// shown.
		if(_resHelper.isMemoryMode()){		
			_markerMgr.setCurrentZoomRate(_zoomRate/_sampleSize);
			_markerMgr.setCurrentOffset(_imageX, _imageY);
			_markerMgr.setImageWidth(_bmpImageFile.getWidth());	
		}
		Matrix matrix = new Matrix();
		matrix.postScale(_zoomRate, _zoomRate, 0f, 0f);
		// Bitmap.createBitmap can return its source bitmap, so the old resized bitmap is recycled
		// only when it is a separate object.
		if (_bmpResized != null  && _bmpImageFile != _bmpResized ) {
			_bmpResized.recycle();
		}
		_bmpResized = getBmpResized(_bmpImageFile, matrix);
		// With bInvalidate false, the caller decides when to redraw.
		if (bInvalidate) {
			MyLog.v(TAG, "invalidate");
			invalidate();
		}
		MyLog.v(TAG, "LoadImageFile Finish!!!");
		return true;
	}

	private Bitmap rotateImage(Bitmap bmp, int rotation) {
		Matrix matrix = new Matrix();
		if (rotation != 0) {
			matrix.preRotate(rotation);
			matrix.postScale(1.0f, 1.0f, 0f, 0f);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		return bmp;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no image, only the default View drawing runs.
		if (_bmpImageFile == null) {
			super.onDraw(canvas);
			MyLog.e(" onDraw: _bmpImageFile = null ");
			return;
		}
		if (_bmpResized == null) {
			MyLog.e("onDraw: _bmpResized = null");
			return;
		}

		// How far the image may be moved away from the display edges
		int nNoMovePixelX = (int) (_nWidthDisp * _margineRate);
		// Example: a 1080 display at rate 0.7 gives 756, so the image's right edge must stay at x
		// 324 or more and its left edge at x 756 or less, leaving at most 70% of the display
		// empty.
		int nNoMovePixelY = (int) (_nHeightDisp * _margineRate);

		// Image moved too far to the left
		if (_imageX + _bmpResized.getWidth() < _nWidthDisp - nNoMovePixelX) {
			// The clamp writes back to _imageX, so later moves and zooms start from the corrected
			// position.
			_imageX = _nWidthDisp - nNoMovePixelX - _bmpResized.getWidth();
		}
		// Image moved too far up
		if (_imageY + _bmpResized.getHeight() < _nHeightDisp - nNoMovePixelY) {
			_imageY = _nHeightDisp - nNoMovePixelY - _bmpResized.getHeight();
		}

		// Image moved too far to the right
		if (_imageX > nNoMovePixelX) {
			_imageX = nNoMovePixelX;
		}
		// Image moved too far down
		if (_imageY > nNoMovePixelY) {
			_imageY = nNoMovePixelY;
		}

		canvas.drawBitmap(_bmpResized, _imageX, _imageY, null);

		// Marker offsets are updated after clamping, so the markers match the drawn position.
		if(_resHelper.isMemoryMode()){		
			_markerMgr.setCurrentOffset(_imageX, _imageY);
			_markerMgr.showTargetPos(canvas);
			_markerMgr.drawLines(canvas);
		}

	}

	/**
	 * Move moves the image according to the (deltaX, deltaY).
	 * 
	 * @param deltaX
	 *            'x' of the displacement vector.
	 * @param deltaY
	 *            'y' of the displacement vector.
	 * @param rate
	 *            factor applied to the displacement.
	 */
	public void move(int deltaX, int deltaY, float rate) {
		MyLog.v(TAG, "Move  ( " + deltaX + "," + deltaY + ")");
		// The scaled displacement is truncated toward zero, and no bounds are applied until the
		// next onDraw.
		_imageX += (int) (deltaX * rate);
		_imageY += (int) (deltaY * rate);
		
		if(_resHelper.isMemoryMode()){		
			_markerMgr.setCurrentOffset(_imageX, _imageY);
		}
		invalidate();
	}

	public boolean zoomUp(float fRatio) {
		boolean ret = false;
		if (_bmpImageFile == null) {
			MyLog.e(this, "_bmpImageFile = null");
			return ret;
		}
		// Already at the cap: returns true without changing anything.
		if (_zoomRate >= _zoomMax) {
			MyLog.w(TAG, "zoomUp rate is over " + _zoomRate);
			return true;
		}
		// A zero ratio is only logged; the method goes on and rebuilds at the same scale.
		if (fRatio == 0) {
			MyLog.e(TAG, "zoomUp size = 0 ");
		}
		MyLog.v(TAG, "zoomUp size = " + fRatio);

		// Example: a ratio of 0.1 turns zoom 0.5 into 0.55.
		float fTmpZoomRate = _zoomRate * (1 + fRatio);

		if (fTmpZoomRate > _zoomMax) {
			MyLog.w(TAG, "zoomUp rate is over " + fTmpZoomRate);
			fTmpZoomRate = _zoomMax;
		}

		int nWidth;
		if (_displayRegion == DisplayRegion.ALL) {
			nWidth = _bmpImageFile.getWidth();
		} else {
			nWidth = _bmpImageFile.getWidth() / 2;
		}
		int nHeight = _bmpImageFile.getHeight();

		int sizeLimit = 0;
		if(_isSafeMode) {
			sizeLimit = BitmapHelper.getSizeLimit();
		}else  {
			sizeLimit = 2 * BitmapHelper.getSizeLimit();
		}
		
		// This limit check uses the current rate, before fTmpZoomRate is applied, and returns true
		// without zooming.
		if (_zoomRate * Math.max(nWidth, nHeight) > sizeLimit) {
			ret = true;
			return ret;
		}
		// The initial-position setting (default center-center) picks the anchor: the left options
		// keep the left edge fixed, the right options shift by the whole growth, and the others
		// shift by half. Example: width 2000 zoomed from 0.5 to 0.55 grows by 100 px, so center
		// mode moves _imageX by -50.
		String summary = _resHelper.getStringFromSpForSettings(R.string.key_setup_initial_position,
				_parent.getString(R.string.val_initial_position_center_center));
		if(summary.equals(_parent.getString(R.string.val_initial_position_center_left)) ||
				summary.equals(_parent.getString(R.string.val_initial_position_top_left))){
		
		}else if(summary.equals(_parent.getString(R.string.val_initial_position_center_right)) ||
				summary.equals(_parent.getString(R.string.val_initial_position_top_right))){
			_imageX -= (fTmpZoomRate - _zoomRate) * nWidth;
		}else {
			_imageX -= (fTmpZoomRate - _zoomRate) * nWidth / 2;
		}
	
		_zoomRate = fTmpZoomRate;
		
		if(_resHelper.isMemoryMode()){		
			_markerMgr.setCurrentZoomRate(_zoomRate/_sampleSize);
			_markerMgr.setCurrentOffset(_imageX, _imageY);
		}
		MyLog.d(this, "zoomUp rate = " + _zoomRate + " _imageX = " + _imageX + " width = " + _bmpImageFile.getWidth());
		// recycle <-
		if (Math.abs(_zoomRate - 1.0) < 0.1 ){
			MyLog.d(this, "Don't recycle");
		} else {
			if (_bmpResized != null  && _bmpImageFile != _bmpResized) {
				_bmpResized.recycle();
			}
			MyLog.d(this, "recycle");
		}

		Matrix matrix = new Matrix();
		matrix.postScale(_zoomRate, _zoomRate, 0f, 0f);
		try {
			_bmpResized = getBmpResized(_bmpImageFile, matrix);
		} catch (OutOfMemoryError err) {
			MyLog.e(this, "OutOfMemoryError occured!!!");
			if (_bmpResized != null  && _bmpImageFile != _bmpResized) {
				_bmpResized.recycle();
			}
			_bmpResized = null;
			return ret;
		}
		invalidate();
		ret = true;
		return ret;
	}

	public boolean zoomDown(float fRatio) {
		boolean ret = false;
		if (_bmpImageFile == null) {
			MyLog.e(this, "_bmpImageFile = null");
			return ret;
		}
		// Exact equality only: a rate just above the fit scale still goes through the steps below.
		if (_zoomRate == _fitScales) {
			return true;
		}
		// Example: a ratio of 0.1 turns zoom 1.0 into 0.9.
		float fTmpZoomRate = _zoomRate * (1 - fRatio);

		int nWidth;
		if (_displayRegion == DisplayRegion.ALL) {
			nWidth = _bmpImageFile.getWidth();
		} else {
			nWidth = _bmpImageFile.getWidth() / 2;
		}
		String summary = _resHelper.getStringFromSpForSettings(R.string.key_setup_initial_position,
				_parent.getString(R.string.val_initial_position_center_center));
	
		// Shrinking past the fit scale snaps to it, shifting _imageX by the shrink with the same
		// anchoring as zoomUp.
		if (fTmpZoomRate <= _fitScales) {
			MyLog.w(TAG, "zoomDown rate is under " + _zoomRate);
			if(summary.equals(_parent.getString(R.string.val_initial_position_center_left)) ||
					summary.equals(_parent.getString(R.string.val_initial_position_top_left))){
		
			}else if(summary.equals(_parent.getString(R.string.val_initial_position_center_right)) ||
					summary.equals(_parent.getString(R.string.val_initial_position_top_right))){
				_imageX += (_zoomRate - _fitScales) * nWidth;
			}else {
				_imageX += (_zoomRate - _fitScales) * nWidth / 2;
			}

			_zoomRate = _fitScales;
		} else {
			// Keep the x position when the image starts right of the left edge and overflows the right edge
			boolean canZoom = true;
			// When the left edge is inside the display and the right edge overflows it, the x
			// offset is kept as it is.
			if ((_imageX > 0) && (_imageX + _zoomRate * nWidth > _nWidthDisp)) {
				canZoom = false;
			}

			if (canZoom == true) {
				if(summary.equals(_parent.getString(R.string.val_initial_position_center_left)) ||
						summary.equals(_parent.getString(R.string.val_initial_position_top_left))){
			
			}else if(summary.equals(_parent.getString(R.string.val_initial_position_center_right)) ||
					summary.equals(_parent.getString(R.string.val_initial_position_top_right))){
					_imageX += (_zoomRate - fTmpZoomRate) * nWidth;
				}else {
					_imageX += (_zoomRate - fTmpZoomRate) * nWidth / 2;
				}
			}

			// When the image sits above the top and its bottom already ends inside the display, it
			// moves down by the whole shrink of the full bitmap height, keeping its bottom edge in
			// place.
			if (_imageY < 0 && _imageY + _zoomRate * _bmpImageFile.getHeight() < _nHeightDisp) {
				_imageY += (_zoomRate - fTmpZoomRate) * _bmpImageFile.getHeight();
			}

			_zoomRate = fTmpZoomRate;
		}
		
		if(_resHelper.isMemoryMode()){		
			_markerMgr.setCurrentZoomRate(_zoomRate/_sampleSize);
			_markerMgr.setCurrentOffset(_imageX, _imageY);
		}

		MyLog.d(this, "zoomDown rate = " + _zoomRate);
		// recycle <-
		if (Math.abs(_zoomRate - 1.0) < 0.1 ){
			MyLog.d(this, "Don't recycle");
		} else {
			if (_bmpResized != null  && _bmpImageFile != _bmpResized) {
				_bmpResized.recycle();
			}
		}

		Matrix matrix = new Matrix();
		matrix.postScale(_zoomRate, _zoomRate, 0f, 0f);
		try {
			_bmpResized = getBmpResized(_bmpImageFile, matrix);
		} catch (OutOfMemoryError err) {
			MyLog.e(this, "OutOfMemoryError occured!!!");
			if (_bmpResized != null  && _bmpImageFile != _bmpResized) {
				_bmpResized.recycle();
			}
			_bmpResized = null;
			return ret;
		}
		invalidate();
		ret = true;
		return ret;
	}

	/**
	 * Double-tap toggle: below 1.9 times the fit scale it zooms to twice the fit (at fit the rate
	 * is 2); otherwise it returns to the fit scale with the offset reset to the top-left.
	 */
	public boolean zoomUpDown(float x, float y) {
		MyLog.v(this, "zoomRate = " + _zoomRate + " _fitScales = " + _fitScales);
		MyLog.v(this, "x = " + x + " y = " + y);
		boolean ret = true;
		if (_zoomRate / _fitScales < 1.9) {
			MyLog.v(this, "zoom UP rate = " + (2 * _fitScales / _zoomRate));
			ret = zoomAt(2 * _fitScales / _zoomRate, x, y, false);
		} else {
			MyLog.v(this, "zoom Down rate = " + (_fitScales / _zoomRate));
			ret = zoomAt(_fitScales / _zoomRate, x, y, true);
		}
		return ret;
	}

	public boolean zoomAt(float rate, float x, float y, boolean isAutoFit) {
		boolean ret = false;
		if (_bmpImageFile == null) {
			MyLog.e(this, "_bmpImageFile = null");
			return ret;
		}

		// zoom limit <-
		if (_zoomRate * rate < _fitScales) {
			rate = _fitScales / _zoomRate;
		} else if (_zoomRate * rate > _zoomMax) {
			MyLog.w(TAG, "zoomUp rate is over " + _zoomRate);
			rate = _zoomMax / _zoomRate;
		}
		// zoom limit ->

		// calc image width/height <-
		_zoomRate *= rate;
		int nWidth;
		if (_displayRegion == DisplayRegion.ALL) {
			nWidth = _bmpImageFile.getWidth();
		} else {
			nWidth = _bmpImageFile.getWidth() / 2;
		}
		int nHeight = _bmpImageFile.getHeight();
		// calc image width/height ->

		// Safe Mode
		int sizeLimit = 0;
		if(_isSafeMode) {
			sizeLimit = BitmapHelper.getSizeLimit();
		}else  {
			sizeLimit = 2 * BitmapHelper.getSizeLimit();
		}
		
		// image size limit <-
		if (_zoomRate * Math.max(nWidth, nHeight) > sizeLimit) {
			_zoomRate /= rate;
			ret = true;
			return ret;
		}
		// image size limit ->

		// Calculate x, y <-
		if (isAutoFit) {
			_imageX = 0;
			_imageY = 0;
		} else {
			float left = 0.0f;
			float top = 0.0f;
			// Example: x=500 with rate 2 moves the image 500 px left; with rate 0.5 it moves 500
			// px right.
			if (rate >= 1.0f) {
				left = x * (1.0f - rate);
				top = y * (1.0f - rate);
			} else {
				left = x * ((1.0f / rate) - 1.0f);
				top = y * ((1.0f / rate) - 1.0f);
			}
			MyLog.d(this, "x = " + x + " y = " + y + " diffX = " + left + " diffY = " + top + "rate = " + rate);
			_imageX += left;
			_imageY += top;
		}
		// Calculate x, y ->

		if(_resHelper.isMemoryMode()){		
			_markerMgr.setCurrentZoomRate(_zoomRate/_sampleSize);
			_markerMgr.setCurrentOffset(_imageX, _imageY);
		}

		MyLog.d(this, "zoom rate = " + _zoomRate);
		

		Matrix matrix = new Matrix();
		matrix.postScale(_zoomRate, _zoomRate, 0f, 0f);

		// recycle <-
		if (Math.abs(_zoomRate - 1.0) < 0.1 ){
			MyLog.d(this, "Don't recycle");
		} else {
			if (_bmpResized != null  && _bmpImageFile != _bmpResized) {
				_bmpResized.recycle();
			}
		}
		// recycle ->
		try {
			_bmpResized = getBmpResized(_bmpImageFile, matrix);
		} catch (OutOfMemoryError err) {
			MyLog.e(this, "OutOfMemoryError occured!!!");
			if (_bmpResized != null  && _bmpImageFile != _bmpResized) {
				_bmpResized.recycle();
			}
			_bmpResized = null;
			return ret;
		}
		invalidate();

		ret = true;
		return ret;
	}

	private void updateWindowSize() {
		WindowManager wmWindowManager = (WindowManager) _parent.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wmWindowManager.getDefaultDisplay();
		// Uses the default display's full size, not this view's size. Example: 1080x1920 becomes
		// 1080x1882.
		_nWidthDisp = display.getWidth();
		_nHeightDisp = display.getHeight() - HIGHT_DPI_STATUS_BAR_HEIGHT; // leave room for the status bar
		MyLog.i(this, "_nWidthDisp = " + _nWidthDisp + " _nHeightDisp = "
				+ _nHeightDisp);
	}

	// Scales the whole bitmap or only its left or right half, depending on the display region
	private Bitmap getBmpResized(Bitmap bmp, Matrix matrix) {
		int nWidth;
		if (_displayRegion == DisplayRegion.ALL) {
			nWidth = _bmpImageFile.getWidth();
		} else {
			// In half mode the width is half minus one: a 2000-wide bitmap gives LEFT columns
			// 0-998 and RIGHT columns 999-1997.
			nWidth = _bmpImageFile.getWidth() / 2 - 1;
		}
		int nHeight = bmp.getHeight();
		Bitmap bmpResized = null;
		MyLog.i(new Throwable(), "width = " + nWidth + " height = " + nHeight);
		if (_displayRegion == DisplayRegion.ALL || _displayRegion == DisplayRegion.LEFT) {
			bmpResized = Bitmap.createBitmap(bmp, 0, 0, nWidth, nHeight, matrix, true);
		} else if (_displayRegion == DisplayRegion.RIGHT) {
			bmpResized = Bitmap.createBitmap(bmp, nWidth, 0, nWidth, nHeight, matrix, true);
		}
		return bmpResized;
	}

	/**
	 * Takes effect at the next onDraw.
	 */
	public void setMargineRate(float rate) {
		_margineRate = rate;
	}

	/**
	 * Returns how far the image would stand beyond the display horizontally
	 * after moving it by diffX, or 0 if it does not.
	 * @param diffX
	 *            horizontal displacement to check.
	 * @return the overhang in pixels, negative for the right side.
	 */
	public int getImageOverX(int diffX) {
		int ret = 0;
		// Zero, so both overhangs are measured against the display edges themselves.
		int nNoMovePixelX = 0;
		if (_bmpResized == null) {
			MyLog.e(new Throwable(), "_bmpResized == null ");
			return 0;
		}
		// Positive when there is a gap right of the image; this side ignores diffX.
		int rightOverX = _nWidthDisp + nNoMovePixelX - _imageX
				- _bmpResized.getWidth();
		int leftOverX = _imageX + diffX - nNoMovePixelX;

		// Example: display 1080, image width 1500, _imageX 100 and diffX 0 give right -520 and
		// left 100, so 100 is returned.
		if ((rightOverX < 0) && (leftOverX > 0)) {
			ret = leftOverX;
		} else if ((rightOverX > 0) && (leftOverX < 0)) {
			ret = -rightOverX;
		}

		MyLog.d(this, " _nWidthDisp = " + _nWidthDisp + " _imageX = " + _imageX
				+ " _bmpResized.getWidth() = " + _bmpResized.getWidth());
		return ret;
	}

	/**
	 * Shifts the image back by the overhang. In the example above, _imageX becomes 0; with _imageX
	 * -600 the result is -180, so _imageX becomes -420 and the right edge meets 1080.
	 */
	public void revertImagePosIfOut() {
		int overX = getImageOverX(0);

		if (overX != 0) {
			_imageX -= overX;
		}
		invalidate();
	}
	
	public void startTranslateRightAnimation() {
		// Slides the view in from one display width to the left over 100 ms.
		TranslateAnimation translate = new TranslateAnimation(-_nWidthDisp, 0, 0, 0);
		translate.setDuration(ANIMATION_DURATION);
		startAnimation(translate);
	}

	public void startTranslateLeftAnimation() {
		TranslateAnimation translate = new TranslateAnimation(_nWidthDisp, 0, 0, 0);
		translate.setDuration(ANIMATION_DURATION);
		startAnimation(translate);
	}
	
	public void startRotateRightAnimation(){
		// Spins from 180 to 360 degrees around the horizontal center at the bottom of the display
		// area.
		RotateAnimation rotate = new RotateAnimation(180, 360, _nWidthDisp / 2 , _nHeightDisp);
		rotate.setDuration(ANIMATION_DURATION);
		startAnimation(rotate);
	}

	public void startRotateLeftAnimation(){
		RotateAnimation rotate = new RotateAnimation(180, 0, _nWidthDisp / 2 , _nHeightDisp);
		rotate.setDuration(ANIMATION_DURATION);
		startAnimation(rotate);
	}
	
	public void startAlphaAnimation(){
		// Fades in from 10% opacity.
		AlphaAnimation alpha = new AlphaAnimation(0.1f, 1);
		alpha.setDuration(ANIMATION_DURATION);
		startAnimation(alpha);
	}

	/**
	 * Affects decoding and size limits from the next load or zoom onward.
	 */
	public void setSafeMode(boolean isSafeMode) {
		_isSafeMode = isSafeMode;
	}
}
