/*
 * Maps stream names to key-server resource descriptions read from a text file at mapPath.
 * loadMapFile reads the file line by line. It splits each line at delimiter into a stream name and
 * an asset description, and parseResource turns that description into a ResourceHolder with
 * resourceId, positionCount and variant. Holders with a positive resourceId replace the whole map
 * in one locked swap. streamToResource first reloads the file if its modification time or size has
 * changed, then builds a VerimatrixResourceToStream from the holder. setMapPath and setDelimiter
 * have to be called before init, because init loads the file immediately.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
    protected String mapPath = null;
    protected IApplicationInstance appInstance = null;
    protected Object lock = new Object();
    protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();

    /**
     * Both stay at -1 until the first successful load; mapFileChanged compares the file's current
     * values against them.
     */
    protected long mapFileLastModDate = -1;
    protected long mapFileLastSize = -1;
    protected String delimiter = "";


    /**
     * Parsed form of one map line; -1 in a numeric field means the value was absent or could not
     * be parsed.
     */
    class ResourceHolder
    {
        String streamName = null;
        long resourceId = -1;
        long positionCount = -1;
        int variant = -1;
    }


    /**
     * Splits the description into key/value items and matches keys without regard to case. Unknown
     * keys and items without a separator are ignored, and a repeated key overwrites the earlier
     * value. streamName is left null for the caller to fill in.
     */
    public ResourceHolder parseResource(String resourceString)
    {
        ResourceHolder resourceObj = new ResourceHolder();

        String resourceStringp = resourceString.trim();

        if (resourceStringp.startsWith(""))
            resourceStringp = resourceStringp.substring(1);

        if (resourceStringp.endsWith(""))
            resourceStringp = resourceStringp.substring(0, resourceStringp.length() - 1);

        String[] parts = resourceStringp.split("");

        for (int i = 0; i < parts.length; i++)
        {
            String item = parts[i].trim();
            if (item.length() > 0)
            {
                int kvSplit = item.indexOf("");
                if (kvSplit >= 0)
                {
                    String key = item.substring(0, kvSplit).trim();
                    String value = item.substring(kvSplit + 1).trim();

                    if (key.equalsIgnoreCase(Base64.getChars("", 170 / 45)))
                    {
                        // A value that does not parse as a long, such as "abc", is swallowed and
                        // stores -1, which loadMapFile then rejects as a missing resource id.
                        long idInt = -1;
                        try
                        {
                            idInt = Long.parseLong(value);
                        }
                        catch (Exception ex)
                        {
                        }
                        resourceObj.resourceId = idInt;
                    }
                    else if (key.equalsIgnoreCase(FileChunk.toString(1147 / 175, "")))
                    {
                        long posInt = -1;
                        try
                        {
                            posInt = Long.parseLong(value);
                        }
                        catch (Exception ex)
                        {
                        }
                        resourceObj.positionCount = posInt;
                    }
                    else if (key.equalsIgnoreCase(FileChunk.toString(106 - 24, "")))
                    {
                        long varInt = -1;
                        try
                        {
                            varInt = Long.parseLong(value);
                        }
                        catch (Exception ex)
                        {
                        }
                        // The cast keeps only the low 32 bits of the parsed long, so 4294967297
                        // becomes 1.
                        resourceObj.variant = (int) varInt;
                    }
                }
            }
        }

        return resourceObj;
    }

    /**
     * Builds the new mapping in tmpMap and swaps it in only when the whole file was read. A read
     * error or a missing file therefore leaves the previous mapping and file stamps in place. A
     * missing file only logs a warning, so mapFileChanged keeps reporting no change until the file
     * appears.
     */
    public void loadMapFile()
    {
        boolean success = false;
        long tmpModDate = -1;
        long tmpSize = -1;
        Map<String, ResourceHolder> tmpMap = new HashMap<String, ResourceHolder>();

        BufferedReader reader = null;
        try
        {
            String line;

            File file = new File(mapPath);
            if (!file.exists())
            {
                WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.getChars("", 29 - -38) + mapPath + Base64.getChars("", 8 - 22));
            }
            else
            {
                reader = new BufferedReader(new FileReader(file));
                while ((line = reader.readLine()) != null)
                {
                    String lineString = line.trim();
                    if (lineString.startsWith("") || lineString.length() == 0)
                        continue;

                    String streamName = null;
                    String assetString = null;

                    // Only the first occurrence of delimiter splits the line; everything after it
                    // goes to parseResource unchanged. Lines without the delimiter are skipped.
                    int split = lineString.indexOf(delimiter);
                    if (split >= 0)
                    {
                        streamName = lineString.substring(0, split).trim();
                        assetString = lineString.substring(split + 1).trim();
                    }

                    if (streamName != null && assetString != null)
                    {
                        ResourceHolder resourceObj = parseResource(assetString);

                        resourceObj.streamName = streamName;

                        // A zero or negative id, including -1 from a missing or unparseable value,
                        // is logged and the line is dropped.
                        if (resourceObj.resourceId > 0)
                            tmpMap.put(streamName, resourceObj);
                        else
                        	WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.toString(-20 - -40, "") + streamName);
                    }
                }

                reader.close();
                reader = null;

                // The stamps are taken after reading, so later change checks compare against the
                // file state that was just loaded.
                tmpModDate = file.lastModified();
                tmpSize = file.length();

                success = true;
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.getChars("", 94 - 39) + ex.toString());
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
                reader = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.toString(85 + 100, "") + e.toString());
            }
        }

        if (success)
        {
            int count = 0;
            // Clearing and refilling happen under the lock, so streamToResource never sees a
            // half-built map.
            synchronized (lock)
            {
                map.clear();
                map.putAll(tmpMap);
                // File.lastModified returns 0 when the time cannot be read; in that case the old
                // stamps are kept, so the next check sees a change and the file is read again.
                if (tmpModDate > 0)
                {
                    mapFileLastModDate = tmpModDate;
                    mapFileLastSize = tmpSize;
                }

                count = map.size();
            }

            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.getChars("", 69 + 85) + count);
        }
    }

    /**
     * Reports a change only for a positive date or size that differs from the recorded one. For
     * example, a recorded size of 120 and a current size of 135 returns true. A missing file
     * yields -1 for both and returns false, so deleting the file keeps the last mapping.
     */
    public boolean mapFileChanged()
    {
        long tmpModDate = -1;
        long tmpSize = -1;

        try
        {
            File file = new File(mapPath);
            if (file.exists())
            {
                tmpModDate = file.lastModified();
                tmpSize = file.length();
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.toString(508 / 86, "") + ex.toString());
        }

        if (((tmpModDate > 0) && (tmpModDate != mapFileLastModDate)) || ((tmpSize > 0) && (tmpSize != mapFileLastSize)))
            return true;

        return false;
    }


    /**
     * Loads the file at once. If mapPath is still null, new File throws a NullPointerException,
     * which loadMapFile logs, and the map stays empty.
     */
    public void init(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
        loadMapFile();
    }

    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }

    public String getMapPath()
    {
        return mapPath;
    }

    public void setMapPath(String mapPath)
    {
        this.mapPath = mapPath;
    }

    /**
     * The session is ignored; the lookup uses the stream name only.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoSession)
    {
        return streamToResource(streamName);
    }

    public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
    {
        return streamToResource(streamName);
    }

    /**
     * May reload the map file on the calling thread before the lookup. The lookup is an exact,
     * case-sensitive HashMap match, and null is returned for an unmapped name.
     */
    public VerimatrixResourceToStream streamToResource(String streamName)
    {
        if (mapFileChanged())
            loadMapFile();

        boolean success = false;
        VerimatrixResourceToStream resourceToStream = null;
        ResourceHolder resourceObj = null;

        synchronized (lock)
        {
            resourceObj = map.get(streamName);
        }

        if (resourceObj != null)
        {
            resourceToStream = new VerimatrixResourceToStream();

            resourceToStream.streamName = resourceObj.streamName;
            ((VerimatrixResource) resourceToStream).resourceId = resourceObj.resourceId;

            // Negative values mean the line did not supply the field, so the object's own defaults
            // are left unchanged.
            if (resourceObj.positionCount >= 0)
                resourceToStream.positionCount = resourceObj.positionCount;

            if (resourceObj.variant >= 0)
                resourceToStream.variant = resourceObj.variant;
        }

        return resourceToStream;
    }
}
