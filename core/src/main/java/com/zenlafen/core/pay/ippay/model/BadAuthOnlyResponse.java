/*
 * An IpPayResponse subtype that adds nothing to its inherited fields.
 */
package com.zenlafen.core.pay.ippay.model;

public class BadAuthOnlyResponse extends IpPayResponse
{
}
