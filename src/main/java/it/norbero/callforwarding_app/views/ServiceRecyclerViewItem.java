/*
 * Holds the data for one row of ServiceRecyclerViewAdapter. The type chooses between a title
 * layout and a content layout. The nullable text and bitmap fields decide which parts of a content
 * row are shown, since the adapter hides any view whose value is null. All fields can be changed
 * later through setters.
 */
package it.norbero.callforwarding_app.views;

import android.graphics.Bitmap;

public class ServiceRecyclerViewItem {

    /**
     * TITLE rows use only title and imageRight in the adapter. CONTENT rows use every display
     * field.
     */
    public enum Type { TITLE, CONTENT };

    private String id;
    /**
     * Each constructor assigns type, so this default applies only if null is never passed. A null
     * type is still drawn as CONTENT by the adapter.
     */
    private Type type = Type.CONTENT;
    private String title;
    private String subTitle;

    private String extrasLeft;

    private String extrasRight;

    private Bitmap imageLeft;

    private Bitmap imageRight;

    /**
     * Not read by the adapter; kept with the item so callers can order rows.
     */
    private String sortString;

    /**
     * Short form for title rows. id and all optional fields stay null, so every optional view is
     * hidden.
     */
    public ServiceRecyclerViewItem(Type type,
                                   String title) {
        this.type = type;
        this.title = title;
    }

    public ServiceRecyclerViewItem(String id,
                                   Type type,
                                   String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }

    /**
     * The order of the parameters alternates text and image per side: extrasLeft, imageLeft,
     * extrasRight, imageRight.
     */
    public ServiceRecyclerViewItem(String id,
                                   Type type,
                                   String title,
                                   String subTitle,
                                   String extrasLeft,
                                   Bitmap imageLeft,
                                   String extrasRight,
                                   Bitmap imageRight,
                                   String sortString) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.subTitle = subTitle;
        this.extrasLeft = extrasLeft;
        this.imageLeft = imageLeft;
        this.extrasRight = extrasRight;
        this.imageRight = imageRight;
        this.sortString = sortString;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getExtrasLeft() {
        return extrasLeft;
    }

    public void setExtrasLeft(String extrasLeft) {
        this.extrasLeft = extrasLeft;
    }

    public Bitmap getImageLeft() {
        return imageLeft;
    }

    public void setImageLeft(Bitmap imageLeft) {
        this.imageLeft = imageLeft;
    }

    public String getExtrasRight() {
        return extrasRight;
    }

    public void setExtrasRight(String extrasRight) {
        this.extrasRight = extrasRight;
    }

    public Bitmap getImageRight() {
        return imageRight;
    }

    public void setImageRight(Bitmap imageRight) {
        this.imageRight = imageRight;
    }

    public String getSortString() {
        return sortString;
    }

    public void setSortString(String sortString) {
        this.sortString = sortString;
    }
}
