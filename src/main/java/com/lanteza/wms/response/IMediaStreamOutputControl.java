/*
 * Callbacks an output buffer may implement to learn when the response's stream output begins and
 * ends, and when each stream plays.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams);

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams);

	public void startStreamPlay(IMediaStream mediaStream);

	public void stopStreamPlay(IMediaStream mediaStream);
}
