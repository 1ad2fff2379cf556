/*
 * Formats log records and fans them out to every registered writer, keeping running counts per
 * level and a ring of recent error records. Each public level method returns at once when no
 * writer is attached; otherwise it bumps its own counter and goes through the synchronized log
 * method, which formats the record, counts it and, for the file writer, rotates the log file once
 * it reaches the maximum size. LoggerContext configures an instance through the protected setters
 * and add before any record is logged, and close shuts every writer. read and clone work from the
 * file on disk, not from memory.
 */
package com.zenlafen.service.logger.impl;

import com.zenlafen.core.common.interfaces.ILogNode;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.IWriter;
import com.zenlafen.core.common.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Logger implements ILogger
{
    /**
     * ww is the week of the year and hh the 12-hour clock, told apart by the a marker. It is only
     * formatted from the synchronized log path, so two threads never use it at once.
     */
    private final SimpleDateFormat              m_formatter                 = new SimpleDateFormat("yyyy.MM.dd ww 'at' hh:mm:ss.SSS a zzz");
    /**
     * Second-resolution suffix with a two-digit year first and a 24-hour clock, so rotated names
     * sort by time; two rotations in the same second produce the same name.
     */
    private final SimpleDateFormat              m_rotateFormatter           = new SimpleDateFormat("yyMMddHHmmss");
    /**
     * Package-private and filled through add; an empty list makes every level method return
     * without counting or writing.
     */
    List<IWriter>                               m_writerList                = new ArrayList<IWriter>();

    private static final String                 TRACE                       = "TRACE";
    private static final String                 ALL                         = "ALL";
    private static final String                 INFORMATIONAL               = "INFO";
    private static final String                 WARNING                     = "WARN";
    private static final String                 ERROR                       = "ERROR";
    /**
     * Capacity of the error ring kept by addToCircularQueue.
     */
    private static final int                    MAX_RECORDS                 = 100;
    private static final String                 STORE                       = "store";
    private static final String                 SUFFIX_LOG                  = ".log";
    private static final String                 LOGS                        = "logs";
    private static final String                 DOMAIN                      = "domain";
    public static final String                  PROPERTY_ZENLAFEN_DEPLOY_DIRECTORY = "com.zenlafen.system.deploy.directory";

    private File                                m_logFile                   = null;
    /**
     * Counts every record that reaches log, trace included; clone returns an empty node while it
     * is 0.
     */
    private AtomicLong                          m_totalRecords              = new AtomicLong(0);
    private AtomicLong                          m_totalInfoRecords          = new AtomicLong(0);
    private AtomicLong                          m_totalErrorRecords         = new AtomicLong(0);
    private AtomicLong                          m_totalWarnRecords          = new AtomicLong(0);
    /**
     * Formatted error records, at most MAX_RECORDS long; m_listPointer is the slot the next error
     * overwrites once the list is full.
     */
    private List<String>                        m_errorRecordList           = new LinkedList<String>();
    private int                                 m_listPointer               = 0;
    /**
     * Rotation threshold in bytes, consulted only when m_doRotate is true.
     */
    private long                                m_maxSize                   = -1;
    private boolean                             m_doRotate                  = false;
    private String                              m_loggingContext            = null;

    protected Logger(String loggingContext)
    {
        m_loggingContext = loggingContext;
    }

    @Override
    public void trace(String className, String message)
    {
        if (m_writerList == null || m_writerList.size() <= 0) return;
        log(TRACE, className, message);
    }

    @Override
    public void info(String className, String message)
    {
        if (m_writerList == null || m_writerList.size() <= 0) return;
        // The level counter is bumped here and log bumps the total, so once calls finish the total
        // equals trace records plus info, warn and error counts.
        m_totalInfoRecords.getAndIncrement();
        log(INFORMATIONAL, className, message);
    }

    @Override
    public void warn(String className, String message)
    {
        if (m_writerList == null || m_writerList.size() <= 0) return;
        m_totalWarnRecords.getAndIncrement();
        log(WARNING, className, message);
    }

    @Override
    public void error(String className, String message)
    {
        // Passes true for publishToBus.
        error(className, message, true);
    }

    private static int repeatedErrorsCount = 0;
    private static long lastErrorTime = 0;
    private final static String lock = "lock";
    @Override
    public void error(String className, String message, boolean publishToBus)
    {
        if (m_writerList == null || m_writerList.size() <= 0) return;
        m_totalErrorRecords.getAndIncrement();
        log(ERROR, className, message, publishToBus);
    }

    @Override
    public long size()
    {
        // Current file length in bytes, or 0 when no file was set or it does not exist.
        if (m_logFile == null || m_logFile.exists() == false) return 0;
        return m_logFile.length();
    }

    @Override
    public long totalRecords()
    {
        return m_totalRecords.get();
    }

    @Override
    public long totalInfoRecords()
    {
        return m_totalInfoRecords.get();
    }

    @Override
    public long totalErrorRecords()
    {
        return m_totalErrorRecords.get();
    }

    @Override
    public long totalWarnRecords()
    {
        return m_totalWarnRecords.get();
    }

    @Override
    public synchronized List<String> errorRecords()
    {
        // Returns a copy of the ring list, taken under the log lock; once full, entries are not in
        // time order.
        return new ArrayList<String>(m_errorRecordList);
    }

    @Override
    public List<String> read(long offset, long count, String filter)
    {
        BufferedReader br = null;
        List<String> messageList = new ArrayList<String>();
        long last = 0;
        try
        {
            // null, not an empty list, signals a missing file or any read failure, so callers must
            // tell this apart from an empty page.
            if (m_logFile == null || m_logFile.exists() == false) return null;
            br = new BufferedReader(new FileReader(m_logFile));
            if (count > 1000)
            {
                last = offset + 1000;
            }
            else
            {
                last = offset + count;
            }
            String message = null;
            long current = 0;
            // current is 1-based after the increment; the first offset lines are skipped, so lines
            // offset+1 to last are kept.
            while (current++ <= last)
            {
                message = br.readLine();
                if (message == null) break;
                if (current <= offset) continue;
                // The filter is ALL or a prefix such as ERROR matched after trimming leading
                // blanks; continuation lines of a record spanning several lines do not start with
                // a level, so only ALL returns them.
                if (current > offset && current <= last && (filter.equals(ALL) || message.trim().startsWith(filter)) == true)
                {
                    messageList.add(message);
                }
            }
            return messageList;
        }
        catch(Exception ex)
        {
            return null;
        }
        finally
        {
            try
            {
                if (br != null) br.close();
            }
            catch(Exception ex) { /* absorb */ }
            br = null;
        }
    }

    @Override
    public ILogNode clone(String domain, String context)
    {
        long size = 0;
        long totalRecords = 0;
        long totalInfoRecords = 0;
        long totalErrorRecords = 0;
        long totalWarnRecords = 0;
        BufferedReader br = null;
        FileOutputStream fos = null;
        byte[] bytes = null;
        LogNode node = new LogNode();
        File cloneFile = null;

        try
        {
            // Returns an empty node with size 0 and no file name when there is no live file,
            // nothing has been logged by this instance or the target directory is missing; only an
            // exception returns null.
            if (m_logFile == null || m_logFile.exists() == false) return node;
            // Counters are read before the copy starts and clone takes no lock, so records logged
            // during the copy may be in the file but not in the counts.
            totalRecords = totalRecords();
            if (totalRecords <= 0) return node;
            totalInfoRecords = totalInfoRecords();
            totalErrorRecords = totalErrorRecords();
            totalWarnRecords = totalWarnRecords();
            // A random UUID name keeps repeated clones in the same directory from overwriting each
            // other.
            String clone = UUID.randomUUID().toString()+SUFFIX_LOG;

            // Resolves to the same directory LoggerContext uses for a domain.app context; it is
            // not created here, hence the exists check.
            File cloneDirectory = new File(System.getProperty(PROPERTY_ZENLAFEN_DEPLOY_DIRECTORY)
                                                + File.separator
                                                + DOMAIN
                                                + File.separator
                                                + domain
                                                + File.separator
                                                + context
                                                + File.separator
                                                + LOGS);
            if (cloneDirectory.exists() == false) return node;//sanity check
            cloneFile = new File(cloneDirectory, clone);
            br = new BufferedReader(new FileReader(m_logFile));
            fos = new FileOutputStream(cloneFile);
            String line = null;
            // Copies every line, records that span several lines included, and stops early at the
            // first empty line.
            while (true)
            {
                line = br.readLine();
                if (line == null || line.length() <= 0) break;
                // readLine strips line endings, so a newline is added back; getBytes uses the
                // platform default charset.
                line += "\n";
                bytes = line.getBytes();
                fos.write(bytes);
            }
            fos.flush();
            fos.close();
            fos = null;
            // Length is read after the stream is closed, so it includes every flushed byte.
            cloneFile = new File(cloneDirectory, clone);
            size = cloneFile.length();
            node.setSize(size);
            node.setFileName(clone);
            node.setDirectory(cloneDirectory.getAbsolutePath());
            node.setTotalErrorRecords(totalErrorRecords);
            node.setTotalWarnRecords(totalWarnRecords);
            node.setTotalInfoRecords(totalInfoRecords);
            return node;
        }
        catch(Exception ex)
        {
            return null;
        }
        finally
        {
            try
            {
                if (br != null) br.close();
                if (fos != null) fos.close();
            }
            catch(Exception ex) { /* absorb */ }
            br = null;
            fos = null;
        }
    }

    @Override
    public void wipe(String logDirectory, String logName)
    {
        File logFile = null;
        try
        {
            // Works on any named file in the given directory, not only this logger's own; returns
            // normally whether or not the file existed or was deleted.
            logFile = new File(logDirectory, logName);
            if (logFile.exists() == false) return;
            logFile.delete();
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Called by LoggerContext while attaching the file target, before any record is logged;
     * rotation reopens this same path.
     */
    protected void setFile(File logFile)
    {
        m_logFile = logFile;
    }

    protected void setMaxFileSize(long maxSize)
    {
        m_maxSize = maxSize;
    }

    protected void setDoRotate(boolean doRotate)
    {
        m_doRotate = doRotate;
    }

    /**
     * Writers are appended in target order, and log writes to them in list order.
     */
    protected void add(IWriter writer)
    {
        m_writerList.add(writer);
    }

    protected void close()
    {
        // Writers stay in the list after being closed.
        if (m_writerList == null || m_writerList.size() <= 0) return;
        for (IWriter writer : m_writerList)
        {
            writer.close();
        }
    }

    private synchronized void log(String type, String className, String message)
    {
        // Used by trace, info and warn, passing false for publishToBus.
        log(type, className, message, false);
    }

    private synchronized void log(String type, String className, String message, boolean publishToBus)
    {
        // Both overloads synchronize on this Logger, as errorRecords does, which guards the ring,
        // the writer list and both formatters.
        String formattedMessage = getFormattedMessage(type, className, message);
        m_totalRecords.getAndIncrement();
        // Only ERROR records enter the ring, so errorRecords holds up to the last 100 errors.
        if (type.equals(ERROR)) addToCircularQueue(formattedMessage);
        IWriter writer = null;
        // Iterates over an array snapshot because rotation below replaces the file writer in the
        // list while this loop runs.
        Object[] writers = m_writerList.toArray();
        for (int ix = 0; ix < writers.length; ix++)
        {
            writer = (IWriter)writers[ix];
            // Applies only to the file writer, only with rotation on and a live file that has
            // reached m_maxSize; the check runs before writing, so the record that triggers it
            // goes to the fresh file.
            if (writer instanceof FileWriter && m_doRotate == true &&
                m_logFile!=null && m_logFile.exists() == true &&
                m_logFile.length() >= m_maxSize)
            {
                String fileName = m_logFile.getAbsolutePath();
                // The rotated copy sits beside the live log with the timestamp appended, and a
                // daemon thread gzips it and then deletes it.
                File renameFile = new File(m_logFile.getAbsolutePath()+"."+m_rotateFormatter.format(new Date()));
                try
                {
                    FileUtil.copyFile(m_logFile, renameFile);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // On a failed copy the writer stays open and takes this record; the next
                    // record tries the rotation again.
                    writer.write(formattedMessage);
                    continue;//unable to rotate
                }
                // Close precedes delete so the handle on the old file is released; copying first
                // means the content survives in the rotated file.
                writer.close();
                m_logFile.delete();
                LoggerCompressThread t = new LoggerCompressThread(renameFile.getAbsolutePath());
                t.setDaemon(true);
                t.start();
                // Same path as before, so size, read and clone see the new, empty file.
                m_logFile = new File(fileName);//re-init
                PrintWriter printWriter = null;
                try
                {
                    // FileOutputStream without append truncates; the old content already lives in
                    // the rotated copy.
                    printWriter = new PrintWriter(new FileOutputStream(m_logFile));
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    return;//unable to rotate
                }
                FileWriter fileLogWriter = new FileWriter(printWriter);
                writer = fileLogWriter;
                // The fresh writer moves to the end of the list, so on later records it is written
                // after the other writers.
                m_writerList.remove(ix);
                m_writerList.add(writer);
            }
            writer.write(formattedMessage);
        }
    }

    private String getFormattedMessage(String type, String className, String message)
    {
        // Example: ERROR | com.example.Foo | timestamp | text, with type, class name and message
        // passed through unchanged.
        return new StringBuilder().append(type).append(" | ").
                                   append(className).append(" | ").
                                   append(m_formatter.format(new Date())).append(" | ").
                                   append(message).toString();
    }

    private void addToCircularQueue(String formattedMessage)
    {
        // Wraps the write slot once 100 errors are held: the 101st error replaces the 1st, the
        // 102nd the 2nd.
        if (m_listPointer >= MAX_RECORDS) m_listPointer = 0;
        if (m_errorRecordList.size() >= MAX_RECORDS)
        {
            m_errorRecordList.set(m_listPointer, formattedMessage);
        }
        else
        {
            m_errorRecordList.add(formattedMessage);
        }
        m_listPointer++;
    }
}
