/*
 * Shows one page of the open book. It reads up to buffer.length bytes of the file through
 * FileBrowser.readFile, decodes them, wraps them into lines, and keeps only as many lines as fit.
 * It also counts the bytes those kept lines take, so paging moves pos by exactly one page. Key
 * presses save the new pos as a setting. open must run first, because every other method uses
 * document.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ReaderCanvas extends Canvas {
    boolean statusEnabled;
    Document document;

    // the page shown: its lines, and the bytes of the file that they take
    Vector lines = new Vector();
    int pageBytes;
    /**
     * Static and 2048 bytes long, which caps how much of the file one page can read.
     */
    static byte[] buffer = new byte[2048];

    ReaderCanvas() {
	addCommand(BookReaderMidlet.backCommand);
	addCommand(BookReaderMidlet.optionsCommand);
	setCommandListener(BookReaderMidlet.instance);
    }

    void open(String key) {
	document = new Document(key);
	document.multiByte = FileBrowser.readFile(document.file, buffer, 0, 0, 3) == 3
	    && buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF;
	showPage(true);
	BookReaderMidlet.showScreen(0);
    }

    // Lays out the page that starts at document.pos, or with forward false the page that ends
    // there, which then becomes the position.
    void showPage(boolean forward) {
	Document d = document;
	lines.removeAllElements();
	pageBytes = 0;
	// Going back, it reads the bytes that end at pos, but not from before the from position. With
	// from 0 and pos 3000, start is 952 and the length is 2048; with pos 500, start is 0 and the
	// length is 500.
	int start = forward ? d.pos : Math.max(d.from, d.pos - buffer.length);
	int n = FileBrowser.readFile(d.file, buffer, start, 0, Math.min(buffer.length, (forward ? d.to : d.pos) - start));
	try {
	    String enc = d.multiByte ? "UTF-8" : "ISO-8859-1";
	    // A negative count from a failed read gives empty text, and so an empty page.
	    String t = new String(buffer, 0, Math.max(n, 0), enc);
	    Vector starts = new Vector();
	    wrap(t, starts);
	    // A sentinel start past the last line, so that starts.elementAt(last) works when last
	    // equals lines.size().
	    starts.addElement(new Integer(t.length()));
	    int h = Font.getDefaultFont().getHeight();
	    int rows = (getHeight() - (statusEnabled ? h : 0)) / h;
	    int first = forward ? 0 : Math.max(0, lines.size() - rows);
	    int last = Math.min(lines.size(), first + rows);
	    // The kept text, newlines included, is encoded again to count its bytes. In UTF-8 a
	    // character such as é takes 2 bytes, so the character count would not do.
	    pageBytes = t.substring(((Integer) starts.elementAt(first)).intValue(), ((Integer) starts.elementAt(last)).intValue()).getBytes(enc).length;
	    lines.setSize(last);
	    while (first-- > 0) {
		lines.removeElementAt(0);
	    }
	    if (!forward) {
		d.pos -= pageBytes;
	    }
	} catch (Exception e) {
	}
	repaint();
    }

    // Breaks t into lines no wider than the canvas, after a space where one fits; starts gets
    // the index where each line begins.
    void wrap(String t, Vector starts) {
	Font f = Font.getDefaultFont();
	int n = t.length(), s = 0, w = 0, space = 0;
	for (int i = 0; i < n; i++) {
	    char c = t.charAt(i);
	    w += f.charWidth(c);
	    if (c == '\n' || w > getWidth()) {
		// A line breaks after the last space seen since s. With no such space, the overflowing
		// character begins the next line.
		int e = (c == '\n' || space <= s) ? i : space;
		starts.addElement(new Integer(s));
		lines.addElement(t.substring(s, e).replace('\r', ' '));
		s = c == '\n' ? i + 1 : e;
		// The width restarts from the characters carried into the new line.
		w = f.substringWidth(t, s, i + 1 - s);
	    }
	    if (c == ' ') {
		space = i + 1;
	    }
	}
	if (s < n) {
	    starts.addElement(new Integer(s));
	    lines.addElement(t.substring(s).replace('\r', ' '));
	}
    }

    protected void keyPressed(int keyCode) {
	Document d = document;
	int action = getGameAction(keyCode);
	// Down or fire moves on only while bytes remain before to, and up only while pos is past from.
	// Other keys return and save nothing.
	if ((action == DOWN || action == FIRE) && d.pos + pageBytes < d.to) {
	    d.pos += pageBytes;
	    showPage(true);
	} else if (action == UP && d.pos > d.from) {
	    showPage(false);
	} else {
	    return;
	}
	BookReaderMidlet.setIntSetting(d.key + ".pos", d.pos);
    }

    protected void paint(Graphics g) {
	g.setColor(0xffffff);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(0);
	int h = Font.getDefaultFont().getHeight();
	for (int i = 0; i < lines.size(); i++) {
	    g.drawString((String) lines.elementAt(i), 0, i * h, Graphics.TOP | Graphics.LEFT);
	}
	if (statusEnabled) {
	    g.drawString(FileBrowser.lastOp, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
	}
    }
}
