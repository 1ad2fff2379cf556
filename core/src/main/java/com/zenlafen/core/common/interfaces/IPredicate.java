/*
 * A leaf condition for IQuery, built by one of three constructors: field plus up to two values, a
 * list of terms alone, or field plus a location and two distances. Every field has a getter; an
 * IQuery built from a predicate takes its type from getType. Fields a constructor does not set
 * stay null or 0.
 */
package com.zenlafen.core.common.interfaces;

import java.util.List;

/**
 * A leaf condition on one field: values for the comparisons, terms for the contains types, or a
 * location with distances in meters for the geo form.
 */
public class IPredicate
{
    /**
     * The comparison, contains or geo kind; IQuery(IPredicate) copies it as the leaf query's type.
     */
    private final IQueryType        m_type;
    private final String            m_lhsFieldName;
    /**
     * Set only by the first constructor; the terms and geo constructors leave both values null.
     */
    private final Object            m_rhsVal1;
    private final Object            m_rhsVal2;
    /**
     * Set only by the terms constructor, which leaves the field name and both values null.
     */
    private List<String>            m_rhsTerms1         = null;
    private GeoLocation             m_geoLocation       = null;
    /**
     * Both distances stay 0 unless the geo constructor sets them.
     */
    private double                  m_distanceInMeters1 = 0;
    private double                  m_distanceInMeters2 = 0;

    public IPredicate(IQueryType type, String lhsFieldName, Object rhsVal1, Object rhsVal2)
    {
        m_type = type;
        m_lhsFieldName = lhsFieldName;
        m_rhsVal1 = rhsVal1;
        m_rhsVal2 = rhsVal2;
    }

    /**
     * Chains to the first constructor with null field and values, then keeps the list itself
     * rather than a copy, so later changes to it show here.
     */
    public IPredicate(IQueryType type, List<String> rhsTerms1)
    {
        this(type, null, null, null);
        m_rhsTerms1 = rhsTerms1;
    }

    /**
     * Keeps the field name, leaves both values null, and stores the location and both distances as
     * given.
     */
    public IPredicate(IQueryType type, String lhsFieldName, GeoLocation location, double distanceInMeters1, double distanceInMeters2)
    {
        this(type, lhsFieldName, null, null);
        m_geoLocation = location;
        m_distanceInMeters1 = distanceInMeters1;
        m_distanceInMeters2 = distanceInMeters2;
    }

    public IQueryType getType()             { return m_type; }
    public String getLhsFieldName()         { return m_lhsFieldName; }
    public Object getRhsVal1()              { return m_rhsVal1; }
    public Object getRhsVal2()              { return m_rhsVal2; }
    public List<String> getRhsTerms1()      { return m_rhsTerms1; }
    public GeoLocation getGeoLocation()     { return m_geoLocation; }
    public double getDistanceInMeters1()    { return m_distanceInMeters1; }
    public double getDistanceInMeters2()    { return m_distanceInMeters2; }

    /**
     * A latitude and longitude pair, stored as given.
     */
    public static class GeoLocation
    {
        private final double    m_latitude;
        private final double    m_longitude;

        public GeoLocation(double latitude, double longitude)
        {
            m_latitude = latitude;
            m_longitude = longitude;
        }

        public double getLatitude()     { return m_latitude; }
        public double getLongitude()    { return m_longitude; }
    }
}
