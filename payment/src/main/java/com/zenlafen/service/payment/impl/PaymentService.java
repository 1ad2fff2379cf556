/*
 * Sends payment transactions to pluggable processor clients and stores IpPay requests and
 * responses for later lookup. start parses the JSON configuration, creates each configured client
 * by class name into a map keyed by processor, then registers the service. Storage is set up
 * lazily: the first transaction or query calls initialize, which finds or creates the database and
 * its request and response collections. After each IpPay call, card numbers are overwritten, and
 * the request and response are then saved under three keys each. The query methods read those keys
 * by prefix or exact match. FirstData transactions are masked but not stored.
 */
package com.zenlafen.service.payment.impl;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IFirstDataRequest;
import com.zenlafen.core.common.interfaces.IFirstDataResponse;
import com.zenlafen.core.common.interfaces.IPayClient;
import com.zenlafen.core.common.interfaces.IPayRequest;
import com.zenlafen.core.common.interfaces.IPayResponse;
import com.zenlafen.core.common.interfaces.IPaymentService;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.model.PayClient;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.pay.ippay.model.AuthOnlyRequest;
import com.zenlafen.core.pay.ippay.model.AuthOnlyResponse;
import com.zenlafen.core.pay.ippay.model.BadAuthOnlyResponse;
import com.zenlafen.core.pay.ippay.model.CaptRequest;
import com.zenlafen.core.pay.ippay.model.CreditRequest;
import com.zenlafen.core.pay.ippay.model.EnqRequest;
import com.zenlafen.core.pay.ippay.model.ForceRequest;
import com.zenlafen.core.pay.ippay.model.SaleAVSRequest;
import com.zenlafen.core.pay.ippay.model.SaleCVVRequest;
import com.zenlafen.core.pay.ippay.model.SaleRequest;
import com.zenlafen.core.pay.ippay.model.VoidRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class PaymentService implements IPaymentService, IService, Literals
{
    private static final String                 CLASS_NAME                  = PaymentService.class.getName();
    private IDataStoreService                   m_dataStoreService          = null;
    private ZenlaFenContext                   m_context                   = null;
    private PaymentConfiguration                m_configuration             = null;
    /**
     * Filled in start by loadClients and only read afterwards. It is keyed by the processor string
     * from configuration, which must equal Processor.getType() for a transaction to find its
     * client.
     */
    private Map<String, IPayClient>             m_payClientMap              = new HashMap<>();
    /**
     * volatile so that a true written inside the synchronized initialize is seen by threads that
     * test it without the lock.
     */
    private volatile boolean                    m_isInitialized             = false;
    private IDatabase                           m_database                  = null;
    private ICollection                         m_requestCollection         = null;
    private ICollection                         m_responseCollection        = null;
    /**
     * Key suffixes. For user u1, entity e1 and transaction t9, a request is stored as "u1:RQ:t9",
     * "e1:RQ:t9" and "t9:RQ"; responses use ":RP" in the same places.
     */
    private static final String                 RESPONSE_KEY                = ":RP";
    private static final String                 REQUEST_KEY                 = ":RQ";

    @Override
    public void start(ZenlaFenContext context) throws ServiceException
    {
        try
        {
            // save the context
            m_context = context;
            
            // create a jackson object mapper so we can retrieve configuration
            ObjectMapper    mapper      = new ObjectMapper();

            // convert the JSON into instance level configuration
            m_configuration = mapper.readValue(context.getProperty("com.zenlafen.service.payment.configuration"), PaymentConfiguration.class);
            LOGGER.info(CLASS_NAME, "service started");
            
            // load clients
            loadClients(m_configuration.getPayClients());

            // register the service
            context.serviceContext().register(IPaymentService.class.getName(), this);
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            // Only the message carries over into the ServiceException; the stack trace is logged
            // just above.
            throw new ServiceException(e.getMessage());
        }        
    }
    
    @Override
    public void stop(ZenlaFenContext context) throws ServiceException
    {
        try
        {
            // unregister service
            context.serviceContext().unregister(IPaymentService.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    @Override
    public Object processTransaction(Object request, Processor processor) throws ServiceException
    {
        Object              response        = null;
        
        try
        {
            // The processor chooses both the cast and the handler. A request whose type does not
            // match the processor fails the cast, and the generic catch rewraps it as a
            // ServiceException.
            switch (processor)
            {
                case IPPAY:
                    response = processIpPayTransaction((IPayRequest)request, processor);
                    break;
                    
                case FIRSTDATA:
                    response = processFirstDataTransaction((IFirstDataRequest)request, processor);
                    break;
                    
                default:
                    throw new ServiceException("invalid processor[" + processor + "]");
            }

            return response;
        }
        catch (ServiceException se)
        {
            // Rethrown unchanged so the "invalid processor" message and the handlers' own
            // ServiceExceptions are not wrapped again.
            throw se;
        }
        catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }
    }    


    @Override
    public IPayResponse processIpPayTransaction(IPayRequest request) throws ServiceException
    {
        // This public entry always routes to the IPPAY client.
        return processIpPayTransaction(request, IPaymentService.Processor.IPPAY);
    }
    
    private IFirstDataResponse processFirstDataTransaction(IFirstDataRequest request, Processor processor) throws ServiceException
    {
        IFirstDataResponse  response    = null;
        
        try
        {
            // Storage is initialized here even though this path does not persist anything.
            if (!m_isInitialized) initialize();

            // get pay client
            IPayClient      client      = m_payClientMap.get(processor.getType());
            
            // process the transaction
            response = (IFirstDataResponse)client.processTransaction(request);
            
            // mask the credit card number
            request.setCardNumber("***");

            return response;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    private IPayResponse processIpPayTransaction(IPayRequest request, Processor processor) throws ServiceException
    {
        IPayResponse        response        = null;
        
        try
        {
            // Initialization must come before persistence below, which needs both collections.
            if (!m_isInitialized) initialize();

            // get pay client
            IPayClient      client      = m_payClientMap.get(processor.getType());
            
            // process the transaction
            response = (IPayResponse)client.processTransaction(request);
            
            // mask the credit card number
            if (request instanceof AuthOnlyRequest)
            {
                ((AuthOnlyRequest)request).setCardNum("***");
            }
            else if (request instanceof CaptRequest)
            {
                ((CaptRequest)request).setCardNum("***");
            }
            else if (request instanceof CreditRequest)
            {
                ((CreditRequest)request).setCardNum("***");
            }
            else if (request instanceof EnqRequest)
            {
                ((EnqRequest)request).setCardNum("***");
            }
            else if (request instanceof ForceRequest)
            {
                ((ForceRequest)request).setCardNum("***");
            }
            else if (request instanceof SaleAVSRequest)
            {
                ((SaleAVSRequest)request).setCardNum("***");
            }
            else if (request instanceof SaleCVVRequest)
            {
                ((SaleCVVRequest)request).setCardNum("***");
            }
            else if (request instanceof SaleRequest)
            {
                ((SaleRequest)request).setCardNum("***");
            }
            else if (request instanceof VoidRequest)
            {
                ((VoidRequest)request).setCardNum("***");
            }

            // we need to do the same for the response
            if (response instanceof AuthOnlyResponse)
            {
                ((AuthOnlyResponse)response).setCardNum("***");
            }
            else if (response instanceof BadAuthOnlyResponse)
            {
                ((BadAuthOnlyResponse)response).setCardNum("***");
            }
                
            // persist transaction by user guid, entity guid, and transaction id
            m_requestCollection.persist(request.getUserGuid()+REQUEST_KEY+ ":" + request.getTransactionId(), request, request.getClass());

            m_requestCollection.persist(request.getEntityGuid()+REQUEST_KEY+ ":" + request.getTransactionId(), request, request.getClass());

            m_requestCollection.persist(request.getTransactionId()+REQUEST_KEY, request, request.getClass());

            // Responses are keyed on the request's ids, so a response is found by the same user,
            // entity and transaction values as its request.
            m_responseCollection.persist(request.getUserGuid()+RESPONSE_KEY+ ":" + request.getTransactionId(), response, response.getClass());

            m_responseCollection.persist(request.getEntityGuid()+RESPONSE_KEY+ ":" + request.getTransactionId(), response, response.getClass());

            m_responseCollection.persist(request.getTransactionId()+RESPONSE_KEY, response, response.getClass());

            return response;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    @Override
    public List<IPayRequest> getAllRequestsByUserGuid(String userGuid) throws ServiceException
    {
        List<IPayRequest>   requestList    = new ArrayList<>();
        
        try
        {
            // only initialiaze if not yet initialized
            if (!m_isInitialized) initialize();

            // retrieve the list of requests
            requestList = (List)m_requestCollection.find(userGuid + REQUEST_KEY + ":", true).toObjectList();
            
            return requestList;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    @Override
    public List<IPayResponse> getAllResponseByUserGuid(String userGuid) throws ServiceException
    {
        List<IPayResponse>  responseList    = new ArrayList<>();
        
        try
        {
            // only initialiaze if not yet initialized
            if (!m_isInitialized) initialize();

            // retrieve the list of responses
            responseList = (List)m_responseCollection.find(userGuid + RESPONSE_KEY + ":", true).toObjectList();
            
            return responseList;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    @Override
    public List<IPayRequest> getAllRequestsByEntityGuid(String entityGuid) throws ServiceException
    {
        List<IPayRequest>   requestList    = new ArrayList<>();
        
        try
        {
            // only initialiaze if not yet initialized
            if (!m_isInitialized) initialize();

            // retrieve the list of requests
            requestList = (List)m_requestCollection.find(entityGuid + REQUEST_KEY + ":", true).toObjectList();
            
            return requestList;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    @Override
    public List<IPayResponse> getAllResponsesByEntityGuid(String entityGuid) throws ServiceException
    {
        List<IPayResponse>  responseList    = new ArrayList<>();
        
        try
        {
            // only initialiaze if not yet initialized
            if (!m_isInitialized) initialize();

            // retrieve the list of responses
            responseList = (List)m_responseCollection.find(entityGuid + RESPONSE_KEY + ":", true).toObjectList();
            
            return responseList;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    @Override
    public IPayRequest getRequestByTransactionId(String transactionId) throws ServiceException
    {
        IPayRequest     request     = null;
        
        try
        {
            // only initialiaze if not yet initialized
            if (!m_isInitialized) initialize();

            // check to see if there is a request for this transaction id
            if (!m_requestCollection.index(transactionId+REQUEST_KEY)) return request;
            
            // retrieve the request
            request = (IPayRequest)m_requestCollection.find(transactionId + REQUEST_KEY);
            
            return request;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    @Override
    public IPayResponse getResponseByTransactionId(String transactionId) throws ServiceException
    {
        IPayResponse    response    = null;
        
        try
        {
            // only initialiaze if not yet initialized
            if (!m_isInitialized) initialize();

            // check to see if there is a response for this transaction id
            if (!m_responseCollection.index(transactionId+RESPONSE_KEY)) return response;
            
            // retrieve the response
            response = (IPayResponse)m_responseCollection.find(transactionId + RESPONSE_KEY);
            
            return response;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }
    
    private IDataStoreService getDataStoreService() throws ServiceException
    {
        // Looked up once and cached. If the lookup returns null, the field stays null and the next
        // call tries again.
        if (m_dataStoreService==null) m_dataStoreService = (IDataStoreService)m_context.serviceContext().getService(IDataStoreService.class.getName());
        
        return m_dataStoreService;
    }

	/**
	 * Synchronized so concurrent first calls do not both create the database. Callers check the
	 * volatile m_isInitialized outside the lock, so once it reads true the collections set before it
	 * are seen; a second thread can still run this again, which then takes the findDatabase branch.
	 */
	private synchronized void initialize() throws ServiceException
    {
        try
        {
            // get the data store service
            IDataStoreService           dataStoreService        = getDataStoreService();
            
            // make sure we have a valid data store service
            if (dataStoreService==null) throw new ServiceException("datastore service not found");
            
            // check to see if we have already created the database
            m_database = dataStoreService.findDatabase("ff_payment", "admin", "<DB_PASSWORD>");
            
            if (m_database==null)
            {
                // create the "ff_payment" database
                m_database = dataStoreService.createDatabase("ff_payment", "admin", "<DB_PASSWORD>");
                
                // create the collections
                m_requestCollection     = m_database.createCollection("requests");
                m_responseCollection    = m_database.createCollection("responses");
                
                LOGGER.info(CLASS_NAME, "created database[ff_payment] collection[requests]");
                LOGGER.info(CLASS_NAME, "created database[ff_payment] collection[responses]");
            }
            else
            {
                // load the collections
                m_requestCollection     = m_database.findCollection("requests");
                m_responseCollection    = m_database.findCollection("responses");
            }
            
            // Set last, so any failure above leaves the flag false and the next caller retries
            // initialization.
            m_isInitialized = true;
        }
        catch (ServiceException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    @SuppressWarnings("rawtypes")
	private void loadClients(List<PayClient> payClientList) throws Exception
    {
        for (PayClient payClient : payClientList)
        {
            // get a class reference
            Class   c   = Class.forName(payClient.getClassName());
            
            // create an instance of the class
            IPayClient  payClientInstance   = (IPayClient)c.newInstance();
            
            // initialize it
            payClientInstance.init(m_configuration);
            
            // add it to the map
            m_payClientMap.put(payClient.getProcessor(), payClientInstance);
        }
    }
}
