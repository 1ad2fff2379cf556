package com.zenlafen.apps.common.monitor.model;

/**
 * The URI to fetch a whole log file from.
 */
public class UriNode
{
    /**
     * Null until the field is filled; there is no setter.
     */
    private String  uri     = null;

    public String getUri()  { return uri; }
}
