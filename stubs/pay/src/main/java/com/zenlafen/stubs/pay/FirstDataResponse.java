// Stand-in for a payment processor, a billing service that cannot be had here: it answers every transaction as declined.
package com.zenlafen.stubs.pay;

import com.zenlafen.core.common.interfaces.IFirstDataResponse;

/**
 * A declined First Data transaction for a card.
 */
public class FirstDataResponse implements IFirstDataResponse
{
    private final String    m_cardNumber;

    FirstDataResponse(String cardNumber)
    {
        m_cardNumber = cardNumber;
    }

    public String getCardNumber()   { return m_cardNumber; }
    public boolean isApproved()     { return false; }
}
