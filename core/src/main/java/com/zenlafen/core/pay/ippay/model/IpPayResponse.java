/*
 * Holds the fields that every IPPAY response subtype inherits. The transaction id and card number
 * start as null, and approved starts as false, so a response whose data never sets approved reads
 * as not approved. Jackson ignores unknown JSON properties when it maps a response, so extra
 * fields from the payment service are dropped.
 */
package com.zenlafen.core.pay.ippay.model;

import com.zenlafen.core.common.interfaces.IPayResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * What every IPPAY response carries: the transaction it answers, the card number and whether the
 * transaction was approved.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class IpPayResponse implements IPayResponse
{
    private String  m_transactionId     = null;
    private String  m_cardNum           = null;
    private boolean m_approved          = false;

    public String getTransactionId()                    { return m_transactionId; }
    public void setTransactionId(String transactionId)  { m_transactionId = transactionId; }
    public String getCardNum()                          { return m_cardNum; }
    public void setCardNum(String cardNum)              { m_cardNum = cardNum; }
    public boolean isApproved()                         { return m_approved; }
    public void setApproved(boolean approved)           { m_approved = approved; }
}
