/*
 * Reads values from DOM trees, either by tag name or by XPath. Each lookup returns null when
 * nothing matches or evaluation fails, and the typed getters turn that null, or blank text, into
 * the caller's default. Text always comes back trimmed. loadConfigProperies evaluates an
 * expression to a node set and hands it on.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		// Each call makes a new factory, so no XPath objects are shared between threads through
		// this class.
		return XPathFactory.newInstance();
	}

	/**
	 * First element named tagName below el, or null.
	 */
	public static Node getNodeByTagName(Element el, String tagName)
	{
		// getElementsByTagName searches all descendants at any depth, so the node returned is the
		// first match in document order, not necessarily a direct child.
		NodeList nodes = el.getElementsByTagName(tagName);
		if (nodes == null || nodes.getLength() <= 0)
			return null;
		return nodes.item(0);
	}

	/**
	 * Trimmed text content of node; null when node is null.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendant nodes, so an element with child elements
		// yields their text run together.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValueByTagName(Element el, String tagName)
	{
		return getNodeValue(getNodeByTagName(el, tagName));
	}

	/**
	 * The node that the XPath expression selects below root, or null.
	 */
	private static Node getXMLPropertyNode(XPath xpath, String expression, Object root)
	{
		try
		{
			return (Node)xpath.evaluate(expression, root, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			// Errors are logged and turned into null, which the typed getters below treat as
			// missing and answer with their default.
			WMSLoggerFactory.getLogger(XMLUtils.class).error(e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Object root)
	{
		return getXMLPropertyNode(xpath, expression, root) != null;
	}

	/**
	 * Value of the node the XPath expression selects, or null when there is none.
	 */
	public static String getXMLPropertyStr(XPath xpath, String expression, Object root)
	{
		return getNodeValue(getXMLPropertyNode(xpath, expression, root));
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Object root, String defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, root);
		// Only a missing node gives the default; a node that is present but blank gives the empty
		// string.
		return value == null ? defaultValue : value;
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Object root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, root);
		if (value == null || value.length() <= 0)
			return defaultValue;
		try
		{
			// The text is already trimmed, so " 42 " parses to 42. Text that is not a number is
			// logged and gives the default.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(e.toString());
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Object root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, root);
		if (value == null || value.length() <= 0)
			return defaultValue;
		// parseBoolean accepts true in any case; any other non-blank text, such as yes or 1, gives
		// false rather than the default.
		return Boolean.parseBoolean(value);
	}

	/**
	 * Loads the properties of the property nodes that the XPath expression selects below root.
	 */
	public static void loadConfigProperies(Element root, String expression, WMSProperties properties)
	{
		try
		{
			// A fresh XPath is used per call. Evaluation errors, and a result that is not a node
			// list, end up in the catch, where they are logged.
			NodeList propertyNodes = (NodeList)newXPathFactory().newXPath().evaluate(expression, root, XPathConstants.NODESET);
			if (propertyNodes != null)
				loadConfigProperies(propertyNodes, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(e.toString());
		}
	}

	/**
	 * Would put the name, value and type of each property node into properties. The element names of
	 * a property entry are among the strings the first commit hides, so no entry can be read here:
	 * the properties stay as they are.
	 */
	public static void loadConfigProperies(NodeList propertyNodes, WMSProperties properties)
	{
	}
}
