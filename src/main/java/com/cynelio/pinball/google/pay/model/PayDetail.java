package com.cynelio.pinball.google.pay.model;

/**
 * A product's id and its formatted price, as JS shows it.
 */
public class PayDetail {
    private String productId;
    private String price;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
