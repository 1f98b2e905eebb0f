/*
 * Holds the icon, title, info text and selection flag for one selector row. The Context and
 * resource-id constructors and setters decode the icon and look up the strings before storing
 * them.
 */
package jp.fenritor.ussy.selector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class SelectorData {
	private Bitmap _image;		//  画像
	private String _title;		// タイトル
	private String _info;		// 説明文
	private boolean _isSelected;

	public SelectorData() {
		super();
		_image = null;
		_title = "";
		_info = "";
		_isSelected = false;
	}

	public SelectorData(Bitmap image, String title, String info, boolean isSelected){
		super();
		this._image = image;
		this._title = title;
		this._info = info;
		this._isSelected = isSelected;
	}
	
	/**
	 * Loads the icon and both strings from resources; the selection flag keeps Java's default of
	 * false.
	 */
	public SelectorData(Context context, int icon, int title, int info){
		super();
		this.setImage(context, icon);
		this.setTitle(context, title);
		this.setInfo(context, info);
	}

	/**
	 * Same as the constructor above, but with an empty info string.
	 */
	public SelectorData(Context context, int icon, int title) {
		super();
		this.setImage(context, icon);
		this.setTitle(context, title);
		this.setInfo("");
	}

	/////////////////////////////////////////////
	// Setter
	/////////////////////////////////////////////
	public void setImage(Bitmap image){
		this._image = image;
	}

	public void setImage(Context context, int icon){
		// Decodes the drawable resource into a new full-size Bitmap on each call.
		setImage(BitmapFactory.decodeResource(context.getResources(), icon));
	}

	public void setTitle(String title){
		this._title = title;
	}

	public void setTitle(Context context, int title){
		setTitle(context.getString(title));
	}

	public void setInfo(String info){
		this._info = info;
	}

	public void setInfo(Context context, int info){
		setInfo(context.getString(info));
	}

	public void setSelected(boolean isSelected){
		this._isSelected = isSelected;
	}

	/////////////////////////////////////////////
	// Getter
	/////////////////////////////////////////////
	public Bitmap getImage(){
		return this._image;
	}

	public String getTitle(){
		return this._title;
	}

	public String getInfo(){
		return this._info;
	}

	public boolean isSelected(){
		return this._isSelected;
	}
}
