/*
 * Iterates over a DOM NodeList while skipping whitespace-only text and comments, with one cursor
 * in _curNode that getFirstElement, getNextElement and every find method move. Each findBy method
 * clears _searchParam, records its criteria there, resets the cursor and scans forward from the
 * first item; findNext repeats the recorded search from where the cursor stopped. A failed search
 * leaves the cursor null, which makes the next getNextElement start again at the first item.
 */
package com.weltetra.common.tool.xml;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JElementList {

    private NodeList     _nodeList;
    /**
     * Starts as an empty wrapper so the first getNextElement call begins at the first item; a null
     * cursor means the same.
     */
    private JElement     _curNode = new JElement();

    /**
     * Keys into _searchParam; findNext reads them to tell which kind of search was last made.
     */
    private static String c_ELEMENT_NAME  = "ElName";
    private static String c_ELEMENT_VALUE = "ElVal";
    private static String c_ATTR_NAME     = "AttName";
    private static String c_ATTR_VALUE    = "AttVal";
    private static int    c_MAP_SIZE      = 13;

    private HashMap _searchParam;

    protected JElementList() {
        _nodeList = null;
        _searchParam = new HashMap(c_MAP_SIZE);
    }

    protected JElementList(NodeList newList) {
        _nodeList = newList;
        _searchParam = new HashMap(c_MAP_SIZE);
    } // constructor

    protected NodeList getInternalList() {
        return _nodeList;
    } // getInternalList

    /**
     * Поиск значения по наличию аттрибута
     *
     * @param attrName   - искомый аттрибут
     * @param attrValue  - значение аттрибута
     *
     * @return JElement или null - в случае не НАХОЖДЕНИЯ
     */
    public JElement findByAttribute(String attrName, String attrValue){

        // Criteria are stored before the null check, so a call with a null argument leaves
        // parameters that make findNext throw.
        _searchParam.clear();
        _searchParam.put(c_ATTR_NAME, attrName);
        _searchParam.put(c_ATTR_VALUE, attrValue);
        _curNode = null;
        if (attrName == null  || attrValue == null)
            return _curNode;

        p_findByAttribute(attrName, attrValue);
        return _curNode;
    } // findByAttribute

    private void p_findByAttribute(String attrName, String attrValue) {
        String name = null;

        // Advances the shared cursor until an item's attribute equals the value exactly;
        // non-element items give null and are skipped, and with no match the loop ends with the
        // cursor null.
        while (getNextElement() != null) {
            name = _curNode.getAttribute(attrName);

            if (name != null && name.equals(attrValue))
                break;
        } // while
    } // p_findByAttribute

    /**
     * Returns the list item that owns a matching child, not the child: for
     * [<row><id>7</id></row>], findByElement("ID", "7") returns <row>, since child names compare
     * ignoring case while values compare exactly.
     */
    public JElement findByElement(String elementName, String elementValue) {

        _searchParam.clear();
        _searchParam.put(c_ELEMENT_NAME, elementName);
        _searchParam.put(c_ELEMENT_VALUE, elementValue);

        _curNode = null;
        p_findByElement(elementName, elementValue);
        return _curNode;
    } // findByElement

    private void p_findByElement(String elementName, String elementValue){
        boolean bBreak = false;

        while (bBreak == false && getNextElement() != null) {
            JElementList list = _curNode.getChildren();

            while (list.getNextElement() != null) {

                if (list._curNode.getElementName().equalsIgnoreCase(elementName) && 
                    list._curNode.getElementValue().equals(elementValue)) {

                    bBreak = true;
                    break;
                } // if
            } // while
        } // while

        // Resetting the cursor on failure makes a later findNext restart from the first item.
        if (!bBreak) {
            _curNode = null;
        }
    } // p_findByElement

    public JElement findByName(String name) {

        _searchParam.clear();
        _searchParam.put(c_ELEMENT_NAME, name);

        _curNode = null;
        if (name == null)
            return null;

        p_findByName(name);
        return _curNode;
    } // findByName
    
    /**
     * Stops on the first item whose name matches exactly, case included, or leaves the cursor null
     * after the last item.
     */
    private void p_findByName(String name) {

        while (getNextElement() != null && !_curNode.getElementName().equals(name));
    } // p_findByName

    public JElement findByValue(String value) {

        _searchParam.clear();
        _searchParam.put(c_ELEMENT_VALUE, value);
        _curNode = null;
        p_findByValue(value);
        return _curNode;
    } // findByValue

    /**
     * Compares each item's first meaningful child value, as given by getElementValue, exactly.
     */
    private void p_findByValue(String value){
        
        while (getNextElement() != null && 
              !_curNode.getElementValue().equals(value));
    } // p_findByValue

    /**
     * Проверка списка на пустоту
     * 
     * @return boolean 
     *           true  - в случае отсутствия списка
     *           false - в случае наличия списка 
     */
    public boolean isNull()
    {
        // An empty NodeList is not null; only a list built without one is.
        if (_nodeList == null)
            return true;
        return false;
    } // isNull

    public JElement getFirstElement() {
        boolean bBreak = false;
        Node    curNode = null;

        if (_nodeList == null)
            return null;

        // Scans by position for the first item that is neither whitespace-only text nor a comment
        // and makes it the cursor; if none exists the cursor is left as it was and null is
        // returned.
        int len = _nodeList.getLength();
        for (int index = 0; index < len && bBreak == false; index++)
        {
            curNode = _nodeList.item(index);
            if (curNode != null && (curNode.getNodeType() != Node.TEXT_NODE || !curNode.getNodeValue().trim().equals("")) && 
                curNode.getNodeType() != Node.COMMENT_NODE)
                bBreak = true;
        }
        if (bBreak) {
            _curNode = new JElement(curNode);
            return _curNode;
        }
        return null;
    } // getFirstElement
    
    public JElement getNextElement() {
        Node curNode = null;

        if (_nodeList == null)
            return null;

        if (_curNode == null || _curNode.isNull()) {
           _curNode = getFirstElement();
           return _curNode;
        }
        
        // Advancing follows the cursor node's next sibling in the tree rather than list positions,
        // so the order equals the list order when the list is a child list from getChildNodes.
        curNode = _curNode.getInnerNode().getNextSibling();
        while (curNode != null && (curNode.getNodeType() == Node.TEXT_NODE && curNode.getNodeValue().trim().equals("") ||
               curNode.getNodeType() == Node.COMMENT_NODE )) {
            curNode = curNode.getNextSibling();
        }

        if (curNode != null)
            _curNode = new JElement(curNode);
        else
            _curNode = null;
        
        return _curNode;        
    } // getNextElement

    public JElement getElementByIndex(int elementIndex) {
        boolean bBreak = false;
        Node    curNode = null;

        if (_nodeList == null)
            return null;

        int len = _nodeList.getLength();
        // elementIndex is a raw position counting whitespace and comments; the first meaningful
        // item at or after it becomes the cursor, so for [whitespace, a, whitespace, b] index 2
        // gives b.
        for (int index = elementIndex; index < len && bBreak == false; index++) {
            curNode = _nodeList.item(index);
            if (curNode != null && (curNode.getNodeType() != Node.TEXT_NODE || !curNode.getNodeValue().trim().equals("")) && 
                curNode.getNodeType() != Node.COMMENT_NODE)
                bBreak = true;
        }
        if (bBreak) {
            _curNode = new JElement(curNode);
            return _curNode;
        }
        return null;
    } // getElementByIndex

    public long size() {

        Node curNode  = null;
        long counter  = 0;

        if (_nodeList == null)
            return -1;

        int len = _nodeList.getLength();
        for (int index=0; index < len; index++) {
            curNode = _nodeList.item(index);
            // Whitespace-only text and comments are skipped, as in iteration: for [whitespace, a,
            // comment, b] size is 2. Returns -1 without a list.
            if (curNode != null && (curNode.getNodeType() != Node.TEXT_NODE || !curNode.getNodeValue().trim().equals("")) &&
                curNode.getNodeType() != Node.COMMENT_NODE)
               counter++;
        }
        return counter;        
    } // size

    protected JElement getCurrentNode() {
        return _curNode;
    } // getCurrentNode

    /**
     * Dispatch follows the stored keys: name and value repeat the element search, name alone the
     * name search, value alone the value search, otherwise the attribute pair, and with no usable
     * pair it throws. A findByElement call with a null value is therefore repeated as a name
     * search. Each call returns the next match after the cursor; after the last it returns null
     * and the following call starts over.
     */
    public JElement findNext() throws RuntimeException {
        String name  = (String) _searchParam.get(c_ELEMENT_NAME);
        String value = (String) _searchParam.get(c_ELEMENT_VALUE);
        
        if (name != null) {
            if (value == null) {
                p_findByName(name);
            }
            else {
                p_findByElement(name, value);
            }
        }
        else {
            if (value != null) {
                p_findByValue(value);
            }
            else {
                name = (String) _searchParam.get(c_ATTR_NAME);
                value = (String) _searchParam.get(c_ATTR_VALUE);
                if (name == null || value == null) {
                    throw new RuntimeException("Invalid search parameters");
                }
                else {
                    p_findByAttribute(name, value);
                }                    
            }
        }

        return _curNode;
    } // findNext
} // JElementList
