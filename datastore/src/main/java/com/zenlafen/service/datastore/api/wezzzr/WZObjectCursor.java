/*
 * Adapts a WzObjectCursor to IObjectCursor, converting each item with toObject at the moment
 * next() reads it.
 */
package com.zenlafen.service.datastore.api.wezzzr;

import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.wezzzr.core.api.WzObjectCursor;

import java.util.List;

public class WZObjectCursor implements IObjectCursor
  {
  private WzObjectCursor m_cursor = null;
    
  private WZObjectCursor()
    {}
  
  public WZObjectCursor(WzObjectCursor cursor)
    {
    m_cursor = cursor;
    }

  public boolean hasNext()
    {
    return m_cursor.hasNext();
    }

  public Object next()
    {
    return m_cursor.next().toObject();
    }

	public List<Object> toObjectList() {
		return null;
	}
  }
