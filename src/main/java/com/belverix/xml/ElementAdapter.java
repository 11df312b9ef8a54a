package com.belverix.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads and writes the attributes and child texts of one DOM element. */
public class ElementAdapter {

  /** The wrapped element; may be null. */
  public Element element;

  public ElementAdapter(Element element) {
    this.element = element;
  }

  /** A free-standing element in a new document of its own. */
  public static Element createElement(String tag) {
    return new Loader().createDocument().createElement(tag);
  }

  /** The attribute of the element, or null when it is missing. */
  public String getAttribute(String name) {
    return (element != null && element.hasAttribute(name)) ? element.getAttribute(name) : null;
  }

  /** The attribute of the first child element, or "" when either is missing. */
  public String getAttribute(String child, String attr) {
    Element sub = Walker.getSubElement(element, child);
    return (sub == null) ? "" : sub.getAttribute(attr);
  }

  public void setAttribute(String name, String value) {
    element.setAttribute(name, value);
  }

  /** Sets the attribute of the first child element, creating the child when it is missing. */
  public void setAttribute(String child, String attr, String value) {
    getOrCreate(child).setAttribute(attr, value);
  }

  public boolean hasAttribute(String name) {
    return element != null && element.hasAttribute(name);
  }

  /** The text of the first child element, or "" when it is missing. */
  public String getText(String child) {
    Element sub = Walker.getSubElement(element, child);
    return (sub == null) ? "" : Walker.getText(sub);
  }

  /** Replaces the text of the first child element, appending the child when it is missing. */
  public void setText(String child, String text) {
    Walker.setText(getOrCreate(child), text);
  }

  /** True when a child element of that name exists, with or without text. */
  public boolean hasText(String child) {
    return Walker.getSubElement(element, child) != null;
  }

  /** Swaps the element with its previous sibling element; a no-op at the start. */
  public void moveUp() {
    Node prev = element.getPreviousSibling();
    while (prev != null && prev.getNodeType() != Node.ELEMENT_NODE) {
      prev = prev.getPreviousSibling();
    }
    if (prev != null) {
      element.getParentNode().insertBefore(element, prev);
    }
  }

  /** Swaps the element with its next sibling element; a no-op at the end. */
  public void moveDown() {
    Node next = element.getNextSibling();
    while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
      next = next.getNextSibling();
    }
    if (next != null) {
      element.getParentNode().insertBefore(next, element);
    }
  }

  /** Detaches the element from its parent. */
  public void remove() {
    if (element.getParentNode() != null) {
      element.getParentNode().removeChild(element);
    }
  }

  Element getOrCreate(String child) {
    Element sub = Walker.getSubElement(element, child);
    if (sub == null) {
      sub = element.getOwnerDocument().createElement(child);
      element.appendChild(sub);
    }
    return sub;
  }
}
