/*
 * Bundles the product, the document it was offered with and the store's BillingItem, so a purchase
 * flow can pass one object; the final fields are set only by the constructor.
 */
package com.obnomex.p4p.model;

import lib.billing.store.BillingItem;

/**
 * What a purchase in the store is for: the product, the document it was offered with, and the
 * store's item.
 */
public class PurchaseContext {

    public final Product product;
    public final Document document;
    public final BillingItem item;

    /**
     * No argument is checked; any of them may be null.
     */
    public PurchaseContext(Product product, Document document, BillingItem item) {
        this.product = product;
        this.document = document;
        this.item = item;
    }
}
