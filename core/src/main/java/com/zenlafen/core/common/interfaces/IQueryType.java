/*
 * The first three combine child queries; the rest compare one field.
 */
package com.zenlafen.core.common.interfaces;

public enum IQueryType
{
    and, or, not, eq, ne, lt, lte, gt, gte, between, contains, contains_any, contains_all, starts_with
}
