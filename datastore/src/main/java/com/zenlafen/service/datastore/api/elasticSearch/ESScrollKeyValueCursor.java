/*
 * Iterates an Elasticsearch scroll as key/value objects, one page of hits at a time. The
 * constructor loads the first page through the given response's scroll id, and next() moves an
 * index through the page, fetching the next page when the last hit is taken. Each hit becomes a
 * KeyValueObject holding its id without the collection prefix, its source with injected fields
 * removed, and its document type. hasNext() stamps lastUsed, and close() sets a flag that
 * hasNext() and next() check; lastUsed, the closed flag and an optional description are exposed
 * through plain accessors.
 */
package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.LOGGER;

import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;

public class ESScrollKeyValueCursor implements IKeyValueCursor
{
  private static final String CLASS_NAME = ESScrollKeyValueCursor.class.getName();
  private Client client;
  private SearchResponse scrollResponse;
  private SearchHit[] hits;
  private int currentHit = 0;
  private String collectionName;
  private boolean closed = false;
  /**
   * Refreshed by every hasNext() call, including the one made inside next(), so it holds the time
   * the cursor was last read.
   */
  private long lastUsed = System.currentTimeMillis();
  private String description = null;

  public ESScrollKeyValueCursor(String collectionName, Client client, SearchResponse searchResponse)
  {
    this.scrollResponse = searchResponse;
    this.client = client;
    this.collectionName = collectionName;
    nextScrollResponse();
  }

  private synchronized void nextScrollResponse()
  {
    // Each fetch passes the keep-alive again, which keeps the server-side scroll open for another
    // period.
    SearchScrollRequestBuilder builder = client.prepareSearchScroll(scrollResponse.getScrollId()).setScroll(ESConnector.SCROLL_KEEP_ALIVE);
    scrollResponse = builder.execute().actionGet();
    hits = scrollResponse.getHits().hits();
    if(LOGGER.isTrace()) LOGGER.trace(CLASS_NAME, "Retrieved scroll response with " + hits.length + " hits");
    currentHit = 0;
  }

  @Override
  public void close()
  {
    // Sets the flag, so later hasNext or next calls throw, and frees the scroll on the server.
    closed = true;
    client.prepareClearScroll().addScrollId(scrollResponse.getScrollId()).execute();
  }

  public long lastUsed()
  {
    return lastUsed;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public String getDescription()
  {
    return description;
  }

  @Override
  public void setDescription(String description)
  {
    this.description = description;
  }

  public String toString()
  {
    // The description is appended after a space only when one has been set.
    return super.toString() + (description == null ? "" : " " + description);
  }

  public boolean hasNext()
  {
    if(closed)
    {
      throw new IllegalStateException("Cannot call hasNext(), cursor has been closed");
    }
    lastUsed = System.currentTimeMillis();
    return currentHit < hits.length;
  }

  /**
   * Validates the key against the collection before advancing, so a rejected hit leaves currentHit
   * unchanged.
   */
  public synchronized KeyValueObject next()
  {
    if(!hasNext())
      throw new IllegalStateException("Cannot call next(), hasNext is false");
    if(closed)
    {
      throw new IllegalStateException("Cannot call next(), cursor has been closed");
    }
    String key = hits[currentHit].getId();
    String type = hits[currentHit].getType();
    Map<String, Object> source = ESCollection.removeInjectedFields(hits[currentHit].getSource());
    // Only hits from indices starting with "noserver_app_log." may keep a key without the prefix.
    if(!key.startsWith(collectionName) && !hits[currentHit].getIndex().startsWith("noserver_app_log."))
      throw new IllegalStateException("Invalid key " + key + " found for collection " + collectionName);
    // Strips the collection name and one following character only when the key carries it; for
    // example "orders.7" in collection "orders" becomes "7", while an unprefixed key from a log
    // index is returned unchanged.
    if(key.startsWith(collectionName)) key = key.substring(collectionName.length() + 1);
    currentHit++;
    // Loading the next page here keeps hasNext() a plain index comparison; an empty page then ends
    // iteration.
    if( currentHit == hits.length) nextScrollResponse();
    return new KeyValueObject(key, source, type);
  }
}
