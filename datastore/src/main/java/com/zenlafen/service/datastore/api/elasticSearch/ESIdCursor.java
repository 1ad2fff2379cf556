/*
 * Satisfies IIdCursor for the Elasticsearch store; both hasNext and next throw a RuntimeException
 * whenever called.
 */
package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.IIdCursor;

public class ESIdCursor implements IIdCursor {

    @Override
    public boolean hasNext() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public String next() {
        throw new RuntimeException("Not Implemented");
    }

}
