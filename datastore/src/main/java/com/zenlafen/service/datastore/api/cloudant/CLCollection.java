/*
 * Stores one collection inside a shared Cloudant database by giving each document the id
 * "<lowercase collection name>:<id>", with every '/' in the id written as '$'. Reads either GET
 * one document or query _all_docs over a key range covering that prefix, and the resulting rows
 * feed the cursor classes in CLCursors. Writes accept only Map values: POST creates a document,
 * PUT with the current _rev replaces one, and DELETE with _rev removes one. The Cloudant _id and
 * _rev fields are put into the caller's map only for the request and are removed from documents
 * handed back. Blob methods keep a record holding a "uri" entry and pass the actual storage to
 * BlobSaver, using the database's blob settings.
 */
package com.zenlafen.service.datastore.api.cloudant;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.BlobSaver;
import com.zenlafen.core.common.service.ServiceException;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CLCollection implements ICollection {

	private CLDatabase database;
	private String collectionName;
	private ICollectionType m_collectionType = ICollectionType.Vanilla;

	/**
	 * Checks for a leading underscore before lowercasing, so derived document ids never start with
	 * '_', which Cloudant reserves for its own documents. "Users" becomes "users", giving ids such
	 * as "users:a$b". A null name fails with NullPointerException.
	 */
	public CLCollection(CLDatabase database, String collectionName) {
		if (collectionName.startsWith("_")) {
			throw new IllegalArgumentException("Collection name may not start with an underscore _");
		}
		collectionName = collectionName.toLowerCase();
		this.database = database;
		this.collectionName = collectionName;
	}

	/**
	 * Lists every document in this collection. The key range from getStartEndParams(null) spans
	 * all ids beginning with "<name>:", and include_docs=true makes each row carry its document.
	 */
	public IObjectCursor find() throws ServiceException {
		return new CLCursors.CLObjectCursor(getRowsForQueryUri("/_all_docs?" + getStartEndParams(null) + "&include_docs=true"));
	}

	/**
	 * No cached state is held here, so there is nothing to invalidate.
	 */
	public void markStale() {
		return;
	}

	/**
	 * Runs a GET on an _all_docs query of this database and returns the "rows" array of the parsed
	 * response. HTTP failures propagate from the connector unchanged, while parse failures are
	 * wrapped in ServiceException.
	 */
	private List<Map> getRowsForQueryUri(String queryUri) throws ServiceException {

		if (queryUri == null) {
			throw new IllegalArgumentException("queryUri may not be null");
		}

		if (!queryUri.startsWith("/")) {
			throw new IllegalArgumentException("queryUri must begin with /");
		}

		// The path has no leading slash; CLConnector.getFullUrlString adds one along with the
		// account host.
		String json = database.getConnector().invokeHttpRequest("GET", database.getDatabaseName() + queryUri, null);

		try {
			Map allDocs = database.getConnector().getMapper().readValue(json, Map.class);
			List<Map> rows = (List<Map>)allDocs.get("rows");
			return rows;
		} catch (Throwable e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Only prefix matching is supported; the stem becomes a key range over "<name>:<stem>".
	 */
	public IObjectCursor find(String stem, boolean startsWith) throws ServiceException {
		if (!startsWith) {
			throw new IllegalArgumentException("find(String, false) Not Implemented");
		}

		return new CLCursors.CLObjectCursor(getRowsForQueryUri("/_all_docs?" + "include_docs=true&" + getStartEndParams(stem)));
	}

	private String getStartEndParams(String stem) {
		if (stem == null) {
			stem = "";
		}

		return "startkey=\"" + getCloudantCollectionKey(stem) + "\"&endkey=\"" + getCloudantCollectionKey(stem + "\\ufff0\"");
	}

	/**
	 * Maps an id to its stored document id by prefixing the collection name and a colon and
	 * turning each '/' into '$'. For example "a/b" becomes "users:a$b", and null or "" becomes
	 * "users:". CLCursors.getCanonicalKey reverses this.
	 */
	private String getCloudantCollectionKey(String stem) {
		if (stem == null) {
			stem = "";
		}
		return collectionName + ":" + stem.replace("/", "$");
	}

	/**
	 * A non-null query is rejected, consistent with isQueryCapable returning false.
	 */
	public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException {
		if (query != null) {
			throw new ServiceException("Cannot process findKV: this collection is not query-capable");
		}

		if (!startsWith) {
			throw new IllegalArgumentException("findKV(String, false) Not Implemented");
		}

		return new CLCursors.CLKeyValueCursor(getRowsForQueryUri("/_all_docs?" + "include_docs=true&" + getStartEndParams(stem)));
	}

	public IObjectCursor contains(String stem) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}

	/**
	 * Returns the stored map with the Cloudant _id and _rev fields removed, or null when the
	 * server answers 404.
	 */
	public Object find(String id) throws ServiceException {
		Map obj = _find(id);
		if (obj != null) {
			obj.remove("_rev");
			obj.remove("_id");
		}
		return obj;
	}

	/**
	 * Fetches one raw document with _id and _rev still present; merge and remove need that _rev.
	 * Only a 404 becomes null; any other HTTP error is rethrown.
	 */
	private Map _find(String id) throws ServiceException {

		String json = null;

		try {
			json = database.getConnector().invokeHttpRequest("GET", "/" + database.getDatabaseName() + "/" + getCloudantCollectionKey(id), null);
		} catch (CLServiceException e) {
			if (e.getHttpStatusCode() == 404) {
				return null;
			} else {
				throw e;
			}
		}

		try {
			return database.getConnector().getMapper().readValue(json, Map.class);
		} catch (Throwable e) {
			throw new ServiceException("Failed to deserialize JSON : " + e.getMessage(), e);
		}
	}

	public IKeyValueCursor find(Set<String> ids) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}

	public IIdCursor index() throws ServiceException {
		return new CLCursors.CLIdCursor(getRowsForQueryUri("/_all_docs?" + "include_docs=false&" + getStartEndParams(null)));
	}

	public IIdCursor index(String stem, boolean startsWith) throws ServiceException {
		if (!startsWith) {
			throw new IllegalArgumentException("index(String, false) Not Implemented");
		}

		return new CLCursors.CLIdCursor(getRowsForQueryUri("/_all_docs?" + "include_docs=false&" + getStartEndParams(stem)));
	}

	/**
	 * Tests existence by fetching the whole document.
	 */
	public boolean index(String id) throws ServiceException {
		return (find(id) != null);
	}

	public Object persist(String id, Object object, Class<?> classInstance) throws ServiceException {
		return persist(id, object, classInstance, true);
	}

	/**
	 * Stores a Map under the derived id with a POST to the database. No _rev is sent, so this is a
	 * create. Any failure, HTTP errors included, is wrapped in a new ServiceException.
	 */
	public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException {

		if ((object instanceof java.util.Map) == false) {
			throw new IllegalArgumentException("CLCollection persistence only accepts MAPs");
		}

		Map map = (Map)object;

		try {
			map.put("_id", getCloudantCollectionKey(id));
			database.getConnector().invokeHttpRequest("POST", database.getDatabaseName(), database.getConnector().getMapper().writeValueAsString(map));
		} catch (Throwable e) {
			throw new ServiceException(e);
		} finally {
			// Takes _id back out whether or not the request succeeded, so the caller's map is left
			// without that field.
			map.remove("_id");
		}

		return object;
	}

	/**
	 * Replaces the stored document rather than combining fields. Only _rev is taken from the
	 * existing copy, so fields missing from the new map are gone after the PUT. When nothing is
	 * stored yet, it falls back to persist.
	 */
	public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException {
		if ((object instanceof java.util.Map) == false) {
			throw new IllegalArgumentException("CLCollection persistence only accepts MAPs");
		}

		Map newObj = (Map)object;

		Map existing = _find(id);
		if (existing == null) {
			return persist(id, object, classInstance);
		}

		try {

			newObj.put("_id", getCloudantCollectionKey(id));
			// The current revision must accompany the PUT. If the document changes between the
			// read and this request, the server rejects it and a ServiceException results.
			newObj.put("_rev", existing.get("_rev"));

			database.getConnector().invokeHttpRequest("PUT", database.getDatabaseName() + "/" + getCloudantCollectionKey(id), database.getConnector().getMapper().writeValueAsString(newObj));

		} catch (Throwable e) {
			throw new ServiceException(e);
		} finally {
			newObj.remove("_id");
			newObj.remove("_rev");
		}

		return object;
	}

	public boolean remove(String id) throws ServiceException {
		return remove(id, null);
	}

	/**
	 * Reads the document first to learn its _rev, which the DELETE requires. Returns false without
	 * sending a request when the document is absent.
	 */
	public boolean remove(String id, String type) throws ServiceException {

		Map existing = _find(id);
		if (existing == null) {
			return false;
		}

		try {
			database.getConnector().invokeHttpRequest("DELETE", database.getDatabaseName() + "/" + getCloudantCollectionKey(id) + "?rev=" + existing.get("_rev"), null);
			return true;
		} catch (Throwable e) {
			throw new ServiceException(e);
		}
	}

	public String getCollectionName() {
		return collectionName;
	}

	public boolean isAvailable() throws ServiceException {
		return true;
	}

	public boolean isQueryCapable() throws ServiceException {
		return false;
	}

	public IKeyValueCursor query(IQuery query) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}

	/**
	 * Covers the same range as find(), but yields key/document pairs whose ids are turned back
	 * into caller ids by CLCursors.getCanonicalKey.
	 */
	public IKeyValueCursor dumpCollection() throws ServiceException {
		return new CLCursors.CLKeyValueCursor(getRowsForQueryUri("/_all_docs?" + "include_docs=true&" + getStartEndParams(null)));
	}

	public ICollectionType getCollectionType() {
		return m_collectionType;
	}

	public void setCollectionType(ICollectionType cType) {
		if (cType == null) {
			throw new IllegalArgumentException("CollectionType may not be null");
		}
		m_collectionType = cType;
	}

	public InputStream findBlobStream(String id) throws ServiceException {
		return this.findStreamWithLength(id).getStream();
	}

	/**
	 * Reads the record written by persist(String, URI, boolean) and opens the blob named by its
	 * "uri" entry. The cast relies on the parsed map being a HashMap. A missing record gives a
	 * null map, whose NullPointerException is wrapped in ServiceException.
	 */
	public IStreamWithLength findStreamWithLength(String id) throws ServiceException {
		HashMap<String,String> map = (HashMap) find(id);
		try {
			return BlobSaver.findBlobStreamWithLength(database.getBlobStore(), map.get("uri"));
		} catch (Throwable e) {
			throw new ServiceException(e);
		}
	}

	public void removeBlob(String id) throws ServiceException {
		removeBlob(id, true);
	}

	/**
	 * Deletes the blob from the store first and the record after it, so a failed blob delete
	 * leaves the record in place. With removeFromRepo false, only the record is removed.
	 */
	public void removeBlob(String id, boolean removeFromRepo) throws ServiceException {
		HashMap<String,String> map = (HashMap) find(id);
		try {
			if (removeFromRepo) BlobSaver.removeBlob(database.getBlobStore(), map.get("uri"), database.getBlobCredentials());
		} catch (Throwable e) {
			throw new ServiceException(e);
		}
		remove(id);
	}

	/**
	 * With saveToRepo, BlobSaver copies the source into the blob store and the URI it returns is
	 * the one recorded; otherwise the given URI is recorded as is. The record is a one-entry map
	 * {"uri": ...} stored through the POST in persist.
	 */
	public URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException {
		try {
			if (saveToRepo) {
				blobUri = BlobSaver.saveBlobStream(database.getDomain(), database.getContext(), database.getBlobUri(), database.getBlobStore(),database.getBlobCredentials(), blobUri, "application/octet-stream");
			}
		} catch (Throwable e) {
			throw new ServiceException(e);
		}
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("uri", blobUri.toString());
		persist(id, map, map.getClass());
		return blobUri;
	}

	/**
	 * Opens a blob directly by its URI without consulting any record in the collection.
	 */
	public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException {
		try {
			return BlobSaver.findBlobStreamWithLength(database.getBlobStore(), uriToFind.toString());
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
