/*
 * Holds the parts of a stream name in public fields; toString prints them in the order original,
 * resolved, extension, repeater.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerStreamNameParts {

    public String originalName = null;
    public String streamExt = null;
    public String resolvedName = null;
    public String repeaterName = null;
    
    public String toString() {
        return String.format(Base64.getChars("", 1185/182),originalName,resolvedName,streamExt,repeaterName);
    }

}
