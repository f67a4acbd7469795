// The open book: its file, the bytes from .. to that are read, and the reading position,
// from the settings that FileBrowser.bookmarkFile writes under its key.
public final class Document {
    String key, file;
    int from, pos, to;
    // true when the file starts with the UTF-8 byte-order mark
    boolean multiByte;

    /**
     * Each of .file, .from, .pos and .to must be set for key; parseInt throws on a missing number.
     */
    Document(String key) {
	this.key = key;
	file = BookReaderMidlet.getSetting(key + ".file");
	from = Integer.parseInt(BookReaderMidlet.getSetting(key + ".from"));
	pos = Integer.parseInt(BookReaderMidlet.getSetting(key + ".pos"));
	to = Integer.parseInt(BookReaderMidlet.getSetting(key + ".to"));
    }
}
