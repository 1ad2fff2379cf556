/*
 * An IPPAY request type that adds nothing to the fields of IpPayRequest.
 */
package com.zenlafen.core.pay.ippay.model;

public class AuthOnlyRequest extends IpPayRequest
{
}
