/*
 * Builds one list row per SelectorData from the selector_row layout, filling its icon, title and
 * info text, and tints the row light blue when the item is marked selected. SelectorDialog creates
 * it over its item list and redraws rows after changing selection flags.
 */
package jp.fenritor.ussy.selector;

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

public class SelectorAdapter extends ArrayAdapter<SelectorData> {

	private LayoutInflater _layoutInflater;
	private Context _context;
	
	public SelectorAdapter(Context context, int textViewResourceId, List<SelectorData> objects) {
        // The resource id only reaches ArrayAdapter; getView below always inflates selector_row
        // instead.
        super(context, textViewResourceId, objects);
        _context =context;
        _layoutInflater =
            (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectorData item = getItem(position);
        
        // A recycled row is refilled in full, background included, so nothing from its previous
        // item remains.
        if (null == convertView) {
            convertView = _layoutInflater.inflate(R.layout.selector_row, null);
        }
        
        ImageView imgIcon = (ImageView)convertView.findViewById(R.id.sr_imgIcon);
        imgIcon.setImageBitmap(item.getImage());
        
        TextView textTitle = (TextView)convertView.findViewById(R.id.sr_textTitle);
        textTitle.setText(item.getTitle());
        
        TextView textInfo1 = (TextView)convertView.findViewById(R.id.sr_textInfo1);
        textInfo1.setText(item.getInfo());
        
        RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.sr_layout);
        if (item.isSelected()) {
            layout.setBackgroundColor(_context.getResources().getColor(R.color.lightblue));
        } else {
        	layout.setBackgroundColor(_context.getResources().getColor(R.color.transparent));
        }
                
        return convertView;
    }
}
