package com.zenlafen.service.logger.impl;

import com.zenlafen.core.common.interfaces.IWriter;

import java.io.PrintWriter;

/**
 * Log target that writes each message as one line to a PrintWriter; a null writer makes every call
 * a no-op.
 */
public class FileWriter implements IWriter
{
    private PrintWriter         m_printWriter       = null;

    public FileWriter(PrintWriter printWriter)
    {
        m_printWriter = printWriter;
    }

    @Override
    public void write(String message)
    {
        try
        {
            if (m_printWriter != null)
            {
                m_printWriter.println(message);
                // Flushing after every line keeps the file current, so size checks and readers see
                // each record as soon as it is written.
                m_printWriter.flush();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            //swallow, if we cant write, there's nothing more we can do
        }
    }

    @Override
    public void close()
    {
        try
        {
            if (m_printWriter != null)
            {
                m_printWriter.close();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            //swallow, if we cant close the log file, there's nothing more we can do
        }
    }
}
