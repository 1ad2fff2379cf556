/*
 * Walks an Elasticsearch scroll one page at a time and yields each hit's id with the
 * collection-name prefix removed. The constructor loads the first page through the given
 * response's scroll id. next() then moves an index through that page and fetches the following
 * page as soon as the last hit is taken, so hasNext() only compares the index with the page
 * length. An empty page ends iteration.
 */
package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.IIdCursor;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;

public class ESScrollIdCursor implements IIdCursor
{
  private Client client;
  private SearchResponse scrollResponse;
  private SearchHit[] hits;
  private int currentHit = 0;
  private String collectionName;

  public ESScrollIdCursor(String collectionName, Client client, SearchResponse searchResponse)
  {
    this.scrollResponse = searchResponse;
    this.client = client;
    this.collectionName = collectionName;
    // Only the scroll id of the passed response is used here; its hits are replaced by the first
    // page this call fetches.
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
    // An exhausted scroll is freed on the server; an abandoned one lives until its keep-alive ends.
    if(hits.length == 0) client.prepareClearScroll().addScrollId(scrollResponse.getScrollId()).execute();
  }

  public boolean hasNext()
  {
    return currentHit < hits.length;
  }

  public synchronized String next()
  {
    if(!hasNext())
      throw new IllegalStateException("Cannot call next, hasNext is false");
    String id = hits[currentHit].getId();
    // Checks that the id begins with the collection name, then drops that name and the one
    // character after it; for example collection "users" and id "users.42" give "42".
    if(!id.startsWith(collectionName))
      throw new IllegalStateException("Invalid id " + id + " found for collection " + collectionName);
    id = id.substring(collectionName.length() + 1);
    currentHit++;
    // Fetching ahead once the page is used up lets hasNext() answer without a network call, and an
    // empty page then makes it false.
    if( currentHit == hits.length) nextScrollResponse();
    return id;
  }
}
