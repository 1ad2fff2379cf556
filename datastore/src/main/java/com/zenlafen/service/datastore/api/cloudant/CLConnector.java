/*
 * Sends authenticated HTTP requests to a Cloudant account and tracks the databases opened on it.
 * initialize must run first: it stores the configuration, may override the user name and password
 * from a local properties file, builds the Basic credentials and probes the service with GET
 * /_all_dbs. invokeHttpRequest expands each path to the account host, sends an optional JSON body
 * and returns the response body as a string. A 4xx or 5xx response raises CLServiceException
 * carrying the status code. CLDatabase instances are cached by canonical name in a map that only
 * the synchronized create, find and remove methods touch, and the shared ObjectMapper is used by
 * CLCollection for parsing.
 */
package com.zenlafen.service.datastore.api.cloudant;

import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import org.codehaus.jackson.map.ObjectMapper;

public class CLConnector implements IConnector {

	private static final String CLASS_NAME = CLConnector.class.getName();

	private ConnectorConfiguration configuration = null;
	/**
	 * Holds "user:password", Base64-encoded into every Authorization header. It stays null until
	 * initialize runs.
	 */
	private String cloudantCredentials = null;
	/**
	 * Keyed by canonical name, so "My.Data" and "my_data" share one entry.
	 */
	private TreeMap<String,CLDatabase> databases = new TreeMap<String,CLDatabase>();
	private ObjectMapper mapper = new ObjectMapper();


	public String getHost() {
		return configuration.getHost();
	}

	public String getUserName() {
		return configuration.getUserName();
	}

	public String getPassword() {
		return configuration.getPassword();
	}

	/**
	 * Defaults to "rw" when unset; createDatabase accepts only that value, ignoring case.
	 */
	public String getPermission() {
		return configuration.getPermission() != null ? configuration.getPermission() : "rw";
	}

	public ObjectMapper getMapper() {
		return mapper;
	}

	public String getBlobUri() {
		return configuration.getBlobUri();
	}

	public String getBlobStore() {
		return configuration.getBlobStore();
	}

	public String getBlobCredentials() {
		return configuration.getBlobCredentials();
	}

	public IDriver getDriver() {
		throw new RuntimeException("Not Implemented");
	}

	/**
	 * The second argument must be a ConnectorConfiguration, otherwise the cast throws
	 * ClassCastException.
	 */
	public void initialize(IDataStoreService dss, Object o) {

		this.configuration = (ConnectorConfiguration)o;

		if (configuration.getBlobStore() == null || configuration.getBlobUri() == null) {
			throw new IllegalArgumentException("Must set blobStore and blobUri in config.properties");
		}

		try {
			// Resolved against the working directory. When the file exists, both values are
			// replaced, with null for a key that is absent.
			File include = new File("conf/config_include.properties");
			if (include.exists()) {
				Properties properties = new Properties();
				try (FileInputStream fis = new FileInputStream(include)) {
					properties.load(fis);
				}
				configuration.setUserName(properties.getProperty("com.zenlafen.service.datastore.api.cloudant.username"));
				configuration.setPassword(properties.getProperty("com.zenlafen.service.datastore.api.cloudant.password"));
			}
		} catch (Throwable t) {
			// Any failure while reading the file becomes this RuntimeException, without the
			// original cause attached.
			throw new RuntimeException("CLConnector: Failed to load Cloudant username and password from config_include.properties");
		}

		// Computed once here. The host in getFullUrlString, however, reads the user name from the
		// configuration on every call.
		cloudantCredentials = configuration.getUserName() + ":" + configuration.getPassword();

		try {
			// Probes the account so that bad credentials or an unreachable service make initialize
			// fail with IllegalStateException.
			invokeHttpRequest("GET","/_all_dbs",null);
			LOGGER.forceInfo(CLASS_NAME, "Connected successfully to Cloudant service for " + getUserName());
		} catch (ServiceException e) {
			String message = "Failed to connect to Cloudant service for " + getUserName() + " : " + e.getMessage();
			LOGGER.error(CLASS_NAME, message);
			throw new IllegalStateException(message, e);
		}
	}

	String getFullUrlString(String orig) {
		if (orig == null) {
			throw new IllegalArgumentException("urlString may not be null");
		}

		if (orig.startsWith("http")) {
			return orig;
		}

		if (!orig.startsWith("/")) {
			orig = "/" + orig;
		}

		return "https://" + configuration.getUserName() + ".cloudant.com" + orig;
	}

	/**
	 * A null json sends no body. A non-null one, even "", is streamed as UTF-8 with Content-Type
	 * application/json.
	 */
	String invokeHttpRequest(String method, String urlString, String json) throws ServiceException {

		BufferedInputStream is = null;

		urlString = getFullUrlString(urlString);

		if (LOGGER.isTrace()) {
			LOGGER.trace(CLASS_NAME, " Sending HTTP " + method + " to " + urlString + " with payload " + json);
		}

		URL url = null;
		try {
			url = new URL(urlString);
		} catch (Throwable e) {
			throw new ServiceException("Failed to create URL [" + urlString + "]", e);
		}

		try {

			HttpURLConnection hc = (HttpURLConnection) url.openConnection();
			// Bounds only the connect phase to 5000 ms; no read timeout is set here.
			hc.setConnectTimeout(5000); 
			hc.setRequestMethod(method);
			hc.setRequestProperty("Authorization", "Basic " + DatatypeConverter.printBase64Binary(cloudantCredentials.getBytes()));
			if (json != null) {
				hc.setDoOutput(true);
				// Fixed-length streaming needs the byte count of the UTF-8 body, not the character
				// count, for non-ASCII text.
				int length = json.getBytes(StandardCharsets.UTF_8).length;
				hc.setFixedLengthStreamingMode(length);
				hc.setRequestProperty("Content-Type", "application/json");
				OutputStreamWriter osw = new OutputStreamWriter(new BufferedOutputStream(hc.getOutputStream()), StandardCharsets.UTF_8);
				osw.write(json);
				osw.close();
			}

			// Stays -1 if reading the status fails, and that value is what the resulting exception
			// carries.
			int httpStatusCode = -1; 

			try {
				httpStatusCode = hc.getResponseCode();
				if (LOGGER.isTrace()) {
					LOGGER.trace(CLASS_NAME, "Received HTTP response code " + httpStatusCode);
				}
			}  catch (IOException e) {   
				throw new CLServiceException("Unable to read http response code - " + e.toString(), httpStatusCode, e);
			}

			// Integer division groups the status code: 404 gives 4 and 503 gives 5, both errors,
			// while 201 gives 2 and is treated as success.
			int statusCodeGroup = (httpStatusCode / 100);
			boolean isErrorResponse = (statusCodeGroup == 4 || statusCodeGroup == 5);

			try {
				// HttpURLConnection throws from getInputStream on error statuses, so the error
				// body is read from getErrorStream instead.
				if (isErrorResponse) {
					is = new BufferedInputStream(hc.getErrorStream());
				} else {
					is = new BufferedInputStream(hc.getInputStream());
				}
			} catch (IOException e) {
				throw new CLServiceException("No response body - " + e.toString(), httpStatusCode, e);
			}

			// Reads the whole body into memory before decoding it as UTF-8.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tempByteBuffer = new byte[8196];
			while (true) {
				int bytesRead = is.read(tempByteBuffer);
				if (bytesRead == -1) { 
					break;
				}
				baos.write(tempByteBuffer, 0, bytesRead);
			}

			// Puts the error body into the message and the status into the exception, which lets
			// callers such as CLCollection._find treat 404 as "not found".
			if (isErrorResponse) { 
				throw new CLServiceException(method + " request failed with httpStatusCode " + httpStatusCode + " : " + new String(baos.toByteArray(), StandardCharsets.UTF_8), httpStatusCode, null);
			} 

			return new String(baos.toByteArray(), StandardCharsets.UTF_8);

		} catch (ServiceException e) {
			throw e; 
		} catch (Throwable e) {
			throw new ServiceException("Failed to invokeHttpRequest: " + e.getMessage(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Returns the existing database when findDatabase sees it in the cache or on the server.
	 * Otherwise it creates the database with a PUT and caches it under the canonical name, while
	 * the CLDatabase itself receives the name as given.
	 */
	public synchronized CLDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException {

		if (!getPermission().equalsIgnoreCase("rw")) {
			throw new ServiceException("Cannot create database - permission denied");
		}

		CLDatabase db = findDatabase(databaseName, userName, password);

		if (db == null) {
			String canonicalDatabaseName = getCanonicalDatabaseName(databaseName);
			invokeHttpRequest("PUT", "/" + canonicalDatabaseName, "");
			db = CLDatabase.getInstance(this, databaseName);
			db.setStatus(IDatabaseStatus.OK);
			databases.put(canonicalDatabaseName, db);
		}

		return db;

	}

	/**
	 * A cache hit needs no request. On a miss, a successful GET of the database adds it to the
	 * cache; otherwise null is returned.
	 */
	public synchronized CLDatabase findDatabase(String databaseName, String userName, String password) throws ServiceException {

		String canonicalDatabaseName = getCanonicalDatabaseName(databaseName);
		CLDatabase db = databases.get(canonicalDatabaseName);

		if (db == null && indexDatabase(canonicalDatabaseName)) {
			db = CLDatabase.getInstance(this, databaseName);
			db.setStatus(IDatabaseStatus.OK);
			databases.put(canonicalDatabaseName, db);
		}

		return db;
	}

	/**
	 * Treats any ServiceException, including network failure, as "does not exist". Canonicalizing
	 * an already canonical name leaves it unchanged.
	 */
	boolean indexDatabase(String databaseName) {

		try {
			invokeHttpRequest("GET", "/" + getCanonicalDatabaseName(databaseName), null);
			return true;
		} catch (ServiceException e) {
			return false;
		}
	}

	public synchronized boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException {

		String canonicalDatabaseName = getCanonicalDatabaseName(databaseName);
		// The cache entry is removed only after the DELETE succeeds; synchronized like create and
		// find.
		invokeHttpRequest("DELETE", "/" + canonicalDatabaseName, null);
		databases.remove(canonicalDatabaseName);

		return true;
	}

	public void close() {
		return;
	}

	/**
	 * Lowercases and replaces dots with underscores, so "Sales.Q1" becomes "sales_q1". A null name
	 * throws NullPointerException.
	 */
	public String getCanonicalDatabaseName(String databaseName) {

		return databaseName.toLowerCase().replace(".", "_");
	}
}
