/*
 * Concrete live play stream that takes all of its behaviour from MediaStreamLivePlayAbstract.
 */
package com.lanteza.wms.stream.live;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
}
