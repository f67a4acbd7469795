/*
 * JUnit tests that run the reader in headless MicroEmulator, with a temporary home whose c/books
 * folder holds sample files. The MIDlet starts once; the tests then run in name order and share
 * its static state and settings, so later tests build on what earlier ones left. They call
 * commandAction directly, read the static lists, and use current to wait for the display to
 * settle.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The program in MicroEmulator, started once and driven through the MIDlet's commandAction.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookReaderTest {
    static File books;
    static String book = "";

    @BeforeClass
    public static void start() throws Exception {
	// user.home is set before the emulator starts, so its roots are c and e under
	// home/.microemulator/filesystem; browser1Start expects exactly these two.
	File home = Files.createTempDirectory("home").toFile();
	System.setProperty("user.home", home.getPath());
	books = new File(home, ".microemulator/filesystem/c/books");
	new File(books, "sub").mkdirs();
	new File(books, "../../e").mkdir();
	// 79 lines of about 52 bytes make roughly 4100 bytes, more than one 2048-byte read, so the
	// book spans several pages.
	for (int i = 1; i < 80; i++) {
	    book += "Line " + i + " of a book, with words to wrap on the screen.\n";
	}
	write("a.txt", book.getBytes());
	write("b.pdf", new byte[1]);
	write("sub/inner.txt", new byte[1]);
	// Bytes outside ASCII. With fs_charreplace set, reader3Charreplace expects them to show as
	// double quotes, and otherwise unchanged.
	write("quotes.txt", new byte[] { (byte) 0x93, 'h', 'i', (byte) 0x94 });
	write("utf8.txt", "\uFEFFCaf\u00e9 \u00e0".getBytes("UTF-8"));
	org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--quiet",
		"--impl", "org.microemu.cldc.file.FileSystem", "BookReaderMidlet" });
    }

    static void write(String name, byte[] b) throws Exception {
	FileOutputStream out = new FileOutputStream(new File(books, name));
	out.write(b);
	out.close();
    }

    static List list() {
	return BookReaderMidlet.fileList;
    }

    static String rows() {
	String s = "";
	for (int i = 0; i < list().size(); i++) {
	    s += list().getString(i) + " ";
	}
	return s;
    }

    static String selected() {
	return list().getString(list().getSelectedIndex());
    }

    // Selects the row with each name in turn and chooses it.
    static void choose(String... names) {
	for (String name : names) {
	    for (int i = 0; i < list().size(); i++) {
		if (list().getString(i).equals(name)) {
		    list().setSelectedIndex(i, true);
		}
	    }
	    command(List.SELECT_COMMAND, list());
	}
    }

    // The screen shown once the display has handled the events before this call.
    static void command(Command c, Displayable d) {
	BookReaderMidlet.instance.commandAction(c, d);
    }

    // Shows the folder books/ with name selected, and chooses it.
    static void open(String name) {
	FileBrowser.openPath("c/books/" + name);
	choose(name);
    }

    static Object current() throws Exception {
	Object done = new Object();
	synchronized (done) {
	    // callSerially runs after the pending display events, so getCurrent shows their result;
	    // the wait gives up after 5 seconds.
	    BookReaderMidlet.display.callSerially(() -> {
		synchronized (done) {
		    done.notify();
		}
	    });
	    done.wait(5000);
	}
	return BookReaderMidlet.display.getCurrent();
    }

    static void restart() {
	BookReaderMidlet m = BookReaderMidlet.instance;
	// Clearing instance makes startApp build everything again from the saved settings, like a new
	// launch.
	BookReaderMidlet.instance = null;
	FileBrowser.entries = null;
	m.startApp();
    }

    static ReaderCanvas canvas() {
	return BookReaderMidlet.instance.canvas;
    }

    static String page() {
	String s = "";
	for (Object line : canvas().lines) {
	    s += line;
	}
	return s;
    }

    static void key(int action) {
	// getKeyCode turns the game action into a key code, and keyPressed turns it back with
	// getGameAction.
	canvas().keyPressed(canvas().getKeyCode(action));
    }

    @Test
    public void browser1Start() throws Exception {
	assertSame(list(), current());
	assertEquals(Labels.fileSystemTitle, list().getTitle());
	assertEquals("c/ e/ ", rows());
    }

    @Test
    public void browser2Folders() {
	FileBrowser.openPath(null);
	choose("c/", "books/");
	assertEquals("c/books/", list().getTitle());
	assertTrue(rows(), rows().startsWith(".. sub/ ") && rows().contains("a.txt"));
	choose("sub/");
	assertEquals(".. inner.txt ", rows());
	command(BookReaderMidlet.backCommand, list());
	assertEquals("sub/", selected());
	choose("..");
	assertEquals("c/ books/", list().getTitle() + " " + selected());
    }

    @Test
    public void browser3OpenFile() throws Exception {
	open("a.txt");
	String key = BookReaderMidlet.getSetting("file.c/books/a.txt");
	assertEquals("c/books/a.txt", BookReaderMidlet.getSetting(key + ".file"));
	assertSame(canvas(), current());
	FileBrowser.openPath("c/books/a.txt");
	assertSame(BookReaderMidlet.getBookIcon(key), list().getImage(list().getSelectedIndex()));
	choose("a.txt");
	assertEquals(key, canvas().document.key);
	write("gone.txt", new byte[1]);
	FileBrowser.openPath("c/books/gone.txt");
	new File(books, "gone.txt").delete();
	// The file is deleted before it is chosen, so the list stays shown and the path's book mapping
	// is removed.
	choose("gone.txt");
	assertSame(list(), current());
	assertNull(BookReaderMidlet.getSetting("file.c/books/gone.txt"));
    }

    @Test
    public void browser4UnreadableFolder() throws Exception {
	new File(books, "gone").mkdir();
	FileBrowser.openPath("c/books/gone/");
	new File(books, "gone").delete();
	choose("gone/");
	assertTrue(((Alert) current()).getString().startsWith("listFiles(c/books/gone/)"));
	choose("..");
	assertEquals("c/books/", list().getTitle());
    }

    @Test
    public void reader1Pages() {
	open("a.txt");
	String first = page();
	key(Canvas.DOWN);
	String second = page();
	// Lines hold no newlines, so the two pages joined must equal the start of the book with its
	// newlines removed.
	assertTrue(first + second, first.length() > 100 && second.length() > 100 && book.replace("\n", "").startsWith(first + second));
	key(Canvas.UP);
	assertEquals(first, page());
	// pos is already at from, so up leaves the first page shown.
	key(Canvas.UP);
	assertEquals(first, page());
	key(Canvas.FIRE);
	assertEquals(second, page());
	command(BookReaderMidlet.backCommand, canvas());
	assertEquals("c/books/ a.txt", list().getTitle() + " " + selected());
    }

    @Test
    public void reader2Restart() throws Exception {
	open("a.txt");
	key(Canvas.DOWN);
	String second = page();
	FileBrowser.openPath("a");
	assertEquals(".. a ", rows());
	choose("..");
	assertEquals(Labels.fileSystemTitle, list().getTitle());
	restart();
	// After the restart, the label of saved book 0 is opened first, so the recent-books list shows
	// it selected. Choosing it resumes at the saved position.
	assertEquals(Labels.recentBooks + " a", list().getTitle() + " " + selected());
	choose("a");
	assertSame(canvas(), current());
	assertEquals(second, page());
    }

    @Test
    public void reader3Charreplace() {
	BookReaderMidlet.setSetting("fs_charreplace", "1");
	open("quotes.txt");
	// The 4-byte file fits on one page, so down changes nothing.
	key(Canvas.DOWN);
	assertEquals("\"hi\"", page());
	open("utf8.txt");
	assertEquals("\uFEFFCaf\u00e9 \u00e0", page());
	BookReaderMidlet.setSetting("fs_charreplace", null);
	open("quotes.txt");
	assertEquals("\u0093hi\u0094", page());
    }

    @Test
    public void reader4RemovedBook() throws Exception {
	write("removed.txt", new byte[1]);
	open("removed.txt");
	new File(books, "removed.txt").delete();
	restart();
	choose("removed");
	assertSame(canvas(), current());
	// The saved book can still be opened, but the failed read leaves the page empty.
	assertEquals("", page());
    }

    @Test
    public void options1Screen() throws Exception {
	List options = BookReaderMidlet.optionsList;
	FileBrowser.openPath("c/books/b.pdf");
	command(BookReaderMidlet.optionsCommand, list());
	assertSame(options, current());
	options.setSelectedFlags(new boolean[] { true, true, true });
	command(BookReaderMidlet.okCommand, options);
	assertEquals("1 1 c/books/", BookReaderMidlet.getSetting("fs_txtonly") + " " + BookReaderMidlet.getSetting("status") + " " + list().getTitle());
	// With fs_txtonly set, the listing leaves out b.pdf.
	assertFalse(rows().contains("b.pdf"));
	restart();
	assertTrue(canvas().statusEnabled);
	options = BookReaderMidlet.optionsList;
	command(BookReaderMidlet.optionsCommand, list());
	assertTrue(options.isSelected(0) && options.isSelected(1) && options.isSelected(2));
	options.setSelectedFlags(new boolean[3]);
	command(BookReaderMidlet.okCommand, options);
	assertNull(BookReaderMidlet.getSetting("fs_charreplace"));
	FileBrowser.openPath("c/books/b.pdf");
	assertTrue(rows().contains("b.pdf"));
    }

    @Test
    public void options2StatusLine() throws Exception {
	open("a.txt");
	int rows = canvas().lines.size();
	command(BookReaderMidlet.optionsCommand, canvas());
	BookReaderMidlet.optionsList.setSelectedIndex(2, true);
	command(BookReaderMidlet.okCommand, BookReaderMidlet.optionsList);
	assertSame(canvas(), current());
	assertEquals("close", FileBrowser.lastOp);
	// Turning on the status line from the reader costs one text row.
	assertEquals(rows - 1, canvas().lines.size());
	Image image = Image.createImage(176, 176);
	canvas().paint(image.getGraphics());
	int top = canvas().lines.size() * javax.microedition.lcdui.Font.getDefaultFont().getHeight();
	int[] status = new int[176 * (176 - top)];
	image.getRGB(status, 0, 176, 0, top, 176, 176 - top);
	// -16777216 is opaque black as ARGB, the colour that paint uses for text; here it marks the
	// status text drawn below the lines.
	assertTrue(java.util.Arrays.toString(status).contains("-16777216"));
    }
}
