/*
 * Auto-download action that picks the documents to fetch, prefetches their thumbnails and builds
 * the notifications shown during and after the download. onPreRun fills pendingIssues from the
 * given document ids, then from the latest document of each given profile id. If the list is still
 * empty, it falls back to the default region's latest document, then to the content's first
 * document. queueIssue replaces each document with the selected region's issue from the same day
 * and drops finished downloads. getDocuments marks the queued documents for auto download and
 * returns them. Both notification builders take their date from the first queued document and
 * return null when nothing is queued.
 */
package com.obnomex.epaper.service;

import androidx.core.app.NotificationCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbnailListener;
import com.obnomex.util.thumbs.ThumbnailLoader;
import com.obnomex.util.thumbs.ThumbnailRequest;

import de.oblelia.epaper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutoDownloadAction extends AutoDownloadService.Action implements ThumbnailListener {
    /**
     * Filled by onPreRun and read by getDocuments and both notification builders, so those depend
     * on onPreRun having run first.
     */
    private List<Document> pendingIssues;
    private int[] issueIds, regionIds;
    /**
     * Per-instance formatter for the date in the notification text, using the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public AutoDownloadAction(int[] issueIds, int[] regionIds) {
        super("RZAutoDownloadAction", true);
        this.issueIds = issueIds;
        this.regionIds = regionIds;
        pendingIssues = new ArrayList();

    }

    // add only if not downloaded yet
    private void queueIssue(Document i) {
        if (i == null)
            return;
        // Returns the document itself when it belongs to the selected region, otherwise the
        // selected region's document from the same day; on null the given document is kept.
        Document matchingIssue = BaseApp.getInstance().getRegionManager().findMatchingIssue(i);
        if (matchingIssue != null) {
            i = matchingIssue;
        }
        ZipDownload download = App.get().getDownload(i);
        // DONE downloads are skipped. There is no duplicate check, so an issue reached both
        // by id and by region is queued twice.
        if (download == null || download.getState() != ZipDownload.DONE) {
            pendingIssues.add(i);
        }
    }

    @Override
    public boolean onThumbnailLoaded(ThumbnailRequest request) {
        // Nothing is done with a loaded thumbnail; every request answers true.
        return true;
    }

    @Override
    public void onPreRun(AppState state) {
        // Cleared so a repeated run does not carry documents over from the previous one.
        pendingIssues.clear();

        if (issueIds != null) {
            for (int id : issueIds) {
                // Ids not found in the current content are skipped without notice.
                Document i = state.getContent().getDocument(id);
                if (i != null) {
                    queueIssue(i);
                }
            }
        }

        if (regionIds != null) {
            for (int id : regionIds) {
                Profile r = state.getContent().getProfile(id);
                if (r != null && r.getLatestDocument() != null) {
                    queueIssue(r.getLatestDocument());
                }
            }
        }

        // The fallbacks run only when the id lists queued nothing, which includes the case where
        // every match was already downloaded.
        if (pendingIssues.size() == 0 && BaseApp.getInstance().getRegionManager() != null) {
            // fallback to standard region if no matching ids was found
            Profile region = BaseApp.getInstance().getRegionManager().getDefaultRegion();
            if (region != null) {
                queueIssue(region.getLatestDocument());
            }
        }

        // Last resort. If this document is already downloaded too, the list stays empty,
        // getDocuments returns an empty array and no notification is built.
        if (pendingIssues.size() == 0 && state.getContent().getDocuments() != null && state.getContent().getDocuments().size() > 0) {
            // otherwise take the first issue
            queueIssue(state.getContent().getDocuments().get(0));
        }

        for (Document i : pendingIssues) {
            // download thumbnails
            ThumbnailLoader.getInstance().load(i.getThumbnailUrl(true), i.getThumbnailKey(), this);
            ThumbnailLoader.getInstance().load(i.getThumbnailUrl(false), i.getThumbnailKey(), this);
        }

    }


    @Override
    public NotificationCompat.Builder createActionNotification(boolean success) {
        if (pendingIssues.size() == 0)
            return null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get(), BaseApp.getInstance().getNotificationChannelId());
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentTitle(App.get().getString(R.string.app_name));
        // success chooses the success or failure string; both take the first queued document's
        // date as their argument, even when more documents were queued.
        String msg = App.get().getString(success ? R.string.autoDownloadNotifyDownloadSuccess : R.string.autoDownloadNotifyDownloadFailed, dateFormat.format(pendingIssues.get(0).getDate()));
        builder.setTicker(msg);
        builder.setContentText(msg);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        builder.setContentIntent(App.get().createContentIntent(null));

        return builder;
    }

    @Override
    public NotificationCompat.Builder createProgressNotification() {
        if (pendingIssues.size() == 0)
            return null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get(), BaseApp.getInstance().getNotificationChannelId());
        // Uses the platform's download icon, while the finished notification uses the app's own
        // status icon.
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setContentTitle(App.get().getString(R.string.app_name));
        String msg = App.get().getString(R.string.autoDownloadNotifyDownloading, dateFormat.format(pendingIssues.get(0).getDate()));
        builder.setTicker(msg);
        builder.setContentText(msg);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        builder.setContentIntent(App.get().createContentIntent(null));

        return builder;
    }

    @Override
    public Document[] getDocuments(AppState state) {
        if (pendingIssues != null && pendingIssues.size() > 0) {
            for (Document i : pendingIssues) {
                // Marking happens in this getter, so each call marks the queued documents again.
                // An empty list gives an empty array.
                App.get().markForAutoDownload(i);
            }
            return pendingIssues.toArray(new Document[pendingIssues.size()]);
        } else {
            return new Document[]{};
        }
    }
}
