package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

/**
 * A payment processor's client, loaded by class name; the request is an IPayRequest or an
 * IFirstDataRequest.
 */
public interface IPayClient
{
    void init(IPaymentConfiguration configuration) throws ServiceException;
    /**
     * Returns Object, so callers cast to the processor's response type.
     */
    Object processTransaction(Object request) throws ServiceException;
}
