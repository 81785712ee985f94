/*
 * Used by RequestConnectHandshake while building S1 for an encrypted session; scheme selects where
 * in the client block its key sits.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Puts the server's key into the server handshake block and sets the client's RC4 handlers.
	 */
	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int clientOffset, int scheme);
}
