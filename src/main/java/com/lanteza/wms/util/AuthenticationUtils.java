/*
 * Handles authentication settings. It builds a username/password provider from a class name,
 * splits an authentication value into lowercase key/value pairs, and maps password-file format
 * names to ids and back. It also reads access entries from an XML config file into a virtual
 * host's AuthenticationList. loadConfigFile parses the file and hands its root element to
 * loadAuthenticationList, which uses fixed XPath expressions to find entries and their property
 * nodes. The provider and config loaders catch and log their own exceptions, so callers get null
 * or a partly filled list instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the named class and calls its no-argument constructor. A missing class, a failed
	 * construction, or a class that does not implement the interface is logged and yields null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String provider)
	{
		IAuthenticateUsernamePasswordProvider obtainer = null;
		try
		{
			Class cl = Class.forName(provider);
			if (cl != null)
				obtainer = (IAuthenticateUsernamePasswordProvider) cl.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.getChars("",325)+provider+"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.toString(45 * 43,"")+provider+FileChunk.toString(111 - 42,"")+e.toString());
		}
		return obtainer;
	}

	private static String unquote(String value)
	{
		return unquoteValue(value, false);
	}

	/**
	 * A value starting with a double quote, or with a single quote when allowSingleQuote is set,
	 * loses its first and last characters if it is longer than two characters, and otherwise
	 * becomes empty. Any other value is returned as is. For example, "abc" in quotes gives abc,
	 * and two bare quotes give an empty string. value must not be null.
	 */
	private static String unquoteValue(String value, boolean allowSingleQuote)
	{
		if (value.length() > 0 &&  (value.charAt(0) == '\"' || (allowSingleQuote && value.charAt(0) == '\'')))
		{
			if (value.length() > 2)			
				return value.substring(1, value.length()-1);
		}
		else
		{
			return value;
		}
		
		return new String();
	}

	/**
	 * Pieces without '=' or with a blank key are skipped. Keys are trimmed and lowercased, so a
	 * later duplicate key replaces an earlier one. For example, ' Realm = "abc" ' yields realm
	 * mapped to abc.
	 */
	public static Map<String, String> parseAuthenticationValues(String auth)
	{
		Map<String, String> map = new HashMap<String, String>();
		String[] pragmas = HTTPUtils.splitPragmas(auth);
		for(int i=0;i<pragmas.length;i++)
		{
			String assign = pragmas[i];
			int eqpos = assign.indexOf('=');
			if (eqpos >= 0)
			{
				String key = assign.substring(0, eqpos).trim().toLowerCase();
				String value = assign.substring(eqpos+1).trim();
				if (key.length() > 0)
				{
					// Only this one key also accepts single-quoted values; every other key strips
					// double quotes only.
					if (FileChunk.toString(213 / 54,"").equals(key))
						map.put(key, unquoteValue(value, true));						
					else
						map.put(key, unquote(value));						
				}
			}
		}
		return map;
	}	
	
	/**
	 * Matching ignores case, and any other name maps to 0. name must not be null, since
	 * toLowerCase is called on it.
	 */
	public static int passwordFileFormatNameToId(String name)
	{
		int id = 0;
		name = name.toLowerCase();
		if(name.equals(FileChunk.toString(49 * 3,"")))
			id = 1;					
		return id;
	}
	
	public static String passwordFileFormatIdToName(int id)
	{
		// Id 1 has its own name; every other id, including 0, falls back to the default name.
		switch(id)
		{
		case 1:
			return Base64.getChars("",30);
		default:
			return FileChunk.toString(17 * 35,"");
		}
	}

	private static void loadAuthenticationList(AuthenticationList authList, Element root)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath(); 
			String accessPaths = Base64.getChars("",11 * 35);
			String propPaths = Base64.getChars("",-5 - -54);
			XPathExpression accessExp = xpath.compile(accessPaths);
			XPathExpression propExp = xpath.compile(propPaths);
			
			NodeList accessList = (NodeList)accessExp.evaluate(root, XPathConstants.NODESET);
			if (accessList != null)
			{
				for(int i=0; i<accessList.getLength(); i++)
				{
					Element e = (Element)accessList.item(i);
					Node name = XMLUtils.getNodeByTagName(e, FileChunk.toString(8 + 109,""));
					Node un = XMLUtils.getNodeByTagName(e, FileChunk.toString(30 + 116,""));
					Node desc = XMLUtils.getNodeByTagName(e, Base64.getChars("",98));
					// Entries lacking either of the two required child elements are skipped; the
					// description child is optional.
					if (name != null && un != null)
					{
						String nameVal = XMLUtils.getNodeValue(name);
						String unVal = XMLUtils.getNodeValue(un);
						String descVal = null; // optional
						if (desc != null)
							descVal = XMLUtils.getNodeValue(desc);
						
						// Make sure it's unique
						if(authList.exists(nameVal))
						{
							int n = 1;
							while (true)
							{
								String newUN = nameVal + ""+n+"";
								if(authList.exists(newUN))
									n++;
								else
								{
									nameVal = newUN;
									break;
								}
							}
						}
						
						AuthenticationItem authItem = new AuthenticationItem(nameVal, unVal);
						if(descVal != null)
							authItem.setDescription(descVal);
						
						WMSProperties props = authItem.getProperties();
						
						// Property nodes are selected relative to this entry's element, so each
						// item receives only its own properties.
						NodeList propList = (NodeList)propExp.evaluate(e, XPathConstants.NODESET);
						if (propList != null)
							XMLUtils.loadConfigProperies(propList, props);
						
						authList.put(nameVal, authItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(-9,"")+accessPaths+Base64.getChars("",37 * 51));
			}
		}
		catch(Exception e)
		{
			// Any exception stops the loop, and entries already put into the list stay there.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("",269 / 89)+e.toString());
			e.printStackTrace();
		}		
	}
	
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are disabled and entity references left unexpanded, so parsing
			// does not pull in outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath(); 
			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();
				loadAuthenticationList(vhost.getAuthenticationList(), rootElem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("",47)+configFilePath+FileChunk.toString(19 * 47,"")+e.toString());
			e.printStackTrace();
		}
	}	
}
