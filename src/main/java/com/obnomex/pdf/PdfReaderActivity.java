/*
 * Shows a PDF, or a directory of split page files, as a ViewPager of entries: one page per entry
 * in portrait, and pages paired into spreads in landscape. It also handles bookmarks, pinboard
 * export, linked media items and page-by-page download progress. onCreate keeps the static
 * document when its path matches; otherwise OpenDocumentTask opens it, and setupDocument then
 * builds the PageItem list, the shared PageRenderer and the PageAdapter and jumps to the start
 * page. When the pager settles on a new entry, PageAdapter.setPrimaryItem stores the selected raw,
 * logical and number arrays and calls loadPageContent. That call renders the page, saves the last
 * page, launches HTML5 items and requests missing split pages from PdfPPDService. The document,
 * layout, bookmarks, note store and renderer are static and outlive one activity instance, and
 * closeDocument and closeReader clear most of them.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.actions.DefaultItemActionHelper;
import com.obnomex.p4p.actions.ItemActionHelper;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudTask;
import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.p4p.media.MediaLoader;
import com.obnomex.p4p.notes.Bookmark;
import com.obnomex.p4p.notes.MemoryNoteStore;
import com.obnomex.p4p.notes.NoteStore;
import com.obnomex.p4p.notes.NoteStoreManager;
import com.obnomex.pdf.engine.Document;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageContent;
import com.obnomex.pdf.engine.PageItem;
import com.obnomex.pdf.engine.PageRenderer;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.pdf.engine.SplitPdfDocument;
import com.obnomex.pdf.engine.search.PageLayoutBuilder;
import com.obnomex.pdf.engine.search.PageLayoutManager;
import com.obnomex.pdf.interactive.InteractiveElement;
import com.obnomex.pdf.interactive.registry.InteractiveRegistry;
import com.obnomex.util.PhotoDescriptionBuilder;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.resources.string.StringResources;
import de.oblelia.epaper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PdfPpdListener, EventReceiver
{
    public static final String TAG = PdfReaderActivity.class.getSimpleName();
    
    /**
     * The most recently created reader. onCreate sets it, and onDestroy clears it only when no
     * open task is pending, so getInstance can return null before creation or after destruction.
     */
    private static PdfReaderActivity instance = null;
    /**
     * Static so that a new instance, such as the one created after a device turn, can keep the
     * open document; onCreate keeps it only when its path equals getDocumentPath.
     * OpenDocumentTask.onPostExecute publishes it, and closeDocument and closeReader clear it.
     */
    protected static Document document = null;
    /**
     * Set in OpenDocumentTask through createPageLayout. It is null when neither a layout file nor
     * the document's own layout is used.
     */
    protected static PageLayoutManager pageLayout = null; 
    /**
     * Media items loaded by MediaLoader when media is enabled. getBookmarksForPage reads them, and
     * they are passed to the article and HTML5 activities.
     */
    protected static BookmarkStore bookmarks = null;
    /**
     * Local store for bookmarks. OpenDocumentTask does not assign it in cloud mode, and each
     * bookmark method checks AppEnvironment.cloudEnabled first, so in that mode bookmark calls go
     * to CloudManager.
     */
    protected static NoteStore noteStore = null;
    
    /**
     * Created by the first setupDocument that finds it null and reused by later instances, because
     * it is static and nothing here clears it.
     */
    protected static PageRenderer pageRenderer;
    
    /**
     * The pager's entries in order; each entry holds one page, a spread of two pages, or a custom
     * page. setupDocument builds it and removeItem can shrink it.
     */
    protected List<PageItem> pageItems;
    protected ViewPager viewPager;
    protected PageAdapter pagerAdapter;
    /**
     * Orientation taken once in onCreate; setupDocument uses it to choose single pages or spreads.
     */
    private boolean portrait = true;
    /**
     * False until setupDocument has finished. Until then, onRestoreInstanceState parks its bundle
     * in savedState, because page jumps need the pager and the page list.
     */
    private boolean initialized = false; // savedState handled
    private Bundle savedState = null;
    /**
     * Read from a resource in onCreate. When false, showOverlay, hideOverlay and the overlay
     * branch of onBackPressed leave the thumbnail overlay unchanged.
     */
    protected boolean overlayToggleEnabled = true;
    
    protected PhotoDescriptionBuilder photoDescription;
    /**
     * Both are drawn on first request by getCloseButtonBitmap and getMediaDotBitmaps and then
     * shared by every item.
     */
    protected Bitmap closeButtonBitmap;
    protected Bitmap[] mediaDotBitmaps;
    
    /**
     * Insets captured by the listener that setKeyboardAdjust installs in resize mode; null until
     * that listener has run once.
     */
    protected WindowInsetsCompat lastWindowInsets;
    
    protected ItemActionHelper itemActionHelper;

    /**
     * Thumbnail and bookmark sizes in pixels, read from dimension resources. onCreate raises the
     * single widths to singlePageThumbMinWidth, scaling each height to keep the aspect ratio, and
     * then sets the matching double width to twice the new width.
     */
    protected int pageThumbWidth;
    protected int pageDoubleThumbWidth;
    protected int pageThumbHeight;
    protected int singlePageThumbMinWidth;
    protected int bookmarkPageWidth;
    protected int bookmarkPageDoubleWidth;
    protected int bookmarkPageHeight;
    
    protected PdfThumbAdapter readerOverlay;
    protected ProgressOverlay progressOverlay;
    
    /**
     * Non-null while a local pinboard export runs; ExportPagesTask sets it back to null when it
     * finishes or aborts.
     */
    protected ExportPagesTask exportTask = null;

    private PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    
    /**
     * Non-null while the document is opened in the background. onDestroy reads it to decide
     * whether to release the instance and reset the registry.
     */
    protected OpenDocumentTask openTask = null;
    
    /**
     * Set by getCacheBudget when the display density exceeds 1.6; it is never set back to false.
     */
    private boolean highDensity = false;
    
    protected boolean analyticsSent = false;
    
    /**
     * Tells whether either page of the item carries a crossword element in the
     * InteractiveRegistry; loadPageContent uses the answer to switch the keyboard mode. A null
     * item, or pages with no registered elements, give false.
     */
    private boolean hasCrosswordPage(PageItem item)
    {
        if(item == null)
            return false;
        
        if(item.getFirstPage() != null)
        {
            InteractiveRegistry.PageElements entries = InteractiveRegistry.getInstance().getElements(item.getFirstPage().getPageId());
            
            // A first page without elements leaves the second page to be checked.
            if(entries != null)
            {
                for(InteractiveElement entry : entries.elements)
                {
                    if(entry.getType() == InteractiveElement.Type.CROSSWORD)
                        return true;
                }
            }
        }
        
        // The second page of a spread is checked only when the first page had no crossword. A
        // missing registry entry for it ends the check with false.
        if(item.getSecondPage() != null)
        {
            InteractiveRegistry.PageElements entries = InteractiveRegistry.getInstance().getElements(item.getSecondPage().getPageId());
            
            if(entries == null)
                return false;
            
            for(InteractiveElement entry : entries.elements)
            {
                if(entry.getType() == InteractiveElement.Type.CROSSWORD)
                    return true;
            }
        }
        
        return false;
    }
    
    /*
     * Scroll handling
     */
    private void onPageSelected(PageContent page, int pos)
    {
        onPageAttached(page, pos);
    }
    /**
     * The adapter calls this when the last pager entry becomes current. It shows the loading
     * dialog on the UI thread unless a subclass reports the page as handled through isPageHandled.
     */
    private void showLoadingIfNeeded(final PageContent page)
    {
        if(isPageHandled(page) == false)
        {
            if(isLoadingDialogEnabled())
            {
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        getLoadingDialog().show();
                    }
                });
            }
        }
    }
    /**
     * Runs each time the pager settles on a different RenderedPage. The arrays are the selection
     * that the adapter has just stored, in raw, logical and printed-number form. Any exception is
     * swallowed, so a failure in one step skips every later step, including the keyboard mode
     * switch.
     */
    private void loadPageContent(RenderedPage page, int pos, int[] rawPages, int[] logicalPages, int[] pageNumbers)
    {
        try
        {    
            // The render is scheduled half a second ahead, so it does not compete with the page
            // swipe that is still settling.
            page.scheduleRender(500);
            
            onPageLoaded(page, pos, rawPages, logicalPages, pageNumbers);
            
            // The thumbnail overlay highlights the raw pages now shown.
            if(readerOverlay != null)
                readerOverlay.setSelectedPages(rawPages);
            
            loadHtml5Item(page, pos, rawPages, logicalPages, pageNumbers);
                
            // rawPages holds the raw indexes and logicalPages the logical ones, as the pager
            // adapter passes them in. So the cloud stores a raw index and PdfSettings a logical
            // one. Both read entry 0, so the arrays must not be empty.
            if(getDocumentId() >= 0)
            {
                if(AppEnvironment.cloudEnabled)                    
                    CloudManager.getInstance().setLastPage(getDocumentId(), rawPages[0]);
                    
                if(AppEnvironment.lastPageEnabled)
                    PdfSettings.getInstance().setLastPage(getDocumentId(), logicalPages[0]);
            }

            // For split documents, PdfPPDService is asked for the shown pages plus as many
            // following pages as are shown, leaving out pages that are already valid. Example:
            // shown raw pages {4,5} in a 10-page document give fileIndexes {4,5,6,7} before the
            // validity check. Each valid page becomes -1, and no request is sent when all four are
            // valid.
            if(document != null && document instanceof SplitPdfDocument && getRawPageIndexes() != null)
            {
                SplitPdfDocument sPDF = (SplitPdfDocument)document;
                
                int[] indexes = new int[getRawPageIndexes().length];
                // Twice the shown count: the first half mirrors the shown pages and the second
                // half holds the look-ahead pages.
                int[] fileIndexes = new int[indexes.length*2];
                boolean ppdNeeded = false;
                
                int maxPageIndex = -1;
                
                for (int i = 0; i < indexes.length; i++) 
                {
                    indexes[i] = getRawPageIndexes()[i];
                    fileIndexes[i] = indexes[i];
                    if (sPDF.isPageValid(fileIndexes[i]))
                        fileIndexes[i] = -1;
                    if(fileIndexes[i] > -1)
                        ppdNeeded = true;
                    if(indexes[i] > maxPageIndex)
                        maxPageIndex = indexes[i];
                }
                
                // Look-ahead pages continue from the highest shown page; an index at or past
                // getPageCount becomes -1.
                if(maxPageIndex > -1)
                {
                    for (int i = indexes.length; i < fileIndexes.length; i++) 
                    {
                        maxPageIndex += 1;
                        fileIndexes[i] = maxPageIndex < sPDF.getPageCount() ? maxPageIndex : -1;
                        if (sPDF.isPageValid(fileIndexes[i]))
                            fileIndexes[i] = -1;
                        if(fileIndexes[i] > -1)
                            ppdNeeded = true;
                    }
                }
                
                if(ppdNeeded)
                    PdfPPDService.requestPages(this, getPpdKey(), getPpdSource(), getPpdUrl(), getPpdOptions(), fileIndexes);
            }
            
            // A crossword page asks for the resize keyboard mode and any other page asks for pan
            // mode, which also hides the keyboard.
            if(hasCrosswordPage(page.getPageItem()))
            {
                setKeyboardAdjust(true);
            }
            else
            {
                setKeyboardAdjust(false);
            }
        }
        catch(Exception e)
        {
            // errors while loading a page are ignored
        }
    }
    
    public static PdfReaderActivity getInstance()
    {
        return instance;
    }
    
    public static Document getDocument()
    {
        return document;
    }
    
    /**
     * Returns the renderer's memory budget in bytes: the largest of half the heap, eight 32-bit
     * screens' worth of pixels and a floor of 24,000,000. As a side effect it sets highDensity.
     */
    protected int getCacheBudget()
    {
        long min = Runtime.getRuntime().maxMemory();
        // The heap size is clamped before halving so that the later cast to int cannot wrap.
        min = min > Integer.MAX_VALUE ? Integer.MAX_VALUE : min;
        min  = min>>1; // half of the maximum heap size
        
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);        
        
        if(metrics.density > 1.6f)
            highDensity = true;
        
        // Example: a 256 MiB heap gives 134,217,728. A 1080x1920 screen gives 1080*1920*4*8 =
        // 66,355,200. The larger value, 134,217,728, is returned.
        return Math.max(24000000, Math.max(metrics.widthPixels*metrics.heightPixels*4*8, (int)min));
    }
    
    /**
     * Moves the pager to the entry holding the given logical pages and stores that entry's
     * selection arrays. Returns false when no entry matches or the page list is not built yet. The
     * array must not be empty.
     */
    public boolean goToLogicalPage(int[] pageIndexes, boolean smoothScroll)
    {
        if(pageItems == null)
            return false;
        
        // A single index finds the first non-custom entry that contains it, whether the page
        // stands alone or is either half of a spread.
        if(pageIndexes.length == 1) // single page
        {
            PageItem item;
            
            for(int i = 0; i < pageItems.size(); i++)
            {
                item = pageItems.get(i);
                if(item.isCustomPage())
                    continue;
                
                int[] indexes = item.getLogicalPageIndexes();
                if(indexes.length == 1 && indexes[0] == pageIndexes[0])
                {
                    // The selection is stored before the page change so callers see it at once;
                    // setPrimaryItem stores it again when the pager settles.
                    selectedRawPages = item.getRawPageIndexes();
                    selectedLogicalPages = item.getLogicalPageIndexes();
                    selectedPageNumbers = item.getPageNumbers();
                    viewPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
                if(indexes.length == 2 && (indexes[0] == pageIndexes[0] || indexes[1] == pageIndexes[0]))
                {
                    selectedRawPages = item.getRawPageIndexes();
                    selectedLogicalPages = item.getLogicalPageIndexes();
                    selectedPageNumbers = item.getPageNumbers();
                    viewPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
            
            return false;
        }
        else if(pageIndexes.length == 2) // spread
        {
            PageItem item;
            
            for(int i = 0; i < pageItems.size(); i++)
            {
                item = pageItems.get(i);
                if(item.isCustomPage())
                    continue;
                
                int[] indexes = item.getLogicalPageIndexes();
                if(indexes.length == 1 && indexes[0] == pageIndexes[1])
                {
                    selectedRawPages = item.getRawPageIndexes();
                    selectedLogicalPages = item.getLogicalPageIndexes();
                    selectedPageNumbers = item.getPageNumbers();
                    viewPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
                if(indexes.length == 2 && (indexes[0] == pageIndexes[1] || indexes[1] == pageIndexes[1]))
                {
                    selectedRawPages = item.getRawPageIndexes();
                    selectedLogicalPages = item.getLogicalPageIndexes();
                    selectedPageNumbers = item.getPageNumbers();
                    viewPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
            
            return false;
        }
                
        // Custom pages are looked up only for arrays of any other length, and they must match the
        // entry's logical array exactly.
        if(pageIndexes[0] == PageItem.CUSTOM_PAGE) // custom page
        {
            PageItem item;
            
            for(int i = 0; i < pageItems.size(); i++)
            {
                item = pageItems.get(i);
                if(item.isCustomPage())
                {
                    if (Arrays.equals(pageIndexes, item.getLogicalPageIndexes())) 
                    {
                        selectedRawPages = item.getRawPageIndexes();
                        selectedLogicalPages = item.getLogicalPageIndexes();
                        selectedPageNumbers = item.getPageNumbers();
                        viewPager.setCurrentItem(i, smoothScroll);
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Returns the smallest of a third of the cache budget, the configured cache size and 64 MiB.
     * Example: a budget of 134,217,728 gives 44,739,242; a setting of 32 MB gives 33,554,432; so
     * 33,554,432 is used.
     */
    protected int getPageCacheSize()
    {
        return Math.min(getCacheBudget()/3, Math.min(PdfSettings.cacheSizeMb << 20, 67108864));
    }
    
    /**
     * Does the same lookup as goToLogicalPage, matching raw indexes instead of logical ones,
     * including the rule that a spread is matched by its second index.
     */
    public boolean goToRawPage(int[] pageIndexes, boolean smoothScroll)
    {
        if(pageItems == null)
            return false;
        
        if(pageIndexes.length == 1) // single page
        {
            PageItem item;
            
            for(int i = 0; i < pageItems.size(); i++)
            {
                item = pageItems.get(i);
                if(item.isCustomPage())
                    continue;
                
                int[] indexes = item.getRawPageIndexes();
                if(indexes.length == 1 && indexes[0] == pageIndexes[0])
                {
                    selectedRawPages = item.getRawPageIndexes();
                    selectedLogicalPages = item.getLogicalPageIndexes();
                    selectedPageNumbers = item.getPageNumbers();
                    viewPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
                if(indexes.length == 2 && (indexes[0] == pageIndexes[0] || indexes[1] == pageIndexes[0]))
                {
                    selectedRawPages = item.getRawPageIndexes();
                    selectedLogicalPages = item.getLogicalPageIndexes();
                    selectedPageNumbers = item.getPageNumbers();
                    viewPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
            
            return false;
        }
        else if(pageIndexes.length == 2) // spread
        {
            PageItem item;
            
            for(int i = 0; i < pageItems.size(); i++)
            {
                item = pageItems.get(i);
                if(item.isCustomPage())
                    continue;
                
                int[] indexes = item.getRawPageIndexes();
                if(indexes.length == 1 && indexes[0] == pageIndexes[1])
                {
                    selectedRawPages = item.getRawPageIndexes();
                    selectedLogicalPages = item.getLogicalPageIndexes();
                    selectedPageNumbers = item.getPageNumbers();
                    viewPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
                if(indexes.length == 2 && (indexes[0] == pageIndexes[1] || indexes[1] == pageIndexes[1]))
                {
                    selectedRawPages = item.getRawPageIndexes();
                    selectedLogicalPages = item.getLogicalPageIndexes();
                    selectedPageNumbers = item.getPageNumbers();
                    viewPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
            
            return false;
        }
        
        if(pageIndexes[0] == PageItem.CUSTOM_PAGE) // custom page
        {
            PageItem item;
            
            for(int i = 0; i < pageItems.size(); i++)
            {
                item = pageItems.get(i);
                if(item.isCustomPage())
                {
                    if (Arrays.equals(pageIndexes, item.getRawPageIndexes())) 
                    {
                        selectedRawPages = item.getRawPageIndexes();
                        selectedLogicalPages = item.getLogicalPageIndexes();
                        selectedPageNumbers = item.getPageNumbers();
                        viewPager.setCurrentItem(i, smoothScroll);
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Drawn from the drawable on first use and then returned for every item.
     */
    public Bitmap getCloseButtonBitmap(BookmarkStore.Item item)
    {
        if(closeButtonBitmap == null)
            closeButtonBitmap = bitmapOf(R.drawable.close_x_btn);
        
        return closeButtonBitmap;
    }

    /**
     * Creates the bookmark off the UI thread while a progress message is shown.
     */
    public void addBookmarkWithThumbnail(PdfPage page, Bitmap thumbnail)
    {
        AddBookmarkTask task = new AddBookmarkTask(thumbnail, page);
        task.execute(new Void[] { null });
    }

    /**
     * Stores a bookmark with a scaled thumbnail, either as a cloud task or in the local note
     * store. onPreExecute shows progress and onPostExecute hides it.
     */
    public class AddBookmarkTask extends AsyncTask<Void, Void, Boolean>
    {
        Bitmap thumbnail;
        int pageIndex;
        PdfPage page;
        
        public AddBookmarkTask(Bitmap thumbnail, PdfPage page)
        {
            this.thumbnail = thumbnail;
            // The bookmark is keyed by the page's first index, so a double page is stored under
            // its first half; isBookmarked looks it up the same way.
            this.pageIndex = page.getPageIndexes()[0];
            this.page = page; 
        }
        
        @Override
        protected void onPreExecute()
        {
            showProgress(StringResources.pdf_bookmark_adding);
        }
                
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // In cloud mode the unscaled thumbnail and the page id go to CloudManager, and the
            // note store is not used.
            if(AppEnvironment.cloudEnabled)
            {
                CloudTask task = CloudManager.getTaskFactory().createBookmarkTask(thumbnail, getDocumentId(), getDocumentName(), getDocumentDate(), page.getPageId());
                return CloudManager.getInstance().runTask(task);
            }
            
            if(noteStore == null)
                return false;
            
            try
            {
                int maxWidth = bookmarkPageWidth;
                int maxHeight = bookmarkPageHeight;
                
                int actualWidth = thumbnail.getWidth();
                int actualHeight = thumbnail.getHeight();
                
                Bitmap t;
                
                // A thumbnail wider than it is high is treated as a spread and allowed the double
                // width.
                if(actualWidth > actualHeight) // Landscape - double-page spread
                    maxWidth = bookmarkPageDoubleWidth;
                
                // A thumbnail that already fits is stored unchanged.
                if(actualWidth <= maxWidth && actualHeight <= maxHeight)
                {
                    t = thumbnail;
                }
                else if ((float)actualWidth / (float)actualHeight >= (float)maxWidth / (float)maxHeight)
                {
                    int y = (actualHeight * maxWidth) / actualWidth;     
                    t = Bitmap.createScaledBitmap(thumbnail, maxWidth, y, true);   
                }
                else
                {
                    int x = (actualWidth * maxHeight) / actualHeight;
                    t = Bitmap.createScaledBitmap(thumbnail, x, maxHeight, true);
                }

                Bookmark b = noteStore.addBookmark(t, pageIndex);
                
                if(b != null)
                {
                    // onBookmarkAdded runs here, on the background thread of the task.
                    onBookmarkAdded(b);
                }
                
                return b == null ? false : true;
            }
            catch (Throwable t)
            {
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            hideProgress();
            // Only success is announced; a failure just closes the progress.
            if(result)
                showMessage(0, StringResources.pdf_bookmark_added, StringResources.OK, null);
        }

    }

    /**
     * Two dots, drawn once and cached: index 0 from pdf_media_dot_e and index 1 from
     * pdf_media_dot_p.
     */
    public Bitmap[] getMediaDotBitmaps(BookmarkStore.Item item)
    {
        if(mediaDotBitmaps == null)
        {
            mediaDotBitmaps = new Bitmap[2];
            mediaDotBitmaps[0] = bitmapOf(R.drawable.pdf_media_dot_e);
            mediaDotBitmaps[1] = bitmapOf(R.drawable.pdf_media_dot_p);
        }
        
        return mediaDotBitmaps;
    }

    /**
     * Puts the given entries of getPages() on the pinboard. In cloud mode each index goes to
     * CloudManager and no progress is shown. Locally, the ExportPagesTask constructor renders
     * bookmark thumbnails, and the progress stays up until the task finishes or aborts. Without a
     * note store, local mode does nothing.
     */
    public void addToPinboard(final int[] pageIndexes)
    {
        if(AppEnvironment.cloudEnabled)
        {
            for (int i = 0; i < pageIndexes.length; i++) 
            {
                CloudManager.getInstance().addToPinboard(getDocumentId(), getDocumentName(), getDocumentDate(), pageIndexes[i]);
            }
            return;
        }
        
        if(noteStore == null)
            return;
            
        showProgress(StringResources.pinboardSetTask);

        exportTask = new ExportPagesTask(pageIndexes, noteStore);
    }
    
    /**
     * Renders one PNG thumbnail per selected page into that page's bookmark thumbnail file, then
     * waits for one callback per file. pendingFiles holds the files still outstanding and becomes
     * null once any export fails, which marks the task as abandoned. The constructor and
     * onFileExported both read and change it under the instance lock.
     */
    public class ExportPagesTask implements ExportListener
    {
        List<File> pendingFiles = new ArrayList<File>();
        String pendingName = "";
        int[] pageIndexes;

        public ExportPagesTask(final int[] pageIndexes, final NoteStore noteStore)
        {
            this.pageIndexes = pageIndexes;
            
            for (int i = 0; i < pageIndexes.length; i++)
            {
                // pageIndexes index into getPages(), and the same value is passed to exportPage as
                // the page to render.
                PdfPage page = getPages()[pageIndexes[i]];

                int pageIndex = page.getPageIndexes()[0];
                
                Bookmark bookmark = PdfReaderActivity.noteStore.findBookmark(null, pageIndex);
                
                // A page without a bookmark gets one here; its thumbnail is rendered below.
                if (bookmark == null)
                    bookmark = PdfReaderActivity.noteStore.addBookmark(null, pageIndex);
                
                // Pages whose bookmark could not be made, or that has no thumbnail file, are
                // skipped and are not counted as pending.
                if (bookmark == null || bookmark.getThumbnail() == null) // at least one without a thumbnail
                    continue;
                
                File thumbnail = bookmark.getThumbnail();
                
                // The file is listed before exportPage starts, so a callback that arrives before
                // the loop moves on still finds it.
                synchronized (this)
                {
                    if(pendingFiles == null) // an export failed already
                        break;
                    pendingFiles.add(thumbnail);
                }
                
                getPageRenderer().exportPage(this.pageIndexes[i], 
                        page.isDoublePage() ? bookmarkPageDoubleWidth : bookmarkPageWidth, 
                                bookmarkPageHeight, thumbnail, Bitmap.CompressFormat.PNG, 100, this);
                
                // The bookmark hook runs as soon as the export is scheduled, not when the file is
                // written.
                onBookmarkAdded(bookmark);
            }
            
            // With nothing left to export the task ends here.
            synchronized (this)
            {
                // An empty list that is not null means nothing is outstanding and nothing failed;
                // a null list means abortExport has already run.
                if(pendingFiles != null && pendingFiles.isEmpty())
                    finishExport();
            }
        }

        /**
         * Each finished export reports its file here. A null file means failure and abandons the
         * task through abortExport. Any other file is removed from the pending list, every equal
         * entry if it was listed twice, and removing the last one finishes the task.
         */
        @Override
        public synchronized void onFileExported(File tempFile, int pageIndex, int pageCount)
        {
            // The task was abandoned already: the reports of its other exports change nothing.
            if(pendingFiles == null)
                return;
            
            if(tempFile == null)
            {
                abortExport();
                // Setting pendingFiles to null makes later callbacks return early and makes the
                // constructor's loop stop.
                pendingFiles = null;
                pageIndexes = null;
                return;
            }
            
            Iterator<File> retainedFiles = pendingFiles.iterator();
            
            while(retainedFiles.hasNext())
            {
                if(tempFile.equals(retainedFiles.next()))
                    retainedFiles.remove();
            }
            
            if(pendingFiles.isEmpty())
                finishExport();
        }

        /**
         * Clears the activity's reference to this task and hides the progress. The overlay resync
         * is posted to the UI thread, because this runs inside an export callback.
         */
        public void abortExport()
        {
            PdfReaderActivity.this.exportTask = null;
            hideProgress();

            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    if (readerOverlay != null)
                        readerOverlay.syncSelectedPages();
                }
            });
        }

        /**
         * Does the same cleanup as abortExport, at the successful end of the export.
         */
        protected void finishExport()
        {
            PdfReaderActivity.this.exportTask = null;
            PdfReaderActivity.this.hideProgress();

            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    if (readerOverlay != null)
                        readerOverlay.syncSelectedPages();
                }
            });
        }
    }

    /**
     * Download progress shown in one of two places: the single view while the thumbnail overlay is
     * hidden, and the double view while it is shown. Either view may be missing from the layout,
     * so every access checks for null.
     */
    public class ProgressOverlay
    {
        protected View singleOverlay, doubleOverlay;
        protected ProgressBar singleProgressBar, doubleProgressBar;
        protected TextView singleProgressText, doubleProgressText;
        
        /**
         * True while progress is below max. While it is false, both views stay hidden.
         */
        protected boolean hasProgress = false;
        
        public ProgressOverlay(int progressBarId, int progressBarDoubleId)
        {
            singleOverlay = findViewById(progressBarId);
            
            if(singleOverlay != null)
            {
                singleProgressBar = singleOverlay.findViewById(R.id.ppdProgressBar);    
                singleProgressText = singleOverlay.findViewById(R.id.ppdProgressTextView);
            }
            
            doubleOverlay = findViewById(progressBarDoubleId);
            
            if(doubleOverlay != null)
            {
                doubleProgressBar = doubleOverlay.findViewById(R.id.ppdProgressBar);
                doubleProgressText = doubleOverlay.findViewById(R.id.ppdProgressTextView);
            }
        }

        public void reset()
        {
            hasProgress = false;
            if(singleOverlay != null)
                singleOverlay.setVisibility(View.GONE);
            if(doubleOverlay != null)
                doubleOverlay.setVisibility(View.GONE);
        }
        
        /**
         * Chooses which of the two views to show from the overlay state; with no progress pending,
         * it hides both.
         */
        public void updateVisibility(boolean overlayShown)
        {
            if(!hasProgress)
            {
                if(singleOverlay != null)
                    singleOverlay.setVisibility(View.GONE);
                if(doubleOverlay != null)
                    doubleOverlay.setVisibility(View.GONE);
            }
            else
            {
                if(overlayShown)
                {
                    if(singleOverlay != null)
                        singleOverlay.setVisibility(View.GONE);
                    if(doubleOverlay != null)
                        doubleOverlay.setVisibility(View.VISIBLE);
                }
                else
                {
                    if(singleOverlay != null)
                        singleOverlay.setVisibility(View.VISIBLE);
                    if(doubleOverlay != null)
                        doubleOverlay.setVisibility(View.GONE);
                }
            }
        }
        
        /**
         * hasProgress is true only while progress < max, so reaching max hides both bars. Example:
         * setProgress(10, 3) shows "3 / 10" and keeps a bar visible, while setProgress(10, 10)
         * hides them.
         */
        public void setProgress(int max, int progress)
        {
            hasProgress = progress < max;
            
            if(singleProgressBar != null)
            {
                singleProgressBar.setMax(max);
                singleProgressBar.setProgress(progress);
            }
            
            if(doubleProgressBar != null)
            {
                doubleProgressBar.setMax(max);
                doubleProgressBar.setProgress(progress);
            }
            
            String progressText = progress + " / " + max;
            
            if(singleProgressText != null)
                singleProgressText.setText(progressText);
            
            if(doubleProgressText != null)
                doubleProgressText.setText(progressText);
            
            updateVisibility(isOverlayShown());
        }
    }

    public PdfThumbAdapter getReaderOverlay()
    {
        return readerOverlay;
    }
    
    /**
     * Sets the layout and returns its pager. A subclass that returns null makes onCreate finish
     * the activity.
     */
    protected ViewPager initViewPager()
    {
        setContentView(R.layout.pdf_reader_activity);
        return findViewById(R.id.pdfViewPager);
    }
    
    public int getPageDoubleThumbWidth()
    {
        return pageDoubleThumbWidth;
    }
    
    /**
     * Needs both the overlay and a current selection. The progress bar then moves to its overlay
     * position.
     */
    public void showOverlay()
    {
        if(readerOverlay != null && getRawPageIndexes() != null)
        {
            if(!overlayToggleEnabled)
                return;
            
            readerOverlay.showPages(getRawPageIndexes());
            
            if(progressOverlay != null)
                progressOverlay.updateVisibility(true);
        }
    }
    
    public Document getCurrentDocument()
    {
        return document;
    }
    
    public void showOverlayNow()
    {
        showOverlay();
    }
    
    public BookmarkStore getBookmarks()
    {
        return bookmarks;
    }
    
    /**
     * Sends one page view per activity instance, with the 1-based number of the first raw page. If
     * it fails, for example on a missing selection, analyticsSent stays false.
     */
    protected void trackPageView()
    {
        if(analyticsSent)
            return;
        
        try
        {
            int page = getRawPageIndexes()[0] + 1;
            
            BaseApp.getInstance().getAnalyticsTracker().trackPageView(getDocumentId(), getDocumentName(), page, "pdf");
            
            analyticsSent = true;
        }
        catch (Throwable t)
        {
        }
    }
    
    /**
     * Returns null when no media was loaded.
     */
    public List<BookmarkStore.Item> getBookmarksForPage(int pageIndex)
    {
        if(bookmarks == null)
            return null;
        else
            return bookmarks.getItemsForPage(pageIndex);
    }

    /**
     * Removes the bookmarks of the given entries of getPages(). In cloud mode it removes them by
     * index through CloudManager; locally it removes them for every index a page has, so both
     * halves of a double page. The onPagesDeleted hook and the overlay resync run in both modes,
     * except when local mode has no note store.
     */
    protected void deleteBookmarks(final int[] pageIndexes)
    {
        if(AppEnvironment.cloudEnabled)
        {
            for (int i = 0; i < pageIndexes.length; i++) 
            {
                CloudManager.getInstance().deleteBookmark(getDocumentId(), pageIndexes[i]);
            }
        }
        else
        {
            if(noteStore == null)
                return;
            
            for(int i = 0; i < pageIndexes.length; i++)
            {
                PdfPage pdfPage = getPages()[pageIndexes[i]];
                
                for(int z = 0; z < pdfPage.getPageIndexes().length; z++)
                    noteStore.removeBookmark(pdfPage.getPageIndexes()[z]);
            }
        }
        
        onPagesDeleted(pageIndexes);
        
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                if (readerOverlay != null)
                    readerOverlay.syncSelectedPages();
            }
        });
    }
    
    public int getPageThumbHeight()
    {
        return pageThumbHeight;
    }
    
    /**
     * Resize mode is used only when value is true, isKeyboardAdjustEnabled returns true and the
     * platform is Lollipop or later. In that mode the decor view's insets are saved in
     * lastWindowInsets and passed on unchanged. In every other case the window pans, and value
     * false also hides the keyboard.
     */
    public void setKeyboardAdjust(boolean value)
    {
        if(getWindow() != null)
        {
            if(value && isKeyboardAdjustEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
                ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() 
                {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) 
                    {
                        lastWindowInsets = windowInsets;
                        
                        return ViewCompat.onApplyWindowInsets(v, windowInsets);
                    }
                });
            }
            else
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                
                if(!value)
                {
                    try
                    {
                        hideKeyboard(getWindow().getDecorView());
                    }
                    catch (Exception e)
                    {                    	
                    }
                }
            }
        }
    }
    
    public int getPageThumbWidth()
    {
        return pageThumbWidth;
    }
    
    /**
     * False here, so setKeyboardAdjust always chooses pan mode unless a subclass returns true.
     */
    public boolean isKeyboardAdjustEnabled()
    {
        return false;
    }
    
    /**
     * Built once from the layout and shared by all items.
     */
    public PhotoDescriptionBuilder getPhotoDescription(BookmarkStore.Item item)
    {
        if(photoDescription == null)
            photoDescription = PhotoDescriptionBuilder.create(R.layout.pdf_photo_description).build();
        
        return photoDescription;
    }
    
    public PageLayoutManager getPageLayout()
    {
        return pageLayout;
    }
    
    public PageRenderer getPageRenderer()
    {
        return pageRenderer;
    }
    
    /**
     * Returns null when the list is missing or the index is past its end. The index must not be
     * negative.
     */
    public PageItem getPageAt(int index)
    {
        if(pageItems == null)
            return null;
        
        if(index >= pageItems.size())
            return null;
        
        return pageItems.get(index);
    }
    
    /**
     * Needs pageItems to be built; the adapter uses this for its count.
     */
    public int getPageCount()
    {
        return pageItems.size();
    }
    
    /**
     * Cloud mode asks by page id and local mode by the page's first index, which is how
     * AddBookmarkTask stores bookmarks.
     */
    protected boolean isBookmarked(PdfPage page)
    {
        if(AppEnvironment.cloudEnabled)
            return CloudManager.getInstance().isBookmarked(getDocumentId(), page.getPageId());
        
        if(noteStore == null)
            return false;
        
        return noteStore.hasBookmark(page.getPageIndexes()[0]);
    }

    /**
     * True only for a non-empty array in which every page is bookmarked. Any exception, such as an
     * index outside getPages(), gives false.
     */
    protected boolean areAllBookmarked(final int[] pageIndexes)
    {
        try
        {
            if(pageIndexes == null || pageIndexes.length < 1)
                return false;

            for (int i = 0; i < pageIndexes.length; i++)
            {
                if (!isBookmarked(getPages()[pageIndexes[i]]))
                    return false;
            }

            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Mirrors showOverlay: the progress bar moves back to its position for a hidden overlay.
     */
    public void hideOverlay()
    {
        if(readerOverlay != null)
        {
            if(!overlayToggleEnabled)
                return;
            
            readerOverlay.hideOverlay();
            
            if(progressOverlay != null)
                progressOverlay.updateVisibility(false);            
        }
    }
    
    public void hideOverlayNow()
    {
        hideOverlay();
    }
    
    /**
     * Only initialises NoteStoreManager; OpenDocumentTask opens the store itself.
     */
    protected void initBookmarkStore()
    {
        NoteStoreManager.init(getBaseContext());
    }
    
    /**
     * Acts only on a rendered document page and returns false for custom pages. It needs the
     * adapter to exist.
     */
    public boolean zoomOutCurrent()
    {
        if(pagerAdapter.currentPage != null && pagerAdapter.currentPage instanceof RenderedPage)
        {
            ((RenderedPage)pagerAdapter.currentPage).zoomOut();            
            return true;
        }
        
        return false;
    }
    
    public boolean zoomInCurrent()
    {
        if(pagerAdapter.currentPage != null && pagerAdapter.currentPage instanceof RenderedPage)
        {
            ((RenderedPage)pagerAdapter.currentPage).zoomIn();
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Starts the cut-out view in rectangle mode; startFreeCut passes true for a free shape.
     */
    @Override
    public boolean startRectCut()
    {
        return CutOutView.start(this, false);
    }

    @Override
    public boolean startFreeCut()
    {
        return CutOutView.start(this, true);
    }
    
    protected PdfThumbAdapter createReaderOverlay()
    {
        return new PdfThumbAdapter();
    }
    
    protected ProgressOverlay createProgressOverlay()
    {
        return new ProgressOverlay(R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
    }
    
    /**
     * Picks the page layout in this order: a layout file when that is enabled and available, else
     * the document's own layout when that is enabled and present, else none. It also stores the
     * result in the static field, which OpenDocumentTask assigns again.
     */
    protected PageLayoutManager createPageLayout(Document doc)
    {
        if(isLayoutFileEnabled())
        {
            PageLayoutBuilder layout = new PageLayoutBuilder(getRenderConfig(), doc);
            if(layout.isAvailable())
                pageLayout = new PageLayoutManager(layout);
            else if(isDocumentLayoutEnabled() && doc.hasPageLayout())
                pageLayout = new PageLayoutManager(doc);
            else
                pageLayout = null;
        }
        else if(isDocumentLayoutEnabled() && doc.hasPageLayout())
            pageLayout = new PageLayoutManager(doc);
        else
            pageLayout = null;
        
        return pageLayout;
    }
    
    public boolean isOverlayShown()
    {
        if(readerOverlay == null)
            return false;
        
        return readerOverlay.isOverlayVisible(); 
    }
    
    public boolean isPortrait()
    {
        return portrait;
    }
    
    /**
     * Reloads the adapter after pageItems changed, for example after removeItem. getItemPosition
     * lets each live page find its new position, and the selection saved by removeItem is restored
     * afterwards.
     */
    public void refreshPager()
    {
        if(pagerAdapter == null)
            return;
        
        pagerAdapter.finishUpdate(viewPager);
        pagerAdapter.notifyDataSetChanged();
        
        if(savedPageIndexes != null)
            goToLogicalPage(savedPageIndexes, false);
    }
    
    /**
     * Registered for evBookmarksUpdated in onResume. Returns false while the reader is inactive;
     * otherwise it returns true for any type, but only evBookmarksUpdated has an effect, a resync
     * of the overlay selection.
     */
    @Override
    public boolean onEvent(String type, Object o) 
    {
        if(!isReaderActive())
            return false;
        
        if (type.equals("evBookmarksUpdated")) 
        {
            if (readerOverlay != null)
                readerOverlay.syncSelectedPages();
        }
        
        return true;
    }
    
    /**
     * Empty hook. AddBookmarkTask calls it on its background thread, and ExportPagesTask calls it
     * from its constructor.
     */
    protected void onBookmarkAdded(Bookmark bookmark)
    {
        
    }
    
    /**
     * Hook called by deleteBookmarks after the removals, in cloud and local mode alike.
     */
    protected void onPagesDeleted(int[] pageIndexes)
    {
        
    }
    
    /*
     * callbacks and methods to modify parts of the reader flow
     */
    protected void onPageAttached(PageContent page, int pageViewPosition) { }
    /**
     * Returning true keeps the loading dialog from showing when the last entry is reached.
     */
    protected boolean isPageHandled(PageContent page) { return false; };
    protected void onPagerReady(boolean successful) { }
    
    /**
     * Opens the first item of a list that must not be empty, by its type. Video, external and URL
     * items return true even when opening failed, and report onItemHandled(item, false) only on
     * success. Article, HTML5 and page-link items report onItemHandled(item, true) after their
     * branch. Unknown types, and failed article or HTML5 launches, return false.
     */
    public boolean handleItemsOpen(List<BookmarkStore.Item> items)
    {
        BookmarkStore.Item item = items.get(0);

        if(item != null)
        {
            if(itemActionHelper == null)
                itemActionHelper = createItemActionHelper();
            
            if (item instanceof BookmarkStore.VideoItem)
            {
                if(((BookmarkStore.VideoItem) item).play(this, getText(StringResources.pdf_pick_video_player)))
                    itemActionHelper.onItemHandled(item, false);

                return true;
            }
            else if (item instanceof BookmarkStore.ArticleItem || item instanceof BookmarkStore.ArticleLinkItem)
            {
                // Articles need a configured article activity; without one the item is left
                // unhandled.
                if(PdfSettings.getInstance().articleActivityClass != null)
                {
                    // a link opens the article it names
                    BookmarkStore.Entry article = item instanceof BookmarkStore.ArticleLinkItem ? ((BookmarkStore.ArticleLinkItem) item).getArticle() : item;
                    if(article == null || !PdfArticleViewActivity.launchArticleActivity(this, article, bookmarks))
                        return false;
                }
                else
                {
                    return false;
                }
            }
            else if(item instanceof BookmarkStore.Html5Item)
            {
                if(!PdfHTML5Activity.launchHtml5Activity(this, (BookmarkStore.Html5Item)item, getBookmarks()))
                    return false;
            }
            else if(item instanceof BookmarkStore.ExternalItem)
            {
                if(((BookmarkStore.ExternalItem)item).open(this))
                    itemActionHelper.onItemHandled(item, false);
                
                return true;
            }
            else if(item instanceof BookmarkStore.PageLinkItem)
            {
                // A page link jumps within this reader without animation.
                goToLogicalPage(new int[] {((BookmarkStore.PageLinkItem)item).getPageIndex()}, false);
            }
            else if(item instanceof BookmarkStore.UrlItem)
            {
                try
                {
                    openUrl(((BookmarkStore.UrlItem)item).getUrl());
                    itemActionHelper.onItemHandled(item, false);
                }
                catch (Throwable t)
                {
                }

                return true;
            }
            else
            {
                return false;
            }
            
            itemActionHelper.onItemHandled(item, true);
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Offers the action to each item in order and stops at the first one the helper handles.
     */
    public boolean handleItemsAction(List<BookmarkStore.Item> items, String action)
    {
        if(itemActionHelper == null)
            itemActionHelper = createItemActionHelper();
        
        for(BookmarkStore.Item item : items)
        {
            if(itemActionHelper.handleAction(item, action))
                return true;
        }
        
        return false;
    }
    
    public ItemActionHelper createItemActionHelper()
    {
        return new DefaultItemActionHelper(this);
    }
    
    /**
     * Launches the first HTML5 item linked to any shown raw page, scanning the pages in order.
     * loadPageContent calls it on every page selection, so such a page opens its HTML5 activity
     * each time it becomes current. Returns the launch result, or false when no such item exists.
     */
    protected boolean loadHtml5Item(RenderedPage page, int pos, int[] rawPages, int[] logicalPages, int[] pageNumbers)
    {
        for(int i = 0; i < rawPages.length; i++)
        {            
            List<BookmarkStore.Item> items = page.getLinkItems(rawPages[i]);
            if(items != null)
            {
                for(int z = 0; z < items.size(); z++)
                {
                    BookmarkStore.Item linkItem = items.get(z);
                    
                    if(linkItem instanceof BookmarkStore.Html5Item)
                        return PdfHTML5Activity.launchHtml5Activity(this, (BookmarkStore.Html5Item)linkItem, getBookmarks());
                }
            }
        }
        
        return false;
    }

    /**
     * Click targets named in the layout, each mapped to a reader action.
     */
    public void layoutCloseReader(View v)
    {
        closeReader();
    }

    public void layoutHideOverlay(View v)
    {
        hideOverlay();
    }

    public void layoutOverlayBack(View v)
    {
        if(readerOverlay != null)
            readerOverlay.toggleOverlay();
    }

    public void layoutShowOverlay(View v)
    {
        showOverlay();
    }

    protected boolean isPortraitOrientation()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
   
    /**
     * The default tap handlers return false for every input.
     */
    public boolean onPageTapped(int regionClicked) 
    {
        return false;
    }

    public boolean onPdfViewDoubleTap(PdfView pdfView) 
    {
        return false;
    }

    public boolean onPdfViewClick(PdfView pdfView) 
    {
        return false;
    }

    
    /* 
     * Called when a rendered page becomes the current page
     */
    protected void onPageLoaded(RenderedPage page, int pos, int[] rawPages, int[] logicalPages, int[] pageNumbers) 
    {
        
    }

    /**
     * Empty drawing hook for an item's frame on the page canvas.
     */
    public void drawPageOverlay(Canvas canvas, BookmarkStore.Item item, RectF frame, float scale)
    {
        
    }
    
    /**
     * Hook run from onCreate after the pager and the progress overlay exist and before the
     * document is loaded.
     */
    protected void onViewCreated(Bundle savedState)
    {
        
    }

    /**
     * Hook run from onCreate before the sizes and the layout are set up.
     */
    protected void onPreCreate(Bundle savedState)
    {
        
    }

    /**
     * Returns the fragment for a custom entry; null here.
     */
    protected PageContent createPageFragment(int pagePos, PageItem item) 
    {
        return null;
    }

    
    /*
     * Activity handling
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Page-select results are consumed by the overlay; all other results go to the base class.
        if(readerOverlay != null && readerOverlay.onPageSelectResult(requestCode, resultCode, data))
            return;
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The back key closes the overlay first, then lets the current page handle it, and only
        // then closes the reader.
        if(overlayToggleEnabled && isOverlayShown() && readerOverlay != null)
        {
            if(readerOverlay != null)
                readerOverlay.toggleOverlay();
            
            return;
        }
        
        if(pagerAdapter != null && pagerAdapter.currentPage != null && pagerAdapter.currentPage.handleBackPressed())
            return;

        closeReader();
    }

    /**
     * Final, so subclasses hook in through onPreCreate and onViewCreated. The order matters: the
     * reuse check comes before loading, and the sizes are read before the pager exists.
     * setupDocument runs at once only when a matching document survived; otherwise it runs after
     * OpenDocumentTask.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        instance = this;
        
        // The document and the other statics outlive the activity. They are reused only when the
        // path matches this intent's document; otherwise closeDocument closes the document and
        // clears them, and this reader opens its own.
        if(document != null)
        {
            if(document.getPath() == null || !document.getPath().equals(getDocumentPath()))
            {
                closeDocument();
            }
        }

        // Restoring waits for setupDocument, which replays the parked bundle.
        initialized = false;
        savedState = null;
        
        onPreCreate(savedInstanceState);
        
        pageDoubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
        pageThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
        pageThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
        bookmarkPageWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
        bookmarkPageDoubleWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
        bookmarkPageHeight = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
        
        singlePageThumbMinWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
        
        // Example: width 100, height 140 and a minimum of 150 give height 140*150/100 = 210, width
        // 150 and double width 300.
        if(singlePageThumbMinWidth > pageThumbWidth)
        {
            pageThumbHeight = pageThumbHeight*singlePageThumbMinWidth/pageThumbWidth; // Ratio adjust
            pageThumbWidth = singlePageThumbMinWidth;
            pageDoubleThumbWidth = pageThumbWidth << 1;
        }
        if(singlePageThumbMinWidth > bookmarkPageWidth)
        {
            bookmarkPageHeight = bookmarkPageHeight*singlePageThumbMinWidth/bookmarkPageWidth;
            bookmarkPageWidth = singlePageThumbMinWidth;
            bookmarkPageDoubleWidth = bookmarkPageWidth << 1;
        }
        
        overlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
        
        viewPager = initViewPager();
        
        if(viewPager == null)
        {
            finish();
            return;
        }
        
        // The pager saves no state of its own; the page is restored from the activity's bundle
        // keys instead.
        viewPager.setSaveEnabled(false);
        
        portrait = isPortraitOrientation();
                
        progressOverlay = createProgressOverlay();
        // Without PPD the progress views are hidden from the start.
        if(!isPpdEnabled())
            progressOverlay.reset();
        
        if(getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        onViewCreated(savedInstanceState);
        
        // A missing file finishes the activity. Otherwise document is still null here, so
        // setupDocument waits for the task.
        if(document == null)
        {
            if(!loadDocumentAsync())
            {
                finish();
                return;
            }            
        }
        
        if(document != null)
            setupDocument(true, savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // While an open task is pending, instance and the registry are left alone: a reader turned
        // with the device opens the file again in its new instance, and the task closes its own.
        if(openTask == null)
        {
            instance = null;
            
            try
            {
                if(document == null)
                {
                    // With no document and no open registry sessions, the process is ended
                    // outright.
                    if(!InteractiveRegistry.getInstance().hasOpenSessions())
                        System.exit(0);
                }
                else
                {
                    // While a document is still held, the registry is reset with null arguments.
                    InteractiveRegistry.getInstance().reset(
                            null,
                            null);
                }
            }
            catch (Throwable t)
            {
            }
        }
        
        try
        {
            // Gallery bitmaps are freed in every case, and failures are ignored.
            GalleryRect current = GalleryRect.getCurrent();
            
            if(current != null)
                current.recycleBitmaps();
        }
        catch(Throwable t)
        {
        }
    }


    @Override
    // savedState is handled when pager is ready
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Before setupDocument the bundle is only parked, because goToLogicalPage needs pageItems;
        // setupDocument calls this method again with it.
        if(initialized == false)
        {
            savedState = savedInstanceState;
            return;
        }

        int[] logicalPageIdx = savedInstanceState.getIntArray("logicalPageIdx");
        if (logicalPageIdx != null)
            goToLogicalPage(logicalPageIdx, false);

        if (savedInstanceState.getBoolean("isOverlayShown", false))
            showOverlay();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        EventBus.register("evBookmarksUpdated", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys are read back by onRestoreInstanceState and by the PageAdapter constructor.
        outState.putIntArray("logicalPageIdx", getLogicalPageIndexes());
        outState.putBoolean("isOverlayShown", isOverlayShown());
        if (pagerAdapter != null)
            outState.putInt("viewPageIdx", pagerAdapter.currentPosition);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Listening and the download start again on each start; onStop unregisters the receiver.
        if(isPpdEnabled())
        {
            ppdReceiver = PdfPPDService.registerListener(this, getPpdKey(), this);
            PdfPPDService.startDownload(this, getPpdKey(), getPpdSource(), getPpdUrl(), getPpdOptions(), true);
        }
        
        if(progressOverlay != null)
            progressOverlay.updateVisibility(isOverlayShown());
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();

            if(ppdReceiver != null)
            {
                unregisterReceiver(ppdReceiver);
                ppdReceiver = null;
            }
        }
        catch(Throwable t)
        {
        }
    }

    public void onDocumentReady()
    {

    }
    
    /**
     * PPD callback with the validity of every page, which a split document stores. The progress
     * counts up to the highest valid page, not the number of valid pages, and is at least 1:
     * {true,true,false,true,false} gives 4 / 5.
     */
    @Override
    public void onPagesRendered(int first, int last, final boolean[] validPages) 
    {
        if(document != null && document instanceof SplitPdfDocument)
            ((SplitPdfDocument)document).setValidPages(validPages);
        
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                int doneCount = 1;
                for(int i = 0; i < validPages.length; i++)
                {
                    if(validPages[i])
                        doneCount = i+1;
                }
                
                if(progressOverlay != null)
                    progressOverlay.setProgress(validPages.length, doneCount);

                // A visible overlay redraws so newly available thumbnails appear.
                if(isOverlayShown() && readerOverlay != null)
                    readerOverlay.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Builds the pager for the current document. onCreate calls it for a reused document and
     * OpenDocumentTask calls it otherwise. A failed open finishes the activity.
     */
    protected void setupDocument(boolean successful, Bundle savedInstanceState)
    {
        if(!successful)
        {
            finish();
            return;
        }
        
        // Portrait shows one page per entry; landscape may pair pages into spreads.
        if(portrait)
            pageItems = buildSinglePageItems(document);
        else
            pageItems = buildPageItems(document);
                
        // The renderer is made once per process and resumed for each reader.
        if(pageRenderer == null)
            pageRenderer = new PageRenderer(getRenderConfig(), getCacheBudget(), getPageCacheSize());
        
        PdfView.resetState();
        
        pagerAdapter = new PageAdapter(savedInstanceState);
        viewPager.setAdapter(pagerAdapter);
        
        readerOverlay = createReaderOverlay();
        
        pageRenderer.resume();
        
        // The start page comes from a logical index extra first, then from a raw index extra, else
        // it is raw page 0.
        if (getIntent() != null)
        {
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
            {
                goToLogicalPage(new int[] { getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0) }, false);
            }
            else if(getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
            {
                goToRawPage(new int[] { getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0) }, false);
            }
            else
            {
                goToRawPage(new int[] { 0 }, false);
            }
            
            trackPageView();
        }
        
        // From here on, onRestoreInstanceState acts at once. A bundle parked earlier is replayed
        // now and can override the start page.
        initialized = true;

        if(savedState != null)
        {
            onRestoreInstanceState(savedState);
            savedState = null;
        }

        if(readerOverlay != null)
            readerOverlay.syncSelectedPages();

        // A second resync one second later; exceptions in it are ignored.
        viewPager.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    readerOverlay.syncSelectedPages();
                } 
                catch (Throwable t)
                {

                }
            }
        }, 1000);
        
        onPagerReady(successful);
    }

    public void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    
    /**
     * A directory with a PPD url is opened as a SplitPdfDocument whose page files arrive by
     * download, and that download is started here. Anything else is opened as a PDFCore file with
     * the configured memory limit. Returns null when opening fails.
     */
    protected Document openDocument(File file)
    {
        if(file.isDirectory() && getPpdUrl() != null)
        {
            Document pdf = new SplitPdfDocument(file);
            
            if (!pdf.open())
                return null;
            
            PdfPPDService.startDownload(this, getPpdKey(), getPpdSource(), getPpdUrl(), getPpdOptions(), true);
                
            return pdf;
        }
        
        Document pdf = new PDFCore(file.getAbsolutePath(), PdfSettings.pdfCoreMemoryMb);

        if (!pdf.open())
            return null;

        return pdf;
    }

    /**
     * Opens the file off the UI thread and prepares media, notes and the layout. onPostExecute
     * publishes the document to the static field and runs setupDocument.
     */
    public class OpenDocumentTask extends AsyncTask<File, Void, Boolean>
    {
        /**
         * Held in the task until onPostExecute, so a task whose activity is gone never sets the
         * static field.
         */
        Document document = null;

        @Override
        protected Boolean doInBackground(File... files)
        {
            try
            {
                File f = files[0];

                document = openDocument(f);
                
                if(document == null)
                    return false;
                
                if (isMediaEnabled())
                {
                    MediaLoader.prepare(document.getDirectory().getParentFile());
                    bookmarks = MediaLoader.load(document.getDirectory());
                }
                
                if(!AppEnvironment.cloudEnabled)
                {
                    // A persistent store is opened only when none exists and a notes id is given.
                    // Every other case, including an existing store, gets a new MemoryNoteStore.
                    if(noteStore == null && getNotesId() != null)
                    {
                        initBookmarkStore();
                        noteStore = NoteStoreManager.getInstance().openStore(getNotesId());
                    }   
                    else
                    {
                        noteStore = new MemoryNoteStore();
                    }
                }
                
                pageLayout = createPageLayout(document);
                
                return true;
            }
            catch (Throwable t)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean successful)
        {
            // A reader destroyed meanwhile (e.g. by a turn of the device, whose new reader opens
            // the file with a task of its own) closes its document instead of publishing it.
            if(isDestroyed())
            {
                if(document != null)
                    document.close(false);
                return;
            }
            
            if(successful)
            {
                PdfReaderActivity.document = document;
            }
            else
            {
                // On failure the shared state is dropped, and setupDocument then finishes the
                // activity.
                PdfReaderActivity.noteStore = null;
                PdfReaderActivity.document = null;
                PdfReaderActivity.bookmarks = null;
            }
            
            setupDocument(successful, null);
            
            // Clearing openTask after setupDocument lets a later onDestroy release the instance
            // again.
            openTask = null;
        }
    }
    
    /**
     * Returns false when the path is missing or the file does not exist, which makes onCreate
     * finish. Otherwise it starts the task and runs the onDocumentLoading hook.
     */
    protected boolean loadDocumentAsync()
    {
        try
        {
            File f = new File(getDocumentPath());

            if(!f.exists())
                return false;

            openTask = new OpenDocumentTask();
            openTask.execute(f);
            
            onDocumentLoading();

            return true;
        }
        catch(Throwable t)
        {
            return false;
        }
    }
    
    protected void onDocumentLoading()
    {
        
    }
    
    /**
     * Pairs pages into spreads. In single-page mode every page stands alone. Otherwise double
     * pages, the first page and the last page stand alone, and any other page is paired with the
     * next one when that page is pairable, which skips it. Example with six plain pairable pages:
     * [0], [1,2], [3,4], [5].
     */
    protected List<PageItem> buildPageItems(Document document)
    {
        PageItem item;
        List<PageItem> items = new ArrayList<PageItem>();
        int startIndex = 0;
        int count = document.getPageCount();
        for(int i = 0; i < count; i++)
        {
            PdfPage page = document.getPage(i);
            
            if(isSinglePageMode())
            {
                items.add(item = new PageItem(page, startIndex));
            }
            else if(page.isDoublePage() || i == 0 || i == (count - 1) || i >= (count - 1)) // Spreads - always hardcoded on double 
            {
                items.add(item = new PageItem(page, startIndex));
            }
            else
            {
                // Page i+1 exists here, because the last index always takes the branch above.
                PdfPage nextPage = document.getPage(i+1);// next page 
                
                if(nextPage.isPairable())
                {
                    items.add(item = new PageItem(page, nextPage, startIndex));
                    i++;// skip
                }
                else
                    items.add(item = new PageItem(page, startIndex));
            }
            
            // Each item's start index follows on from the previous item.
            startIndex = item.getNextStartIndex(); 
        }
        
        return items;
    }
    
    public PdfPage[] getPages()
    {
        return document.getPages();
    }
    
    /**
     * One entry per page, used in portrait.
     */
    protected List<PageItem> buildSinglePageItems(Document document)
    {
        List<PageItem> items = new ArrayList<PageItem>();
        int startIndex = 0;
        int count = document.getPageCount();
        for(int i = 0; i < count; i++)
        {
            PageItem item;
            PdfPage page = document.getPage(i);
            
            items.add(item = new PageItem(page, startIndex));
            
            startIndex = item.getNextStartIndex(); 
        }
        
        return items;
    }
    
    /**
     * Returns null before the pager has chosen a position, or when the list has shrunk below the
     * stored position.
     */
    public PageItem getCurrentPage()
    {
        if(pagerAdapter != null && pagerAdapter.currentPosition >= 0 && pagerAdapter.currentPosition < pageItems.size())
            return pageItems.get(pagerAdapter.currentPosition);
        else
            return null;
    }
    
    public WindowInsetsCompat getLastWindowInsets()
    {
        return lastWindowInsets;
    }
    
    /**
     * Feeds pageItems to the pager. currentPage and currentPosition follow the primary item, and
     * currentPosition starts from the saved viewPageIdx.
     */
    protected class PageAdapter extends FragmentStatePagerAdapter
    {
        PageContent currentPage;
        
        int currentPosition = -1;
        
        public PageAdapter(Bundle savedInstanceState) 
        {
            super(getSupportFragmentManager());
            
            if(savedInstanceState != null && savedInstanceState.containsKey("viewPageIdx"))
                currentPosition = savedInstanceState.getInt("viewPageIdx");
        }
        
        @Override
        public int getCount() 
        {
            return getPageCount();
        }
        
        /**
         * Lets each live page find its entry in the current list after refreshPager, so pages for
         * removed entries are dropped.
         */
        @Override
        public int getItemPosition(Object object)
        {
            if(object instanceof PageContent)
                return ((PageContent)object).getItemPosition(pageItems);
            else
                return POSITION_NONE;
        }
        
        /**
         * The pager calls this repeatedly for the same item, so the work runs only when the
         * position changed. The selection arrays are stored first, because loadPageContent reads
         * them. When a restored viewPageIdx equals the first primary position, that first call
         * does not count as a change.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            
            boolean selected = currentPosition != position;
            
            currentPosition = position;
            final PageContent previousPage = currentPage;
            currentPage = (PageContent)object;
            
            if(object instanceof RenderedPage)
            {
                RenderedPage page = (RenderedPage)object;
                
                if(page.getPageItem() != null)
                {
                    selectedRawPages = page.getPageItem().getRawPageIndexes();
                    selectedLogicalPages = page.getPageItem().getLogicalPageIndexes();        
                    selectedPageNumbers = page.getPageItem().getPageNumbers();
                }
                
                if(selected)
                    loadPageContent(page, position, getRawPageIndexes(), getLogicalPageIndexes(), getPageNumbers());
            }
            else
            {
                if(currentPage.getItem() != null)
                {
                    selectedRawPages = currentPage.getItem().getRawPageIndexes();
                    selectedLogicalPages = currentPage.getItem().getLogicalPageIndexes();        
                    selectedPageNumbers = currentPage.getItem().getPageNumbers();
                }
                
                if(selected)
                    onPageSelected(currentPage, position);
            }
            
            if(selected)
            {
                // The previous page is told it was left before the new page is told it was
                // entered.
                if(previousPage != null)
                    previousPage.onPageLeft(currentPage);
                
                if(currentPage != null)
                    currentPage.onPageEntered(previousPage);
                
                // show the loading indicator once the last page is reached
                if(position >= (getCount()-1))
                    showLoadingIfNeeded(currentPage);
                
            }

        }

        /**
         * Custom entries get a subclass fragment; all others get a RenderedPage for the position.
         */
        @Override
        public Fragment getItem(int position)
        {
            PageItem page = pageItems.get(position);
            
            if(page.isCustomPage())
            {
                return createPageFragment(position, page);
            }
            else
            {
                return createDocumentPage(position);
            }
        }
    }
    
    protected RenderedPage createDocumentPage(int position)
    {
        return RenderedPage.newInstance(position);
    }
    
    /**
     * After the delay, the current page schedules a render with the same delay again. Failures,
     * such as no current page yet, are ignored.
     */
    public void scheduleScrollTo(final int delay) 
    {
        if(viewPager != null)
        {
            viewPager.postDelayed(new Runnable() 
            {
                @Override
                public void run()
                {
                    try
                    {
                        pagerAdapter.currentPage.scheduleRender(delay);
                    }
                    catch(Throwable t)
                    {        
                    }
                }
            }, delay);
        }
    }
    
    /**
     * Logical indexes shown before the last removeItem; refreshPager jumps back to them.
     */
    int[] savedPageIndexes;
    /**
     * Removes an entry without telling the pager; refreshPager has to follow, since a ViewPager
     * expects notifyDataSetChanged after its data changes.
     */
    public void removeItem(PageItem item)
    {
        savedPageIndexes = getLogicalPageIndexes();
        
        pageItems.remove(item);
    }

    /**
     * Closes the document and drops it with its media, notes and page layout, without finishing.
     */
    protected void closeDocument()
    {
        // The shared renderer stays; only document-related state is dropped.
        if(document != null)
            document.close(false);
        
        document = null;
        bookmarks = null;
        noteStore = null;
        pageLayout = null;
    }

    /**
     * Closes the document and, in cloud mode, saves the last raw page and syncs. Then it finishes.
     * Errors are printed and do not stop the clearing of document and bookmarks or the finish, and
     * pageLayout stays set.
     */
    @Override
    public void closeReader()
    {
        try
        {
            if(document != null)
                document.close(false);
            
            noteStore = null;
            
            if(AppEnvironment.cloudEnabled)
            {
                CloudManager.getInstance().setLastPage(getDocumentId(), getRawPageIndexes()[0]);
                CloudManager.getInstance().sync();
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
        
        document = null;
        bookmarks = null;
        
        finish();
    }

    /**
     * The drawable drawn into a bitmap of its own size; the reader's art is drawable XML, which
     * BitmapFactory cannot decode.
     */
    private Bitmap bitmapOf(int drawableId)
    {
        Drawable d = ContextCompat.getDrawable(this, drawableId);
        // Drawables without an intrinsic size report -1, and createBitmap needs positive sizes, so
        // each side is at least 1 pixel.
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(c);
        return b;
    }

}
