/*
 * Presents every image in the directory of one chosen file as a list reached by index. setFile
 * lists the parent directory and sorts it by path. It keeps non-directory entries whose names end
 * in jpg, jpeg, png, bmp or gif, ignoring case, and records where the chosen file falls as the
 * start index. The getters read that list only while _isValid is true. getFile returns the on-disk
 * path directly, since nothing needs extracting. deleteFile removes both the file and its list
 * entry.
 */
package jp.fenritor.ussy.filemanager;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fenritor.ussy.common.MyLog;

public class FileManagerImages extends FileManagerBase {

    private final String TAG = "MyImageFileManager";
    /**
     * Each pattern must match the whole name, because matches() is used: "a.JPG" passes but
     * "a.jpg.txt" does not.
     */
    private final List<String> _FILE_FILTERS = Arrays.asList(new String[]{".*\\.jpg",".*\\.jpeg",".*\\.png",".*\\.bmp",".*\\.gif"});
    private List<File> _fileList;
    /**
     * Position of the chosen file in _fileList. It is assigned only during setFile and is not
     * adjusted by deleteFile.
     */
    private int _startIndex = 0;
     
    public FileManagerImages()
    {
        _fileType = FileType.IMAGE;
    }

    /**
     * Context and path are stored before any check. An empty path returns false and leaves
     * _isValid as it was; a missing one returns false and marks the manager invalid.
     */
    public boolean setFile(Context context, String filePath){
        boolean ret = false;
        _context = context;
        _filePath = filePath;
        
        if(filePath.equals("")){
            return false;
        }
        
        // The list is reused across calls, so entries from the previous directory are dropped here
        // before the rescan.
        if(_fileList==null){
            _fileList = new ArrayList<File>();
        }else{
            _fileList.clear();
        }
        
        File currentFile = new File(filePath);
        
        if(!currentFile.exists()){
            MyLog.e(new Throwable(),"File is invalid ");
            _isValid = false;
            return false;
        }
        
        try{
            // For a path with no parent, getParent returns null and new File(null) throws a
            // NullPointerException. The generic catch absorbs it, so the call returns false.
            File dir = new File(currentFile.getParent());
            File[] list = dir.listFiles();
            if(list==null){
                _isValid = false;
                return false;
            }
            
            Arrays.sort(list);
            for(File file : list){
                // Checked before the filters, so the start index is the number of images already
                // accepted. For sorted [a.png, b.txt, c.jpg] with c.jpg chosen, the start index is
                // 1.
                if(file.getPath().equals(currentFile.getPath())){
                    _startIndex = _fileList.size();
                }
                if(file.isDirectory()){
                    continue;
                }
                if(_FILE_FILTERS.size() > 0){
                    Matcher m;
                    boolean find = false;
                    for(String filter : _FILE_FILTERS){
                        Pattern p = Pattern.compile(filter,
                                        Pattern.CASE_INSENSITIVE);
                        
                        String name = file.getName();
                        m = p.matcher(name);
                        if(m.matches()){
                            find = true;
                            break;
                        }
                    }
                    if(!find){
                        continue;
                    }
                }
                _fileList.add(file);
                ret = true;
            }
        }catch(SecurityException se){
            MyLog.d("FileListDialog", se.getMessage());
            
        }catch(Exception e){
            MyLog.d("FileListDialog", e.getMessage());
        }
        // True once any image was added. A directory with no images makes the manager invalid,
        // while an exception after some additions leaves it valid with a partial list.
        _isValid = ret;
        
        return ret;
    }

    public int getFileNum(){
        int ret = 0;
        if(!_isValid){
            MyLog.v(new Throwable(), "invalid");
            ret = 0;
        }else{
            ret = _fileList.size();
        }
        return ret;
    }
    
    public String getFilePathAt(int index){
        String ret;
        if(!_isValid){
            MyLog.v(new Throwable(), "invalid");
            ret = "";
        }else{
            ret = getFile(index);
        }
        return ret;
    }
    
    public String getFile(int index){
        String fileName = "";
        if(!_isValid){
            MyLog.v(new Throwable(),"invalid");
        }else{
            MyLog.v(TAG, "getFile "+ index );
            if(!checkIndexRange(index)){
                return fileName;
            }
            fileName = _fileList.get(index).getPath(); 
            MyLog.d(TAG, "success fileName = "+ fileName);
        }
        return fileName;
    }

    public int getStartIndex(){ 
        int ret = 0;
        if(!_isValid){
            MyLog.v(new Throwable(),"invalid");
        }else{
            MyLog.d(TAG, "Start index = " + _startIndex);
            ret = _startIndex;
        }
        return ret;
    }
    
    private boolean checkIndexRange(int index ){
        boolean ret;
        if(index < 0 || index >= _fileList.size()){
            MyLog.w(TAG,"Index range is invalid " + index);
            ret = false;
        }else{
            ret = true;
        }
        return ret;
    }

    public boolean deleteFile(String filePath){
        if(super.deleteFile(filePath)){
            // The loop stops right after the removal, so the for-each iterator never runs on the
            // changed list. Later entries shift down by one index.
            for(File file : _fileList){
                if(file.getPath().equals(filePath)){
                    _fileList.remove(file);
                    break;
                }
            }
            MyLog.i(new Throwable(),filePath + " has deleted");
            return true;
        }
        return false;
    }

}
