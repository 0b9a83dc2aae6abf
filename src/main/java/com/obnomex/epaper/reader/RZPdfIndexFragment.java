/*
 * Builds the table of contents shown beside the PDF reader. The adapter's list holds the cover URL
 * string first, then one Section for each page where the resort name from the host activity
 * changes. onResume makes sure ThumbnailLoader is ready, creates and attaches the adapter, then
 * reloads it. Tapping a section jumps the reader to that page, closes the index and sends an
 * analytics event. Article rows, highlighting and article clicks are hooks that stay inert here,
 * and reload itself adds no articles.
 */
package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.p4p.App;
import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.p4p.model.Document;
import com.obnomex.util.thumbs.ThumbnailLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import de.oblelia.epaper.R;

public class RZPdfIndexFragment extends Fragment
{
  protected IndexAdapter adapter;
  protected RecyclerView recyclerView;

  /**
   * Returns the body field as trimmed plain text, or null when the article is null, the field is
   * absent, or nothing is left after stripping. For example "<b> Foo </b>" yields "Foo".
   */
  public static String getBody(final BookmarkStore.Article b)
  {
    String body = null;

    if (b != null) {
      body = b.getField("body");
      if (body != null) {
        body = Html.fromHtml(body.trim()).toString().trim();
      }

      if ((body == null) || (body.length() > 0) == false)
        body = null;
    }

    return body;
  }

  /**
   * Same conversion as getBody, applied to the subtitle field.
   */
  public static String getSubtitle(final BookmarkStore.Article b)
  {
    String subtitle = null;

    if (b != null) {
      subtitle = b.getField("subtitle");
      if (subtitle != null) {
        subtitle = Html.fromHtml(subtitle.trim()).toString().trim();
      }

      if ((subtitle == null) || (subtitle.length() > 0) == false)
        subtitle = null;
    }

    return subtitle;
  }

  /**
   * Same conversion as getBody, applied to the title field.
   */
  public static String getTitle(final BookmarkStore.Article b)
  {
    String title = null;

    if (b != null) {
      title = b.getField("title");
      if (title != null) {
        title = Html.fromHtml(title.trim()).toString().trim();
      }

      if ((title == null) || (title.length() > 0) == false)
        title = null;
    }

    return title;
  }

  protected RZPdfIndexFragment.IndexAdapter createAdapter()
  {
    return new IndexAdapter();
  }

  protected String getReaderKey()
  {
    // The cover URL becomes the first adapter item, and it is null when the host is not an
    // RZPdfReaderActivity.
    return getActivity() instanceof RZPdfReaderActivity ? ((RZPdfReaderActivity)getActivity()).getCoverUrl() : null;
  }

  protected boolean isArticleHighlighted(final BookmarkStore.Article b)
  {
    return false;
  }

  protected boolean isArticleMode()
  {
    // Chooses between the two cover layouts in getItemViewType.
    return getActivity() instanceof RZPdfReaderActivity ? ((RZPdfReaderActivity)getActivity()).isBeilage() : false;
  }

  protected void onArticleClicked(BookmarkStore.Article b)
  {
  }

  protected void onSectionClicked(Section s)
  {
    if ((getActivity() instanceof RZPdfReaderActivity)) {
      ((RZPdfReaderActivity) getActivity()).goToRawPage(s.getPageIndexes(), true);
      ((RZPdfReaderActivity) getActivity()).closeIndex();
      // Tracks the tapped section's title together with the activity's tracking label.
      BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Zeitung", s.title, ((RZPdfReaderActivity) getActivity()).getTrackingLabel());
    }
  }

  public void refreshAdapter()
  {
    if (adapter != null)
      adapter.reload();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.pdf_index_fragment, container, false);
    recyclerView = root.findViewById(R.id.pdfIndex_recyclerView);
    return root;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Initialise the thumbnail loader if it is not ready yet
    try
    {
      // Any throw here is taken to mean the loader is not yet initialised, so it is set up with
      // 1000x1000 defaults and the external cache directory.
      ThumbnailLoader.getInstance();
    } catch (Throwable t) {
      ThumbnailLoader.defaultWidth = 1000;
      ThumbnailLoader.defaultHeight = 1000;
      ThumbnailLoader.init(App.get().getApplicationContext(), App.get().getExternalCacheDir());
    }
    if (adapter == null)
      adapter = createAdapter();
    // Attaching only when no adapter is set avoids rebinding on every resume. The reload that
    // follows still refreshes the content.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(adapter);
    refreshAdapter();
  }

  protected class ArticleHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener
  {
    private BookmarkStore.Article article;
    private View selectedView;
    private TextView textView;

    public ArticleHolder(View itemView)
    {
      super(itemView);
      textView = itemView.findViewById(R.id.pdfIndexArticle_text);
      textView.setOnClickListener(this);
      selectedView = itemView.findViewById(R.id.pdfIndexArticle_selectedView);
    }

    public void bind(final BookmarkStore.Article article, boolean selected)
    {
      this.article = article;

      String title = RZPdfIndexFragment.getTitle(article);
      // The row falls back from title to subtitle to body, so an article without a title still
      // shows some text.
      if ((title == null) || (title.length() == 0))
        title = RZPdfIndexFragment.getSubtitle(this.article);
      if ((title == null) || (title.length() == 0))
        title = RZPdfIndexFragment.getBody(this.article);

      textView.setText(title);
      // INVISIBLE keeps the marker's space, so the row layout does not shift when the selection
      // changes.
      selectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    public void onClick(View v)
    {
      RZPdfIndexFragment.this.onArticleClicked(article);
    }
  }

  protected class IndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    // First item is the cover thumbnail URL, followed by the sections
    protected List<Object> items = new ArrayList();

    public IndexAdapter()
    {
      // Stable ids rely on getItemId giving each item a distinct, unchanging value.
      setHasStableIds(true);
    }

    /**
     * Walks every page in order and starts a Section whenever the page's resort differs, ignoring
     * case, from the previous non-empty one. A resort that returns later with the same exact title
     * is dropped by contains. For example, resorts A, A, B, A give A(page 0) and B(page 2).
     */
    private Collection<Object> loadSections()
    {
      List sections = new ArrayList();

      if ((getActivity() instanceof RZPdfReaderActivity)
              && ((RZPdfReaderActivity)getActivity()).getCurrentDocument() != null) {
        String lastResort = null;

        for (int i = 0; i < ((RZPdfReaderActivity)getActivity()).getCurrentDocument().getPageCount(); i++) {
          String resort = ((RZPdfReaderActivity)getActivity()).getResortForPage(i);
          if ((resort == null) || (resort.length() <= 0) || resort.equalsIgnoreCase(lastResort))
            continue;
          // lastResort is updated even when the section turns out to be a duplicate, so runs are
          // always judged against the page just before.
          lastResort = resort;

          RZPdfIndexFragment.Section s = new RZPdfIndexFragment.Section(resort, i);
          if (!sections.contains(s)) {
            sections.add(s);
          }
        }

      }

      return sections;
    }

    private Object itemAt(final int position)
    {
      // Out-of-range positions yield null, which binds nothing and falls through to the cover view
      // type.
      return (position >= 0) && (position < items.size()) ? items.get(position) : null;
    }

    public void reload()
    {
      // A new list is built and swapped in, then the whole adapter is refreshed, so no partial
      // updates are issued.
      List content = new ArrayList();

      content.add(getReaderKey());
      content.addAll(loadSections());

      items = content;

      notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
      return items.size();
    }

    @Override
    public long getItemId(final int position)
    {
      Object item = itemAt(position);

      // Sections map to the negated first page, so page 5 gives -5. Articles map to their id hash,
      // and everything else, including the cover, gets 0.
      if ((item instanceof RZPdfIndexFragment.Section))
        return -((RZPdfIndexFragment.Section)item).getPageIndexes()[0];

      if ((item instanceof BookmarkStore.Article)) {
        return ((BookmarkStore.Article)item).getId().hashCode();
      }

      return 0L;
    }

    @Override
    public synchronized int getItemViewType(final int position)
    {
      Object item = itemAt(position);
      if ((item instanceof RZPdfIndexFragment.Section))
        return getSectionViewType();
      if ((item instanceof BookmarkStore.Article)) {
        return getArticleViewType();
      }

      // View types double as layout resource ids, because onCreateViewHolder inflates the type
      // value directly.
      return RZPdfIndexFragment.this.isArticleMode() ? getBeilageCoverViewType() : getCoverViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      Object value = itemAt(position);

      if (((value instanceof RZPdfIndexFragment.Section)) && ((holder instanceof RZPdfIndexFragment.SectionHolder))) {
        RZPdfIndexFragment.SectionHolder sectionHolder = (RZPdfIndexFragment.SectionHolder)holder;
        RZPdfIndexFragment.Section section = (RZPdfIndexFragment.Section)value;
        // position <= 1 is true for the first section right after the cover, and it hides that
        // section's separator.
        sectionHolder.bind(section, position <= 1, isSectionHighlighted(section));
      }
      else if (((value instanceof BookmarkStore.Article)) && ((holder instanceof RZPdfIndexFragment.ArticleHolder))) {
        BookmarkStore.Article b = (BookmarkStore.Article)value;
        RZPdfIndexFragment.ArticleHolder articleHolder = (RZPdfIndexFragment.ArticleHolder)holder;
        articleHolder.bind(b, isArticleHighlighted(b));
      }
      else if (((value instanceof String)) && ((holder instanceof RZPdfIndexFragment.ThumbHolder)))
      {
        ((RZPdfIndexFragment.ThumbHolder)holder).bindThumbnail((String)value);
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View v = LayoutInflater.from(getContext()).inflate(viewType, parent, false);

      if (viewType == getSectionViewType())
        return new RZPdfIndexFragment.SectionHolder(v);
      if (viewType == getArticleViewType())
        return new RZPdfIndexFragment.ArticleHolder(v);
      // Both cover layouts end up here as a ThumbHolder.
      return new RZPdfIndexFragment.ThumbHolder(v);
    }

    protected int getArticleViewType()
    {
      return -1;
    }

    protected int getBeilageCoverViewType()
    {
      return R.layout.pdf_index_beilage_cover_item;
    }

    protected int getCoverViewType()
    {
      return R.layout.pdf_index_cover_item;
    }

    protected int getSectionViewType()
    {
      return R.layout.pdf_index_ressort_item;
    }

    protected boolean isSectionHighlighted(RZPdfIndexFragment.Section section)
    {
      return false;
    }
  }

  /**
   * Equality and hash use only the title, compared case-sensitively. Each section keeps just the
   * first page where its resort started.
   */
  protected class Section
  {
    private String title;
    private int[] pageIndexes;

    public Section(final String title, final int pageIndex)
    {
      this.title = title;
      pageIndexes = new int[1];
      pageIndexes[0] = pageIndex;
    }

    public boolean equals(Object o)
    {
      if (this == o) return true;
      if ((o == null) || (Section.class != o.getClass())) return false;
      Section s = (Section)o;
      return title.equals(s.title);
    }

    public int[] getPageIndexes()
    {
      return pageIndexes;
    }

    public String getTitle()
    {
      return title;
    }

    public int hashCode()
    {
      return Objects.hash(new Object[] { title });
    }
  }

  protected class SectionHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener
  {
    private RZPdfIndexFragment.Section section;
    private View selectedView;
    private TextView titleView;

    public SectionHolder(View itemView)
    {
      super(itemView);
      titleView = itemView.findViewById(R.id.pdfIndexRessort_text);
      titleView.setOnClickListener(this);
      selectedView = itemView.findViewById(R.id.pdfIndexRessort_separator);
    }

    public void bind(final RZPdfIndexFragment.Section section, final boolean drawDivider, boolean highlight)
    {
      this.section = section;
      titleView.setText(section.getTitle());

      // The activated state lets the row's drawables show the highlight.
      titleView.setActivated(highlight);

      // drawDivider true hides the separator and false shows it.
      selectedView.setVisibility(drawDivider ? View.INVISIBLE : View.VISIBLE);
    }

    public void onClick(View v)
    {
      RZPdfIndexFragment.this.onSectionClicked(section);
    }
  }

  protected class ThumbHolder extends IssueViewHolder
  {
    public ThumbHolder(View itemView)
    {
      super(itemView);
    }

    protected String getSubtitle(Document doc)
    {
      return null;
    }

    @Override
    protected String getDateText(Document doc)
    {
      // The date line is filled from getSubtitle, which is null here.
      return getSubtitle(doc);
    }

    @Override
    protected Fragment getFragment()
    {
      return RZPdfIndexFragment.this;
    }

    /**
     * Left empty, so tapping the cover in the index does nothing.
     */
    @Override
    public void onItemClicked(View view)
    {
    }

    public void bindThumbnail(final String coverUrl)
    {
      // Clearing first stops a recycled holder from briefly showing the previous cover.
      coverView.setImageDrawable(null);

      if ((coverUrl != null) && (coverUrl.length() > 0))
      {
        coverProgress.setVisibility(View.VISIBLE);
        // The URL is passed both as cache key and as source, and this holder receives the loader's
        // callbacks.
        ThumbnailLoader.getInstance()
                .loadThumbnail(getFragment(), coverUrl, coverUrl, coverView, this);
        return;
      }
      coverProgress.setVisibility(View.GONE);
    }
  }
}
