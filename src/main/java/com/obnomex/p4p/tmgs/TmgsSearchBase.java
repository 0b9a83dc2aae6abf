package com.obnomex.p4p.tmgs;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Profile;
import com.obnomex.util.thumbs.ThumbnailLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TmgsSearchBase extends TmgsProvider implements EventReceiver {

    private int phraseMinLength =  - 1;
    private int phraseMaxLength = - 1;
    private Date cachedMinDate;

    public TmgsSearchBase()  {
        EventBus.register("evSsoStateChanged", this);
        EventBus.register("evAppInitDone", this);

    }

    @Override
    public void loadImage(Fragment fragment, String imageAccessToken, String assetDataUrl, ImageView imageView) {
        ThumbnailLoader.getInstance().load(fragment, imageAccessToken, assetDataUrl, imageView);
    }

    @Override
    public String getSearchTerm() {
        return App.get().getAppState().getConfiguration().getParam("GSBaseURL");
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    protected JSONArray loadJson(TMGSSearch.QueryType queryType) {
        final String rangeStr = App.get().getAppState().getConfiguration().getParam("GSSearchRange");

        int itemRange = 0;

        try {
            itemRange = Integer.parseInt(rangeStr);
        } catch (Throwable th) {
            // nothin
        }
         final JSONArray result = new JSONArray();


        if (itemRange < 0)
            return result;

        List<Profile> categories = getSectionsFor(queryType);

        for (int i = 0; i < categories.size(); i ++) {
            try {
                final JSONObject item = new JSONObject();
                item.put(Integer.toString(categories.get(i).getId()), itemRange);
                result.put(item);
            } catch (Throwable th) {
                // nothin
            }
        }

        return result;
    }

    @Override
    public String getFilterPresets() {
        String val = App.get().getAppState().getConfiguration().getParam("GSDateSet");
        if (val == null || val.length() <= 0)
            val = super.getFilterPresets();

        return val;
    }

    @Override
    public int getMaxSearchLength() {
        if (phraseMaxLength < 0) {
            try {
                phraseMaxLength = Integer.parseInt(App.get().getAppState().getConfiguration().getParam("GSPhraseLimit").split(",")[1]);
            } catch (Throwable th) {
                phraseMaxLength = super.getMaxSearchLength();
            }
        }

        return phraseMaxLength;
    }

    @Override
    public int getMinSearchLength() {
        if (phraseMinLength < 0) {
            try {
                phraseMinLength = Integer.parseInt(App.get().getAppState().getConfiguration().getParam("GSPhraseLimit").split(",")[0]);
            } catch (Throwable th) {
                phraseMinLength = super.getMinSearchLength();
            }
        }

        return phraseMinLength;
    }


    @Override
    public Date getServerDate() {
        try {
            final String minDateStr = App.get().getAppState().getConfiguration().getParam("GSMinDate");
            if (minDateStr == null)
                return getMinDateOrDefault();

            if (cachedMinDate == null)
                cachedMinDate = new SimpleDateFormat("yyyy-MM-dd").parse(minDateStr);

            return cachedMinDate;
        } catch (Throwable th) {
            // nothin
        }
        return getMinDateOrDefault();
    }


    @Override
    public int getPageSize() {
        try {
            final String pageSizeStr = App.get().getAppState().getConfiguration().getParam("GSItemsPerPage");
            return Integer.parseInt(pageSizeStr);
        } catch (Throwable th) {
            // nothin
        }

        return super.getPageSize();
    }
}
