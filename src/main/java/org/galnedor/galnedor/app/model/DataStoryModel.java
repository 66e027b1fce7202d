/*
 * Decodes a JSON object with Gson into two ProductModel lists keyed by truyen-noi-bat and
 * truyen-moi. Each call builds a new Gson instance, and a list whose key is absent stays null.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataStoryModel {
    @SerializedName("truyen-noi-bat")
    public List<ProductModel> listTruyenNoiBat;

    @SerializedName("truyen-moi")
    public List<ProductModel> listTruyenMoi;

    public static DataStoryModel paserDataFromServer(String jsonData) {
        DataStoryModel dataHomeModel = new Gson().fromJson(jsonData, DataStoryModel.class);
        return dataHomeModel;
    }
}
