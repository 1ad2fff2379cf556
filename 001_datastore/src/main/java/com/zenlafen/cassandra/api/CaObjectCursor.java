package com.zenlafen.cassandra.api;

public class CaObjectCursor
{
    public boolean hasNext()        { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public CaBasicObject next()     { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
}
