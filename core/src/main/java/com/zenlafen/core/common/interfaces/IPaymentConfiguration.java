/*
 * Passed to IPayClient.init; holds the settings of each of the two processors, IpPay and
 * FirstData.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.pay.firstdata.model.FirstDataConfiguration;
import com.zenlafen.core.pay.ippay.model.IpPayConfiguration;

public interface IPaymentConfiguration
{
    IpPayConfiguration getIpPayConfiguration();
    FirstDataConfiguration getFirstDataConfiguration();
}
