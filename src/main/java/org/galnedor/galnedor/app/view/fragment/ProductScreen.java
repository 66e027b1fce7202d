/*
 * Shows a pull-to-refresh list of products passed in through the fragment arguments, and opens a
 * ProductDetailScreen for the tapped row. `newInstance` stores the list in the argument bundle
 * under "data" and keeps the refresh listener only in a field. `setupUI` later reads the list
 * back, wraps each `ProductModel` in a `HomeModel` for `ProductAdapter`, and wires the click
 * handler to the same wrapped list.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.model.HomeModel;
import org.galnedor.galnedor.app.model.ProductModel;
import org.galnedor.galnedor.app.view.adapter.ProductAdapter;

@EFragment(R.layout.screen_home_content)
public class ProductScreen extends FragmentScreen {

    @ViewById(R.id.pullLvnDocument)
    PullToRefreshListView pullLvnDocument;
    private ListView lvnContent;
    private PullToRefreshBase.OnRefreshListener2 listener;

    /**
     * The cast to `Serializable` requires a serializable `List` implementation such as
     * `ArrayList`, otherwise it throws `ClassCastException`; the instance created is the generated
     * `ProductScreen_` subclass that performs the view injection.
     */
    public static ProductScreen newInstance(List<ProductModel> data, PullToRefreshBase.OnRefreshListener2 listener) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) data);
        ProductScreen homeContentScreen = new ProductScreen_();
        homeContentScreen.setArguments(bundle);
        homeContentScreen.listener = listener;
        return homeContentScreen;
    }

    @AfterViews
    void setupUI() {
        // Only the pull-down gesture is enabled, so only `onPullDownToRefresh` of the supplied
        // listener can fire.
        pullLvnDocument.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullLvnDocument.setOnRefreshListener(listener);
        lvnContent = pullLvnDocument.getRefreshableView();
        // Null when no list was passed, in which case no adapter or click listener is installed
        // and the list stays empty.
        List<ProductModel> data = (List<ProductModel>) getArguments().getSerializable("data");
        if (data != null) {
            // Declared final so the click listener can capture it; its indices match `data` one to
            // one.
            final List<HomeModel> models = new ArrayList<HomeModel>();
            for (ProductModel documentModel : data) {
                HomeModel model = new HomeModel(mContext, documentModel);
                models.add(model);
            }
            ProductAdapter adapter = new ProductAdapter(mContext, models);
            lvnContent.setAdapter(adapter);

            lvnContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The bundle carries the original `ProductModel` under "document"; for
                    // example, tapping the first product gives position 1, which maps to
                    // `models.get(0)`.
                    Bundle bundle = new Bundle();
                    // position is offset by the pull-to-refresh header row
                    bundle.putSerializable("document", models.get(position - 1).productModel);
                    ProductDetailScreen productDetailScreen = new ProductDetailScreen_();
                    productDetailScreen.setArguments(bundle);
                    mContext.pushFragment(productDetailScreen, true, true);
                }
            });
        }
    }

}
