package com.obnomex.pdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnomex.p4p.App;

import java.io.File;
import java.util.Date;

/**
 * Settings of the PDF reader: which activities show the reader, the page grid, articles and HTML5
 * content (an app may put its own subclasses here), the cache sizes, and the last page read of
 * each issue. Starter builds the intent that opens the reader.
 */
public class PdfSettings {

    /** Memory for rendered pages, in MiB (the reader takes less on small devices). */
    public static int cacheSizeMb = 32;

    /** Memory budget of the native renderer per open PDF file, in MiB. */
    public static int pdfCoreMemoryMb = 16;

    private static PdfSettings instance;

    public Class<?> readerActivityClass = PdfReaderActivity.class;
    public Class<?> articleActivityClass = PdfArticleViewActivity.class;
    public Class<?> html5ActivityClass = PdfHTML5Activity.class;
    public Class<?> thumbGridActivityClass = PdfIndexActivity.class;

    /**
     * Opens the reader for one issue. Its intent carries the folder, its id, name, title
     * and dates, the URLs of its page-by-page download and the page to start at.
     */
    public static class Starter {
        private final Context context;
        private final Intent intent;

        public Starter(Context context, Class<?> readerClass, File documentPath) {
            this.context = context;
            intent = new Intent(context, readerClass);
            intent.putExtra(PdfReaderBaseActivity.EXTRA_PATH, documentPath.getAbsolutePath());
        }

        public Intent getIntent() {
            return intent;
        }

        public Starter setDocument(int id, String name, String title, Date date, Date releaseDate) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_DOCUMENT_ID, id);
            intent.putExtra(PdfReaderBaseActivity.EXTRA_NAME, name);
            intent.putExtra(PdfReaderBaseActivity.EXTRA_TITLE, title);
            if (date != null) intent.putExtra(PdfReaderBaseActivity.EXTRA_DATE, date.getTime());
            if (releaseDate != null) intent.putExtra(PdfReaderBaseActivity.EXTRA_RELEASE_DATE, releaseDate.getTime());
            return this;
        }

        /** The base URL on the server for the page-by-page download, and a second one. */
        public Starter setPpd(String url, String source) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_PPD_URL, url);
            intent.putExtra(PdfReaderBaseActivity.EXTRA_PPD_SOURCE, source);
            return this;
        }

        /** The logical page to start at. */
        public Starter setStartPage(int logicalPageIndex) {
            intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", logicalPageIndex);
            return this;
        }

        /** Starts the reader; false when it cannot be started. */
        public boolean start() {
            try {
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w("PdfSettings", "cannot start the reader", e);
                return false;
            }
        }
    }

    public static synchronized PdfSettings getInstance() {
        if (instance == null) {
            instance = new PdfSettings();
        }
        return instance;
    }

    public Class<?> getThumbGridActivityClass() {
        return thumbGridActivityClass;
    }

    /** A starter of the reader activity for the issue in documentPath. */
    public Starter createStarter(Context context, File documentPath) {
        return new Starter(context, readerActivityClass, documentPath);
    }

    private static SharedPreferences prefs() {
        return App.get().getSharedPreferences("pdfSettings", Context.MODE_PRIVATE);
    }

    public void setLastPage(int documentId, int logicalPageIndex) {
        prefs().edit().putInt("lastPage" + documentId, logicalPageIndex).apply();
    }

    /** The last logical page read of the document, or -1. */
    public int getLastPage(int documentId) {
        return prefs().getInt("lastPage" + documentId, -1);
    }
}
