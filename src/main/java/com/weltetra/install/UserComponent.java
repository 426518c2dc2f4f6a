/*
 * Decrypts a user-list file, parses it as XML, and reads the name and password of the user whose
 * Type attribute is Admin. init must run before getAdminUserAndPass, because it sets the document
 * that the lookup searches. The class registers itself as the parser's IClassHandler, but every
 * callback is empty, so the lookup relies only on the JDocument built by read.
 */
package com.weltetra.install;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.JElementList;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

import org.xml.sax.SAXException;

public class UserComponent implements IClassHandler
{
  private static final String NODE_USER             = "User";
  private static final String ATTR_NAME             = "Name";
  private static final String ATTR_PASSWORD         = "Password";
  private static final String ATTR_TYPE             = "Type";
  private static final String TYPE_USER_ADMIN       = "Admin";
  private static final String TYPE_USER_OPERATOR    = "Operator";

  private String     filePath;
  private JDocument  doc;

  UserComponent(String filePath)
  {
    this.filePath = filePath;
  }

  public void startDoc() throws SAXException {}

  public void endDoc() throws SAXException {}

  public void start(String name) throws SAXException {}

  public void end(String name, boolean bFinished) throws SAXException {}

  public void set(String name, String value) throws SAXException {}

  public Object getSearchResult()
  {
    return null;
  }

  public String getTagName()
  {
    return null;
  }

  public void set(String name, Hashtable attrs) throws SAXException {}

  /**
   * Any failure, whether in decryption or in parsing, is logged and rethrown as an UpdateException
   * with the file-corrupted-or-missing message id and the path as its parameter.
   */
  public void init() throws UpdateException
  {
    try
    {
      // decrypt and parse the users XML file
      doc = new JDocument(Encrypter.decryptFile(filePath));
      doc.read(this);
    }
    catch (Exception e)
    {
      Logger.ERROR("Failed to read file " + filePath, e);
      throw new UpdateException(IConstant.MSG_ID_FILE_CORRUPTED_OR_MISSING, new Object[] {filePath}, e);
    }
  }


  /**
   * Returns a pair of name at index 0 and password at index 1. Both stay empty strings when no
   * User node has Type="Admin". If init was not called, doc is null and this call throws
   * NullPointerException.
   */
  public String[] getAdminUserAndPass() throws SAXException
  {
    String[] userAndPass = {"",""};
    JElementList elementList = doc.getNodesByName(NODE_USER);
    JElement element = elementList.findByAttribute(ATTR_TYPE, TYPE_USER_ADMIN);
    if (element != null)
    {
      userAndPass[0] = element.getAttribute(ATTR_NAME);
      userAndPass[1] = element.getAttribute(ATTR_PASSWORD);
    }
    return userAndPass;
  }

  /**
   * Manual check: decrypts a fixed local file and prints the admin name and password separated by
   * a space.
   */
  public static void main(String[] args)
  {

    try
    {
      UserComponent u = new UserComponent("c:\\UsersList.nne");
      u.init();
      String[] userAndPass = u.getAdminUserAndPass();
      System.out.println(userAndPass[0] + " " + userAndPass[1]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
