package com.belverix.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Loads and saves DOM documents.
  * Parsing is not namespace aware, so attributes such as xml:lang are read
  * by their plain names. White space between elements is dropped on load and
  * written back as an indentation of two spaces on save. Documents are fully built
  * when loaded, so several threads may read one. */
public class Loader {

  DocumentBuilder builder;

  public Loader() {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Nodes are built at once, so threads may read one document together.
      factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      throw new IllegalStateException(ex.getMessage());
    }
  }

  /** A new empty document without a root element. */
  public Document createDocument() {
    return builder.newDocument();
  }

  public Document load(File file) throws IOException, SAXException {
    InputStream in = new FileInputStream(file);
    try {
      return load(in, file.toURI().toString());
    } finally {
      in.close();
    }
  }

  public Document load(String path) throws IOException, SAXException {
    return load(new File(path));
  }

  /** Parses the stream, which the caller closes; systemId may be null. */
  public Document load(InputStream in, String systemId) throws IOException, SAXException {
    if (in == null) {
      throw new IOException("No input to load");
    }
    Document doc = (systemId == null) ? builder.parse(in) : builder.parse(in, systemId);
    dropIndentation(doc.getDocumentElement());
    return doc;
  }

  /** Writes the document as indented UTF-8 XML. */
  public void save(Document doc, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      Transformer tf = TransformerFactory.newInstance().newTransformer();
      tf.setOutputProperty(OutputKeys.INDENT, "yes");
      tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      tf.transform(new DOMSource(doc), new StreamResult(out));
    } catch (TransformerException ex) {
      throw new IOException(ex.getMessage());
    } finally {
      out.close();
    }
  }

  /** Removes white-space text beside child elements, so that saving indents afresh. */
  static void dropIndentation(Node node) {
    Node child = node.getFirstChild();
    boolean hasElements = false;
    for (Node n = child; n != null; n = n.getNextSibling()) {
      hasElements |= (n.getNodeType() == Node.ELEMENT_NODE);
    }
    while (child != null) {
      Node next = child.getNextSibling();
      if (hasElements && child.getNodeType() == Node.TEXT_NODE
          && child.getNodeValue().trim().length() == 0) {
        node.removeChild(child);
      } else if (child.getNodeType() == Node.ELEMENT_NODE) {
        dropIndentation(child);
      }
      child = next;
    }
  }
}
