/*
 * A book-reader MIDlet that builds the shared screens, loads and saves settings, and routes every
 * command. On the first startApp it reads the settings from record 1 of the "settings" record
 * store, creates the file list, the options list and the reader canvas, and hands the first screen
 * to FileBrowser. The static fields are shared with FileBrowser and ReaderCanvas, so startApp must
 * run before any of them is used. Settings are stored as strings, and a boolean option counts as
 * on whenever its key is present.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet implements CommandListener {
    /**
     * Set by the first startApp; while it is non-null, later calls to startApp rebuild nothing.
     */
    static BookReaderMidlet instance;
    static Display display;
    static List fileList, optionsList;
    static Command backCommand, optionsCommand, okCommand;
    /**
     * settings maps string keys to string values; images caches the loaded resource images by
     * name.
     */
    static Hashtable settings, images = new Hashtable();
    // the option names in the rows of optionsList
    static final String[] options = { "fs_txtonly", "fs_charreplace", "status" };
    // the screen that the options screen returns to
    static Displayable optionsFrom;
    ReaderCanvas canvas;

    protected void startApp() {
	if (instance == null) {
	    instance = this;
	    display = Display.getDisplay(this);
	    settings = new Hashtable();
	    try {
		// With create set to true, the store is made empty on the first run, so getNumRecords is 0
		// and nothing is read.
		RecordStore rs = RecordStore.openRecordStore("settings", true);
		if (rs.getNumRecords() > 0) {
		    // Record 1 holds alternating key and value strings, written by setSetting.
		    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		    while (in.available() > 0) {
			settings.put(in.readUTF(), in.readUTF());
		    }
		}
		rs.closeRecordStore();
	    } catch (Exception e) {
	    }
	    backCommand = new Command(Labels.back, Command.BACK, 1);
	    optionsCommand = new Command(Labels.options, Command.SCREEN, 2);
	    okCommand = new Command(Labels.ok, Command.OK, 1);
	    fileList = new List(Labels.fileSystemTitle, List.IMPLICIT);
	    fileList.addCommand(backCommand);
	    fileList.addCommand(optionsCommand);
	    fileList.setCommandListener(this);
	    // The rows are in the same order as the options array, and that index is what links a
	    // checkbox to its setting.
	    optionsList = new List(Labels.options, List.MULTIPLE, new String[] { Labels.txtOnly, Labels.charReplace, Labels.showStatus }, null);
	    optionsList.addCommand(okCommand);
	    optionsList.addCommand(backCommand);
	    optionsList.setCommandListener(this);
	    canvas = new ReaderCanvas();
	    canvas.statusEnabled = getSetting("status") != null;
	    // Passes the label of saved book 0, or null when no book is saved.
	    FileBrowser.openPath(getSetting("0.label"));
	}
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
	if (c == optionsCommand) {
	    // Remembered so that leaving the options screen returns to this screen.
	    optionsFrom = d;
	    for (int i = 0; i < options.length; i++) {
		optionsList.setSelectedIndex(i, getSetting(options[i]) != null);
	    }
	    showScreen(1);
	} else if (d == optionsList) {
	    // Runs for any command from the options list, Back as well as OK. Each option is written
	    // separately, so the record store is rewritten once per option.
	    for (int i = 0; i < options.length; i++) {
		setSetting(options[i], optionsList.isSelected(i) ? "1" : null);
	    }
	    canvas.statusEnabled = getSetting("status") != null;
	    String path = FileBrowser.currentPath;
	    // From the reader, the page is laid out again because the status line changes how many
	    // rows fit.
	    if (optionsFrom == canvas) {
		canvas.showPage(true);
		showScreen(0);
	    } else if (path != null && path != "jb") {
		// Otherwise reopens the folder with the selected row, so a change to the txt-only filter
		// shows at once.
		FileBrowser.openPath(path + fileList.getString(fileList.getSelectedIndex()));
	    } else {
		showScreen(2);
	    }
	} else if (d == canvas) {
	    // Back from the reader reopens the book's path, and the browser then shows its folder.
	    FileBrowser.openPath(canvas.document.file);
	} else {
	    String key = FileBrowser.handleCommand(c);
	    // An empty key ends the program, any other non-null key opens that book, and null does
	    // nothing.
	    if ("".equals(key)) {
		notifyDestroyed();
	    } else if (key != null) {
		canvas.open(key);
	    }
	}
    }

    static String getSetting(String name) {
	return (String) settings.get(name);
    }

    // Sets a setting, or removes it when value is null, and stores them all in the record store.
    static void setSetting(String name, String value) {
	if (value == null) {
	    settings.remove(name);
	} else {
	    settings.put(name, value);
	}
	// Each call rewrites every setting as one record. The read side needs no order, so the
	// Hashtable's key order does not matter.
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    for (Enumeration e = settings.keys(); e.hasMoreElements();) {
		String k = (String) e.nextElement();
		out.writeUTF(k);
		out.writeUTF((String) settings.get(k));
	    }
	    byte[] b = bytes.toByteArray();
	    RecordStore rs = RecordStore.openRecordStore("settings", true);
	    // In a new store the first added record gets id 1, which is the id that later calls and
	    // startApp use.
	    if (rs.getNumRecords() == 0) {
		rs.addRecord(b, 0, b.length);
	    } else {
		rs.setRecord(1, b, 0, b.length);
	    }
	    rs.closeRecordStore();
	} catch (Exception e) {
	}
    }

    static void setIntSetting(String name, int value) {
	setSetting(name, Integer.toString(value));
    }

    static Image loadImage(String name) {
	Image image = (Image) images.get(name);
	if (image == null) {
	    // A failure returns null and caches nothing, so the next call tries to load the image
	    // again.
	    try {
		image = Image.createImage(name);
		images.put(name, image);
	    } catch (Exception e) {
	    }
	}
	return image;
    }

    static Image getBookIcon(String key) {
	// A null key gets the plain-file icon, and any key gets the book icon.
	return loadImage(key == null ? "/fm-file.png" : "/fm-book.png");
    }

    static void setListItem(int index, String text, Image image) {
	// Rows must be filled in order from 0: index size appends a row, and a lower index reuses an
	// existing row.
	if (index == fileList.size()) {
	    fileList.append(text, image);
	} else {
	    fileList.set(index, text, image);
	}
    }

    // 0: the reader, 1: the options, 2: the file list
    static void showScreen(int n) {
	display.setCurrent(n == 0 ? (Displayable) instance.canvas : n == 1 ? optionsList : fileList);
    }

    // Lists the saved books, after ".." when up is true, and selects the one labelled selectedName,
    // else the first book.
    void showRecentBooks(boolean up, String selectedName) {
	fileList.setTitle(Labels.recentBooks);
	int n = 0;
	if (up) {
	    setListItem(n++, "..", FileBrowser.folderIcon);
	}
	int selected = n;
	// Book keys run on from 0 and stop at the first key with no ".0" setting. With keys 0 and 1
	// and up set to true, the rows are "..", label 0 and label 1, so n is 3.
	for (int key = 0; getSetting(key + ".0") != null; key++) {
	    String label = getSetting(key + ".label");
	    if (label.equals(selectedName)) {
		selected = n;
	    }
	    setListItem(n++, label, getBookIcon(Integer.toString(key)));
	}
	// Removes the rows left over from a longer earlier listing.
	while (n < fileList.size()) {
	    fileList.delete(n);
	}
	// With no books and no "..", n and selected are both 0, so nothing is selected.
	if (selected < n) {
	    fileList.setSelectedIndex(selected, true);
	}
    }
}
