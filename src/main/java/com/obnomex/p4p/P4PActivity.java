package com.obnomex.p4p;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.cloud.CloudBookmark;

/**
 * Base of the app's activities: registers with App while it runs.
 */
public class P4PActivity extends AppCompatActivity implements ContentPage {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get().registerActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.get().registerActivity(this);
    }

    /** Called by App when a new app state has become current. */
    public void onAppStateUpdated(AppState state) {
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Opens bookmarks through {@link #openCloudEntry(CloudBookmark)}. */
    @Override
    public Navigator getNavigator() {
        return new Navigator() {
            @Override
            public boolean openBookmark(CloudBookmark bookmark) {
                return openCloudEntry(bookmark);
            }
        };
    }

    /** Opens the bookmarked page or article; an activity that shows no issues opens none. */
    public boolean openCloudEntry(CloudBookmark bookmark) {
        return false;
    }
}
