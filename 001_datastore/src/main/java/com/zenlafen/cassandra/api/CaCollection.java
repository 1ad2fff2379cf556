package com.zenlafen.cassandra.api;

import java.io.InputStream;
import java.net.URI;

public class CaCollection
{
    public String getCollectionName()                                       { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public CaObjectCursor find()                                            { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public CaObjectCursor find(String stem, boolean startsWith)             { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public Object find(String id)                                           { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public CaIdCursor index()                                               { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public boolean index(String id)                                         { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public boolean persist(String id, Object object, Class<?> classInstance) { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public boolean merge(String id, Object object, Class<?> classInstance)  { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public boolean remove(String id)                                        { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public boolean persist(String id, URI uri)                              { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public InputStream findBlobStream(String id)                            { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
}
