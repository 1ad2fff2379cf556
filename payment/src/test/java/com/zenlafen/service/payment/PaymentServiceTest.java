/*
 * Tests the payment service, with the logger and data store activators started alongside it,
 * against stub processor clients whose answers are declines here. start() loads the shared
 * properties and can replace the payClients list. request() stamps each request with guids and a
 * transaction id made unique by m_run, so stored records from earlier runs never match this run's
 * lookups. The tests cover storing and finding requests and responses with the card number masked,
 * masking for a second processor, and the failure when no client is configured for a processor.
 */
package com.zenlafen.service.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zenlafen.core.common.interfaces.IPayRequest;
import com.zenlafen.core.common.interfaces.IPayResponse;
import com.zenlafen.core.common.interfaces.IPaymentService;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenServer;
import com.zenlafen.core.pay.ippay.model.AuthOnlyRequest;
import com.zenlafen.core.pay.ippay.model.BadAuthOnlyResponse;
import com.zenlafen.core.pay.ippay.model.IpPayRequest;
import com.zenlafen.core.pay.ippay.model.SaleRequest;
import com.zenlafen.stubs.pay.FirstDataRequest;
import com.zenlafen.stubs.pay.FirstDataResponse;

import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

public class PaymentServiceTest
{
    private final ZenlaFenServer    m_server    = new ZenlaFenServer();
    /**
     * JUnit builds a new instance for each test, so each test gets its own run id.
     */
    private final String            m_run       = UUID.randomUUID().toString();

    private IPaymentService start(String payClients) throws Exception
    {
        Properties properties = new Properties();
        try (Reader reader = new FileReader("../../conf/zenlafen.properties"))
        {
            properties.load(reader);
        }
        properties.setProperty(ZenlaFenServer.PROPERTY_ACTIVATORS, "com.zenlafen.service.logger.activator.Activator,"
                + "com.zenlafen.service.datastore.activator.Activator,com.zenlafen.service.payment.activator.Activator");
        if (payClients != null)
        {
            // Replaces the configured clients with the given JSON objects, wrapped in a payClients
            // list.
            properties.setProperty("com.zenlafen.service.payment.configuration", "{\"payClients\":[" + payClients + "]}");
        }
        return (IPaymentService) m_server.start(properties).serviceContext().getService(IPaymentService.class.getName());
    }

    @After
    public void stop()
    {
        m_server.stop();
    }

    private <T extends IpPayRequest> T request(T request, String transaction)
    {
        request.setUserGuid("user-" + m_run);
        request.setEntityGuid("entity-" + m_run);
        request.setTransactionId(transaction + "-" + m_run);
        // A fixed card number, used below to check masking.
        request.setCardNum("4111111111111111");
        return request;
    }

    @Test
    public void declinesStoresMaskedAndFindsIpPayTransactions() throws Exception
    {
        IPaymentService service = start(null);
        // Both calls reach the same processor: one through processTransaction with the enum, one
        // through processIpPayTransaction.
        BadAuthOnlyResponse auth = (BadAuthOnlyResponse) service.processTransaction(request(new AuthOnlyRequest(), "t1"), IPaymentService.Processor.IPPAY);
        BadAuthOnlyResponse sale = (BadAuthOnlyResponse) service.processIpPayTransaction(request(new SaleRequest(), "t2"));
        assertFalse(auth.isApproved() || sale.isApproved());
        assertEquals("t2-" + m_run, sale.getTransactionId());

        AuthOnlyRequest stored = (AuthOnlyRequest) service.getRequestByTransactionId("t1-" + m_run);
        // The stored copy holds "***" in place of the card number, while other fields such as the
        // user guid are kept.
        assertEquals("***", stored.getCardNum());
        assertEquals("user-" + m_run, stored.getUserGuid());
        assertEquals("***", ((BadAuthOnlyResponse) service.getResponseByTransactionId("t2-" + m_run)).getCardNum());

        List<IPayRequest> byUser = service.getAllRequestsByUserGuid("user-" + m_run);
        assertEquals(2, byUser.size());
        // Requests come back in the order they were stored: t1's AuthOnlyRequest first, t2's
        // SaleRequest second.
        assertEquals(SaleRequest.class, byUser.get(1).getClass());
        assertEquals(2, service.getAllRequestsByEntityGuid("entity-" + m_run).size());
        List<IPayResponse> responses = service.getAllResponseByUserGuid("user-" + m_run);
        assertEquals(2, responses.size());
        assertEquals("***", ((BadAuthOnlyResponse) responses.get(0)).getCardNum());
        assertEquals(2, service.getAllResponsesByEntityGuid("entity-" + m_run).size());
        // An unknown user yields an empty list, not null.
        assertEquals(0, service.getAllRequestsByUserGuid("nobody-" + m_run).size());
    }

    @Test
    public void declinesFirstDataTransactionsAndMasksTheCard() throws Exception
    {
        IPaymentService service = start(null);
        FirstDataRequest request = new FirstDataRequest();
        request.setCardNumber("5500000000000004");
        FirstDataResponse response = (FirstDataResponse) service.processTransaction(request, IPaymentService.Processor.FIRSTDATA);
        assertFalse(response.isApproved());
        // The response keeps the card number, but processing replaced it with "***" in the
        // caller's own request object.
        assertEquals("5500000000000004", response.getCardNumber());
        assertEquals("***", request.getCardNumber());
    }

    @Test
    public void failsForAProcessorWithNoClient() throws Exception
    {
        // Only one client is configured, for the processor named in this JSON, and none for
        // FIRSTDATA.
        IPaymentService service = start("{\"className\":\"com.zenlafen.stubs.pay.IpPayClient\",\"processor\":\"ippay\"}");
        try
        {
            // With no client for that processor, processTransaction must throw ServiceException.
            service.processTransaction(new FirstDataRequest(), IPaymentService.Processor.FIRSTDATA);
            fail("processed without a client");
        }
        catch (ServiceException expected)
        {
        }
    }
}
