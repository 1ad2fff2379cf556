/*
 * A payment request; IPaymentService looks requests up by these three ids.
 */
package com.zenlafen.core.common.interfaces;

public interface IPayRequest
{
    String getUserGuid();
    String getEntityGuid();
    String getTransactionId();
}
