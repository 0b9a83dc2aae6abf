package com.obnomex.p4p;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.model.Document;
import com.obnomex.pdf.PdfSettings;

/**
 * Base of the app's activities: registers with App while it runs.
 */
public class P4PActivity extends AppCompatActivity {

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

    /**
     * A starter of the PDF reader (PdfSettings) for document as stored on this device, at
     * pageNumber (from 1; below that the last page read, when AppEnvironment.lastPageEnabled).
     * The page-by-page download URL is its download URL without "/download". The library
     * reader does not use newIdea and aboInfoMode; they are for apps that extend the starter.
     */
    public PdfSettings.Starter createPdfStarter(Document document, int pageNumber, boolean newIdea, boolean aboInfoMode) {
        if (document == null) return null;
        PdfSettings settings = PdfSettings.getInstance();
        PdfSettings.Starter starter = settings.createStarter(this, App.get().getDownload(document).getTargetDir());
        String name = document.getProfile() != null ? document.getProfile().getName() : document.getTitle();
        String title = document.getTitle() != null && document.getTitle().length() > 0 ? document.getTitle() : name;
        starter.setDocument(document.getId(), name, title, document.getDate(), document.getReleaseDate());
        String url = document.getDownloadUrl();
        if (url != null && url.endsWith("/download")) {
            starter.setPpd(url.substring(0, url.length() - "/download".length()), null);
        }
        int start = pageNumber > 0 ? pageNumber - 1
                : AppEnvironment.lastPageEnabled ? settings.getLastPage(document.getId()) : -1;
        if (start >= 0) starter.setStartPage(start);
        return starter;
    }
}
