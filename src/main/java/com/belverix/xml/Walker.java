package com.belverix.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Finds elements in a DOM tree. */
public class Walker {

  Document doc;

  public Walker(Document doc) {
    this.doc = doc;
  }

  /** The first element of the document with this tag, or null. */
  public Element findElement(String tag) {
    NodeList list = doc.getElementsByTagName(tag);
    return (list.getLength() > 0) ? (Element) list.item(0) : null;
  }

  /** The first child element of parent named tag, or null; a null parent gives null. */
  public static Element getSubElement(Element parent, String tag) {
    return getSubElement(parent, tag, null, null);
  }

  /** The first child element named tag whose attribute attr equals value, or null. */
  public static Element getSubElement(Element parent, String tag, String attr, String value) {
    if (parent == null) {
      return null;
    }
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)
          && (attr == null || ((Element) n).getAttribute(attr).equals(value))) {
        return (Element) n;
      }
    }
    return null;
  }

  /** The next sibling element with the same tag name, or null. */
  public static Element getNextNamesake(Element e) {
    for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(e.getNodeName())) {
        return (Element) n;
      }
    }
    return null;
  }

  /** The text of the element ("" when it holds none), or null for no element. */
  public static String getText(Element e) {
    if (e == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        buf.append(n.getNodeValue());
      }
    }
    return buf.toString();
  }

  /** Replaces all content of the element with the text. */
  public static void setText(Element e, String text) {
    while (e.getFirstChild() != null) {
      e.removeChild(e.getFirstChild());
    }
    e.appendChild(e.getOwnerDocument().createTextNode(text));
  }
}
