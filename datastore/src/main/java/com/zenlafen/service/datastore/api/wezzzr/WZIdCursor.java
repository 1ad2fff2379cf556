/*
 * Adapts a WzIdCursor to IIdCursor, handing back each item's string id from getId.
 */
package com.zenlafen.service.datastore.api.wezzzr;

import com.zenlafen.core.common.interfaces.IIdCursor;
import com.wezzzr.core.api.WzIdCursor;

public class WZIdCursor implements IIdCursor
  {
  private WzIdCursor m_cursor = null;
    
  private WZIdCursor()
    {}
  
  public WZIdCursor(WzIdCursor cursor)
    {
    m_cursor = cursor;
    }

  public boolean hasNext()
    {
    return m_cursor.hasNext();
    }

  public String next()
    {
    return m_cursor.next().getId();
    }

  }
