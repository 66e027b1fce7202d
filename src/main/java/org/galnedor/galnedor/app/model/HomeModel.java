package org.galnedor.galnedor.app.model;

import org.galnedor.galnedor.MainActivity;

/**
 * A product as a list row shows it. The view count is kept as text, because AQuery's text(int)
 * would read an int as a resource id.
 */
public class HomeModel {
    public ProductModel productModel;
    public String countView;

    public HomeModel(MainActivity context, ProductModel productModel) {
        this.productModel = productModel;
        // Read once here, so a later change to viewCount does not update the text.
        this.countView = String.valueOf(productModel.viewCount);
    }
}
