package com.weltetra.common.tool.xml;

import com.weltetra.common.tool.SmartString;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An XML document, used in two ways:
 * <ul>
 * <li>DOM: getRoot, getNode*, add*, remove*, changeOwner and toString work on a tree of JElements,
 * parsed from the source on first use;</li>
 * <li>SAX: read and the search methods taking an IClassHandler stream the source through a
 * DocHandler, which reports every element to the handler; a search ends the parse early by
 * throwing a SAXException ("... was found", "Element exists"), which ends here.</li>
 * </ul>
 * The constructors only keep the source. External DTDs are never loaded.
 */
public class JDocument {

	private String _xml;
	private File _file;
	private Document _document;

	/** Empty document: the first added element becomes the root. */
	public JDocument() {
		_document = newBuilder().newDocument();
	}

	public JDocument(String xml) {
		_xml = xml;
	}

	public JDocument(File file) {
		_file = file;
	}

	public JDocument(SmartString xml) {
		_xml = xml.toString();
	}

	public JDocument(Document document) {
		_document = document;
	}

	// ---------- DOM mode ----------

	public JElement getRoot() throws SAXException {
		return new JElement(getDocument().getDocumentElement());
	}

	/** The first element with this tag, or null. */
	public JElement getNodeByName(String tag) throws SAXException {
		Node node = getDocument().getElementsByTagName(tag).item(0);
		return node == null ? null : new JElement(node);
	}

	/** The first element with this tag whose attribute has this value, or null. */
	public JElement getNodeByAttribute(String tag, String attr, String value) throws SAXException {
		org.w3c.dom.NodeList list = getDocument().getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			if (e.hasAttribute(attr) && e.getAttribute(attr).equals(value))
				return new JElement(e);
		}
		return null;
	}

	public JElementList getNodesByName(String tag) throws SAXException {
		return new JElementList(getDocument().getElementsByTagName(tag));
	}

	/** A new element of this document parsed from an XML fragment; it is not added to the tree. */
	public JElement createElement(String xmlFragment) throws SAXException {
		Document fragment = parse(new InputSource(new StringReader(xmlFragment)));
		return new JElement(getDocument().importNode(fragment.getDocumentElement(), true));
	}

	/** Adds a new element under the root; in an empty document it becomes the root. */
	public JElement addElement(String name, String value) {
		Element e = getDocumentQuietly().createElement(name);
		if (value != null && !value.equals(""))
			e.appendChild(_document.createTextNode(value));
		return append(e);
	}

	public JElement addElement(String name, Hashtable<String, String> attrs) {
		Element e = getDocumentQuietly().createElement(name);
		for (String key : attrs.keySet())
			e.setAttribute(key, attrs.get(key));
		return append(e);
	}

	public JElement addElement(JElement element) {
		Node node = getDocumentQuietly().importNode(element.getInnerNode(), true);
		return append(node);
	}

	public void removeElement(JElement element) throws SAXException {
		Node node = element.getInnerNode();
		if (node.getParentNode() != null)
			node.getParentNode().removeChild(node);
	}

	/** A copy of the element owned by this document. */
	public JElement changeOwner(JElement element) throws SAXException {
		return new JElement(getDocument().importNode(element.getInnerNode(), true));
	}

	/** Parses the XML again as the source of this document; throws when it is not well formed. */
	public void buildFromString(String xml) throws SAXException {
		_document = parse(new InputSource(new StringReader(xml)));
		_xml = xml;
		_file = null;
	}

	/** Writes the document back to the file it was read from. */
	public void saveMe() throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(getDocument()), new StreamResult(_file));
		} catch (Exception e) {
			throw new IOException("Cannot save " + _file, e);
		}
	}

	/** True for the characters that are escaped in XML text: &lt; &gt; &amp; &quot; &apos;. */
	public static boolean isSpecialChar(char c) {
		return c == '<' || c == '>' || c == '&' || c == '"' || c == '\'';
	}

	/** The document as XML text, without an XML declaration. */
	public String toString() {
		if (_document == null && _xml != null)
			return _xml;
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			t.transform(new DOMSource(getDocument()), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			return super.toString();
		}
	}

	// ---------- SAX mode ----------

	public void read(IClassHandler handler) throws SAXException {
		sax(new DocHandler(handler));
	}

	public Object getNodeByName(IClassHandler handler, String tag, boolean recordXml) throws SAXException {
		DocHandler dh = new DocHandler(handler);
		dh.setNodeNameToFind(tag);
		dh.setRecordXML(recordXml);
		sax(dh);
		return dh.getSearchResult();
	}

	/** With recordXml the found element comes back as XML text. */
	public Object getNodeByAttribute(IClassHandler handler, String tag, String attr, String value, boolean recordXml)
			throws SAXException {
		DocHandler dh = new DocHandler(handler);
		dh.setNodeNameToFind(tag);
		dh.setAttributeNameToFind(attr);
		dh.setValueToFind(value);
		dh.setRecordXML(recordXml);
		sax(dh);
		Object result = dh.getSearchResult();
		return recordXml && result != null ? result.toString() : result;
	}

	/** The XML content of the first element with this tag (a SmartString), without its own tags when skipOwnTags. */
	public Object getFirstChild(IClassHandler handler, String tag, boolean skipOwnTags) throws SAXException {
		DocHandler dh = new DocHandler(handler);
		dh.setNodeNameToFind(tag);
		dh.setRecordXML(true);
		dh.setGetFirstChildFlags(skipOwnTags);
		sax(dh);
		return dh.getSearchResult();
	}

	public boolean isExists(IClassHandler handler, String tag) throws SAXException {
		DocHandler dh = new DocHandler(handler);
		dh.setNodeNameToFind(tag);
		dh.setOnlyExists(true);
		sax(dh);
		return dh.isFinished();
	}

	// ---------- parsing ----------

	private static final EntityResolver NO_EXTERNAL = (publicId, systemId) -> new InputSource(new StringReader(""));

	private InputSource source() {
		if (_document != null)
			return new InputSource(new StringReader(toString()));
		if (_file != null)
			return new InputSource(_file.toURI().toString());
		return new InputSource(new StringReader(_xml));
	}

	private void sax(DocHandler dh) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", dh);
			org.xml.sax.XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(dh);
			reader.setErrorHandler(dh);
			reader.setEntityResolver(NO_EXTERNAL);
			reader.parse(source());
		} catch (SAXParseException e) {
			throw e;
		} catch (SAXException e) {
			String msg = e.getMessage();
			if (msg == null || !(msg.endsWith(" was found") || msg.equals("Element exists")))
				throw e;
		} catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	private Document getDocument() throws SAXException {
		if (_document == null)
			_document = parse(source());
		return _document;
	}

	/** For the adding methods, which declare no exception: a source that does not parse gives an empty document. */
	private Document getDocumentQuietly() {
		try {
			return getDocument();
		} catch (SAXException e) {
			_document = newBuilder().newDocument();
			return _document;
		}
	}

	private JElement append(Node node) {
		Element root = _document.getDocumentElement();
		if (root == null)
			_document.appendChild(node);
		else
			root.appendChild(node);
		return new JElement(node);
	}

	private static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL);
			return builder;
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document parse(InputSource source) throws SAXException {
		try {
			return newBuilder().parse(source);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
