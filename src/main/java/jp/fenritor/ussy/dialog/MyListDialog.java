package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.shviewer.R;

/**
 * List dialog fed by MyListData items. Callers fill the list with addListItem, then call showList
 * to build a fresh MyListAdapter and show it. Clicks hide the dialog unless the caller installs
 * its own item-click listener.
 */
public class MyListDialog extends Dialog implements AdapterView.OnItemClickListener{
	private ListView _listView;
	private Context _parent = null;
	/**
	 * Passed to MyListAdapter, which reads this list directly, so items must be added before
	 * showList.
	 */
	List<MyListData> _listData;

	public MyListDialog(Context context) {
		super(context);
		_parent = context;
		_listData = new ArrayList<MyListData>();
		setContentView(R.layout.list_dialog);

		_listView = (ListView)findViewById(R.id.ld_listContent);
	    _listView.setOnItemClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(new Throwable(), "onCreate");
	}

	public void clearListItem(){
		_listData.clear();
	}

	public void addListItem(final MyListData data){
		_listData.add(data);
	}

	public int getListSize(){
		return _listData.size();
	}

	public MyListData getListData(int position){
		// Positions at or past the list size yield null here, and an empty string from getTitle
		// and getInfo.
		return position >= getListSize() ? null : _listData.get(position);
	}

	public String getTitle(int position){
		return position >= getListSize() ? "" : _listData.get(position).getTitle();
	}

	public String getInfo(int position){
		return position >= getListSize() ? "" : _listData.get(position).getInfo();
	}

	public void showList(){
		MyLog.d(new Throwable());

		// An empty list is only logged and the dialog is not shown.
		if(getListSize() == 0){
			MyLog.e(new Throwable(), " List size is 0");
		}
		else{
			MyListAdapter adapter = new MyListAdapter(_parent, android.R.layout.simple_list_item_1, _listData);
			_listView.setAdapter(adapter);
			show();

			MyLog.d(new Throwable());
		}
	}
	public void setSelection(int pos, boolean isSelected){
		// Scrolls to pos and marks the ListView itself selected; the row highlight instead comes
		// from MyListData.isSelected.
		_listView.setSelection(pos);
		_listView.setSelected(isSelected);
	}

	public void setListOnItemClickListener(AdapterView.OnItemClickListener listener){
		// ListView holds one click listener, so this replaces the dialog's own onItemClick, and
		// clicks no longer hide the dialog.
		_listView.setOnItemClickListener(listener);
	}

	public void setListOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
		_listView.setOnItemLongClickListener(listener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// hide keeps the dialog instance, so it can be shown again with showList.
		hide();
	}
}
