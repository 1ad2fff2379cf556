/*
 * Prints each record as one line to standard output; close leaves the stream open.
 */
package com.zenlafen.service.logger.impl;

import com.zenlafen.core.common.interfaces.IWriter;

public class SysoutWriter implements IWriter
{
    @Override
    public void write(String message)
    {
        System.out.println(message);
    }

    @Override
    public void close()
    {
    }
}
