/*
 * Stores a collection as one HSQL table of string keys and JSON text values, converting Map values
 * with a shared Jackson mapper. The constructor creates the table and a unique key index, and goes
 * on without error when either already exists. Every read opens a connection, loads all matching
 * rows into an in-memory cursor and closes the connection before returning. Blob entries are
 * ordinary rows whose value is a map holding a "uri", and BlobSaver moves their content to and
 * from the database's blob store.
 */
package com.zenlafen.service.datastore.api.hsqldb;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.BlobSaver;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;

import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class HSQLCollection implements ICollection 
{
  /**
   * Shared by all instances, both to serialize values on write and to parse O_VALUE text into Maps
   * on read.
   */
  public static ObjectMapper c_mapper = new ObjectMapper();
  private String collectionName;
  private HSQLDatabase database;
  private ICollectionType collectionType = ICollectionType.Vanilla;
  /**
   * Table name that the database derives from the collection name; every SQL statement in this
   * class targets it.
   */
  private String normalizedTableName;
  private boolean relational = false;

  public HSQLCollection(HSQLDatabase database, String collectionName) throws SQLException
  {
    this.collectionName = collectionName;
    this.normalizedTableName = database.getNormalizedTableName(collectionName);
    this.database = database;

    Connection connection = null;
    Statement statement = null;

    try
    {
      try 
      {
        connection = database.getConnection();
        statement = connection.createStatement();
        // Keys are capped at 255 characters and the serialized JSON at 65535.
        String query = "CREATE TABLE " + normalizedTableName + " (O_KEY VARCHAR(255) NOT NULL PRIMARY KEY, O_VALUE varchar(65535)NOT NULL)";
        statement.executeUpdate(query);
      } 
      catch (SQLException e) 
      {
        // Matching on the message text lets construction run again for an existing table; any
        // other failure propagates.
        if (!e.getMessage().toLowerCase().contains("already exists")) 
        {
          throw e;
        }
      }
      try 
      {
        // Reuses the statement from the create step, so this runs whether the table was just
        // created or already existed.
        String query = "CREATE UNIQUE INDEX PRIMARY_IDX ON " + normalizedTableName + " (O_KEY)";
        statement.executeUpdate(query);
      } 
      catch (SQLException e) 
      {
        if (!e.getMessage().toLowerCase().contains("already exists")) 
        {
          throw e;
        }
      }        
    } 
    finally 
    {
      // Errors on close are swallowed so they cannot hide an exception thrown from the create
      // steps.
      try 
      {
        if (connection != null) 
        {
          connection.close();
        }
      } 
      catch (Throwable t) 
      {
      }
    }
  }

  public boolean isAvailable() throws ServiceException {
    return true;
  }

  public void markStale() {
  }

  /**
   * Returns every value in the table, parsed from JSON into a Map, in whatever order the database
   * yields the rows.
   */
  public IObjectCursor find() throws ServiceException {
    HSQLObjectCursor cursor = new HSQLObjectCursor();

    String query = "SELECT O_VALUE FROM " + normalizedTableName;
    Connection connection = null;
    Statement statement = null;

    try 
    {
      connection = database.getConnection();
      statement = connection.createStatement();

      ResultSet resultSet = statement.executeQuery(query);

      while (resultSet.next()) 
      {
        cursor.add(c_mapper.readValue(getClobOrString(resultSet, "O_VALUE"), Map.class));
      }
      resultSet.close();
      statement.close();
    } 
    catch (Throwable t) 
    {
      // Any failure, including a JSON parse error, is logged and rethrown as a ServiceException
      // that names the SQL text.
      LOGGER.logStackTrace(t);
      throw new ServiceException("SQL failed: " + query + " : " + t);
    } 
    finally 
    {
      try 
      {
        if (connection != null) 
        {
          connection.close();
        }
      } 
      catch (Throwable t) 
      {
      }
    }

    return cursor;
  }

  public String getCollectionName() 
  {
    return collectionName;
  }

  /**
   * Works like find() but pairs each value with its key; the type slot of each KeyValueObject is
   * left null.
   */
  public IKeyValueCursor dumpCollection() throws ServiceException {
    HSQLKeyValueCursor cursor = new HSQLKeyValueCursor();

    String query = "select O_KEY, O_VALUE from " + normalizedTableName;
    Connection connection = null;
    Statement statement = null;

    try {
      connection = database.getConnection();
      statement = connection.createStatement();

      ResultSet resultSet = statement.executeQuery(query);

      while (resultSet.next()) {
        cursor.add(new KeyValueObject(resultSet.getString(1), c_mapper.readValue(getClobOrString(resultSet, "O_VALUE"), Map.class), null));
      }
      resultSet.close();
      statement.close();
    } catch (Throwable t) {
      LOGGER.logStackTrace(t);
      throw new ServiceException("SQL failed: " + query + " : " + t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }

    return cursor;
  }

  public IKeyValueCursor query(IQuery query) throws ServiceException {
    throw new RuntimeException("Not Implemented");
  }

  public boolean isQueryCapable() {
    return false;
  }

  public IObjectCursor find(String stem, boolean startsWith) throws ServiceException {
    HSQLObjectCursor cursor = new HSQLObjectCursor();

    String query = null;
    Connection connection = null;
    PreparedStatement statement = null;

    try {
      connection = database.getConnection();
      String find;
      // Builds a LIKE pattern from the stem: with startsWith, "abc" becomes "abc%" and matches
      // keys that begin with abc, otherwise "%abc" matches keys that end with it. Any % or _ in
      // the stem also acts as a wildcard.
      if (startsWith) {
        find = stem + "%";
      } else {
        find = "%" + stem;
      }
      query = "SELECT O_VALUE FROM " + normalizedTableName + " where O_KEY like ?";
      statement = connection.prepareStatement(query);
      statement.setString(1, find);

      ResultSet resultSet = statement.executeQuery();

      while (resultSet.next()) {
        cursor.add(c_mapper.readValue(getClobOrString(resultSet, "O_VALUE"), Map.class));
      }
      resultSet.close();
      statement.close();
    } catch (Throwable t) {
      LOGGER.logStackTrace(t);
      throw new ServiceException("SQL failed: " + query + " : " + t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }

    return cursor;
  }

  public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException {
    // Only stem matching is supported, so any non-null query is rejected before the database is
    // touched.
    if (query != null) {
      throw new ServiceException("Cannot process findKV: this collection is not query-capable");
    }

    HSQLKeyValueCursor cursor = new HSQLKeyValueCursor();

    String sqlQueryString = null;
    Connection connection = null;
    PreparedStatement statement = null;

    try {
      connection = database.getConnection();
      String find;
      if (startsWith) {
        find = stem + "%";
      } else {
        find = "%" + stem;
      }
      // Unlike find(stem, startsWith), these rows come back sorted by key.
      sqlQueryString = "SELECT O_KEY, O_VALUE FROM " + normalizedTableName + " where O_KEY like ? order by O_KEY";
      statement = connection.prepareStatement(sqlQueryString);
      statement.setString(1, find);

      ResultSet resultSet = statement.executeQuery();

      while (resultSet.next()) {
        String key = resultSet.getString(1);
        Map value = c_mapper.readValue(getClobOrString(resultSet, "O_VALUE"), Map.class);
        cursor.add(new KeyValueObject(key, value, null));
      }
      resultSet.close();
      statement.close();
    } catch (Throwable t) {
      LOGGER.logStackTrace(t);
      throw new ServiceException("SQL failed: " + sqlQueryString + " : " + t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }
    return cursor;
  }

  public IObjectCursor contains(String stem) throws ServiceException {
    return null;
  }

  /**
   * Returns the parsed Map for the key, or null when no row matches; O_KEY is the primary key, so
   * at most one row is read.
   */
  public Object find(String id) throws ServiceException {
    Object retVal = null;
    String query = null;
    Connection connection = null;
    PreparedStatement statement = null;

    try {
      connection = database.getConnection();
      query = "select O_VALUE from " + normalizedTableName + " where O_KEY = ?";
      statement = connection.prepareStatement(query);
      statement.setString(1, id);

      ResultSet resultSet = statement.executeQuery();
      if (resultSet.next()) 
      {
        retVal = c_mapper.readValue(getClobOrString(resultSet, "O_VALUE"), Map.class);
      }
      resultSet.close();
    } catch (Throwable t) {
      LOGGER.logStackTrace(t);
      throw new ServiceException("SQL failed: " + query + " : " + t);
    } finally {
      try {
        if (connection != null) 
        {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }
    return retVal;
  }

  private String getClobOrString(ResultSet resultSet, String columnName) throws SQLException
  {
    return resultSet.getString(columnName);
  }

  /**
   * Looks up each id through find(id), each on its own connection. An id with no row still yields
   * an entry whose value is null, and entries follow the set's iteration order.
   */
  public IKeyValueCursor find(Set<String> ids) throws ServiceException {
    if (ids == null || ids.size() == 0) {
      throw new IllegalArgumentException("ids may not be null or empty");
    }
    HSQLKeyValueCursor cursor = new HSQLKeyValueCursor();
    for (String id : ids) {
      cursor.add(new KeyValueObject(id, find(id), null));
    }
    return cursor;
  }

  /**
   * Collects every key in the table, in no set order.
   */
  public IIdCursor index() throws ServiceException {
    HSQLIdCursor cursor = new HSQLIdCursor();

    String query = "select O_KEY from " + normalizedTableName;
    Connection connection = null;
    Statement statement = null;

    try {
      connection = database.getConnection();
      statement = connection.createStatement();
      ResultSet resultSet = statement.executeQuery(query);
      while (resultSet.next()) {
        cursor.add(resultSet.getString(1));
      }
      resultSet.close();
      statement.close();
    } catch (Throwable t) {
      LOGGER.logStackTrace(t);
      throw new ServiceException("SQL failed: " + query + " : " + t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }

    return cursor;
  }

  /**
   * Uses the same LIKE pattern rules as find(stem, startsWith) but returns keys instead of values.
   */
  public IIdCursor index(String stem, boolean startsWith) throws ServiceException {
    HSQLIdCursor cursor = new HSQLIdCursor();

    String query = null;
    Connection connection = null;
    PreparedStatement statement = null;

    try {
      connection = database.getConnection();
      String find;
      if (startsWith) {
        find = stem + "%";
      } else {
        find = "%" + stem;
      }
      query = "select O_KEY from " + normalizedTableName + " where O_KEY like ?";
      statement = connection.prepareStatement(query);
      statement.setString(1, find);

      ResultSet resultSet = statement.executeQuery();
      while (resultSet.next()) {
        cursor.add(resultSet.getString(1));
      }
      resultSet.close();
      statement.close();
    } catch (Throwable t) {
      LOGGER.logStackTrace(t);
      throw new ServiceException("SQL failed: " + query + " : " + t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }

    return cursor;
  }

  /**
   * Existence check; merge uses it to choose between insert and update.
   */
  public boolean index(String id) throws ServiceException {
    boolean found = false;

    String query = "select O_KEY from " + normalizedTableName + " where O_KEY = ?";
    Connection connection = null;
    PreparedStatement statement = null;

    try {
      connection = database.getConnection();
      statement = connection.prepareStatement(query);
      statement.setString(1, id);
      ResultSet resultSet = statement.executeQuery();
      if (resultSet.next()) {
        found = true;
      }
      resultSet.close();
    } catch (Throwable t) {
      LOGGER.logStackTrace(t);
      throw new ServiceException("SQL failed: " + query + " : " + t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }
    return found;
  }

  public Object persist(String id, Object object, Class<?> classInstance) throws ServiceException {
    return persist(id, object, classInstance, true);
  }

  /**
   * Serializes the Map to JSON and inserts it as a new row. Because O_KEY is the primary key, an
   * id that is already present makes the insert fail, which surfaces as a ServiceException. The
   * object passed in is returned.
   */
  public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException {
    if (!(object instanceof Map)) {
      throw new ServiceException("HSQLDataStoreService only accepts Maps");
    }

    String query = null;
    Connection connection = null;
    PreparedStatement statement = null;
    try {
      connection = database.getConnection();

      query = "insert into " + normalizedTableName + " (O_KEY, O_VALUE) values(?, ?)";
      if (LOGGER.isTrace()) {
        LOGGER.trace(this.getClass().getName(), query);
      }
      statement = connection.prepareStatement(query);
      statement.setString(1, id);

      statement.setString(2, c_mapper.writeValueAsString(object));

      statement.executeUpdate();
      statement.close();
    } catch (Throwable t) {
      // Unlike the read methods, failures here are rethrown without being logged first.
      throw new ServiceException("SQL failed: " + query + " : " + t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }

    return object;
  }

  /**
   * Acts as an upsert: it inserts through persist when the key is absent and otherwise replaces
   * the stored JSON. The existence check and the write run on separate connections.
   */
  public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException {
    if (!(object instanceof Map)) {
      throw new ServiceException("HSQLDataStoreService only accepts Maps");
    }

    if (!index(id)) {
      return persist(id, object, classInstance);
    }

    Connection connection = null;
    PreparedStatement statement = null;

    try {
      connection = database.getConnection();

      String query = "update " + normalizedTableName + " set O_VALUE = ? where O_KEY = ?";
      if (LOGGER.isTrace()) {
        LOGGER.trace(this.getClass().getName(), query);
      }
      statement = connection.prepareStatement(query);
      // Parameters are bound by position: the key fills the second placeholder, in the WHERE
      // clause, and the JSON fills the first, in SET.
      statement.setString(2, id);

      statement.setString(1, c_mapper.writeValueAsString(object));

      statement.executeUpdate();
      statement.close();
    } catch (Throwable t) {
      throw new ServiceException(t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }

    return object;
  }

  /**
   * Reads the row for the id, which should be a map written by persist(id, URI, ...), and opens
   * its "uri" through the blob store. The cast requires the parsed value to be a HashMap.
   */
  public IStreamWithLength findStreamWithLength(String id) throws ServiceException {
    HashMap<String,String> map = (HashMap) find(id);
    try {
      return BlobSaver.findBlobStreamWithLength(database.getBlobStore(), map.get("uri"));
    } catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  /**
   * Drops the length and returns only the stream.
   */
  public InputStream findBlobStream(String id) throws ServiceException {
    return findStreamWithLength(id).getStream();
  }

  /**
   * Resolves the URI directly against the blob store without reading any row.
   */
  public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException {
    try {
      return BlobSaver.findBlobStreamWithLength(database.getBlobStore(), uriToFind.toString());
    } catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  /**
   * With saveToRepo, the content at blobUri is copied into the database's blob store and the
   * returned URI replaces the given one; otherwise the given URI is stored as it is. The row value
   * is {"uri": ...}, inserted through persist, so an id that already exists makes this fail.
   */
  public URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException {
    try {
      if (saveToRepo) {
        blobUri = BlobSaver.saveBlobStream(database.getDomain(), database.getContext(), database.getBlobUri(), database.getBlobStore(),database.getBlobCredentials(), blobUri, "application/octet-stream");
      }
      HashMap<String,String> map = new HashMap<String,String>();
      map.put("uri", blobUri.toString());
      persist(id, map, map.getClass());
      return blobUri;
    } catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  public void removeBlob(String id) throws ServiceException
  {
    removeBlob(id, true);
  }

  /**
   * With removeFromRepo, the blob at the stored "uri" is deleted before the row, so if that
   * deletion throws, the row remains.
   */
  public void removeBlob(String id, boolean removeFromRepo) throws ServiceException {
    try {
      HashMap<String,String> map = (HashMap) find(id);
      if (removeFromRepo) {
        BlobSaver.removeBlob(database.getBlobStore(), map.get("uri"), database.getBlobCredentials());
      }
      remove(id);
    } catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  public boolean remove(String id) throws ServiceException {
    return remove(id, null);
  }

  /**
   * Deletes the row by key and returns true whether or not a row existed; only a failure throws.
   */
  public boolean remove(String id, String type) throws ServiceException {
    Connection connection = null;
    PreparedStatement statement = null;

    try {
      connection = database.getConnection();
      try {
        String query = "delete from " + normalizedTableName + " where O_KEY = ?";
        if (LOGGER.isTrace()) {
          LOGGER.trace(this.getClass().getName(), query);
        }
        statement = connection.prepareStatement(query);
        statement.setString(1, id);

        statement.executeUpdate();
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    } catch (Throwable t) {
      throw new ServiceException(t);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }
    return true;
  }

  public ICollectionType getCollectionType() {
    return collectionType;
  }

  /**
   * Rejecting null means getCollectionType never returns null; the default is Vanilla.
   */
  public void setCollectionType(ICollectionType cType) {
    if (cType == null) {
      throw new IllegalArgumentException("CollectionType may not be null");
    }
    collectionType = cType;
  }

}
