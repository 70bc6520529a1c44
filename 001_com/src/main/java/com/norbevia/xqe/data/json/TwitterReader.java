/*
 * Picks a paging strategy from the path of the request URL and passes every public call to the
 * PagingReader it chose. Timeline paths page backwards by item id, cursored collection paths
 * follow a cursor field after the item array, and any other path reads a single response. All
 * three inner readers use PagingReader's property-only constructor and override getContentImpl to
 * put the parser on the first item.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import net.minidev.json.JSONObject;

public class TwitterReader implements JSONReader {
    /**
     * Paths paged backwards with max_id.
     */
    private static final String[] TWITTER_TIMELINES = {"/1.1/users/search.json", "/1.1/statuses/home_timeline.json", "/1.1/statuses/user_timeline.json", "/1.1/statuses/mentions_timeline.json", "/1.1/statuses/retweets_of_me.json"};
	/**
	 * Paths paged with the cursor value that follows each response's "users" array.
	 */
	private static final String[] TWITTER_CURSORED_COLLECTIONS = {"/1.1/friends/list.json", "/1.1/followers/list.json"};
	private PagingReader reader;

	TwitterReader(AbstractConnection connection, Map<String, Object> properties, String pathExpr) throws IOException {
		String connectionURL = (String) properties.get("URL");
		// Only the path is compared, exactly, so the host and query string do not affect which
		// reader is chosen.
		String path = new URL(connectionURL).getPath();

		if (contains(TWITTER_TIMELINES, path)) {
		    reader = new TimelineReader(connection, properties, pathExpr);
		}
		else if (contains(TWITTER_CURSORED_COLLECTIONS, path)) {
    		reader = new CollectionReader(connection, properties, pathExpr);
		}
		else {
	        reader = new BasicReader(connection, properties, pathExpr);
		}
    }

	@Override
	public boolean hasNext() {
		return reader.hasNext();
	}

	@Override
	public JSONObject next() {
		return reader.next();
	}

	@Override
	public void remove() {
	}

	@Override
	public void release() {
		reader.release();
	}

	/**
	 * A top-level array is entered so the parser sits on its first element; a single object is
	 * left on its START_OBJECT and is yielded once. pageToken is never set here, so without an
	 * override there is no second page.
	 */
	private class BasicReader extends PagingReader {
		BasicReader(AbstractConnection connection, Map<String, Object> properties, String pathExpr) {
			super(connection, properties, pathExpr);
		}

		@Override
		protected void getContentImpl() throws IOException {
			if (parser.nextToken() == JsonToken.START_ARRAY)
				parser.nextToken();
		}
	}

	/**
	 * getNextPageURL runs after the "users" array is used up, and keeps reading the same page
	 * forward to find next_cursor_str.
	 */
	private class CollectionReader extends PagingReader {
		private static final String NEXT_CURSOR_STR = "next_cursor_str";
		private static final String USERS = "users";

		CollectionReader(AbstractConnection connection, Map<String, Object> properties, String pathExpr) {
			super(connection, properties, pathExpr);
		}

		@Override
		protected String getNextPageURL() {
			String nextPageURL = null;
			try {
				JsonToken token;
				do {
					token = parser.nextToken();
					if (token == JsonToken.FIELD_NAME) {
						String name = parser.getCurrentName();
						if (name.equals(NEXT_CURSOR_STR)) {
							parser.nextToken();
							// A cursor of "123" gives the original URL followed by "&cursor=123".
							// If the field is missing the result stays null and paging ends.
							nextPageURL = String.format("%s&cursor=%s", originalURL, JSONUtil.parseValue(parser));
							break;
						}
					}
				} while (token != null);
			} catch (IOException e) {
				throw new XQERuntimeException(e);
			}
			return nextPageURL;
		}

		@Override
		protected boolean eod(String nextPageURL) {
			// A cursor of 0 marks the last page
			return nextPageURL == null || nextPageURL.endsWith("&cursor=0");
		}

		@Override
		protected void getContentImpl() throws IOException {
			JsonToken token;
			do {
				token = parser.nextToken();
				if (token == JsonToken.FIELD_NAME) {
					String name = parser.getCurrentName();
					if (name.equals(USERS)) {
						// The first nextToken moves onto the array's START_ARRAY and the second
						// onto its first element or END_ARRAY.
						parser.nextToken();
						parser.nextToken();
						break;
					}
				}
			} while (token != null);
		}
	}

	/*
	 * Pages backwards through a timeline using the smallest id seen on the current page.
	 */
	private class TimelineReader extends BasicReader {
	    /**
	     * Number of items returned from the current page; it is reset when the next page URL is
	     * built.
	     */
	    protected int nRows = 0;
        private long minId;

        TimelineReader(AbstractConnection connection, Map<String, Object> properties, String pathExpr) {
            super(connection, properties, pathExpr);
        }

        @Override
        public JSONObject next() {
            // minId only counts items that went through next, so items that were never read do not
            // move the paging point.
            long id = (long) jsonObj.get("id");
            if (nRows++ == 0) {
                minId = id;
            } else {
                minId = Math.min(minId, id);
            }
            return super.next();
        }

        @Override
        protected String getNextPageURL() {
            nRows = 0;
            // For ids 900, 850 and 870 on one page, minId is 850 and the request asks for
            // max_id=849, so the item already seen is excluded. The URL is never null, so paging
            // stops only when hasNext meets a page whose array is empty.
            char separator = String.valueOf(originalURL).indexOf('?') < 0 ? '?' : '&';
            return String.format("%s%cmax_id=%d", originalURL, separator, minId - 1);
        }
	}

	/**
	 * Linear scan with exact string equality; returns false for an empty array.
	 */
	private static boolean contains(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return true;
            }
        }
        return false;
	}
}
