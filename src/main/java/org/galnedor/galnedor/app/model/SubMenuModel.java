/*
 * A submenu entry that Gson can decode, since the empty constructor lets Gson build it, and
 * parent_id is kept as text.
 */
package org.galnedor.galnedor.app.model;

import com.google.gson.annotations.SerializedName;

public class SubMenuModel {
    public int id;
    @SerializedName("display_name")
    public String displayName;

    public String thumbnail, parent_id;

    public boolean isActived;

    public SubMenuModel() {
    }

    public SubMenuModel(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }
}
