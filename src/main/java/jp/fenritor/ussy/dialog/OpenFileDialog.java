/*
 * Builds an AlertDialog listing the ways to open a file: explorer, bookmark and, only in memory
 * mode, gallery. Memory mode comes from ResourceHelper.isMemoryMode. The item order fixes the
 * index passed as "which" to onClick: 0 is explorer, 1 is bookmark, 2 is gallery.
 */
package jp.fenritor.ussy.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.shviewer.R;

public class OpenFileDialog extends AlertDialog.Builder implements
DialogInterface.OnClickListener{
	private Context _parent = null;
	private SeekBar _seekBarDistance;
	private TextView _textDistance;
	private CheckBox _cboxRestriction;
	private Button _btnOk, _btnDeleteAll, _btnCancel;

	private MarkerManager _markerMgr;
	private boolean _result = false;
	private boolean _isRestriction = false;
	private int _distance;

	public OpenFileDialog(Context context) {
		super(context);

		_parent = context;

		final CharSequence[] listItems;
		if(ResourceHelper.isMemoryMode(_parent)){
			listItems = new CharSequence[]{
					_parent.getString(R.string.dialog_open_file_method_explorer),
					_parent.getString(R.string.dialog_open_file_method_bookmark),
					_parent.getString(R.string.dialog_open_file_method_gallery)
			};    	
		}
		else{
			listItems = new CharSequence[]{
					_parent.getString(R.string.dialog_open_file_method_explorer),
					_parent.getString(R.string.dialog_open_file_method_bookmark)
			};
		}

		// Registers this object as the item click handler, so a tap calls onClick with the tapped
		// item's index.
		setItems(listItems, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
