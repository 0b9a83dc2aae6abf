package com.obnomex.p4p.actions;

import com.obnomex.p4p.media.BookmarkStore;

/**
 * What the reader does around the items of a page: after an item was opened, and for named
 * actions on an item.
 */
public interface ItemActionHelper {

    /** item was opened, inside the reader (true) or by another app (false). */
    void onItemHandled(BookmarkStore.Item item, boolean inReader);

    /** Runs action on item; false when the helper does not know the action for it. */
    boolean handleAction(BookmarkStore.Item item, String action);
}
