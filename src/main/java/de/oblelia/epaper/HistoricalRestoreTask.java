/*
 * Fetches historical issues from the restore endpoint in the background and merges any new
 * documents into the issue manager on the UI thread. The constructor picks the mode: a non-null
 * issue selects a single fetch by document id, and otherwise a range fetch by place ids and dates
 * runs. doInBackground returns at most one usable response. onPostExecute adds only documents that
 * are missing from profiles the store already knows. It then posts "evHistoricalRestoreFinished"
 * so a listener can retry the request that needed the restore.
 */
package de.oblelia.epaper;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ApiResponse;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.IssueManager;
import com.obnomex.p4p.model.Profile;
import com.obnomex.p4p.tmgs.ArticleEntry;
import com.obnomex.util.RequestHelper;

import okhttp3.OkHttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HistoricalRestoreTask extends AsyncTask<Void, Void, List<ApiResponse>> {
    /**
     * Starts empty, so a null collection in range mode leads to a request with no place filter.
     */
    private List<Integer> placeIds = new ArrayList<>();
    private Date dateFrom, dateTo;
    private ArticleEntry issue;

    public HistoricalRestoreTask(ArticleEntry issue) {
        this.issue = issue;
    }

    /**
     * Leaves issue null, which makes doInBackground take the range path.
     */
    public HistoricalRestoreTask(Collection<Integer> placeIds, Date dateFrom, Date dateTo) {
        if(placeIds != null)
            this.placeIds.addAll(placeIds);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    /**
     * Builds baseUrl?appid=…&document_ids=id&getAll=1 and returns the parsed body on success. It
     * returns null when there is no restore URL, the id is -1, the response fails, or anything
     * throws.
     */
    private ApiResponse fetchIssueById(int id) {
        final String baseUrl = BaseApp.getInstance().getRestoreUrl();
        if(baseUrl == null)
            return null;
        try {
            final String url = baseUrl + "?appid=" + App.get().getAppState().getConfig().getAppId();

            // -1 stands for no document id, so no request is sent.
            if(id == -1)
                return null;

            String url_ex = url;
            url_ex += "&document_ids="+id;
            url_ex += "&getAll=1";
            // A derived builder gives only this request the 180-second read timeout and leaves the
            // shared client's settings unchanged.
            final OkHttpClient.Builder req = RequestHelper.getClient().newBuilder();
            req.readTimeout(180, TimeUnit.SECONDS);

            RequestHelper.Response<String> r = RequestHelper.get(req.build(), url_ex);

            if(r.isSuccessful())
                return ApiResponse.parse(r.getBody());
        }catch (Throwable ignored){
        }
        return null;
    }
    /**
     * Place ids choose the parameter: [3, 7] gives "&pdf_place_ids=3,7", [3] gives
     * "&pdf_place_id=3", and null or empty adds nothing.
     */
    private ApiResponse fetchIssuesInRange(List<Integer> placeIds, Date dateFrom, Date dateTo){
        final String baseUrl = BaseApp.getInstance().getRestoreUrl();
        if(baseUrl == null)
            return null;
        try {
            String url = baseUrl + "?appid=" + App.get().getAppState().getConfig().getAppId();
            if(placeIds != null && placeIds.size() > 1)
                url += "&pdf_place_ids=" + TextUtils.join(",", placeIds);
            else if(placeIds != null && placeIds.size() > 0)
                url += "&pdf_place_id=" + placeIds.get(0);

            // Dates are sent only when both are present; if either is null the request asks for
            // everything with getAll=1 alone.
            if(dateFrom != null && dateTo != null){
                // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale is.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                url += "&getAll=1&date_start=" + sdf.format(dateFrom) + "&date_end=" + sdf.format(dateTo);
            }else
                url += "&getAll=1";
            final OkHttpClient.Builder req = RequestHelper.getClient().newBuilder();
            req.readTimeout(180, TimeUnit.SECONDS);
            RequestHelper.Response<String> r = RequestHelper.get(req.build(), url);
            if(r.isSuccessful())
                return ApiResponse.parse(r.getBody());
        }catch (Throwable ignored){
        }
        return null;
    }

    @Override
    protected List<ApiResponse> doInBackground(Void... voids) {
        // An empty list means the fetch returned null or the response reported an error;
        // onPostExecute then posts false.
        List<ApiResponse> result = new ArrayList<>();
        ApiResponse response;
        if(issue != null){
            response = fetchIssueById(issue.getDocumentId());
            if(response != null && !response.hasError()){
                result.add(response);
            }
        }else{
            response = fetchIssuesInRange(placeIds, dateFrom, dateTo);
            if(response != null && !response.hasError())
                result.add(response);
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<ApiResponse> result) {
        super.onPostExecute(result);
        boolean success = false;
        boolean restoredOurRequest = false;
        // Profiles in the response that the store does not already hold are skipped, so their
        // documents are never added.
        if(result != null && result.size() > 0 && App.get().getIssueManager() != null) {
            IssueManager store = App.get().getIssueManager();
            IssueManager issues = App.get().getIssueManager();
            if(store != null && issues != null){
                Profile existingProfile;
                for(ApiResponse response: result){
                    for(Profile prof: response.getContent().getProfiles()){
                        existingProfile = store.getProfile(prof.getId());
                        if(existingProfile != null){
                            for(Document doc: prof.getDocuments()){
                                // Documents the profile already has are skipped, so repeating a
                                // restore adds nothing and leaves success false.
                                if(existingProfile.findDocument(doc.getId()) == null){
                                    // Marks the request as restored only in by-id mode, and only
                                    // when the requested document id was actually added.
                                    if(issue != null && doc.getId() == issue.getDocumentId())
                                        restoredOurRequest = true;
                                    issues.addDocument(doc, true);
                                    success = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The payload is the issue when the requested document was added, null when only other
        // documents were added, and Boolean false when nothing was added.
        EventBus.post("evHistoricalRestoreFinished", success? (restoredOurRequest? issue :null) : false);
    }
}
