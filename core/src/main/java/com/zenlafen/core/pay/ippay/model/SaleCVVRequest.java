/*
 * A request subtype that adds nothing to what IpPayRequest carries.
 */
package com.zenlafen.core.pay.ippay.model;

public class SaleCVVRequest extends IpPayRequest
{
}
