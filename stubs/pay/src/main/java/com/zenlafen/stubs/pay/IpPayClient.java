// Stand-in for a payment processor, a billing service that cannot be had here: it answers every transaction as declined.
package com.zenlafen.stubs.pay;

import com.zenlafen.core.common.interfaces.IPayClient;
import com.zenlafen.core.common.interfaces.IPaymentConfiguration;
import com.zenlafen.core.pay.ippay.model.BadAuthOnlyResponse;
import com.zenlafen.core.pay.ippay.model.IpPayRequest;

/**
 * The IPPAY client: declines every request, answering with its transaction id and card number.
 */
public class IpPayClient implements IPayClient
{
    @Override
    public void init(IPaymentConfiguration configuration)
    {
    }

    @Override
    public Object processTransaction(Object request)
    {
        IpPayRequest payRequest = (IpPayRequest) request;
        BadAuthOnlyResponse response = new BadAuthOnlyResponse();
        response.setTransactionId(payRequest.getTransactionId());
        response.setCardNum(payRequest.getCardNum());
        response.setApproved(false);
        return response;
    }
}
