/*
 * Browses the device file system in a shared LCDUI list, registers chosen files as numbered book
 * records in the settings, and reads byte ranges of those files for the reader. init loads icons
 * and the root list once. openPath and handleCommand set currentPath and then call refreshList,
 * which rebuilds the list rows in place. bookmarkFile turns a selected file into a record key.
 * lastOp holds the step in progress, so the error alerts can show where a failure happened.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

public final class FileBrowser {
    /**
     * Set before each file-system step and before each status repaint, and appended to the error
     * alert text.
     */
    public static String lastOp = "";

    // "jb" is a pseudo-path that stands for the saved book list instead of a directory
    static String currentPath;
    /**
     * Also used for the ".." row and for every directory row.
     */
    static Image folderIcon;

    /**
     * Stays null until the first init, which uses that null as its load-once flag; holds the
     * roots, with Labels.recentBooks at index 0 when hasRecentEntry is set.
     */
    static String[] entries = null; 
    /**
     * True when record "0" has a "0.0" setting but no "0.file" setting.
     */
    static boolean hasRecentEntry; 

    // byte-to-byte replacement table loaded from the "/charreplace" resource
    static byte[] charMap = null;
    /**
     * Set before the resource lookup, so a missing or failing "/charreplace" is not looked up
     * again.
     */
    static boolean charMapLoaded = false;

    /**
     * Only the first call loads anything; every call resets currentPath to the root level.
     */
    public static final void init() {
	currentPath = null; 
	if (entries == null) {
	    folderIcon = BookReaderMidlet.loadImage("/fm-folder.png");
	    BookReaderMidlet.loadImage("/fm-file.png");
	    list = BookReaderMidlet.fileList;

	    lastOp = "list roots";
	    entries = enumToArray(FileSystemRegistry.listRoots());

	    hasRecentEntry = (BookReaderMidlet.getSetting("0.0") != null) && (BookReaderMidlet.getSetting("0.file") == null);
	    if (hasRecentEntry) {
		String[] newEntries = new String[entries.length + 1];
		// Roots shift up by one, so index 0 is the recent-books row that handleCommand checks with
		// selectedIndex == 0.
		System.arraycopy(entries, 0, newEntries, 1, entries.length);
		newEntries[0] = Labels.recentBooks;
		entries = newEntries;
	    }
	}
    }

    public static final void openPath(String path) {
	init();
	BookReaderMidlet.showScreen(2); 

	if (path == null) { 
	    currentPath = null; 
	} else {
	    // The search starts before any trailing slash, so "e:/books/a.txt" gives currentPath
	    // "e:/books/" and selects "a.txt", while "e:/books/" gives "e:/" and selects "books/".
	    int lastSlash = path.lastIndexOf('/', path.length() - (path.endsWith("/") ? 2 : 1));
	    // A name without a slash opens the saved book list instead of a directory.
	    if (lastSlash == -1) { 
		currentPath = "jb";
	    } else { 
		currentPath = path.substring(0, lastSlash + 1);
		path = path.substring(lastSlash + 1);
	    }
	}

	try {
	    refreshList(path);
	} catch (Exception e) { 
	    Alert alert = new Alert("FM.displayFS", lastOp + "\n" + e.toString(), null, AlertType.ERROR);
	    alert.setTimeout(Alert.FOREVER);
	    BookReaderMidlet.display.setCurrent(alert);
	}
    }

    private static String toFileUrl(String path) {
	return "file:///" + path;
    }

    private static void refreshList(String selectedName) throws IOException {
	
	if (currentPath == null) {
	    list.setTitle(Labels.fileSystemTitle);
	} else if (currentPath == "jb") { 
	    BookReaderMidlet.instance.showRecentBooks(true, selectedName);
	    return;
	} else {
	    list.setTitle(currentPath);
	}

	// With a null path, listFiles returns entries without touching the file system.
	String[] files = listFiles(currentPath);

	int listIndex = 0;

	if (currentPath != null) {
	    BookReaderMidlet.setListItem(listIndex++, "..", folderIcon);
	}

	boolean showTxtOnly = BookReaderMidlet.getSetting("fs_txtonly") != null;

	// first pass lists directories, second pass lists files
	for (int mode = 0; mode < 2; mode++) {
	    for (int i = 0; i < files.length; i++) {
		String fileName = files[i];
		// Pass 0 accepts names ending in "/" and pass 1 accepts the rest, so directories come
		// before files.
		if (mode == 0 == fileName.endsWith("/")) {
		    Image iconImage = folderIcon;
		    if (mode != 0) {
			// A file already registered has its record key under "file." plus its full path, which
			// selects its book icon.
			String mapKey = BookReaderMidlet.getSetting("file." + currentPath + fileName);
			iconImage = BookReaderMidlet.getBookIcon(mapKey);
			// A file skipped here takes no list index.
			if (showTxtOnly && !fileName.toLowerCase().endsWith(".txt")) {
			    continue;
			}
		    }
		    // Rows are overwritten by index, and the rows left over from the previous listing are
		    // deleted at the end.
		    BookReaderMidlet.setListItem(listIndex, fileName, iconImage);
		    if (fileName.equals(selectedName)) {
			list.setSelectedIndex(listIndex, true);
		    }
		    listIndex++;
		}
	    }
	}

	if (selectedName == null) { 
	    // With no name to reselect, the first entry after ".." is chosen when one exists,
	    // otherwise row 0.
	    list.setSelectedIndex(listIndex > 1 && list.getString(0).equals("..") ? 1 : 0, true);
	}

	while (listIndex < list.size()) {
	    list.delete(listIndex);
	}
    }

    /**
     * Returns the record key for the selected item, or null when the file no longer exists. In the
     * book list, row 3 maps to key "2". A new file gets the lowest index whose ".0" setting is
     * unset, with from and pos at 0, to and total set to its size, and "e:/b/war.txt" labeled
     * "war".
     */
    private static String bookmarkFile(String path) throws IOException {
	int selectedIndex = list.getSelectedIndex();
	String mapKey;

	if ("jb".equals(currentPath)) { 
	    mapKey = Integer.toString(selectedIndex - 1);
	} else if (!fileExists(path)) {
	    return null;
	} else {
	    mapKey = BookReaderMidlet.getSetting("file." + path);
	    if (mapKey == null) { 
		int dotPos = path.lastIndexOf('.');
		String label = path.substring(path.lastIndexOf('/') + 1, dotPos == -1 ? path.length() : dotPos);

		int index = 0;
		while (BookReaderMidlet.getSetting(Integer.toString(index) + ".0") != null) {
		    index++;
		}
		mapKey = Integer.toString(index);
		int fileSize = getFileSize(path);
		BookReaderMidlet.setSetting("file." + path, mapKey);
		BookReaderMidlet.setIntSetting(mapKey + ".from", 0);
		BookReaderMidlet.setIntSetting(mapKey + ".pos", 0);
		BookReaderMidlet.setSetting(mapKey + ".file", path);
		BookReaderMidlet.setIntSetting(mapKey + ".to", fileSize);
		BookReaderMidlet.setIntSetting(mapKey + ".total", fileSize);
		BookReaderMidlet.setSetting(mapKey + ".label", label);
		BookReaderMidlet.setSetting(mapKey + ".0", "0:-");
		// Redraws the selected row so it shows the icon of the new record.
		BookReaderMidlet.setListItem(selectedIndex, list.getString(selectedIndex), BookReaderMidlet.getBookIcon(mapKey));
	    }
	}

	return mapKey;
    }

    /**
     * Returns a record key when a file is chosen, "" when Back or ".." is used at the root, and
     * null after navigating or after an error.
     */
    public static final String handleCommand(Command c) {
	String key = null;
	try {
	    int selectedIndex = list.getSelectedIndex();
	    String fileName = list.getString(selectedIndex);

	    if (fileName.equals("..") || c == BookReaderMidlet.backCommand) { 
		if (currentPath == null) {
		    
		    return "";
		} else {
		    lastOp = "getParent(" + currentPath + ")";

		    
		    // With currentPath "e:/books/", lastSlash is 2, so the parent is "e:/" and "books/" is
		    // reselected. With "e:/", no slash is found, so the root list returns with "e:/"
		    // selected.
		    int lastSlash = currentPath.lastIndexOf('/', currentPath.length() - (currentPath.endsWith("/") ? 2 : 1));

		    if ((currentPath == "jb") || (lastSlash <= 0) || (lastSlash == currentPath.length() - 1)) {
			
			fileName = currentPath;
			currentPath = null;
		    } else {
			
			fileName = currentPath.substring(lastSlash + 1);
			currentPath = currentPath.substring(0, lastSlash + 1);
		    }
		    refreshList(fileName);
		}
	    } else if ((hasRecentEntry) && (currentPath == null) && (selectedIndex == 0)) {
		
		currentPath = "jb";
		refreshList(null);
	    } else {
		// A trailing slash marks a directory, as in the names that FileConnection.list returns.
		String path = (currentPath == null ? "" : currentPath) + fileName;
		if (path.endsWith("/")) {
		    
		    currentPath = path;
		    refreshList(null);
		} else { 
		    key = bookmarkFile(path);
		}
	    }
	} catch (Exception e) { 
	    Alert alert = new Alert("FM.canProcessItem", lastOp + "\n" + e.toString(), null, AlertType.ERROR);
	    alert.setTimeout(Alert.FOREVER);
	    BookReaderMidlet.display.setCurrent(alert);
	    key = null;
	}
	return key;
    }

    private static String[] listFiles(String path) throws IOException {
	lastOp = "listFiles(" + path + ")";

	if (path == null) {
	    return entries;
	} else {
	    FileConnection fc = (FileConnection) Connector.open(toFileUrl(path), Connector.READ);
	    Enumeration e;
	    try {
		e = fc.list();
	    } finally {
		fc.close();
	    }
	    return enumToArray(e);
	}
    }

    /**
     * Repaints at once only when the canvas shows status, so the step appears before the blocking
     * I/O that follows.
     */
    private static void updateStatus(String status) {
	ReaderCanvas c = BookReaderMidlet.instance.canvas;
	if (c.statusEnabled) {
	    lastOp = status;
	    c.repaint();
	    c.serviceRepaints();
	}
    }

    /**
     * Reads up to len bytes from byte offset pos of the file into b starting at off. Returns the
     * count from a single read, or -1 on any exception.
     */
    public static final int readFile(String path, byte[] b, int pos, int off, int len) {
	lastOp = "r(" + path + ", " + pos + ", " + off + ", " + len + ")";
	FileConnection fc = null;
	InputStream is = null;
	try {
	    if (!charMapLoaded) {
		charMap = null;
		charMapLoaded = true;
		
		try {
		    InputStream s; 
		    if ((s = BookReaderMidlet.instance.getClass().getResourceAsStream("/charreplace")) != null) {
			charMap = new byte[256];
			// A single read call fills the 256-entry table, indexed by the unsigned byte value.
			s.read(charMap);
			s.close();
		    }
		} catch (IOException e) {
		}
	    }
	    updateStatus("fcOpen");
	    fc = (FileConnection) Connector.open(toFileUrl(path), Connector.READ);
	    updateStatus("fcOpenStream");
	    is = fc.openInputStream();
	    if (pos > 0) {
		updateStatus("fcSkip " + pos);
		// skip may stop short; a stream that skips nothing is read a byte at a time.
		for (long n = pos, k; n > 0; n -= k) {
		    if ((k = is.skip(n)) <= 0) {
			// End of stream sets k to n, which ends the loop instead of spinning.
			k = is.read() < 0 ? n : 1;
		    }
		}
	    }

	    updateStatus("fcRead " + len);
	    int res = is.read(b, off, len);

	    updateStatus("close");
	    is.close();
	    fc.close();

	    
	    // Byte replacement applies only to single-byte documents, and only while the
	    // fs_charreplace setting is present.
	    if (charMap != null && !BookReaderMidlet.instance.canvas.document.multiByte && BookReaderMidlet.getSetting("fs_charreplace") != null) {
		int end = off + len;
		for (int i = off; i < end; i++) {
		    b[i] = charMap[0xff & b[i]]; 
		}
	    }
	    return res;
	} catch (Exception e) {
	    return -1;
	} finally {
	    // A second close after the normal path's has no effect.
	    try {
		if (is != null) {
		    is.close();
		}
		if (fc != null) {
		    fc.close();
		}
	    } catch (IOException e) {
	    }
	}
    }

    /**
     * A missing file has size -1, and any exception also counts as absent.
     */
    public static final boolean fileExists(String file) {
	try {
	    return getFileSize(file) >= 0;
	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * The size from fileSize is narrowed to an int; -1 means the file does not exist.
     */
    private static int getFileSize(String path) throws IOException {
	lastOp = "getFileSize(" + path + ")";
	int value = -1;
	FileConnection fc = (FileConnection) Connector.open(toFileUrl(path), Connector.READ);
	try {
	    if (fc.exists()) {
		value = (int) fc.fileSize();
	    }
	} finally {
	    fc.close();
	}
	return value;
    }

    /**
     * A null enumeration yields null, not an empty array.
     */
    private static String[] enumToArray(Enumeration e) {
	String[] array = null;
	if (e != null) {
	    Vector v = new Vector();
	    while (e.hasMoreElements()) {
		v.addElement(e.nextElement());
	    }
	    array = new String[v.size()];
	    v.copyInto(array);
	}
	return array;
    }

    /**
     * Assigned in init from BookReaderMidlet.fileList, so init must run before any method that
     * uses the list.
     */
    private static List list;
}
