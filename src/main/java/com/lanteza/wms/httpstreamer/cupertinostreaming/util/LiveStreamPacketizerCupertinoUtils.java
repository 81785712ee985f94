/*
 * Static helpers for the live HLS packetizer: playlist tags and placeholder templates that other
 * code fills in, mapping between stream modes and chunk file names, and helpers that turn codec
 * info into playlist attributes. encryptChunk encrypts a chunk's block list with the key held in a
 * CupertinoEncInfo and an IV built from the chunk index, and getEncInfo builds that info from a
 * per-application key file. The static initProvider flag is shared by every caller, so the
 * security provider is registered at most once per process.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared after the first encryptChunk call with non-null info, even if registering the
	 * provider failed, so registration is not retried.
	 */
	public static boolean initProvider = true;
	
	public final static String CRLF_STR                             	= "\n";
	
	public final static String EMPTYPLAYLISTSTR							= "";
	
	public final static String PLAYLISTSTARTSTR							= "";
	public final static String EXTXVERSIONPLACEHOLDER						= "{ext-x-version}";
	/**
	 * The placeholder is replaced with the playlist version number when the header is written.
	 */
	public final static String EXTXVERSIONSTR								= "#EXT-X-VERSION:" + EXTXVERSIONPLACEHOLDER;
	public final static String PLAYLISTSTOPSTR                          = "#EXT-X-ENDLIST";
	public final static String PLAYLISTTARGETDURATIONSTR                = "#EXT-X-TARGETDURATION";
	public final static String PLAYLISTMEDIASEQSTR                      = "#EXT-X-MEDIA-SEQUENCE";
	public final static String PLAYLISTITEMSTR                          = "#EXTINF";
	public final static String CACHECONTROLSTR							= "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR							= ""; 
	public final static String PLAYLISTSTREAMINF						= ""; 

	public final static String DOMAINPLACHOLDER                         = "{domain}";
	public final static String APPLICATIONPLACHOLDER                    = "{application}";
	public final static String APPINSTANCEPLACHOLDER                    = "{appInstance}";
	public final static String STREAMPLACHOLDER                         = "{stream}";
	public final static String FILENAMEPLACHOLDER                       = "{filename}";
	public final static String INDEXPLACHOLDER                          = "{index}";
	public final static String EXTPLACEHOLDER                           = "";
	public final static String QUERYSTRPLACHOLDER                       = "{query}";	
	public final static String QUERYSTR_NODVR_PLACHOLDER                = "{query_no_dvr}";

	public final static String RESOLUTIONPLACEHOLDER                    = "{resolution}";
	public final static String RESOLUTIONWIDTHPLACEHOLDER               = "{resolution-width}";
	public final static String RESOLUTIONHEIGHTPLACEHOLDER              = "{resolution-height}";
	
	public final static String AUDIOONLYPLACHOLDER                      = "{audioOnly}";
	
	public final static String PLAYSTARTNAME							= "{playStartName}";
	public final static String PLAYSTARTVALUE							= "{playStartValue}";
	/**
	 * Expands to a name=value pair once both placeholders are replaced, e.g. "start=10".
	 */
	public final static String PLAYSTARTPLACHOLDER                      = PLAYSTARTNAME + "=" + PLAYSTARTVALUE;
	
	public final static String PLAYDURATIONNAME							= "{playDurationName}";
	public final static String PLAYDURATIONVALUE						= "{playDurationValue}";
	public final static String PLAYDURATIONPLACHOLDER                   = PLAYDURATIONNAME + "=" + PLAYDURATIONVALUE;
		
	/**
	 * The audio-only placeholder follows the query placeholder directly, so its text is appended
	 * to the query string in place.
	 */
	public final static String QUERYSTRAUDIOONLYPLACHOLDER              = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER;
	
	public final static String ENCKEYPLACEHOLDERPLACHOLDER              = "{enckeyurl}";
	public final static String ENCMETHODPLACEHOLDERPLACHOLDER           = "{encmethod}";
	public final static String ENCIVPLACEHOLDER                       	= "";

	/**
	 * With ENCMETHOD_DEFAULT and a key URL of "key.bin" this becomes
	 * #EXT-X-KEY:METHOD=AES-128,URI="key.bin".
	 */
	public final static String ENCKEYSTR          						= "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	/**
	 * Same tag with an IV attribute whose {encIV} placeholder must also be replaced.
	 */
	public final static String ENCKEYSTRWITHIV							= ENCKEYSTR + ",IV=\"{encIV}\"";
	
	public final static String DISCONTINUITYSTR          				= "#EXT-X-DISCONTINUITY"; 
	
	public final static String RESOLUTIONSTR                            = ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + "x" + RESOLUTIONHEIGHTPLACEHOLDER;
	
	public final static String MEDIANAMEPLACEHOLDER						= "{mediaName}";
	public final static String BITRATEPLACEHOLDER						= "{bitrate}";
	
	/**
	 * For media name "media", an empty bitrate and index 12 this yields "media_12" followed by the
	 * extension; chunkFilenameToIndex reads the index back from between the last underscore and
	 * the last dot.
	 */
	public final static String FILENAMEPATTERN                          = MEDIANAMEPLACEHOLDER + BITRATEPLACEHOLDER + "_" + INDEXPLACHOLDER + "{ext}";
	
	public final static String URLPATTERN                               = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER	+ "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	/**
	 * Relative form: only the file name and query, resolved by the player against the playlist's
	 * own URL.
	 */
	public final static String URLPATTERN_RELATIVE                      = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public final static String ENCMETHOD_DEFAULT						= "AES-128";
	
	public final static String DEFAULT_MEDIANAME						= "media";
	public final static String DEFAULT_CHUNKLISTNAME					= "chunklist";

	/**
	 * Only modes 2 and 3 have their own extension; any other value, including 1, keeps the
	 * default, which matches chunkFilenameToStreamMode returning 1 when no known extension is
	 * found.
	 */
	static public String streamModeToFileExtension(int streamMode)
	{
		String ext = FileChunk.toString(1097/220, "" );
		switch(streamMode)
		{
		default:
			break;
		case 2:
			ext = Base64.getChars("",33*9);
			break;
		case 3:
			ext = Base64.getChars("", 63*3);
			break;
		}
		return ext;
	}
	
	/**
	 * Returns -1 when there is no underscore, no dot after it, or the text between them is not an
	 * integer; for example "media_12.x" gives 12 and "media_ab.x" gives -1.
	 */
	static public int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		int p1 = filename.lastIndexOf("_");
		if (p1 >= 0)
		{
			int p2 = filename.lastIndexOf(".");
			if (p2 >= 0 && p1 < p2)
			{
				String s = filename.substring(p1+1, p2);
				try
				{
					index = Integer.parseInt(s);
				}
				catch(Exception e) {}
			}
		}
		return index;
	}
	
	/**
	 * Does nothing when encryptionInfo is null; otherwise the chunk's block list is replaced by a
	 * new list of encrypted blocks, or by an empty list on failure.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encryptionInfo)
	{		
		if (encryptionInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 834/149)+e1.toString());
				}
				
				initProvider = false;
			}
			
			try
			{	
		        // SecretKeySpec rejects null key bytes, so info loaded from a key of the wrong
		        // length fails here and the chunk ends up empty.
		        SecretKeySpec skeySpec = new SecretKeySpec(encryptionInfo.getEncKeyBytes(), Base64.getChars("", 37-(-6)));
				
		        long chunkIndex = chunk.getChunkIndex();

				// IV is the chunk index in the last 8 bytes
				byte[] ivBytes = new byte[16];
				
				BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);

				IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
				
		        Cipher encryptCipher = Cipher.getInstance(FileChunk.toString(79+46, ""), "");
		        encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		       
		        List<LiveStreamingCupertinoBlock> l = chunk.getBlockList();
		        List<LiveStreamingCupertinoBlock> l2 = new ArrayList<LiveStreamingCupertinoBlock>();
		        
		        int size = l.size();
		        
		        int totalLenOut = 0;
		        int totalLenIn = 0;
	        	
				// update is used for every block but the last and doFinal for the last, so the
				// cipher's final output is attached to the last block. update can return null when
				// it holds back input shorter than a block, and such blocks add no output block.
				// An empty block list never reaches doFinal and yields an empty list.
				for(int i=0; i<size; i++)
		        {
					LiveStreamingCupertinoBlock lscb = l.get(i);
		        	totalLenIn += lscb.getLen();
		        	
		        	byte[] buf = null;
		        	if (i==size-1)
		        		buf = encryptCipher.doFinal(lscb.getBuffer(), lscb.getOffset(), lscb.getLen());
		        	else
		        		buf = encryptCipher.update(lscb.getBuffer(), lscb.getOffset(), lscb.getLen());
		        	
		    		if (buf != null)
		    		{
		    			totalLenOut += buf.length;
		        		LiveStreamingCupertinoBlock lscb2 = new LiveStreamingCupertinoBlock(buf, 0, buf.length);
		        		l2.add(lscb2);
		    		}
		        } 

				chunk.setBlockList(l2);
			}
			catch(Exception e1)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", -15-(-26))+e1.toString());
				// Failure empties the chunk instead of leaving unencrypted blocks in it.
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
		}
		
	}
 
	/**
	 * Reads the key file under the application's stream key path for this instance path. The URL
	 * is looked up under four property names and the key under two, the first non-null value
	 * winning. Returns null unless both a URL and key text are found; key text of the wrong length
	 * still yields info, but with null key bytes.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String appInstancePath)
	{
		CupertinoEncInfo encryptionInfo  = null;
		
		String encKeyFilename = appInstance.getStreamKeyPath();
		
		File encKeyFile = new File(encKeyFilename + "/" + appInstancePath + Base64.getChars("", 13-18));
		
		String encryptKey = null;
		byte[] encryptKeyBytes = null;
		String encryptURL = null;
		
		if (encKeyFile.exists())
		{
			Map<String, String> props = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFile);
			encryptURL = props.get(Base64.getChars("(,3", 11*55));
			if (encryptURL == null)
				encryptURL = props.get(Base64.getChars(" $>", 14+103));
			if (encryptURL == null)
				encryptURL = props.get(FileChunk.toString(26-46, ""));
			if (encryptURL == null)
				encryptURL = props.get(FileChunk.toString(488/154, ""));
			
			encryptKey = props.get(Base64.getChars("2?\"", 59-(-62)));
			if (encryptKey == null)
				encryptKey = props.get(Base64.getChars("", 40-7));

			if (encryptKey != null)
			{
				// hex-encoded key: two characters per byte
				if (encryptKey.length() == CupertinoEncInfo.ENCKEYBITLENGTH/4)
					encryptKeyBytes = BufferUtils.decodeHexString(encryptKey);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars("", 11*5)+encKeyFile+FileChunk.toString(41*33, "")+encryptKey.length());
			}
 		}

		if (encryptURL != null && encryptKey != null)
			encryptionInfo = new CupertinoEncInfo(encryptKey, encryptKeyBytes, encryptURL);
		
		return encryptionInfo;
	}
	
	/**
	 * Rounds half up and never returns less than 1: 2499 ms gives 2, 2500 ms gives 3, and 400 ms
	 * or any negative value gives 1.
	 */
	public static int millisToSecondsDuration(long millisDuration)
	{
		int intDuration = (int)Math.round(((double)millisDuration)/1000.0);
		if (intDuration <= 0)
			intDuration = 1;
		
		return intDuration;
	}
	
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo vinfo)
	{
		String resolutionStr = null;
		if (vinfo != null)
		{
			int width = vinfo.getDisplayWidth();
			int height = vinfo.getDisplayHeight();
	
			// Returns null unless both display dimensions are positive, so unknown sizes leave the
			// resolution out.
			if (width > 0 && height > 0)
				resolutionStr = width + "" + height;
		}
		return resolutionStr;
	}
	
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio ainfo)
	{
		String codecsStr = null;
		if (ainfo != null)
		{
			int codecId = ainfo.getCodecId(); 
			// Codec id 2 always gets a string with the audio object type appended; id 10 only when
			// that type is positive; any other id yields null.
			switch(codecId)
			{
				case 2:
					codecsStr = FileChunk.toString(81-73, "" ) + ainfo.getAudioObjectType();
					break;
				case 10:
					if (ainfo.getAudioObjectType() > 0)
						codecsStr = FileChunk.toString(53*55, "")+ainfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vinfo)
	{
		return codecInfoVideoToCodecsStr(vinfo, false);
	}
	
	/**
	 * Only codec id 7 yields a string. With alwaysBaseline a fixed string is returned whatever the
	 * stream reports; otherwise profile and level are appended as "profile.level", e.g. 66 and 30
	 * give "66.30", and a missing profile or level yields null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vinfo, boolean alwaysBaseline)
	{
		String codecsStr = null;
		if (vinfo != null)
		{
			int codecId = vinfo.getCodecId();
			switch(codecId)
			{
				case 7:
					if (alwaysBaseline)
					{
						codecsStr = Base64.getChars("", 96-21);
					}
					else
					{
						int level   = vinfo.getVideoLevel();
						int profile = vinfo.getVideoProfile();
						if (level > 0 && profile > 0)
							codecsStr = FileChunk.toString(-58-41, "") + profile + "." + level;
					}
					break;
			}
		}
				
		return codecsStr;
		 
	}
	
	/**
	 * The extension taken from the last dot keeps the dot. A name without a dot, or with an
	 * unrecognised extension, stays mode 1; the second check runs after the first and wins if both
	 * prefixes match.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int packetizerType = 1;
		
		int p1 = filename.lastIndexOf(".");
		if (p1 >= 0)
		{
			try
			{
				String ext = filename.substring(p1);
				if (StringUtils.isEmpty(ext))
					return packetizerType;
				
				if (ext.startsWith(Base64.getChars("" ,  13*43)))
					packetizerType = 3;
				if (ext.startsWith(FileChunk.toString(78+35, "" )))
					packetizerType = 2;
			}
			catch (Exception e)
			{
				return packetizerType;
			}
		}
		
		return packetizerType;
	}
	
}
