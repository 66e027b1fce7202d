/*
 * Renders HomeModel entries as item_product rows. Each row shows the product's display name, a
 * Picasso-loaded thumbnail sized by MainActivity's productWidth and productHeight, the view count,
 * and an author tag. BookScreen uses it for the product list of a chosen sub menu.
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
import org.galnedor.galnedor.app.model.HomeModel;

public class ProductAdapter extends ArrayAdapter<HomeModel> {
    private MainActivity context;
    private AQuery listQuery;

    public ProductAdapter(MainActivity context, List<HomeModel> arrMenu) {
        super(context, R.layout.item_product, arrMenu);
        this.context = context;
        this.listQuery = new AQuery(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.item_product, null);
        }
        final HomeModel item = getItem(position);
        // Points the shared AQuery at this row so the following id() lookups search inside it.
        AQuery aq = listQuery.recycle(rowView);

        aq.id(R.id.tvnName).text(item.productModel.displayName);
        Picasso.with(context)
                .load(item.productModel.mobileThumbnail)
                .placeholder(R.drawable.ic_product_default)
                .error(R.drawable.ic_product_default)
                .resize(context.productWidth, context.productHeight)
                .into(aq.id(R.id.imvThumb).getImageView());
        aq.id(R.id.tvnCountView).text(item.countView);

        String authorName = item.productModel.author;

        // The author tag is shown only when author is non-null and non-empty, and its text goes
        // into tvnCountDown. The else branch must set GONE explicitly, because a recycled row may
        // still show the previous item's tag.
        if (authorName != null && !authorName.isEmpty()) {
            aq.id(R.id.linearTag).visibility(View.VISIBLE);
            aq.id(R.id.tvnCountDown).text(authorName);
        } else {
            aq.id(R.id.linearTag).visibility(View.GONE);
        }
        return rowView;
    }
}
