/*
 * In-memory cursors over the "rows" array of a Cloudant _all_docs response: one yields ids only,
 * one documents, and one key/document pairs. Each constructor copies all rows up front, so
 * iterating makes no further requests. Documents have _id and _rev removed in place, and keys are
 * turned back into caller ids by getCanonicalKey, the reverse of CLCollection's id mapping.
 */
package com.zenlafen.service.datastore.api.cloudant;

import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.KeyValueObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CLCursors {

	/**
	 * Drops everything up to and including the first colon, then turns each '$' back into '/'. For
	 * example "users:a$b" gives "a/b", and "users:x:y" gives "x:y".
	 */
	public static String getCanonicalKey(String cloudantKey) {
		if (cloudantKey.contains(":") == false) {
			throw new IllegalStateException("Found a Cloudant key without a ':' in it : " + cloudantKey);
		}

		cloudantKey = cloudantKey.substring(cloudantKey.indexOf(":")+1);
		return cloudantKey.replace("$","/");
	}

	public static class CLObjectCursor implements IObjectCursor {

		private List<Map> m_objs;
		private int m_ptr = 0;

		public CLObjectCursor(List<Map> rows) {
			m_objs = new ArrayList<Map>();
			for (Map row : rows) {
				// Needs rows fetched with include_docs=true; CLCollection sets that for object and
				// key-value cursors and sets include_docs=false only for id cursors.
				Map value = (Map)row.get("doc");
				value.remove("_id");
				value.remove("_rev");
				m_objs.add(value);
			}
		}

		public boolean hasNext() {
			return (m_ptr < m_objs.size());
		}

		/**
		 * Returns null past the end instead of throwing.
		 */
		public Object next() {
			if (hasNext()) {
				return m_objs.get(m_ptr++);
			}
			return null;
		}

		public List<Object> toObjectList() {
			return null;
		}
	}

	public static class CLIdCursor implements IIdCursor {

		private String[] m_ids;
		private int m_ptr = 0;

		public CLIdCursor(List<Map> rows) {

			m_ids = new String[rows.size()];

			int i = 0;
			for (Map row : rows) {
				m_ids[i++] = getCanonicalKey((String)row.get("key"));
			}
		}

		public boolean hasNext() {
			return (m_ptr < m_ids.length);
		}

		public String next() {
			if (hasNext()) {
				return m_ids[m_ptr++];
			}
			return null;
		}
	}

	public static class CLKeyValueCursor implements IKeyValueCursor {

		private ArrayList<KeyValueObject> list = new ArrayList<KeyValueObject>();
		private int pointer = 0;
		private boolean closed = false;
		private long lastUsed = System.currentTimeMillis();
		private String description = null;

		public CLKeyValueCursor(List<Map> rows) {
			for (Map row : rows) {
				String key = getCanonicalKey((String)row.get("key"));
				Map value = (Map)row.get("doc");
				value.remove("_id");
				value.remove("_rev");
				list.add(new KeyValueObject(key, value,null));
			}
		}

		public boolean isClosed() {
			return this.closed;
		}

		public String getDescription() {
			return this.description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String toString() {
			return super.toString() + (this.description == null ? "" : " " + description);
		}

		/**
		 * Synchronized so the closed check, the pointer and lastUsed are updated consistently
		 * across threads; every read refreshes lastUsed.
		 */
		public synchronized boolean hasNext() {
			if (this.closed) {
				throw new IllegalStateException("Cannot call hasNext(), cursor has been closed");
			}

			this.lastUsed = System.currentTimeMillis();
			return (this.pointer < this.list.size());
		}

		/**
		 * Unlike the other two cursors, reading past the end throws IndexOutOfBoundsException from
		 * the list instead of returning null.
		 */
		public synchronized KeyValueObject next() {
			if (this.closed) {
				throw new IllegalStateException("Cannot call next(), cursor has been closed");
			}

			this.lastUsed = System.currentTimeMillis();
			return this.list.get(this.pointer++);
		}

		public void close() {
			this.closed = true;
		}

		public long lastUsed() {
			return this.lastUsed;
		}
	}
}
