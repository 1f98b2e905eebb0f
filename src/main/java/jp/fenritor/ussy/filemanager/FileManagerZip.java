/*
 * Lists the image entries of a ZIP archive and serves them by index, either extracted to a cache
 * file or as a stream read straight from the archive. setFile must succeed first. It fills _list
 * with the entries whose names end in an image extension, sorted by name ignoring case, and sets
 * _isValid, which every other accessor checks before it touches _list. getFile and getInputStream
 * each reopen the archive at _filePath, so between calls the list holds only entry metadata. An
 * index is a position in the sorted list, from 0 to getFileNum() - 1.
 */
package jp.fenritor.ussy.filemanager;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.ResourceHelper;

public class FileManagerZip extends FileManagerBase
{
	private final String TMP_FILE_EXTENTION = ".tmp";
	private final String TAG = "MyZipManager";
	/**
	 * Largest uncompressed entry size, in bytes, for which canDecodeInputStream reports true.
	 */
	private final long DECODEDABLE_MAX_SIZE = 2000000L;
	/**
	 * Name of the cache directory under external storage; setFile replaces it with "." followed by
	 * the app name.
	 */
	private String _strTmpDir = ".tmp";
    /**
     * Image entries of the current archive in sorted order; each setFile that opens the archive
     * clears and refills it.
     */
    ArrayList<ZipEntry> _list;
    /**
     * find() ignores case, and each pattern is anchored at the end, so an entry is kept when its
     * name ends in one of these extensions.
     */
    private final List<String> FILE_FILTERS = Arrays.asList(".*\\.jpg$", ".*\\.jpeg$", ".*\\.png$", ".*\\.bmp$", ".*\\.gif$");

	public FileManagerZip()
	{
		super();
		
		_list = new ArrayList<ZipEntry>();
		_fileType = FileType.ZIP;
	}
	
	/**
	 * An empty path returns false and leaves the previous state as it was; a null path throws,
	 * because equals is called on it. An IOException, such as from a file that is not a valid ZIP,
	 * is printed and leaves _isValid false.
	 */
	@Override
	public boolean setFile(Context context, String strToFile)
	{
		boolean ret = false;
		
		if(strToFile.equals("")){
			return ret;
		}
		
		_context = context;
	    _filePath = strToFile;
        _strTmpDir = "." + ResourceHelper.getAppName(_context);
        
		try
		{
			File zFile = new File(strToFile);
			// _context, _filePath and _strTmpDir are already replaced here, and _list keeps its
			// previous entries, so the manager is marked invalid on this return.
			if(!zFile.exists()){
				MyLog.e(TAG, "file path is invalid");
				_isValid = false;
				return ret;
			}
			
			  ZipFile file = new ZipFile(strToFile);

			  // ZIPファイルに含まれるエントリを取得
			  Enumeration<? extends ZipEntry> enu = file.entries();
			  
			  _list.clear();
			  
			  // ZIPファイルに含まれるエントリを順番に取得
			  while (enu.hasMoreElements()) {
			    ZipEntry entry = enu.nextElement();
			    // Directory entries are skipped, so every index in _list names a file.
			    if(!entry.isDirectory()){
			    	for (String filter: FILE_FILTERS) {
			    		Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
			    		Matcher matcher = pattern.matcher(entry.getName());
			    		if(matcher.find()) {
			    			_list.add(entry);
			    			break;
			    		}
			    	}
			    }
			  }
			  
			  // ソート処理
              Collections.sort(_list, new ZipEntryComparator());
			  // The sort just above compares whole paths character by character, so "img10.jpg"
			  // comes before "img2.jpg"; the archive is closed only after the list is built.
			  file.close();
			  
			ret = true;
		}catch (IOException e)
		{
			e.printStackTrace();
		}
		_isValid = ret;
		return ret;
	}
	
	@Override
	public int getFileNum()
	{
		if(!_isValid){
			MyLog.v(new Throwable(), "invalid");
			return 0;
		}
		
		return _list.size();
	}
	
	/**
	 * Extracts the entry into _outDir and returns that path, or "" on any failure. The name is
	 * built from the archive path and the index, so "/sdcard/a.zip" at index 3 becomes
	 * "_sdcard_a_zip3.tmp". If a file of that name already exists, its path is returned without
	 * reading the archive, so each archive path and index is extracted once.
	 */
	@Override
	public String getFile(int index){
		
		if(!_isValid){
			MyLog.v(new Throwable(), "invalid");
			return "";
		}
    	MyLog.v(TAG, "getFile " + index);

		if(!checkIndexRange(index)){
			return "";
		}
		
		// The cache directory is chosen on first use and kept for later calls.
		if(_outDir == null){
		    _outDir = new File(Environment.getExternalStorageDirectory(), _strTmpDir);
		}
		
		InputStream is = null;
        BufferedInputStream bis = null;
    	BufferedOutputStream bos = null;
    	ZipFile file = null;
    	File outFile = null;
        
		String fileName = "";
		try
		{
			if (index < 0 || _list.size() <= index)
			{
				MyLog.e(TAG ,"index is larger than " + _list.size() );
				return fileName;
			}
			
			ZipEntry entry = _list.get(index);

			outFile = new File(_outDir, _filePath.replaceAll("/", "_").replaceAll("\\.", "_") + index + TMP_FILE_EXTENTION);
			
			int n;
			MyLog.d(TAG, "File name is  " + outFile.getName());
			if(!entry.isDirectory()){
				if(!_outDir.exists()){
					// mkdir creates only the last directory level; if its parent is missing it
					// fails and "" is returned.
					if(!_outDir.mkdir()){
						return fileName;
					}
				}
				if(outFile.exists()){
					MyLog.d(TAG, "File is exists  " + outFile.getPath());
					fileName = _outDir + "/" + outFile.getName();
					return fileName;
				}
				
	    		file = new ZipFile(_filePath);
	    		is = file.getInputStream(entry);
	    		bis = new BufferedInputStream(is);
	    		MyLog.v(TAG, "InputStream success");
	    		bos = new BufferedOutputStream(new FileOutputStream(outFile));
	    		MyLog.v(TAG, "OutputStream success");
	    		// Bytes are copied one at a time through the buffered streams until read returns
	    		// -1 at the end of the entry.
	    		while(true){
	    			n = bis.read();
	    			if(n==-1){
	    				break;
	    			}
	    			else{
	    				bos.write(n);
	    			}
	    		}
	    		MyLog.v(TAG, "Write success");
				bos.flush();
				MyLog.v(TAG, "Flush success");
				// fileName is set only after a full copy and flush, and the cleanup in finally
				// uses that to tell success from failure.
				fileName = _outDir + "/" + outFile.getName() ;
			}
			else{
				return fileName;
			}
		}
		catch(ZipException e){
			MyLog.e(TAG, "ZipException is occured!!!");
			e.printStackTrace();
		}
		catch(IOException e){
			MyLog.e(TAG, "IOException is occured!!!");
			e.printStackTrace();
		}
		finally{
			try{
				if(bis != null){
					bis.close();
				}
				if(bos != null){
					bos.close();
				}
				if(file != null){
					file.close();
				}
			}catch(IOException e){
				MyLog.e(TAG, "Closeing is failed!!!");
				e.printStackTrace();
			}
			// A file left part-written by a failed extraction is deleted, so the next call
			// extracts it again.
			if(bos != null && fileName.equals("")){
				outFile.delete();
			}
		}
	
		MyLog.d(TAG, "success fileName = " + fileName);
		return fileName;
	}
	
	/**
	 * Returns null when the manager is invalid, when the index is out of range or when the archive
	 * cannot be opened; in the two exception cases a toast also shows the failing index.
	 */
	@Override
	public InputStream getInputStream(int index)
	{
		if(!_isValid){
			MyLog.v(new Throwable(), "invalid");
			return null;
		}
		
		InputStream is = null;

		if(!checkIndexRange(index)){
			return is;
		}

		try
		{
			 // The returned stream is left open for the caller to close; closing it also closes
			 // the archive opened here.
			 final ZipFile file = new ZipFile(_filePath);
			 ZipEntry entry = _list.get(index);
            if (!entry.isDirectory()) {
                is = new FilterInputStream(file.getInputStream(entry)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        file.close();
                    }
                };
            }
		    
		}catch (ZipException e){
			MyLog.e(TAG, "ZipException is occured!!!");
			Toast.makeText(_context, "ZipException is occured!!! at " + index, Toast.LENGTH_LONG).show();
			e.printStackTrace();            					
		}catch (IOException e){
			MyLog.e(TAG, "IOException is occured!!!");
			Toast.makeText(_context, "IOException is occured!!! at " + index, Toast.LENGTH_LONG).show();
			e.printStackTrace();            							
		}
		return is;
	}
	
	/**
	 * ZipEntry.getSize returns -1 when the size is unknown, which is below the limit, so such
	 * entries count as decodable; an entry of 2,500,000 bytes returns false.
	 */
	@Override
	public boolean canDecodeInputStream(int index)
	{
		if(!_isValid){
			MyLog.v(new Throwable(), "invalid");
			return false;
		}
		
		boolean ret = false;

		if(!checkIndexRange(index)){
			return ret;
		}

        ZipEntry entry = this._list.get(index);
        long size = entry.getSize();
        MyLog.d(TAG, "index = " + index + " size = " + size);
        if(size <= DECODEDABLE_MAX_SIZE){
        	ret = true;
        }
        return ret;
	}
	
	@Override
	public int getStartIndex(){
		return 0;
	}
	
	/**
	 * Range check shared by the accessors; for any index outside 0 to _list.size() - 1 it logs a
	 * warning and returns false.
	 */
	private boolean checkIndexRange(int index){
		boolean ret = true;
		if(index < 0 || this._list.size() <= index)
		{
			MyLog.w(TAG, "Index range is invalid " + index);
			ret = false;
		}
		return ret;
	}
	
    /**
     * Orders entries by their full name ignoring case; setFile uses it to sort _list.
     */
    protected class ZipEntryComparator implements Comparator<ZipEntry> {
        @Override
        public int compare(ZipEntry lhs, ZipEntry rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
