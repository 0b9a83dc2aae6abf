/*
 * Base activity that keeps App informed of the screen in front, feeds screen time to the rating
 * prompt and start/stop counts to GlobalAppMonitor, and turns documents and bookmarks into PDF
 * reader starts. The openers all go through createPdfStarter, which picks the stored files, the
 * titles and the start page. handleStartData reads a document id from the intent and then
 * downloads the document, opens it at an article, or opens it. getNavigator lets other screens
 * open bookmarks through openCloudEntry.
 */
package com.obnomex.p4p;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.pdf.PdfSettings;
import com.obnomex.uilib.RatingManager;
import com.obnomex.util.download.zip.ZipDownload;

/**
 * Base of the app's activities: registers with App while it runs.
 */
public class P4PActivity extends AppCompatActivity implements ContentPage {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered again in onResume, so App points at this activity whenever it comes back to
        // the front, not only when it is created.
        App.get().registerActivity(this);
    }

    /** The rating prompt counts the time that one of the app's screens is in front. */
    @Override
    protected void onResume() {
        super.onResume();
        App.get().registerActivity(this);
        // RatingManager may not exist yet; resume and pause both skip it then.
        if (RatingManager.getInstance() != null) RatingManager.getInstance().onApplicationResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (RatingManager.getInstance() != null) RatingManager.getInstance().onApplicationPause(this);
    }

    /**
     * Called by App when a new app state has become current: its new hello and update texts and
     * its new in-app messages show.
     */
    public void onAppStateUpdated(AppState state) {
        // Passes null as the view, calling the same hook a button click would.
        layoutShowNewHelloMessages(null);
        InappMessageManager.getInstance().showNewMessages(this);
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A starter of the PDF reader (PdfSettings) for document as stored on this device, at
     * pageNumber (from 1; below that the last page read, when AppEnvironment.lastPageEnabled).
     * The issue's page-by-page download URL is its download URL without "/download". The library
     * reader does not use newIdea and aboInfoMode; they are for apps that extend the starter.
     */
    public PdfSettings.Starter createPdfStarter(Document document, int pageNumber, boolean newIdea, boolean aboInfoMode) {
        // A null document yields a null starter; openIssuePage checks for this.
        if (document == null) return null;
        PdfSettings settings = PdfSettings.getInstance();
        PdfSettings.Starter starter = settings.createStarter(this, App.get().getDownload(document).getTargetDir());
        // The profile name, or the title when the document has no profile; the title in turn falls
        // back to this name when it is empty.
        String name = document.getProfile() != null ? document.getProfile().getName() : document.getTitle();
        String title = document.getTitle() != null && document.getTitle().length() > 0 ? document.getTitle() : name;
        starter.setDocument(document.getId(), name, title, document.getDate(), document.getReleaseDate());
        starter.setPpd(document.getPpdUrl(), null);
        // pageNumber counts from 1 while the starter wants an index, so page 3 gives index 2. With
        // 0 or below, the saved last page is used when enabled, otherwise -1; a negative result
        // leaves the reader at its own start page.
        int start = pageNumber > 0 ? pageNumber - 1
                : AppEnvironment.lastPageEnabled ? settings.getLastPage(document.getId()) : -1;
        if (start >= 0) starter.setStartPage(start);
        return starter;
    }

    /** Opens bookmarks through {@link #openCloudEntry(CloudBookmark)}. */
    @Override
    public Navigator getNavigator() {
        // A new navigator on each call, holding this activity, so keep it no longer than the
        // activity lives.
        return new Navigator() {
            @Override
            public boolean openBookmark(CloudBookmark bookmark) {
                return openCloudEntry(bookmark);
            }
        };
    }

    /** The activity is started and not finishing. */
    public boolean isActivityActive() {
        // STARTED also covers RESUMED, so a visible but paused screen still counts as active.
        return !isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Opens what the app was started for: a document given as extra "documentId" (and an article
     * as "articleId"), e.g. from a notification. The extras are used once.
     */
    public void handleStartData() {
        // A missing intent or extra gives -1, which ends the method on the next line.
        int id = getIntent() != null ? getIntent().getIntExtra("documentId", -1) : -1;
        // Returns before removing the extras when the issue manager is not there yet, so a later
        // call can still handle them.
        if (id < 0 || App.get().getIssueManager() == null) return;
        Document doc = App.get().getIssueManager().findDocument(id);
        String articleId = getIntent().getStringExtra("articleId");
        // The extras are removed before the lookup result is checked, so an unknown id is not
        // tried again either.
        getIntent().removeExtra("documentId");
        getIntent().removeExtra("articleId");
        if (doc == null) return;
        // A document not yet stored is downloaded instead of opened, and the article id is dropped
        // in that case.
        if (App.get().getDownload(doc).getState() != ZipDownload.DONE) {
            downloadDocument(doc, null);
        } else if (articleId != null) {
            // -1 starts the reader at the usual page, and the article id goes along as an intent
            // extra.
            PdfSettings.Starter starter = createPdfStarter(doc, -1, false, false);
            starter.getIntent().putExtra("extra_pdf_article_id_tag", articleId);
            starter.start();
        } else {
            openDocument(doc, null);
        }
    }

    /** Opens the stored document in the reader at pageNumber (from 1; below it the usual page). */
    public boolean openIssuePage(Document document, int pageNumber, boolean newIdea) {
        // A null starter, from a null document, gives false without starting anything.
        PdfSettings.Starter starter = createPdfStarter(document, pageNumber, newIdea, false);
        return starter != null && starter.start();
    }

    /** Loads the document from the server. */
    public boolean downloadDocument(Document document, Object starter) {
        return App.get().startDownload(document);
    }

    /** Opens the stored document: with a given starter, that one. */
    public boolean openDocument(Document document, Object starter) {
        // Any other starter object, including null, falls back to the reader at the usual page.
        if (starter instanceof PdfSettings.Starter) {
            return ((PdfSettings.Starter) starter).start();
        }
        return openIssuePage(document, -1, false);
    }

    /** Opens a bookmark: its article, or its page. */
    public boolean openTextArticle(CloudBookmark entry) {
        Document doc = entry.getDocument();
        if (doc == null) return false;
        // The +1 here and createPdfStarter's -1 cancel out, so a bookmark page of 4 opens at index
        // 4.
        PdfSettings.Starter starter = createPdfStarter(doc, entry.getPageNumber() + 1, false, false);
        // A page bookmark without an article id opens just the page.
        if (entry.getArticleId() != null) starter.getIntent().putExtra("extra_pdf_article_id_tag", entry.getArticleId());
        return starter.start();
    }

    /** Opens the page of a page or cut-out bookmark. */
    public boolean openMediaBookmark(CloudBookmark entry) {
        Document doc = entry.getDocument();
        // Same page conversion as in openTextArticle, but without an article id.
        return doc != null && openIssuePage(doc, entry.getPageNumber() + 1, false);
    }

    /** Opens a bookmark once its document is stored. */
    public boolean openCloudEntry(CloudBookmark entry) {
        Document doc = entry.getDocument();
        // Returns false, and starts no download, when the bookmark's document is unknown or not
        // fully stored.
        if (doc == null || App.get().getDownload(doc).getState() != ZipDownload.DONE) return false;
        return openTextArticle(entry);
    }

    /** Layout click targets of message buttons; the message activities implement them. */
    public void layoutShowAllHelloMessages(View v) {
    }

    public void layoutShowNewHelloMessages(View v) {
    }

    public void layoutShowAllInappMessages(View v) {
    }

    public void layoutShowNewInappMessages(View v) {
    }

    /** The app counts its started screens to tell foreground from background (GlobalAppMonitor). */
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with notifyComponentStop in onStop, so each started screen is counted once.
        GlobalAppMonitor.notifyComponentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.notifyComponentStop(this);
    }

    /**
     * A running activity started again (e.g. from a notification) takes the new intent, so that
     * onResume handles its start data and pending push as at a first start.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() would keep returning the intent that first created the
        // activity.
        setIntent(intent);
    }
}
