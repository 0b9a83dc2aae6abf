/*
 * Converts the purchases PurchaseManager keeps into the account service's shape. Issue purchases
 * become DateBasedPurchase, with the region taken from the document's profile. Subscriptions
 * become ProductPurchase, with profile and days as stored. The result wraps the list in a Vector
 * that getPurchaseItems hands out as it is.
 */
package com.obnomex.p4p.model;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The store purchases of this device as the account service takes them (ExternalAboManager's
 * payment sync): single issues by date, subscriptions by product and duration. Built from the
 * purchases PurchaseManager keeps. PurchaseManager keeps no store transaction data (order id,
 * token, original product), so those are null here and the sync leaves them out.
 */
public class Purchase {

    /** One purchase: when it starts, for which region (profile), which product. */
    public static class PurchaseItem {
        protected final String productId;
        protected final Date startDate;
        /**
         * The profile id, or -1 when it could not be found.
         */
        protected final int regionId;
        protected String transactionId, purchaseToken, originalProductId;   // null: see class comment

        public PurchaseItem(String productId, Date startDate, int regionId) {
            this.productId = productId;
            this.startDate = startDate;
            this.regionId = regionId;
        }

        public String getProductId() {
            return productId;
        }

        public Date getStartDate() {
            return startDate;
        }

        public int getRegionId() {
            return regionId;
        }

        /** The store's order id, or null. */
        public String getTransactionId() {
            return transactionId;
        }

        /** The store's purchase token, or null. */
        public String getPurchaseToken() {
            return purchaseToken;
        }

        /** The store product the purchase was made under when it differs from productId, or null. */
        public String getOriginalProductId() {
            return originalProductId;
        }
    }

    /** A single issue: the document bought for its day. */
    public static class DateBasedPurchase extends PurchaseItem {
        protected final int documentId;

        public DateBasedPurchase(String productId, Date startDate, int regionId, int documentId) {
            super(productId, startDate, regionId);
            this.documentId = documentId;
        }

        public int getDocumentId() {
            return documentId;
        }
    }

    /** A subscription product running for some days from its start; 0 days is unlimited. */
    public static class ProductPurchase extends PurchaseItem {
        protected final int durationDays;

        public ProductPurchase(String productId, Date startDate, int regionId, int durationDays) {
            super(productId, startDate, regionId);
            this.durationDays = durationDays;
        }

        public boolean isUnlimited() {
            // Negative durations count as unlimited too.
            return durationDays <= 0;
        }

        public int getDurationDays() {
            return durationDays;
        }
    }

    protected final Vector<PurchaseItem> items;

    public Purchase(Vector<PurchaseItem> items) {
        this.items = items;
    }

    /** The purchases PurchaseManager keeps; an issue's region comes from the listing when known. */
    public static Purchase of(List<PurchaseManager.Purchase> purchases, IssueManager issues) {
        Vector<PurchaseItem> items = new Vector<PurchaseItem>();
        for (PurchaseManager.Purchase p : purchases) {
            // Only these two kinds are converted; any other Purchase subclass is left out.
            if (p instanceof PurchaseManager.IssuePurchase) {
                int documentId = ((PurchaseManager.IssuePurchase) p).documentId;
                // The region is the document's profile when the issue manager lists the document,
                // else -1, e.g. when issues is null or the document is no longer listed.
                Document document = issues != null ? issues.findDocument(documentId) : null;
                items.add(new DateBasedPurchase(p.getProductId(), p.getDate(),
                        document != null ? document.getProfileId() : -1, documentId));
            } else if (p instanceof PurchaseManager.DatedPurchase) {
                PurchaseManager.DatedPurchase dated = (PurchaseManager.DatedPurchase) p;
                // Subscriptions carry their profile and length themselves, so no lookup is needed.
                items.add(new ProductPurchase(p.getProductId(), p.getDate(), dated.profileId, dated.days));
            }
        }
        return new Purchase(items);
    }

    /**
     * The live Vector, not a copy.
     */
    public Vector<PurchaseItem> getPurchaseItems() {
        return items;
    }
}
