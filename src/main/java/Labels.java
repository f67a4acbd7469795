// The texts that the screens show.
public final class Labels {
    public static final String recentBooks = "Recent books";
    public static final String fileSystemTitle = "Memory card";
    public static final String back = "Back";
    public static final String options = "Options";
    public static final String ok = "OK";
    /**
     * The first option row; BookReaderMidlet links it by index to the setting fs_txtonly.
     */
    public static final String txtOnly = "Only .txt files";
    public static final String charReplace = "Replace characters";
    public static final String showStatus = "Show status";
}
