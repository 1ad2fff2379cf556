/*
 * Gzips one rotated log on its own thread, streaming the named file in 1024-byte chunks into a
 * sibling file with .gz appended and then deleting the source. Logger and LoggerContext start it
 * as a daemon right after copying the live log aside, so logging does not wait for compression.
 */
package com.zenlafen.service.logger.impl;

import com.zenlafen.core.common.service.LOGGER;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

public class LoggerCompressThread extends Thread
{
    private static final String                 CLASS_NAME              = LoggerCompressThread.class.getName();

    private String                              m_logName               = null;

    public LoggerCompressThread(String logName)
    {
        m_logName = logName;
    }

    @Override
    public void run()
    {
        File outFile = null;
        File inFile = null;
        GZIPOutputStream gos = null;
        FileInputStream fis = null;
        boolean compressed = false;
        byte[] buffer;
        int bytesRead = 0;

        // If the JVM exits while this daemon thread runs, the source file stays beside a partial
        // .gz file.
        outFile = new File(m_logName+".gz");
        inFile = new File(m_logName);
        try
        {
            // Goes through the static LOGGER, which LoggerService points at the zenlafen logger.
            LOGGER.info(CLASS_NAME, "compressing log["+m_logName+"]");
            gos = new GZIPOutputStream(new FileOutputStream(outFile));
            fis = new FileInputStream(inFile);
            buffer = new byte[1024];
            while ((bytesRead = fis.read(buffer)) > 0)
            {
                gos.write(buffer, 0, bytesRead);
            }
            // finish writes the gzip trailer; compressed becomes true only after it succeeds.
            gos.finish();
            compressed = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        finally
        {
            try
            {
                // The input is deleted only once it is wholly compressed, so a failure keeps the log.
                if (fis != null)
                {
                    fis.close();
                    if (compressed) inFile.delete();
                }
                if (gos != null) gos.close();
            }
            catch(Exception ex) { /* absorb */ }
        }
    }
}
