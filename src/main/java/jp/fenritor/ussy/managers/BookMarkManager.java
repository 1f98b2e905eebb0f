/*
 * Stores bookmark, history and score entries as one self-closing XML element per line in an
 * app-private file, and caches them in a list that is parsed on demand. addBookMark, deleteAt and
 * deleteAll change the file directly and set _isUpdated, so the next read goes through
 * checkBookmarkInfoList and createBookMarkList to rebuild the list. rename edits the cached list
 * and writes it back through saveBookMark. The file holds entries oldest first, while the list and
 * every index argument are newest first. All values are kept as strings, and the int getters parse
 * them.
 */
package jp.fenritor.ussy.managers;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import jp.fenritor.ussy.common.MyLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookMarkManager {
	/**
	 * Attribute values exactly as parsed; an attribute missing from the element leaves its field
	 * null.
	 */
	static public class BookMarkInfo {
		public String pathE;
		public String pathJ;
		public String indexE;
		public String indexJ;
		public String date;
		public String language;
		public String numOk;
		public String numNg;
		public String numNoAnswer;
		public String score;
	}
	private String _localFileName = "";
	
	private List<BookMarkInfo> _bookMarkList;
	private Context _parent;
	/**
	 * Starts true so the first read parses the file.
	 */
	private Boolean _isUpdated = true;
	
	public BookMarkManager(Context parent, String strLocalFileName) {
		_parent = parent;
		_bookMarkList = null;
		_localFileName = strLocalFileName;
	}
	
	/**
	 * A score entry records only the Japanese side: language "J", empty pathE and indexE 0.
	 */
	public boolean addScore(String pathJ, int indexJ, int numNoAnswer, int numOk, int numNG, int score) {
		return addBookMark(pathJ, "", indexJ, 0, "J", numNoAnswer, numOk, numNG, score);
	}
	
	/**
	 * Removes the first cached entry with the same pathJ, which is the newest one, and then
	 * appends a new entry, so a revisited path moves to the top. Only one older match is removed.
	 */
	public boolean addHistory(String pathJ, String pathE, int indexJ, int indexE, String language) {
		checkBookmarkInfoList();
		int i = 0;
		for (BookMarkInfo info : _bookMarkList) {
			if (info.pathJ.equals(pathJ)) {
				deleteAt(i);
				break;
			}
			i++;
		}
		return addBookMark(pathJ, pathE, indexJ, indexE, language, -1, -1, -1, -1);
	}

	/**
	 * Plain bookmarks store -1 for all four counters.
	 */
	public boolean addBookMark(String pathJ, String pathE, int indexJ, int indexE, String language) {
		return addBookMark(pathJ, pathE, indexJ, indexE, language, -1, -1, -1, -1);
	}

	/**
	 * language "J" selects pathJ for the empty-path check and any other value selects pathE; the
	 * other path is still written.
	 */
	public boolean addBookMark(String pathJ, String pathE, int indexJ, int indexE, String language, int numNoAnswer, int numOk, int numNg, int score) {
		String path;
		
		if (language.equals("J")) {
			path = pathJ;
		}
		else {
			path = pathE;
		}
		if (path.equals("")) {
			MyLog.e(new Throwable(), " invalid Path");
			return false;
		}
		boolean ret = true;
		try {
			long timestamp = System.currentTimeMillis();
			Date date = new Date(timestamp);
			// kk is the 1 to 24 hour field, so midnight is written as 24.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'kk':'mm':'ss");
			// Paths are written escaped, so a double quote, < or & in them parses back as written.
			String strBookMark = "<BookMark pathJ=\"" + TextUtils.htmlEncode(pathJ) + "\""  
			+ " indexJ=\"" + indexJ + "\""
			+ " pathE=\"" + TextUtils.htmlEncode(pathE) + "\""
			+ " indexE=\"" + indexE + "\""
			+ " date=\"" + sdf.format(date) + "\""
			+ " language=\"" + language + "\""
			+ " numNoAnswer=\"" + numNoAnswer + "\""
			+ " numOk=\"" + numOk + "\""
			+ " numNg=\"" + numNg + "\""
			+ " score=\"" + score + "\""
			+ " />\n";
			MyLog.i(new Throwable(), strBookMark);
			// MODE_APPEND puts the newest entry on the file's last line, which keeps the file
			// oldest first.
			OutputStream out = _parent.openFileOutput(_localFileName, Context.MODE_APPEND);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.append(strBookMark);
			writer.close();
			// PrintWriter keeps write errors to itself; checkError reports them.
			ret = !writer.checkError();
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		// The cache is marked stale either way; false tells the caller the entry was not saved.
		_isUpdated = true;
		return ret;
	}
	
	/**
	 * Rewrites the whole file from the cached list. It iterates backwards so the file stays oldest
	 * first, and it re-escapes the paths because the parser returned them unescaped. _isUpdated is
	 * left alone because the list already matches what is written.
	 */
	private void saveBookMark() {
		checkBookmarkInfoList();
		try {
			OutputStream out = _parent.openFileOutput(_localFileName, Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			int size = _bookMarkList.size();
			// listIterator(size) starts after the last element, so hasPrevious walks down to index
			// 0.
			ListIterator<BookMarkInfo> iter = _bookMarkList.listIterator(size);
			while(iter.hasPrevious()) {
				BookMarkInfo info = iter.previous();
				String strBookMark = "<BookMark pathJ=\"" + TextUtils.htmlEncode(info.pathJ) + "\""  
				+ " indexJ=\"" + info.indexJ + "\""
				+ " pathE=\"" + TextUtils.htmlEncode(info.pathE) + "\""
				+ " indexE=\"" + info.indexE + "\""
				+ " date=\"" + info.date + "\""
				+ " language=\"" + info.language + "\""
				+ " numNoAnswer=\"" + info.numNoAnswer + "\""
				+ " numOk=\"" + info.numOk + "\""
				+ " numNg=\"" + info.numNg + "\""
				+ " score=\"" + info.score + "\""
				+ " />\n";
				writer.append(strBookMark);
			}
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The index is newest first; an index outside the list throws IndexOutOfBoundsException from
	 * ArrayList.get.
	 */
	public String getPathJ(int index) {
		return getBookMarkInfo(index).pathJ;
	}

	public String getPathE(int index) {
		return getBookMarkInfo(index).pathE;
	}

	public int getIndexJ(int index) {
		// A missing attribute makes parseInt(null) throw NumberFormatException.
		return Integer.parseInt(getBookMarkInfo(index).indexJ);
	}

	public int getIndexE(int index) {
		return Integer.parseInt(getBookMarkInfo(index).indexE);
	}

	public String getDate(int index) {
		BookMarkInfo info = getBookMarkInfo(index);
		MyLog.i(new Throwable(), "getDate date = " + info.date);
		return info.date;
	}

	public String getLanguage(int index) {
		return getBookMarkInfo(index).language;
	}
	
	public int getListSize() {
		checkBookmarkInfoList();
		return _bookMarkList.size();
	}

	/**
	 * Returns the last path segment, for example "a/b/c.txt" gives "c.txt". split drops trailing
	 * empty strings, so "a/b/" gives "b"; an empty path gives "".
	 */
	public String getTitle(int index) {
		String path, title;
		
		if (getLanguage(index).equals("J")) {
			path = getPathJ(index);
		}
		else {
			path = getPathE(index);
		}
		title = "";
		if (path.length() != 0) {
			String pathArray[] = path.split("/");
			title = pathArray[pathArray.length - 1];
		}
		return title;
	}

	public String getCurrentPath(int index) {
		String path;
		
		if (getLanguage(index).equals("J")) {
			path = getPathJ(index);
		}
		else {
			path = getPathE(index);
		}
		MyLog.d(new Throwable(), "index = " + index + " path = " + path);
		return path;
	}
	
	public int getCurrentIndex(int index) {
		if (getLanguage(index).equals("J")) {
			return getIndexJ(index);
		}
		return getIndexE(index);
	}
	
	public int getNumNoAnswer(int index) {
		return Integer.parseInt(getBookMarkInfo(index).numNoAnswer);
	}

	public int getNumOk(int index) {
		return Integer.parseInt(getBookMarkInfo(index).numOk);
	}

	public int getNumNg(int index) {
		return Integer.parseInt(getBookMarkInfo(index).numNg);
	}

	public int getScore(int index) {
		return Integer.parseInt(getBookMarkInfo(index).score);
	}
	/**
	 * Creates the list lazily and re-parses the file whenever a write has set _isUpdated.
	 */
	private void checkBookmarkInfoList() {
		if (_bookMarkList == null) {
			_bookMarkList = new ArrayList<BookMarkInfo>();
		}
		if (_isUpdated) {
			createBookMarkList();
		}
	}
	private BookMarkInfo getBookMarkInfo(int index) {
		checkBookmarkInfoList();
		return _bookMarkList.get(index);
	}
	/**
	 * Joins all lines, trimmed, into one string and turns every start tag, whatever its name, into
	 * an entry inserted at the front, which reverses the file into newest-first order. A missing
	 * file leaves the list empty. A parse error keeps the entries read so far.
	 */
	private void createBookMarkList() {
		MyLog.d(new Throwable(), "createBookMarkList");
		_bookMarkList.clear();
		InputStream in = null;
		try {
			in = _parent.openFileInput(_localFileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuffer xmlBuffer = new StringBuffer();
			while(true) {
				String lineBuffer = reader.readLine();
				if (lineBuffer == null) {
					break;
				}
				xmlBuffer.append(lineBuffer.trim());
				MyLog.d(new Throwable(), lineBuffer.trim());
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        	factory.setNamespaceAware(true);
        	XmlPullParser xpp = factory.newPullParser();
        	xpp.setInput(new StringReader(xmlBuffer.toString()));
        	int event_type = xpp.getEventType();
        	while (event_type != XmlPullParser.END_DOCUMENT) {
        		String tag = null;
        		switch (event_type) {
        		case XmlPullParser.START_DOCUMENT:
        			MyLog.d(new Throwable(), " START_DOCUMENT");
        			break;
        		case XmlPullParser.START_TAG:
        			MyLog.d(new Throwable(), " START_TAG");
        			tag = xpp.getName();
        			MyLog.d(new Throwable(), " tag = " + tag);
        			BookMarkInfo bookMarkInfo = new BookMarkInfo();
        			bookMarkInfo.pathJ = xpp.getAttributeValue(null, "pathJ");
        			bookMarkInfo.pathE = xpp.getAttributeValue(null, "pathE");
        			bookMarkInfo.indexJ = xpp.getAttributeValue(null, "indexJ");
        			bookMarkInfo.indexE = xpp.getAttributeValue(null, "indexE");
        			bookMarkInfo.date = xpp.getAttributeValue(null, "date");
        			bookMarkInfo.language = xpp.getAttributeValue(null, "language");
        			bookMarkInfo.numNoAnswer = xpp.getAttributeValue(null, "numNoAnswer");
        			bookMarkInfo.numOk = xpp.getAttributeValue(null, "numOk");
        			bookMarkInfo.numNg = xpp.getAttributeValue(null, "numNg");
        			bookMarkInfo.score = xpp.getAttributeValue(null, "score");
        			
        			// Inserting at index 0 reverses the file order, so list index 0 is the file's
        			// last line.
        			_bookMarkList.add(0, bookMarkInfo);
        			MyLog.d(new Throwable(), " pathJ = " + bookMarkInfo.pathJ + " indexJ = " + bookMarkInfo.indexJ);
        			MyLog.d(new Throwable(), " pathE = " + bookMarkInfo.pathE + " indexE = " + bookMarkInfo.indexE);
        			break;
        		case XmlPullParser.END_TAG: 
        			MyLog.d(new Throwable(), " END_TAG");
        			break;
        		}
        		event_type = xpp.next();
        	}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Cleared even after a failure, so the file is not parsed again until the next write sets
		// the flag.
		_isUpdated = false;
	}
	
	/**
	 * Matches only pathJ and replaces every entry that matches; pathE is never changed.
	 */
	public void rename(String oldFilePath, String newFilePath) {
		checkBookmarkInfoList();
		for (BookMarkInfo info : _bookMarkList) {
			if (info.pathJ.equals(oldFilePath)) {
				info.pathJ = newFilePath;
			}
		}
		saveBookMark();
	}

	/**
	 * Works on the raw file lines, not on the parsed list, and maps the newest-first index onto
	 * them: with 5 lines, index 0 removes the fifth line and index 4 removes the first. An
	 * out-of-range index throws IndexOutOfBoundsException, which is not caught, and the finally
	 * block still closes the input.
	 */
	public void deleteAt(int index) {
		MyLog.d(new Throwable(), "Delete index = " + index);
		List<String> lineBufferList = new ArrayList<String>();
		InputStream in = null;
		try {
			in = _parent.openFileInput(_localFileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			while(true) {
				String lineBuffer = reader.readLine();
				if (lineBuffer == null) {
					break;
				}
				lineBufferList.add(lineBuffer);
				MyLog.d(new Throwable(), "lineBuffer = " + lineBuffer);
			}
			// The list is shown newest first, the file stores oldest first
			lineBufferList.remove(lineBufferList.size() - index - 1);
			OutputStream out = _parent.openFileOutput(_localFileName, Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			for (String outBuffer : lineBufferList) {
				writer.append(outBuffer + "\n");
			}
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Forces the next read to parse the shortened file.
		_isUpdated = true;
	}
	
	/**
	 * Once the file is gone, the next parse finds no file and leaves the list empty.
	 */
	void deleteAll() {
		_parent.deleteFile(_localFileName);
		_isUpdated = true;
	}
}
