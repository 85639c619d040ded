/*
 * Flattens an XML message into a map from dotted element paths to leaf text; the quick-pay
 * messages are read through it.
 */
package com.peltetra.pay.jd.xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * xml 报文解析.
 */

public class XmlMsg {

	/**
	 * 解析 xml, 每个叶子节点的文本以根起的点分路径为键, 如 chinabank.sign
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> parse(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Map<String, String> map = new HashMap<String, String>();
		put(map, root, root.getNodeName());
		return map;
	}

	/**
	 * Each element is keyed by its parent's path plus its own name, and only elements without
	 * child elements are stored. For example, <chinabank><sign>AB</sign></chinabank> gives
	 * chinabank.sign=AB. An empty <status/> gives an empty string, and a repeated sibling name
	 * keeps the text of the last one.
	 */
	private static void put(Map<String, String> map, Element element, String path) {
		boolean leaf = true;
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				leaf = false;
				put(map, (Element) node, path + "." + node.getNodeName());
			}
		}
		if (leaf) {
			map.put(path, element.getTextContent());
		}
	}
}
