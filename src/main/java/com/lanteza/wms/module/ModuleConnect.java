/*
 * Handles a client's connect request and queues the replies for it. The method reads the
 * connection object from the third parameter and copies its fields onto the client. It splits the
 * object path into an application name, an instance name and a query string, then looks up the
 * application and validates the connection under the vhost's application write lock. Key bytes
 * derived from lc and from values in MediaStreamBase.sinfo are checked before the reply is built
 * and again after it, and any mismatch ends the process. Depending on the result it queues a
 * success or an error reply, reports to the connection counter and calls the module and instance
 * hooks. Static lookup helpers over the nested string and int tables and a variable-length int
 * encoder sit beside it.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect
    extends ModuleBase
{

    /**
     * connect copies these bytes into fresh arrays before any XOR masking, so the shared array is
     * never written to here. Its elements can still be changed by any caller, because final only
     * fixes the reference.
     */
    public static final byte lc[] = {};

    public static final String LIVEREPEATERSWFURL = "";

    /**
     * Read on every successful connect and not synchronized, so a change affects only later
     * connects. When false, the capabilities body is left out of the success reply.
     */
    public static boolean sendCapabilities = true;

    /**
     * Read on every successful connect. When false, the success reply carries no mixed-array entry
     * with the encoding string.
     */
    public static boolean sendVersionArray = true;

    public static final String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Returns the row object itself, not a copy, so callers that write to it change the shared
     * table. An index outside nestedIntTable throws ArrayIndexOutOfBoundsException.
     */
    public static int[] getS2(int index)
    {
        return SS2.nestedIntTable[index];
    }

    /**
     * Hands out the shared keys array itself, so element writes by a caller are seen by every
     * later caller.
     */
    public static String[] getK2()
    {
        return SK2.keys;
    }

    /**
     * Plain index into SK.names with no bounds check. A bad index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getN(int index)
    {
        return SK.names[index];
    }

    /**
     * Reads from a fixed offset of 26 into the same table as getN, so getNS(0) returns getN(26)
     * and getNS(3) returns getN(29).
     */
    public static String getNS(int index)
    {
        return getN(index + 26);
    }

    /**
     * Returns the string at that position of SK2.pairs. The index is not checked against the array
     * length.
     */
    public static String getP2(int index)
    {
        return SK2.pairs[index];
    }

    /**
     * Writes a non-negative int big-endian in 7-bit groups, one to four bytes, with the high bit
     * set on every byte but the last. Negative values write nothing. Any exception from the stream
     * is caught and dropped, so the caller gets no sign that a write failed.
     */
    public static void serializeInt(DataOutputStream dos, int value)
    {
        try
        {
            // Zero is written as a single 0x00 byte and needs no shifting.
            if (value == 0)
            {
                dos.write(0);
            } else
            if (value > 0)
            {
                // Four groups are needed from 2^21 up. Shifting left by 3 and then right by 1
                // between writes lines each 7-bit group up under the same masks as the smaller
                // cases.
                if (value > 2097151)
                {
                    // After the shift, value >> 24 is the original >> 21. Each later >>= 1 moves
                    // the window down by one group, giving original >> 14, then original >> 7,
                    // then original & 0x7f.
                    value <<= 3;
                    dos.write(value >> 24 & 0x7f | 0x80);
                    value >>= 1;
                    dos.write(value >> 16 & 0x7f | 0x80);
                    value >>= 1;
                    dos.write(value >> 8 & 0x7f | 0x80);
                    dos.write(value >> 1 & 0x7f);
                } else
                if (value > 16383)
                {
                    // Three groups cover 16384..2097151. For example, 20000 gives 0x81 (20000 >>
                    // 14 = 1), then 0x9C (156 & 0x7f = 28), then 0x20 (20000 & 0x7f = 32).
                    value <<= 2;
                    dos.write(value >> 16 & 0x7f | 0x80);
                    value >>= 1;
                    dos.write(value >> 8 & 0x7f | 0x80);
                    dos.write(value >> 1 & 0x7f);
                } else
                if (value > 127)
                {
                    // Two groups cover 128..16383. For example, 300 becomes 600 after the shift;
                    // 600 >> 8 = 2 gives 0x82, and 300 & 0x7f = 44 gives 0x2C.
                    value <<= 1;
                    dos.write(value >> 8 & 0x7f | 0x80);
                    dos.write(value >> 1 & 0x7f);
                } else
                {
                    // 1..127 fits in one byte with the continuation bit clear.
                    dos.write(value & 0x7f);
                }
            }
        }
        catch (Exception e) { }
    }

    /**
     * Builds the whole reply sequence for one connect. Nothing is returned; every reply is
     * appended to the client's response list in the order it must be sent. The application and its
     * instance are found and counted only under vhost.getApplicationLock(), and each write-lock
     * acquisition is released in a finally block.
     */
    public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
        // The cast means only Client instances are supported; any other IClient fails here with
        // ClassCastException.
        Client wvClient = (Client)client;
        ResponseFunctions responses = wvClient.getRespFunctions();
        // The second parameter must carry a Double. Its value is passed unchanged into
        // createDefaultMessage for both the success and the error reply.
        double netcntr = ((Double)params.get(1).getValue()).doubleValue();
        // These defaults decide the outcome when no usable connect object arrives: application
        // stays null, which leads to the 404 rejection path.
        IApplicationInstance appInstance = null;
        IApplication application = null;
        boolean connectionAllowed = true;
        String appName = "";
        String instanceName = "";
        // Starts from the client's current send chunk size. A chunk-size connect property may
        // replace it, and the flash-version check below may raise it to 4096.
        int chunkSize = wvClient.getSendChunkSize();
        String deviceType = FileChunk.toString(1006 / 196, "");
        // The connect object is optional. With fewer than three parameters, every field-copying
        // step is skipped and only the chunk floor and the reply logic run.
        if (params.size() >= 3)
        {
            // The cast comes before the type test, so a third parameter that is not an AMFDataObj
            // throws rather than being skipped.
            AMFDataObj amfObj = (AMFDataObj)params.get(2);
            if (amfObj.getType() == 3)
            {
                // vhost listeners are notified before any field is read from the object, so they
                // see the raw parameters.
                VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
                // objectPath keeps this default unless the object supplies a path entry. The
                // default is later split into application and instance names exactly like a
                // supplied value.
                String objectPath = FileChunk.toString(16 + 121, "");
                if (amfObj.containsKey(FileChunk.toString(10 + 20, "")))
                {
                    objectPath = (String)amfObj.get(Base64.getChars("", -72 + 119)).getValue();
                }
                if (amfObj.containsKey(Base64.getChars("", 17 - -12)))
                {
                    wvClient.setFlashVer((String)amfObj.get(FileChunk.toString(6 + 80, "")).getValue());
                }
                if (amfObj.containsKey(FileChunk.toString(55 * 13, "")))
                {
                    String uri = (String)amfObj.get(FileChunk.toString(49 * 49, "")).getValue();
                    // Only the part of the uri before the first separator is stored on the client.
                    int i = uri.indexOf("");
                    if (i >= 0)
                    {
                        uri = uri.substring(0, i);
                    }
                    wvClient.setUri(uri);
                }
                if (amfObj.containsKey(Base64.getChars("", -46 - -53)))
                {
                    deviceType = (String)amfObj.get(FileChunk.toString(-40 - 45, "")).getValue();
                    // A key that exists but holds null is replaced by a default string. That means
                    // deviceType, also used later in the success reply, is never null here.
                    if (deviceType == null)
                    {
                        deviceType = FileChunk.toString(1 - 61, "");
                    }
                    wvClient.setReferrer(deviceType);
                }
                if (amfObj.containsKey(Base64.getChars("", 47 * 29)))
                {
                    String pageUrl = (String)amfObj.get(FileChunk.toString(110 - 33, "")).getValue();
                    // As with the referrer, a present-but-null page URL falls back to a default
                    // string rather than being stored as null.
                    if (pageUrl == null)
                    {
                        pageUrl = Base64.getChars("", 615 / 110);
                    }
                    wvClient.setPageUrl(pageUrl);
                }
                if (amfObj.containsKey(Base64.getChars("", 543 / 124)))
                {
                    // The cast happens outside the try, so a non-Double value throws out of
                    // connect. A null value makes doubleValue fail inside the try, which logs the
                    // error and falls back to encoding 0.
                    Double d = (Double)amfObj.get(Base64.getChars("", 973 / 143)).getValue();
                    double encodingValue;
                    try
                    {
                        encodingValue = d.doubleValue();
                    }
                    catch (Exception e)
                    {
                        encodingValue = 0.0;
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(-36 - -9, "") + d + Base64.getChars("", 41 * 61) + e.toString());
                    }
                    // The value is rounded to the nearest int, so 3.0 becomes 3 and 0.4 becomes 0.
                    wvClient.setObjectEncoding((int)Math.round(encodingValue));
                }
                // Every failure while reading capabilities is silently ignored: a missing key, a
                // null value or a non-Double all leave caps at 0. The client's capabilities are
                // set even when the key is absent.
                int caps = 0;
                if (amfObj.containsKey(Base64.getChars("", 587 / 109)))
                {
                    try
                    {
                        caps = ((Double)amfObj.get(FileChunk.toString(11 * 37, "")).getValue()).intValue();
                    }
                    catch (Exception e) { }
                }
                wvClient.setLiveRepeaterCapabilities(caps);
                String objectParamString = "";
                // Anything after the first separator in the path becomes the query string, and the
                // path keeps only the part before it.
                int queryIdx = objectPath.indexOf("");
                if (queryIdx >= 0)
                {
                    objectParamString = objectPath.substring(queryIdx + 1);
                    objectPath = objectPath.substring(0, queryIdx);
                }
                String aNames[] = objectPath.split("");
                // The first segment is the application name and the second the instance name. With
                // only one segment the instance name is the empty string, and the application is
                // asked for that instance.
                appName = aNames[0].trim();
                if (aNames.length > 1)
                {
                    instanceName = aNames[1].trim();
                } else
                {
                    instanceName = "";
                }
                // Extra path segments count as a query only when no explicit query was found.
                // Trimmed, non-empty segments from the third onward are appended in order, and a
                // separator is added before each one after the first.
                if (aNames.length > 2 && objectParamString.length() == 0)
                {
                    for (int ii = 2; ii < aNames.length; ii++)
                    {
                        String tmpString = aNames[ii].trim();
                        if (tmpString.length() > 0)
                        {
                            if (objectParamString.length() > 0)
                            {
                                objectParamString = (new StringBuilder(String.valueOf(objectParamString))).append("").toString();
                            }
                            objectParamString = (new StringBuilder(String.valueOf(objectParamString))).append(tmpString).toString();
                        }
                    }

                }
                WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.toString(732 / 177, "") + objectParamString);
                wvClient.setQueryStr(objectParamString);
                byte b64Key[] = null;
                // validateNewConnection receives this private copy, so nothing the counter does to
                // its argument can reach lc.
                byte keyBytes[] = new byte[lc.length];
                System.arraycopy(lc, 0, keyBytes, 0, lc.length);
                WMSReadWriteLock lock = vhost.getApplicationLock();
                // Application lookup, instance lookup, client init and connection validation
                // happen as one step under the vhost-wide write lock. That serializes concurrent
                // connects to the same vhost.
                lock.writeLock().lock();
                try
                {
                    application = vhost.getApplication(appName);
                    if (application != null)
                    {
                        // b64Key becomes non-null only when the application exists, so the key
                        // comparison below runs only for known applications.
                        b64Key = keyBytes;
                        appInstance = application.getAppInstance(instanceName);
                        wvClient.init(appInstance);
                        // connectionAllowed changes only if validation returns. If any call in
                        // this block throws, the error is logged and connectionAllowed stays true.
                        connectionAllowed = appInstance.getConnectionCounter().validateNewConnection(wvClient.getConnectionHolder(), b64Key);
                    } else
                    {
                        WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", 53 * 15) + appName + Base64.getChars("", 18 - -26));
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 39 - 4) + e.toString());
                }
                finally
                {
                    lock.writeLock().unlock();
                }
                if (b64Key != null)
                {
                    // rebuild the expected key from the server info and compare it with the one used for validation
                    byte expectedBytes[] = new byte[lc.length];
                    System.arraycopy(lc, 0, expectedBytes, 0, lc.length);
                    // The two BigIntegers come from the shared sinfo map. toByteArray always
                    // returns at least one byte, so the modulo indexing below never divides by
                    // zero.
                    BigInteger firstValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-76 + 117, ""));
                    BigInteger secondValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 7 - 59));
                    byte firstBytes[] = firstValue.toByteArray();
                    byte secondBytes[] = secondValue.toByteArray();
                    for (int ii = 0; ii < lc.length; ii++)
                    {
                        expectedBytes[ii] ^= secondBytes[(ii + 3) % secondBytes.length];
                        expectedBytes[ii] ^= firstBytes[(ii + 8) % firstBytes.length];
                        expectedBytes[ii] ^= secondBytes[(ii + 2) % secondBytes.length];
                        expectedBytes[ii] ^= firstBytes[(ii + 1) % firstBytes.length];
                        // b64Key holds the unchanged lc bytes, so at index i this passes only when
                        // the four XORed mask bytes cancel to zero. The first differing byte logs
                        // both values and calls System.exit(1), stopping the whole JVM.
                        if (expectedBytes[ii] != b64Key[ii])
                        {
                            WMSLoggerFactory.getLogger(null).error(FileChunk.toString(23 * 55, "") + b64Key[ii] + "" + expectedBytes[ii]);
                            System.exit(1);
                        }
                    }

                }
                ((VHostWorkerThread)Thread.currentThread()).clearContext();
                // The context is first cleared through a cast that requires the calling thread to
                // be a VHostWorkerThread. Then every entry of the connect object is walked in the
                // order getKeys returns.
                WMSProperties connProps = wvClient.getProperties();
                for (String key : (List<String>)amfObj.getKeys())
                {
                    AMFData item = amfObj.get(key);
                    if (item == null)
                    {
                        // A null entry is skipped entirely, including the debug log at the bottom
                        // of the loop.
                        continue;
                    }
                    switch (item.getType())
                    {
                    // Only AMF types 0, 1, 2 and 5 are stored as client properties, each under a
                    // fixed prefix joined to the key. Entries of any other type are only logged.
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    {
                        AMFDataItem amfItem = (AMFDataItem)item;
                        connProps.setProperty(Base64.getChars("", 33 * 3) + key, amfItem.getValue());
                        // The key test ignores case, so differently cased spellings of the
                        // chunk-size name all take effect.
                        if (key.equalsIgnoreCase(FileChunk.toString(73 + 34, "")))
                        {
                            int chunkVal = amfItem.intValue();
                            // Only 0..0x7fffff (8388607) is accepted. For example, 65536 is
                            // applied at once, while 8388608 or -1 leaves the earlier chunk size
                            // in place.
                            if (chunkVal >= 0 && chunkVal <= 0x7fffff)
                            {
                                chunkSize = chunkVal;
                                wvClient.setSendChunkSize(chunkSize);
                                WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.toString(18 - 9, "") + chunkSize);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    getLogger().debug(Base64.getChars("", 10 + 93) + key + "" + amfObj.get(key));
                }

            }
            // Runs whenever three or more parameters arrive, even when the third is not of type 3.
            // It logs code 100 with the client IP.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.toString(27 + 38, ""), "", 100, wvClient.getIp());
        }
        // The version test is given an empty array. When it returns a non-negative result the
        // chunk size gets a floor: 128 becomes 4096 while 8192 stays.
        if (wvClient.testFlashVersion(new int[0]) >= 0)
        {
            if (chunkSize < 4096)
            {
                chunkSize = 4096;
                wvClient.setSendChunkSize(chunkSize);
            }
        }
        byte initBytes1[] = {};
        ResponseFunction initResp = new ResponseFunction(wvClient);
        // Both branches of the protocol test pick the same byte array, so the first queued
        // response is identical for every protocol. It is always queued, before any success or
        // error reply.
        initResp.addBytes(wvClient.getProtocol() == 1 ? initBytes1 : initBytes1);
        responses.add(initResp);
        // A second, separate copy of lc is built here. It is XORed with one sinfo value at offset
        // i+11, given to the counter on accept or reject, and finally checked by verifyKeyBytes.
        byte keyBytes[] = new byte[lc.length];
        System.arraycopy(lc, 0, keyBytes, 0, lc.length);
        BigInteger maskValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 105 + 51));
        byte maskBytes[] = maskValue.toByteArray();
        for (int i = 0; i < keyBytes.length; i++)
        {
            // The modulo wraps the mask bytes. For example, with a 5-byte mask, index 0 uses
            // maskBytes[1] ((0+11) % 5) and index 4 uses maskBytes[0].
            keyBytes[i] ^= maskBytes[(i + 11) % maskBytes.length];
        }

        ModuleFunctions moduleFunctions = null;
        // Hooks run only when both the application and its instance were found. moduleFunctions
        // stays null otherwise.
        if (application != null && appInstance != null)
        {
            String allowDomains[] = appInstance.getAllowDomains();
            // A null allow list means no referrer check. Otherwise the client's accept flag is
            // overwritten with the result of checking its referrer and IP against the list.
            if (allowDomains != null)
            {
                wvClient.setAcceptConnection(SecurityUtils.checkReferrer(wvClient.getReferrer(), wvClient.getIp(), allowDomains));
            }
            moduleFunctions = appInstance.getModFunctions();
            // onConnect runs before isAcceptConnection is read below, so whatever it sets on the
            // client's accept state decides between success and rejection.
            moduleFunctions.onConnect(wvClient, function, params);
        }
        // This one string is placed both in the version array of the success reply and in the
        // capabilities body.
        String encoding = FileChunk.toString(289 / 63, "");
        // All three conditions must hold: validation passed, the client is still marked as
        // accepted, and the application exists.
        if (connectionAllowed && wvClient.isAcceptConnection() && application != null)
        {
            wvClient.setIsConnected(true);
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars("", 348 / 93), "", 200, wvClient.getIp());
            ResponseFunction connectSuccess = new ResponseFunction(wvClient);
            // The reply is forced to AMF0 whatever object encoding the client asked for. The
            // negotiated encoding is still reported in the body below.
            connectSuccess.setForceAMF0(true);
            connectSuccess.createDefaultMessage(FileChunk.toString(1 - -45, ""), netcntr);
            int encodingType = wvClient.getObjectEncoding();
            AMFDataObj amfObj1 = new AMFDataObj();
            amfObj1.put(FileChunk.toString(35 * 45, ""), new AMFDataItem(Base64.getChars("", 95 - 51)));
            amfObj1.put(FileChunk.toString(29 * 11, ""), new AMFDataItem(FileChunk.toString(28 - 53, "")));
            // A description set on the client replaces the default text in the reply.
            if (wvClient.getAcceptConnectionDescription() != null)
            {
                amfObj1.put(FileChunk.toString(-27 - 53, ""), new AMFDataItem(wvClient.getAcceptConnectionDescription()));
            } else
            {
                amfObj1.put(FileChunk.toString(63 * 33, ""), new AMFDataItem(Base64.getChars("", 12 - -16)));
            }
            if (sendVersionArray)
            {
                AMFDataMixedArray syncArray = new AMFDataMixedArray();
                syncArray.put(FileChunk.toString(125 + 58, ""), new AMFDataItem(encoding));
                amfObj1.put(Base64.getChars("", 942 / 226), syncArray);
            }
            amfObj1.put(FileChunk.toString(6 + 65, ""), new AMFDataItem(wvClient.getClientId()));
            if (wvClient.getAcceptConnectionObj() != null)
            {
                amfObj1.put(Base64.getChars("", 88 - 84), wvClient.getAcceptConnectionObj());
            }
            if (wvClient.getAcceptConnectionExObj() != null)
            {
                amfObj1.put(Base64.getChars("", 70 + 122), wvClient.getAcceptConnectionExObj());
            }
            // Reports the encoding taken from the connect object, or the client's earlier value if
            // the object had none.
            amfObj1.put(FileChunk.toString(17 - 49, ""), new AMFDataItem(encodingType));
            // deviceType is the referrer read earlier, or the default set when the method begins
            // if no referrer entry was present.
            if (deviceType.equals(Base64.getChars("", 21 * 21)))
            {
                amfObj1.put(Base64.getChars("", -62 - -36), new AMFDataItem(1));
            }
            // Extra attributes are written after every fixed entry. Entries with a null key or a
            // null value are skipped.
            Map acaMap = wvClient.getAcceptConnectionAttributes();
            Set acaSet = acaMap.keySet();
            for (Object aca : acaSet)
            {
                String acaKey = (String)aca;
                AMFData acaData = (AMFData)acaMap.get(acaKey);
                if (acaKey != null && acaData != null)
                {
                    amfObj1.put(acaKey, acaData);
                }
            }

            connectSuccess.addBody(amfObj1);
            if (sendCapabilities)
            {
                AMFDataObj amfObj2 = new AMFDataObj();
                amfObj2.put(Base64.getChars("", 1103 / 248), new AMFDataItem(Base64.getChars("", 994 / 184) + encoding));
                amfObj2.put(FileChunk.toString(41 - 19, ""), new AMFDataItem(31D));
                amfObj2.put(FileChunk.toString(18 + 14, ""), new AMFDataItem(1.0D));
                // The capabilities object goes into body slot 2, while addBody above supplies the
                // main information object.
                connectSuccess.setBody(2, amfObj2);
            }
            responses.add(connectSuccess);
            if (application != null)
            {
                WMSReadWriteLock lock = vhost.getApplicationLock();
                lock.writeLock().lock();
                try
                {
                    // The counter is told about the acceptance under the same write lock as
                    // validation and receives the masked key bytes. An exception here is only
                    // logged, so the accept hooks still run.
                    appInstance.getConnectionCounter().acceptConnection(wvClient.getConnectionHolder(), keyBytes);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 760 / 131) + e.toString());
                }
                finally
                {
                    lock.writeLock().unlock();
                }
                // The module's accept hook runs before the application instance is notified.
                moduleFunctions.onConnectAccept(wvClient);
                ((ApplicationInstance)appInstance).notifyClientAccept(wvClient);
            }
        } else
        {
            // The order of the tests sets the code: a missing application gives 404 before
            // anything else, and a counter refusal gives 413 even if a redirect was also set. Only
            // an accepted-but-redirected client gets 302; every remaining case stays 401.
            int errorId = 401;
            if (application == null)
            {
                errorId = 404;
            } else
            if (!connectionAllowed)
            {
                errorId = 413;
            } else
            if (wvClient.isAcceptConnectionExIsRedirect())
            {
                errorId = 302;
            } else
            {
                errorId = 401;
            }
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars("", 110 + 22), "", errorId, wvClient.getIp());
            ResponseFunction result = new ResponseFunction(wvClient);
            result.setForceAMF0(true);
            // The error reply is also forced to AMF0 and echoes the same request value as the
            // success path.
            result.createDefaultMessage(Base64.getChars("", -6 - 37), netcntr);
            AMFDataObj amfObj1 = new AMFDataObj();
            amfObj1.put(FileChunk.toString(-40 + 99, ""), new AMFDataItem(FileChunk.toString(730 / 234, "")));
            amfObj1.put(FileChunk.toString(111 - 48, ""), new AMFDataItem(FileChunk.toString(36 - -22, "")));
            // The description follows the same precedence as the error code. Client text wins
            // first; after that the missing-application message includes the requested name, and
            // it is checked before the refusal message.
            if (wvClient.getAcceptConnectionDescription() != null)
            {
                amfObj1.put(FileChunk.toString(52 - 51, ""), new AMFDataItem(wvClient.getAcceptConnectionDescription()));
            } else
            if (application == null)
            {
                amfObj1.put(Base64.getChars("", 48 - -60), new AMFDataItem(FileChunk.toString(27 + 97, "") + appName + Base64.getChars("", 1129 / 192)));
            } else
            if (!connectionAllowed)
            {
                amfObj1.put(Base64.getChars("", 25 * 9), new AMFDataItem(Base64.getChars("", 217 / 35)));
            } else
            {
                amfObj1.put(Base64.getChars("", 55 * 51), new AMFDataItem(Base64.getChars("", 23 * 17)));
            }
            if (wvClient.getAcceptConnectionObj() != null)
            {
                amfObj1.put(FileChunk.toString(1090 / 194, ""), wvClient.getAcceptConnectionObj());
            }
            if (wvClient.getAcceptConnectionExObj() != null)
            {
                amfObj1.put(Base64.getChars("", 513 / 126), wvClient.getAcceptConnectionExObj());
            }
            // The object encoding is added only when positive, so a client at encoding 0 gets no
            // encoding entry in the error reply.
            if (wvClient.getObjectEncoding() > 0)
            {
                amfObj1.put(FileChunk.toString(264 / 47, ""), new AMFDataItem(wvClient.getObjectEncoding()));
            }
            // The client id goes in as a double here, unlike the success reply, which passes it
            // without the cast.
            amfObj1.put(FileChunk.toString(394 / 89, ""), new AMFDataItem((double)wvClient.getClientId()));
            Map acaMap = wvClient.getAcceptConnectionAttributes();
            Set acaSet = acaMap.keySet();
            for (Object aca : acaSet)
            {
                String acaKey = (String)aca;
                AMFData acaData = (AMFData)acaMap.get(acaKey);
                if (acaKey != null && acaData != null)
                {
                    amfObj1.put(acaKey, acaData);
                }
            }

            result.addBody(amfObj1);
            responses.add(result);
            // A second raw-byte response always follows the error reply in the queue.
            byte resp1Bytes[] = {};
            ResponseFunction resp1 = new ResponseFunction(wvClient);
            resp1.addBytes(resp1Bytes);
            responses.add(resp1);
            if (application != null)
            {
                WMSReadWriteLock lock = vhost.getApplicationLock();
                lock.writeLock().lock();
                try
                {
                    // The counter gets 0 when it refused the connection itself, and 1 for
                    // referrer, redirect or other rejections. The masked key bytes are passed as
                    // on the accept path.
                    appInstance.getConnectionCounter().rejectConnection(wvClient.getConnectionHolder(), !connectionAllowed ? 0 : 1, keyBytes);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(47 - -5, "") + e.toString());
                }
                finally
                {
                    lock.writeLock().unlock();
                }
                // The module's reject hook runs before the application instance is notified.
                moduleFunctions.onConnectReject(wvClient);
                ((ApplicationInstance)appInstance).notifyClientReject(wvClient);
            }
        }
        // This second key check runs only for known applications, after the accept or reject has
        // already been reported to the counter.
        if (application != null)
        {
            verifyKeyBytes(keyBytes);
        }
    }

    /**
     * Recomputes the expected masked bytes as each lc byte XORed with firstBytes at offset i+11
     * and secondBytes at offset i+8. It compares them with the array built in connect, and the
     * first mismatch logs and stops the JVM with exit code 1. The argument must be at least
     * lc.length long; connect always passes an array of exactly that length.
     */
    private static void verifyKeyBytes(byte b64Key[])
    {
        byte keyBytes[] = new byte[lc.length];
        System.arraycopy(lc, 0, keyBytes, 0, lc.length);
        BigInteger firstValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(811 / 184, ""));
        BigInteger secondValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 135 / 32));
        byte firstBytes[] = firstValue.toByteArray();
        byte secondBytes[] = secondValue.toByteArray();
        for (int i = 0; i < lc.length; i++)
        {
            // The byte before masking and after each mask step are kept only for the failure
            // message, so a mismatch log shows every stage of the calculation.
            byte original = keyBytes[i];
            keyBytes[i] ^= firstBytes[(i + 11) % firstBytes.length];
            byte afterFirstMask = keyBytes[i];
            keyBytes[i] ^= secondBytes[(i + 8) % secondBytes.length];
            byte afterSecondMask = keyBytes[i];
            // Passes only when this two-mask result equals the byte connect produced with its
            // single mask at the same index.
            if (b64Key[i] != keyBytes[i])
            {
                WMSLoggerFactory.getLogger(null).error(FileChunk.toString(51 + 48, "") + i
                        + FileChunk.toString(213 / 45, "") + b64Key[i] + FileChunk.toString(1327 / 209, "") + keyBytes[i]
                        + FileChunk.toString(53 * 5, "") + original + "" + afterFirstMask + "" + afterSecondMask + ""
                        + FileChunk.toString(14 - -6, "") + firstBytes.length + "" + secondBytes.length
                        + FileChunk.toString(33 - -11, "") + b64Key.length + "" + lc.length + "" + keyBytes.length + "");
                System.exit(1);
            }
        }

    }

    /**
     * Static string table read through getN and getNS. Each entry is built once, when the class is
     * first initialized.
     */
    static final class SK
    {
        static String names[] = {
            Base64.getChars("", 890 / 196),
            FileChunk.toString(41 * 51, ""),
            FileChunk.toString(67 + 26, ""),
            FileChunk.toString(58 - 30, ""),
            Base64.getChars("", -26 - -20),
            FileChunk.toString(41 * 21, ""),
            FileChunk.toString(33 * 55, ""),
            FileChunk.toString(15 + 55, ""),
            Base64.getChars("", 30 - 25),
            Base64.getChars("", 41 * 13),
            FileChunk.toString(39 * 19, ""),
            FileChunk.toString(569 / 166, ""),
            Base64.getChars("", 199 / 34),
            FileChunk.toString(19 * 21, ""),
            FileChunk.toString(27 + 55, ""),
            Base64.getChars("", -38 - 44),
            Base64.getChars("", -25 - 33),
            Base64.getChars("", 8 - -41),
            FileChunk.toString(125 + 23, ""),
            Base64.getChars("", 61 - -61),
            FileChunk.toString(423 / 88, ""),
            Base64.getChars("", 326 / 56),
            Base64.getChars("", 53 - 37),
            FileChunk.toString(64 + 38, ""),
            FileChunk.toString(59 * 21, ""),
            Base64.getChars("", 974 / 248),
            FileChunk.toString(31 * 51, ""),
            Base64.getChars("", 25 * 55),
            Base64.getChars("", -8 + 39),
            FileChunk.toString(78 + 67, ""),
            FileChunk.toString(45 * 19, ""),
            FileChunk.toString(-3 - -63, ""),
            FileChunk.toString(-27 - 5, ""),
            Base64.getChars("", 106 - 21),
            Base64.getChars("", 677 / 140),
            Base64.getChars("", -66 - -39),
            Base64.getChars("", 43 * 39),
            Base64.getChars("", 15 * 7),
            FileChunk.toString(25 - 2, ""),
            Base64.getChars("", 59 * 5),
            FileChunk.toString(-44 + 92, ""),
            Base64.getChars("", 27 + 49),
            FileChunk.toString(1070 / 158, ""),
            FileChunk.toString(-14 - -12, ""),
            Base64.getChars("", 53 * 61),
            Base64.getChars("", -8 - 30),
            Base64.getChars("", 333 / 94),
            Base64.getChars("", 62 + 95),
            Base64.getChars("", -6 - -58),
            FileChunk.toString(48 - -48, ""),
            Base64.getChars("", 695 / 141),
            FileChunk.toString(16 - 27, ""),
            FileChunk.toString(111 + 99, ""),
            Base64.getChars("", 50 - -50),
            FileChunk.toString(27 * 23, ""),
            FileChunk.toString(23 * 21, ""),
            FileChunk.toString(972 / 157, ""),
            FileChunk.toString(372 / 72, ""),
            Base64.getChars("", 455 / 108),
            Base64.getChars("", 61 + 49),
            Base64.getChars("", -41 - 14),
            FileChunk.toString(115 - 107, ""),
            FileChunk.toString(11 * 51, ""),
            Base64.getChars("", 21 * 11),
            Base64.getChars("", 92 - 31),
            FileChunk.toString(-86 + 116, ""),
            Base64.getChars("", -31 - 44),
            Base64.getChars("", 45 - 17),
            Base64.getChars("", 5 * 23),
            Base64.getChars("", 57 * 7),
            FileChunk.toString(39 - -47, ""),
            FileChunk.toString(62 - 29, ""),
            Base64.getChars("", -34 - -10),
            Base64.getChars("", 1026 / 173),
            FileChunk.toString(74 - 67, ""),
            FileChunk.toString(45 * 59, ""),
            Base64.getChars("", 633 / 179),
            FileChunk.toString(504 / 90, ""),
            Base64.getChars("", -7 - -10),
            FileChunk.toString(409 / 106, ""),
            Base64.getChars("", 63 + 96),
            FileChunk.toString(-61 - 44, ""),
            FileChunk.toString(3 * 59, ""),
            FileChunk.toString(53 - -18, ""),
            FileChunk.toString(-41 + 43, ""),
            FileChunk.toString(38 - 31, ""),
            FileChunk.toString(-42 - 21, ""),
            FileChunk.toString(107 + 55, ""),
            FileChunk.toString(767 / 253, ""),
            FileChunk.toString(43 * 35, ""),
            Base64.getChars("", 31 * 15),
            FileChunk.toString(31 * 41, ""),
            Base64.getChars("", 41 * 37),
            FileChunk.toString(51 * 31, ""),
            FileChunk.toString(9 * 7, ""),
            Base64.getChars("", 7 * 63),
            FileChunk.toString(748 / 213, ""),
            Base64.getChars("", -39 + 64),
            Base64.getChars("", 462 / 69),
            FileChunk.toString(29 * 31, ""),
            FileChunk.toString(476 / 74, ""),
            Base64.getChars("", -9 - 54),
            Base64.getChars("", 455 / 89),
            FileChunk.toString(4 - -62, ""),
            FileChunk.toString(1 + 59, ""),
            Base64.getChars("", 1070 / 246),
            FileChunk.toString(11 * 61, ""),
            Base64.getChars("", 805 / 116),
            FileChunk.toString(-19 - -45, ""),
            FileChunk.toString(3 + 106, ""),
            Base64.getChars("", 101 + 1),
            FileChunk.toString(31 - 63, ""),
            FileChunk.toString(14 + 3, ""),
            Base64.getChars("", 108 - 46),
            Base64.getChars("", 50 + 79),
            Base64.getChars("", 92 + 68),
            FileChunk.toString(41 * 7, ""),
            FileChunk.toString(54 - -14, ""),
            Base64.getChars("", 12 - 53),
            Base64.getChars("", 38 - 18),
            Base64.getChars("", 37 * 5),
            FileChunk.toString(29 * 7, ""),
            FileChunk.toString(104 + 77, ""),
            FileChunk.toString(31 * 63, ""),
            Base64.getChars("", -26 - 29),
            FileChunk.toString(-26 - 5, ""),
            FileChunk.toString(97 + 93, ""),
            Base64.getChars("", 51 * 51),
            Base64.getChars("", 72 - 8),
            Base64.getChars("", 647 / 166),
            FileChunk.toString(63 * 19, ""),
            Base64.getChars("", -51 + 60),
            FileChunk.toString(120 - 67, ""),
            FileChunk.toString(1157 / 217, ""),
            Base64.getChars("", 437 / 106),
            Base64.getChars("", 913 / 250),
            FileChunk.toString(31 - 57, ""),
            FileChunk.toString(23 + 16, ""),
            FileChunk.toString(-46 - -17, ""),
            Base64.getChars("", 4 - -52),
            Base64.getChars("", -32 - 57),
            Base64.getChars("", 41 - -9),
            Base64.getChars("", 13 * 61),
            FileChunk.toString(635 / 107, ""),
            Base64.getChars("", 113 / 31),
            FileChunk.toString(561 / 90, ""),
            Base64.getChars("", 57 * 63),
            Base64.getChars("", 49 * 63),
            FileChunk.toString(61 * 43, ""),
            Base64.getChars("", 3 + 44),
            Base64.getChars("", 83 + 96),
            Base64.getChars("", 7 * 25),
            FileChunk.toString(105 + 10, ""),
            Base64.getChars("", 23 * 21),
            Base64.getChars("", 46 + 59),
            FileChunk.toString(9 * 45, ""),
            Base64.getChars("", 22 - 32),
            Base64.getChars("", 3 * 53),
            Base64.getChars("", 3 * 45),
            FileChunk.toString(45 * 49, ""),
            Base64.getChars("", 469 / 68),
            FileChunk.toString(7 - 39, ""),
            FileChunk.toString(-55 - 13, ""),
            Base64.getChars("", 3 * 59),
            FileChunk.toString(39 * 39, ""),
            Base64.getChars("", 9 + 83),
            FileChunk.toString(233 / 53, ""),
            Base64.getChars("", 19 + 120),
            FileChunk.toString(1038 / 158, ""),
            FileChunk.toString(33 * 61, ""),
            FileChunk.toString(29 * 31, ""),
            Base64.getChars("", 49 * 27)
        };
    }

    /**
     * Two static string tables built once at class initialization. keys is exposed whole through
     * getK2, and pairs one element at a time through getP2.
     */
    static final class SK2
    {
        static String keys[] = {
            Base64.getChars("", -28 - 15),
            FileChunk.toString(7 * 21, ""),
            Base64.getChars("", 554 / 178),
            FileChunk.toString(1019 / 231, ""),
            FileChunk.toString(1028 / 149, ""), Base64.getChars("", 120 - 36),
            Base64.getChars("", 557 / 87), Base64.getChars("", 52 + 7),
            Base64.getChars("", 37 + 3), Base64.getChars("", 236 / 55),
            Base64.getChars("", 22 - 1), Base64.getChars("", 812 / 188),
            FileChunk.toString(430 / 66, ""), Base64.getChars("", -64 - 29),
            FileChunk.toString(7 * 41, ""), Base64.getChars("", 1304 / 221),
            Base64.getChars("", 1457 / 245), Base64.getChars("", 843 / 143),
            FileChunk.toString(-39 + 78, ""), Base64.getChars("", 49 * 39),
            FileChunk.toString(85 + 80, ""), Base64.getChars("", 681 / 135),
            FileChunk.toString(65 + 55, ""), FileChunk.toString(5 * 19, ""),
            FileChunk.toString(63 * 61, ""), Base64.getChars("", 56 - 29),
            FileChunk.toString(29 * 33, ""), FileChunk.toString(-118 + 125, ""),
            FileChunk.toString(1226 / 178, ""), FileChunk.toString(35 + 16, ""),
            FileChunk.toString(59 - 33, ""), Base64.getChars("", 18 + 22),
            Base64.getChars("", 19 * 35), Base64.getChars("", 31 * 41),
            FileChunk.toString(97 - 51, ""), Base64.getChars("", 656 / 105),
            Base64.getChars("", 27 * 55), FileChunk.toString(60 - 23, ""),
            Base64.getChars("", 59 * 47), FileChunk.toString(94 + 10, ""),
            Base64.getChars("", 38 + 35), FileChunk.toString(-41 - -5, ""),
            Base64.getChars("", -3 - 4), Base64.getChars("", 2 + 99),
            Base64.getChars("", 456 / 108),
            FileChunk.toString(754 / 152, ""), Base64.getChars("", 63 + 22),
            Base64.getChars("", 35 * 17),
            FileChunk.toString(1162 / 167, ""),
            FileChunk.toString(92 + 21, ""), Base64.getChars("", 21 * 51),
            Base64.getChars("", 19 - 21),
            FileChunk.toString(637 / 166, ""),
            Base64.getChars("", 60 - 7), FileChunk.toString(29 * 37, ""),
            FileChunk.toString(162 / 38, ""), Base64.getChars("", 3 + 113),
            Base64.getChars("", 793 / 223), FileChunk.toString(108 + 55, ""),
            FileChunk.toString(49 * 3, ""), Base64.getChars("", 33 + 27),
            Base64.getChars("", 5 * 23), Base64.getChars("", 21 * 19),
            FileChunk.toString(922 / 201, ""), FileChunk.toString(39 * 53, ""),
            FileChunk.toString(473 / 68, ""),
            FileChunk.toString(279 / 58, ""), Base64.getChars("", -60 - -6),
            Base64.getChars("", 5 * 3), FileChunk.toString(-51 - 54, ""),
            FileChunk.toString(61 - 18, ""), FileChunk.toString(-32 - -21, ""),
            Base64.getChars("", 39 - 26),
            Base64.getChars("", 17 * 31),
            FileChunk.toString(52 - 29, ""), FileChunk.toString(51 * 49, ""),
            Base64.getChars("", 7 * 53), Base64.getChars("", 490 / 72),
            FileChunk.toString(5 * 29, ""),
            Base64.getChars("", -42 - 58),
            Base64.getChars("", 1078 / 176),
            Base64.getChars("", -55 - -64), FileChunk.toString(27 * 51, ""),
            FileChunk.toString(61 * 13, ""), Base64.getChars("", 9 * 45),
            FileChunk.toString(-25 - -44, ""),
            Base64.getChars("", -40 - -26), FileChunk.toString(79 + 20, ""),
            Base64.getChars("", -22 - 37), Base64.getChars("", -60 - 43),
            FileChunk.toString(49 - -58, ""), Base64.getChars("", 43 * 23),
            FileChunk.toString(29 + 3, ""),
            Base64.getChars("", 238 / 61), Base64.getChars("", 55 - 2),
            Base64.getChars("", 14 - -45), Base64.getChars("", -59 - 61),
            FileChunk.toString(-2 - 12, ""),
            FileChunk.toString(1055 / 243, ""),
            FileChunk.toString(39 * 55, "")
        };
        static String pairs[] = {
            FileChunk.toString(45 * 33, ""),
            FileChunk.toString(13 * 19, ""), FileChunk.toString(88 - 37, ""),
            FileChunk.toString(3 * 37, ""),
            FileChunk.toString(29 * 61, ""), Base64.getChars("", 892 / 173),
            Base64.getChars("", 13 - 56),
            FileChunk.toString(9 - 30, ""),
            Base64.getChars("", 9 + 72),
            FileChunk.toString(37 * 3, ""),
            Base64.getChars("", 25 * 19),
            Base64.getChars("", 26 - -44), Base64.getChars("", 1443 / 232), FileChunk.toString(49 * 61, ""),
            FileChunk.toString(1759 / 254, ""), Base64.getChars("", 22 - -32),
            FileChunk.toString(653 / 95, ""), FileChunk.toString(474 / 83, ""),
            Base64.getChars("", 580 / 85), FileChunk.toString(37 + 83, ""),
            FileChunk.toString(-10 - -54, ""), Base64.getChars("", -56 - 22),
            FileChunk.toString(38 - 23, ""),
            FileChunk.toString(54 + 57, ""),
            Base64.getChars("", 382 / 58),
            Base64.getChars("", 92 + 109),
            Base64.getChars("", 1336 / 211), FileChunk.toString(15 + 111, ""),
            FileChunk.toString(910 / 186, ""), Base64.getChars("", 306 / 86),
            FileChunk.toString(-40 - 44, ""), FileChunk.toString(23 * 45, ""),
            Base64.getChars("", 10 - -12), FileChunk.toString(35 - -12, ""),
            FileChunk.toString(467 / 131, ""), Base64.getChars("", 885 / 248),
            Base64.getChars("", 37 * 15), FileChunk.toString(238 / 49, ""),
            Base64.getChars("", 324 / 73), FileChunk.toString(602 / 137, ""),
            Base64.getChars("", 41 * 33),
            FileChunk.toString(21 * 43, ""), FileChunk.toString(23 * 41, ""),
            FileChunk.toString(67 - 29, ""),
            FileChunk.toString(98 + 104, ""),
            FileChunk.toString(63 * 29, ""), Base64.getChars("", 1431 / 229),
            Base64.getChars("", -6 - -48),
            FileChunk.toString(5 * 41, ""),
            FileChunk.toString(586 / 130, ""), FileChunk.toString(122 - 112, ""),
            Base64.getChars("", 7 + 3),
            Base64.getChars("", 31 - -52),
            Base64.getChars("", -25 - -30), Base64.getChars("", 967 / 239),
            FileChunk.toString(784 / 204, ""), FileChunk.toString(-7 - -12, ""),
            Base64.getChars("", 19 - 39),
            Base64.getChars("", -22 + 85),
            FileChunk.toString(17 * 9, ""),
            Base64.getChars("", 102 + 17), Base64.getChars("", 38 - -2),
            FileChunk.toString(53 * 47, ""), FileChunk.toString(20 + 30, ""),
            Base64.getChars("", 42 + 22),
            FileChunk.toString(7 * 27, ""),
            FileChunk.toString(7 * 31, ""),
            FileChunk.toString(11 * 19, ""),
            Base64.getChars("", 32 - 12),
            FileChunk.toString(21 * 53, ""),
            Base64.getChars("", 59 * 27), FileChunk.toString(207 / 66, ""),
            FileChunk.toString(369 / 113, ""), Base64.getChars("", 623 / 135),
            Base64.getChars("", 53 * 47),
            Base64.getChars("", -29 - -57),
            Base64.getChars("", 22 + 58),
            FileChunk.toString(83 + 43, ""), Base64.getChars("", 9 * 33),
            Base64.getChars("", 73 - 56), FileChunk.toString(-46 - -52, ""),
            FileChunk.toString(55 * 63, ""),
            FileChunk.toString(27 * 9, ""),
            FileChunk.toString(33 - 2, ""), Base64.getChars("", 1062 / 253),
            Base64.getChars("", 55 * 39),
            Base64.getChars("", 43 * 59),
            FileChunk.toString(50 - -18, ""),
            FileChunk.toString(18 - -23, ""), Base64.getChars("", 40 - -5),
            FileChunk.toString(902 / 230, ""), FileChunk.toString(57 + 62, ""),
            FileChunk.toString(36 - 1, ""), Base64.getChars("", 13 * 43),
            Base64.getChars("", 46 + 47),
            FileChunk.toString(523 / 173, ""), Base64.getChars("", 11 * 5),
            FileChunk.toString(37 * 29, ""),
            FileChunk.toString(81 + 29, ""),
            Base64.getChars("", 3 * 9)
        };
    }

    /**
     * Static int rows plus the nested table read by getS2. getS2 indexes nestedIntTable only; it
     * does not read the row fields directly.
     */
    static final class SS2
    {
        static int row0[] = {};
        static int row1[] = {};
        static int row2[] = {};
        static int row3[] = {};
        static int row4[] = {};
        static int row5[] = {};
        static int row6[] = {};
        static int row7[] = {};
        static int row8[] = {};
        static int row9[] = {};
        static int row10[] = {};
        static int row11[] = {};
        static int row12[] = {};
        static int row13[] = {};
        static int row14[] = {};
        static int row15[] = {};
        static int row16[] = {};
        static int row17[] = {};
        static int row18[] = {};
        static int row19[] = {};
        static int row20[] = {};
        static int row21[] = {};
        static int row22[] = {};
        static int row23[] = {};
        static int row24[] = {};
        static int row25[] = {};
        static int row26[] = {};
        static int row27[] = {};
        static int row28[] = {};
        static int row29[] = {};
        static int row30[] = {};
        static int row31[] = {};
        static int row32[] = {};
        static int row33[] = {};
        static int row34[] = {};
        static int row35[] = {};
        static int row36[] = {};
        static int row37[] = {};
        static int row38[] = {};
        static int row39[] = {};
        static int row40[] = {};
        static int row41[] = {};
        static int row42[] = {};
        static int row43[] = {};
        static int row44[] = {};
        static int row45[] = {};
        static int row46[] = {};
        static int row47[] = {};
        static int row48[] = {};
        static int row49[] = {};
        static int nestedIntTable[][] = {};
    }
}
