/*
 * Static helpers for segment naming, encryption setup and chunk encryption. getEncInfo reads a
 * per-stream key file from the application's key folder and returns a SanJoseEncInfo only when
 * both a key URL and a hex key are found; encryptChunk uses that info to replace a chunk's blocks
 * with ciphertext and does nothing when handed null. The string constants are HLS playlist tags
 * plus URL and file-name templates whose {name} tokens match the placeholder constants, and
 * chunkFilenameToIndex reads the index back out of a chunk file name.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first encryptChunk call with non-null info, whether or not adding the
	 * provider succeeded, so the attempt happens once per class load.
	 */
	public static boolean initProvider = true;
	/**
	 * Only a newline, with no carriage return.
	 */
	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}.abst/";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";

	/**
	 * HLS key tag; {encmethod} takes the method, with ENCMETHOD_DEFAULT as AES-128, and
	 * {enckeyurl} the key URL.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";

	/**
	 * Yields names of the media_<index><ext> shape that chunkFilenameToIndex reads the index from,
	 * provided the extension starts with '.'.
	 */
	public static final String FILENAMEPATTERN = "media_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * Absolute and relative segment URL templates; the relative form keeps only the file name and
	 * query.
	 */
	public static final String URLPATTERN = "http://"+DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Modes 2 and 3 have their own extensions; any other mode gets the default.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.getChars("", 17 + 110);
		switch (streamMode)
		{
			case 2:
				ext = Base64.getChars("", 47 - -23);
				break;
			case 3:
				ext = FileChunk.toString(62 - 24, "");
				break;
		}
		return ext;
	}

	/**
	 * Parses the digits between the last '_' and the last '.': "media_12.seg" gives 12. Returns -1
	 * when either mark is missing, the '_' comes after the '.', or the text is not an int, as in
	 * "media_x.seg"; a null name throws.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		
		int startIndex = filename.lastIndexOf("_");
		if (startIndex >= 0)
		{
			int endIndex = filename.lastIndexOf(".");
			if (endIndex >= 0 && startIndex < endIndex)
			{
				String indexStr = filename.substring(startIndex+1, endIndex);
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch(Exception e)
				{	
				}
			}
		}
		
		return index;
	}

	/**
	 * Replaces the chunk's blocks with encrypted ones produced by a single cipher pass over all
	 * blocks in list order. Null encInfo leaves the chunk untouched.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk,SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(323 / 51, "") + e.toString());
				}
				initProvider = false;
 			}
			
			try
			{				
				SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.getChars("", 49 * 29));

				// create 16 byte IV with long value of chunkIndex at offset 8
				long chunkIndex = chunk.getChunkIndex();
				byte[] ivarray = new byte[16];
				// Example: chunk index 5 fills positions 8-15 and leaves 0-7 zero, so each chunk
				// index gets its own IV under the shared key.
				BufferUtils.longToByteArray(chunkIndex, ivarray, 8, 8);
				IvParameterSpec ivspec = new IvParameterSpec(ivarray);

		        Cipher cipher = Cipher.getInstance(FileChunk.toString(1446 / 212, ""), "");

				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);

				List<LiveStreamingSanJoseBlock> listBlocks = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> encListBlocks = new ArrayList<LiveStreamingSanJoseBlock>();
				int listSize = listBlocks.size();
				int inLen = 0;
				int outLen = 0;
				for(int i=0;i<listSize;i++)
				{
					LiveStreamingSanJoseBlock block = listBlocks.get(i);
					inLen = inLen + block.getLen();
					byte[] obuf = null;
					// Only the last block calls doFinal, which flushes buffered bytes and any
					// padding; an empty block list never reaches it and leaves the chunk with an
					// empty list.
					if (i == (listSize-1))
						obuf = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						obuf = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
						
					// update returns null when the input is too short to complete a cipher block,
					// so output blocks need not line up one-for-one with input blocks.
					if (obuf != null)
					{
						outLen = outLen + obuf.length;
						encListBlocks.add(new LiveStreamingSanJoseBlock(obuf,0,obuf.length));
					}
				}
				chunk.setBlockList(encListBlocks);

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 929 / 196)+e.toString());
				// On failure the chunk is left with no blocks rather than its unencrypted data.
				chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			}			
		}
	}

	/**
	 * Returns null unless the key file exists inside the stream key folder and yields both a URL
	 * and a hex key.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance,String streamName)
	{
		String encUrl = null;
		String encKeyHex = null;
		byte[] encKeyBytes = null;
		String keyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(keyPath+"/"+streamName+FileChunk.toString(-30 - -11, ""));
		// Rejects stream names whose resolved path lies outside keyPath, such as "../other",
		// before reading the file.
		if (isInsideFolder(new File(keyPath+"/"), keyFile) && keyFile.exists())
		{
			Map<String,String> encData = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			encUrl = (String) encData.get(FileChunk.toString(655 / 103, ""));
			// URL keys are tried in a fixed order and the first non-null value wins.
			if (encUrl == null)
			{
				encUrl = (String) encData.get(FileChunk.toString(29 + 11, ""));
				if (encUrl == null)
				{
					encUrl = (String) encData.get(FileChunk.toString(25 * 41, ""));
					if (encUrl == null)
						encUrl = (String) encData.get(FileChunk.toString(671 / 137, ""));
				}
			}
				
			encKeyHex = (String) encData.get(FileChunk.toString(-19 + 20, ""));
			if (encKeyHex == null)
			{
				encKeyHex = (String) encData.get(FileChunk.toString(15 - 12, ""));
			}
				
			if (encKeyHex != null)
			{
				// 32 hex digits decode to a 16-byte key; any other length is logged and
				// encKeyBytes stays null, while encInfo is still built when a URL was found.
				if (encKeyHex.length()==32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKeyHex);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars("", 32 - -55)+keyFile+FileChunk.toString(672 / 137, "")+encKeyHex.length());
				}
			}
		}
		
		SanJoseEncInfo encInfo = null;
		if (encUrl != null && encKeyHex!= null)
			encInfo = new SanJoseEncInfo(encKeyHex, encKeyBytes, encUrl);
		
		return encInfo;
	}

	/**
	 * Compares normalized absolute paths by name elements, so '..' is resolved first and
	 * "/keys2/a" does not count as inside "/keys". The folder itself counts as outside, and any
	 * path error returns false.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			Path folderPath = folder.toPath().toAbsolutePath().normalize();
			Path filePath = file.toPath().toAbsolutePath().normalize();
			return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
