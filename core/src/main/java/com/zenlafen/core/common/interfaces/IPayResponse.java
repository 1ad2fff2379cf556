/*
 * Marker type returned by IPaymentService's IpPay and lookup methods.
 */
package com.zenlafen.core.common.interfaces;

public interface IPayResponse
{
}
