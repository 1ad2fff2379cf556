// Stand-in for a payment processor, a billing service that cannot be had here: it answers every transaction as declined.
package com.zenlafen.stubs.pay;

import com.zenlafen.core.common.interfaces.IFirstDataRequest;

public class FirstDataRequest implements IFirstDataRequest
{
    private String  m_cardNumber    = null;

    public String getCardNumber()                   { return m_cardNumber; }
    @Override
    public void setCardNumber(String cardNumber)    { m_cardNumber = cardNumber; }
}
