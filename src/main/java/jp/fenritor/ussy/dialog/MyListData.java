/*
 * Plain holder for one list row: a bitmap, a title, an info string and a selection flag read by
 * MyListAdapter. The Context constructors resolve resource ids into a decoded bitmap and strings.
 */
package jp.fenritor.ussy.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MyListData
{
	private Bitmap _image;
	private String _title;
	private String _info;
	private boolean _isSelected;
	
	/**
	 * Gives empty text and no image; _isSelected starts false, as in every constructor.
	 */
	public MyListData()
	{
		_image = null;
		_title = "";
		_info = "";
	}

	public MyListData(Bitmap image, String title, String info)
	{
		_image = image;
		_title = title;
		_info = info;
	}

	public MyListData(Context context, int imageId, int titleId, int infoId)
	{
		setImage(context, imageId);
		setTitle(context, titleId);
		setInfo(context, infoId);
	}

	/**
	 * Variant without info text; info is set to an empty string, so the row's info line shows
	 * blank.
	 */
	public MyListData(Context context, int imageId, int titleId)
	{
		setImage(context, imageId);
		setTitle(context, titleId);
		setInfo("");
	}

	public void setImage(Bitmap image){
		_image = image;
	}
	public void setImage(Context context, int resId){
		// Decodes the drawable resource into a Bitmap each time this is called.
		setImage( BitmapFactory.decodeResource(context.getResources(), resId));
	}
	public void setTitle(String title){
		_title = title;
	}
	public void setTitle(Context context, int resId){
		setTitle(context.getString(resId));
	}	
	public void setInfo(String info){
		_info = info;
	}
	public void setInfo(Context context, int resId){
		setInfo(context.getString(resId));
	}
	public void setSelected(boolean isSelected){
		_isSelected = isSelected;
	}

	public Bitmap getImage()	{return _image;}
	public String getTitle()	{return _title;}
	public String getInfo()		{return _info;}
	public boolean isSelected()	{return _isSelected;}
	
}
