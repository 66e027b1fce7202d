/*
 * A Serializable payment record decoded by Gson, which keeps its timestamps as strings, unlike the
 * long values in AccountModel.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionModel implements Serializable {
    public int id;

    @SerializedName("created_at")
    public String creatAt;

    @SerializedName("updated_at")
    public String updateAt;
    public int status;
    public double amount;

    @SerializedName("transaction_id")
    public String transactionId;

    @SerializedName("payment_type")
    public String paymentType;

    /**
     * The JSON keys start_pay and end_pay land in startAt and endAt, not in fields named after
     * them.
     */
    @SerializedName("start_pay")
    public String startAt;

    @SerializedName("end_pay")
    public String endAt;

    @SerializedName("package_id")
    public int packageId;

    @SerializedName("document_id")
    public int documentId;
    @SerializedName("user_id")
    public int userId;
}
