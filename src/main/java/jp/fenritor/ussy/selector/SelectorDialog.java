/*
 * Shows a list of SelectorData rows next to a preview pane: an image, a title, three info lines
 * and a path bar, each of the texts hidden until its setter runs. Callers fill the list with
 * addListItem, then showList attaches a SelectorAdapter and shows the dialog; setHighlight changes
 * item flags and redraws. Button clicks go to protected hooks that only log, except Cancel, which
 * cancels the dialog, so subclasses supply the behaviour. Preview images from a stream, file,
 * resource or Bitmap all end in setSelectedImage(Bitmap), which scales them to fit 150 by 150.
 */
package jp.fenritor.ussy.selector;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.shviewer.R;

public class SelectorDialog extends Dialog {
	private final int PREVIEW_WIDTH = 150;
	private final int PREVIEW_HEIGHT = 150;
	private RelativeLayout _layoutPath;
	private TextView _textPath;
	private TextView _textInfo3;
	private TextView _textInfo2;
	private TextView _textInfo1;
	private TextView _textTitle;
	private ImageButton _btnDrive;
	private ImageButton _btnUp;
	private Button _btnOk;
	private Button _btnCancel;
	private Context _parent = null;
	private ListView _listView;
	List<SelectorData> _listData;
	/**
	 * Runs the background stream decodes in setSelectedImage(InputStream); a cached pool starts
	 * threads as needed.
	 */
	private ExecutorService _bmpExecutor = Executors.newCachedThreadPool();

	public SelectorDialog(final Context context) {
		super(context);
		_parent = context;

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
				
		_listData = new ArrayList<SelectorData>();
		
		setContentView(R.layout.selector);
		
		// リソース取得
		_listView = (ListView)findViewById(R.id.se_listContent);
		_textTitle = (TextView)findViewById(R.id.se_textTitle);
		// INVISIBLE keeps the title's space in the layout, unlike the GONE info lines and path
		// bar.
		_textTitle.setVisibility(View.INVISIBLE);
		_textInfo1 = (TextView)findViewById(R.id.se_textInfo1);
		_textInfo1.setVisibility(View.GONE);
		_textInfo2 = (TextView)findViewById(R.id.se_textInfo2);
		_textInfo2.setVisibility(View.GONE);
		_textInfo3 = (TextView)findViewById(R.id.se_textInfo3);
		_textInfo3.setVisibility(View.GONE);
		_textPath = (TextView)findViewById(R.id.se_textPath);
		_layoutPath = (RelativeLayout)findViewById(R.id.se_layoutPath);
		_layoutPath.setVisibility(View.GONE);
	}

	/**
	 * Dialog.onCreate runs when the dialog is first shown, so the button hooks are wired only from
	 * then on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(new Throwable(), "onCreate");

		//OKボタンの設定
		_btnOk = (Button)findViewById(R.id.se_btnOk);
		_btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickOk();
			}
		});

		//Cancelボタンの設定
		_btnCancel = (Button)findViewById(R.id.se_btnCancel);
		_btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickCancel();
			}
		});

		//上へアップボタン
		_btnUp = (ImageButton)findViewById(R.id.se_btnUp);
		_btnUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickUp();
			}
		});

		//ドライブボタン
		_btnDrive = (ImageButton)findViewById(R.id.se_btnDrive);
		_btnDrive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickDrive();
			}
		});
	}

	/////////////////////////////////////////////
	// リストデータ操作
	/////////////////////////////////////////////
	/**
	 * <h1>機能</h1>
	 * 　リストのデータを全て削除する
	 * <h1>備考</h1>
	 * 　なし
	 */
	public void clearListItem(){
		_listData.clear();
	}

	/**
	 * <h1>機能</h1>
	 * 　リストの最下段に行を追加する
	 * <h1>備考</h1>
	 * 　なし
	 */
	public void addListItem(SelectorData data){
		_listData.add(data);
	}

	/**
	 * <h1>機能</h1>
	 * 　リストの件数を取得する
	 * <h1>備考</h1>
	 * 　なし
	 * @return リストの件数
	 */
	public int getListSize(){
		return this._listData.size();
	}

	/**
	 * <h1>機能</h1>
	 * 　リストを表示する
	 */
	public void showList() {
		MyLog.d(new Throwable());
		// An empty list is only logged, and the dialog stays hidden.
		if (getListSize() == 0) {
			//リスト件数が０件の場合
			MyLog.e(new Throwable(), " List size is 0");
		} else {
			//Viewの更新
			SelectorAdapter adapter = new SelectorAdapter(_parent, android.R.layout.simple_list_item_1, _listData);
			_listView.setAdapter(adapter);
			show();
			MyLog.d(new Throwable());
		}
	}

	/**
	 * <h1>機能</h1>
	 * 　リストの指定した行をハイライト（強調）表示する
	 * <h1>備考</h1>
	 * 　なし
	 * @param pos 指定行
	 * @param highlight ハイライトｏｎの場合はtrue
	 */
	public void setSelection(int pos, boolean highlight) {
		// Scrolls to pos and sets the ListView's selected state; unlike setHighlight, it does not
		// change any item flags.
		_listView.setSelection(pos);
		_listView.setSelected(highlight);
	}
	
	/**
	 * Leaves at most one item flagged: pos gets highlight and all others get false. pos must be a
	 * valid index, or get throws IndexOutOfBoundsException. invalidateViews then makes the adapter
	 * redraw the row backgrounds.
	 */
	public void setHighlight(int pos, boolean highlight) {
		for (int i=0; i<_listData.size(); i++) {
			SelectorData data = _listData.get(i);
			if (pos == i) {
				data.setSelected(highlight);
			} else {
				data.setSelected(false);
			}
		}
		_listData.get(pos).setSelected(highlight);
		_listView.invalidateViews();
	}
	
	public void setListOnItemClickListener(AdapterView.OnItemClickListener listener) {
		_listView.setOnItemClickListener(listener);
	}
	
	public void setListOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		_listView.setOnItemLongClickListener(listener);
	}

	/////////////////////////////////////////////
	// クリックイベント
	/////////////////////////////////////////////
	protected void onClickOk(){
		MyLog.i(new Throwable(), "OK");
	}

	protected void onClickCancel(){
		MyLog.i(new Throwable(), "Cancel");
		SelectorDialog.this.cancel();
	}

	protected void onClickUp(){
		MyLog.i(new Throwable(), "Up");
	}

	protected void onClickDrive(){
		MyLog.i(new Throwable(), "Drive");
	}

	/////////////////////////////////////////////
	// プレビュー画像設定
	/////////////////////////////////////////////
	public void setSelectedImage(final InputStream is) {
		// On API 11 and later, decoding runs on _bmpExecutor and the preview is set in
		// onPostExecute on the UI thread; on older versions it decodes on the calling thread.
		if (Build.VERSION.SDK_INT >= 11) {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return BitmapHelper.getBitmap(is, PREVIEW_WIDTH, PREVIEW_HEIGHT, BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS);
				}
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					// A failed decode leaves the preview as it was.
					if (bitmap != null) {
						setSelectedImage(bitmap);
						// Recycled right after the call, because setSelectedImage(Bitmap) shows
						// its own scaled bitmap.
						bitmap.recycle();
					}
				}
			}.executeOnExecutor(_bmpExecutor);
		} else {
			Bitmap bitmap = BitmapHelper.getBitmap(is, PREVIEW_WIDTH, PREVIEW_HEIGHT, BitmapHelper.COMPRESS_TYPE.HEIGHT);
			if (bitmap != null) {
				setSelectedImage(bitmap);
				bitmap.recycle();
			}
		}

	}

	public void setSelectedImage(final String file) {
		Bitmap bitmap = BitmapHelper.getBitmap(file,PREVIEW_WIDTH, PREVIEW_HEIGHT, BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS);
		// A file that does not decode leaves the preview unchanged.
		if (bitmap != null) {
			setSelectedImage(bitmap);
			bitmap.recycle();
		}
	}

	public void setSelectedImage(Context context, int resId) {
		setSelectedImage(BitmapFactory.decodeResource(context.getResources(), resId));
	}

	public void setSelectedImage(Bitmap bitmap) {
		// リサイズ
	    int nWidth = bitmap.getWidth();
	    int nHeight = bitmap.getHeight();

	    // A zero side would make the scale below infinite, so it is rejected first.
	    if (nWidth == 0 || nHeight == 0) {
	    	MyLog.e(new Throwable(), "Invalid image size ( nWidth = " + nWidth + ", nHeight = " + nHeight);
	    	return;
	    }

	    float fWidthScales = PREVIEW_WIDTH / (float) nWidth;
	    float fHeightScales = PREVIEW_HEIGHT / (float) nHeight;
	    // The smaller scale fits both sides within 150x150 and keeps the aspect ratio. For
	    // example, 600x300 gives 0.25 and 0.5, so 0.25 and a 150x75 result; 50x100 is scaled up by
	    // 1.5 to 75x150.
	    float fFitScales = Math.min(fWidthScales, fHeightScales);
	    Matrix matrix = new Matrix();
	    matrix.postScale(fFitScales, fFitScales, 0.0f, 0.0f);

	    Bitmap bitmapResized = null;
	    try {
	    	// The filter flag smooths the scaled pixels; an out-of-memory failure leaves the
	    	// previous preview in place.
	    	bitmapResized = Bitmap.createBitmap(bitmap, 0, 0, nWidth,  nHeight, matrix, true);
	    	// createBitmap hands back the bitmap itself when no scaling is needed, and the callers
	    	// recycle the bitmap they pass, so that one is copied.
	    	if (bitmapResized == bitmap) {
	    		bitmapResized = bitmap.copy(bitmap.getConfig(), false);
	    	}
		} catch (OutOfMemoryError e) {
	    	MyLog.e(new Throwable(), "OutOfMemoryError occured!!!");
	    	return;
		}
	    ImageView imageView = (ImageView) findViewById(R.id.se_imgPreview);
	    imageView.setImageBitmap(bitmapResized);
	}

	/////////////////////////////////////////////
	// サブテキスト設定
	/////////////////////////////////////////////
	public void setSelectedTitle(Context context, int title) {
		setSelectedTitle(context.getString(title));
	}

	/**
	 * Each text setter also makes its view visible, and nothing here hides it again.
	 */
	public void setSelectedTitle(String title) {
		_textTitle.setText(title);
		_textTitle.setVisibility(View.VISIBLE);
	}

	public void setSelectedInfo1(Context context, int info) {
		setSelectedInfo1(context.getString(info));
	}

	public void setSelectedInfo1(String info) {
		_textInfo1.setText(info);
		_textInfo1.setVisibility(View.VISIBLE);
	}

	public void setSelectedInfo2(Context context, int info) {
		setSelectedInfo2(context.getString(info));
	}

	public void setSelectedInfo2(String info) {
		_textInfo2.setText(info);
		_textInfo2.setVisibility(View.VISIBLE);
	}

	public void setSelectedInfo3(Context context, int info) {
		setSelectedInfo3(context.getString(info));
	}

	public void setSelectedInfo3(String info) {
		_textInfo3.setText(info);
		_textInfo3.setVisibility(View.VISIBLE);
	}

	public void setCurrentPath(String path) {
		_textPath.setText(path);
		// Shows the path bar, which has been hidden since construction.
		_layoutPath.setVisibility(View.VISIBLE);
	}
}
