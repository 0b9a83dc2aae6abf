/*
 * Session hook that grants access to a newspaper document when a stored purchase with a known
 * product id covers the document's date. On a match it remembers the profile's product id under
 * the document id, so getAccessTokens can return it later. Magazines and brochures are refused
 * before any purchase is checked. Tokens exist only for documents that isPurchased has matched
 * before; any other document gets an empty array.
 */
package com.obnomex.epaper.service;

import android.util.SparseArray;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.model.AppSession;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.PurchaseManager;
import com.obnomex.util.DateUtils;

public class ParentAccessChecker implements AppSession {
    /**
     * Maps a document id to its token array. Only isPurchased writes it, and both methods are
     * synchronized on this instance.
     */
    SparseArray<String[]> map = new SparseArray<>();

    @Override
    public synchronized boolean isPurchased(Document i) {
        if (i == null) {
            return false;
        }

        RegionManager rm = BaseApp.getInstance().getRegionManager();
        if (rm.isMagazine(i.getProfile()) || rm.isBrochure(i.getProfile()))
            return false;

        // Any exception while scanning the purchases ends in false.
        try {

            for (PurchaseManager.Purchase item : BaseApp.getInstance().getPurchaseManager().getPurchases()) {

                if (Product.isKnownId(item.getProductId())) {
                    // A single-issue purchase matches by its own date rule; a dated purchase
                    // matches when it falls on the same calendar day.
                    boolean match_single = item instanceof PurchaseManager.IssuePurchase && ((PurchaseManager.IssuePurchase) item).matchesDate(i.getDate());
                    boolean match_range = item instanceof PurchaseManager.DatedPurchase && DateUtils.isSameDay(item.getDate(), i.getDate());

                    if (match_single || match_range) {
                        Product prod = i.getProfile().getProduct(false);
                        // A match returns true even without a product, but then no token is
                        // stored, so getAccessTokens gives an empty array.
                        if (prod != null)
                            map.put(i.getId(), new String[]{prod.getId()});

                        return true;
                    }
                }
            }

        } catch (Throwable throwable) {
        }


        return false;
    }

    @Override
    public synchronized String[] getAccessTokens(Document i) {
        // i must be non-null here, since its id is read directly.
        String[] tmp = map.get(i.getId());
        if (tmp != null)
            return tmp;

        return new String[]{};
    }

}
