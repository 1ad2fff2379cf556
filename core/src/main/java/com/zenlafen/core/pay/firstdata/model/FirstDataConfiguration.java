package com.zenlafen.core.pay.firstdata.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The First Data settings of the payment configuration, handed to the pay clients.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirstDataConfiguration
{
}
