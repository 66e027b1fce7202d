/*
 * Holds a user account decoded from a server response: paserAccount parses the nested user JSON
 * with Gson, then fills the token and premium flag from the outer object. setPremiumDetail
 * attaches a transaction and can only switch isPremium on, never off.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountModel {

    public String userToken;

    @SerializedName("auth_key")
    public String autKey;

    public String email;

    @SerializedName("updated_at")
    public long updatedAt;

    @SerializedName("created_at")
    public long createdAt;

    @SerializedName("firstname")
    public String firstName;

    @SerializedName("password_hash")
    public String passwordHash;

    @SerializedName("password_reset_token")
    public String passwordResetToken;

    @SerializedName("lastname")
    public String lastName;

    public String username;
    @SerializedName("avatar")
    public String urlAvata = "";
    public int status;
    public int role;
    public int id;

    public boolean isPremium;

    public boolean isLoginAsFacebook = false;
    private TransactionModel premiumDetail;

    /**
     * Expects the keys user-data, user-token and is_premium on jsonObject, and throws
     * JSONException if any one is absent. is_premium is applied after Gson runs, so it overrides
     * any isPremium decoded from user-data.
     */
    public static AccountModel paserAccount(JSONObject jsonObject) throws JSONException {
        String jsonData = jsonObject.getString("user-data");

        AccountModel accountModel = new Gson().fromJson(jsonData, AccountModel.class);
        accountModel.userToken = jsonObject.getString("user-token");
        accountModel.isPremium = jsonObject.getBoolean("is_premium");

        return accountModel;
    }

    public void setPremiumDetail(TransactionModel premiumDetail) {
        this.premiumDetail = premiumDetail;

        // A null detail clears premiumDetail but leaves isPremium as it was.
        if (premiumDetail != null) {
            isPremium = true;
        }

    }

    public TransactionModel getPremiumDetail() {
        return premiumDetail;
    }
}
