/*
 * Fills item_sub_menu rows from SubMenuModel entries with the display name and an activated flag
 * that marks the selected sub menu. Recycled views are reused, and both values are rewritten on
 * each bind.
 */
package org.galnedor.galnedor.app.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import java.util.List;

import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.model.SubMenuModel;

public class SubMenuAdapter extends ArrayAdapter<SubMenuModel> {
    private Activity context;
    private AQuery listQuery;

    public SubMenuAdapter(Activity context, List<SubMenuModel> arrMenu) {
        super(context, R.layout.item_sub_menu, arrMenu);
        this.context = context;
        this.listQuery = new AQuery(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.item_sub_menu, null);
        }
        final SubMenuModel item = getItem(position);
        AQuery aq = listQuery.recycle(rowView);
        aq.id(R.id.tvnTitle).text(item.displayName);
        // Activated is set on every bind so a reused row never keeps the highlight of the item it
        // showed before.
        rowView.setActivated(item.isActived);
        return rowView;
    }
}
