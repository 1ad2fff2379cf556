/*
 * Holds the four string fields that every IPPAY request subtype inherits, each null until its
 * setter runs. The three getters marked @Override meet the IPayRequest contract, and the card
 * number has a getter and setter of its own. The subtypes declare no members, so they differ only
 * by their class. Jackson skips unknown properties when it reads one of these objects, so extra
 * fields in the incoming JSON don't make mapping fail.
 */
package com.zenlafen.core.pay.ippay.model;

import com.zenlafen.core.common.interfaces.IPayRequest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * What every IPPAY request carries for the payment service: whose it is, its transaction and its
 * card number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class IpPayRequest implements IPayRequest
{
    private String  m_userGuid          = null;
    private String  m_entityGuid        = null;
    private String  m_transactionId     = null;
    private String  m_cardNum           = null;

    @Override
    public String getUserGuid()                         { return m_userGuid; }
    public void setUserGuid(String userGuid)            { m_userGuid = userGuid; }
    @Override
    public String getEntityGuid()                       { return m_entityGuid; }
    public void setEntityGuid(String entityGuid)        { m_entityGuid = entityGuid; }
    @Override
    public String getTransactionId()                    { return m_transactionId; }
    public void setTransactionId(String transactionId)  { m_transactionId = transactionId; }
    public String getCardNum()                          { return m_cardNum; }
    public void setCardNum(String cardNum)              { m_cardNum = cardNum; }
}
