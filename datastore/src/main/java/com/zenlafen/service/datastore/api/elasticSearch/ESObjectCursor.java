/*
 * Satisfies IObjectCursor for the Elasticsearch store; hasNext, next and toObjectList each throw a
 * RuntimeException whenever called, so none of them returns data.
 */
package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.IObjectCursor;

import java.util.List;

public class ESObjectCursor implements IObjectCursor {

    public boolean hasNext() {
        throw new RuntimeException("Not Implemented");
    }

    public Object next() {
        throw new RuntimeException("Not Implemented");
    }

    public List<Object> toObjectList() {
        throw new RuntimeException("Not Implemented");
    }

}
