/*
 * A plain row of payment history data, where the chosen constructor fixes type, and type tells
 * which thumbnail field is set.
 */
package org.galnedor.galnedor.app.model;

public class PaymentHistoryModel {
    public String name, description, createAt, urlThumbnail;
    public int type; // 1: thumbnail from url, 2: thumbnail from resource

    public int resVipThumbnail;

    public PaymentHistoryModel(String name, String description, String createAt, String urlThumbnail) {
        this.type = 1;
        this.name = name;
        this.description = description;
        this.createAt = createAt;
        this.urlThumbnail = urlThumbnail;
    }

    /**
     * This constructor is for type 2: urlThumbnail stays null here, while the first constructor
     * leaves resVipThumbnail at 0.
     */
    public PaymentHistoryModel(String name, String description, String createAt, int resVipThumbnail) {
        this.type = 2;
        this.name = name;
        this.description = description;
        this.createAt = createAt;
        this.resVipThumbnail = resVipThumbnail;
    }


}
