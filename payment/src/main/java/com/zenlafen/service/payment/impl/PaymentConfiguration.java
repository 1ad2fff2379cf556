/*
 * Holds the payment settings that PaymentService builds from a JSON property with Jackson:
 * settings for the IpPay and FirstData processors plus the list of pay clients to load. Jackson
 * fills the fields through the setters. Any field whose key is absent from the JSON stays null.
 */
package com.zenlafen.service.payment.impl;

import com.zenlafen.core.common.interfaces.IPaymentConfiguration;
import com.zenlafen.core.common.model.PayClient;
import com.zenlafen.core.pay.firstdata.model.FirstDataConfiguration;
import com.zenlafen.core.pay.ippay.model.IpPayConfiguration;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown keys in the configuration JSON are skipped rather than failing the parse, so extra
 * properties do not stop the service from starting.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PaymentConfiguration implements IPaymentConfiguration
{
    private IpPayConfiguration          m_ipPayConfiguration        = null;
    private FirstDataConfiguration      m_firstDataConfiguration    = null;
    /**
     * Each entry gives a client class name and a processor key. loadClients iterates this list, so
     * a JSON without pay clients leaves it null and service start fails.
     */
    private List<PayClient>             m_payClientList             = null;
    
    @Override
    public IpPayConfiguration getIpPayConfiguration()
    {
        return m_ipPayConfiguration;
    }

    @Override
    public FirstDataConfiguration getFirstDataConfiguration()
    {
        return m_firstDataConfiguration;
    }

    public List<PayClient> getPayClients()
    {
        return m_payClientList;
    }

    public void setIpPayConfiguration(IpPayConfiguration param)
    {
        m_ipPayConfiguration    = param;
    }
    
    public void setFirstDataConfiguration(FirstDataConfiguration param)
    {
        m_firstDataConfiguration    = param;
    }
    
    public void setPayClients(List<PayClient> param)
    {
        m_payClientList = param;
    }
}
