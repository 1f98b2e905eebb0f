/*
 * Decodes images from a file path or a stream into RGB_565 bitmaps, downsampled toward a target
 * size, and rotates images read from a file to match their EXIF orientation. Each decoder first
 * reads only the bounds, then derives inSampleSize from the COMPRESS_TYPE and the target width and
 * height, adjusts it against _sizeLimit, and decodes again for real. The stream variants buffer
 * the whole stream because this two-pass decode needs the bytes twice. getRotationDegrees and
 * rotateImage are used together by getBitmap(String) and are also public.
 */
package jp.fenritor.ussy.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.fenritor.ussy.common.MyLog;

public class BitmapHelper {
	/**
	 * Longest side, in pixels, that the sample size aims to keep a decoded image within;
	 * getSizeLimit also returns it.
	 */
	private static final int _sizeLimit = 2048; 
	
	/**
	 * Selects which ratio sets the sample size: none, the width ratio, the height ratio, the
	 * larger of the two (smaller image) or the smaller of the two (larger image).
	 */
	public enum COMPRESS_TYPE
	{
		NO_COMPRESS,
		WIDTH,
		HEIGHT,
		HIGH_COMPRESS,
		LOW_COMPRESS,
	}
	
	/**
	 * width and height must be non-zero because they divide the source size, and nothing here
	 * catches the ArithmeticException. After an OutOfMemoryError the decode is retried once, after
	 * a garbage collection hint; a second failure propagates.
	 */
	public static Bitmap getBitmap(String file, int width, int height, COMPRESS_TYPE type){
		BitmapFactory.Options opt = new BitmapFactory.Options();

		// 画像情報のみ取得
        MyLog.i(new Throwable(), "getBitmap : file ");
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);

		// Each ratio is the integer quotient plus one. A 4000 px wide image with width 1000 gives
		// scaleW 5; with HIGH_COMPRESS and a 3000 px height over 1000 (scaleH 4), the sample size
		// starts at 5.
		int scaleW = (opt.outWidth/width)+1;
		int scaleH = (opt.outHeight/height)+1;
		
		switch(type){
			case NO_COMPRESS:
			{
				opt.inSampleSize = 1;
			}				
			break;
			case WIDTH:
			{
				opt.inSampleSize = scaleW;
			}
			break;
			case HEIGHT:
			{
				opt.inSampleSize = scaleH;
			}
			break;
			case HIGH_COMPRESS:
			{
				opt.inSampleSize = Math.max(scaleW, scaleH);
			}
			break;
			case LOW_COMPRESS:
			{
				opt.inSampleSize = Math.min(scaleW, scaleH);
			}
			break;
			default:
				break;
		}
		// The added one is taken back for values of 2 or more, so the example's 5 becomes 4 and
		// 4000 px decodes to 1000 px.
		if(opt.inSampleSize >= 2){
			opt.inSampleSize--;
		}

		// The sample size is raised by one step here: a 5000 px side under NO_COMPRESS goes from 1
		// to 2, giving 2500 px.
		if(Math.max(opt.outWidth, opt.outHeight)/opt.inSampleSize > _sizeLimit){
			opt.inSampleSize++;
		}
		
		MyLog.d(new Throwable(), "scaleW = " + opt.outWidth + " scaleH = " + opt.outHeight + " sampleSize = " + opt.inSampleSize);
		
		opt.inPurgeable = true;
		// RGB_565 uses two bytes per pixel and has no alpha channel, half the memory of ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inJustDecodeBounds = false;

		if(
			ResourceHelper.getInstance() != null	
		){
			DisplayMetrics dm = ResourceHelper.getInstance().getResource().getDisplayMetrics();
			// inDensity is set only when the ResourceHelper singleton exists; otherwise the decode
			// keeps the default density.
			opt.inDensity = dm.densityDpi;
		}

		Bitmap tImg = null;
		try
		{
			tImg = BitmapFactory.decodeFile(file, opt);
		}
		catch (OutOfMemoryError e){
			System.gc();
			e.printStackTrace();
			tImg = BitmapFactory.decodeFile(file, opt);
		}
		
		// The EXIF orientation is read from the same file, and the bitmap is rotated to match it.
		int rotation = getRotationDegrees(file);
		return rotateImage(tImg, rotation);	
	}
	
	/**
	 * The whole stream is read into memory because it cannot be rewound for the second decode
	 * pass. The stream is closed whether decoding finishes or not; on any exception null is
	 * returned.
	 */
	public static Bitmap createBitmap(InputStream is, int width, int height, COMPRESS_TYPE type){
		
		Bitmap sImg = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
	        byte[] buf = new byte[1024];
	        int	size = 0;
	        
	        while ((size = is.read(buf)) > 0) {
		        os.write(buf, 0, size);
	        }
	        
			BitmapFactory.Options opt = new BitmapFactory.Options();
			
			// 画像情報のみ取得
			opt.inJustDecodeBounds = true;
			// This pass fills only outWidth and outHeight; the second decode builds the byte array
			// again through another toByteArray call.
			BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size(), opt);
			int scaleW = (opt.outWidth/width)+1;
			int scaleH = (opt.outHeight/height)+1;
	
			switch(type){
				case NO_COMPRESS:
				{
					opt.inSampleSize = 1;
				}				
				break;
				case WIDTH:
				{
					opt.inSampleSize = scaleW;
				}
				break;
				case HEIGHT:
				{
					opt.inSampleSize = scaleH;
				}
				break;
				case HIGH_COMPRESS:
				{
					opt.inSampleSize = Math.max(scaleW, scaleH);
				}
				break;
				case LOW_COMPRESS:
				{
					opt.inSampleSize = Math.min(scaleW, scaleH);
				}
				break;
				default:
					break;
			}
			if(opt.inSampleSize >= 2){
				opt.inSampleSize--;
			}

			if(Math.max(opt.outWidth, opt.outHeight)/opt.inSampleSize > _sizeLimit){
				opt.inSampleSize++;
			}
			
			MyLog.d(new Throwable(), "width = " + opt.outWidth + " height = " + opt.outHeight + " sampleSize = " + opt.inSampleSize);
	
			opt.inJustDecodeBounds = false;
			opt.inPurgeable = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;	
			
			// Unlike getBitmap(String), this applies no EXIF rotation to the result.
			sImg = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size(), opt);

			os.close();	        

		} catch (Exception e) {
			MyLog.e(new Throwable(), e.getMessage());
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return sImg;
	}
	
	/**
	 * Differs from createBitmap in setting inDensity and not inPurgeable; on any exception,
	 * including a zero target size, it logs and returns null, closing the stream as on success.
	 */
	public static Bitmap getBitmap(InputStream is, int width, int height, COMPRESS_TYPE type){

		MyLog.i(new Throwable(), "getBitmap : InputStream ");
		
		Bitmap sImg = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
	        byte[] buf = new byte[1024];
	        int	size = 0;
	        
	        while ((size = is.read(buf)) > 0) {
		        os.write(buf, 0, size);
	        }
	        
			BitmapFactory.Options opt = new BitmapFactory.Options();
			
			// 画像情報のみ取得
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size(), opt);
			
			int scaleW = (opt.outWidth/width)+1;
			int scaleH = (opt.outHeight/height)+1;
			
			switch(type){
				case NO_COMPRESS:
				{
					opt.inSampleSize = 1;
				}				
				break;
				case WIDTH:
				{
					opt.inSampleSize = scaleW;
				}
				break;
				case HEIGHT:
				{
					opt.inSampleSize = scaleH;
				}
				break;
				case HIGH_COMPRESS:
				{
					opt.inSampleSize = Math.max(scaleW, scaleH);
				}
				break;
				case LOW_COMPRESS:
				{
					opt.inSampleSize = Math.min(scaleW, scaleH);
				}
				break;
				default:
					break;
			}
			if(opt.inSampleSize >= 2){
				opt.inSampleSize--;
			}
			
			if(Math.max(opt.outWidth, opt.outHeight)/opt.inSampleSize > _sizeLimit){
				opt.inSampleSize++;
			}
			
			MyLog.i("width = " + opt.outWidth + " height = " + opt.outHeight + " type=" + type + " size = " + opt.inSampleSize);
	
			opt.inJustDecodeBounds = false;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			
			if(ResourceHelper.getInstance() != null)
			{
				DisplayMetrics dm = ResourceHelper.getInstance().getResource().getDisplayMetrics();
				opt.inDensity = dm.densityDpi;
			}
			
			sImg = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size(), opt);

			os.close();	        

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	return sImg;
    }


	/**
	 * Returns 90, 180 or 270 for the matching EXIF orientation and 0 for anything else, including
	 * the mirrored orientations and a file that cannot be read.
	 */
	public static int getRotationDegrees(String file)
	{
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(file);
		} catch (IOException e){
			e.printStackTrace();
			MyLog.d(new Throwable(), e.getMessage());
			return 0;
		}

		final int iOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);  
		int degrees = 0;
		switch(iOrientation)
		  {
		    case ExifInterface.ORIENTATION_ROTATE_90:
		      degrees = 90;
		      break;
		    case ExifInterface.ORIENTATION_ROTATE_180:
		      degrees = 180;
		      break;
		    case ExifInterface.ORIENTATION_ROTATE_270:
		      degrees = 270;
		      break;
		    default:
		      break;
		  }
		MyLog.d(new Throwable(), "degrees = " + degrees);
		return degrees;
	}

	/**
	 * A rotation of 0 returns the same bitmap object. Otherwise a new bitmap is made, rotated
	 * clockwise, with width and height swapped for 90 and 270; the unit scale leaves the size
	 * unchanged. As in the file decoder, it retries once after an OutOfMemoryError.
	 */
	public static Bitmap rotateImage(Bitmap bmp, int rotation)
	{
		Bitmap ret = bmp;
		if(rotation != 0){
			Matrix matrix = new Matrix();
			matrix.preRotate(rotation);
			matrix.postScale( 1,1, 0, 0);
			// Bitmap オブジェクトに Matrix を利用して回転処理
		
			MyLog.d(new Throwable(),"rotation = " + rotation + "width = " + bmp.getWidth() + " height = " + bmp.getHeight());
			try{
				ret = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
			}
			catch (OutOfMemoryError e){
				System.gc();
				e.printStackTrace();
				ret = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
			}

		}
		return ret;
	}
	
	public static int getSizeLimit()
	{
		return _sizeLimit;
		
	}
}
