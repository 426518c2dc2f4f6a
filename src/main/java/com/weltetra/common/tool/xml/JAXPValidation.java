/*
 * Checks XML files with JAXP parsers: a non-validating SAX parser for well-formedness, a
 * validating SAX parser for DTD validity, and a validating DOM builder for XML Schema validity.
 * The object passes itself to each parse as the SAX handler, so error and warning rethrow every
 * problem, and the check method catches it, logs it and returns false. Each check stores its
 * dtdPath argument in _dtdPath before parsing, because resolveEntity reads that field when the SAX
 * parser asks for a DTD. removeDTDFromXML rewrites a file on disk without its DOCTYPE and is
 * independent of the checks.
 */
package com.weltetra.common.tool.xml;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JAXP Validation class
 *
 */

public class JAXPValidation extends DefaultHandler
{
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
	/**
	 * One factory serves every SAX check; getSaxParser sets its validating flag just before each
	 * parser is created, so the flag left by the last call does not matter.
	 */
	SAXParserFactory _validationFactory = null;
	/**
	 * Set by the parser through setDocumentLocator; the catch blocks log line details only when a
	 * locator was supplied before the failure.
	 */
	private Locator _locator = null;
	private boolean _debug = false;
	private static final String c_DTD_POSTFIX = ".dtd";
	private static final String c_FILE_PATH_DELIMITER = "/";
	/**
	 * Prefix joined directly to the DTD file name, so it must end with a separator, for example
	 * "/dtds/" plus "a.dtd" gives "/dtds/a.dtd".
	 */
	private String _dtdPath			=		null				;

	public JAXPValidation()
		throws Throwable
	{
		// Entity and XInclude settings are made on the factory, so every SAX parser it creates
		// later inherits them.
		_validationFactory = SAXParserFactory.newInstance();
		_validationFactory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
		_validationFactory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
		_validationFactory.setXIncludeAware(false);
	}

	public void error(SAXParseException e)
		throws SAXParseException
	{	//this will force to return invalid instead of parsing errors.
		throw e;
	}

	/**
	 * Warnings fail the check too, not only errors.
	 */
	public void warning(SAXParseException e)
		throws SAXParseException
	{	
		//this will force to return invalid instead of parsing errors.
		throw e;	
	}

	/**
	 * Only the ids are set on the returned source, so the parser opens the system id itself; if
	 * systemID is null, the exception is logged and the empty InputSource is returned.
	 */
	public InputSource resolveEntity (String publicId, String systemID)
	{
		InputSource is = null;
			
		try
		{
			is = new InputSource();

			int dtdIndex = systemID.lastIndexOf(c_DTD_POSTFIX);
			if(_dtdPath!=null && _dtdPath.length()>0 && dtdIndex!=-1)
			//set the dtd path to be used, instead of a temp path
			{
				// With no '/', the index is -1 and substring(0) keeps the whole id.
				int fileNameIndex = systemID.lastIndexOf(c_FILE_PATH_DELIMITER);
				systemID = _dtdPath+systemID.substring(fileNameIndex+1);
			}

			is.setPublicId(publicId);
			is.setSystemId(systemID);
		}
		catch(Exception e)
		{
			Logger.LOG(e.getMessage());
		}
	
		return is;
	}

	public boolean removeDTDFromXML(String xmlFile)
	{
		return removeDTDFromXML(new File(xmlFile));
	}

	/**
	 * Returns true when there is no DOCTYPE or the rewrite succeeds; the temp copy restores the
	 * file if writing fails and is deleted on every path once created.
	 */
	public boolean removeDTDFromXML(File xmlFile)
	{
		char c = ' ';
		int start;
		int end;
		File temp = null;

		try
		{
			SmartString ss = HandleFiles.readToSmartString(xmlFile);
			start = ss.indexOf("<!DOCTYPE");
			if(start == -1)
				return true;	//no doctype to remove
			start += "<!DOCTYPE".length();

			// Skips the spaces after DOCTYPE; the loop exits with start one past the name's first
			// character, hence start-1 below. For "<!DOCTYPE root SYSTEM", start ends on 'o'.
			while(c == ' '){
				c = ss.substring(start, start+1).charAt(0);
				start++;
			}
			end = start;
			// Reads up to and including the next space, leaving end one past it, so end-1 excludes
			// the space: "root" in the example.
			while(c != ' '){
				c = ss.substring(end, end+1).charAt(0);
				end++;
			}
			String elemName=ss.substring(start-1, end-1);
			temp = File.createTempFile(".org","");
			HandleFiles.copy(xmlFile.toString(), temp.toString(), true);//save it
			// The search starts after the DOCTYPE name, so the name inside the DOCTYPE itself is
			// not matched.
			int startElem = ss.indexOf("<"+elemName, end);
			if(startElem == -1)
			{
				HandleFiles.deleteFile(temp.toString());
				return false;	//root element not found, doctype left in place
			}
			// Everything before the root start tag, including any XML declaration, is dropped from
			// the rewritten file.
			if(!(HandleFiles.writeToFile(xmlFile, ss.subSmartString(startElem).toString(), true)))
			{
				HandleFiles.copy(temp.toString(), xmlFile.toString(), true);
				HandleFiles.deleteFile(temp.toString());
				return false;
			}
			HandleFiles.deleteFile(temp.toString());
			return true;
		}
		catch(Exception e)
		{
			Logger.ERROR(e.toString());
			if(temp != null)
				HandleFiles.deleteFile(temp.toString());
		}
		return false;
	}

	public boolean checkIfWellFormed(String file, String dtdPath)
	{
		return checkIfWellFormed(new File(file), dtdPath);
	}

	public boolean checkIfWellFormed(File file, String dtdPath)
	{
		try
		{
			_dtdPath = dtdPath;
			getSaxParser(false).parse(file, this);
			return true;
		}
		catch (SAXParseException spe)
		{
			if (_locator != null)
			{
				Logger.ERROR(" * Parsing error" + ", line " + 
					spe.getLineNumber() + ", uri " + spe.getSystemId());
				Logger.ERROR("    " + spe.getMessage(), spe);
				if (_debug)
				{
					System.out.println(
						" * Parsing error" + ", line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
					System.out.println("    " + spe.getMessage() );
				}
			}
		}
		catch (SAXException se)
		{
			Logger.LOG(se.getMessage());
		}
		catch (IOException ioe)
		{
			Logger.LOG(ioe.getMessage());
		}
		catch(Exception e)
		{
			Logger.LOG(e.getMessage());
		}
		return false;
	}

	public boolean checkIfValidXml(String file, String dtdPath)
	{
		return checkIfValidXml(new File(file), dtdPath);
	}


	public boolean checkIfValidXmlWithScheme(String file, String dtdPath)
	{
		return checkIfValidXmlWithScheme(new File(file), dtdPath);
	}

	public boolean checkIfValidXmlWithScheme(File file, String dtdPath)
	{
		try
		{
			_dtdPath = dtdPath;
			// This builder gets no entity resolver from this class, so dtdPath
			// has no effect here. A null parser from getSchemeParser ends up in the catch and
			// gives false.
			DocumentBuilder builder = getSchemeParser();
			// Errors and warnings go to this object's error and warning, which rethrow them.
			builder.setErrorHandler(this);
			builder.parse(file);
			return true;
		}
		catch (SAXParseException spe)
		{
			if (_locator != null)
			{
				Logger.ERROR(" * Parsing error" + ", line " + 
					spe.getLineNumber() + ", uri " + spe.getSystemId());
				Logger.ERROR("    " + spe.getMessage(), spe);
				if (_debug)
				{
					System.out.println(
						" * Parsing error" + ", line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
					System.out.println("    " + spe.getMessage() );
				}
			}
		}
		catch (SAXException se)
		{
			Logger.WARNING(se.getMessage(), se);
		}
		catch (IOException ioe)
		{
			Logger.WARNING(ioe.getMessage(), ioe);
		}
		catch(Exception e)
		{
			Logger.WARNING(e.getMessage(), e);
		}
		return false;
	}

	public boolean checkIfValidXml(File file, String dtdPath)
	{
		try
		{
			_dtdPath = dtdPath;
			// Validates against the DTD the document declares, fetched through resolveEntity.
			getSaxParser(true).parse(file, this);
			return true;
		}
		catch (SAXParseException spe)
		{
			if (_locator != null)
			{
				Logger.ERROR(" * Parsing error" + ", line " + 
					spe.getLineNumber() + ", uri " + spe.getSystemId());
				Logger.ERROR("    " + spe.getMessage(), spe);
				if (_debug)
				{
					System.out.println(
						" * Parsing error" + ", line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
					System.out.println("    " + spe.getMessage() );
				}
			}
		}
		catch (SAXException se)
		{
			Logger.WARNING(se.getMessage(), se);
		}
		catch (IOException ioe)
		{
			Logger.WARNING(ioe.getMessage(), ioe);
		}
		catch(Exception e)
		{
			Logger.WARNING(e.getMessage(), e);
		}
		return false;
	}

	private SAXParser getSaxParser(boolean bValidate)
		throws Exception
	{
		_validationFactory.setValidating(bValidate);
		// A new parser is created for each check, so its state is not shared between checks.
		return _validationFactory.newSAXParser();
	}

	/**
	 * A fresh factory on each call; validating plus the schema language attribute makes the
	 * builder check the document against XML Schema instead of a DTD.
	 */
	private DocumentBuilder getSchemeParser()
		throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
		factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		try
		{
			factory.setAttribute(JAXP_SCHEMA_LANGUAGE,W3C_XML_SCHEMA);
		}
		catch(Exception e)
		{
			Logger.ERROR(e.toString());
			return null;	//schema language attribute not supported
		}
		return factory.newDocumentBuilder();
	}

	public void setDocumentLocator(Locator locator)
	{
		this._locator = locator;
	}
}
