/*
 * Shows the ways to get access to one document: a single-issue purchase button and buttons for the
 * four subscription product types ABO_30, ABO_90, ABO_180 and ABO_365, or, in a second mode, a
 * download and read panel. onResume loads the document from the "issueId" argument, binds its
 * cover and picks the mode from "dialogMode". In buy mode, loadPurchaseOptions tags each button
 * with a BuyOption and queries the store. onProductsLoaded fills in store items and prices, and
 * updateButtons turns the tags into visible, enabled buttons. A click starts a purchase, and
 * onPurchaseFinished processes the receipt and dismisses the popup once access changed; event bus
 * messages close the popup on access, refresh the login button or track the download.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.base.BasePopupFragment;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.epaper.service.AnalyticsTracker;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.Profile;
import com.obnomex.p4p.model.PurchaseContext;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.gui.ViewCallback;

import de.oblelia.epaper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lib.billing.store.AccountManager;
import lib.billing.store.BillingItem;

/**
 * Fragment to show the access options for an issue
 */
public class BuyFragment extends BasePopupFragment implements View.OnClickListener, EventReceiver, AccountManager.PurchaseListener, AccountManager.ProductListener, ViewCallback {

    protected TextView aboInfoText;
    /**
     * Shared by all instances and created by the first onCreateView from the buy_date_format
     * string and the default locale; BuyItemHolder formats dates with it, so it must exist before
     * a document is bound.
     */
    static SimpleDateFormat dateFormat;

    /**
     * The document requested through the "issueId" argument; when null, onResume dismisses the
     * popup and loadPurchaseOptions disables every purchase button.
     */
    private Document issue;

    protected Button singleIssueButton;
    protected Button abo30Button;
    protected Button abo90Button;
    protected Button abo180Button;
    protected Button abo365Button;
    protected Button loginButton;
    protected View readButton;
    protected View buyButtonsLayout;
    protected View downloadButton;
    protected View downloadingButton;
    protected TextView titleView2;

    protected View privacyButton;
    protected View termsButton;
    protected View readButtonsLayout;
    protected View infoLayout;

    /**
     * Download object of the bound document in read mode; events replace it and
     * updateDownloadState reads its state.
     */
    private ZipDownload downloadingZip;
    /**
     * Event name taken from that download and registered in onResume, so progress for this
     * download reaches onEvent.
     */
    private String downloadEventName;
    private BuyItemHolder itemHolder;

    /**
     * True between showProgress and hideProgress; onClick ignores purchase buttons while it is
     * set, so a second tap can't start a second purchase.
     */
    boolean purchasePending = false;
    /**
     * Used both to build the store query and to match the returned items in onProductsLoaded;
     * while it stays empty, every loadPurchaseOptions call tries to fill it again.
     */
    private List<BuyOption> purchaseOptions = new ArrayList<>();

    /**
     * Mode 0 is the buy view and 1 the read and download view; missing arguments or a missing key
     * give 0.
     */
    private int getDialogMode() {
        if (getArguments() != null) {
            return getArguments().getInt("dialogMode", 0);
        }
        return 0;
    }

    /**
     * Each button's tag decides its state. With a BuyOption tag the button shows the option's
     * price and is enabled only once the store returned an item for it (purchase non-null), so
     * after the query and before the answer the buttons are visible but can't be tapped. Without a
     * BuyOption tag the button is hidden, and the instanceof test alone already rejects a null
     * tag.
     */
    private void updateButtons() {
        // Edition
        if (singleIssueButton.getTag() != null && singleIssueButton.getTag() instanceof BuyOption) {
            BuyOption buyOption = (BuyOption) singleIssueButton.getTag();
            // The price comes from the product, which onProductsLoaded overwrites with the store
            // price before calling this method again.
            singleIssueButton.setText(getString(R.string.buy_single_issue_button, buyOption.product.getPrice()));
            singleIssueButton.setVisibility(View.VISIBLE);
            singleIssueButton.setEnabled(buyOption.purchase != null);
        } else {
            singleIssueButton.setVisibility(View.GONE);
        }

        // Abo 30
        if (abo30Button.getTag() != null && abo30Button.getTag() instanceof BuyOption) {
            BuyOption buyOption = (BuyOption) abo30Button.getTag();
            abo30Button.setText(getString(R.string.buy_abo30_button, buyOption.product.getPrice()));
            abo30Button.setVisibility(View.VISIBLE);
            abo30Button.setEnabled(buyOption.purchase != null);
        } else {
            abo30Button.setVisibility(View.GONE);
        }

        // Abo 90
        if (abo90Button.getTag() != null && abo90Button.getTag() instanceof BuyOption) {
            BuyOption buyOption = (BuyOption) abo90Button.getTag();
            abo90Button.setText(getString(R.string.buy_abo90_button, buyOption.product.getPrice()));
            abo90Button.setVisibility(View.VISIBLE);
            abo90Button.setEnabled(buyOption.purchase != null);
        } else {
            abo90Button.setVisibility(View.GONE);
        }

        // Abo 180
        if (abo180Button.getTag() != null && abo180Button.getTag() instanceof BuyOption) {
            BuyOption buyOption = (BuyOption) abo180Button.getTag();
            abo180Button.setText(getString(R.string.buy_abo180_button, buyOption.product.getPrice()));
            abo180Button.setVisibility(View.VISIBLE);
            abo180Button.setEnabled(buyOption.purchase != null);
        } else {
            abo180Button.setVisibility(View.GONE);
        }

        // Abo 365
        if (abo365Button.getTag() != null && abo365Button.getTag() instanceof BuyOption) {
            BuyOption buyOption = (BuyOption) abo365Button.getTag();
            abo365Button.setText(getString(R.string.buy_abo365_button, buyOption.product.getPrice()));
            abo365Button.setVisibility(View.VISIBLE);
            abo365Button.setEnabled(buyOption.purchase != null);
        } else {
            abo365Button.setVisibility(View.GONE);
        }
    }

    /**
     * States QUEUED and LOADING show the downloading button, and DONE shows the read button. Any other
     * state shows only the download button. With no download object, visibility is left as it is.
     */
    private void updateDownloadState() {
        if (downloadingZip != null) {
            switch (downloadingZip.getState()) {
                // download running
                case ZipDownload.QUEUED:
                case ZipDownload.LOADING:
                    downloadingButton.setVisibility(View.VISIBLE);
                    readButton.setVisibility(View.GONE);
                    break;
                // download finished
                case ZipDownload.DONE:
                    downloadingButton.setVisibility(View.GONE);
                    readButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    downloadingButton.setVisibility(View.GONE);
                    readButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    return;
            }
            // Reached only for those three states; the default branch returns before this line.
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * The button is shown only while no login is active, so it disappears on evLoginStateChanged
     * after a login.
     */
    private void updateLoginButton() {
        if (LoginResult.getActiveLogins().isEmpty()) {
            loginButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the options only while the list is empty, so later resumes don't add duplicates once
     * it has entries.
     */
    private void loadPurchaseOptions() {
        if (issue == null) {
            singleIssueButton.setEnabled(false);
            abo30Button.setEnabled(false);
            abo90Button.setEnabled(false);
            abo180Button.setEnabled(false);
            abo365Button.setEnabled(false);
            return;
        }

        if (purchaseOptions.size() == 0) {
            // Options are built from the displayed version of the document (see
            // findDisplayedIssue), but the subscription check uses the profile of the requested
            // document.
            Document displayedIssue = findDisplayedIssue();
            Profile displayedProfile = App.get().getIssueManager().getProfile(displayedIssue.getProfileId());
            Profile profile = App.get().getIssueManager().getProfile(issue.getProfileId());
            boolean hasPurchased = BaseApp.getInstance().getIssueManager().hasSubscription(profile);

            Product hardCodedPurchaseOption = displayedIssue.getProduct();

            // The single-issue option is offered when there is no subscription and the displayed
            // version carries a product.
            if (!hasPurchased && hardCodedPurchaseOption != null) {
                BuyOption buyOption = new BuyOption();
                buyOption.product = hardCodedPurchaseOption;
                buyOption.document = displayedIssue;
                singleIssueButton.setTag(buyOption);
                purchaseOptions.add(buyOption);
            } else {
                singleIssueButton.setTag(null);
            }

            // Subscription tags are cleared first, so a product type the profile doesn't list
            // leaves its button hidden.
            abo30Button.setTag(null);
            abo90Button.setTag(null);
            abo180Button.setTag(null);
            abo365Button.setTag(null);

            // Subscriptions are offered only when the displayed version is the profile's latest
            // document; for an older issue only the single-issue button can appear.
            if (!hasPurchased && displayedProfile != null && displayedProfile.getLatestDocument().equals(displayedIssue)) {
                for (Product product : displayedProfile.getProducts()) {
                    BuyOption buyOption;
                    Button button;
                    switch (product.getType()) {
                        case ABO_30:
                            buyOption = new BuyOption();
                            buyOption.product = product;
                            buyOption.document = displayedIssue;
                            button = abo30Button;
                            break;
                        case ABO_90:
                            buyOption = new BuyOption();
                            buyOption.product = product;
                            buyOption.document = displayedIssue;
                            button = abo90Button;
                            break;
                        case ABO_180:
                            buyOption = new BuyOption();
                            buyOption.product = product;
                            buyOption.document = displayedIssue;
                            button = abo180Button;
                            break;
                        case ABO_365:
                            buyOption = new BuyOption();
                            buyOption.product = product;
                            buyOption.document = displayedIssue;
                            button = abo365Button;
                            break;
                        // Product types other than the four subscription types get no button and
                        // are not queried.
                        default:
                            continue;
                    }
                    button.setTag(buyOption);
                    this.purchaseOptions.add(buyOption);
                }
            }

            // The store answers through onProductsLoaded with this fragment as listener; with no
            // options no query is made and all buttons stay hidden.
            if (this.purchaseOptions.size() > 0) {
                List<Product> products = new ArrayList<>();
                for (BuyOption buyOption : this.purchaseOptions) {
                    products.add(buyOption.product);
                }

                AccountManager.getInstance().queryProducts(this, Product.toSkuList(products), AppSettings.getInstance().getLocale());
            }
        }
    }

    /**
     * Chooses which version of the document to show and sell. If the document's own product exists
     * and is available, the document itself is used. Otherwise the versions are sorted with
     * Document.COMPARATOR and the first one with a product that is unlocked is returned. Failing
     * that, the result is the first version with a product, or the last version when none has one,
     * or the document itself when the list is empty.
     */
    private Document findDisplayedIssue() {
        Document result = issue;

        Product hardCodedPurchaseOption = result.getProduct();
        if (hardCodedPurchaseOption == null || hardCodedPurchaseOption.isUnavailable()) {
            List<Document> versions = BaseApp.getInstance().getIssueManager().getVersions(issue);
            Collections.sort(versions, Document.COMPARATOR);

            Document lastDocument = null;
            Product hardCodedPurchaseOptionLastDocument = null;

            for (Document version : versions) {
                Product hardCodedPurchaseOptionVersion = version.getProduct();

                // lastDocument keeps moving forward until a version with a product is seen; for
                // sorted versions A (no product), B (product, locked) and C (product, locked) it
                // stops at B, so B is returned.
                if (hardCodedPurchaseOptionLastDocument == null) {
                    lastDocument = version;
                    hardCodedPurchaseOptionLastDocument = hardCodedPurchaseOptionVersion;
                }

                if (hardCodedPurchaseOptionVersion != null && BaseApp.getInstance().getIssueManager().isUnlocked(version.getKey())) {
                    return version;
                }
            }

            if (lastDocument != null) {
                result = lastDocument;
            }
        }

        return result;
    }

    @Override
    public int getStatusBarColorRes() {
        return R.color.colorBackground;
    }

    @Override
    protected String resolveTitle() {
        return getString(R.string.buy_title);
    }

    /**
     * Handles events only while the fragment is attached and not being removed, returning true
     * then for any key and false otherwise.
     */
    @Override
    public boolean onEvent(String key, final Object param) {
        if (this.isAdded() && !this.isRemoving()) {
            if (key != null && key.equals("evDocAccessUpdated")) {
                if (issue != null) {
                    // Closes the popup as soon as the requested document becomes accessible, for
                    // example after a purchase or a login elsewhere.
                    if (App.get().getAccessManager().hasAccess(this.issue)) {
                        this.dismiss();
                    }
                }

            } else if (key != null && key.equals("evLoginStateChanged")) {
                updateLoginButton();

            } else if (key != null && key.equals("evZipDirRemoved") && param instanceof ZipDownload && ((ZipDownload) param).getKey().equals(downloadingZip.getKey())) {
                Issue displayedIssue = App.get().getIssueManager().findIssue(itemHolder.getIssue());
                downloadingZip = App.get().getDownload(displayedIssue);
                updateDownloadState();

            } else if (key != null && key.equals(downloadEventName)) {
                downloadingZip = (ZipDownload) param;
                updateDownloadState();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showProgress() {
        // Called before a purchase starts; it disables every purchase button.
        this.purchasePending = true;
        this.singleIssueButton.setEnabled(false);
        this.abo30Button.setEnabled(false);
        this.abo90Button.setEnabled(false);
        this.abo180Button.setEnabled(false);
        this.abo365Button.setEnabled(false);
    }

    @Override
    public void hideProgress() {
        this.purchasePending = false;
        // Only the buttons whose option the store sells are enabled again.
        updateButtons();
    }

    @Override
    public void onPurchaseFinished(String transaction, final BillingItem purchase, boolean success, final Object param) {

        // param is the PurchaseContext built in onClick; the receipt is processed only on success,
        // while access is refreshed in every case.
        final boolean accessChanged = success && App.get().processPurchase((PurchaseContext) param, purchase.getReceipt(), false);
        App.get().refreshAccess();

        // The button and dismiss changes are posted to the UI thread, whatever thread delivers
        // this callback.
        this.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (accessChanged) {
                    BuyFragment.this.dismiss();
                }
            }
        });
    }

    @Override
    public void onProductsLoaded(List<BillingItem> purchases) {
        // For each returned store item, every option whose product SKU matches it
        // case-insensitively receives the item and its store price; a null list changes nothing,
        // and options without a match stay disabled.
        if (purchases == null) {
            return;
        }

        for (int i = 0; i < purchases.size(); i++) {
            BillingItem purchase = purchases.get(i);
            for (BuyOption buyOption : this.purchaseOptions) {
                if (buyOption.product != null && buyOption.product.getSku().equalsIgnoreCase(purchase.getSku())) {
                    buyOption.purchase = purchase;
                    buyOption.product.setPrice(purchase.getPrice());
                }
            }
        }

        this.updateButtons();
    }

    @Override
    public void onClick(View v) {
        if (v == singleIssueButton || v == abo30Button || v == abo90Button || v == abo180Button || v == abo365Button) {
            // Purchase buttons act only when no purchase is pending and the tag is a BuyOption.
            if (!purchasePending && v.getTag() != null && v.getTag() instanceof BuyOption) {
                showProgress();
                BuyOption buyOption = (BuyOption) v.getTag();

                // A null result from startPurchase means no purchase was started, so the buttons
                // are restored at once; otherwise they stay disabled until onPurchaseFinished.
                if (App.get().startPurchase(
                        getActivity(),
                        this,
                        buyOption.product,
                        buyOption.purchase,
                        new PurchaseContext(buyOption.product, buyOption.document, buyOption.purchase)) == null) {
                    hideProgress();
                }

                // Analytics label for each button; the tracked value joins the document's tracking
                // key and the product price with "|".
                String productName = "";
                if (v == singleIssueButton) {
                    productName = "Einzelausgabe";
                } else if (v == abo30Button) {
                    productName = "Monatsabo";
                } else if (v == abo90Button) {
                    productName = "3Monateabo";
                } else if (v == abo180Button) {
                    productName = "6Monateabo";
                } else if (v == abo365Button) {
                    productName = "Jahresabo";
                }

                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Ausgabe kaufen", productName, AnalyticsTracker.getIssueTrackingKey(issue) + "|" + buyOption.product.getPrice());
            }
        } else if (v == loginButton) {
            // Dismisses this popup first, then opens the menu at the login route.
            this.dismiss();
            getMainActivity().openMenuWithRoute(true, "showLogin");
            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Ausgabe kaufen", "Anmelden für Abonnenten", AnalyticsTracker.getIssueTrackingKey(issue));
        } else if (v == privacyButton) {
            // The page source is chosen in this order: the configured privacyUrl, then the local
            // "privacy" HTML text, then the app's default privacy URL. The page is a
            // PrivacyFragment, which adds the analytics switch.
            Bundle bundle = new Bundle();
            bundle.putString("extraTitle", getString(R.string.menu_datenschutz_button));
            String url = App.get().getAppState() != null && App.get().getAppState().getConfig() != null ? App.get().getAppState().getConfig().getUrl("privacyUrl") : null;
            if (url != null && url.length() > 0) {
                bundle.putString("extraUrl", url);
            } else {
                String html = App.get().getLocalTexts().get("privacy");
                if (html != null && html.length() > 0) {
                    bundle.putString("extraData", html);
                } else {
                    bundle.putString("extraUrl", BaseApp.getInstance().getPrivacyUrl());
                }
            }

            WebViewFragment privacyFragment = new PrivacyFragment();
            privacyFragment.setArguments(bundle);
            this.getMainActivity().showPopup(privacyFragment);
        } else if (v == termsButton) {
            // Uses the same order as the privacy page, with termsOfUseUrl, the local "termsOfUse"
            // text and the default terms URL, shown in a plain WebViewFragment.
            Bundle bundle = new Bundle();
            bundle.putString("extraTitle", getString(R.string.menu_agb_button));
            String url = (App.get().getAppState() != null && App.get().getAppState().getConfig() != null) ? App.get().getAppState().getConfig().getUrl("termsOfUseUrl") : null;
            if (url != null && url.length() > 0) {
                bundle.putString("extraUrl", url);
            } else {
                String html = App.get().getLocalTexts().get("termsOfUse");
                if (html != null && html.length() > 0) {
                    bundle.putString("extraData", html);
                } else {
                    bundle.putString("extraUrl", BaseApp.getInstance().getTermsUrl());
                }
            }

            WebViewFragment termsFragment = new WebViewFragment();
            termsFragment.setArguments(bundle);
            this.getMainActivity().showPopup(termsFragment);
        } else if (v == downloadButton || v == readButton) {
            // Both buttons open the bound document in the main activity.
            this.getMainActivity().openIssue(itemHolder.getIssue(), -1, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static format is created once and reused by all later instances.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(getString(R.string.buy_date_format), Locale.getDefault());
        }

        // Only finds views and attaches listeners here; binding data waits for onResume, which
        // relies on every field set below.
        View result = inflater.inflate(R.layout.buy_fragment, container, false);

        itemHolder = new BuyItemHolder(result.findViewById(R.id.buy_item));

        titleView2 = result.findViewById(R.id.navigation_TitleTextView);

        singleIssueButton = result.findViewById(R.id.buy_singleIssueButton);
        singleIssueButton.setOnClickListener(this);

        abo30Button = result.findViewById(R.id.buy_abo30Button);
        abo30Button.setOnClickListener(this);

        abo90Button = result.findViewById(R.id.buy_abo90Button);
        abo90Button.setOnClickListener(this);

        abo180Button = result.findViewById(R.id.buy_abo180Button);
        abo180Button.setOnClickListener(this);

        abo365Button = result.findViewById(R.id.buy_abo365Button);
        abo365Button.setOnClickListener(this);

        loginButton = result.findViewById(R.id.buy_loginButton);
        loginButton.setOnClickListener(this);

        privacyButton = result.findViewById(R.id.buy_datenschutzButton);
        privacyButton.setOnClickListener(this);

        termsButton = result.findViewById(R.id.buy_agbButton);
        termsButton.setOnClickListener(this);

        readButtonsLayout = result.findViewById(R.id.buy_readButtonsLayout);
        buyButtonsLayout = result.findViewById(R.id.buy_buyButtonsLayout);
        infoLayout = result.findViewById(R.id.buy_infoLayout);
        aboInfoText = result.findViewById(R.id.buy_aboInfoTextView);

        downloadingButton = result.findViewById(R.id.buy_downloadingButton);

        readButton = result.findViewById(R.id.buy_readButton);
        readButton.setOnClickListener(this);

        downloadButton = result.findViewById(R.id.buy_downloadButton);
        downloadButton.setOnClickListener(this);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The document is looked up again on every resume; without a document the popup closes.
        if (getArguments() != null) {
            int issueId = getArguments().getInt("issueId", -1);
            issue = App.get().getIssueManager().findDocument(issueId);
            if (issue == null) {
                issue = App.get().getIssueManager().findDocument(issueId);
            }
        }

        if (issue == null) {
            dismiss();
            return;
        }

        itemHolder.bindIssue(findDisplayedIssue());

        // In buy mode, a document the user can already open closes the popup at once.
        if (getDialogMode() == 0) {
            if (App.get().getAccessManager().hasAccess(issue)) {
                dismiss();
                return;
            }

            readButtonsLayout.setVisibility(View.GONE);
            buyButtonsLayout.setVisibility(View.VISIBLE);
            updateLoginButton();
            // loadPurchaseOptions must run before updateButtons, because the buttons read the tags
            // it sets.
            loadPurchaseOptions();
            updateButtons();

            EventBus.register("evDocAccessUpdated", this);
            EventBus.register("evLoginStateChanged", this);

            // The aboInfoText config parameter is HTML; the info panel is shown only when it is
            // non-empty.
            String html = App.get().getAppState().getConfig().getParam("aboInfoText");
            if (html != null && html.length() > 0) {
                aboInfoText.setText(Html.fromHtml(html));
                infoLayout.setVisibility(View.VISIBLE);
            } else {
                aboInfoText.setText(null);
                infoLayout.setVisibility(View.GONE);
            }

            titleView2.setText(R.string.buy_title);

        } else if (getDialogMode() == 1) {
            titleView2.setText(R.string.buy_read_title);
            readButtonsLayout.setVisibility(View.VISIBLE);
            buyButtonsLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);

            // Download tracking needs a bound document; without one no download events are
            // registered.
            if (itemHolder.getIssue() != null) {
                downloadEventName = App.get().getDownload(itemHolder.getIssue()).getEventName();
                downloadingZip = App.get().getDownload(itemHolder.getIssue());
                EventBus.register(downloadEventName, this);
                EventBus.register("evZipDirRemoved", this);
            }

            updateDownloadState();

        } else {
            // Any other mode closes the popup.
            dismiss();
        }

    }

    /**
     * Binds the displayed document's cover and date in the popup; clicks on it do nothing and
     * covers are always cached.
     */
    private class BuyItemHolder extends IssueViewHolder {

        public BuyItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        protected boolean shouldCacheCover(Document current) {
            return true;
        }

        protected String formatDate(Document current) {
            return dateFormat.format(current.getDate());
        }

        @Override
        protected String getDateText(Document current) {
            return formatDate(current);
        }

        @Override
        protected Fragment getFragment() {
            return BuyFragment.this;
        }
    }

    /**
     * One purchasable choice: the product, the store item (null until onProductsLoaded matches it)
     * and the document version being bought, which loadPurchaseOptions always sets to the
     * displayed version.
     */
    private final class BuyOption {
        Product product;
        BillingItem purchase;
        Document document;
    }

}
