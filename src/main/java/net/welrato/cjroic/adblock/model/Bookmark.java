/*
 * Read-only holder for one bookmark's favicon URL, title and page URL. Its constructor order
 * matches the column order BookmarkDatabase reads.
 */
package net.welrato.cjroic.adblock.model;

public class Bookmark {
    private String faviconUrl;
    private String title;
    private String url;

    public Bookmark(String faviconUrl, String title, String url) {
        this.faviconUrl = faviconUrl;
        this.title = title;
        this.url = url;
    }

    public String getFaviconUrl() {
        return faviconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

}
