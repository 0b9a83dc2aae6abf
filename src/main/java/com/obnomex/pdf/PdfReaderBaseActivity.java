/*
 * Shared base of the reader screens. onCreate reads the issue's extras from the intent, or from
 * the running reader's intent when this screen was started without them. It then loads the
 * tracking label and copies the pages the reader shows. putIntentExtras writes the same fields for
 * the next screen, so the issue passes along a chain of screens. Most other methods are switches
 * and getters for subclasses to override, and the dialog methods post to the UI thread so
 * background work can call them.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.IssueManager;
import com.obnomex.util.render.PdfRenderSettings;

import java.io.File;
import java.util.Date;

import de.oblelia.epaper.R;

/**
 * Base of the reader's screens (the reader, its page grid, article and HTML5 views): the issue
 * they show, read from the intent (screens started from the reader without these extras take the
 * reader's), the pages selected in the reader, the page-by-page download settings, and progress
 * and message dialogs.
 */
public abstract class PdfReaderBaseActivity extends P4PActivity {

    /**
     * putIntentExtras and readIntentExtras must use this same set of keys.
     */
    public static final String EXTRA_PATH = "PDF_PATH";
    public static final String EXTRA_DOCUMENT_ID = "PDF_DOCUMENT_ID";
    public static final String EXTRA_NAME = "PDF_DOCUMENT_NAME";
    public static final String EXTRA_TITLE = "PDF_TITLE";
    public static final String EXTRA_DATE = "PDF_DATE";
    public static final String EXTRA_RELEASE_DATE = "PDF_RELEASE_DATE";
    /**
     * Base URL and second URL for the page-by-page download, plus the secure flag passed on to it.
     */
    public static final String EXTRA_PPD_URL = "ppdUrlTemplate";
    public static final String EXTRA_PPD_SOURCE = "ppdAkamaiUrlTemplate";
    public static final String EXTRA_PPD_SECURE = "ppdSecureDownload";

    /**
     * Pages selected on this screen, in raw, logical and number form; null until a subclass sets
     * them.
     */
    protected int[] selectedRawPages;
    protected int[] selectedLogicalPages;
    protected int[] selectedPageNumbers;

    /** The raw pages the reader showed when this screen was opened from it. */
    protected int[] currentPages;

    protected String documentPath;
    /**
     * -1 means no issue id, and getNotesId then gives null.
     */
    protected int documentId = -1;
    protected String documentName;
    protected String documentTitle;
    protected Date documentDate;
    protected Date releaseDate;
    protected String ppdUrl;
    protected String ppdSource;
    protected boolean ppdSecure;

    /**
     * True between onResume and onPause.
     */
    private boolean active;
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        // Called after readIntentExtras, so the label can depend on the issue.
        loadTrackingLabel();
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        // Only other screens copy the reader's pages; the copy is taken once, at creation.
        if (reader != null && reader != this) {
            currentPages = reader.getRawPageIndexes();
        }
    }

    /** Reads the issue from the intent, or from the running reader's intent when it has none. */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        // The reader's intent is used only when this intent lacks EXTRA_PATH and this screen is
        // not the reader. All fields are then read from the reader's intent.
        if ((intent == null || !intent.hasExtra(EXTRA_PATH)) && reader != null && reader != this) {
            intent = reader.getIntent();
        }
        // With no intent at all, every field keeps its default.
        if (intent == null) return;
        documentPath = intent.getStringExtra(EXTRA_PATH);
        documentId = intent.getIntExtra(EXTRA_DOCUMENT_ID, -1);
        documentName = intent.getStringExtra(EXTRA_NAME);
        documentTitle = intent.getStringExtra(EXTRA_TITLE);
        // A date is read only when present, since the default 0 would otherwise give the epoch.
        documentDate = intent.hasExtra(EXTRA_DATE) ? new Date(intent.getLongExtra(EXTRA_DATE, 0)) : null;
        // Without a release date of its own, the release date equals the issue date.
        releaseDate = intent.hasExtra(EXTRA_RELEASE_DATE) ? new Date(intent.getLongExtra(EXTRA_RELEASE_DATE, 0)) : documentDate;
        ppdUrl = intent.getStringExtra(EXTRA_PPD_URL);
        ppdSource = intent.getStringExtra(EXTRA_PPD_SOURCE);
        ppdSecure = intent.getBooleanExtra(EXTRA_PPD_SECURE, false);
    }

    /** Puts this screen's issue on an intent, so the screen it starts shows the same issue. */
    protected void putIntentExtras(Intent in) {
        in.putExtra(EXTRA_PATH, documentPath);
        in.putExtra(EXTRA_DOCUMENT_ID, documentId);
        in.putExtra(EXTRA_NAME, documentName);
        in.putExtra(EXTRA_TITLE, documentTitle);
        // Dates go as milliseconds and only when set, matching the hasExtra checks on reading.
        if (documentDate != null) in.putExtra(EXTRA_DATE, documentDate.getTime());
        if (releaseDate != null) in.putExtra(EXTRA_RELEASE_DATE, releaseDate.getTime());
        in.putExtra(EXTRA_PPD_URL, ppdUrl);
        in.putExtra(EXTRA_PPD_SOURCE, ppdSource);
        in.putExtra(EXTRA_PPD_SECURE, ppdSecure);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so isReaderActive is already false for the rest of
        // pausing.
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // onDestroy runs on the UI thread, so hideProgress acts at once; the loading dialog is
        // dismissed directly.
        hideProgress();
        if (loadingDialog != null) loadingDialog.dismiss();
        super.onDestroy();
    }

    /** Whether the screen is in front and taking input. */
    public boolean isReaderActive() {
        // Also false once finish has been called, even before onPause.
        return active && !isFinishing();
    }

    public int getDocumentId() {
        return documentId;
    }

    /**
     * Returns the same value as getDocumentId.
     */
    public int getIssueId() {
        return documentId;
    }

    /** The issue's folder (or PDF file). */
    public String getDocumentPath() {
        return documentPath;
    }

    /** The name of the issue's publication. */
    public String getDocumentName() {
        return documentName;
    }

    /** The issue's title as the reader shows it; the name when there is none. */
    public String getDocumentTitle() {
        return documentTitle != null ? documentTitle : documentName;
    }

    public Date getDocumentDate() {
        return documentDate;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public int[] getRawPageIndexes() {
        return selectedRawPages;
    }

    public int[] getLogicalPageIndexes() {
        return selectedLogicalPages;
    }

    public int[] getPageNumbers() {
        return selectedPageNumbers;
    }

    /** The raw pages selected here, or those the reader showed. */
    public int[] getCurrentPages() {
        // Prefers the selection made on this screen and falls back to the reader's pages copied at
        // creation; both may be null.
        return selectedRawPages != null ? selectedRawPages : currentPages;
    }

    /** Names the page-by-page download of the issue: its folder. */
    public String getPpdKey() {
        // The path serves as key; PdfPPDService turns it into the folder.
        return documentPath;
    }

    /** The issue's second download URL, tried first; null for none. */
    public String getPpdSource() {
        return ppdSource;
    }

    /** The issue's base URL for the page-by-page download; null when there is none. */
    public String getPpdUrl() {
        return ppdUrl;
    }

    /** Whether only complete PDF files count as downloaded pages. */
    public boolean getPpdOptions() {
        return ppdSecure;
    }

    public boolean isPpdEnabled() {
        // Needs both a local path and a base URL; a second URL alone does not enable the download.
        return documentPath != null && ppdUrl != null;
    }

    /** What the page-by-page download service knows the issue by. */
    public String getServiceUrl() {
        // Prefers the URL, which registerListener matches against the broadcast URL; without one,
        // the path is matched as a folder.
        return ppdUrl != null ? ppdUrl : documentPath;
    }

    /** Id of the store of the issue's local page bookmarks. */
    public String getNotesId() {
        // An id of 42 gives "doc42"; no id gives null.
        return documentId >= 0 ? "doc" + documentId : null;
    }

    /**
     * What keeps the page bookmarks: the cloud manager, or the reader's note store. Null when page
     * bookmarks cannot be set.
     */
    public Object getBookmarkManager() {
        // The cloud flag decides. Otherwise the reader's static note store is returned, which may
        // be null.
        if (AppEnvironment.cloudEnabled) return CloudManager.getInstance();
        return PdfReaderActivity.noteStore;
    }

    /** Whether the issue's media (articles, links, galleries) are read. */
    public boolean isMediaEnabled() {
        return true;
    }

    /** Whether the issue's text index may serve as the page layout (search). */
    public boolean isLayoutFileEnabled() {
        return true;
    }

    /** Whether the PDF's own text layout may serve as the page layout. */
    public boolean isDocumentLayoutEnabled() {
        return true;
    }

    /** Whether landscape shows one page per position as well. */
    public boolean isSinglePageMode() {
        return false;
    }

    public PdfRenderSettings getRenderConfig() {
        // The thumbnail height in pixels, taken from a dimension resource.
        return new PdfRenderSettings(getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight));
    }

    public boolean isToolbarHidden() {
        return false;
    }

    public boolean isShareEnabled() {
        return AppEnvironment.showShareButton;
    }

    /**
     * Starts cutting a rectangle out of the page; false when the screen has no cut-out tool, as
     * the screens without pages.
     */
    public boolean startRectCut() {
        return false;
    }

    /** Starts a free-hand cut-out; false when the screen has no cut-out tool. */
    public boolean startFreeCut() {
        return false;
    }

    public boolean useTransitionAnimations() {
        return true;
    }

    /** The context to render articles in. */
    public Context getReaderContext() {
        return this;
    }

    /** The content cannot be shown: says so and closes the screen. */
    public void handleError() {
        // The toast is shown before finish and stays on screen after the screen closes.
        Toast.makeText(this, R.string.pdf_content_error, Toast.LENGTH_LONG).show();
        finish();
    }

    public void closeReader() {
        finish();
    }

    public void hideKeyboard(View view) {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null && view != null) {
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** A progress dialog with message that the user cannot cancel. */
    public void showProgress(int message) {
        showProgressDialog(message, null);
    }

    public void hideProgress() {
        hideProgressDialog();
    }

    /** A progress dialog with message; with a cancel listener the user can cancel it. */
    public void showProgressDialog(final int message, final DialogInterface.OnCancelListener onCancel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted code runs on the UI thread, not when the method is
                // called.
                if (isFinishing()) return;
                // One dialog is reused, so a second call changes the message and cancel behaviour
                // instead of stacking dialogs.
                if (progressDialog == null) progressDialog = new ProgressDialog(PdfReaderBaseActivity.this);
                progressDialog.setMessage(getString(message));
                progressDialog.setIndeterminate(true);
                // Without a cancel listener, back cannot close the dialog.
                progressDialog.setCancelable(onCancel != null);
                progressDialog.setOnCancelListener(onCancel);
                progressDialog.show();
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog was ever shown or it is already closed.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
    }

    /** A message box; title 0 for none, button the text of its only button. */
    public void showMessage(final int title, final int message, final int button, final DialogInterface.OnClickListener onClick) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(PdfReaderBaseActivity.this);
                // 0 is no valid resource id, so it can stand for no title.
                if (title != 0) builder.setTitle(title);
                builder.setMessage(message);
                // onClick may be null; the button then only closes the box.
                builder.setPositiveButton(button, onClick);
                builder.show();
            }
        });
    }

    /** Whether the reader shows the loading dialog on its last page while pages still load. */
    public boolean isLoadingDialogEnabled() {
        return false;
    }

    public Dialog getLoadingDialog() {
        // Created once and reused. Unlike a progress dialog without a listener, the user can
        // cancel it, and onDestroy dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.pdf_pages_loading));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
        }
        return loadingDialog;
    }

    /** The issue's title as print jobs and shares name it. */
    public String getIssueTitle() {
        return getDocumentTitle();
    }

    /**
     * Whether whole pages may be shared as pictures from a reader's own share menu (the overlay's
     * share button follows isShareEnabled).
     */
    public boolean isPageShareEnabled() {
        return true;
    }

    /** Text sent along with shared pages: where they come from. */
    public String getShareText() {
        String title = getIssueTitle();
        // The title is HTML-escaped before it goes into the resource text, so "A & B" becomes "A
        // &amp; B".
        return title != null ? getString(R.string.pdf_share_text, TextUtils.htmlEncode(title)) : null;
    }

    /** Whether the issue's text index (its articles) is searched. */
    public boolean isSearchIndexEnabled() {
        return true;
    }

    /** Where the issue's text index is: the issue's folder. */
    public Object getSearchIndexSource() {
        // A File of the path, or null without one.
        return documentPath != null ? new File(documentPath) : null;
    }

    /** Whether the PDF's own text is searched when there is no text index. */
    public boolean isPdfTextSearchEnabled() {
        return true;
    }

    /** Whether the issue's index (its articles and media) has been read. */
    public boolean isIndexReady() {
        // Reads the reader's static bookmarks field, which is null until the index has been read.
        return PdfReaderActivity.bookmarks != null;
    }

    /**
     * Whether the reader works in the library's default mode, where a tap on a page shows the
     * overlay. A reader with controls of its own opens the overlay from them only.
     */
    protected boolean useDefaultReaderMode() {
        return true;
    }

    /** Whether a tap on a page shows the overlay (a tap always hides it). */
    public boolean isOverlayShownOnTap() {
        // Follows useDefaultReaderMode unless a subclass overrides it.
        return useDefaultReaderMode();
    }

    /** Media id for articles that do not name theirs: the issue's id. */
    public int getFallbackMediaId() {
        return getIssueId();
    }

    /** Whether the screen is set up and not yet finishing or destroyed. */
    public boolean isReady() {
        // CREATED or later means onCreate has run. After onDestroy the state is DESTROYED, which
        // fails the check.
        return !isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED);
    }

    /** Reads the label of the screen's tracking events; called once the intent has been read. */
    protected void loadTrackingLabel() {
    }

    /**
     * What the app's advert mapping (extra "extra_advert_mapping") is keyed by: the id of the
     * issue's profile (its edition). Null when the issue is not known here.
     */
    public Integer getAdvertMappingKey() {
        IssueManager issues = App.get().getIssueManager();
        // The issue is looked up by documentId in the app's issue manager.
        Document doc = issues != null ? issues.findDocument(documentId) : null;
        return doc != null && doc.getProfile() != null ? doc.getProfile().getId() : null;
    }
}
