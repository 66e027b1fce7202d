/*
 * A premium package for sale: its id, the name shown to the user, and its price as decimal text,
 * all fixed at construction with no setters.
 */
package org.galnedor.galnedor.app.model;

public class PremiumPackageModel {
    private int id;
    private String name;
    /** A plain decimal such as "4.99", given to new BigDecimal. */
    private String price;

    public PremiumPackageModel(int id, String name, String price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
