/*
 * Stand-in for the Google Maps add-on's OverlayItem, which no registry serves: a point with a
 * title and a snippet.
 */
package com.google.android.maps;

public class OverlayItem {
    /**
     * The add-on's OverlayItem has getPoint, getTitle and getSnippet; this stub has none.
     */
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }
}
