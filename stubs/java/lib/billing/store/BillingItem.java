package lib.billing.store;

/**
 * Stand-in for the app store's billing library (see README, "Stand-ins"): a product the store
 * sells, with its price and, once bought, the store's receipt.
 */
public class BillingItem {

    private final String sku;
    private final String price;
    private final String receipt;

    public BillingItem(String sku, String price, String receipt) {
        this.sku = sku;
        this.price = price;
        this.receipt = receipt;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    /** The store's proof of purchase; null for an item that is not bought. */
    public String getReceipt() {
        return receipt;
    }
}
