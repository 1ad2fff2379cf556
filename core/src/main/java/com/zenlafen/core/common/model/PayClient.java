package com.zenlafen.core.common.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One pay client of the payment configuration: its class and the processor it serves.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayClient
{
    private String  m_className     = null;
    /**
     * Takes values such as "ippay" or "firstdata", the forms Processor.getType() returns. Extra
     * configuration keys are skipped rather than failing the load.
     */
    private String  m_processor     = null;

    public String getClassName()                { return m_className; }
    public void setClassName(String className)  { m_className = className; }
    public String getProcessor()                { return m_processor; }
    public void setProcessor(String processor)  { m_processor = processor; }
}
