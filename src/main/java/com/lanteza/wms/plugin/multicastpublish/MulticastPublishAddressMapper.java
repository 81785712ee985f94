package com.lanteza.wms.plugin.multicastpublish;

/**
 * The mapper of published streams to multicast addresses; the stream-to-resource mappers log under its name.
 */
public class MulticastPublishAddressMapper
{
}
