/*
 * Handles item callbacks and named actions for a PdfReaderActivity. "open" goes back to the
 * reader's own open handling. "share" sends a UrlItem's URL through the system chooser. Any other
 * action, or "share" on another item type, returns false.
 */
package com.obnomex.p4p.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.Collections;

/**
 * The reader's item actions: "open" opens an item as a tap does, "share" sends a link item's URL
 * to another app. An item opened inside the reader hides the reader's overlay.
 */
public class DefaultItemActionHelper implements ItemActionHelper {

    public static final String ACTION_OPEN = "open";
    public static final String ACTION_SHARE = "share";

    private final PdfReaderActivity reader;

    public DefaultItemActionHelper(PdfReaderActivity reader) {
        this.reader = reader;
    }

    @Override
    public void onItemHandled(BookmarkStore.Item item, boolean inReader) {
        // Only logs whether the item opened inside the reader or in another app.
        Log.d("ItemAction", "opened " + item.getType() + " on page " + item.getPageNo() + (inReader ? "" : " in another app"));
        if (inReader) {
            reader.hideOverlay();
        }
    }

    @Override
    public boolean handleAction(BookmarkStore.Item item, String action) {
        if (ACTION_OPEN.equals(action)) {
            // Wraps the single item in a one-element list and returns the reader's own answer.
            return reader.handleItemsOpen(Collections.singletonList(item));
        }
        // Only UrlItem has a URL to share; every other item type falls through to false.
        if (ACTION_SHARE.equals(action) && item instanceof BookmarkStore.UrlItem) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, ((BookmarkStore.UrlItem) item).getUrl());
            try {
                // The chooser has no title. If no app can receive the text, the helper reports
                // false instead of throwing.
                reader.startActivity(Intent.createChooser(intent, null));
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
        return false;
    }
}
