/*
 * An in-memory manifest that holds the store's context string, which deserialize passes to the
 * channels it reads.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

// the manifest of a repeater edge store: filled from the origin's manifest entries, nothing is stored locally
public class DvrRepeaterManifest extends DvrInternalManifest
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		this.contextStr = store.getContextStr();
	}
}
