/*
 * Binds one ResultRow of the result list into a row view and passes taps on to the hosting
 * fragment. The constructor looks up every possible child view once, and any of them may be null
 * in a given layout. setText, setHtml and loadImage skip a null view, so one holder class serves
 * all row layouts. bind chooses by row type: date separators and the load-more or other-results
 * rows get no click listener, page and cut-out bookmarks go through bindPage, and every other row
 * goes through bindArticle. Empty text hides its view, so a row closes up around missing fields.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.Document;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.oblelia.epaper.R;

/**
 * Holds one row of the result list. The row layouts differ by type and density; each view is
 * looked up once and filled only when the layout has it. A tap on a hit or bookmark goes to the
 * screen.
 */
public class TmgsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Supplies the search for click callbacks and is passed to the image loader along with the
     * target view.
     */
    protected final TmgsBaseFragment host;
    protected final TextView titleText, subtitleText, bodyText, infoText, dateText;
    protected final ImageView imageView;
    /**
     * The row bound last, which onClick reports; it must be replaced on every bind because holders
     * are recycled.
     */
    protected ResultRow item;

    public TmgsItemViewHolder(View itemView, TmgsBaseFragment host) {
        super(itemView);
        this.host = host;
        titleText = itemView.findViewById(R.id.p4p_tmgs_item_title);
        subtitleText = itemView.findViewById(R.id.p4p_tmgs_item_subtitle);
        bodyText = itemView.findViewById(R.id.p4p_tmgs_item_body);
        infoText = itemView.findViewById(R.id.p4p_tmgs_item_info);
        dateText = itemView.findViewById(R.id.p4p_tmgs_item_date);
        imageView = itemView.findViewById(R.id.p4p_tmgs_item_image);
    }

    public void bind(ResultRow item) {
        this.item = item;
        switch (item.getType()) {
            case DATE_SEPARATOR:
                setText(dateText, format(R.string.p4p_tmgs_separator_date_format, item.getDate()));
                // A recycled holder may still have itself as listener from an earlier article row,
                // so the listener is cleared to keep separators from reacting to taps.
                itemView.setOnClickListener(null);
                return;
            case SPEC_LAYOUT_LOAD_MORE:
            case SPEC_LAYOUT_OTHER_RESULTS:
                itemView.setOnClickListener(null);
                return;
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                bindPage(item.getResultItem());
                break;
            case ARTICLE:
            case ARTICLE_BOOKMARK:
            // Any type not listed here is shown as an article.
            default:
                bindArticle(item);
                break;
        }
        // Reached only by bookmark and article rows, since the other cases return early.
        itemView.setOnClickListener(this);
    }

    protected void bindArticle(ResultRow item) {
        setHtml(titleText, item.getTitle());
        setHtml(subtitleText, item.getSubtitle());
        setHtml(bodyText, item.getBody());
        ArticleEntry entry = item.getArticleEntry();
        Document doc = entry != null ? entry.getDocument() : null;
        // Either part may be missing. Without an issue title the info shows only the date, without
        // a release date only the title, and with neither the view is hidden.
        setText(infoText, info(doc != null ? doc.getTitle() : null, entry != null ? entry.getReleaseDate() : null));
        loadImage(item.getImage());
    }

    /** A page or cut-out: the document, its page and the stored picture of it. */
    protected void bindPage(ResultItem bookmark) {
        Document doc = bookmark != null ? bookmark.getDocument() : null;
        setText(titleText, doc != null ? doc.getTitle() : null);
        String label = bookmark != null ? bookmark.getLabel() : null;
        // The resource prefix is put directly in front of the label; without a label the subtitle
        // is hidden.
        setText(subtitleText, label != null ? itemView.getContext().getString(R.string.p4p_tmgs_bm_pagenumber_prefix) + label : null);
        setText(infoText, info(null, doc != null ? doc.getReleaseDate() : null));
        // The bookmark id serves as the image address here; without a bookmark the placeholder is
        // shown.
        loadImage(bookmark != null ? bookmark.getBookmarkId() : null);
    }

    protected void loadImage(String url) {
        if (imageView == null) {
            return;
        }
        // Without an address or a manager, the placeholder replaces whatever image a recycled row
        // still showed.
        if (url == null || TmgsManager.getInstance() == null) {
            imageView.setImageResource(R.drawable.p4p_tmgs_img_placeholder);
            return;
        }
        // The same string is given as both of the loader's string arguments.
        TmgsManager.getInstance().getConfig().loadImage(host, url, url, imageView);
    }

    protected String info(String title, Date date) {
        // format returns null for a missing or zero date, which leaves three cases: title T and
        // day D give "T · D", a title alone gives T, and no title gives D or null.
        String day = format(R.string.p4p_tmgs_item_date_format, date);
        if (title == null || title.length() == 0) {
            return day;
        }
        return day != null ? title + " · " + day : title;
    }

    /** The date in the pattern of the string resource, or null without date. */
    protected String format(int patternRes, Date date) {
        // A time of 0 counts as no date, so a row whose date was never set shows nothing rather
        // than a day in 1970.
        if (date == null || date.getTime() == 0) {
            return null;
        }
        // A new formatter is built on every call, using the resource pattern and the device
        // locale.
        return new SimpleDateFormat(itemView.getContext().getString(patternRes), Locale.getDefault()).format(date);
    }

    protected static void setText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        // Null or empty text sets GONE, so the view takes no space in the row.
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("deprecation")
    protected static void setHtml(TextView view, String html) {
        // Empty strings skip the HTML parse and hide the view like null.
        setText(view, html != null && html.length() > 0 ? Html.fromHtml(html) : null);
    }

    @Override
    public void onClick(View v) {
        // Ignores taps that arrive before the first bind.
        if (item != null) {
            // The fragment's search is read at tap time, so the search current then is passed
            // along with the row.
            host.onResultClicked(host.getSearch(), item);
        }
    }
}
