/*
 * Type constructed from a starting client id, holding no fields of its own.
 */
package com.lanteza.wms.client;

/**
 * The client ids of a VHost; created with the first id.
 */
public class ClientID
{
	public ClientID(int start)
	{
	}
}
