package lib.billing.store;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the app store's billing library (see README, "Stand-ins"). It lists prices by the
 * kind of product and answers every purchase as not paid. Only a test's own call to markBought
 * lets the next purchase of that product succeed.
 */
public class AccountManager {

    public interface PurchaseListener {
        void onPurchaseFinished(String transaction, BillingItem item, boolean success, Object param);
    }

    public interface ProductListener {
        void onProductsLoaded(List<BillingItem> items);
    }

    private static final AccountManager instance = new AccountManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> bought = new HashSet<>();
    private int transactions;

    public static AccountManager getInstance() {
        return instance;
    }

    /** Lets the next purchase of sku succeed (tests only). */
    public synchronized void markBought(String sku) {
        bought.add(sku);
    }

    /** The store's price of each product (by its kind: single issue or days of subscription). */
    public void queryProducts(final ProductListener listener, List<String> skus, String locale) {
        final List<BillingItem> items = new ArrayList<>();
        for (String sku : skus) {
            String price = priceOf(sku.toLowerCase(Locale.ROOT));
            if (price != null) items.add(new BillingItem(sku, price, null));
        }
        main.post(() -> listener.onProductsLoaded(items));
    }

    /** Starts a purchase; the listener hears the outcome. Returns the pending transaction. */
    public synchronized Object purchase(Activity activity, final BillingItem item, final PurchaseListener listener, final Object param) {
        final String transaction = "T" + (++transactions);
        final boolean paid = bought.remove(item.getSku());
        final BillingItem result = paid ? new BillingItem(item.getSku(), item.getPrice(), "receipt-" + transaction + "-" + item.getSku()) : item;
        if (paid) {
            ownedItems.add(result);
            ownedParams.add(param);
        }
        main.post(() -> listener.onPurchaseFinished(transaction, result, paid, param));
        return transaction;
    }

    private static String priceOf(String sku) {
        if (sku.endsWith("single")) return "1,99 €";
        if (sku.endsWith("abo30")) return "24,99 €";
        if (sku.endsWith("abo90")) return "69,99 €";
        if (sku.endsWith("abo180")) return "129,99 €";
        if (sku.endsWith("abo365")) return "239,99 €";
        return null;
    }

    public interface RestoreListener {
        /** The paid purchases of the account, each with the param its purchase was started with. */
        void onPurchasesRestored(List<BillingItem> items, List<Object> params);
    }

    private final List<BillingItem> ownedItems = new ArrayList<>();
    private final List<Object> ownedParams = new ArrayList<>();

    /** What the store knows this account bought (only what was paid through purchase). */
    public synchronized void restorePurchases(final RestoreListener listener) {
        final List<BillingItem> items = new ArrayList<>(ownedItems);
        final List<Object> params = new ArrayList<>(ownedParams);
        main.post(() -> listener.onPurchasesRestored(items, params));
    }
}
