/*
 * Shows in-app messages in a dialog, in one of two modes that onCreateView picks from the
 * arguments read in onCreate. If pendingMessages is not empty, setupMessagesLayout shows one
 * message at a time: HTML in helloWebView, or plain text in messageText. With more than one
 * message, a left/right toolbar and a counter appear, and each message shown is reported to
 * InappMessageManager. Otherwise setupHelloLayout shows up to three HTML strings (hello, update,
 * EOL), each in its own WebView, with radio buttons whose listeners show the checked one and hide
 * the other two. The in_app_message_dialog2 layout gets transparent WebView backgrounds; other
 * layouts get white.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.AppDialogFragment;
import com.obnomex.p4p.BrowserWebViewClient;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import de.oblelia.epaper.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment designed to display in-app messages.
 */
public class InappMessageDialogFragment extends AppDialogFragment {

    protected static final String TAG = InappMessageDialogFragment.class.getSimpleName();

    /**
     * Static, so it applies to every instance whose views are set up after it changes. When true,
     * the WebViews get ExternalLinkWebViewClient; otherwise InappBrowserActivity.setUrlClient
     * configures them.
     */
    public static boolean useCustomWebClient = false;

    /**
     * Comes from the dialogLayoutResId argument and is inflated in onCreateView. It is also
     * compared with R.layout.in_app_message_dialog2 to choose the styling variant.
     */
    protected int layoutResId;

    /**
     * topLayout is visible only in hello mode and set GONE in messages mode. toolbarLayout is made
     * visible only in messages mode with more than one message.
     */
    protected View topLayout;
    protected View toolbarLayout;

    /**
     * WebView showing the hello message
     */
    protected WebView helloWebView;

    /**
     * WebView showing the update message
     */
    protected WebView updateWebView;

    /**
     * WebView showing the EOL message
     */
    protected WebView eolWebView;

    /**
     * Message Textview
     */
    protected TextView messageText;

    /**
     *  Close button
     */
    protected View closeButton;

    /**
     *  Hello button
     */
    protected RadioButton helloButton;

    /**
     *  Update Button
     */
    protected RadioButton updateButton;

    /**
     *  EOL Button
     */
    protected RadioButton eolButton;

    /**
     * These are looked up only when more than one message is pending; otherwise they stay null.
     * showCurrentMessage touches toolbarCountText only under the same size > 1 condition.
     */
    protected ImageButton toolbarLeftButton;
    protected ImageButton toolbarRightButton;
    protected TextView toolbarCountText;

    /**
     * Filled from the pendingMessages argument; null or empty selects hello mode. currentIndex
     * indexes this list, and currentMessage is the entry at that index.
     */
    protected ArrayList<InappMessage> pendingMessages = null;
    protected InappMessage currentMessage = null;

    protected int currentIndex;

    /**
     * HTML strings from the arguments. A null string disables and hides its radio button in hello
     * mode.
     */
    protected String helloMessage;
    protected String updateMessage;
    protected String eolMessage;

    /**
     * When true, onStart stretches the dialog window to match its parent in width and height.
     */
    protected boolean fullScreen = false;

    /**
     * Executed on close button click
     */
    protected View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closeDialog();
        }
    };

    /**
     * Executed when the hello button is checked/unchecked
     */
    protected CompoundButton.OnCheckedChangeListener helloCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the checked event acts. Ignoring the unchecked event is harmless because the
            // newly checked button's listener hides the other two WebViews itself.
            if (isChecked) {
                helloWebView.setVisibility(View.VISIBLE);
                updateWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Executed when the update button is checked/unchecked
     */
    protected CompoundButton.OnCheckedChangeListener updateCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Executed when the EOL button is checked/unchecked
     */
    protected CompoundButton.OnCheckedChangeListener eolCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.INVISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    protected void closeDialog(){
        dismiss();
    }

    /**
     * Bounds check the toolbar runs before moving. With 3 messages, indices 0 to 2 pass and -1 or
     * 3 fail, so navigation stops at both ends instead of wrapping.
     */
    protected boolean hasMessageAt(int index) {
        return (this.pendingMessages != null) && (index >=0) && (index < this.pendingMessages.size());
    }

    /**
     * Marks currentMessage as shown through the InappMessageManager singleton; showCurrentMessage
     * passes that same object as the parameter.
     */
    protected void onMessageShown(InappMessage message){
        InappMessageManager.getInstance().markShown(null, this.currentMessage);
    }




    /**
     * Sets up hello mode: finds the views, attaches listeners and WebView clients, and selects the
     * first available message. It loads each non-null string into its WebView and styles the
     * visible buttons as a segmented row based on how many there are.
     */
    protected View setupHelloLayout(View rootView) {
        this.topLayout = rootView.findViewById(R.id.HelloMessageDialog_TopLayout);
        this.toolbarLayout = rootView.findViewById(R.id.InAppMsgToolbarLayout);

        this.topLayout.setVisibility(View.VISIBLE);
        this.toolbarLayout.setVisibility(View.INVISIBLE);

        this.messageText = rootView.findViewById(R.id.inAppMsgTxt);
        this.messageText.setVisibility(View.GONE);

        this.closeButton = rootView.findViewById(R.id.HelloMessageDialog_CloseButton);
        this.closeButton.setOnClickListener(this.closeClickListener);

        this.helloButton = rootView.findViewById(R.id.HelloMessageDialog_HelloButton);
        this.helloButton.setOnCheckedChangeListener(this.helloCheckedListener);

        this.updateButton = rootView.findViewById(R.id.HelloMessageDialog_UpdateButton);
        this.updateButton.setOnCheckedChangeListener(this.updateCheckedListener);

        this.eolButton = rootView.findViewById(R.id.HelloMessageDialog_EOLButton);
        this.eolButton.setOnCheckedChangeListener(this.eolCheckedListener);

        this.helloWebView = rootView.findViewById(R.id.HelloMessageDialog_HelloWebView);
        this.helloWebView.setVisibility(View.INVISIBLE);
        // getTag on any of these WebViews returns this fragment.
        helloWebView.setTag(this);
        if (useCustomWebClient) {
            helloWebView.setWebViewClient(new ExternalLinkWebViewClient());
        } else {
            InappBrowserActivity.setUrlClient(helloWebView, null, true);
        }

        this.updateWebView = rootView.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        this.updateWebView.setVisibility(View.INVISIBLE);
        updateWebView.setTag(this);
        if (useCustomWebClient) {
            updateWebView.setWebViewClient(new ExternalLinkWebViewClient());
        } else {
            InappBrowserActivity.setUrlClient(updateWebView, null, true);
        }

        this.eolWebView = rootView.findViewById(R.id.HelloMessageDialog_EOLWebView);
        if (useCustomWebClient) {
            eolWebView.setWebViewClient(new ExternalLinkWebViewClient());
        } else {
            InappBrowserActivity.setUrlClient(eolWebView, null, true);
        }
        this.eolWebView.setVisibility(View.INVISIBLE);
        this.eolWebView.setTag(this);

        // All three WebViews render with software layers; the check passes on Honeycomb (API 11)
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The first non-null message in the order hello, update, EOL starts checked and visible.
        // For example, with only update and EOL set, update is shown and EOL stays selectable.
        if (helloMessage == null){
            helloButton.setEnabled(false);
        }else{
            helloButton.setChecked(true);
            helloWebView.setVisibility(View.VISIBLE);
        }

        if (updateMessage == null){
            updateButton.setEnabled(false);
        }else{
            if (helloMessage == null){
                updateButton.setChecked(true);
                updateWebView.setVisibility(View.VISIBLE);
            }
        }

        if (eolMessage == null){
            eolButton.setEnabled(false);
        }else{
            if (helloMessage == null && updateMessage == null){
                eolButton.setChecked(true);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }

        // Collects the buttons of non-null messages in display order; how many there are decides
        // the backgrounds below.
        List<RadioButton> buttonsToArrange = new ArrayList<>(5);

        if (helloMessage == null){
            helloButton.setVisibility(View.GONE);
        }else{
            try {
                // The HTML goes to loadData as Base64 of its UTF-8 bytes with the "base64"
                // encoding argument, so the markup needs no URL escaping.
                String data = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
                helloWebView.loadData(data, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buttonsToArrange.add(helloButton);
        }

        if (updateMessage == null){
            updateButton.setVisibility(View.GONE);
        }else{
            try {
                String data = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
                updateWebView.loadData(data, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buttonsToArrange.add(updateButton);
        }

        if (eolMessage == null){
            eolButton.setVisibility(View.GONE);
        }else{
            try {
                String data = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
                eolWebView.loadData(data, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buttonsToArrange.add(eolButton);
        }

        // The dialog2 variant drops the toolbar, hides a single button and uses transparent
        // WebViews. With two or three buttons it leaves their backgrounds unchanged.
        if (layoutResId == R.layout.in_app_message_dialog2) {
            toolbarLayout.setVisibility(View.GONE);
            //only one button - hide it
            if (buttonsToArrange.size() == 1) {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                buttonsToArrange.get(0).setVisibility(View.INVISIBLE);
            }

            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        } else {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

            // Example: with hello and EOL present the list is [hello, EOL], so hello gets the left
            // drawable and EOL the right. A size of 0 (all three strings null) matches no case and
            // changes nothing.
            switch (buttonsToArrange.size()){
                case 1:
                    buttonsToArrange.get(0).setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    buttonsToArrange.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    buttonsToArrange.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
                case 3:
                    buttonsToArrange.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    buttonsToArrange.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                    buttonsToArrange.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
            }
        }

        return rootView;
    }


    /**
     * Sets up messages mode. helloWebView shows HTML messages and messageText shows the others,
     * while the update and EOL WebViews are configured but stay GONE. The first message is shown
     * before returning.
     */
    protected View setupMessagesLayout(View rootView) {
        this.topLayout = rootView.findViewById(R.id.HelloMessageDialog_TopLayout);
        this.toolbarLayout = rootView.findViewById(R.id.InAppMsgToolbarLayout);

        this.closeButton = rootView.findViewById(R.id.HelloMessageDialog_CloseButton);
        this.closeButton.setOnClickListener(this.closeClickListener);

        this.helloWebView = rootView.findViewById(R.id.HelloMessageDialog_HelloWebView);
        // Lets the WebView load file-scheme URLs.
        this.helloWebView.getSettings().setAllowFileAccess(true);
        this.helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.setTag(this);
        if (useCustomWebClient) {
            helloWebView.setWebViewClient(new ExternalLinkWebViewClient());
        } else {
            InappBrowserActivity.setUrlClient(helloWebView, null, true);
        }

        this.updateWebView = rootView.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        this.updateWebView.getSettings().setAllowFileAccess(true);
        if (useCustomWebClient) {
            updateWebView.setWebViewClient(new ExternalLinkWebViewClient());
        } else {
            InappBrowserActivity.setUrlClient(updateWebView, null, true);
        }
        this.updateWebView.setVisibility(View.GONE);
        updateWebView.setTag(this);

        this.eolWebView = rootView.findViewById(R.id.HelloMessageDialog_EOLWebView);
        this.eolWebView.getSettings().setAllowFileAccess(true);
        if (useCustomWebClient) {
            eolWebView.setWebViewClient(new ExternalLinkWebViewClient());
        } else {
            InappBrowserActivity.setUrlClient(eolWebView, null, true);
        }
        this.eolWebView.setVisibility(View.GONE);
        this.eolWebView.setTag(this);

        this.messageText = rootView.findViewById(R.id.inAppMsgTxt);
        this.messageText.setVisibility(View.INVISIBLE);
        // Lets long plain-text messages scroll inside the TextView.
        this.messageText.setMovementMethod(new ScrollingMovementMethod());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.topLayout.setVisibility(View.GONE);

        // The toolbar and its buttons are wired only for two or more messages; with a single
        // message they are never looked up.
        if (pendingMessages != null && pendingMessages.size()>1) {
            this.toolbarLayout.setVisibility(View.VISIBLE);
            this.toolbarLeftButton = rootView.findViewById(R.id.InAppMsgToolbarBtnLeft);
            this.toolbarLeftButton.setOnClickListener(this.toolbarClickListener);
            this.toolbarRightButton = rootView.findViewById(R.id.InAppMsgToolbarBtnRight);
            this.toolbarRightButton.setOnClickListener(this.toolbarClickListener);
            this.toolbarCountText = rootView.findViewById(R.id.InAppMsgToolbarCountTxt);
        } else {
            this.toolbarLayout.setVisibility(View.INVISIBLE);
        }

        // Each time the view is built, the dialog starts again from the first message.
        this.currentIndex = 0;
        if (pendingMessages!=null && pendingMessages.size()>0) {
            this.currentMessage = pendingMessages.get(currentIndex);
            showCurrentMessage();
        }

        if (layoutResId == R.layout.in_app_message_dialog2) {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        } else {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        }

        return rootView;
    }

    /**
     * Does nothing when currentMessage is null. The counter is 1-based, so index 1 of 3 messages
     * reads "2 / 3". Type "HTML" loads the message's URL into helloWebView, or the message's own
     * HTML when the URL is null. Any other type puts the message text in messageText and hides the
     * WebView.
     */
    protected void showCurrentMessage() {
        if (this.currentMessage == null) {
            return;
        }
        if (this.pendingMessages.size() > 1) {
            this.toolbarCountText.setText((currentIndex + 1) + " / " + this.pendingMessages.size());
        }

        String type = this.currentMessage.getType();
        if (type.equals("HTML")) {
            this.messageText.setVisibility(View.INVISIBLE);

            helloWebView.setVisibility(View.VISIBLE);
            try {
                String url = this.currentMessage.getUrl();
                if (url == null) {
                    // Without a URL, the message's HTML itself is shown.
                    helloWebView.loadDataWithBaseURL(null, this.currentMessage.getHtml(), "text/html", "utf-8", null);
                } else {
                    helloWebView.loadUrl(url);
                }
            } catch (Exception ex) {
                // Returning here skips onMessageShown, so a message that failed to display is not
                // marked as shown.
                return;
            }
        } else {
            try {
                this.messageText.setVisibility(View.VISIBLE);
                this.helloWebView.setVisibility(View.INVISIBLE);
                this.messageText.setText(this.currentMessage.getText());
            } catch (Exception ex) {
                return;
            }
        }

        try {
            onMessageShown(this.currentMessage);
        } catch (Exception ex) {
            // failures while reporting the shown message are ignored
        }
    }

    /**
     * The left and right buttons share this listener and are told apart by identity. A click past
     * either end does nothing because hasMessageAt fails, for example right at index 2 of 3.
     */
    protected final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == toolbarLeftButton) {
                if (hasMessageAt(currentIndex-1)) {
                    currentIndex -= 1;
                    currentMessage = pendingMessages.get(currentIndex);
                    showCurrentMessage();
                }

            } else if (view == toolbarRightButton) {
                if (hasMessageAt(currentIndex+1)) {
                    currentIndex += 1;
                    currentMessage = pendingMessages.get(currentIndex);
                    showCurrentMessage();
                }
            }


        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All settings come from the arguments bundle, so the fragment must be created with
        // arguments set. Missing int and boolean keys read as 0 and false; missing strings and the
        // list read as null.
        layoutResId = getArguments().getInt("dialogLayoutResId");
        pendingMessages = getArguments().getParcelableArrayList("pendingMessages");
        updateMessage = getArguments().getString("updateMessageString");
        helloMessage = getArguments().getString("helloMessageString");
        eolMessage = getArguments().getString("eolMessageString");

        fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutResId, container, false);

        // A non-empty pending list takes priority, and the hello, update and EOL strings are then
        // ignored.
        if (pendingMessages != null && pendingMessages.size()>0) {
            return setupMessagesLayout(rootView);
        }

        return setupHelloLayout(rootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is used as an embedded view rather than a dialog,
        // and then there is no window to resize.
        if (getDialog()==null) return;
        if (fullScreen){
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Used to ensure that any external link click on the WebViews is not going inside the WebView but will be opened in the browser
     */
    public class ExternalLinkWebViewClient extends BrowserWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The base client gets the first chance; only URLs it declines are sent out as an
            // ACTION_VIEW intent.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            //try to open the URL in the browser
            if (url != null) {
                try {
                    // Returning true stops the WebView from loading the URL itself. If parsing or
                    // startActivity throws, for example when no app can handle the intent, false
                    // lets the WebView load it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    InappMessageDialogFragment.this.startActivity(browserIntent);

                    return true;
                } catch (Throwable t) {
                    return false;
                }
            }

            return false;
        }
    }

}
