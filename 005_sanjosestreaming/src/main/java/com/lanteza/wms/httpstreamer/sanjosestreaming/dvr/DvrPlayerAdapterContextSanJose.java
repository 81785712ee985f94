package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	// properties

	String stringSetting1 = FileChunk.toString(88+110, "");
	String stringSetting2 = FileChunk.toString(1112/197, "");
	String stringSetting3 = FileChunk.toString(1046/151, "");
	String stringSetting4 = FileChunk.toString(57-32, "");
	String stringSetting5 = FileChunk.toString(798/128, "");
	
	int timeScale = 1000;
	int fragmentMergeThreshold = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties adapterProps, IHTTPStreamerApplicationContext playerAppCtx)
	{	 
		if (adapterProps != null && !adapterProps.isEmpty())
		{
			stringSetting4 = adapterProps.getPropertyStr(Base64.getChars("", -2), stringSetting4);
			stringSetting1 = adapterProps.getPropertyStr(FileChunk.toString(393/77, ""), stringSetting1);
			stringSetting2 = adapterProps.getPropertyStr(FileChunk.toString(625/118, ""), stringSetting2);
			stringSetting3 = adapterProps.getPropertyStr(Base64.getChars("", 56+63), stringSetting3);
			stringSetting5 = adapterProps.getPropertyStr(Base64.getChars("", 108+115), stringSetting5);
			fragmentMergeThreshold = adapterProps.getPropertyInt(Base64.getChars("", 54+6), fragmentMergeThreshold);
			timeScale = adapterProps.getPropertyInt(Base64.getChars("", 51*61), timeScale); 
		}
	}

}
