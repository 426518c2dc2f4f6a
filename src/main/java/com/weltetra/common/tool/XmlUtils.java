package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.JDocument;

import org.xml.sax.SAXException;

/**  <b>XmlUtils</b> - This class is used for XML operation related utility methods. **/
//-----------------------------------------------------------------------------------------------------------------------
public final class XmlUtils
{
    // Private Constructor - so it cannot be instantiated
	private XmlUtils()
	{
	}
	
	private static final int indentNum = 2;

	private static XmlFormatter formatter = new XmlFormatter(indentNum);
	
	/**
	 *  <b>formatXml</b> - Formats the XML so it can be easier to read.
	 *
	 * @param xmlString String
	 * @return String
	 */
	//---------------------------------------------------------
	public static String formatXml(final String xmlString)
	{
		return formatter.format(xmlString, 0);
	}
	
	/**
	 *  <b>formatXml</b> - Formats the XML so it can be easier to read.
	 *
	 * @param xmlString String
	 * @param initialIndent int
	 * @return String
	 */
	//---------------------------------------------------------
	public static String formatXml(final String xmlString,	final int initialIndent) throws SAXException
	{
		return formatter.format(xmlString, initialIndent);
	}

	/**
	 *  <b>isXmlChar</b> - determine if the char is valid xml char.
	 *
	 * @param in byte
	 * @return boolean
	 */
	//-------------------------------------------------------------------
	public static boolean isXmlChar(final byte in)
	{
		return in == 0x9 || in == 0xA || in == 0xD || (in >= 0x20 && in <= 0xD7FF) || (in >= 0xE000 && in <= 0xFFFD);
	}

    private static final String invalidXmlPattern = "[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]";


	/**
	 *  <b>isXmlValid</b> - Checks if the given string is valid XML.
	 *
	 * @param xmlString String
	 * @return boolean
	 */
	//--------------------------------------------------------
	public static boolean isXmlValid(final String xmlString)
	{
		JDocument doc = null;
		try
		{
			doc	= new JDocument(xmlString);

			doc.buildFromString(xmlString);
			return true;
		}
		catch(Exception  e)
		{
			// not parseable, so not valid
		}
		return false;
	}
	
	/**
	 * replace the invalid character in a XML to ensure the XML can be parsed.
	 * 
	 * @param inputString
	 * @return the string with invalid characters replaced by spaces
	 */
	public static String stripNonValidXMLCharacters(final String inputString)
	{
		return  inputString.replaceAll(invalidXmlPattern, " ");
	}
	
	/**  <b>XmlFormatter</b> - Indents XML text by element depth. **/
	//-----------------------------------------------------------------------------------------------------------------------
	private static class XmlFormatter
	{
		private XmlFormatter(final int indentNumChars)
		{
			this.indentNumChars = indentNumChars;
		}
		
		private boolean singleLine;
		private int indentNumChars;
		
		private static String buildWhitespace(final int numOfTimesToAdd)
		{
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < numOfTimesToAdd; i++)
			{
				sb.append(" ");
			}
			return sb.toString();
		}
		
		private String format(final String xmlString, final int initialIndent)
		{
			int indent = initialIndent;
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < xmlString.length(); i++)
			{
				final char currentChar = xmlString.charAt(i);
				if (currentChar == '<')
				{
					final char nextChar = xmlString.charAt(i + 1);
					if (nextChar == '/')
					{
						indent -= indentNumChars;
					}
					
					if (!singleLine)
					{
						sb.append(buildWhitespace(indent));
					}
					
					if (nextChar != '?' && nextChar != '!' && nextChar != '/')
					{
						indent += indentNumChars;
					}
					
					singleLine = false;
				}
				sb.append(currentChar);
				if (currentChar == '>')
				{
					if (xmlString.charAt(i - 1) == '/')
					{
						indent -= indentNumChars;
						sb.append('\n');
					}
					else
					{
						//This is for tags that have just text between them
						final int nextStartElementPos = xmlString.indexOf('<', i);
						if (nextStartElementPos > i + 1)
						{
							final String textBetweenElements = xmlString.substring(i + 1, nextStartElementPos);
							
							//If the text is only line breaks, keep it and end the line
							if (textBetweenElements.replaceAll("\n", "").length() == 0)
							{
								sb.append(textBetweenElements + '\n');
							}
							// otherwise append it all to the string, recording it as a single line
							else
							{
								sb.append(textBetweenElements);
								singleLine = true;
							}
							i = nextStartElementPos - 1;
						}
						else
						{
							sb.append('\n');
						}
					}
				}
			}
			
			return sb.toString();
		}
	}
}
