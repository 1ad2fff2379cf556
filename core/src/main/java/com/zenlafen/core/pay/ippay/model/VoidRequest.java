/*
 * A request subtype with no members of its own beyond IpPayRequest.
 */
package com.zenlafen.core.pay.ippay.model;

public class VoidRequest extends IpPayRequest
{
}
