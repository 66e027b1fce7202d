/*
 * A purchase record in which Gson decodes the nested document object into a ProductModel, which
 * must itself be Serializable for this class to serialize.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PurchasedBookModel implements Serializable {
    @SerializedName("document")
    public ProductModel productModel;
    public int id;
    public String paid;

    @SerializedName("isEnd")
    public boolean isEnd;

    @SerializedName("start_at")
    public String startAt;

    @SerializedName("end_at")
    public String endAt;
}
