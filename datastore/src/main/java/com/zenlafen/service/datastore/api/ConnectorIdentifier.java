package com.zenlafen.service.datastore.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Names another connector of the configuration by its type and order, as a hybrid connector's
 * primaryDelegate and secondaryDelegate do.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorIdentifier {

	private String m_type = null;
	/**
	 * A property missing from the JSON leaves null type and order 0. Unknown properties are
	 * ignored instead of failing the read.
	 */
	private int m_order = 0;

	public String getType()					{ return m_type; }
	public int getOrder()					{ return m_order; }
	public void setType(final String param)	{ m_type = param; }
	public void setOrder(final int param)	{ m_order = param; }
}
