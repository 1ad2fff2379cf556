/*
 * A static holder for one IDataStoreService. getDataStoreService returns null until
 * setDataStoreService is called, and each later call replaces the stored instance.
 */
package com.zenlafen.service.datastore.impl;

import com.zenlafen.core.common.interfaces.IDataStoreService;

public class DataStoreServiceFactory {

	private static IDataStoreService m_dataStoreService = null;
	
	public static void setDataStoreService(IDataStoreService dataStoreService) {
		m_dataStoreService = dataStoreService;
	}
	
	public static IDataStoreService getDataStoreService() {
		return m_dataStoreService;
	}
}
