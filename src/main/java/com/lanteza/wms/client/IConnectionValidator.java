/*
 * Decides whether a connection is valid, given its counter, holder and a key.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key);
}
