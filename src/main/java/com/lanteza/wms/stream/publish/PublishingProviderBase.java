/*
 * Abstract provider base that carries only a sendOnMetadata flag, true by default.
 */
package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase implements IPublishingProvider
{
	protected boolean sendOnMetadata = true;
}
