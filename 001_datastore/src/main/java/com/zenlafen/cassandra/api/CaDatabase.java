package com.zenlafen.cassandra.api;

import java.util.List;

public class CaDatabase
{
    public String getDatabaseName()                             { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public List<CaCollection> scan()                            { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public CaCollection createCollection(String name)           { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public CaCollection findCollection(String name)             { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public boolean indexCollection(String name)                 { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
    public boolean removeCollection(String name)                { throw new UnsupportedOperationException("Cassandra client not implemented yet"); }
}
