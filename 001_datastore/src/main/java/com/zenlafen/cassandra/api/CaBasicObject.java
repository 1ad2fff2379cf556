package com.zenlafen.cassandra.api;

public class CaBasicObject
{
    public String getId()       { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public Object toObject()    { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
}
