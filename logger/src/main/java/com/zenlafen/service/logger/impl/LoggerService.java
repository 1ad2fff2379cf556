/*
 * start parses the JSON under the logger configuration property into a LoggerConfiguration, keeps
 * its size limit, rotate flag and targets, registers this object as the ILoggerService and then
 * registers the zenlafen context, which also becomes the static LOGGER. Later register calls
 * create a context for each new name, sharing the limit and flag but using their own target list,
 * and unregister closes and drops one. stop closes every context before unregistering the service.
 * The context map is a plain HashMap and none of these methods synchronize.
 */
package com.zenlafen.service.logger.impl;

import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Service that reads the logger configuration, registers itself and keeps one LoggerContext per
 * context name, with "zenlafen" as the default.
 */
public class LoggerService implements ILoggerService, IService, Literals
{
    private static final String                 CLASS_NAME                      = LoggerService.class.getName();
    private ZenlaFenContext                   m_context                       = null;
    /**
     * Copied into every LoggerContext that register creates; -1 until start parses the
     * configuration.
     */
    private long                                m_maxSize                       = -1;
    private boolean                             m_rotate                        = false;
    /**
     * Targets for the zenlafen context only; other contexts pass their own.
     */
    private List<String>                        m_targetList                    = null;
    private Map<String, LoggerContext>          m_loggerContextMap              = new HashMap<String, LoggerContext>();
    /**
     * Set only when zenlafen is registered; getLogger() throws until then.
     */
    private LoggerContext                       m_defaultLoggerContext          = null;
    private LoggerConfiguration                 m_configuration                 = null;

    public LoggerService()
    {
    }

    @Override
    public void start(ZenlaFenContext context) throws ServiceException
    {
        try
        {
            m_context = context;
            ObjectMapper mapper = new ObjectMapper();
            m_configuration = mapper.readValue(context.getProperty("com.zenlafen.service.logger.configuration"), LoggerConfiguration.class);
            // maxSize must parse as a long; any failure here is printed and fails the start.
            m_maxSize = Long.parseLong(m_configuration.getMaxSize());
            m_rotate = m_configuration.getDoRotate();
            m_targetList = m_configuration.getTargets();
            context.serviceContext().register(ILoggerService.class.getName(), this);
            register("zenlafen", m_targetList);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    @Override
    public void stop(ZenlaFenContext context) throws ServiceException
    {
        try
        {
            // LoggerContext.close catches its own failures, so every context gets closed.
            for (LoggerContext loggerContext : m_loggerContextMap.values())
            {
                loggerContext.close();
            }
            context.serviceContext().unregister(ILoggerService.class.getName());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void register(String context, List<String> targets) throws ServiceException
    {
        try
        {
            // Idempotent per name: a second call with other targets keeps the first context's
            // writers.
            if (m_loggerContextMap.containsKey(context) == true) return;
            LoggerContext loggerContext = new LoggerContext(context, targets, m_maxSize, m_rotate);
            m_loggerContextMap.put(context, loggerContext);
            if (context.equals("zenlafen") == true)
            {
                m_defaultLoggerContext = loggerContext;
                LOGGER.setLogger(loggerContext.getLogger());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // Wrapped with only the message, so the cause's stack trace appears only in the print
            // above.
            throw new ServiceException(ex.getMessage());
        }
    }

    @Override
    public void unregister(String context) throws ServiceException
    {
        try
        {
            if (m_loggerContextMap.containsKey(context) == false) return;
            LoggerContext loggerContext = m_loggerContextMap.get(context);
            // Unregistering zenlafen closes its writers but leaves it as the default context and
            // in LOGGER.
            loggerContext.close();
            m_loggerContextMap.remove(context);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex.getMessage());
        }
    }

    @Override
    public ILogger getLogger() throws ServiceException
    {
        ILogger logger = null;
        try
        {
            // This exception is caught below, printed and rethrown as a new ServiceException with
            // the same message.
            if (m_defaultLoggerContext == null) throw new ServiceException("invalid logger context[zenlafen]");
            logger = m_defaultLoggerContext.getLogger();
            return logger;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex.getMessage());
        }
    }

    @Override
    public ILogger getLogger(String domain, String context) throws ServiceException
    {
        // Example: domain acme and context app look up acme.app, whose file log lives under
        // deploy/domain/acme/app/logs.
        return getLogger(domain+"."+context);
    }

    @Override
    public ILogger getLogger(String context) throws ServiceException
    {
        ILogger logger = null;
        try
        {
            // Unknown names throw rather than creating a context, so callers must register first.
            if (m_loggerContextMap.containsKey(context) == false) throw new ServiceException("invalid logger context["+context+"]");
            LoggerContext loggerContext = m_loggerContextMap.get(context);
            logger = loggerContext.getLogger();
            return logger;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex.getMessage());
        }
    }
}
