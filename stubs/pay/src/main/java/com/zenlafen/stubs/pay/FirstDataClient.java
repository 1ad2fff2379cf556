// Stand-in for a payment processor, a billing service that cannot be had here: it answers every transaction as declined.
package com.zenlafen.stubs.pay;

import com.zenlafen.core.common.interfaces.IPayClient;
import com.zenlafen.core.common.interfaces.IPaymentConfiguration;

/**
 * The First Data client: declines every request.
 */
public class FirstDataClient implements IPayClient
{
    @Override
    public void init(IPaymentConfiguration configuration)
    {
    }

    @Override
    public Object processTransaction(Object request)
    {
        return new FirstDataResponse(((FirstDataRequest) request).getCardNumber());
    }
}
