/*
 * Loads per-application settings from an XML file into an IApplicationInstance, and separately
 * runs a console prompt that reads a key (held in sLicenseKey) and writes it to a file under the
 * server home. loadConfigFile is the configuration entry point. It parses the file, fills the
 * instance's property containers and setters, and passes the document element to
 * loadApplicationModules and loadAccessSettings. Most scalar settings pass the instance's current
 * value as the default, so tags missing from the file leave earlier values in place. gs is not
 * called by the loading path, and it ends the process with System.exit(0) on each of its fatal
 * paths.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every method here is static and the class keeps no fields; all state read or changed lives in
 * the instance passed in or in other classes' static members.
 */
public class ApplicationUtils {

	/**
	 * Reports whether the lookup in the shared static MediaStreamBase.sinfo returns a non-null
	 * entry; nothing is changed.
	 */
	public static boolean isGood() {
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * Validates the server home directory and its target file, then loops on the console until
	 * Server.decodeSS accepts an entry, and then writes that entry to the file. msg is printed
	 * before the first prompt when it is non-empty; after that it is replaced by each rejected
	 * entry. Fatal checks log and call System.exit(0), so callers never get control back on those
	 * paths.
	 */
	public static void gs(String msg) {
		String sLicenseKey = "";

		// The directory from Bootstrap.getServerHome(2) must be non-null and must exist before the
		// key file path is built on it; either failure logs and exits with status 0.
		String configDir = Bootstrap.getServerHome(2);
		if (configDir == null) {
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -114 + 126) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.toString(-41 + 64, ""));
			System.exit(0);
		}
		else {
			File slFile = new File(configDir);
			if (slFile.exists() != true)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(60 + 83, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.toString(51 * 39, ""));
				System.exit(0);
			}
		}
		// The path is the server home, then a fixed directory segment, then the name from
		// RTMPRequestAdapter.fN(ModuleConnect.getN(0)), the same name used in the error messages
		// above; the middle directory is not created here.
		String fileName = configDir + File.separatorChar + FileChunk.toString(1077 / 217, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File configFile = new File(fileName);

		try {
			boolean jettyMode = false;
			// When this system property equals the fixed value, the method prints, logs and exits
			// before any prompt is shown.
			String prop = System.getProperty(Base64.getChars("", 75 - 67));
			if (prop != null && prop.equals(Base64.getChars("", 61 - 15))) {
				jettyMode = true;
			}

			if (jettyMode) {
				System.out.println(FileChunk.toString(18 + 30, ""));
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1 + 53, ""));
				System.exit(0);
			}

			// An existing file that cannot be written stops the method before prompting, so no key
			// is asked for that could not be saved; a missing file passes, and PrintWriter creates
			// it later.
			if (configFile.exists() && configFile.canWrite() == false) {
				System.out.println(Base64.getChars("", 62 - -7));
				System.out.println(FileChunk.toString(1 + 118, "") + configFile.getPath());
				System.out.println(Base64.getChars("", 23 + 12));
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(430 / 133, ""));
				System.exit(0);
			}

			boolean goodCK = false;

			// prompt on the console until a key is accepted
			while (goodCK == false) {
				// Each pass wraps System.in in a new reader; the reader from the previous pass is
				// not closed.
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);
				if (msg.length() > 0)
					System.out.println(Base64.getChars("", 9 - -55) + msg);
				System.out.println(FileChunk.toString(190 / 36, ""));
				System.out.println(Base64.getChars("", 1092 / 174));
				// readLine returns null at end of input; the length() call below then throws, the
				// catch logs it, and sLicenseKey stays null.
				sLicenseKey = br.readLine();
				// Entries shorter than 35 characters are rejected without calling Server.decodeSS;
				// for example, a 34-character entry loops again, and the next prompt prints it as
				// msg.
				if (sLicenseKey.length() >= 35)
				{
					if (Server.decodeSS(sLicenseKey))
					{
						goodCK = true;
						break;
					}
				}
				msg = sLicenseKey;
			}

		} catch (Exception x) {
			// Failures in the checks or the prompt are only logged here; execution goes on to the
			// write step with whatever sLicenseKey holds at that point.
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(43 - 34, "") + x.toString());
		}

		try {
			// An empty key writes nothing. A null key, left by end of input, throws here and goes
			// to the catch below, which exits.
			if (sLicenseKey.length() > 0) {
				// PrintWriter(File) creates or truncates the file, so any earlier contents are
				// replaced by this single line.
				PrintWriter out = new PrintWriter(configFile);
				out.println(sLicenseKey);
				out.close();
			}
		} catch (Exception x) {
			System.out.println(FileChunk.toString(537 / 170, ""));
			System.out.println(FileChunk.toString(63 * 59, "") + configFile.getPath());
			System.out.println(Base64.getChars("", 123 + 20));

			try {
				// Waits 10,000 ms so the printed lines can be read before the process exits; an
				// interruption is ignored.
				Thread.sleep(10000);
			} catch (Exception tx) {
			}
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 17 + 64));
			System.exit(0);
		}
	}

	/**
	 * Reads module entries from the configuration, gives each one a name that is unique within the
	 * instance's ModuleList, registers it through ModuleUtils, and records a ModuleItem for it.
	 * loadConfigFile calls it with the document element, after the property containers are loaded
	 * and before the access settings.
	 */
	private static void loadApplicationModules(IApplicationInstance appInstance, Element root) {
		XPath xpath = null;

		try {
			xpath = XMLUtils.newXPathFactory().newXPath();
			String xNodes = Base64.getChars("", 74 + 56);

			// The compiled expression is evaluated as a NODESET against root, so all matching
			// entries are handled in document order.
			NodeList moduleNodes = (NodeList) xpath.compile(xNodes).evaluate(root, XPathConstants.NODESET);

			if (moduleNodes != null) {
				for (int n = 0; n < moduleNodes.getLength(); n++) {
					// A matched node that is not an Element throws ClassCastException; the outer
					// catch then stops the remaining entries, and modules added before it stay
					// registered.
					Element rn = (Element) moduleNodes.item(n);

					Node nameNode = XMLUtils.getNodeByTagName(rn, Base64.getChars("", 1222 / 192));
					Node classNode = XMLUtils.getNodeByTagName(rn, Base64.getChars("", 105 - 59));
					Node descNode = XMLUtils.getNodeByTagName(rn, FileChunk.toString(1463 / 238, ""));
					Node comNode = XMLUtils.getNodeByTagName(rn, Base64.getChars("", 13 * 61));

					ModuleList modList = appInstance.getModuleList();

					// Entries missing either the name tag or the class tag are skipped silently;
					// the description and component tags are optional.
					if (nameNode != null && classNode != null) {
						String name = XMLUtils.getNodeValue(nameNode);
						String module = XMLUtils.getNodeValue(classNode);
						String desc = null;
						if (descNode != null)
							desc = XMLUtils.getNodeValue(descNode);
						String com = null;
						if (comNode != null) {
							com = XMLUtils.getNodeValue(comNode);
						}

						// Duplicate names get a serial suffix starting at 1. For example, if "m"
						// and "m1" are already listed, the first free name found is "m2".
						if (modList.exists(name)) {
							int serial = 1;
							// generate unique name
							while (true) {
								// increment serial until a new module name is found
								String tempName = name + "" + serial + "";
								if (modList.exists(tempName) == false) {
									name = tempName;
									break;
								}
								serial++;
							}

						}

						// add module to appinstance
						Object obj = null;
						// The component tag decides which ModuleUtils call registers the module.
						// The component call's result is not kept, so obj stays null and the
						// ModuleItem for a component module has a null instance.
						if (com == null)
							obj = ModuleUtils.addModuleToApp(appInstance, name, module);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, com, name, module);

						// update module collection
						ModuleItem modItem = new ModuleItem(name, module);
						if (desc != null)
							modItem.setDescription(desc);
						if (com != null)
							modItem.setComponent(com);
						modItem.setInstance(obj);
						// The item is stored under the possibly renamed name, so a later duplicate
						// in the same file sees it and takes the next serial.
						modList.put(name, modItem);
					}
				}
			} else {
				// A null node set logs the expression that produced it, and no modules are added.
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars("", 88 - 69) + xNodes + Base64.getChars("", 562 / 85));
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars("", 15 * 19) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the single node at xNode under root and copies up to six access values from its child
	 * tags into the instance. When the node is absent, nothing changes and nothing is logged.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element root, String xNode) {
		XPath xpath = null;
		try {
			xpath = XMLUtils.newXPathFactory().newXPath();

			Node flvNode = (Node) xpath.compile(xNode).evaluate(root, XPathConstants.NODE);
			if (flvNode != null) {
				Element flvNodeEl = (Element) flvNode;

				String access = null;
				// Each of the six tags is read in turn, and its setter runs only when the tag has
				// a value, so missing tags keep the instance's current access settings.
				access = XMLUtils.getNodeValueByTagName(flvNodeEl, FileChunk.toString(71 + 71, ""));
				if (access != null)
					appInstance.setSharedObjectReadAccess(access);
				access = XMLUtils.getNodeValueByTagName(flvNodeEl, FileChunk.toString(-34 - 22, ""));
				if (access != null)
					appInstance.setSharedObjectWriteAccess(access);
				access = XMLUtils.getNodeValueByTagName(flvNodeEl, Base64.getChars("", 30 - 32));
				if (access != null)
					appInstance.setStreamReadAccess(access);
				access = XMLUtils.getNodeValueByTagName(flvNodeEl, Base64.getChars("", 1368 / 234));
				if (access != null)
					appInstance.setStreamWriteAccess(access);
				access = XMLUtils.getNodeValueByTagName(flvNodeEl, FileChunk.toString(39 + 106, ""));
				if (access != null)
					appInstance.setStreamAudioSampleAccess(access);
				access = XMLUtils.getNodeValueByTagName(flvNodeEl, FileChunk.toString(75 + 24, ""));
				if (access != null)
					appInstance.setStreamVideoSampleAccess(access);

				// The debug lines print the resulting values, including any that did not come from
				// the file.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled()) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 39 - -43) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 599 / 135) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(249 / 62, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 43 - -62) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(53 - -16, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 35 + 35) + appInstance.getStreamVideoSampleAccess());
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars("", -65 - 53) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Parses confFile and applies its settings to appInstance in a fixed order: property
	 * containers, modules, access settings, then scalar and context settings. Any exception logs
	 * confFile and stops the remaining steps; settings applied before the failure stay in place.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String confFile) {

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", -27 - 39) + confFile);

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// parse(String) treats confFile as a URI, not as XML text.
			Document root = factory.newDocumentBuilder().parse(confFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (root == null)
				return;

			Element flvNodeEl = null;

			flvNodeEl = root.getDocumentElement();

			// Each loadConfigProperies call fills the container returned by the instance getter in
			// place, keyed by the section name passed to it.
			XMLUtils.loadConfigProperies(flvNodeEl, FileChunk.toString(55 - 54, ""), appInstance.getProperties());
			XMLUtils.loadConfigProperies(flvNodeEl, Base64.getChars("", 2 + 39), appInstance.getStreamProperties());
			XMLUtils.loadConfigProperies(flvNodeEl, Base64.getChars("", 27 * 35), appInstance.getMediaCasterProperties());
			XMLUtils.loadConfigProperies(flvNodeEl, Base64.getChars("", 54 + 37), appInstance.getMediaReaderProperties());
			XMLUtils.loadConfigProperies(flvNodeEl, Base64.getChars("", 63 - -58), appInstance.getMediaWriterProperties());

			XMLUtils.loadConfigProperies(flvNodeEl, Base64.getChars("", 14 + 86), appInstance.getRTPProperties());
			XMLUtils.loadConfigProperies(flvNodeEl, FileChunk.toString(45 * 19, ""), appInstance.getLiveStreamPacketizerProperties());
			XMLUtils.loadConfigProperies(flvNodeEl, FileChunk.toString(319 / 106, ""), appInstance.getHTTPStreamerProperties());

			loadApplicationModules(appInstance, flvNodeEl);

			loadAccessSettings(appInstance, flvNodeEl, FileChunk.toString(31 + 39, ""));

			// Each scalar setter receives the file's value, or the getter's current value when the
			// tag is absent, so a missing tag changes nothing.
			appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 17 * 21), flvNodeEl, appInstance.getClientIdleFrequency()));
			appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(27 * 9, ""), flvNodeEl, appInstance.getStreamType()));
			appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 3 * 59), flvNodeEl, appInstance.getHTTPStreamerList()));
			appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 85 - 46), flvNodeEl, appInstance.getLiveStreamPacketizerList()));
			appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(71 - 28, ""), flvNodeEl, appInstance.getLiveStreamTranscoderList()));

			appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 45 - 61), flvNodeEl, appInstance.getMaxStorageDirDepth()));

			appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 650 / 198), flvNodeEl, appInstance.getStreamStorageDir()));
			appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 15 * 55), flvNodeEl, appInstance.getStreamKeyDir()));
			appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 751 / 229), flvNodeEl, appInstance.getRsoStorageDir()));

			appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", 833 / 205), flvNodeEl, appInstance.isAcceptConnection()));
			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(3 * 31, ""), flvNodeEl, appInstance.getApplicationTimeout()));
			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(33 * 11, ""), flvNodeEl, appInstance.getPingTimeout()));
			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", -6 - 33), flvNodeEl, appInstance.getValidationFrequency()));
			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 118 - 69), flvNodeEl, appInstance.getMaximumPendingWriteBytes()));
			appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", -9 - 11), flvNodeEl, appInstance.getMaximumPendingReadBytes()));
			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 1393 / 204), flvNodeEl, appInstance.getMaximumSetBufferTime()));

			appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(633 / 210, ""), flvNodeEl, appInstance.getRepeaterOriginUrl()));
			appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 29 - -37), flvNodeEl, appInstance.getRepeaterQueryString()));

			appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 9 * 49), flvNodeEl, appInstance.getRTPMaxRTCPWaitTime()));
			appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", -31 - 61), flvNodeEl, appInstance.getRTPIdleFrequency()));

			appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 841 / 150), flvNodeEl, appInstance.getRTSPSessionTimeout()));
			appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 18 + 30), flvNodeEl, appInstance.getRTSPMaximumPendingWriteBytes()));
			appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(660 / 183, ""), flvNodeEl, appInstance.getRTSPBindIpAddress()));
			appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", -49 - 3), flvNodeEl, appInstance.getRTSPConnectionIpAddress()));
			appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(108 - 40, ""), flvNodeEl, appInstance.getRTSPConnectionAddressType()));
			appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(45 * 53, ""), flvNodeEl, appInstance.getRTSPOriginIpAddress()));
			appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(707 / 119, ""), flvNodeEl, appInstance.getRTSPOriginAddressType()));

			// A null default separates an absent setting from one that is present. The value is
			// lowercased and matched by prefix in order, and the first match wins: mode 2, then 1,
			// then 3. Any other value logs a warning and leaves the mode unchanged.
			String mediacasterRTPRTSPRTPTransportMode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(36 + 71, ""), flvNodeEl, null);
			if (mediacasterRTPRTSPRTPTransportMode != null) {
				mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode.toLowerCase();
				if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.getChars("", 62 + 63))) {
					appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
				} else if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.getChars("", 5 * 49)) || mediacasterRTPRTSPRTPTransportMode.startsWith(FileChunk.toString(57 * 61, ""))) {
					appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
				} else if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.getChars("", 33 * 37)) || mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.getChars("", 7 * 37))) {
					appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
				} else {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.toString(51 * 23, "") + confFile + Base64.getChars("", 43 * 29) + mediacasterRTPRTSPRTPTransportMode);
				}
			}

			// This general authentication value sets both the publish and play methods. The
			// publish-specific and play-specific values read further down run later and override
			// it.
			String xRTPAuthenticationNode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(13 - -57, ""), flvNodeEl);
			if (xRTPAuthenticationNode != null) {
				appInstance.setRTPPublishAuthenticationMethod(xRTPAuthenticationNode);
				appInstance.setRTPPlayAuthenticationMethod(xRTPAuthenticationNode);
			}

			String xRTPIncomingDatagramPortNode = Base64.getChars("", 19 * 35);
			// When the port node is absent, all incoming datagram ports are added. When the node
			// is present but has no value, no ports are added.
			if ((Node) xpath.compile(xRTPIncomingDatagramPortNode).evaluate(flvNodeEl, XPathConstants.NODE) == null) {
				appInstance.addRTPIncomingDatagramPortAll();
			} else {
				String xRTPIncomingDatagramPort = XMLUtils.getXMLPropertyStr(xpath, xRTPIncomingDatagramPortNode, flvNodeEl, null);

				if (xRTPIncomingDatagramPort != null) {
					// The value is split into entries; each entry is trimmed, and empty ones are
					// skipped.
					String[] portList = xRTPIncomingDatagramPort.replace("", "").split(FileChunk.toString(109 - 102, ""));
					for (int i = 0; i < portList.length; i++) {
						String p = portList[i].trim();
						if (p.length() > 0) {
							if (p.equals("")) {
								appInstance.addRTPIncomingDatagramPortAll();
							} else {
								int rangeIndex = p.indexOf("");
								// For a range entry, each side is parsed separately. A side that
								// fails to parse stays -1, and a negative value also fails the >=
								// 0 test, so such an entry is dropped without any log.
								if (rangeIndex >= 0) {
									String s1 = p.substring(0, rangeIndex).trim();
									String s2 = p.substring(rangeIndex + 1).trim();
									int port1 = -1;
									int port2 = -1;
									try {
										port1 = Integer.parseInt(s1);
									} catch (Exception ex) {
									}
									try {
										port2 = Integer.parseInt(s2);
									} catch (Exception ex) {
									}
									if (port1 >= 0 && port2 >= 0)
										appInstance.addRTPIncomingDatagramPortRange(port1, port2);
								} else {
									// A single number becomes a one-port range; for example,
									// "8000" gives addRTPIncomingDatagramPortRange(8000, 8000).
									int port = -1;
									try {
										port = Integer.parseInt(p);
									} catch (Exception ex) {
									}
									if (port >= 0)
										appInstance.addRTPIncomingDatagramPortRange(port, port);
								}
							}
						}
					}
				}
			}

			String xRTPAuthPublishNode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(1028 / 231, ""), flvNodeEl);
			if (xRTPAuthPublishNode != null) {
				appInstance.setRTPPublishAuthenticationMethod(xRTPAuthPublishNode);
			}

			String xRTPAuthPlayNode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(33 - -29, ""), flvNodeEl);
			if (xRTPAuthPlayNode != null) {
				appInstance.setRTPPlayAuthenticationMethod(xRTPAuthPlayNode);
			}

			String xRTPAVSyncNode = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 327 / 109), flvNodeEl);
			if (xRTPAVSyncNode != null) {
				// RTPStream.avSyncNameToId turns the configured name into the id the instance
				// stores.
				appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(xRTPAVSyncNode));
			}

			String sAllowDomains = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(26 - 16, ""), flvNodeEl, null);
			if (sAllowDomains != null) {
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(42 + 91, "") + sAllowDomains);

				// A value that is empty after trimming is only debug-logged and is not applied.
				if (sAllowDomains.trim().length() > 0) {
					// get admin setting
					boolean isOkDomains = true;
					// Domain parsing also depends on a system property. When it is unset, the
					// file's list is applied. When it is set, the list is applied only if the
					// trimmed, lowercased property equals one of two fixed values.
					String strConfirmAllowDomains = System.getProperty(Base64.getChars("", 15 * 17));
					if (strConfirmAllowDomains != null) {
						isOkDomains = false;

						strConfirmAllowDomains = strConfirmAllowDomains.trim().toLowerCase();
						if (strConfirmAllowDomains.equals(Base64.getChars("", 318 / 61)))
							isOkDomains = true;
						else if (strConfirmAllowDomains.equals(FileChunk.toString(93 + 13, "")))
							isOkDomains = true;
					}
					if (isOkDomains) {
						// admin allowed and file allowed, so good to go.
						appInstance.parseAllowDomains(sAllowDomains);
					} else {
						// Otherwise the warning names the file and the rejected list, and the
						// instance's allowed domains are left untouched.
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.getChars("", 47 - -40) + confFile + Base64.getChars("", 61 * 29) + sAllowDomains);
					}
				}
			}

			// The transcoder context is updated in place through its own getters and setters,
			// using the same current-value defaults.
			LiveStreamTranscoderApplicationContext transcoderCtx = appInstance.getTranscoderApplicationContext();

			transcoderCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 33 + 108), flvNodeEl, transcoderCtx.getTemplateName()));
			transcoderCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(49 * 23, ""), flvNodeEl, transcoderCtx.getProfileDir()));
			transcoderCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(56 + 101, ""), flvNodeEl, transcoderCtx.getTemplateDir()));

			XMLUtils.loadConfigProperies(flvNodeEl, FileChunk.toString(41 * 41, ""), appInstance.getTranscoderProperties());

			// The presence of this tag only logs an error naming confFile; loading continues.
			if (XMLUtils.getXMLPropertyExists(xpath, Base64.getChars("", 203 / 56), flvNodeEl)) {
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars("", 1004 / 202) + confFile + FileChunk.toString(13 - -35, "") + confFile + "");
			}
			// DVR settings are split between the instance (recorder list and properties) and its
			// DvrApplicationContext (store, storage, archive, window and origin values).
			DvrApplicationContext dvrCtx = appInstance.getDvrApplicationContext();
			appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 70 - 8), flvNodeEl, appInstance.getDvrRecorderList()));
			dvrCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 63 * 37), flvNodeEl, dvrCtx.getStoreName()));
			dvrCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 56 - 39), flvNodeEl, dvrCtx.getStorageDir()));
			dvrCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(25 + 45, ""), flvNodeEl, dvrCtx.getArchiveStrategy()));
			dvrCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 21 + 23), flvNodeEl, dvrCtx.getWindowDuration()));
			dvrCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(26 + 93, ""), flvNodeEl, dvrCtx.getRepeaterChunkOriginUrl()));

			XMLUtils.loadConfigProperies(flvNodeEl, Base64.getChars("", 19 - -48), appInstance.getDvrProperties());

		} catch (Exception ex) {
			// The log names the file and the exception; any steps after the failing one are not
			// applied.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.toString(49 * 21, "") + confFile + Base64.getChars("", 123 + 88) + ex.toString());
			ex.printStackTrace();
		}
	}

}
