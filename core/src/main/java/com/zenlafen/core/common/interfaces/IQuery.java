/*
 * Builds a query tree from two node forms: a leaf wrapping an IPredicate, or a compound node
 * holding child queries. Each node has exactly one of predicate or child list; the other is null.
 * Count-only, result count, sort keys, size and from are plain settable fields carried on the
 * node, read by whatever runs the query, and none of them are copied to or from children. A query
 * built from a predicate with no further calls asks for size 1000 from 0 and has no sort keys.
 */
package com.zenlafen.core.common.interfaces;

import java.util.List;

/**
 * A query tree: a compound node (and, or, not) holds child queries, a leaf holds a predicate and
 * has its predicate's type. Sorting, paging and count-only apply to the root.
 */
public class IQuery
{
    private final IQueryType        m_type;
    private final IPredicate        m_predicate;
    /**
     * Null for a leaf; the compound constructor keeps the caller's list itself, not a copy.
     */
    private final List<IQuery>      m_childQueries;
    private boolean                 m_countOnly         = false;
    /**
     * Only setResultCount changes it; it stays 0 otherwise.
     */
    private long                    m_resultCount       = 0;
    private List<SortParam>         m_sortParams        = null;
    /**
     * Defaults give a window of 1000 results from offset 0, so an unset query covers results 0 to
     * 999.
     */
    private int                     m_size              = 1000;
    private int                     m_from              = 0;

    /**
     * The type comes from the predicate; a null predicate throws NullPointerException here.
     */
    public IQuery(IPredicate predicate)
    {
        m_type = predicate.getType();
        m_predicate = predicate;
        m_childQueries = null;
    }

    /**
     * Takes the type as given and stores the list itself, so later changes to the list change the
     * tree.
     */
    public IQuery(IQueryType compoundType, List<IQuery> childQueries)
    {
        m_type = compoundType;
        m_predicate = null;
        m_childQueries = childQueries;
    }

    public IQueryType getType()                         { return m_type; }
    public IPredicate getPredicate()                    { return m_predicate; }
    public List<IQuery> getChildQueries()               { return m_childQueries; }
    public boolean isCountOnly()                        { return m_countOnly; }
    public void setCountOnly(boolean countOnly)         { m_countOnly = countOnly; }
    public long getResultCount()                        { return m_resultCount; }
    public void setResultCount(long resultCount)        { m_resultCount = resultCount; }
    public List<SortParam> getSortParams()              { return m_sortParams; }
    public void setSortParams(List<SortParam> params)   { m_sortParams = params; }
    public int getSize()                                { return m_size; }
    public void setSize(int size)                       { m_size = size; }
    public int getFrom()                                { return m_from; }
    public void setFrom(int from)                       { m_from = from; }

    /**
     * One sort key of a sorted, paged query.
     */
    public static class SortParam
    {
        /**
         * The field name to sort on; isAscending gives the direction.
         */
        private final String    m_field;
        private final boolean   m_ascending;

        public SortParam(String field, boolean ascending)
        {
            m_field = field;
            m_ascending = ascending;
        }

        public String getField()        { return m_field; }
        public boolean isAscending()    { return m_ascending; }
    }
}
