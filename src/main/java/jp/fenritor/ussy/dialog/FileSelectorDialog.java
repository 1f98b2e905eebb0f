/*
 * Shows a directory listing inside a SelectorDialog, lets the user browse the filesystem or switch
 * storage volumes, and previews one file before confirming it. show() rebuilds the rows and
 * _fileList together, with row 0 always the parent entry, so row n maps to _fileList index n-1.
 * Taps, the Up button and the drive list all navigate by calling show() again. Tapping a file
 * calls setSelectdFile, which fills in the localized size, cover and page count and records the
 * file for onClickOk. Upward moves reach the filesystem root rather than stopping at storage.
 */
package jp.fenritor.ussy.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.filemanager.FileManagerRar;
import jp.fenritor.ussy.filemanager.FileManagerZip;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.selector.SelectorDialog;
import jp.fenritor.ussy.shviewer.R;

public class FileSelectorDialog extends SelectorDialog 
							implements AdapterView.OnItemClickListener {
    
    private final String TAG = "MyFileSelectorActivity";
	
	/**
	 * Row index of the chosen entry in the dialog list. 0 is the parent-directory row and -1 means
	 * nothing is chosen; subtract one to index _fileList.
	 */
	private int _selectedPos = -1;  //象徴的なListViewとは意味的に違いがあります。
	/**
	 * Regular expressions, each matched case-insensitively against a whole file name; an empty
	 * list admits every file.
	 */
	private List<String> _filters;
	private onFileSelectorListener _listener = null;
	
	/**
	 * Files behind the listed rows, in row order, without the parent row.
	 */
	private List<File> _fileList;
	private boolean _is_directory_select = false;
	/**
	 * Absolute path of the folder now listed; Up and the parent row start from here.
	 */
	private String _currentPath = "/";
    private Context _parent;
	/**
	 * When true, an archive cover is checked with canDecodeInputStream before it is decoded.
	 */
	private boolean _isSafeMode = false;
	
	/**
	 * Recorded by setSelectdFile and handed to the listener by onClickOk.
	 */
	private File _selectedFile;
	
	public void setOnFileSelectorDialogListener(onFileSelectorListener listener){
		_listener = listener;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        MyLog.d(new Throwable());
        // Row taps reach onItemClick only through this registration.
        setListOnItemClickListener(this);
        
    }
	public FileSelectorDialog(Context context) {
		super(context);
		_parent = context;
	}
	
	public void setFilters(List<String> filters){
		_filters = filters;
	}
	public void setDirectorySelect(boolean isDirectorySelect) {
		_is_directory_select = isDirectorySelect;
	}
	public boolean isDirectorySelect() {
		return _is_directory_select;
	}
	public void setSafeMode(boolean isSafeMode) {
		_isSafeMode = isSafeMode;
	}
	
	public String getSelectedFileName() {
		String ret = "";
		// Only positive positions name a file, because row 0 is the parent entry; for example,
		// position 2 returns the name at _fileList index 1.
		if(_selectedPos > 0 )
		{
			ret =  _fileList.get(_selectedPos - 1).getName();
		}
		return ret;
	}

	public void onClick(View v) 
	{
	}

	/**
	 * path may name a folder, a file or nothing. A file opens its parent folder with that file
	 * marked selected, and a missing path falls back to external storage.
	 */
	public void show(String path, String title)
	{
		// Keeps the path as given, so the loop can still recognise the requested file after path
		// is replaced by its folder.
		String filePath = path;
		
		File f = new File(path); 
		if(!f.exists())
		{
			path = Environment.getExternalStorageDirectory().toString();
			MyLog.d(TAG, "Path = " + path);
		}
		else if(f.isFile())
		{
			File parent = f.getParentFile();
			if(parent == null)
			{
				path = Environment.getExternalStorageDirectory().toString();
			}
			else
			{
				path = parent.getAbsolutePath();
			}
		}

		// The shown path ends in a slash, so /sdcard/Books displays as /sdcard/Books/, while the
		// root stays a single slash.
		if(path.equals("/"))
		{
			setCurrentPath("/");
		}
		else
		{
			setCurrentPath(path + "/");
		}
		_currentPath = path;
		if(_fileList == null)
		{
			_fileList = new ArrayList<File>();
		}
		// The files are reset before listing, but the rows are replaced only once listing
		// succeeds.
		_fileList.clear();
		_selectedPos = -1;
		
		boolean is_selected = false;
		try{
			
			File file = new File(path);
			
			//システムがPATHをうまく制御しない場合があるため、
			//SecurityException は、try catch でも使ってみる.
			final File[] file_list = file.listFiles();
			// When listFiles returns null, the old rows stay on screen and _fileList stays empty,
			// so onItemClick treats any tap as going up; the listener is also told with null.
			if(file_list != null)
			{	
				File wfile;
				
				{
					//親ディレクトリ情報追加
					SelectorData data = new SelectorData();
					data.setImage(_parent, R.drawable.se_folder_up);
					data.setTitle(_parent, R.string.parent_directory);
							
					clearListItem();
					// The parent entry is added first, so it always occupies row 0.
					addListItem(data);
				}				
				
				
				// Sorts directories first, then by name ignoring case.
				Arrays.sort(file_list,new FileComparator() );
				for(int index = 0; index < file_list.length; index++)
				{
					wfile = file_list[index];
					String file_name = wfile.getName();
					// Entries whose names start with a dot are never shown.
					if( file_name.startsWith("."))
					{
						continue; //. で始まってる物は無視！!!
					}
					
					boolean isListed = false;
					SelectorData data = new SelectorData();
					// Directories bypass the filters so the user can always descend, and the
					// trailing slash marks them in the row title.
					if(wfile.isDirectory())
					{
						data.setImage(_parent, R.drawable.se_folder);
						file_name += "/";
						isListed = true;
					}
					else if(_filters.size() > 0)
					{
						boolean matched = false;
						
						// ファイル名が検索文字列にマッチするか？
						Iterator<String> it = _filters.iterator();
						while(it.hasNext())
						{
							String ext  = it.next();
							
							// Each filter is a full-name regex, so ".*.rar" matches "Vol1.RAR".
							// The first matching filter wins, and its exact text picks the icon;
							// filters not named in this chain get se_other.
							Pattern p = Pattern.compile(ext,Pattern.CASE_INSENSITIVE);
							Matcher m = p.matcher(file_name);
							
							if(m.matches())
							{
								if(ext.compareTo(".*.rar") == 0)
								{
									data.setImage(_parent, R.drawable.se_rar);
								}
								else if(ext.compareTo(".*.zip")==0)
								{
									data.setImage(_parent, R.drawable.se_zip);
								}
								else if(ext.compareTo(".*.jpg")==0)
								{
									data.setImage(_parent, R.drawable.se_jpeg);
								}
								else if(ext.compareTo(".*.jpeg")==0)
								{
									data.setImage(_parent, R.drawable.se_jpeg);
								}
								else if(ext.compareTo(".*.png")==0)
								{
									data.setImage(_parent, R.drawable.se_png);
								}
								else if(ext.compareTo(".*.bmp")==0)
								{
									data.setImage(_parent, R.drawable.se_bmp);
								}
								else if(ext.compareTo(".*.gif")==0)
								{
									data.setImage(_parent, R.drawable.se_gif);
								}
								else
								{
									data.setImage(_parent, R.drawable.se_other);
								}
								matched = true;
								break;
							}
						}
						// A file that matches no filter gets no row.
						if(!matched)
						{
							continue;
						}
						isListed = true;
					}
					else
					{
						isListed = true;						
					}
					if(isListed)
					{
						MyLog.d(TAG,"[" + _fileList.size() + "]" + file_name);
						_fileList.add(wfile);					
						data.setTitle(file_name);
						
						// getListSize is read before addListItem, so it equals the new row's
						// index: with the parent row and one earlier file it is 2, which matches
						// _fileList index 1.
						if(filePath.equals(wfile.getAbsolutePath())) 
						{
							//選択済みアイテムが存在している		
							_selectedPos = getListSize();
							data.setSelected(true);
							is_selected = true;
						}
						addListItem(data);
					}
				}
				
				MyLog.d(new Throwable());
				// The selection is applied only after showList, so the row exists when it is
				// scrolled to.
				showList();
				if(is_selected)
				{
					setSelection(_selectedPos, true );
				}
				MyLog.d(new Throwable());
			}
			else
			{
				if(_listener != null)
				{
					_listener.onClickFileList(null);
				}
			}
		}
		catch (java.lang.SecurityException e) 
		{
			MyLog.d("FileSelector", e.getMessage());
		}
		catch (Exception e) 
		{
			MyLog.d("FileSelector", e.getMessage());
		}
	}
	
	
	/**
	 * Orders directories before files, and each group by name ignoring case; for example "z/"
	 * comes before "a.zip", and "a.zip" before "B.zip".
	 */
	public class FileComparator  implements Comparator<File> {
		public int compare(File lhs, File rhs) {
			if(lhs.isDirectory()) {
				if(rhs.isDirectory()) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
				else {
					//ディレクトリが優先.
					return -1;
				}
			}
			else {
				if(rhs.isDirectory()) {
					//ディレクトリが優先.
					return 1;
				}
				else {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			}
		}
		
	}
	
	
	
	public void setOnFileSelectorListener(onFileSelectorListener listener){
		_listener = listener;
	}
	
	public void onItemClick(AdapterView<?> adapterview, View clickview,
			int position, long id) {
		MyLog.d(new Throwable(),"onClick position = " + position);
		
		// Stored before any check, so a tap on the parent row also sets it to 0.
		_selectedPos = position;
		
		if(_fileList != null && _listener != null)
		{
			// Rejects a row beyond _fileList, for example a tap on row 5 when only three files are
			// listed.
			if( _fileList.size() <  position - 1 )
			{
				//一致しません。
				MyLog.e(new Throwable()," _fileList.size = " + _fileList.size() + " position = " + position);
			}
			else
			{
				if(position <= 0 || _fileList.size() == 0)
				{
					//戻る(親ディレクトリ)
					String path ="/";
					String title = "/";
					MyLog.d(TAG, "Tap Parent " + _currentPath);
					// Going up stops only at the filesystem root, so the parent of any other
					// folder can be reached.
					if(_currentPath.equals("/"))
					{
						//トップディレクトリです。
						MyLog.d(TAG, "Top directory");
					}
					else
					{
						//戻る
						File file = new File(_currentPath);
						File parent = file.getParentFile();
						// With no parent, path stays "/" and the root is listed.
						if(parent == null)
						{
							MyLog.e(TAG, "Can't open patent of  " + _currentPath);
						}
						else
						{
							path = parent.getAbsolutePath();							
	
							title = parent.getPath();
							
						}
						MyLog.d(TAG, "Tap Parent :" +  path);
						show(path,title);
					}
				}
				else
				{
					File file = _fileList.get(position -1);
					// When directory selection is off, tapping a folder opens it. When it is on,
					// the folder is previewed and can be confirmed like a file.
					if(file.isDirectory() && isDirectorySelect() == false) 
					{	
						//ディレクトリを選択させない仕様
						String path = file.getAbsolutePath();
						String title = file.getPath();							
						show(path,title);
					}
					else
					{
						setHighlight(position, true);
						setSelectdFile(file);
					}
				}
			}
		}
		else
		{
			MyLog.e(new Throwable(),"_fileList or _listener is null ");
		}
		
	}

	/**
	 * Fills the preview area for one file and records it for onClickOk. The file manager is chosen
	 * by suffix, and only the all-lowercase and all-uppercase spellings of zip and rar are
	 * recognised.
	 */
	public void setSelectdFile(File file) 
	{
		_selectedFile = file;
		String fileName = file.getName();
		setSelectedTitle(fileName);
		
		// ファイルサイズを取得.
		try {
			FileInputStream fi = new FileInputStream(file);
			// For a freshly opened regular file, available() gives its length.
			int file_size  = fi.available();
			String value;
			// Sizes above one million bytes are shown in MB, others in KB, with one decimal and
			// 1000 as the unit: 2,345,678 bytes gives "2.3MB" and 1,500 bytes gives "1.5KB".
			if(file_size > 1000 * 1000)
			{
				DecimalFormat df = new DecimalFormat("0.0");
				value = df.format(file_size / (float)(1000*1000.0));
				value += "MB";
			}
			else
			{
				DecimalFormat df = new DecimalFormat("0.0");
				value = df.format(file_size / 1000.0f);
				value += "KB";
			}
			setSelectedInfo1(_parent.getString(R.string.open_file_size) + value);
			fi.close();
		} 
		catch(Exception e)
		{
			MyLog.d(new Throwable(), e.getMessage());
		}

		
		FileManagerBase fileManager = null;
		boolean is_image = false;
		// Any name without a zip or rar suffix is handled as a single image, and its own path
		// feeds the preview.
		if(fileName.endsWith(".zip") || fileName.endsWith(".ZIP"))
		{
			fileManager = new FileManagerZip();
		}
		else if(fileName.endsWith(".rar") || fileName.endsWith(".RAR"))
		{
			fileManager = new FileManagerRar();
		}
		else
		{
			fileManager = new FileManagerImages();
			is_image = true;
		}
		// Binds the manager to the file that the cover and page-count calls below read from.
		fileManager.setFile(_parent, file.getAbsolutePath());
		
		if(is_image){
			setSelectedImage(file.getAbsolutePath());
		}else
		{
			try{
				boolean is_normal_cover = true;
				// In safe mode the first entry is tested before decoding, and a failed test shows
				// no_image instead.
				if(_isSafeMode == true)
				{
					is_normal_cover = fileManager.canDecodeInputStream(0);
				}
				if(is_normal_cover)
				{
					//通常の表紙
					InputStream stream = fileManager.getInputStream(0);
					// A null stream for entry 0 also falls back to no_image.
					if(stream != null)
					{
						setSelectedImage(stream);
					}
					else
					{
						setSelectedImage(_parent, R.drawable.no_image);
					}
				}
				else
				{
					//NGマーク画像
					setSelectedImage(_parent, R.drawable.no_image);
				}
			}
			catch(Exception e)
			{
				MyLog.d(new Throwable(), e.getMessage());
			}
			
		}
		// Runs even when cover loading threw, so the page count is still shown.
		setSelectedInfo2(_parent.getString(R.string.open_num_of_pages)+ fileManager.getFileNum() );
    }

	@Override
	protected void onClickOk() 
	{
		MyLog.i(new Throwable(),"OK");
		// With no file recorded, OK closes the dialog without calling the listener.
		if(_selectedFile != null)
		{
			_listener.onClickFileList(_selectedFile);
		}
		cancel();
	}
	/**
	 * Unlike the parent row, Up has no top check: at "/" getParentFile returns null, path stays
	 * "/" and the root is listed again.
	 */
	@Override
	protected void onClickUp() 
	{
		MyLog.i(new Throwable(),"Up");
		String path ="/";
		String title = "/";
		
		//戻る
		File file = new File(_currentPath);
		File parent = file.getParentFile();
		if(parent == null)
		{
			MyLog.e(TAG, "Can't open patent of  " + _currentPath);
		}
		else
		{
			path = parent.getAbsolutePath();							

			title = parent.getPath();
			
		}
		MyLog.d(TAG, "Tap Parent :" +  path);
		show(path,title);
	}
	
	/**
	 * Lists the storage volumes from CommonUtil by label and opens the one the user picks.
	 */
	@Override 
	protected void onClickDrive() {
		MyLog.i(new Throwable(),"Drive");
		// ドライブ一覧取得

		List<String> driveList = CommonUtil.getStoragePaths();
		List<String> driveTitleList = new ArrayList<String>();
		
		String internalStragePath = Environment.getExternalStorageDirectory().toString();
		for(String drivePath:driveList)
		{
			// Only the path equal to the external storage directory is labelled internal; every
			// other volume is labelled external.
			if(drivePath.equals(internalStragePath))
			{
				driveTitleList.add(_parent.getString(R.string.dialog_strage_internal));
			}
			else
			{
				driveTitleList.add(_parent.getString(R.string.dialog_strage_external));
			}
		}
		DialogHelper.getInstance().getListDialog(R.string.dialog_strage_list, driveTitleList,
			    			new DialogInterface.OnClickListener() {
			    	            public void onClick(DialogInterface dialog,
									int which) 
			    	            {
									// which indexes the title list, which was built in the same
									// order as driveList, so it picks the matching path. The title
									// is the last segment with its slash, so "/storage/sdcard1"
									// gives "/sdcard1".
									String path = driveList.get(which);
									show(path,path.substring(path.lastIndexOf("/")));
			    	            }
			    			}).show();

		
	}

	
	
	/**
	 * Receives the confirmed file, or null when show could not list a folder.
	 */
	public interface onFileSelectorListener {
		public void onClickFileList(File file);
	}
}
