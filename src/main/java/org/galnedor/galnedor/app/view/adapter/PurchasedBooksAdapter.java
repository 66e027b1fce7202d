/*
 * Renders PurchasedBookModel entries as item_purchase rows. Each row shows the product name, start
 * and end dates, the paid amount with a dollar prefix, and a Picasso thumbnail sized by
 * MainActivity's productWidth and productHeight. Recycled rows are reused and every field is
 * rewritten on each bind.
 */
package org.galnedor.galnedor.app.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.galnedor.galnedor.MainActivity;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.model.PurchasedBookModel;

public class PurchasedBooksAdapter extends ArrayAdapter<PurchasedBookModel> {
    private MainActivity context;
    private AQuery listQuery;

    public PurchasedBooksAdapter(MainActivity context, List<PurchasedBookModel> arrMenu) {
        super(context, R.layout.item_purchase, arrMenu);
        this.context = context;
        this.listQuery = new AQuery(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.item_purchase, null);
        }
        final PurchasedBookModel item = getItem(position);
        AQuery aq = listQuery.recycle(rowView);

        aq.id(R.id.tvnName).text(item.productModel.displayName);
        aq.id(R.id.tvnStartDate).text(item.startAt);
        aq.id(R.id.tvnEndDate).text(item.endAt);
        // %s inserts the value's string form after "$", so a paid value of 4.99 shows as "$4.99",
        // and a null shows as "$null".
        aq.id(R.id.tvnPrice).text(String.format("$%s", item.paid));
        // The default product image appears while the thumbnail loads and stays if the load fails.
        Picasso.with(context)
                .load(item.productModel.mobileThumbnail)
                .placeholder(R.drawable.ic_product_default)
                .error(R.drawable.ic_product_default)
                .resize(context.productWidth, context.productHeight)
                .into(aq.id(R.id.imvThumb).getImageView());

        return rowView;
    }
}
