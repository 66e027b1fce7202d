/*
 * Decodes a JSON object with Gson into three ProductModel lists keyed by truyen-moi,
 * doc-nhieu-nhat and sach-moi. A list whose key is absent from the JSON stays null.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataHomeModel {
    @SerializedName("truyen-moi")
    public List<ProductModel> lisTruyenMoi;

    @SerializedName("doc-nhieu-nhat")
    public List<ProductModel> listDocNhieuNhat;

    @SerializedName("sach-moi")
    public List<ProductModel> listSachMoi;

    public static DataHomeModel paserDataFromServer(String jsonData) {
        DataHomeModel dataHomeModel = new Gson().fromJson(jsonData, DataHomeModel.class);
        return dataHomeModel;
    }
}
