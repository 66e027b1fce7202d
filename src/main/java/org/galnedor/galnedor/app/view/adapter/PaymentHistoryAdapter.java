/*
 * Binds PaymentHistoryModel entries into item_payment_history rows for a list owned by
 * MainActivity, reusing recycled row views. The title, time and description are set as text.
 * Picasso loads the thumbnail from a source chosen by the item's type field, scaled to the
 * activity's productWidth and productHeight.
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
import org.galnedor.galnedor.app.model.PaymentHistoryModel;

public class PaymentHistoryAdapter extends ArrayAdapter<PaymentHistoryModel> {
    private MainActivity context;
    /**
     * One AQuery is created per adapter and pointed at each row through recycle, instead of
     * building a new one for every bind.
     */
    private AQuery listQuery;

    public PaymentHistoryAdapter(MainActivity context, List<PaymentHistoryModel> arrMenu) {
        super(context, R.layout.item_payment_history, arrMenu);
        this.context = context;
        this.listQuery = new AQuery(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A row is inflated only when no recycled view is offered. A recycled row still holds the
        // previous item's content, so every field below is rewritten.
        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.item_payment_history, null);
        }
        final PaymentHistoryModel item = getItem(position);
        AQuery aq = listQuery.recycle(rowView);
        aq.id(R.id.tvnTitle).text(item.name);
        aq.id(R.id.tvnTime).text(item.createAt);
        aq.id(R.id.tvnDescription).text(item.description);
        // Type 1 loads urlThumbnail with the product default image as placeholder and error
        // fallback. Any other type loads resVipThumbnail with no placeholder, falls back to
        // icon_vip on error, and is centered inside the resize bounds.
        if(item.type == 1) {
            Picasso.with(context)
                    .load(item.urlThumbnail)
                    .placeholder(R.drawable.ic_product_default)
                    .error(R.drawable.ic_product_default)
                    .resize(context.productWidth, context.productHeight)
                    .into(aq.id(R.id.imvThumb).getImageView());
        } else {
            Picasso.with(context)
                    .load(item.resVipThumbnail)
                    .error(R.drawable.icon_vip)
                    .centerInside()
                    .resize(context.productWidth, context.productHeight)
                    .into(aq.id(R.id.imvThumb).getImageView());
        }
        return rowView;
    }
}
