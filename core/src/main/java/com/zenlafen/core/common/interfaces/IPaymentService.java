/*
 * Runs a transaction through a chosen processor, or directly as an IpPay request, and looks stored
 * requests and responses up by user guid, entity guid or transaction id. The lookups by guid
 * return lists, the lookups by transaction id return a single request or response.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.util.List;

public interface IPaymentService
{
    /**
     * The payment processors; getType() is the "processor" value of a pay client's configuration.
     */
    enum Processor
    {
        IPPAY, FIRSTDATA;

        public String getType()
        {
            // IPPAY gives "ippay" and FIRSTDATA gives "firstdata", the value a PayClient's
            // processor field is matched against.
            return name().toLowerCase();
        }
    }

    /**
     * Request and result are typed Object so one entry point takes either request type.
     */
    Object processTransaction(Object request, Processor processor) throws ServiceException;
    IPayResponse processIpPayTransaction(IPayRequest request) throws ServiceException;
    List<IPayRequest> getAllRequestsByUserGuid(String userGuid) throws ServiceException;
    List<IPayResponse> getAllResponseByUserGuid(String userGuid) throws ServiceException;
    List<IPayRequest> getAllRequestsByEntityGuid(String entityGuid) throws ServiceException;
    List<IPayResponse> getAllResponsesByEntityGuid(String entityGuid) throws ServiceException;
    IPayRequest getRequestByTransactionId(String transactionId) throws ServiceException;
    IPayResponse getResponseByTransactionId(String transactionId) throws ServiceException;
}
