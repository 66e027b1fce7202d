/*
 * Decodes a JSON object with Gson into two ProductModel lists under hyphenated keys, and each call
 * builds a new Gson instance. A list whose key is absent from the JSON stays null.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataBookModel {
    @SerializedName("sach-noi-bat")
    public List<ProductModel> listSachNoiBat;

    @SerializedName("sach-moi")
    public List<ProductModel> listSachMoi;

    public static DataBookModel paserDataFromServer(String jsonData) {
        DataBookModel dataHomeModel = new Gson().fromJson(jsonData, DataBookModel.class);
        return dataHomeModel;
    }
}
