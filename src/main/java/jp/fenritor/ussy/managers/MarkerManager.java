/*
 * Keeps one shared list of straight line markers drawn over images, each tagged with an image
 * index, and converts touch points between screen and image coordinates using the zoom rate,
 * offsets, a vertical target distance and the left/right half display region. Drawing,
 * hit-testing, visibility, limit and scoring methods act only on markers whose index equals the
 * current index and whose save date is empty; markers with a save date are history snapshots kept
 * in the same list. Lines persist as an XML file named from the image path plus a fixed extension,
 * read by loadLines and written by saveLines. Every change goes through updateDisplay, which
 * invalidates the attached view and recomputes the OK/NG/no-answer counts sent to listeners.
 * addStartPoint must run before addEndPoint, copyLastLine or moveLastLine, since they work on the
 * marker it creates.
 */
package jp.fenritor.ussy.managers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.DisplayImageView.DisplayRegion;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MarkerManager
{
	public enum ANSWER
	{
		OK, NG, IGNORE, NO_ANSWER
	};

	final String MARKER_FILE_EXTENSION = ".mrkr";

	/**
	 * Created eagerly, so getInstance never returns null and every caller shares the same list and
	 * settings.
	 */
	private static MarkerManager instance = new MarkerManager();
	private List<onMarkerManagerListener> _listenerList = new ArrayList<onMarkerManagerListener>();
	/**
	 * Zero or less disables the check in isOverLimitOfLine.
	 */
	private int _limitOfLines = 0;

	public void setOnMarkerControllerListener(onMarkerManagerListener listener)
	{
		_listenerList.add(listener);
	}

	public static MarkerManager getInstance()
	{
		return instance;
	}

	/**
	 * Coordinates are in unzoomed image pixels; in the RIGHT region they already include the
	 * half-image-width shift, so one marker keeps its place whichever half is shown.
	 */
	public class MarkerData
	{
		public int index = 0;
		public float x0 = 0;
		public float y0 = 0;
		public float x1 = 0;
		public float y1 = 0;
		public float width = 1.0f;
		public int color = Color.RED;
		public int alpha = 255;
		public boolean isSelected = false;
		public boolean isVisible = true;
		/**
		 * okCount and ngCount are cumulative tallies raised by setAnswer, while answer holds only
		 * the latest answer.
		 */
		public int okCount = 0;
		public int ngCount = 0;
		public ANSWER answer = ANSWER.NO_ANSWER;
		/**
		 * A non-empty value marks this marker as a history snapshot taken by saveHistory.
		 */
		public String saveDate = "";

		/**
		 * Copies every field; all are primitives, an enum or a String, so changing the copy never
		 * changes the source.
		 */
		@Override
		public MarkerData clone()
		{
			MarkerData data = new MarkerData();
			data.index = index;
			data.x0 = x0;
			data.y0 = y0;
			data.x1 = x1;
			data.y1 = y1;
			data.width = width;
			data.color = color;
			data.alpha = alpha;
			data.isSelected = isSelected;
			data.isVisible = isVisible;
			data.okCount = okCount;
			data.ngCount = ngCount;
			data.answer = answer;
			data.saveDate = saveDate;
			return data;
		}

		public boolean isHistoryData()
		{
			return !saveDate.isEmpty();
		}
	}

	/**
	 * Marker being drawn or last drawn; addEndPoint, copyLastLine and moveLastLine work on it, and
	 * cancelEndPoint resets it to null.
	 */
	private MarkerData _markerData = null;
	private List<MarkerData> _markerDataList = new ArrayList<MarkerData>();

	private float _width = 1.0f;
	private boolean _showTarget = false;
	private boolean _isScoringMode = false;
	/**
	 * Image index used as the filter for drawing, hit-testing, visibility, limits and scoring.
	 */
	private int _currentIndex = 0;
	private int _currentNumOk = 0;
	private int _currentNumNg = 0;
	private int _currentNumNoAnswer = 0;

	private int _color = Color.RED;
	private int _alpha = 255;

	private DisplayRegion _displayRegion = DisplayRegion.ALL;
	private int _imageWidth = 0;

	/**
	 * Vertical screen distance subtracted from touch y, so the point acted on sits above the
	 * finger.
	 */
	private float _distanceOfTarget = 0.0f;
	private float _zoomRate;
	private float _offsetX;
	private float _offsetY;

	private float _targetX;
	private float _targetY;

	private boolean _isRestrictionOfDrawing = false;

	DisplayImageView _displayImageView = null;

	private String _currentMarkerFile = "";
	private boolean _isRemain = true;
	private String _currentFilePath = "";

	/**
	 * Attribute names written by saveLines and read by loadLines; changing one makes existing
	 * files load that attribute as its default.
	 */
	private final String XML_TAG_INDEX = "id";
	private final String XML_TAG_START_X = "sx";
	private final String XML_TAG_START_Y = "sy";
	private final String XML_TAG_END_X = "ex";
	private final String XML_TAG_END_Y = "ey";
	private final String XML_TAG_LINE_WIDTH = "lw";
	private final String XML_TAG_LINE_COLOR = "lc";
	private final String XML_TAG_LINE_ALPHA = "la";
	private final String XML_TAG_IS_VISIBLE = "vi";
	private final String XML_TAG_OK_COUNT = "oc";
	private final String XML_TAG_NG_COUNT = "nc";
	private final String XML_TAG_RECENT_ANSWER = "ra";
	private final String XML_TAG_SAVE_DATE = "sa";

	public void setDisplayImageView(DisplayImageView displayImageView)
	{
		_displayImageView = displayImageView;
	}

	/**
	 * Redraws and recounts scores, because both depend on which index is current.
	 */
	public void setCurrentIndex(int pos)
	{
		_currentIndex = pos;
		updateDisplay();
	}

	public void setCurrentZoomRate(float rate)
	{
		_zoomRate = rate;
	}

	public float getCurrentZoomRate()
	{
		return _zoomRate;
	}

	public void setCurrentOffset(float offsetX, float offsetY)
	{
		_offsetX = offsetX;
		_offsetY = offsetY;
	}

	public void setDistanceOfTarget(float distance)
	{
		_distanceOfTarget = distance;
	}

	/**
	 * Returns the stored distance divided by ten, so setDistanceOfTarget(50) then gives 5.
	 */
	public float getDistanceOfTarget()
	{
		return _distanceOfTarget / 10.0f;
	}

	public void setRestrictionOfDrawing(boolean isRestriction)
	{
		_isRestrictionOfDrawing = isRestriction;
	}

	public boolean getRestrictionOfDrawing()
	{
		return _isRestrictionOfDrawing;
	}

	public void setRemain(boolean isRemain)
	{
		_isRemain = isRemain;
	}

	public boolean isRemain()
	{
		return _isRemain;
	}

	public void setImageWidth(int imageWidth)
	{
		_imageWidth = imageWidth;
	}

	public void setCurrentDisplayRegion(DisplayRegion displayRegion)
	{
		_displayRegion = displayRegion;
	}

	/**
	 * Returns null for an out-of-range position instead of throwing, unlike the getXxxAt methods
	 * below.
	 */
	public MarkerManager.MarkerData getMarkerData(int i)
	{
		if (i >= 0 && i < _markerDataList.size())
		{
			return _markerDataList.get(i);
		}
		return null;
	}

	private MarkerManager()
	{
	}

	/**
	 * Converts the touch to image coordinates: with offsetX 100 and zoom 2, touch x 300 gives (300
	 * - 100) / 2 = 100. Start and end begin at the same point until addEndPoint moves the end.
	 */
	public boolean addStartPoint(int index, float x, float y)
	{
		_markerData = new MarkerData();
		_markerData.index = index;
		_markerData.x0 = _markerData.x1 = (x - _offsetX) / _zoomRate;
		_markerData.y0 = _markerData.y1 = ((y - _distanceOfTarget) - _offsetY) / _zoomRate;

		// The right half is shown starting at the image centre, so half the width is added back;
		// with integer division, width 1001 adds 500.
		if (_displayRegion == DisplayRegion.RIGHT)
		{
			_markerData.x0 += (_imageWidth / 2);
			_markerData.x1 += (_imageWidth / 2);
		}

		_markerData.width = _width;
		_markerData.isSelected = false;
		_markerData.isVisible = true;
		// The marker is added to the list at once, so cancelEndPoint can remove it as the last
		// element.
		_markerDataList.add(_markerData);
		updateDisplay();

		return true;
	}

	/**
	 * Uses the same conversion as addStartPoint and copies the current colour, alpha and width
	 * onto the marker.
	 */
	public void addEndPoint(float x, float y)
	{
		_markerData.x1 = (x - _offsetX) / _zoomRate;

		if (_displayRegion == DisplayRegion.RIGHT)
		{
			_markerData.x1 += (_imageWidth / 2);
		}

		_markerData.y1 = ((y - _distanceOfTarget) - _offsetY) / _zoomRate;

		// Snaps to whichever axis has the larger change: a drag of 30 across and 10 down keeps y1
		// = y0, giving a horizontal line.
		if (_isRestrictionOfDrawing)
		{
			if (Math.abs(_markerData.x0 - _markerData.x1) > Math.abs(_markerData.y0 - _markerData.y1))
			{
				_markerData.y1 = _markerData.y0;
			}
			else
			{
				_markerData.x1 = _markerData.x0;
			}
		}

		_markerData.color = _color;
		_markerData.alpha = _alpha;
		_markerData.width = _width;

		updateDisplay();
	}

	/**
	 * Removes the last list element, which is the marker made by the latest start point as long as
	 * nothing was added after it.
	 */
	public void cancelEndPoint()
	{
		if (_markerDataList.isEmpty() == false)
		{
			_markerDataList.remove(_markerDataList.size() - 1);
			_markerData = null;
			updateDisplay();
		}
	}

	public boolean isLastLine()
	{
		if (_markerData != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Starts a new marker at the touch point with the same direction and length as the previous
	 * one: previous (10,10)-(40,20) and new start (100,50) give end (130,60).
	 */
	public void copyLastLine(int index, float x, float y)
	{
		if (_markerData == null)
		{
			MyLog.w(new Throwable(), "thre is no last data");
			return;
		}

		MarkerData prevMarkerData = _markerData;

		_markerData = new MarkerData();
		_markerData.index = index;
		_markerData.x0 = (x - _offsetX) / _zoomRate;
		_markerData.y0 = ((y - _distanceOfTarget) - _offsetY) / _zoomRate;

		if (_displayRegion == DisplayRegion.RIGHT)
		{
			_markerData.x0 += (_imageWidth / 2);
		}

		_markerData.x1 = _markerData.x0 - prevMarkerData.x0 + prevMarkerData.x1;
		_markerData.y1 = _markerData.y0 - prevMarkerData.y0 + prevMarkerData.y1;

		_markerData.color = _color;
		_markerData.alpha = _alpha;

		_markerData.width = _width;
		_markerData.isSelected = false;
		_markerData.isVisible = true;
		_markerDataList.add(_markerData);
		updateDisplay();
	}

	/**
	 * Shifts both ends by the distance from the current start to the touch point, so the line
	 * keeps its shape and its start lands under the touch.
	 */
	public void moveLastLine(float x, float y)
	{
		if (_markerData == null)
		{
			MyLog.w(new Throwable(), "thre is no last data");
			return;
		}

		if (_markerDataList.size() == 0)
		{
			MyLog.w(new Throwable(), "thre is no last data");
			return;
		}

		float diffX = ((x - _offsetX) / _zoomRate) - _markerData.x0;
		float diffY = ((y - _distanceOfTarget - _offsetY) / _zoomRate) - _markerData.y0;

		if (_displayRegion == DisplayRegion.RIGHT)
		{
			diffX += (_imageWidth / 2);
		}

		_markerData.x0 += diffX;
		_markerData.x1 += diffX;
		_markerData.y0 += diffY;
		_markerData.y1 += diffY;

		updateDisplay();
	}

	public void moveLine(int pos, float diffX, float diffY)
	{
		MarkerData data = _markerDataList.get(pos);
		if (data == null)
		{
			MyLog.w(new Throwable(), "thre is no last data");
			return;
		}

		data.x0 += diffX / _zoomRate;
		data.x1 += diffX / _zoomRate;
		data.y0 += diffY / _zoomRate;
		data.y1 += diffY / _zoomRate;

		updateDisplay();
	}

	public void setWidth(float width)
	{
		_width = width;
	}

	public float getWidth()
	{
		return _width;
	}

	public void setColor(int color)
	{
		_color = color;
	}

	public int getColor()
	{
		return _color;
	}

	public void setAlpha(int alpha)
	{
		_alpha = alpha;
	}

	public int getAlpha()
	{
		return _alpha;
	}

	/**
	 * These three getters take a valid list position; an out-of-range one makes the list throw.
	 */
	public float getWidthAt(int pos)
	{
		return _markerDataList.get(pos).width;
	}

	public int getColorAt(int pos)
	{
		return _markerDataList.get(pos).color;
	}
	
	public int getAlphaAt(int pos)
	{
		return _markerDataList.get(pos).alpha;
	}

	/**
	 * Maps each current, non-history marker back to screen coordinates and draws it with its own
	 * paint.
	 */
	public void drawLines(Canvas canvas)
	{
		MyLog.v(new Throwable(), "drawLines");

		if (_markerDataList.size() == 0)
		{
			return;
		}

		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}

			float sx;
			float ex;

			// In the LEFT region, lines lying wholly in the right half are skipped; with width
			// 1000 both x values above 500 means skip.
			if (_displayRegion == DisplayRegion.LEFT)
			{
				if (((_imageWidth / 2) < data.x0) && ((_imageWidth / 2) < data.x1))
				{
					continue;
				}

				sx = (data.x0 * _zoomRate) + _offsetX;
				ex = (data.x1 * _zoomRate) + _offsetX;
			}
			else if (_displayRegion == DisplayRegion.RIGHT)
			{
				// In the RIGHT region, lines wholly in the left half are skipped and x is shifted
				// back by half the width: x0 700 becomes 200 before zooming.
				if (((_imageWidth / 2) > data.x0) && ((_imageWidth / 2) > data.x1))
				{
					continue;
				}

				sx = (((data.x0 - (_imageWidth / 2)) * _zoomRate) + _offsetX);
				ex = (((data.x1 - (_imageWidth / 2)) * _zoomRate) + _offsetX);
			}
			else
			{
				sx = (data.x0 * _zoomRate) + _offsetX;
				ex = (data.x1 * _zoomRate) + _offsetX;
			}

			float sy = (data.y0 * _zoomRate) + _offsetY;
			float ey = (data.y1 * _zoomRate) + _offsetY;

			// Clip the line horizontally to the visible image area
			{
				// Right edge of the shown image on screen: width 1000, region ALL, zoom 0.5 and
				// offsetX 100 give 100 + 500 = 600; a half region uses 500 instead.
				float maxVal = _displayRegion == DisplayRegion.ALL ? _imageWidth : _imageWidth / 2;
				if (sx > (_offsetX + (_zoomRate * maxVal)))
				{
					// a and b describe y = a*x + b through both ends, so moving one end onto the
					// edge keeps it on the same line: (500,0)-(700,100) clipped at 600 gives y 50.
					float a = (ey - sy) / (ex - sx);
					float b = ((ex * sy) - (sx * ey)) / (ex - sx);
					sx = (_offsetX + (_zoomRate * maxVal));
					sy = a * sx + b;
				}

				if (ex > (_offsetX + (_zoomRate * maxVal)))
				{
					float a = (ey - sy) / (ex - sx);
					float b = ((ex * sy) - (sx * ey)) / (ex - sx);
					ex = (_offsetX + (_zoomRate * maxVal));
					ey = a * ex + b;
				}
			}
			// Same clipping against the left edge of the image, which on screen is at offsetX.
			if (sx < _offsetX)
			{
				float a = (ey - sy) / (ex - sx);
				float b = ((ex * sy) - (sx * ey)) / (ex - sx);
				sx = _offsetX;
				sy = a * sx + b;
			}

			if (ex < _offsetX)
			{
				float a = (ey - sy) / (ex - sx);
				float b = ((ex * sy) - (sx * ey)) / (ex - sx);
				ex = _offsetX;
				ey = a * ex + b;
			}

			float width = (data.width) * _zoomRate;
			int color = data.color;
			int alpha = data.alpha;

			Paint paint = new Paint();
			paint.setColor(color);

			// Selected and hidden lines are both drawn at a quarter of their alpha, 255 becoming
			// 63, so hidden lines stay faintly visible.
			if (data.isSelected == true || data.isVisible == false)
			{
				paint.setAlpha(alpha / 4);
			}
			else
			{
				paint.setAlpha(alpha);
			}

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(width);

			canvas.drawLine(sx, sy, ex, ey, paint);
		}
	}

	public void showTarget(boolean show)
	{
		_showTarget = show;
		updateDisplay();
	}

	public void setTargetPos(float x, float y)
	{
		this._targetX = x;
		this._targetY = y - _distanceOfTarget;
		updateDisplay();
	}

	/**
	 * Draws a crosshair whose arms are half the zoomed line width, plus a filled circle at alpha
	 * 50 showing where a line of the current width would go.
	 */
	public void showTargetPos(Canvas canvas)
	{
		if (!_showTarget)
		{
			return;
		}

		float lineSize = (_width * _zoomRate) / 2;

		Paint paint = new Paint();
		paint.setColor(_color);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);

		canvas.drawLine(_targetX - lineSize, _targetY, _targetX + lineSize, _targetY, paint);
		canvas.drawLine(_targetX, _targetY - lineSize, _targetX, _targetY + lineSize, paint);
		paint.setAlpha(50);
		paint.setStyle(Style.FILL);
		canvas.drawCircle(_targetX, _targetY, lineSize, paint);
	}

	/**
	 * Uses a 20-pixel margin and the raw touch y, unlike setLineSelected and deleteLine, which
	 * subtract the target distance and use margin 1. Returns the toggled position or -1.
	 */
	public int changeLineVisibility(final int index, float x, float y)
	{
		int pos = getOverlappedLine(index, x, y, 20.0);
		if (pos > -1)
		{
			_markerDataList.get(pos).isVisible = _markerDataList.get(pos).isVisible ? false : true;
		}

		updateDisplay();
		return pos;
	}

	public void setAllVisibility(boolean isVisible)
	{
		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}

			data.isVisible = isVisible;
		}

		updateDisplay();
	}

	/**
	 * Lines whose answer is OK become hidden; all other current lines become visible.
	 */
	public void hideNotOkAnswers()
	{
		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}

			if (data.answer != ANSWER.OK)
			{
				data.isVisible = true;
			}
			else
			{
				data.isVisible = false;
			}
		}

		updateDisplay();
	}

	/**
	 * Only current lines still without an answer stay visible.
	 */
	public void hideNoAnswerdAnswers()
	{
		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}

			if (data.answer == ANSWER.NO_ANSWER)
			{
				data.isVisible = true;
			}
			else
			{
				data.isVisible = false;
			}
		}

		updateDisplay();
	}

	/**
	 * Compares ngCount divided by okCount with the given rate: ok 4 and ng 1 give 0.25, so with
	 * rate 0.5 the line is hidden. Lines with okCount 0 always stay visible.
	 */
	public void hideLowAccuracyRateAnswers(float accuracyRate)
	{
		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}

			MyLog.d(new Throwable(), "accuracy rate = " + ((float) data.ngCount) / ((float) data.okCount));

			if ((data.okCount != 0) && !((((float) data.ngCount) / ((float) data.okCount)) >= accuracyRate))
			{
				data.isVisible = false;
			}
			else
			{
				data.isVisible = true;
			}
		}

		updateDisplay();
	}

	public boolean getLineVisibility(int pos)
	{
		if (pos < 0 || pos >= _markerDataList.size())
		{
			return false;
		}

		return _markerDataList.get(pos).isVisible;
	}

	public void editLine(int pos, float width, int color, int alpha)
	{
		MarkerData data = _markerDataList.get(pos);
		data.width = width;
		data.color = color;
		data.alpha = alpha;
		updateDisplay();
	}

	/**
	 * Marks the hit line as the only selected one; when nothing is hit, pos is -1 and every line
	 * is deselected. This method does not redraw.
	 */
	public void setLineSelected(final int index, float x, float y)
	{
		int pos = getOverlappedLine(index, x, y - _distanceOfTarget, 1);
		int counter = 0;
		for (Iterator<MarkerData> iter = _markerDataList.iterator(); iter.hasNext();)
		{
			MarkerData data = iter.next();
			if (counter == pos)
			{
				data.isSelected = true;
			}
			else
			{
				data.isSelected = false;
			}
			counter++;
		}
	}

	public void deleteLine(final int index, float x, float y)
	{
		int pos = getOverlappedLine(index, x, y - _distanceOfTarget, 1);
		if (pos > -1)
		{
			deleteLine(pos);
		}
	}

	/**
	 * When the last line is removed, deleteAllLines also deletes the marker file loaded last.
	 */
	public void deleteLine(int pos)
	{
		if ((pos < 0) || ((_markerDataList.size() <= pos)))
		{
			return;
		}

		_markerDataList.remove(pos);

		if (_markerDataList.isEmpty() == true)
		{
			deleteAllLines();
		}

		updateDisplay();
	}

	/**
	 * Walks the list from the end so the most recently added line wins when lines overlap, and
	 * returns its list position or -1. x and y are screen coordinates; in the RIGHT region stored
	 * x values are shifted left by half the width to match the shown half.
	 */
	public int getOverlappedLine(int index, float x, float y, double margine)
	{
		int counter = _markerDataList.size();
		boolean bMatch = false;

		// Convert the touch point to image coordinates
		x = (x - _offsetX) / _zoomRate;
		y = (y - _offsetY) / _zoomRate;

		for (ListIterator<MarkerData> iter = _markerDataList.listIterator(_markerDataList.size()); iter.hasPrevious();)
		{
			counter--;

			MarkerData data = iter.previous();

			double asx = data.x0;
			double aex = data.x1;
			double asy = data.y0;
			double aey = data.y1;
			float aWidth = data.width;

			if (_displayRegion == DisplayRegion.RIGHT)
			{
				asx -= (_imageWidth / 2);
				aex -= (_imageWidth / 2);
			}

			if (((index) != data.index) || (data.isHistoryData() == true))
			{
				continue;
			}

			// A quick bounding-box test, widened by half the line width plus the margin, rejects
			// far lines before the distance formula.
			if ((x < Math.min(asx, aex) - (aWidth / 2.0f) - margine) || (Math.max(asx, aex) + (aWidth / 2.0f) + margine < x))
			{
				MyLog.v(
					new Throwable(),
					" x = " + x + " x0 = " + asx + " x1 = " + aex);
				continue;
			}

			if ((y < Math.min(asy, aey) - (aWidth / 2.0f) - margine) || (Math.max(asy, aey) + (aWidth / 2.0f) + margine < y))
			{
				MyLog.v(
					new Throwable(),
					" y = " + y + " y0 = " + asy + " y1 = " + aey);
				continue;
			}

			// Distance from the point to the line through the segment
			double D = Math.abs(((aey - asy) * x + (asx - aex) * y + (asy * aex - asx * aey))
				/ (Math.sqrt(Math.pow((aey - asy), 2.0) + Math.pow((asx - aex), 2.0))));

			MyLog.v(
				new Throwable(),
				" x = " + x + ", y = " + y + " x0 = " + asx + ", y0 = " + asy + " x1 = " + aex + ", y1 = " + aey + ", distance = " + D);

			if (D < (((aWidth / 2.0f) + margine)))
			{
				MyLog.v(new Throwable(), "delete = " + counter);
				bMatch = true;
				break;
			}

		}

		if (bMatch == true)
		{
			MyLog.v(new Throwable(), "remove at" + counter);
		}
		else
		{
			counter = -1;
		}

		return counter;
	}

	/**
	 * Does nothing until loadLines or a path-taking save has set the current path.
	 */
	public void saveLines(Context context, boolean isForce)
	{
		if (_currentFilePath.equals("") == false)
		{
			saveLines(context, _currentFilePath, isForce);
		}
	}

	public void saveLines(Context context, String filePath, boolean isForce)
	{
		FileOutputStream outStream = null;
		try
		{
			MyLog.d(new Throwable(), filePath);

			// Without isForce an empty list is not written, so the old file stays; forcing lets an
			// emptied list overwrite it.
			if (_markerDataList.size() == 0 && !isForce)
			{
				MyLog.d(new Throwable(), "There is a no line");
				return;
			}

			// The path is stored before writing, so later saveLines(context, isForce) calls reuse
			// it.
			_currentFilePath = filePath;

			File file = new File(filePath + MARKER_FILE_EXTENSION);
			// append is false, so the file is rewritten whole each time.
			outStream = new FileOutputStream(file, false);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));

			Iterator<MarkerData> iter = _markerDataList.iterator();

			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.append("<items version=\"1.0\">\n");

			while (iter.hasNext())
			{
				MarkerData data = iter.next();
				// Values are written with Java's toString, and answer as its enum name, which
				// loadLines reads back with ANSWER.valueOf.
				String strMarker = "\t<mkr "
					+ XML_TAG_INDEX + "=\"" + data.index + "\" "
					+ XML_TAG_START_X + "=\"" + data.x0 + "\" "
					+ XML_TAG_START_Y + "=\"" + data.y0 + "\" "
					+ XML_TAG_END_X + "=\"" + data.x1 + "\" "
					+ XML_TAG_END_Y + "=\"" + data.y1 + "\" "
					+ XML_TAG_LINE_WIDTH + "=\"" + data.width + "\" "
					+ XML_TAG_LINE_COLOR + "=\"" + data.color + "\" "
					+ XML_TAG_LINE_ALPHA + "=\"" + data.alpha + "\" "
					+ XML_TAG_IS_VISIBLE + "=\"" + data.isVisible + "\" "
					+ XML_TAG_OK_COUNT + "=\"" + data.okCount + "\" "
					+ XML_TAG_NG_COUNT + "=\"" + data.ngCount + "\" "
					+ XML_TAG_RECENT_ANSWER + "=\"" + data.answer + "\" "
					+ XML_TAG_SAVE_DATE + "=\"" + data.saveDate + "\""
					+ " />\n";
				MyLog.i(new Throwable(), strMarker);
				writer.append(strMarker);
			}
			writer.append("</items>\n");

			writer.close();
			outStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (outStream != null)
			{
				try
				{
					outStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the marker file path set by loadLines only while that file exists, and an empty
	 * string otherwise.
	 */
	public String getCurrentMarkerFilePath()
	{
		File file = new File(_currentMarkerFile);

		if (!file.exists())
		{
			MyLog.w(
				new Throwable(),
				_currentMarkerFile + " isn't exsist");
			return "";
		}
		else
		{
			return _currentMarkerFile;
		}
	}

	/**
	 * Clears the list for every index, history included, and deletes the file on disk; the view is
	 * redrawn here only when the file existed.
	 */
	public void deleteAllLines()
	{
		_markerDataList.clear();
		MyLog.d(new Throwable(), "Delete :" + _currentMarkerFile);
		File file = new File(_currentMarkerFile);

		if (!file.exists())
		{
			MyLog.w(
				new Throwable(),
				_currentMarkerFile + " isn't exsist");
		}
		else
		{
			file.delete();
			updateDisplay();
		}
	}

	public void loadLines(Context context, String filePath)
	{
		MyLog.d(new Throwable(), " load file = " + filePath);

		// The list is cleared before the file check, so a missing file leaves no lines loaded.
		_markerDataList.clear();

		_currentFilePath = filePath;

		File file = new File(filePath + MARKER_FILE_EXTENSION);
		_currentMarkerFile = filePath + MARKER_FILE_EXTENSION;

		if (!file.exists())
		{
			MyLog.w(
				new Throwable(),
				filePath + MARKER_FILE_EXTENSION + " isn't exsist");
		}
		else
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);

				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				String oneLine;
				StringBuffer xmlBuffer = new StringBuffer();

				// Lines are trimmed and joined without newlines, so indentation adds no text
				// events for the parser.
				while ((oneLine = reader.readLine()) != null)
				{
					xmlBuffer.append(oneLine.trim());
				}

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xmlBuffer.toString()));

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					switch (eventType)
					{
					case XmlPullParser.START_TAG:
						// Only mkr start tags become markers; each missing attribute takes a
						// default, with width defaulting to 0 rather than the class default of
						// 1.0.
						if (xpp.getName().equals("mkr") == true)
						{
							MarkerData markerData = new MarkerData();
							String val;
							val = xpp.getAttributeValue(null, XML_TAG_INDEX);
							// A malformed number or unknown answer name makes valueOf throw an
							// unchecked exception, which these catch blocks do not handle.
							markerData.index = val != null ? Integer.valueOf(val) : 0;
							val = xpp.getAttributeValue(null, XML_TAG_START_X);
							markerData.x0 = val != null ? Float.valueOf(val) : 0;
							val = xpp.getAttributeValue(null, XML_TAG_START_Y);
							markerData.y0 = val != null ? Float.valueOf(val) : 0;
							val = xpp.getAttributeValue(null, XML_TAG_END_X);
							markerData.x1 = val != null ? Float.valueOf(val) : 0;
							val = xpp.getAttributeValue(null, XML_TAG_END_Y);
							markerData.y1 = val != null ? Float.valueOf(val) : 0;
							val = xpp.getAttributeValue(null, XML_TAG_LINE_WIDTH);
							markerData.width = val != null ? Float.valueOf(val) : 0;
							val = xpp.getAttributeValue(null, XML_TAG_LINE_COLOR);
							markerData.color = val != null ? Integer.valueOf(val) : Color.RED;
							val = xpp.getAttributeValue(null, XML_TAG_LINE_ALPHA);
							markerData.alpha = val != null ? Integer.valueOf(val) : 255;
							val = xpp.getAttributeValue(null, XML_TAG_IS_VISIBLE);
							markerData.isVisible = val != null ? Boolean.valueOf(val) : true;
							val = xpp.getAttributeValue(null, XML_TAG_OK_COUNT);
							markerData.okCount = val != null ? Integer.valueOf(val) : 0;
							val = xpp.getAttributeValue(null, XML_TAG_NG_COUNT);
							markerData.ngCount = val != null ? Integer.valueOf(val) : 0;
							val = xpp.getAttributeValue(null, XML_TAG_RECENT_ANSWER);
							markerData.answer = val != null ? ANSWER.valueOf(val) : ANSWER.NO_ANSWER;
							val = xpp.getAttributeValue(null, XML_TAG_SAVE_DATE);
							markerData.saveDate = val != null ? val : "";
							_markerDataList.add(markerData);
						}
						break;

					default:
						break;
					}
					eventType = xpp.next();
				}
				reader.close();
			}
			catch (FileNotFoundException e)
			{
				// After a parse or read error, markers read before the error stay in the list.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			updateCurrentScore();
		}
	}

	/**
	 * Stores the drawing colour, alpha and width for new lines; loadFromSP reads them back with
	 * defaults red, 255 and 30.
	 */
	public void saveToSP(Context context)
	{
		ResourceHelper resHelper = new ResourceHelper(context);

		resHelper.putToSp(R.string.key_sp_marker_color, _color);
		resHelper.putToSp(R.string.key_sp_marker_alpha, _alpha);
		resHelper.putToSp(R.string.key_sp_marker_width, _width);
		resHelper.commitSp();
	}

	public void loadFromSP(Context context)
	{
		ResourceHelper resHelper = new ResourceHelper(context);
		_color = resHelper.getIntFromSp(R.string.key_sp_marker_color, Color.RED);
		_alpha = resHelper.getIntFromSp(R.string.key_sp_marker_alpha, 255);
		_width = resHelper.getFloatFromSp(R.string.key_sp_marker_width, 30.0f);
	}

	public void setLimitOfLine(int limitOfLine)
	{
		this._limitOfLines = limitOfLine;
	}

	/**
	 * Counts current, non-history lines and reports true once the count reaches the limit: with
	 * limit 3, the third line returns true.
	 */
	public boolean isOverLimitOfLine()
	{
		if (_limitOfLines > 0)
		{
			int count = 0;
			for (Iterator<MarkerData> iter = _markerDataList.iterator(); iter.hasNext();)
			{
				MarkerData data = iter.next();

				if (data.index != _currentIndex)
				{
					continue;
				}

				if (data.isHistoryData())
				{
					continue;
				}

				count++;
				if (count >= _limitOfLines)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Every change comes through here, so the view redraws and listeners get fresh counts.
	 */
	private void updateDisplay()
	{
		if (_displayImageView != null)
		{
			_displayImageView.invalidate();
		}

		updateCurrentScore();
	}

	public void setScoringMode(boolean isScoringMode)
	{
		this._isScoringMode = isScoringMode;
	}

	public boolean isScoringMode()
	{
		return this._isScoringMode;
	}

	/**
	 * Clears only the latest answers; the cumulative okCount and ngCount stay.
	 */
	public void resetScore()
	{
		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}

			data.answer = ANSWER.NO_ANSWER;
		}

		updateCurrentScore();
	}

	/**
	 * Clears the cumulative tallies but keeps each latest answer.
	 */
	public void resetScoreRate()
	{
		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}

			data.ngCount = 0;
			data.okCount = 0;
		}

		updateCurrentScore();
	}

	/**
	 * IGNORE answers are counted in none of the three totals. Listeners are told on every call,
	 * even when the counts have not changed.
	 */
	private void updateCurrentScore()
	{
		_currentNumNoAnswer = 0;
		_currentNumOk = 0;
		_currentNumNg = 0;

		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}
			switch (data.answer)
			{
			case NG:
				_currentNumNg++;
				continue;

			case OK:
				_currentNumOk++;
				continue;

			case NO_ANSWER:
				_currentNumNoAnswer++;
				continue;

			default:
				continue;
			}
		}

		for (onMarkerManagerListener listener : _listenerList)
		{
			listener.onScoreChanged(_currentNumNoAnswer, _currentNumOk, _currentNumNg);
		}
	}

	public int getNumNoAnswer()
	{
		return _currentNumNoAnswer;
	}

	public int getNumOk()
	{
		return _currentNumOk;
	}

	public int getNumNg()
	{
		return _currentNumNg;
	}

	/**
	 * Sets the latest answer and raises the matching tally; IGNORE and NO_ANSWER change only the
	 * answer.
	 */
	public void setAnswer(int pos, ANSWER answer)
	{
		MarkerData data = _markerDataList.get(pos);
		data.answer = answer;
		switch (answer)
		{
		case OK:
			data.okCount += 1;
			break;

		case NG:
			data.ngCount += 1;
			break;

		default:
			break;
		}

		updateCurrentScore();
	}

	public ANSWER getAnswer(int pos)
	{
		return _markerDataList.get(pos).answer;
	}

	public interface onMarkerManagerListener
	{
		public void onScoreChanged(int noAnswerCount, int numOk, int numNg);
	};

	/**
	 * Copies are gathered in a separate list and added after the loop, since adding while
	 * iterating would make the list iterator throw.
	 */
	public void saveHistory(Context context, String date)
	{
		List<MarkerData> historyList = new ArrayList<MarkerData>();

		for (MarkerData data : _markerDataList)
		{
			if (data.index != _currentIndex)
			{
				continue;
			}

			if (data.isHistoryData())
			{
				continue;
			}

			MarkerData historyData = data.clone();
			historyData.saveDate = date;
			historyList.add(historyData);
		}

		_markerDataList.addAll(historyList);

		// Forced save writes the snapshots to the current file even if nothing else changed.
		saveLines(context, true);
	}

	/**
	 * Loading replaces the in-memory list and the current path as a side effect.
	 */
	public boolean hasHistory(Context context, String filePath, int index, String date)
	{
		loadLines(context, filePath);

		for (MarkerData data : _markerDataList)
		{
			if (data.index != index)
			{
				continue;
			}

			if (data.saveDate.equals(date))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Current lines of this index are dropped and replaced by copies of the matching snapshot with
	 * the date cleared; the snapshots themselves stay for later restores.
	 */
	public void loadHistory(Context context, String filePath, int index, String date)
	{
		loadLines(context, filePath);

		List<MarkerData> restoredList = new ArrayList<MarkerData>();
		for (Iterator<MarkerData> iter = _markerDataList.iterator(); iter.hasNext();)
		{
			MarkerData data = iter.next();

			if (data.index != index)
			{
				continue;
			}

			// Current lines are replaced by the restored history lines
			if (!data.isHistoryData())
			{
				iter.remove();
				continue;
			}

			if (data.saveDate.equals(date))
			{
				MarkerData restoredData = data.clone();
				restoredData.saveDate = "";
				restoredList.add(restoredData);
			}
		}

		_markerDataList.addAll(restoredList);

		saveLines(context, true);
		updateDisplay();
	}

	/**
	 * The previous path is kept so that after editing and saving the other file, the earlier file
	 * is loaded back into memory.
	 */
	public void deleteHistory(Context context, String filePath, int index, String date)
	{
		String previousFilePath = _currentFilePath;

		loadLines(context, filePath);

		for (Iterator<MarkerData> iter = _markerDataList.iterator(); iter.hasNext();)
		{
			MarkerData data = iter.next();
			if (data.index != index)
			{
				continue;
			}

			if (data.saveDate.equals(date))
			{
				iter.remove();
			}
		}

		saveLines(context, true);
		loadLines(context, previousFilePath);
	}
}
