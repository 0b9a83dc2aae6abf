/*
 * Search screen for historical articles that restores missing documents on demand. A click on a
 * result whose article has no document yet starts a HistoricalRestoreTask on the app executor. Its
 * document id is kept in restoringIssueIds so that another click doesn't start a second task. The
 * evHistoricalRestoreFinished event, registered in onResume, removes the id and refreshes the
 * result list. Access to the list is synchronized on the list itself. Back presses go to the child
 * fragment first, and the default filter is seeded from the first configured preset.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.base.BackPressHandler;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.tmgs.ArticleEntry;
import com.obnomex.p4p.tmgs.ResultRow;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSSearch;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.p4p.tmgs.TmgsSearchFragment;

import de.oblelia.epaper.HistoricalRestoreTask;

import java.util.ArrayList;
import java.util.List;

public class HistoricalIssueFragment extends TmgsSearchFragment implements BackPressHandler {

    /**
     * Ids of documents with a restore task started and not yet finished; each id appears at most
     * once.
     */
    private List<Integer> restoringIssueIds = new ArrayList<>();

    @Override
    public boolean handleBackPress() {
        // With an empty child back stack the press is left to the host. Otherwise it is always
        // consumed, and the stack is popped only when the first child is a BaseChildFragment that
        // didn't handle the press itself.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        } else {
            FragmentManager childFragmentManager = getChildFragmentManager();
            Fragment fragment = childFragmentManager.getFragments().get(0);
            if (fragment != null && fragment instanceof BaseChildFragment) {
                if (!((BaseChildFragment) fragment).handleBackPress()) {
                    childFragmentManager.popBackStack();
                }
            }
            return true;
        }
    }

    @Override
    public boolean onEvent(String key, Object param) {
        if (isFragmentActive()) {
            if (key != null && key.equalsIgnoreCase("evHistoricalRestoreFinished")) {
                if (param instanceof ArticleEntry && ((ArticleEntry) param).getDocument() != null) {
                    synchronized (restoringIssueIds) {
                        // Integer.valueOf makes this remove the id as an object; passing an int
                        // would remove by position.
                        restoringIssueIds.remove(Integer.valueOf(((ArticleEntry) param).getDocumentId()));
                    }
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        }
        // Inactive fragments and other keys are passed to the superclass.
        return super.onEvent(key, param);
    }

    @Override
    public void onResultClicked(TMGSSearch search, ResultRow result) {
        super.onResultClicked(search, result);

        if (result.getArticleEntry() != null && result.getArticleEntry().getDocument() == null) {
            Integer id = result.getArticleEntry().getDocumentId();
            synchronized (restoringIssueIds) {
                if (!restoringIssueIds.contains(id)) {
                    restoringIssueIds.add(id);
                    new HistoricalRestoreTask(result.getArticleEntry()).executeOnExecutor(App.getExecutor());
                }
            }
        }
    }

    @Override
    protected TMGSFilter createDefaultFilter() {
        TMGSFilter.FilterBuilder builder = new TMGSFilter.FilterBuilder();
        try {
            // Only the first comma-separated preset is applied, and null presets leave the builder
            // unshifted; on any error while reading them, the builder is committed before
            // selectAll and build.
            String presets = TmgsManager.getInstance().getConfig().getFilterPresets();
            if (presets != null) {
                String[] presetValues = TextUtils.split(presets, ",");
                if (presetValues.length > 0) {
                    builder.shiftFromBy(presetValues[0]);
                }
            }

        } catch (Throwable th) {
            builder.commit();
        }

        return builder.selectAll().build();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register("evHistoricalRestoreFinished", this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewCompat.requestApplyInsets(view);
    }
}
