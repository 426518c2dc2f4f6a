package com.weltetra.protocol.opc;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The instance of this class represents parsed information from the OPC UA(R)
 * Protocol adapter configuration file. The information includes mapping
 * between Property instance unique names and their corresponding NodeId
 * identifiers which define their location in the OPC UA(R) address space.
 * 
 * A property could be either non-indexed or indexed. A non-indexed property
 * could be specified as:
 * <Property Id=" " Name=" " NodeId=" "/>. Indexed properties are to be
 * specified in the Property Configuration file as follows:
 * <Instance>
 *    <Index>
 *    <Property Name=" " Value=" "/>
 *    </Index>
 *    <Property Name=" " NodeId=" "/>
 * </Instance>
 */
public class PropertyConfiguration extends DefaultHandler {

	private static final String TAG_PROPERTY = "Property";
	private static final String TAG_INDEX = "Index";

	private static final String TAG_PROPERTY_ATTRIBUTE_NAME = "Name";
	private static final String TAG_PROPERTY_ATTRIBUTE_VALUE ="Value";
	private static final String TAG_PROPERTY_ATTRIBUTE_ID = "Id";
	private static final String TAG_PROPERTY_ATTRIBUTE_NODE_ID = "NodeId";

	private static final String TAG_DEFINITION = "Definition";
	private static final String TAG_INSTANCE = "Instance";

	/** Map of property names to corresponding property ids. */
	private Map<String, String> indexedObjectPropertyDefinition;
	/** Value (dynamic) component of an indexed property. */
	private Index currIndexInstance;
	/**
	 * Set of NodeId componet of an indexed property.
	 */
	private Set<PropertyInstance> currIndexedPropertyInstanceSet;
	/** Map of unique instances of index values to nodes module. */
	private Map<Index, Set<PropertyInstance>> indexedProperties;
	/** Set of NodeId components of Property instances of non-indexed objects. */
	private Set<PropertyInstance> nonIndexedProperties;

	/** Potentially erroneous message resulted from parsing a PL XML file. */
	private String errorMessage;

	private String fileName;	
	/**
	 * Counts every parsed property tag that carries a NodeId, indexed or not. Index value entries
	 * are not counted.
	 */
	private int nodeCounter = 0;

	/**
	 * Creates a PropertyConfiguration instance by reading and parsing given file.
	 *
	 * @param fileName fully qualified name of the OPC Property settings file 
	 * 
	 * @throws PropertyConfigurationException
	 */
	PropertyConfiguration(String fileName) throws PropertyConfigurationException {
		this.fileName = fileName;

		// nonIndexedProperties is created once here, while indexedProperties is recreated at the
		// start of each parse.
		nonIndexedProperties = new HashSet<PropertyInstance>();

		// Parsing runs inside the constructor, so an instance only exists once the whole file has
		// parsed without error.
		parseDocument();
	}

	/**
	 * Returns the indexed properties map with Index instances as keys.
	 * 
	 * @return the indexed properties map with Index instances as keys.
	 */
	public Map<Index, Set<PropertyInstance>> getIndexedProperties() {
		return indexedProperties;
	}

	public Set<PropertyInstance> getNonIndexedProperties() {
		return nonIndexedProperties;
	}
	
	public int getNodeCount(){
		return nodeCounter;
	}

	/**
	 * @throws PropertyConfigurationException
	 */
	private void parseDocument() throws PropertyConfigurationException {
		indexedProperties = new HashMap<Index, Set<PropertyInstance>>();
		errorMessage = null;

		//get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities or load external DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			//get a new instance of parser
			SAXParser sp = spf.newSAXParser();

			//parse the file and also register this class for call backs
			sp.parse(fileName, this);

		} catch(SAXException se) {
			throw new PropertyConfigurationException("SAXException", se);
		}catch(ParserConfigurationException pce) {
			throw new PropertyConfigurationException("ParserConfigurationException", pce);
		}catch (IOException ie) {
			throw new PropertyConfigurationException("IOException", ie);
		}
		catch (Exception e) {
			throw new PropertyConfigurationException("General error reading the property configuration file", e);
		}
	}

	/**
	 * Handles the Start Tags
	 */
	@Override
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) throws SAXException {
		// Each Definition element starts a fresh name-to-id map, so an Instance can only use names
		// from the latest Definition block before it.
		if (qName.equals(TAG_DEFINITION)) {
			indexedObjectPropertyDefinition = new HashMap<String, String>();
		}
		else if (qName.equals(TAG_INSTANCE)) {
			currIndexInstance = new Index();
			currIndexedPropertyInstanceSet = new HashSet<PropertyInstance>();
		}            
		else if (qName.equals(TAG_PROPERTY) || (qName.equals(TAG_INDEX) && attributes.getLength() > 0)) {
			handlePropertyTag(attributes);
		}
	}


	private void handlePropertyTag(Attributes attributes) {
		String id = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_ID);
		String nodeId = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_NODE_ID);
		
		// Three cases exist. 
		// 	1. If attribute "Id" has a value but "NodeId" has none, we have an indexed property definition
		boolean isPropertyDefinition = isAttributeInitialized(id) && !isAttributeInitialized(nodeId);
		//	2. If attribute "Id" and "NodeId" has values, we have a non-indexed property instance
		boolean isPropertyInstanceOfNonIndexedObject = isAttributeInitialized(id) && isAttributeInitialized(nodeId);
		//	3. If attribute "Id" has no value, we have an indexed property instance
		boolean isPropertyInstanceOfIndexedObject = !isAttributeInitialized(id);

		if(isPropertyDefinition) {
			handlePropertyDefinition(attributes);
		}
		else if(isPropertyInstanceOfNonIndexedObject) {
			handleNonIndexedObjectPropertyInstance(attributes);
		}
		else if(isPropertyInstanceOfIndexedObject) {
			handleIndexedObjectPropertyInstance(attributes);
		}
	}

	// Add the property name/id mapping to the map object.
	private void handlePropertyDefinition(Attributes attributes) {
		
		// Declared outside the try block so the error message can name the id.
		String id = null;

		try {
			id = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_ID);
			String name = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_NAME);

			// If a Name repeats, the later id replaces the earlier one.
			indexedObjectPropertyDefinition.put(name, id);
		}
		catch (RuntimeException e) {
			throw new RuntimeException("Error parsing Property definition. PropertyId: " + id,  e);
		}		
	}

	// Maps corresponding property id to current property value, eg.: processOrderNumber in indexed component.
	// Stores tuples {propertyId, nodeId} corresponding to properties whose values are to be read.
	private void handleIndexedObjectPropertyInstance(Attributes attributes) {
		String errorContextInfo = null; 
		
		try {
			//TODO: what if Name is not initialized? e.g. Name="" or missing?
			String propertyName = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_NAME);
			// An undefined name gives null here, and parseInt(null) then throws
			// NumberFormatException, which is wrapped below with a null context.
			String propertyIdStr = indexedObjectPropertyDefinition.get(propertyName);
			int propertyId = Integer.parseInt(propertyIdStr);
			String propertyValue = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_VALUE);

			// If Value is set, the tag adds a component of the Instance key and any NodeId on it
			// is ignored. Otherwise it adds a node to read.
			if (isAttributeInitialized(propertyValue)) {
				errorContextInfo = propertyValue;
				currIndexInstance.add(propertyId, propertyValue);
			}
			else {
				String nodeIdStr = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_NODE_ID); 	
				errorContextInfo = nodeIdStr;

				Property property = new Property(propertyId);
				NodeId nodeId = NodeId.decode(nodeIdStr); 			
				currIndexedPropertyInstanceSet.add(new PropertyInstance(property, nodeId));
				nodeCounter++;
			}
		}
		catch (RuntimeException e) {
			// Catch number format exceptions
			throw new RuntimeException("Error parsing Indexed Property instance. Property Value/NodeId: " + errorContextInfo,  e);
		}	
	}

	private void handleNonIndexedObjectPropertyInstance(Attributes attributes)  {
		String propertyId = null;
		
		try {
			propertyId = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_ID);
			String nodeId = attributes.getValue(TAG_PROPERTY_ATTRIBUTE_NODE_ID);

			Property property = new Property(Integer.parseInt(propertyId));
			PropertyInstance propertyInstance = new PropertyInstance(property, NodeId.decode(nodeId));

			// nodeCounter counts parsed tags, not distinct set entries, so it can exceed the set
			// size when equal instances collapse.
			nonIndexedProperties.add(propertyInstance);
			nodeCounter++;
		}
		catch (RuntimeException e) {
			// Catch too many or few attributes or number format exceptions 
			throw new RuntimeException("Error parsing non Indexed Property, Property id: " + propertyId,  e);
		}	
	}

	/**
	 * Handles the End Tags
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals(TAG_INSTANCE)) {
			// The Index becomes the map key only when the Instance is complete. A later Instance
			// whose Index compares equal replaces the earlier node set.
			indexedProperties.put(currIndexInstance, currIndexedPropertyInstanceSet);
		}
	}

	private boolean isAttributeInitialized(String attributeValue) {
		// Null and the empty string are treated the same.
		if(attributeValue == null || attributeValue.equals("")) {
			return false;
		}
		return true;
	}

	String getErrorMessage() {
		return errorMessage;
	}
}
