/*
 * Iterates an Elasticsearch scroll and returns the source map of each hit with injected fields
 * removed. As in the other scroll cursors, the constructor loads the first page through the given
 * response's scroll id. next() walks that page and fetches the next page once the last hit is
 * returned, so an empty page ends iteration.
 */
package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.IObjectCursor;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;

public class ESScrollObjectCursor implements IObjectCursor
{
  private static final String CLASS_NAME = ESScrollObjectCursor.class.getName();
  private Client client;
  private SearchResponse scrollResponse;
  private SearchHit[] hits;
  private int currentHit = 0;

  public ESScrollObjectCursor(Client client, SearchResponse searchResponse)
  {
    this.scrollResponse = searchResponse;
    this.client = client;
    // Only the scroll id of the passed response is used; its own hits are replaced by the first
    // fetched page.
    nextScrollResponse();
  }

  private synchronized void nextScrollResponse()
  {
    this.scrollResponse = client.prepareSearchScroll(scrollResponse.getScrollId())
                                .setScroll(ESConnector.SCROLL_KEEP_ALIVE)
                                .execute()
                                .actionGet();
    hits = scrollResponse.getHits().hits();
    currentHit = 0;
  }

  public boolean hasNext()
  {
    return currentHit < hits.length;
  }

  public synchronized Object next()
  {
    if(!hasNext())
      throw new IllegalStateException("Cannot call next, hasNext is false");
    Map<String, Object> source = ESCollection.removeInjectedFields(hits[currentHit].getSource());
    currentHit++;
    // Fetching here, before the map is returned, lets hasNext() answer without a network call.
    if( currentHit == hits.length) nextScrollResponse();
    return source;
  }

  public List<Object> toObjectList()
  {
    throw new RuntimeException("Not Implemented");
  }
}
