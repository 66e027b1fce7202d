/*
 * A Serializable product record whose fields Gson fills from JSON, with snake_case keys mapped
 * through SerializedName and the rest matched by field name. Numeric fields missing from the JSON
 * stay 0 and strings stay null.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductModel implements Serializable {
    public int id;
    public double price;
    public int status;
    public String tag;

    @SerializedName("number_pages")
    public int numberPages;

    public String description;

    @SerializedName("mobile_thumbnail")
    public String mobileThumbnail;

    public String thumbnail;
    public String url;

    @SerializedName("file_type")
    public String fileType;

    @SerializedName("display_name")
    public String displayName;

    public int type;
    public String channel;
    public String author;

    @SerializedName("link_down")
    public String linkDown;

    @SerializedName("short_description")
    public String shortDescription;

    @SerializedName("category_id")
    public int categoryId;

    @SerializedName("view_count")
    public int viewCount;

    /**
     * Only document_id maps here, while the record's own id comes from the id key.
     */
    @SerializedName("document_id")
    public int documentId;

}
