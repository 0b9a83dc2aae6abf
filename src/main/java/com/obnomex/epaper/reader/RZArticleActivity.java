/*
 * Shows an issue's articles as text pages in a ViewPager, each page an ArticleWebFragment whose
 * WebView is filled by injected JavaScript once it finishes loading. setupViews binds the top-bar
 * buttons to onClick. onPageSelected and selectArticle both keep currentArticle, currentArtIdx and
 * selectedPageIdx in step, refresh the drawer index selection, check the bookmark state in the
 * background and notify the article tracker. The public fontSize field is saved to
 * SharedPreferences and pushed into the pages by script calls. The static TtsController is created
 * in onResume, replaced by the evTtsInitDone payload, and released in onStop unless the activity
 * is only changing configuration.
 */
package com.obnomex.epaper.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import analytics.events.core.Tracker;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.base.MailtoWebViewClient;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.p4p.tracking.ArticleTracker;
import com.obnomex.p4p.tracking.ListArticleTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.ShareUtils;
import com.obnomex.util.StringUtils;
import com.obnomex.util.print.PrintHelper;
import com.obnomex.util.tts.TtsController;

import de.oblelia.epaper.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RZArticleActivity extends PdfArticleViewActivity implements DrawerLayout.DrawerListener, View.OnClickListener, EventReceiver {

    /**
     * Static so the controller outlives recreation on a configuration change. onStop releases and
     * nulls it only when isChangingConfigurations is false, and onEvent swaps in the ready
     * controller, or null if the engine failed.
     */
    private static TtsController ttsController;

    public static final String simpleClassName = RZArticleActivity.class.getSimpleName();

    protected DrawerLayout drawerLayout;

    /**
     * These are looked up again in onConfigurationChanged after the top bar is re-inflated, so
     * they always point at the views currently attached.
     */
    private View menuButton, shareButton, printButton, audioButton, pinButton, fontSizeButton, fontMaxButton, fontMinButton;

    /**
     * Lets a configuration change dismiss a popup that is still open. The popup clears this
     * reference itself when it is dismissed.
     */
    private WeakReference<FontSizePopup> fontSizePopupRef = null;

    protected String trackingLabel;

    /**
     * Null until onPageSelected, onResume or selectArticle sets it, so handlers that read it must
     * tolerate null.
     */
    private BookmarkStore.Article currentArticle = null;

    /**
     * Moves in steps of 2 from the saved value, default 15. Buttons are disabled at 11 and 29:
     * seven increases take 15 to 29 and disable the plus button. ArticleWebFragment reads this
     * field directly.
     */
    public int fontSize = 15;

    private ArticleTracker articleTracker;

    @Override
public void onPageSelected(int position) {

		// Out-of-range positions are ignored, and so is a null list.
		if (articleItems == null || position < 0 || position >= articleItems.size())
			return;


		// The cast requires every entry in articleItems to be a BookmarkStore.Article.
		currentArticle = (BookmarkStore.Article) articleItems.get(position);
		currentArtIdx = position;
        selectedPageIdx = currentArticle.getPageIndex();


			
		//update index fragment selection
		if (getIndexFragment() != null ) {
			getIndexFragment().updateArticleSelection(currentArticle);
		}
			
        // An open speech dialog starts reading the newly selected article. Without one, any speech
        // still playing on the shared controller is stopped and its engine shut down.
        if ( getSpeechFragment() != null ) {
            getSpeechFragment().speak(currentArticle, getIssueInfo());
        } else if (ttsController != null && ttsController.getSpeaker() != null) {
            ttsController.getSpeaker().stop();
            ttsController.shutdown();
        }
		//check if article Bookmarked
        new CheckBookmarkTask().execute(currentArticle);
		
		getArticleTracker().onArticleShown(currentArtIdx);

	}

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public PdfArticleViewActivity.ArticlePageFragment createArticleFragment() {
        // Every page is an ArticleWebFragment, which the casts of currentFragment in the font
        // handlers depend on.
        return new ArticleWebFragment();
    }

    @Override
    public void layoutOnDecFontSize(View v) {
        // The field is changed before the fragment call because decreaseFontSize copies the
        // already-updated value into lastFontSize. That stops a later refreshIfFontChanged from
        // applying the step a second time.
        fontSize -= 2;
        ((ArticleWebFragment) currentFragment).decreaseFontSize();


        // Reaching 11 or below disables minus, for example 13 to 11. Any decrease re-enables plus.
        if(fontMinButton != null && fontSize <= 11)
            fontMinButton.setEnabled(false);
        if(fontMaxButton != null && !fontMaxButton.isEnabled())
            fontMaxButton.setEnabled(true);


        BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Leseansicht", "Font-", trackingLabel);


        // saveFontSizePref stores the field, so passing it here keeps argument and stored value
        // equal.
        saveFontSizePref(fontSize);

    }

    @Override
    public void layoutOnIncFontSize(View v) {
        fontSize += 2;
        ((ArticleWebFragment) currentFragment).increaseFontSize();

        // Reaching 29 or above disables plus, for example 27 to 29. Any increase re-enables minus.
        if(fontMaxButton != null && fontSize >= 29)
            fontMaxButton.setEnabled(false);
        if(fontMinButton != null && !fontMinButton.isEnabled())
            fontMinButton.setEnabled(true);


        BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Leseansicht", "Font+", trackingLabel);

        saveFontSizePref(fontSize);

    }

    /**
     * When the "CustomSetOfArticles" extra is "allItems", every Article on every page is added in
     * page order and true is returned. Otherwise articles is left untouched and false is returned,
     * leaving the list to other code.
     */
    @Override
    protected boolean acceptCustomArticles(List<BookmarkStore.Entry> articles, Intent intent){
        if("allItems".equals(intent.getStringExtra("CustomSetOfArticles")) && mediaSource != null){
            for (int i = 0; i < mediaSource.getPageCount(); i++) {
                if(mediaSource.getPageEntries(i) == null)
                    continue;
                for(BookmarkStore.Entry item: mediaSource.getPageEntries(i)){
                    if (item instanceof BookmarkStore.Article)
                        articles.add(item);
                }
            }
            // The selected raw page is parsed again to get the entry that "pdfSelectedMediaIdx"
            // pointed at within that single page.
            BookmarkStore.Entry refObject = mediaSource.parseEntries(mediaJson, rawPageIdx).remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
            //store the position of the selected article within the combined list
            for(BookmarkStore.Entry item: articles){
                if(item instanceof BookmarkStore.Article && refObject instanceof BookmarkStore.Article)
                    if(((BookmarkStore.Article)item).getKey().equals(((BookmarkStore.Article)refObject).getKey())){
                        intent.putExtra("pdfSelectedMediaIdx", articles.indexOf(item));
                        break;
                    }
            }
            return true;
        }else
            return false;
    }

    @Override
    public void onBackPressed() {

        // Adding one makes the first article (index 0) yield 1, which stays distinct from
        // RESULT_CANCELED (0).
        if(currentArticle != null){
            setResult(currentArticle.getIndex()+1);
        }

        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {

        // Stays null only in branches that return early. The analytics event at the end is sent
        // only for the menu, share, print and pin buttons.
        String tracker_Action = null;
        if(v == menuButton) {
            if ( isDrawerOpen() )
                closeDrawer();
            else
                openDrawer();

            tracker_Action = "Index";

        } else if(v == shareButton) {

            tracker_Action = "Teilen";

            try {

                // Any failure, including a null currentArticle or a missing "body" key, lands in
                // the catch and shows the NoEmail message. Title "<br" tags become newlines before
                // cleanSubject runs.
                String bodyText =  currentArticle.getJson().getString("body") ;

                ShareUtils.shareByEmail(this, StringUtils.cleanSubject(currentArticle.getField("title").replaceAll("<br .*>", "\n")), bodyText);
            } catch (Throwable e) {

                showMessage(0, R.string.NoEmail, R.string.OK, null);
            }
        } else if(v == printButton) {
            tracker_Action = "Print";
            try {

                WebView webView = currentFragment.getWebView();

                // The job name defaults to the app name plus "_article" and is replaced by a
                // non-empty article title. Newlines are then removed and spaces become
                // underscores, so "City Council\nVotes" becomes "City_CouncilVotes".
                String jobName = getString(R.string.app_name) + "_article";
                if ( currentArticle != null ) {
                    String articleName = RZPdfIndexFragment.getTitle(currentArticle);
                    if ( articleName != null && articleName.length() != 0 ) {
                        jobName = articleName;
                    }
                }
                jobName = jobName.replace("\n","").trim().replace(" ", "_").trim();
                PrintHelper.print(jobName, this, webView);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if(v == pinButton) {

            tracker_Action = "Speichern auf Merkliste";

            // The pin flips at once for feedback. The task's onPostExecute then sets it to
            // whatever the cloud reports, undoing the flip if the change did not take.
            if ( pinButton.isActivated() ) {
                pinButton.setActivated(false);
                new RemoveBookmarkTask().execute(currentArticle);


                //  Bookmark remove


            } else {
                pinButton.setActivated(true);
                new AddBookmarkTask().execute(currentArticle);


            }

        } else if(v == fontSizeButton) {

            // The drawer is closed before the popup is anchored. The early return skips analytics
            // for this button.
            if ( isDrawerOpen() ) {
                closeDrawer();
            }
            new FontSizePopup(this).show(fontSizeButton);
            return;

        } else if ( v == audioButton ) {
            // A new dialog receives the current static controller, which may still be null.
            // onEvent later finds the dialog by the same tag and hands it the ready controller.
            SpeechDialogFragment speechDialogFragment = new SpeechDialogFragment();
            speechDialogFragment.setController(ttsController);
            speechDialogFragment.speak(currentArticle, getIssueInfo());
            speechDialogFragment.show(getSupportFragmentManager(), getString(R.string.article_speech_tag));
            return;
        } else {
            return;
        }


        BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Leseansicht", tracker_Action, trackingLabel);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //redraw the top action bar
        View topBarLayout = findViewById(R.id.pdfOverlayTopBarLayout);
        if(topBarLayout != null){
            ViewGroup rootLayout = (ViewGroup) topBarLayout.getParent();
            View newTopBarLayout = LayoutInflater.from(this).inflate(R.layout.article_topbar, rootLayout, false);
            newTopBarLayout.setId(R.id.pdfOverlayTopBarLayout);

            int index = rootLayout.indexOfChild(topBarLayout);
            rootLayout.removeView(topBarLayout);
            rootLayout.addView(newTopBarLayout, index);

            menuButton = findViewById(R.id.article_menuButton);
            menuButton.setOnClickListener(this);
            // The new menu button starts in the state that matches the drawer.
            menuButton.setActivated(drawerLayout.isDrawerOpen(Gravity.LEFT));

            shareButton = findViewById(R.id.article_shareButton);
            shareButton.setOnClickListener(this);
            shareButton.setVisibility(View.GONE);

            printButton = findViewById(R.id.article_printButton);
            printButton.setOnClickListener(this);
            printButton.setEnabled(PrintHelper.isAvailable());

            audioButton = findViewById(R.id.article_audioButton);
            audioButton.setOnClickListener(this);

            pinButton = findViewById(R.id.article_pinButton);
            pinButton.setOnClickListener(this);

            //check if article Bookmarked
            View oldPinButton = topBarLayout.findViewById(R.id.article_pinButton);
            if(oldPinButton != null)
                pinButton.setActivated(oldPinButton.isActivated());
            else
                new CheckBookmarkTask().execute(currentArticle);

            fontSizeButton = findViewById(R.id.article_fontSizeButton);
            if(fontSizeButton != null)
                fontSizeButton.setOnClickListener(this);

            // The open popup was anchored to the old button, so it is dismissed.
            if(fontSizePopupRef != null && fontSizePopupRef.get() != null)
                fontSizePopupRef.get().dismissPopup();

            fontMaxButton = findViewById(R.id.pdfArticleFontMax);
            fontMinButton = findViewById(R.id.pdfArticleFontMin);

            // Reloads fontSize from preferences so the new min/max buttons are disabled at
            // whichever limit is already reached.
            loadSavedFontSize();
            if(fontSize >= 29){
                if(fontMaxButton != null)
                    fontMaxButton.setEnabled(false);
            }else if(fontSize <= 11){
                if(fontMinButton != null)
                    fontMinButton.setEnabled(false);
            }

            // The speech dialog found by tag is told about the new configuration directly.
            Fragment speechFragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.article_speech_tag));
            if(speechFragment != null)
                speechFragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the base teardown, so no drawer callback reaches this
        // activity after destruction.
        if (drawerLayout != null)
            drawerLayout.removeDrawerListener(this);

        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        menuButton.setActivated(false);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        menuButton.setActivated(true);
        // Opening the drawer by swipe also syncs the index selection, just as openDrawer does.
        getIndexFragment().updateArticleSelection(getCurrentOrFirstArticle());
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int state) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        PdfArticleViewActivity.sDebugFlag = true;
        
        if (BaseApp.getInstance().isPortraitOnly()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // After resume, the index highlights the current article, or the first one when none is
        // selected.
        if ( getIndexFragment() != null ) {
            getIndexFragment().updateArticleSelection(getCurrentOrFirstArticle());
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // With no article set yet, currentArticle is taken from currentArtIdx, but only when that
        // index is in range.
        if ( currentArticle == null && articleItems != null && currentArtIdx < articleItems.size() &&  currentArtIdx >= 0) {
            currentArticle = (BookmarkStore.Article) articleItems.get(currentArtIdx);
            selectedPageIdx = currentArticle.getPageIndex();
        }
        // ViewPager does not call onPageSelected for its initial page, so index 0 is selected
        // explicitly. This runs the bookmark check and tracking for that first page.
        if ( currentArticle != null && currentArtIdx == 0 ) {
            selectArticle(currentArticle);
        }

        // A speech dialog that survived recreation gets the current controller and reads the
        // current article.
        if ( getSpeechFragment() != null ) {
            getSpeechFragment().setController(ttsController);
            getSpeechFragment().speak(currentArticle, getIssueInfo());
        }


        String articleName = "";
        if (  currentArticle != null ) {
            articleName = RZPdfIndexFragment.getTitle(currentArticle);
        }

        // Turns a title into a suffix for the screen name, for example "Weather" into ", Weather".
        // A null or empty title gives "".
        articleName = articleName != null && articleName.length() != 0 ? ", " + articleName : "";


        // The controller created here reports through "evTtsInitDone" once its engine is ready.
        EventBus.register("evTtsInitDone", this);

        // One controller is shared across resumes and rotations. A new one is created only when
        // none exists or onStop has released the old one.
        if (ttsController == null) {
            ttsController = TtsController.create(this, "DEU");
        }

        BaseApp.getInstance().getAnalyticsTracker().trackScreen("Lesemodus - Textansicht " + trackingLabel + articleName);

    }



    @Override
    protected void onStop() {
        super.onStop();
        // Teardown is skipped during rotation so the static controller survives into the recreated
        // activity. Otherwise speech is stopped, the engine released with failures ignored, and
        // the field cleared so onResume creates a fresh one.
        if (!isChangingConfigurations()) {
            if (ttsController != null) {
                try {
                    if (ttsController != null && ttsController.getSpeaker() != null) {
                        ttsController.getSpeaker().stop();
                        ttsController.shutdown();
                    }
                    ttsController.release();
                } catch (Throwable ignored) {

                }
                ttsController = null;
            }
        }
    }

    @Override
    public ArticleTracker getArticleTracker() {
        // Created on first call and reused for the life of this activity instance.
        if (articleTracker == null)
            articleTracker = new ListArticleTracker(articleItems, getFallbackMediaId()) {

                @Override
                public void onLeave() {
                    // Logs an "open_article" event for the article at currentIndex, with the open
                    // time in seconds and the dwell time in milliseconds as a string. Opened at
                    // 1,000,000 ms and left at 1,045,500 ms gives 1000 and "45500". A null section
                    // name is sent as "".
                    Tracker.getInstance().logEvent("open_article", getPublicationKey(currentIndex), getIssueKey(currentIndex), getSectionName(currentIndex)!=null?getSectionName(currentIndex).toUpperCase():"", getArticleType(currentIndex), openedAtMillis / 1000L, String.valueOf(System.currentTimeMillis() - openedAtMillis), 0);
                }
            };
        return articleTracker;
    }

    @Override
    protected int loadSavedFontSize() {
        try {
            SharedPreferences sp = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
            // Defaults to 15 when nothing is stored; a failed read leaves fontSize unchanged. The
            // field carries the result, and the return value is 0 on every path, which setupViews
            // stores in fontSizeIndex.
            fontSize = sp.getInt("pdfAvFontSizeJS", 15);

        } catch (Throwable t) {}
        return 0;
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {

        // Returns before inflating anything when the activity is finishing.
        if( isFinishing() )
            return;

        // Must run before the min/max checks below so they use the saved size.
        fontSizeIndex = loadSavedFontSize();

        setContentView(R.layout.article_activity);

        isTabletLayout = App.get().isTablet();

        menuButton = findViewById(R.id.article_menuButton);
        menuButton.setOnClickListener(this);

        shareButton = findViewById(R.id.article_shareButton);
        shareButton.setOnClickListener(this);
        // The share button is hidden both here and in onConfigurationChanged; onClick still
        // handles it.
        shareButton.setVisibility(View.GONE);

        printButton = findViewById(R.id.article_printButton);
        printButton.setOnClickListener(this);
        // Print is enabled only when PrintHelper reports it is available.
        printButton.setEnabled(PrintHelper.isAvailable());

        audioButton = findViewById(R.id.article_audioButton);
        audioButton.setOnClickListener(this);

        pinButton = findViewById(R.id.article_pinButton);
        pinButton.setOnClickListener(this);

        fontSizeButton = findViewById(R.id.article_fontSizeButton);
        if(fontSizeButton != null)
                fontSizeButton.setOnClickListener(this);


        fontMaxButton = findViewById(R.id.pdfArticleFontMax);
        fontMinButton = findViewById(R.id.pdfArticleFontMin);

        if(fontSize >= 29){
            if(fontMaxButton != null)
                fontMaxButton.setEnabled(false);
        }else if(fontSize <= 11){
            if(fontMinButton != null)
                fontMinButton.setEnabled(false);
        }

        drawerLayout = findViewById(R.id.articleDrawerLayout);
        drawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, this.getTheme()));
        drawerLayout.addDrawerListener(this);

        pagerAdapter = createPagerAdapter();
        viewPager = findViewById(R.id.pdfArticleViewPager);
        // The pager neither saves nor restores its own state, so after recreation its page comes
        // from the activity's selection logic.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        // Page changes are routed to onPageSelected.
        viewPager.setOnPageChangeListener(this);

        // The hardware volume keys adjust the music stream, the default output stream for
        // text-to-speech.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    @Override
    protected void saveFontSizePref(int fontSize) {
        try {
            SharedPreferences sp = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // Writes the field, not the parameter; both callers pass the field, so the values
            // match. commit writes synchronously.
            edit.putInt("pdfAvFontSizeJS", this.fontSize);
            edit.commit();

        } catch (Throwable t) {}
    }

    /**
     * Adds the bookmark, then returns the cloud's isBookmarked answer, so the pin shows the real
     * state. The result is false when cloud bookmarks are disabled or any step throws, which
     * resets the pin to inactive.
     */
    class AddBookmarkTask extends AsyncTask<BookmarkStore.Article, Void, Boolean> {
        protected Boolean doInBackground(BookmarkStore.Article... bookmarkArticle) {
            try {

                if (AppEnvironment.cloudEnabled) {

                    BookmarkStore.Article article = bookmarkArticle[0];

                    int issueId = getIssueId();
                    int mediaId = article.getMediaId();
                    // A media id of -1 falls back to the activity's fallback media id; the check
                    // and remove tasks do the same.
                    if ( mediaId == -1 ) {
                        mediaId = getFallbackMediaId();
                    }
                    String articleKey =  article.getKey();

                    CloudBookmarkManager.getInstance().addArticleBookmark(issueId, mediaId,
                            articleKey);

                    return CloudBookmarkManager.getInstance().isBookmarked(issueId,
                            mediaId, articleKey);
                }

            } catch (Throwable t) {

            }

            return false;
        }

        protected void onPostExecute(Boolean result) {

            // Runs on the main thread, so touching the view is allowed here. The confirmation
            // dialog appears only when the cloud reports the article as bookmarked.
            pinButton.setActivated(result);
            if (result)
                BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.pdf_bookmark_added).setPositiveButton(getString(R.string.ok), null ).show(RZArticleActivity.this);

        }
    }

    /**
     * Read-only query. It yields false when cloud bookmarks are disabled or on any exception,
     * including a null article, which throws inside the try.
     */
    class CheckBookmarkTask extends AsyncTask<BookmarkStore.Article, Void, Boolean> {
        protected Boolean doInBackground(BookmarkStore.Article... bookmarkArticle) {
            try {

                if (AppEnvironment.cloudEnabled) {

                    BookmarkStore.Article article = bookmarkArticle[0];

                    int issueId = getIssueId();
                    int mediaId = article.getMediaId();
                    if ( mediaId == -1 ) {
                        mediaId = getFallbackMediaId();
                    }
                    String articleKey =  article.getKey();
                    return CloudBookmarkManager.getInstance().isBookmarked(issueId, mediaId,
                                    articleKey);
                }
            } catch (Throwable t) {

            }

            return false;
        }

        protected void onPostExecute(Boolean result) {

            pinButton.setActivated(result);

        }
    }

    /**
     * Returns whether the article is still bookmarked after removal, so a failed removal keeps the
     * pin activated.
     */
    class RemoveBookmarkTask extends AsyncTask<BookmarkStore.Article, Void, Boolean> {
        protected Boolean doInBackground(BookmarkStore.Article... bookmarkArticle) {
            try {

                if (AppEnvironment.cloudEnabled) {

                    BookmarkStore.Article article = bookmarkArticle[0];

                    int issueId = getIssueId();
                    int mediaId = article.getMediaId();
                    if ( mediaId == -1 ) {
                        mediaId = getFallbackMediaId();
                    }
                    String articleKey =  article.getKey();

                    CloudBookmarkManager.getInstance().removeBookmark(issueId, mediaId,
                            articleKey);

                    return  CloudBookmarkManager.getInstance().isBookmarked(issueId, mediaId,
                            articleKey);
                }

            } catch (Throwable t) {

            }

            return false;
        }

        protected void onPostExecute(Boolean result) {

            pinButton.setActivated(result);

        }
    }

    /**
     * Falls back to the first entry when nothing is selected. With an empty list it returns null.
     */
    public BookmarkStore.Article getCurrentOrFirstArticle() {
        if ( currentArticle == null && articleItems.size() > 0 ) {
            return (BookmarkStore.Article) articleItems.get(0);
        }
        return currentArticle;
    }

    /**
     * Acts only when the drawer is open, so the menu button state is not touched otherwise.
     */
    public void closeDrawer() {
        if ( drawerLayout.isDrawerOpen(Gravity.LEFT) ) {
            drawerLayout.closeDrawer(Gravity.LEFT, true);
            menuButton.setActivated(false);
        }
    }

    public String getCoverUrl() {
        return getIntent().getStringExtra("PDF_COVER_URL");
    }

    public CharSequence getIssueInfo() {
        // The "ISSUE_INFO" extra is formatted bold and passed to the speech dialog with each
        // article.
        return IssueViewHolder.formatBold(getIntent().getStringExtra("ISSUE_INFO"));
    }

    public String getPdfTitle() {
        return getIntent().getStringExtra("PDF_TITLE");
    }

    /**
     * Builds the label plus "|S." plus the page index, for example "Sport" and page 4 give
     * "Sport|S.4". A null article gives "".
     */
    public String buildTrackingKey(BookmarkStore.Article article) {
        return article != null ? trackingLabel + "|S."+ article.getPageIndex() : "";
    }

    public RZArticleIndexFragment getIndexFragment() {
        return (RZArticleIndexFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.pdf_index_tag));
    }

    public SpeechDialogFragment getSpeechFragment() {
        return (SpeechDialogFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.article_speech_tag));
    }

    public boolean isBeilage() {

        return getIntent().getBooleanExtra("PDF_IS_BEILAGE", false);

    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Returns false and ignores the event until isReady. Other event names return true without any
     * action. A controller payload enables the audio button; a null payload clears the controller
     * and disables the button.
     */
    public boolean onEvent(String evName, Object payload) {
        if(!isReady())
            return false;

        if (evName.equals("evTtsInitDone")) {
            if (payload != null) {
                ttsController = (TtsController) payload;
                audioButton.setEnabled(true);
            } else {
                ttsController = null;
                audioButton.setEnabled(false);
            }

            if ( getSpeechFragment() != null ) {
                getSpeechFragment().setController(ttsController);
                getSpeechFragment().speak(currentArticle, getIssueInfo());
            }
        }

        return true;
    }

    public void openDrawer() {
        if ( !drawerLayout.isDrawerOpen(Gravity.LEFT) ) {
            drawerLayout.openDrawer(Gravity.LEFT, true);
            // The index selection is synced as the drawer opens, so the highlighted row matches
            // the visible article.
            getIndexFragment().updateArticleSelection(getCurrentOrFirstArticle());
            menuButton.setActivated(true);
        }
    }

    protected void loadTrackingLabel() {
        super.loadTrackingLabel();
        // Read after the base call, so this extra is what screen and button tracking use.
        trackingLabel = getIntent().getStringExtra("gaArticleTrackingLAbel");
    }

    public void selectArticle( BookmarkStore.Article article ) {
        // indexOf compares with equals; an article not in the list is ignored.
        int idx =  articleItems.indexOf(article);

        if(idx != -1) {
            currentArtIdx = idx;
            currentArticle = article;
            selectedPageIdx = article.getPageIndex();
            
            // When the position changes, setCurrentItem also fires onPageSelected, which repeats
            // the index update, the bookmark check and the tracker call.
            viewPager.setCurrentItem(idx, true);
			if (getIndexFragment() != null ) {
				getIndexFragment().updateArticleSelection(currentArticle);
			}
            new CheckBookmarkTask().execute(currentArticle);

            getArticleTracker().onArticleShown(currentArtIdx);

            String articleName = "";
            if (  currentArticle != null ) {
                articleName = RZPdfIndexFragment.getTitle(currentArticle);
            }

            articleName = articleName != null && articleName.length() != 0 ? ", " + articleName : "";


            BaseApp.getInstance().getAnalyticsTracker().trackScreen("Lesemodus - Textansicht " + trackingLabel + articleName);

        }
    }

    /**
     * Stops at the last article with no wrap-around; showPreviousArticle likewise stops at the
     * first.
     */
    public void showNextArticle() {
        if ( currentArticle == null )
            return;
        int idx =  articleItems.indexOf(currentArticle);
        if ( idx == -1 )
			return;
        idx += 1;
        if ( idx >= 0 && idx < articleItems.size()  ) {
            selectArticle((BookmarkStore.Article) articleItems.get(idx));
        }
   
    }

    public void showPreviousArticle() {
        if ( currentArticle == null )
            return;

        int idx =  articleItems.indexOf(currentArticle);
        if ( idx == -1 )
            return;
        idx -= 1;
        if ( idx >= 0 && idx < articleItems.size() ) {
            selectArticle((BookmarkStore.Article) articleItems.get(idx));
        }
    }

    public static class ArticleWebFragment extends ArticlePageFragment {

        /**
         * -1 means no size has been applied yet, and it never matches a real size.
         */
        protected int lastFontSize = -1;
        protected WebViewClient webViewClient;
        protected boolean pageLoaded;

        @Override
        protected void refreshIfFontChanged() {
            super.refreshIfFontChanged();
            // Pages still loading are skipped, because onPageFinished injects the current size
            // itself.
            if(pageLoaded && getArticleActivity() != null)
                if(lastFontSize != getArticleActivity().fontSize) {
                    webView.loadUrl("javascript:WebViewApp.setFontSize(" + getArticleActivity().fontSize + ");\n");
                    lastFontSize = getArticleActivity().fontSize;
                }

        }

        /**
         * The page script applies the step itself. lastFontSize records the activity's
         * already-updated value so refreshIfFontChanged does not repeat the step.
         */
        public void decreaseFontSize() {
            webView.loadUrl("javascript:WebViewApp.decreaseFontSize();\n");
            lastFontSize = getArticleActivity().fontSize;
        }

        public RZArticleActivity getArticleActivity() {
            return (RZArticleActivity) getActivity();
        }

        public void increaseFontSize() {
            webView.loadUrl("javascript:WebViewApp.increaseFontSize();\n");
            lastFontSize = getArticleActivity().fontSize;
        }

        /**
         * JSONObject.quote returns a double-quoted, escaped string literal, so quotes or newlines
         * in field values stay inside the injected script. A null becomes the text "null".
         */
        private static String jsString(String value) {
            return JSONObject.quote(String.valueOf(value));
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // WebView remote debugging is switched on only in debug builds.
            if(AppEnvironment.debugBuild){
                WebView.setWebContentsDebuggingEnabled(true);
            }

            webView = (WebView) super.onCreateView(inflater, container, savedInstanceState);
            webViewClient = new ArticleWebViewClient();
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);

            return webView;

        }

        private class ArticleWebViewClient extends MailtoWebViewClient {
            @Override
            public FragmentActivity getHostActivity() {
                return getActivity();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                PdfArticleViewActivity activity = (PdfArticleViewActivity) getHostActivity();

                // Skips the injection when the fragment has lost its WebView or activity.
                if(webView == null || activity == null)
                    return;

                // fragmentIdx selects the entry this page shows.
                BookmarkStore.Entry articleItem = activity.getArticleItems().get(fragmentIdx);



                // Any exception abandons the whole injection and leaves pageLoaded false, so later
                // font refreshes skip this page.
                try {

					RZArticleActivity articleActivity = getArticleActivity();
                    // All calls are joined into one javascript: URL and run together by a single
                    // loadUrl.
                    StringBuilder javaScriptCommand = new StringBuilder("javascript:");
                    javaScriptCommand.append("WebViewApp.setAVDataField('docTitle', " + jsString(articleActivity.getPdfTitle()) + ");\n");
                    // The release date is sent as Unix seconds.
                    if (articleActivity.getReleaseDate() != null)
                        javaScriptCommand.append("WebViewApp.setAVDataField('releaseDate', '" + (articleActivity.getReleaseDate().getTime() / 1000) + "');\n");

                    // The entry's "content" string is parsed as a JSON object. Each non-empty
                    // field that is not an image key becomes a setAVDataField call.
                    JSONObject jsonPdf = new JSONObject(articleItem.getContent().getString("content"));
                    Iterator<String> keys = jsonPdf.keys();
                    boolean imagesFound = false;
                    boolean imagesArrFound = false;
                    boolean imageFound = false;
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonPdf.getString(key);
                        if (value == null || value.isEmpty())
                            continue;
                        // Three image layouts are checked in priority order: numbered "image_N"
                        // keys, then a JSON "images" array, then a single "image". Only the first
                        // layout found is used.
                        if (key.equals("image")) {
                            imageFound = true;
                        } else if (key.equals("images")) {
                            imagesArrFound = true;
                        } else if (key.startsWith("image_") && !key.equals("image_description") && !key.equals("image_src")) {
                            imagesFound = true;
                        } else
                            javaScriptCommand.append("WebViewApp.setAVDataField(" + jsString(key) + ", " + jsString(value) + ");\n");
                    }
                    if (imagesFound) {
                        // Numbering starts at 1 and stops at the first missing key, so image_1,
                        // image_2 and image_4 add only the first two. A missing file is skipped,
                        // but counting continues.
                        int i = 1;
                        while (jsonPdf.has("image_" + i)) {
                            String filename = jsonPdf.optString("image_" + i, "");
                            String description = jsonPdf.optString("image_description_" + i, "");
                            File imageFile = new File(articleActivity.getMediaDir(), filename);
                            if (imageFile.exists()) {
                                filename = "file://" + imageFile.getAbsolutePath();
                                javaScriptCommand.append("WebViewApp.addGalleryImage(" + jsString(filename) + ", " + jsString(description) + ");\n");
                            }
                            i++;
                        }
                    } else if (imagesArrFound) {
                        // The "images" value is parsed as an array of objects with "src" and
                        // optional "desc" fields.
                        JSONArray imgArray = new JSONArray(jsonPdf.getString("images"));
                        for (int i = 0; i < imgArray.length(); i++) {
                            JSONObject jImg = (JSONObject) imgArray.get(i);
                            String filename = jImg.optString("src", "");
                            String description = jImg.optString("desc", "");
                            File imageFile = new File(articleActivity.getMediaDir(), filename);
                            if (imageFile.exists()) {
                                filename = "file://" + imageFile.getAbsolutePath();
                                javaScriptCommand.append("WebViewApp.addGalleryImage(" + jsString(filename) + ", " + jsString(description) + ");\n");
                            }
                        }
                    } else if (imageFound) {
                        String filename = jsonPdf.getString("image");
                        String description = jsonPdf.optString("image_description", "");
                        File imageFile = new File(articleActivity.getMediaDir(), filename);
                        if (imageFile.exists()) {
                            filename = "file://" + imageFile.getAbsolutePath();
                            javaScriptCommand.append("WebViewApp.addGalleryImage(" + jsString(filename) + ", " + jsString(description) + ");\n");
                        }
                    }

                    // Ends with hyphenation, platform, the current font size and run. lastFontSize
                    // and pageLoaded are set afterwards so refreshIfFontChanged will not resend
                    // the same size.
                    javaScriptCommand.append("WebViewApp.enableHyphenator();\n");
                    javaScriptCommand.append("WebViewApp.setOS('Android');\n");
                    javaScriptCommand.append("WebViewApp.setOS('Android');\n");
                    javaScriptCommand.append("WebViewApp.setFontSize(" + getArticleActivity().fontSize + ");\n");
                    javaScriptCommand.append("WebViewApp.run();\n");

                    view.loadUrl(javaScriptCommand.toString());
                    lastFontSize = getArticleActivity().fontSize;
                    pageLoaded = true;
                }catch(Exception e){}

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset on every navigation so font pushes wait for onPageFinished.
                pageLoaded = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // URLs the base client takes are left to it. Every other URL opens in a
                // WebViewFragment dialog on the back stack instead of navigating this page.
                if (super.shouldOverrideUrlLoading(view, url))
                    return true;

                Bundle args = new Bundle();
                args.putString("extraUrl", url);
                WebViewFragment dialog = new WebViewFragment();
                dialog.setArguments(args);

                FragmentTransaction transaction = getArticleActivity().getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                dialog.show(transaction, "articleModalDialog");

                return true;
            }

        }

    }

    /**
     * Popup holding its own plus/minus buttons that call the activity's font handlers. While it is
     * shown, it is registered in fontSizePopupRef.
     */
    class FontSizePopup implements View.OnClickListener {

        protected View decreaseButton, increaseButton;
        protected View popupView;
        protected android.widget.PopupWindow popupWindow;

        public FontSizePopup(Context context) {
            popupView = LayoutInflater.from(context).inflate(R.layout.article_textsize_popup, null);

            increaseButton = popupView.findViewById(R.id.articleTextSize_fontIncButton);
            increaseButton.setOnClickListener(this);
            decreaseButton = popupView.findViewById(R.id.articleTextSize_fontDecButton);
            decreaseButton.setOnClickListener(this);
        }

        protected void dismissPopup() {
            popupWindow.dismiss();
            // The reference is cleared only if it still points to this popup, so dismissing an old
            // popup does not drop a newer one.
            if ( fontSizePopupRef != null && fontSizePopupRef.get() == this) {
                fontSizePopupRef = null;
            }
        }

        @Override
        public void onClick(View v) {

            // The activity handlers only update the top-bar limit buttons, so the same 11/29
            // limits are applied here to the popup's own buttons.
            if ( v == increaseButton ) {
                layoutOnIncFontSize(v);
                if ( fontSize >= 29)
                    increaseButton.setEnabled(false);
                if ( !decreaseButton.isEnabled())
                    decreaseButton.setEnabled(true);
            } else if ( v == decreaseButton ) {
                layoutOnDecFontSize(v);
                if ( fontSize <= 11)
                    decreaseButton.setEnabled(false);
                if ( !increaseButton.isEnabled())
                    increaseButton.setEnabled(true);
            }


        }


        public View getContentView() {
            return popupView;
        }

        public void show(final View anchor) {

            DialogFactory dlgFactory = BaseApp.getInstance().getDialogFactory();
            DialogFactory.PopupBuilder builder = dlgFactory.newPopup(getContentView(),  getResources().getDimensionPixelSize(R.dimen.share_popup_width), 0, getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical), getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal));
            // popupWindow exists only from here on, so dismissPopup is usable only after show.
            popupWindow = builder.createPopup(RZArticleActivity.this, anchor);

            // Tapping the popup background closes it and deactivates the anchor.
            popupView.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            dismissPopup();
                            anchor.setActivated(false);
                        }
                    }
            );

            // Every dismissal, whether from an outside touch, back or dismissPopup, deactivates
            // the anchor and clears the reference.
            popupWindow.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setActivated(false);
                    if ( fontSizePopupRef != null && fontSizePopupRef.get() == FontSizePopup.this) {
                        fontSizePopupRef = null;
                    }
                }
            });

            builder.showAsDropDown(RZArticleActivity.this, anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            // The anchor stays activated while the popup is open. Registering the popup lets
            // onConfigurationChanged dismiss it.
            anchor.setActivated(true);
            fontSizePopupRef = new WeakReference<FontSizePopup>(this);
        }
    }
}
