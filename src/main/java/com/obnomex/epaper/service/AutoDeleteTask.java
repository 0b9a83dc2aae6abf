/*
 * Picks which downloaded documents the auto-delete policy should remove and decides when a cleanup
 * pass is due. A preference counter counts calls from finished downloads and signals a pass on the
 * tenth. getExpiredDocuments walks all documents in comparator order. A finished download counts
 * as expired when its date, or else any of its PDF files' modification time, falls before today
 * minus the retention days, unless the app excludes that document.
 */
package com.obnomex.epaper.service;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AutoDeletePolicy;
import com.obnomex.p4p.model.Document;
import com.obnomex.util.download.zip.ZipDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AutoDeleteTask extends AutoDeletePolicy {

    // counts finished downloads, returns true on the 10th one
    public static boolean shouldRunAutoDelete(ZipDownload zipDownload) {
        int autoDeleteCounter = App.getPrefs().getInt("prefAutoDeleteIssueDownloaded", 0);
        autoDeleteCounter++;

        // The counter stops at 10. The tenth call saves 10 and returns true; later calls compute
        // 11, write nothing and return false. So the pass is signalled once, until something
        // resets the preference.
        if (autoDeleteCounter == 10) {
            App.getPrefsEditor().putInt("prefAutoDeleteIssueDownloaded", autoDeleteCounter).commit();
            return true;
        } else if (autoDeleteCounter < 10)
            App.getPrefsEditor().putInt("prefAutoDeleteIssueDownloaded", autoDeleteCounter).commit();
        return false;
    }

    @Override
    protected List<Document> getExpiredDocuments(Date today, int retentionDays) {
        List<Document> issues = new ArrayList<Document>(App.get().getIssueManager().getDocuments());
        Collections.sort(issues, Document.COMPARATOR);

        List<Document> expired = new ArrayList<Document>();
        RegionManager rm = BaseApp.getInstance().getRegionManager();
        Calendar c = Calendar.getInstance();
        c.setTime(today);


        // For example, today with 7 retention days gives a cutoff seven days earlier at the same
        // time of day. Because the test uses before(), a date exactly at the cutoff is not
        // expired.
        c.add(Calendar.DAY_OF_MONTH, -retentionDays);
        Date expiredTimeLine = c.getTime();

        for (Document i : issues) {
            ZipDownload download = App.get().getDownload(i);
            // Only finished downloads are considered; documents in any other state are kept
            // whatever their age.
            if (download.getState() == ZipDownload.DONE) {

                // check by date
                if (i.getDate() != null && i.getDate().before(expiredTimeLine)) {
                    if (!BaseApp.getInstance().isExcludedFromAutoDelete(i))
                        expired.add(i);
                    // A document past the date cutoff is decided here, as expired or excluded, so
                    // its files are not checked.
                    continue;
                }

                // check by modification date
                File[] pdfs = download.listFiles(String.valueOf(i.getId()), "pdf");
                // Each old PDF adds the document again, so a document with two old files appears
                // twice in the result.
                for (File f : pdfs) {
                    if (new Date(f.lastModified()).before(expiredTimeLine)) {
                        if (!BaseApp.getInstance().isExcludedFromAutoDelete(i)) {
                            // must be deleted
                            expired.add(i);
                        }
                    }
                }
            }

        }
        return expired;
    }
}
