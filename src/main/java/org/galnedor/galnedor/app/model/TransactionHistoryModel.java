/*
 * A transaction record that Gson fills with the inherited TransactionModel fields plus nested book
 * and package objects.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.annotations.SerializedName;

public class TransactionHistoryModel extends TransactionModel {
    @SerializedName("book_info")
    public ProductModel bookInfo;

    @SerializedName("package_info")
    public PremiumPackageModel packageInfo;
}
