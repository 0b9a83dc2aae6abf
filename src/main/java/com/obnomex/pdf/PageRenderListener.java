/*
 * Callback for late renders. A holder may implement only onThumbRendered, because the default
 * onPageRendered forwards the result and the scaled flag to it unchanged.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PageRenderer;

/**
 * Told when a page or thumbnail that was not ready at request time has been rendered. It is told
 * on the renderer's thread.
 */
public interface PageRenderListener {

    default void onPageRendered(PageRenderer.RenderResult result, boolean scaled) {
        onThumbRendered(result, scaled);
    }

    /** Another name of onPageRendered, for thumbnail holders. */
    default void onThumbRendered(PageRenderer.RenderResult result, boolean scaled) {
    }
}
