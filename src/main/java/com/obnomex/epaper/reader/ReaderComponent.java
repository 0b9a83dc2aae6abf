/*
 * Dagger component entry point that injects an RZPdfReaderActivity.
 */
package com.obnomex.epaper.reader;

public interface ReaderComponent {
    void injectActivity(final RZPdfReaderActivity activity);
}
