/*
 * Monitor operations that each return an IMonitorResponse: the instance's status; the tail, a page
 * or the whole of a host's log for a domain context; and backing up, deleting one of, removing and
 * listing that context's archives.
 */
package com.zenlafen.core.common.interfaces;

public interface IMonitorService
{
    /**
     * The schedule passed to archiveBackup.
     */
    enum Interval { DAILY, WEEKLY, MONTHLY }

    IMonitorResponse instanceStatus();
    IMonitorResponse logTail(String host, String port, String domain, String context);
    /**
     * Offset and count arrive as strings, not numbers.
     */
    IMonitorResponse logFetch(String host, String port, String domain, String context, String offset, String count, String filter);
    IMonitorResponse logDownload(String host, String port, String domain, String context);
    IMonitorResponse archiveBackup(String domain, String context, Interval interval);
    IMonitorResponse archiveDelete(String domain, String context, String id);
    IMonitorResponse archiveRemove(String domain, String context);
    IMonitorResponse archiveList(String domain, String context);
}
