/*
 * Runs searches, topic-monitor operations and bookmark organizing against a server, and turns each
 * JSON reply into a ResultSet of rows for a list. Builder fills the request parameters from its
 * settings and from TmgsManager state. executeSearch, loadNextPage, searchInBackground and
 * loadPhrase then run the request on the manager's executor. Each reply is parsed by the ResultSet
 * subtype that createResultSet picks for the query type, and a new page is merged after the rows
 * already held. A static registry keeps the latest search per query type so that older queued work
 * gives up, and completed loads post EV_QUERY_RESULT_SET_UPDATED through the EventBus.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.datasource.DataSource;
import com.obnomex.p4p.http.BaseQuery;
import com.obnomex.p4p.http.Request;
import com.obnomex.p4p.http.RequestBuilder;

import de.oblelia.epaper.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSSearch extends BaseQuery implements EventReceiver {
	/**
	 * Each value selects the server URL through TmgsManager.buildUrl, the parameters Builder adds
	 * and the ResultSet subtype used to parse the reply; its ordinal also keys the instances
	 * registry.
	 */
	public enum QueryType {
		SEARCH,
		TOPIC_MONITOR_GET,
		TOPIC_MONITOR_ADD,
		TOPIC_MONITOR_DELETE,
		TOPIC_MONITOR_LIST,
		TOPIC_MONITOR_NEW_HITS_COUNT,
		TOPIC_MONITOR_MERGE,
		BOOKMARKS_ORGANIZE
	}
	
	/**
	 * Holds at most one search per query type, keyed by ordinal. It is synchronized on itself
	 * because register runs on the caller's thread and isCurrent runs on executor threads.
	 */
	private static SparseArray<TMGSSearch> instances = new SparseArray<>();

	/**
	 * Parses one reply and holds its rows. Rows come from the highlighting section keyed by id,
	 * and the docs list supplies their order and article data. The two are joined only once the
	 * whole object has been read, so the order of keys in the reply does not matter.
	 */
	public class ResultSet extends DataSource.Loader {
		protected TMGSFilter filter;
		/**
		 * Rows for display: items with date header rows, plus an optional banner row and load-more
		 * row. The list is rebuilt whole by buildDisplayItems.
		 */
		protected List<ResultRow> displayItems = new ArrayList<>();
		protected List<ResultRow> items = new ArrayList<>();
		/**
		 * Filled by readHighlighting. A row here reaches items only if a doc in entries has the
		 * same uid.
		 */
		protected Map<String, ResultRow> itemsById = new HashMap<>();
		protected List<TmgsPhrase> folders = new ArrayList<>();
		protected Map<String, TmgsPhrase> foldersByName = new HashMap<>();
		protected Map<String, TmgsPhrase> foldersById = new HashMap<>();
		/**
		 * Docs in server order. After parseResults it keeps only the entries that were matched to
		 * a row.
		 */
		protected List<ArticleEntry> entries = new ArrayList<>();

		protected int start = 0;
		/**
		 * Stays -1 until a reply carries numFound.
		 */
		protected int numFound = -1;
		
		protected boolean secondSearch = false;
		protected boolean hasMore = false;

		
	    /**
	     * Returns null, not an empty list, when the array has no strings. This keeps the caller
	     * from setting images. Other elements are skipped.
	     */
	    private List<String> readStringArray(JsonReader reader) throws IOException
	    {
	      List<String> strings = null;

	      reader.beginArray();
	      while (reader.peek() != JsonToken.END_ARRAY)
	      {
	        try {
			        String path = reader.nextString();
			        if(strings == null) {
			        	strings = new ArrayList<>();
			        }
					strings.add(path);
		        } catch (Throwable e1) {
		        	reader.skipValue();
		        }
	      }
	      reader.endArray();
	      return strings;
	    }
	    
		@Override
		public void load(long readStart, InputStream stream)
				throws IOException, ParseException {

			// The reply is decoded as UTF-8 whatever the platform default is. Closing the
			// JsonReader also closes the reader and the stream beneath it.
			InputStreamReader iReader = new InputStreamReader(stream, "utf-8"); 
	        JsonReader jReader = new JsonReader(iReader);
	        
	        this.parseResults(jReader);
	        
	        jReader.close();
			 
		}
		
		/**
		 * A date header row goes in front of an item whenever its date differs from the previous
		 * item's. currentDate starts at the epoch, so the first item gets a header. For dates A,
		 * A, B the list is header A, item, item, header B, item, with the other-results row first
		 * if secondSearch is set and the load-more row last if hasMore is set.
		 */
		protected void buildDisplayItems() {
			this.displayItems.clear();
			if(secondSearch) {
				displayItems.add(new ResultRow(R.layout.p4p_tmgs_item_displaying_other_results));
			}
			Date currentDate = new Date(0);
			for (int i=0; i<items.size(); i++) {
				ResultRow item = items.get(i);
				if(!currentDate.equals(item.getDate())) {
					displayItems.add(new ResultRow(item.getDate()));
					currentDate = item.getDate();
				}
				displayItems.add(item);
			}
			if(hasMore) {
				displayItems.add(new ResultRow(R.layout.p4p_tmgs_item_load_more));
			}
		}
		
		public List<ResultRow> getItems() {
			return items;
		}

		public List<ResultRow> getDisplayItems() {
			return displayItems;
		}

		public TMGSFilter getFilter() {
			return filter;
		}
		
		public List<TmgsPhrase> getFolders() {
			return folders;
		}

		public Map<String, TmgsPhrase> getFoldersById() {
			return foldersById;
		}

		public Map<String, TmgsPhrase> getFoldersByName() {
			return this.foldersByName;
		}

		public boolean isSecondSearch() {
			return secondSearch;
		}

		/** True when these results start at the first hit, i.e. hold the first page only. */
		public boolean isFirstPage() {
			return start == 0;
		}
		
		/**
		 * Returns a new plain ResultSet with the older page's items (other) first and this page's
		 * items after them. Folders, filter, start and count come from this page, the second-search
		 * flag from the first page. itemsById and entries are not carried over.
		 */
		protected ResultSet mergeWith(ResultSet other) {
			ResultSet result = new ResultSet();
			result.items.addAll(other.items);
			result.items.addAll(this.items);
			result.folders = this.folders;			
			result.filter = this.filter;
			result.start = this.start;
			result.numFound = this.numFound;
			result.secondSearch = other.secondSearch;
			// More pages are offered only if both pages were full. With itemsPerPage 20, pages of
			// 20 and 20 give true, and pages of 20 and 7 give false.
			result.hasMore = (this.items.size() >= itemsPerPage) && (other.items.size() >= itemsPerPage);
			result.buildDisplayItems();
			return result;
		}
		
		/**
		 * Reads the top-level object, then joins docs with highlighted rows. A reply that is not
		 * an object throws IllegalArgumentException before anything is read.
		 */
		public void parseResults(JsonReader reader) throws IOException, ParseException {
			if (reader.peek() != JsonToken.BEGIN_OBJECT){
				throw new IllegalArgumentException();
			}
			reader.beginObject();
			while (reader.hasNext() == true) {
				String name = reader.nextName();

				if (name.equalsIgnoreCase("folders")) {
					this.readFolders(reader);
				} else if (name.equalsIgnoreCase("response")) {
					this.readResponse(reader);
				} else if (name.equalsIgnoreCase("responseHeader")) {
					this.readResponseHeader(reader);
				} else if (name.equalsIgnoreCase("filters")) {
					this.readFilters(reader);
				} else if (name.equalsIgnoreCase("highlighting")) {
					this.readHighlighting(reader);
				} else if (name.equalsIgnoreCase("secondSearch")) {
					this.secondSearch = reader.nextBoolean();
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();

			// In a normal search each matched entry passes its article data to its row, and rows
			// are added in docs order. Entries with no highlighted row are removed.
			if(queryType!=QueryType.BOOKMARKS_ORGANIZE) {
				Iterator<ArticleEntry> iter = entries.iterator();
				while(iter.hasNext()) {
					ArticleEntry entry = iter.next();
					ResultRow item = this.itemsById.get(entry.getUid());
					if(item==null) {
						iter.remove();
						continue;
					}
					item.setArticleEntry(entry);
					items.add(item);
				}
				// This count is taken after unmatched entries were removed. With itemsPerPage 20,
				// a reply of 20 docs of which 2 lack a row gives 18, so hasMore is false.
				hasMore = entries.size()==itemsPerPage;
				buildDisplayItems();
			} else {
				// For bookmark organizing, a row is kept only when its entry's bookmark id is a
				// key of the outer bookmarks map. Builder.setBookmarks keys that map by the hash
				// as a decimal string. Only article bookmarks receive the entry itself.
				Iterator<ArticleEntry> iter = entries.iterator();
				while(iter.hasNext()) {
					ArticleEntry entry = iter.next();
					ResultRow item = this.itemsById.get(entry.getUid());
					boolean remove = true;
					if(item!=null) {
						String id = entry.getBookmarkId();
						ResultItem bookmark = bookmarks.get(id);
						if(bookmark!=null) {
							ResultItem.ItemType type = bookmark.getType();
							if( type == ResultItem.ItemType.ARTICLE) {
								bookmark.setArticle(entry);
							}
							item.setBookmark(bookmark);
							items.add(item);
							remove = false;
						}
					}
					if(remove) {
						iter.remove();
					}
				}
				hasMore = entries.size()==itemsPerPage; 
				buildDisplayItems();
			}
		}



		/**
		 * Returns the first string of the array, or "" when the array is empty or its first element
		 * is no string.
		 */
		protected String readString(JsonReader reader) throws IOException
	{
	    String result = "";
	    
	    reader.beginArray();
	    if (reader.peek() != JsonToken.END_ARRAY)
	    {
	        try {
	            result = reader.nextString();
	        } catch (Throwable e1) {
	            reader.skipValue();
	        }
	    }
	    reader.endArray();

		return result;
	}
	    
		protected void readDocs(JsonReader reader) throws IOException {
		    reader.beginArray();

			// The server sends UTC times with a 24-hour clock.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		    while (reader.hasNext() == true) {
		    	ArticleEntry entry = new ArticleEntry(reader, dateFormat);
		    	entries.add(entry);
		    }
		    reader.endArray();
		}
		
		protected void readFilters(JsonReader reader) throws IOException, ParseException {
			reader.beginObject();

			// For bookmark organizing the filter starts from the configured default, so fields
			// missing from the reply keep their default values. Other queries start from a builder
			// made without a base filter.
			TMGSFilter.FilterBuilder builder = null;
			if(getQueryType() == QueryType.BOOKMARKS_ORGANIZE) {
				builder = new TMGSFilter.FilterBuilder(TmgsManager.getInstance().getConfig().createDefaultFilter());
			} else {
				builder = new TMGSFilter.FilterBuilder();
			}

			while (reader.hasNext() == true) {
				String name = reader.nextName();

				if(name.equals("onlyBought")) {
					builder.setAccessibleOnly(reader.nextBoolean());
				} else if(name.equals("onlyDownloaded")) {
					builder.setDownloadOnly(reader.nextBoolean());
				} else if(name.equals("docType")) {
					builder.setFormatFromString(reader.nextString());
				} else if(name.equals("dateStart")) {
					// A malformed date throws ParseException out of parseResults before filter is
					// set.
					builder.setFromDate(dateFormat.parse(reader.nextString()));
				} else if(name.equals("dateEnd")) {
					builder.setToDate(dateFormat.parse(reader.nextString()));				
				} else if(name.equals("pdfPlacesIds")) {
					// Ids are comma separated and empty parts are skipped, so "3,,7" selects 3 and
					// 7. Any failure ends the loop silently and keeps the ids already set, so
					// "3,x,7" selects only 3.
					try{
						String idsStr = reader.nextString();

						String parts[] = idsStr.split(",");
						for(int i=0; i<parts.length; i++){
							String part = parts[i];
							if(part.length()>0){
								builder.setIdSelected(Integer.parseInt(part), true);
							}
						}
					} catch(Throwable e) {
					}
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();

			

			// filter is replaced only when the reply contains a filters object, since readFilters
			// runs only for that key.
			this.filter = builder.build();

		}

		/**
		 * Adds each folder to the list and to both lookup maps. The name key is the clean phrase
		 * lower-cased. If two folders share that key or an id, the later one wins in the map while
		 * both stay in the list.
		 */
		protected void readFolders(JsonReader reader) throws IOException {
			reader.beginArray();

			while (reader.hasNext() == true) {
				try {
					TmgsPhrase folder = new TmgsPhrase(reader);
					folders.add(folder);
					foldersByName.put(folder.getCleanPhrase().toLowerCase(), folder);
					foldersById.put(folder.getId(), folder);
				} catch (Throwable t) {
					// A folder that fails to parse is skipped and reading goes on.
					reader.skipValue();
				}
			}
			reader.endArray();
		}

		/**
		 * The highlighting object maps each document id to its highlighted title, subtitle, body
		 * and image sources. A field that is absent stays an empty string, and images stay unset.
		 */
		protected void readHighlighting(JsonReader reader) throws IOException {

		    reader.beginObject();
		    
		    while (reader.hasNext() == true)
		    {
		      String id = reader.nextName();
		      String title_highlight = "";
		      String subtitle_highlight = "";
		      String body_highlight = "";
		      List<String> images = null;

		      reader.beginObject();
		      while (reader.hasNext() == true)
		      {
		        String name = reader.nextName();
		        if (name.equals("title_highlight")) {
		          title_highlight = this.readString(reader);
		        } else if (name .equals("subtitle_highlight")) {
		          subtitle_highlight = this.readString(reader);
		        } else if (name.equals("body_highlight")) {
		          body_highlight = this.readString(reader);
		        } else if (name.equals("image_src")) {
		        	images = this.readStringArray(reader);
		        } else {
		        	reader.skipValue();
		        }
		      }
		      reader.endObject();

		      ResultRow part = new ResultRow(id, title_highlight, subtitle_highlight, body_highlight);
		      if(images!=null) {
		    	  part.setImages(images);
		      }
		      // Keyed by the row's own id, which parseResults matches against each doc's uid.
		      this.itemsById.put(part.getId(), part);
		    }
		    reader.endObject();

		}
		/**
		 * start and numFound keep their defaults of 0 and -1 when the reply omits them, so a reply
		 * without start counts as a first page.
		 */
		protected void readResponse(JsonReader reader) throws IOException {
		    reader.beginObject();
		    while (reader.hasNext() == true) {

			      String name = reader.nextName();
			      if (name.equals("docs")) {
			        this.readDocs(reader);
			      } else if (name.equals("numFound")) {
			    	  this.numFound = reader.nextInt(); 
			      } else if (name.equals("start")) {
			    	  this.start = reader.nextInt(); 
			      } else {
			    	  reader.skipValue();
			      }
		    }
		    reader.endObject();

		}
		/**
		 * The header is consumed as a single value and ignored.
		 */
		protected void readResponseHeader(JsonReader reader) throws IOException {
				reader.skipValue();
		}

		
	}
	
	/**
	 * List, add and delete replies carry only folders, and the new-hits reply carries only a
	 * count. Every other type gets the full parser.
	 */
	private ResultSet createResultSet(){
		switch(queryType){
			case TOPIC_MONITOR_LIST:
			case TOPIC_MONITOR_ADD:
			case TOPIC_MONITOR_DELETE:
				return new FoldersParser();
			case TOPIC_MONITOR_NEW_HITS_COUNT:
				return new HitsCountParser();
			case SEARCH:
			case TOPIC_MONITOR_GET:
			case TOPIC_MONITOR_MERGE:
			case BOOKMARKS_ORGANIZE:
			default:
				return new ResultSet();
		}
	}
	
	/**
	 * Checks if this is the most recent search of its query type.
	 */
	private static boolean isCurrent(TMGSSearch search){
		synchronized(instances){
			return instances.get(search.getQueryType().ordinal())==search;
		}
	}
	
	/**
	 * Called on the caller's thread before work is queued. A search registered later supersedes
	 * this one even if this one's runnable has not started yet.
	 */
	private static void register(TMGSSearch search){
		synchronized(instances){
			instances.put(search.getQueryType().ordinal(), search);			
		}
	}
	
	/**
	 * Setters write straight into one TMGSSearch, so they must all be called before build, which
	 * reads them to fill params. Calling build again replaces params with a new map.
	 */
	public static class Builder {
		TMGSSearch search = new TMGSSearch();
		protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
			
		public TMGSSearch build(){

			
			search.params = new HashMap<String, String>();

			search.params.put("appId", search.appId);
			
			if(search.ssoId!=null){
				search.params.put("ssoId", search.ssoId);
			}			
			search.params.put("appId", search.appId);
			
			// These values are read from TmgsManager when build runs, not when the request is
			// sent.
			search.params.put("boughtDocumentsIds", TmgsManager.getInstance().getBoughtDocumentIds());
			search.params.put("downloadedDocumentsIds", TmgsManager.getInstance().getDownloadedDocumentIds());
			search.params.put("numItemsPerPage", Integer.toString(TmgsManager.getInstance().getConfig().getPageSize()));
			search.params.put("range", TmgsManager.getInstance().getConfig().getJsonCached(search.queryType).toString());
					
			if(search.filter!=null){
				search.params.put("onlyBought", Boolean.toString(search.filter.isAccessibleOnly()));
				search.params.put("onlyDownloaded", Boolean.toString(search.filter.isDownloadedOnly()));
				
				String docType = search.filter.getFormatParam();
				if(docType!=null) {
					search.params.put("docType", docType);
				}
				search.params.put("pdfPlacesIds", search.filter.getSelectedIdsString());
				
				// Filter dates go out as yyyy-MM-dd in the device's default time zone.
				search.params.put("dateStart", dateFormat.format(search.filter.getFromDate()));
				search.params.put("dateEnd", dateFormat.format(search.filter.getToDate()));				
			}
			
			// SEARCH has no break, so it falls through and also adds phrase, as TOPIC_MONITOR_ADD
			// does.
			switch(search.queryType){
				case SEARCH:
					search.params.put("secondSearch", Boolean.toString(search.secondSearch));
					search.params.put("persist", Boolean.toString(search.persist));

				case TOPIC_MONITOR_ADD:
					search.params.put("phrase", search.phrase);
					break;
					
				case BOOKMARKS_ORGANIZE:			
	
					// Each bookmark becomes an object with its hash, document id, article id (an
					// empty string when that is null) and timestamp. If building one throws, the
					// array sent holds only the bookmarks added before it.
					JSONArray bookmarks = new JSONArray();
					
					try {
						if(search.bookmarks!=null) {
							Iterator<ResultItem> iter = search.bookmarks.values().iterator();
							while(iter.hasNext()) {
								JSONObject entry = new JSONObject();
								ResultItem bookmark = iter.next();
								entry.put("id", bookmark.getHash());
								entry.put("documentId", bookmark.getDocumentId());
								entry.put("articleId", bookmark.getArticleId()==null ? "" : bookmark.getArticleId());
								entry.put("createdAt", bookmark.getTimestamp());
								bookmarks.put(entry);
							}
						}
					} catch (Throwable t) {}
					search.params.put("bookmarks", bookmarks.toString());
					break;
					
				case TOPIC_MONITOR_GET:
					if(search.deactivateFolders!=null) {
						search.params.put("deactivateFolders", search.deactivateFolders);
					}
					search.params.put("persistFilters", Boolean.toString(search.persistFilters));
					break;
					
				case TOPIC_MONITOR_DELETE:
					// Requires setFolder to have been called; the folder's id is the one sent.
					search.params.put("folderId", search.folder.getId());
					break;
					
				case TOPIC_MONITOR_LIST:
				case TOPIC_MONITOR_MERGE:
				default:
			}

			
			return search;
		}
		public Builder setAppId(String appId) {
			search.appId = appId;
			return this;
		}
		/**
		 * Bookmarks accumulate over calls in a map keyed by hash as a decimal string, so a
		 * bookmark whose hash is already present replaces the earlier one. parseResults looks
		 * bookmarks up by this key.
		 */
		public Builder setBookmarks(List<ResultItem> bookmarks) {
			if( search.bookmarks==null) {
				search.bookmarks = new HashMap<>();
			}
			for(ResultItem bookmark  : bookmarks) {
				search.bookmarks.put(Integer.toString(bookmark.getHash()), bookmark);
			}			
			return this;
		}
		public Builder setFilter(TMGSFilter filter) {
			search.filter = filter;
			return this;
		}
		public Builder setPersistFilters(boolean persistFilters) {
			search.persistFilters = persistFilters;
			return this;
		}
		public Builder setPhrase(String phrase) {
			search.phrase = phrase;
			return this;
		}
		public Builder setSecondSearch(boolean secondSearch) {
			search.secondSearch = secondSearch;
			return this;
		}
		public Builder setSsoId(String ssoId) {
			search.ssoId = ssoId;
			return this;
		}
		public Builder setFolder(TmgsPhrase folder) {
			search.folder = folder;
			return this;
		}
		/**
		 * Collects the ids of inactive folders into a comma list. Folders a (inactive), b (active)
		 * and c (inactive) give "a,c". With no inactive folder the result is an empty string,
		 * which build still sends. Only a null list leaves deactivateFolders null and unsent.
		 */
		public Builder setFolders(List<TmgsPhrase> folders) {
			search.folders = folders;
			if(folders==null) {
				search.deactivateFolders = null;
				return this;
			}
			
			StringBuilder builder = new StringBuilder();
			for (TmgsPhrase folder : folders) {
				if(!folder.isActive()) {
					builder.append(folder.getId()).append(',');
				}
			}
			if(builder.length()>0) {
				builder.deleteCharAt(builder.length()-1);
			}
			search.deactivateFolders = builder.toString();
			return this;
		}
		
		public Builder setQueryType(QueryType queryType){
			search.queryType = queryType;
			return this;
		}
	}

	
	/**
	 * Set to SEARCH by the constructor. It selects the URL, the parameters and the parser.
	 */
	protected QueryType queryType;
	// search filters
	protected String phrase;
	protected TmgsPhrase folder;
	protected boolean secondSearch;
	protected TMGSFilter filter;
	protected boolean persist;
	protected boolean persistFilters;
    protected String deactivateFolders=null;
	
	protected long timestamp;
	/**
	 * Sent as pageNum. It starts at 1 and rises by one after each successful load.
	 */
	protected int pageNum;
	
	// items per page
	protected int itemsPerPage;
	protected String appId;
	protected String ssoId;
	
	// the list of user bookmarks
	protected HashMap<String, ResultItem> bookmarks;
	// the list of user phrases
	protected List<TmgsPhrase> folders;
	

	/**
	 * Written on executor threads and read from others, hence volatile. It is replaced whole by
	 * parseResponse and the load methods.
	 */
	protected volatile ResultSet results;
	protected Map<String, String> params;

	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Non-null while a request built by executeSearch or loadNextPage is running. executeSearch,
	 * loadNextPage, loadPhrase and searchInBackground all return at once while it is set.
	 */
	protected volatile Request pendingRequest;
	private boolean loaded = false;
	
	/**
	 * Registers with the EventBus for request-done and data-source-loaded events, takes the
	 * timestamp and page size from TmgsManager, and starts at page 1 as a SEARCH.
	 */
	protected TMGSSearch() {
		super();
		EventBus.register("P4PHttp_asyncReqDone",this);
		EventBus.register("evP4PDataSourceLoaded", this);
		
		timestamp = TmgsManager.getInstance().currentTime();
		
		secondSearch = false;
		itemsPerPage = TmgsManager.getInstance().getConfig().getPageSize();
		this.pageNum = 1;
		queryType = QueryType.SEARCH;
	}

	/**
	 * Parses replies that are a bare array of folders.
	 */
	class FoldersParser extends ResultSet{

		@Override
		public void parseResults(JsonReader reader) throws IOException {
			readFolders(reader);
		}
		
	}
	/**
	 * Reads only numFound from the top-level object; no rows are built.
	 */
	class HitsCountParser extends ResultSet{

		@Override
		public void parseResults(JsonReader reader) throws IOException {
			reader.beginObject();
			while(reader.hasNext()){				
				if(reader.nextName().equals("numFound")){
					numFound = reader.nextInt();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		
	}
	
	/**
	 * Receives the reply of requests built with this search as response handler. The first parsed
	 * page becomes results, and each later page is merged with the held results in front. Any
	 * exception while parsing is swallowed, and results stays as it was.
	 */
	@Override
	public void parseResponse(JsonReader reader) {
		ResultSet rs = createResultSet();
		
		try {
			rs.parseResults(reader);
			if(results==null){
				results = rs;
			}else{
				results = rs.mergeWith(results);
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Matches the request-done event to pendingRequest by identity, and passes data-source events
	 * on to onDataLoaded. It returns true for every event.
	 */
	@Override
	public boolean onEvent(String evId, Object evData) {
		if(evData==pendingRequest){
			finishRequest();
		}else if(evId.equals("evP4PDataSourceLoaded")){
			onDataLoaded((DataSource<ResultSet>) evData);
		}
		return true;
	}
	
	/**
	 * results is not cleared here, so a reply is merged after any rows already held.
	 */
	public void executeSearch() {
		if(pendingRequest!=null){
			return;
		}
		
		// The search is registered before the work is queued. The runnable gives up if a newer
		// search of the same type has registered since, or if no URL exists for the type.
		TMGSSearch.register(this);
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				String url = TmgsManager.getInstance().buildUrl(queryType);
				
				if(url==null || !isCurrent(TMGSSearch.this)){
					return;
				}
				
				RequestBuilder builder = App.get().getRequestFactory().createBuilder(url);
				
				// pageNum is written into the shared params when the runnable starts, so the page
				// requested is the current one at that moment.
				params.put("pageNum", Integer.toString(pageNum));
				builder.setParams(params).setResponseHandler(TMGSSearch.this);
				pendingRequest = builder.build();
				// execute blocks until the reply is parsed, so the request is finished here.
				pendingRequest.execute();				
				finishRequest();
			}
		};
		TmgsManager.getInstance().getExecutor().execute(run);
	}

	/**
	 * Needs pendingRequest to be set. Only a successful response marks the search loaded and
	 * advances pageNum. The update event is posted either way, and pendingRequest is cleared so
	 * that a new load may start.
	 */
	protected void finishRequest() {

		if (pendingRequest.getResponse().isSuccessful()) {
			loaded = true;
			pageNum++;

		}
		pendingRequest = null;
		EventBus.post("EV_QUERY_RESULT_SET_UPDATED", TMGSSearch.this);
	}
	
	/**
	 * Ignores data sources whose data is not the current results, such as a load started before
	 * results was replaced. Only cache or server loads advance the page, but the update event is
	 * posted for a current source in any state.
	 */
	protected void onDataLoaded(DataSource<ResultSet> ds) {
		if(ds.getData()!=results){
			return;
		}
		if(ds.getState()==DataSource.LoadState.LOADED_CACHE || ds.getState()==DataSource.LoadState.LOADED_SERVER ){
			loaded = true;
			pageNum++;
		}
		EventBus.post("EV_QUERY_RESULT_SET_UPDATED", TMGSSearch.this);
	}
	
	

	public TMGSFilter getFilter() {
		return this.filter;
	}

	public String getPhrase() {
		return phrase;
	}

	public ResultSet getResults() {
		return results;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public QueryType getQueryType() {
		return queryType;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Unlike the other loads it neither registers the search nor sets pageNum, and it runs
	 * asynchronously through a data source keyed by key. results is replaced by a fresh parser
	 * first.
	 */
	public void loadPhrase(String key){
		String url = TmgsManager.getInstance().buildUrl(queryType);
		
		if(url==null){
			return;
		}
		if(pendingRequest!=null){
			return;
		}
		if(results!=null && results.getState()==DataSource.LoadState.LOADING){
			return;
		}
		
		results = createResultSet();
		// The data source caches the reply, so it takes the app's request type and the server's
		// date.
		P4PHttp.RequestBuilder builder = App.get().getRequestFactory().post(url).withParams(params);
		

		
		DataSource<ResultSet> ds = new DataSource<ResultSet>(key, builder, App.get().getServerTime());
		ds.loadAsync(results, TmgsManager.getInstance().getExecutor());

	}
	
	/**
	 * Replaces results with a fresh parser on the executor thread, loads it synchronously through
	 * a data source keyed by key, then calls onDataLoaded directly rather than waiting for an
	 * event.
	 */
	public void searchInBackground(String key){
		if(pendingRequest!=null ){
			return;
		}
		if(results!=null && results.getState()==DataSource.LoadState.LOADING){
			return;
		}
		TMGSSearch.register(this);
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				
				String url = TmgsManager.getInstance().buildUrl(queryType);
				
				if(url==null || !isCurrent(TMGSSearch.this)){
					return;
				}
				results = createResultSet();

				params.put("pageNum", Integer.toString(pageNum));
				P4PHttp.RequestBuilder builder = App.get().getRequestFactory().post(url).withParams(params);
				
				DataSource<ResultSet> ds = new DataSource<ResultSet>(key, builder, App.get().getServerTime());
				ds.loadSync(results, false);
				onDataLoaded(ds);
			}
		};
		TmgsManager.getInstance().getExecutor().execute(run);
	}
	  
	/**
	 * Same flow as executeSearch. The merge in parseResponse appends the new page to results.
	 */
	public void loadNextPage() {
		
		if(pendingRequest!=null){
			return;
		}
		TMGSSearch.register(this);
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				
				String url = TmgsManager.getInstance().buildUrl(queryType);
				
				if(url==null || !isCurrent(TMGSSearch.this)){
					return;
				}
				
				RequestBuilder requestBuilder = App.get().getRequestFactory().createBuilder(url);
				
				// pageNum was advanced by the previous successful load, so this asks for the
				// following page.
				params.put("pageNum", Integer.toString(pageNum));
				requestBuilder.setParams(params).setResponseHandler(TMGSSearch.this);
				pendingRequest = requestBuilder.build();
				pendingRequest.execute();
				finishRequest();
			}
		};
		TmgsManager.getInstance().getExecutor().execute(run);
	}
}
