/*
 * Adapter that renders each MyListData as a row with an icon, a title, an info line and a
 * highlight. Rows are inflated from list_dialog_row on first use and reused afterwards.
 */
package jp.fenritor.ussy.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.fenritor.ussy.shviewer.R;

public class MyListAdapter extends ArrayAdapter<MyListData>
{
	private LayoutInflater _layoutInflater;

	public MyListAdapter(Context context, int textViewResourceId, List<MyListData> objects)
	{
		super(context, textViewResourceId, objects);

		_layoutInflater = (LayoutInflater)context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MyListData item = getItem(position);

		// A reused convertView keeps its old content, so every field below is rewritten for the
		// current item.
		if (convertView == null) {
			convertView = _layoutInflater.inflate(
					R.layout.list_dialog_row, null);
		}
		//image
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.ldr_imgIcon);
		imgIcon.setImageBitmap(item.getImage() );

		//title text
		TextView textTitle = (TextView) convertView.findViewById(R.id.ldr_textTitle);
		textTitle.setText(item.getTitle());

		//info text
		TextView textInfo1 = (TextView) convertView.findViewById(R.id.ldr_textInfo1);
		textInfo1.setText(item.getInfo());

		//background
		RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.ldr_layout);
		if(item.isSelected()){
			layout.setBackgroundResource(R.drawable.se_bg_blue);
		}  
		else{
			// A resource of 0 clears the background; without it, a recycled row could keep the
			// blue highlight of a previously selected item.
			layout.setBackgroundResource(0);
		}
		return convertView;
	}
}
