/*
 * Builds the article index for an RZArticleActivity; under any other host the list holds only a
 * null reader key. The list starts with the reader key, then one section each time the resort
 * changes from page to page. The articles of every page of the selected resort are slotted in
 * before the next section. The selection follows the current article on resume and through
 * updateArticleSelection, and clicking a section toggles it; every change rebuilds through reload.
 * Article and section clicks also send analytics events.
 */
package com.obnomex.epaper.reader;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.media.BookmarkStore;

import java.util.ArrayList;
import java.util.List;

import de.oblelia.epaper.R;

public class RZArticleIndexFragment extends RZPdfIndexFragment {
	protected class ArticleIndexAdapter extends IndexAdapter {
		/**
		 * Resort title whose articles are expanded, compared case-insensitively; null shows only
		 * the sections.
		 */
		protected String selectedResort = null;

		@Override
		protected int getSectionViewType() {
			return R.layout.article_index_ressort_item;
		}

		@Override
		protected int getArticleViewType() {
			return R.layout.article_index_article_item;
		}

		@Override
		protected boolean isSectionHighlighted(Section section) {
			return selectedResort != null && section.getTitle() != null && selectedResort.equalsIgnoreCase(section.getTitle());
		}

		@Override
		public void reload() {
			// Rebuilds the items from scratch each time, with index 0 holding the reader key,
			// which may be null.
			String key = getReaderKey();
			List<Object> content = new ArrayList<Object>();

			content.add(key);

			if(getActivity() instanceof RZArticleActivity) {
				BookmarkStore s = ((RZArticleActivity) getActivity()).getMediaSource();
				if(s != null) {
					String previousResort = null;
					Section highlighted = null;
					// On each page, the first article whose trimmed, non-empty resort differs from
					// previousResort starts a section for that page, and the break ends the scan.
					// Example: pages with resorts A, A, B give section A at page 0 and section B
					// at page 2.
					for(int i = 0; i < s.getPageCount(); i++) {
						if(s.getPageEntries(i) != null) {
							String res = null;
							for(BookmarkStore.Entry o : s.getPageEntries(i)) {
								if(o instanceof BookmarkStore.Article) {
									res = ((BookmarkStore.Article) o).getJson().optString("resort");
									if(res != null)
										res = res.trim();
									if(res != null && res.length() > 0) {
										if(!res.equalsIgnoreCase(previousResort)) {
											Section section = new Section(res, i);
											// Repeated sections, as judged by Section.equals, are
											// not added again, but previousResort still moves on.
											if(!content.contains(section)) {
												content.add(section);

												if(selectedResort != null && selectedResort.equalsIgnoreCase(res)) {
													highlighted = section;
												}
											}

											previousResort = res;
											break;
										}
									}
								}
							}

							// res holds the page's new resort or, with no change, the last
							// article's resort, so every page of the selected resort has its
							// articles listed, not just the first.
							if(selectedResort != null && selectedResort.equalsIgnoreCase(res)) {
								if(highlighted != null) {
									// Articles go just before the next section after the
									// highlighted one, or at the end. Example: with [key, A, B]
									// and A selected, the first page's articles enter at index 2,
									// and the next page's follow them because the search skips
									// non-sections.
									int index = content.size(); //Put at the end

									int sectionIndex = content.indexOf(highlighted);
									for(int j = sectionIndex + 1; j < content.size(); j++) {
										if(content.get(j) instanceof Section) {
											index = j;
											break;
										}
									}

									for(BookmarkStore.Entry o : s.getPageEntries(i)) {
										if(o instanceof BookmarkStore.Article) {
											BookmarkStore.Article article = (BookmarkStore.Article) o;
											String title = RZPdfIndexFragment.getTitle(article);
											// Falls back from title to subtitle to body.
											// Articles with none of them are left out.
											if(title == null || title.length() == 0) {
												title = RZPdfIndexFragment.getSubtitle(article);
											}
											if(title == null || title.length() == 0) {
												title = RZPdfIndexFragment.getBody(article);
											}
											if(title != null && title.length() > 0) {
												content.add(index, o);

												index++;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// Swaps in the new list and redraws it in full.
			this.items = content;
			notifyDataSetChanged();
		}

		public void setResortFromArticle(BookmarkStore.Article article) {
			selectedResort = article != null ? article.getValue("resort") : null;

			reload();
		}

		public void setResort(Section section) {
			selectedResort = section != null ? section.getTitle() : null;

			reload();
		}
	}

	@Override
	protected boolean isArticleHighlighted(BookmarkStore.Article article) {
		// Matches by id against the activity's current or first article; false under any other
		// host.
		if(article != null && getActivity() instanceof RZArticleActivity) {
			BookmarkStore.Article selectedArticle = ((RZArticleActivity) getActivity()).getCurrentOrFirstArticle();
			if(selectedArticle != null) {
				return selectedArticle.getId().equals(article.getId());
			}
		}

		return false;
	}

	@Override
	protected boolean isArticleMode() {
		if(getActivity() instanceof RZArticleActivity) {
			return ((RZArticleActivity) getActivity()).isBeilage();
		}

		return false;
	}

	@Override
	protected IndexAdapter createAdapter() {
		return new ArticleIndexAdapter();
	}

	@Override
	protected String getReaderKey() {
		if(getActivity() instanceof RZArticleActivity) {
			return ((RZArticleActivity)getActivity()).getCoverUrl();
		}

		return null;
	}

	@Override
	protected void onArticleClicked(BookmarkStore.Article article) {
		if(getActivity() instanceof RZArticleActivity) {
			((RZArticleActivity) getActivity()).selectArticle(article);
			((RZArticleActivity) getActivity()).closeDrawer();

			String title = RZPdfIndexFragment.getTitle(article);
			// The event label is the article's tracking key, followed by "|" and the title when
			// the title is non-empty.
			String action = "";
			if(title != null && title.length() > 0) {
				action = "|" + title;
			}

			BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Leseansicht", "Leseansicht", ((RZArticleActivity) getActivity()).buildTrackingKey(article) + action);
		}
	}

	@Override
	protected void onSectionClicked(Section section) {
		//Reorder
		if(adapter instanceof ArticleIndexAdapter) {
			// Clicking the expanded section collapses it, and any other section expands instead;
			// both paths rebuild the list.
			if(((ArticleIndexAdapter) adapter).isSectionHighlighted(section)) {
				((ArticleIndexAdapter) adapter).setResort(null);
			}
			else {
				((ArticleIndexAdapter) adapter).setResort(section);
			}
		}

		if(getActivity() instanceof RZArticleActivity) {
			// Tracks the section title as the action, keyed by the current or first article.
			BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Leseansicht", section.getTitle(), ((RZArticleActivity) getActivity()).buildTrackingKey(((RZArticleActivity) getActivity()).getCurrentOrFirstArticle()));
		}
	}

	public void updateArticleSelection(BookmarkStore.Article article) {
		if(adapter instanceof ArticleIndexAdapter) {
			((ArticleIndexAdapter) adapter).setResortFromArticle(article);
		}
	}

	@Override
	public void onResume() {
		// Re-syncs the expanded resort with the activity's current or first article whenever the
		// fragment returns.
		super.onResume();
		if(getActivity() instanceof RZArticleActivity) {
			if(adapter instanceof ArticleIndexAdapter) {
				BookmarkStore.Article article = ((RZArticleActivity) getActivity()).getCurrentOrFirstArticle();
				((ArticleIndexAdapter) adapter).setResortFromArticle(article);
			}
		}
	}
}
