/*
 * An Elasticsearch exception subtype that takes a message and an optional cause. The public
 * constant gives a fixed message text that callers can pass or compare against.
 */
package com.zenlafen.service.datastore.api.elasticSearch;

import org.elasticsearch.ElasticsearchException;

public class ESUnavailableException extends ElasticsearchException
{
  public static final String MESSAGE_SIMULATING_FAILURE = "Simulating a failure";

  public ESUnavailableException(String msg)
  {
    super(msg);
  }

  public ESUnavailableException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

}
