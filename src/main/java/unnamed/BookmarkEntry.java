package unnamed;

/**
 * A bookmarked address as offered to the address suggestions (BookmarkTree.getBookmarkEntries).
 */
public final class BookmarkEntry {
    public String url;

    /**
     * Keeps the address as given; a null is stored as is.
     */
    public BookmarkEntry(String url) {
        this.url = url;
    }
}
