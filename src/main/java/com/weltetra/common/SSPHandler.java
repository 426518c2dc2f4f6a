package com.weltetra.common;

import com.weltetra.common.tool.xml.IClassHandler;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * A default handler for those SSPMessages that do not require to parse the
 * <SSP> section of the message.
 */
public class SSPHandler
    implements IClassHandler {

  /**
   * Every callback is empty and getSearchResult returns null, so reading a message with this
   * handler keeps nothing from it.
   */
  public SSPHandler() {
  }

  public void end(String name, boolean bFinished) throws SAXException {
  }

  public void endDoc() throws SAXException {
  }

  public Object getSearchResult() {
    return null;
  }

  public String getTagName() {
    return null;
  }

  public void set(String name, String value) throws SAXException {}

  public void set(String name, Hashtable attrs) throws SAXException {}

  public void start(String name) throws SAXException {}

  public void startDoc() throws SAXException {}

}
