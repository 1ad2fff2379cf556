/*
 * Builds one Logger for a context name and attaches a writer for each target: file writes to the
 * context's .log file in a directory derived from the name, sysout writes to standard output, and
 * other names are ignored. An existing file over the size limit at startup is truncated, or with
 * rotation on copied to a timestamped name, deleted and handed to a compression thread before a
 * fresh file opens; otherwise records are appended. Any exception during setup is printed, leaving
 * the logger with whatever writers were attached so far. close passes through to the Logger's
 * writers.
 */
package com.zenlafen.service.logger.impl;

import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LoggerContext implements Literals
{
    private Logger                              m_logger                    = null;
    public static final String                  LOG_TARGET_FILE             = "file";
    public static final String                  LOG_TARGET_SYSOUT           = "sysout";
    /**
     * Same pattern as Logger's rotation suffix, used for files rotated at startup.
     */
    private final SimpleDateFormat              m_formatter                 = new SimpleDateFormat("yyMMddHHmmss");

    public LoggerContext(String context, List<String> targets, long maxFileSize, boolean doRotate)
    {
        m_logger = new Logger(context);
        try
        {
            FileWriter fileLogWriter = null;
            SysoutWriter sysoutWriter = null;
            PrintWriter printWriter = null;
            for (String target : targets)
            {
                if (target.equals(LOG_TARGET_FILE) == true)
                {
                    printWriter = null;
                    // Resolved for each file entry, so listing file twice opens the same path
                    // twice and adds two writers.
                    File logDirectory = getLogDirectory(context);
                    // Without a log directory, for instance a context that is neither "zenlafen"
                    // nor "domain.app", the file target is skipped.
                    if (logDirectory == null) continue;

                    File file = new File(logDirectory.getAbsolutePath()+File.separator+context+".log");
                    if (file.exists() == false)
                    {
                        printWriter = new PrintWriter(new FileOutputStream(file));
                    }
                    else
                    {
                        // Example with maxFileSize 1000 and an existing 1500-byte file: rotation
                        // off truncates it, rotation on copies it aside first. A file of exactly
                        // 1000 bytes is appended to here, but Logger's check uses >= and rotates
                        // it before the first record is written.
                        if (file.length() > maxFileSize && doRotate == false)
                        {
                            printWriter = new PrintWriter(new FileOutputStream(file));
                        }
                        else
                        if (file.length() > maxFileSize && doRotate == true)
                        {
                            File renameFile = new File(file.getAbsolutePath()+"."+m_formatter.format(new Date()));
                            // If the copy throws, the catch at the end stops setup, so no file
                            // writer is added and later targets are skipped.
                            FileUtil.copyFile(file, renameFile);
                            file.delete();
                            LoggerCompressThread t = new LoggerCompressThread(renameFile.getAbsolutePath());
                            t.setDaemon(true);
                            t.start();
                            printWriter = new PrintWriter(new FileOutputStream(new File(logDirectory.getAbsolutePath()+File.separator+context+".log")));
                        }
                        else
                        {
                            // Appending keeps records across restarts while the file is within the
                            // limit.
                            printWriter = new PrintWriter(new java.io.FileWriter(file, true));
                        }
                    }
                    fileLogWriter = new FileWriter(printWriter);
                    m_logger.add(fileLogWriter);
                    // The Logger needs the path, limit and flag to rotate later on its own.
                    m_logger.setFile(file);
                    m_logger.setMaxFileSize(maxFileSize);
                    m_logger.setDoRotate(doRotate);
                }
                else
                if (target.equals(LOG_TARGET_SYSOUT) == true)
                {
                    sysoutWriter = new SysoutWriter();
                    m_logger.add(sysoutWriter);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void close()
    {
        try
        {
            // An exception from any writer's close is printed, not passed on.
            m_logger.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected ILogger getLogger()
    {
        return m_logger;
    }

    /**
     * "zenlafen" maps to deploy/logs; "domain.app" maps to deploy/domain/domain/app/logs,
     * created when missing; any other form returns null.
     */
    private File getLogDirectory(String context)
    {
        File logDirectory = null;
        try
        {
            String[] parts = context.split("\\.");
            if (context.equals("zenlafen")) //system level logs
            {
                // An unset deploy property yields a path starting with the text null, and this
                // directory is not created here; if it is missing, opening the log file throws and
                // the constructor prints the error.
                logDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory")+File.separator+"logs");
            }
            else
            if (parts.length == 2) //domain's logs
            {
                logDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory")+File.separator+"domain"+File.separator+parts[0]+File.separator+parts[1]+File.separator+"logs");
                if (logDirectory.exists() == false)
                {
                    // mkdirs builds every missing parent; success is judged by checking exists
                    // again afterwards.
                    logDirectory.mkdirs();//create it
                    if (logDirectory.exists() == false)
                    {
                        System.out.println("!!!!!!!!!! FAILED TO MAKE DIRECTORY FOR "+logDirectory.getAbsolutePath());
                        logDirectory = null;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return logDirectory;
    }
}
