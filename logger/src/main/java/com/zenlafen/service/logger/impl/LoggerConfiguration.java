/*
 * Jackson fills this bean from the logger configuration JSON; values stay raw strings until read.
 */
package com.zenlafen.service.logger.impl;

import com.zenlafen.core.common.util.PropertiesUtil;

import java.util.List;

public class LoggerConfiguration
{
    private String          m_doRotate          = null;
    private String          m_maxSize           = null;
    /**
     * Target names such as file and sysout, which LoggerContext turns into writers.
     */
    private List<String>    m_targetList        = null;

    public LoggerConfiguration()
    {
    }

    public boolean getDoRotate()
    {
        return PropertiesUtil.getBoolean(false, m_doRotate);
    }

    public String getMaxSize()
    {
        // Returned unparsed; LoggerService.start turns it into a long.
        return m_maxSize;
    }

    public List<String> getTargets()
    {
        return m_targetList;
    }

    public void setDoRotate(String param)
    {
        m_doRotate = param;
    }

    public void setMaxSize(String param)
    {
        m_maxSize = param;
    }

    public void setTargets(List<String> param)
    {
        m_targetList = param;
    }
}
