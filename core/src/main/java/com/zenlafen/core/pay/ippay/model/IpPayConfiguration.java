package com.zenlafen.core.pay.ippay.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The IPPAY settings of the payment configuration, handed to the pay clients.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IpPayConfiguration
{
}
