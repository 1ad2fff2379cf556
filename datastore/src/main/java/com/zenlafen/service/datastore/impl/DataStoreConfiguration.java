/*
 * Carries the connector list that DataStoreService parses from a JSON property with Jackson, which
 * fills the list through the setter during bean mapping.
 */
package com.zenlafen.service.datastore.impl;

import com.zenlafen.service.datastore.api.ConnectorConfiguration;

import java.util.List;

public class DataStoreConfiguration {
	
	//********************************************************************************
	//  Fields
	//********************************************************************************
	
	private List<ConnectorConfiguration> m_configList = null;

	//********************************************************************************
	//  Methods
	//********************************************************************************
	
	public List<ConnectorConfiguration> getConnectorConfigurations() {
		// This is null until the setter runs. DataStoreService treats a null or empty list as
		// having no connectors and fails its start.
		return m_configList;
	}
	
	public void setConnectorConfigurations(List<ConnectorConfiguration> config) {
		m_configList = config;
	}
}
