package com.selmerix.common;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * Class Name		:	XmlParser
 * Description		:	Parses The Server's XML Response Into A DOM And Reads Its Elements
 *
 */
public class XmlParser 
{
	/**
	 * Set to null by deInitialize(); after that, getNodeList and getNodeValue(tag) throw
	 * NullPointerException.
	 */
	private Document document = null;
	
	public XmlParser(String xml) throws Exception
	{
		// Any parse error propagates out of the constructor, so no instance exists without a
		// document.
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
	
	/**
	 * 
	 * Method Name			: getNodeValue
	 * Discription			: Gets The Text Of The First Element With The Tag
	 * @return				: the text, or null when there is no such element
	 *
	 */
	public String getNodeValue(String tag)
	{
		return getText(document.getElementsByTagName(tag));
	}
	
	public NodeList getNodeList(String tag)
	{
		return document.getElementsByTagName(tag);
	}
	
	/**
	 * 
	 * Method Name			: getNodeValue
	 * Discription			: Gets The Text Of The First Element With The Tag Inside The Given Element
	 * @return				: the text, or null when there is no such element
	 *
	 */
	public String getNodeValue(Element element, String tag)
	{
		return getText(element.getElementsByTagName(tag));
	}
	
	public void deInitialize()
	{
		document = null;
	}
	
	private String getText(NodeList nodes)
	{
		if (nodes.getLength() == 0)
		{
			return null;
		}
		// Only the first match is read. getTextContent joins the text of all its descendants, so
		// text in nested elements is included.
		return nodes.item(0).getTextContent();
	}
}
