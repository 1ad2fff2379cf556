/*
 * Pages through Elasticsearch search results as key/value objects, reusing one
 * SearchRequestBuilder with moving from and size values. The constructor fetches the first page,
 * and next hands out hits one at a time, fetching the following page as soon as the current one is
 * used up, so hasNext only checks the buffered array. Keys lose their collection name prefix, and
 * close only sets a flag that makes later calls throw.
 */
package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.LOGGER;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;

public class ESResponseCursor implements IKeyValueCursor {

	private SearchRequestBuilder builder;
	private String collectionName;
	private Client client;
	/**
	 * Holds the exclusive end offset (count plus initialFrom), not the count itself.
	 */
	private int totalSize;
	private int currentFrom;
	private SearchHit[] hits;
	private int currentHit = 0;
        private boolean closed = false;
        /**
         * Updated by hasNext, which next also calls, so it records the last access.
         */
        private long lastUsed = System.currentTimeMillis();
        private String description = null;
        
	/*
	 * Pages through the results of the given search request, fetching at most 200 hits
	 * per request and starting at initialFrom.
	 */
	public ESResponseCursor(String collectionName, SearchRequestBuilder searchRequestBuilder, Client client, int totalSize, int initialFrom) {
		this.collectionName = collectionName;
		this.builder = searchRequestBuilder;
		this.client = client;
		
		// A count of zero is rejected; a negative count gives an end below initialFrom, so the
		// first page is already empty.
		if (totalSize == 0)
			throw new IllegalArgumentException(this.getClass().getName() + " may not have totalSize parameter (aka 'count') of zero");
		this.totalSize = totalSize + initialFrom;	// since we'll be counting down from this number and using it to
							// compare against collection "from" parameter
		currentFrom = initialFrom;
		nextResponse();
	}
	
	/**
	 * Requests min(end - currentFrom, 200) hits. With count 450 and initialFrom 50 the end is 500,
	 * so pages are from 50 size 200, from 250 size 200 and from 450 size 50, then size 0 ends
	 * iteration. currentFrom advances by the requested size, not the hits returned, and a page
	 * with no hits also ends iteration.
	 */
	private void nextResponse() {
	    int size = totalSize - currentFrom;
	    if (size > 200)
		size = 200;
	    if (size <= 0) {
		hits = new SearchHit[0];	// to make hasNext() return false after this
		currentHit = 0;
	    }
	    else {
	    	builder.setSize(size);
	    	builder.setFrom(currentFrom);
	    	if (LOGGER.isTrace())
	    	    LOGGER.trace(this.getClass().getName(), "nextResponse: size: " + size + " from: " + currentFrom);
	    	SearchResponse searchResponse = builder.execute().actionGet();
	    	hits = searchResponse.getHits().getHits();
	    	currentHit = 0;
	        currentFrom += size;
	    }
    }

        @Override
        public void close() {
            closed = true;
        }

        public long lastUsed() {
            return lastUsed;
        }

        public boolean isClosed() {
            return closed;
        }

        public String getDescription() {
                return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return super.toString()+(description == null ? "" : " " + description);
        }

        @Override
	public boolean hasNext() {
	    if (closed)
                throw new IllegalStateException("Cannot call hasNext(), cursor has been closed");
                
            lastUsed = System.currentTimeMillis();
	    return currentHit < hits.length;
	}

	@Override
	public synchronized KeyValueObject next() {
	    if (!hasNext())
		throw new IllegalStateException("Cannot call next(), hasNext is false");
            if (closed)
		throw new IllegalStateException("Cannot call next(), cursor has been closed");
	    String key = hits[currentHit].getId();
		// Injected fields are stripped from the source before it is returned.
		Map<String, Object> source = ESCollection.removeInjectedFields(hits[currentHit].getSource());
                String type = hits[currentHit].getType();
		// Ids must start with the collection name, except hits from indexes whose names start with
		// noserver_app_log., which keep their full id; for collection orders, an id of orders plus
		// one separator character plus 123 yields key 123.
		if (!key.startsWith(collectionName))
                {
                   if (!(hits[currentHit].getIndex()).startsWith("noserver_app_log."))
			throw new IllegalStateException("Invalid key " + key + " found for collection " + collectionName);
                }
                else
		key = key.substring(collectionName.length()+1); // strip the collection name prefix and its separator
	    currentHit++;
            
            // Fetching the next page here keeps hasNext a plain array check.
            if (currentHit == hits.length)
		nextResponse();			

	    return new KeyValueObject(key, source, type);
	}

}
