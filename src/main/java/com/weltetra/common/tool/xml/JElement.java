/*
 * Wraps a W3C DOM node for reading and editing XML. An element is held in _element and any other
 * node kind (text, CDATA, comment) in _node; getInnerNode returns whichever is set, and a wrapper
 * with both null counts as null. Editing methods change the underlying document in place, create
 * new nodes through the current element's owner document, and return fresh wrappers, or null/false
 * on DOM errors. Child traversal goes through JElementList, which skips whitespace-only text and
 * comments; getElementValue, setElementValue and the structural comparison behind equals apply the
 * same rule. toString serializes the wrapped node with a JAXP Transformer.
 */
package com.weltetra.common.tool.xml;

import com.weltetra.logger.Logger;

import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class JElement {

    /**
     * Set when the wrapped node is an element; many editing methods dereference it directly, so
     * they need an element wrapper.
     */
    private Element _element;  // Текущий элемент
    /**
     * Set only for non-element nodes; after construction at most one of the two fields is
     * non-null.
     */
    private Node    _node;     // Текущая нода

    protected JElement() {
        _element = null;
        _node = null;
    }

    /**
     * Deep-copies the other wrapper's node with cloneNode(true); the copy keeps the same owner
     * document but has no parent until appended, so edits to it do not reach the source.
     */
    public JElement(JElement otherElement) {
        if (otherElement == null) {
            _element = null;
        } else {
            Node tmpNode = otherElement.getInnerNode();
            tmpNode = tmpNode.cloneNode(true);
            if (tmpNode.getNodeType() != Node.ELEMENT_NODE) {
                _node = tmpNode;
                _element = null;
            } else {
                _element = (Element) tmpNode;
            }
        }
    } // constructor

    /**
     * Wraps the given node without copying, so edits through this wrapper change that node's
     * document.
     */
    protected JElement(Node newNode){
        if (newNode == null) {
            _element = null;
            _node = null;
        } else {
            if (newNode.getNodeType() != Node.ELEMENT_NODE) {
                _node = newNode;
                _element = null;
            } else {
                _element = (Element) newNode;
            }
        }
    } // constructor

    /**
     * Удаление дочернего элемента
     * @param childNode - дочерний элемент
     * @return текущий элемент или null - в случае ошибки
     */
    public JElement removeChild(JElement childNode) {
        JElement res = null;
        if (childNode == null)
            return null;

        Node nodeToRemove = childNode.getInnerNode();
        if (nodeToRemove == null)
            return null;
              
        try {
            // Only a direct child can be removed; a node elsewhere raises DOMException, which is
            // printed and makes the result null.
            _element.removeChild(nodeToRemove);
            res = this;
        }
        catch (DOMException dx) {
            System.out.println("JElement.removeChild: " + dx.getMessage());
        }
        return res;
    } // removeChild

    /** 
     * Удаление дочернего элемента
     * @param childName - имя дочернего эдемента
     * @return копия текущего или null - в случае ошибки
     */
    public JElement removeChild(String childName) {
        JElement res = null;

        // getElementsByTagName searches all descendants in document order, so the first match may
        // sit under a nested child; it is removed from its own parent, not necessarily from this
        // element.
        JElementList childList = new JElementList(_element.getElementsByTagName(childName));
        JElement firstChild = childList.getFirstElement();
        if (firstChild == null)
            return null;
        Node nodeToRemove = firstChild.getInnerNode();               
        if (nodeToRemove == null)
            return null;
        
        Node parentNode = nodeToRemove.getParentNode();
        if (parentNode == null)
            return null;       
        
        try {  
            parentNode.removeChild(nodeToRemove);
            // The result is a deep copy of this element taken after the removal, not this wrapper
            // itself.
            res = new JElement(this);
        }
        catch (DOMException dx) {
            System.out.println("JElement.removeChild: " + dx.getMessage());
        }
        return res;
    } // removeChild

    /** 
     * Удаление текущего элемента
     * @return - родительский или null - в случае ошибки
     */
    public JElement removeMe() {
        JElement res = null;
        if (_element == null) {
            return null;
        }

        Node parentNode = _element.getParentNode();
        if (parentNode == null) {
            return null;
        }

        try {  
            // After detaching, this wrapper holds neither field and isNull reports true; callers
            // continue with the returned parent wrapper.
            parentNode.removeChild(_element);
            _element = null;
            res = new JElement(parentNode);
        }
        catch (DOMException dx) {
            System.out.println("JElement.removeChild: " + dx.getMessage());
        }
        return res;
    } // removeMe

    /**
     * Добавление дочернего элемента
     * @param newElement - новый дочерний элемент
     * @return - добавленный дочерний элемент или null в случае ошибки
     * @throws SAXException
     */
    public JElement addChild(JElement newElement) throws SAXException {
        // Only element-to-element appends are handled; a wrapper holding a text or other
        // non-element node yields null.
        if (_element == null || newElement._element == null)
            return null;

        // A node from another document is first passed through the owning document's changeOwner,
        // and the wrapper that call returns is the one appended and returned.
        if (! _element.getOwnerDocument().equals(newElement._element.getOwnerDocument())) {
            JDocument document = new JDocument(_element.getOwnerDocument());
            newElement = document.changeOwner(newElement);
        }

        // Per DOM, appending a node that already has a parent moves it, so its previous tree loses
        // it.
        _element.appendChild(newElement._element);

        return newElement;
    } // addChild(Element)

    /**
     * Добавление дочернего элемента 
     *
     * @param elementName    - имя нового элемента
     * @param elementValue   - значение нового элемента
     *
     * @return новый элемент или null (в случае ошибки) 
     */
    public JElement addChild(String elementName, String elementValue) {
        try {
            Document doc = _element.getOwnerDocument();
            Element newElement = doc.createElement(elementName);

            // A null or empty value leaves the new element without a text child, so addChild("id",
            // "") produces <id/>.
            if (elementValue != null && !elementValue.equals(""))
                newElement.appendChild(doc.createTextNode(elementValue));
            _element.appendChild(newElement);
            return new JElement(newElement);
        }
        catch (DOMException dx) {
            // An invalid element name, such as one containing a space, raises DOMException and
            // yields null.
            return null;
        }
    } // addChild(String,String)

    /**
     * Добавление дочернего элемента
     *
     * @param elementName  - имя нового элемента
     *
     * @return новый элемент или null (в случае ошибки)
     */
    public JElement addChild(String elementName) {
        try {
            Document doc = _element.getOwnerDocument();
            Element newElement = doc.createElement(elementName);

            _element.appendChild(newElement);
            return new JElement(newElement);
        }
        catch (DOMException dx) {
            return null;
        }
    } // addChild()

    /**
     * Изменение значения элемента
     *
     * @param value - новое значение эдемента
     *
     * @return boolean true в случае УСПЕХА / false - в случае ошибки
     */
    public boolean setElementValue(String value) {
        boolean bRez = false;
        boolean bHasValue = false;

        try {
            // For an element, leading whitespace text and comments are removed together with the
            // first meaningful child, then the new value is appended as a text node at the end
            // while later children stay. Example: children [whitespace, comment, "old", <b/>]
            // become [<b/>, "new"].
            if (_node == null) {
                Node valNode = _element.getFirstChild();

                while (bHasValue == false && valNode != null) {
                    bHasValue = !isNodeEmpty(valNode);
                    if (!bHasValue) {
                        Node tmp = valNode.getNextSibling();
                        valNode  = _element.removeChild(valNode);
                        valNode  = tmp;
                    }
                }
                if (bHasValue == true) {
                    // The first meaningful child is removed even when it is an element rather than
                    // text.
                    valNode = _element.removeChild(valNode);
                    valNode = null;
                }

                if (valNode == null) {
                    valNode = _element.getOwnerDocument().createTextNode(value);
                    _element.appendChild(valNode);
                }
                else {
                    valNode.setNodeValue(value);
                }
            }
            else {
                // For text, CDATA or other non-element wrappers the value is set on the node
                // itself.
                _node.setNodeValue(value);
            }
            bRez = true;
        }
        catch (DOMException dx) {
            Logger.WARNING(dx.getMessage(), dx);
        }
        catch (NullPointerException npx) {
            Logger.ERROR(npx.getMessage(), npx);
        }

        return bRez;
    } // setElementValue

    /**
     * Accepts a JElement of exactly that class (a subclass instance leaves node null and compares
     * unequal) or a raw DOM Node, and delegates to the structural comparison in isEqual.
     */
    public boolean equals(Object elementObj) {
        
        Node node = null;

        if (elementObj == null) {
            return false;
        }

        if (elementObj.getClass().equals(JElement.class)) {
            node = ((JElement) elementObj).getInnerNode();
        }
        else {
            if (elementObj instanceof Node) {
                node = (Node) elementObj;
            }
        }

        return isEqual(node);
    } // equals

    /**
     * Compares names ignoring case and attribute sets by name with values compared ignoring case;
     * child content is not examined. Any runtime exception, for instance from comparing a null
     * wrapper with a non-null one, yields false.
     */
    public boolean equalsInAttributes(JElement otherElement) {

        try {
            if (otherElement == null) {
                return false;
            }

            if (isNull() && otherElement.isNull()) {
                return true;
            }
            if (!getElementName().equalsIgnoreCase(otherElement.getElementName())) {
                return false;
            }

            NamedNodeMap curAttrs   = getInnerNode().getAttributes();
            NamedNodeMap otherAttrs = otherElement.getInnerNode().getAttributes();

            // Non-element nodes have no attribute map, so two text nodes, both named #text,
            // compare equal here.
            if (curAttrs == null && otherAttrs == null) {
                return true;
            }

            if (curAttrs == null || otherAttrs == null) {
                return false;
            }

            int curAttLength   = curAttrs.getLength();
            int otherAttLength = otherAttrs.getLength();

            // Equal counts plus every current name being found in the other map means the sets
            // match: x="A" equals x="a", but a missing or extra name fails.
            if (curAttLength != otherAttLength) {
                return false;
            }

            for (int index=0; index < curAttLength; index++) {
                Node tmpNode = curAttrs.item(index);
                // Lookup by name is case-sensitive even though the values are compared ignoring
                // case.
                Node tmpOtherNode = otherAttrs.getNamedItem(tmpNode.getNodeName());
                if (tmpOtherNode == null) {
                    return false;
                }
                if (!tmpNode.getNodeValue().equalsIgnoreCase(tmpOtherNode.getNodeValue())) {
                    return false;
                }
            }

            return true;
        }
        catch (Exception ex) {
            return false;
        }
    } // equalsInAttributes

    /**
     * Получение значения атрибута 
     *
     * @param attrName  - иня атрибута
     *
     * @return значение атрибута или null
     */
    public String getAttribute(String attrName) {
       // Null only when the wrapper holds no element; for an absent attribute DOM getAttribute
       // returns an empty string.
       if (_element == null)
           return null;
       return (_element.getAttribute(attrName));
    } // getAttribute

    /**
     * Добавление нового атрибута в текущий эелемент
     * @param attrName  - имя атрибута
     * @param attrValue - значение атрибута
     *
     * @return boolean: true   - в случае УСПЕХА
     *                  false  - в случае ошибки
     */
    public boolean addAttribute(String attrName, String attrValue) {
        if (_element == null)
            return false;

        if (attrName == null || attrName.equals(""))
            return false;

        // A null value is stored as the literal text null instead of omitting the attribute.
        if (attrValue == null)
            attrValue = new String("null");

        try {
            // setAttribute replaces any existing value under the same name.
            _element.setAttribute(attrName, attrValue);
        }
        catch (DOMException dx) {
            return false;
        }
        return true;
    } // addAttribute

    /**
     * Удаление указанного атрибута
     * @param attrName - имя удаляемого атрибута
     *
     * @return boolean: true   - в случае УСПЕХА
     *                  false  - в случае ОШИБКИ
     */
    public boolean removeAttribute(String attrName) {
        boolean bRes = false;

        if (attrName == null)
            return bRes;

        try {
            // DOM treats removing an absent attribute as a no-op, so this still returns true.
            _element.removeAttribute(attrName);
            bRes = true;
        }
        catch (DOMException dx) {
            Logger.WARNING(dx.getMessage(), dx);
        }
        return bRes;
    } // removeAttribute

    /**
     * Получение значения текущего элемента 
     * 
     * @return значение элемента или null
     */
    public String getElementValue() {
        
        String value = null;
        boolean bHasValue = false;

        try {

            // Returns the value of the first meaningful child: for <a> <!--c-->x<b/>y</a> that is
            // "x". If that child is an element, DOM gives it a null value, so null is returned.
            if (_node == null) {
                Node tmpNode = _element.getFirstChild();

                while (!bHasValue && tmpNode != null) {
                    bHasValue = !isNodeEmpty(tmpNode);
                    if (!bHasValue)
                        tmpNode = tmpNode.getNextSibling();
                }
                if (tmpNode != null) {
                    value = tmpNode.getNodeValue();
                }
            }
            else {
                // Non-element wrappers return their own node value, such as text or CDATA content.
                value = _node.getNodeValue();
            }
        }
        catch (DOMException dx) {
            Logger.WARNING("Failed to get element's value ", dx);
        }
        catch (NullPointerException npx) {
            Logger.ERROR("Failed to get element's value ", npx);
        }

        return value;
    } // getElementValue

    /**
     * Получение имени текущего элемента
     *
     * @return имя текущего элемента 
     */
    public String getElementName() {
        Node tmp = getInnerNode();
        if (tmp != null)
            return tmp.getNodeName();
        return null;
    } // getElementName

    /**
     * Получение итератора на дочерние узлы текущего элемента
     * @return итератор на дочерние узлы текущего элемента или null - в случае ошибки
     */
    public JElementList getChildren() {
        // The list wraps the live DOM child list, so later edits to this element show in it;
        // non-element wrappers give null.
        if (_element == null)
            return null;
        else
            return new JElementList(_element.getChildNodes());
    } // getChildren

    /**
     * Получение родительского узла (элемента)
     *
     * @return родительский узел
     */
    public JElement getParent() {
        JElement parentElement = null;

        if (this.isNull())
            return null;

        Node parentNode = null;
        if (_element != null)
            parentNode = _element.getParentNode();
        else
            parentNode = _node.getParentNode();

        // Detached nodes, such as copies made by the copy constructor, have no parent and give
        // null.
        if (parentNode != null) {
            parentElement = new JElement(parentNode);
        }
        return parentElement;
    } // getParent

    /**
     * Проверка ноды на незначимость
     * @return boolean - true в случае необходимости пропуска узла 
     */
    private boolean isNodeEmpty(Node node){
        // Insignificant means null, whitespace-only text or a comment; CDATA is a separate node
        // type and counts as significant even when blank.
        return ( node == null || 
                 (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().equals("")) ||
                 node.getNodeType() == Node.COMMENT_NODE);
    } // isNodeEmpty
      
    /**
     * Сравнение текущего элемента с узлом (атрибуты, значение и дочерние элементы)
     * @param otherNode - узел, с которым происходит сравнение
     *
     * @return true - в случае совпадения
     */
    private boolean isEqual(Node otherNode) {

        boolean bRez = false;

        if (otherNode == null)
            return bRez;

        // Only text and element nodes can match; other types, CDATA included, fall through the
        // switch and give false.
        int type = otherNode.getNodeType();

        switch (type)
        {
            case Node.TEXT_NODE : {
                String val = otherNode.getNodeValue();
                // A text node matches when its value equals this wrapper's value, which for an
                // element is its first meaningful child's value.
                bRez = val != null && val.equals(getElementValue());
                break;
            } // Node.TEXT_NODE

            case Node.ELEMENT_NODE : {

                JElement srcElement   = null;
                JElement otherElement = null;

                // Element matching: name and attributes must agree, then every meaningful child of
                // the other node must equal some child of this one, so this element may have extra
                // children.
                bRez = equalsInAttributes(new JElement(otherNode));
                if (bRez) {
                    JElementList otherChild = new JElementList(otherNode.getChildNodes());
                    JElementList srcChild   = new JElementList(_element.getChildNodes());

                    srcElement   = srcChild.getFirstElement();
                    otherElement = otherChild.getFirstElement();

                    while (otherElement != null) {
                        if (srcElement == null) {
                            srcElement = srcChild.getFirstElement();
                        }
                        while (srcElement != null) {
                            bRez = srcElement.isEqual(otherElement.getInnerNode());
                            if (bRez) {
                                // Clearing srcElement makes the next outer pass restart its search
                                // from this element's first child.
                                srcElement = null;
                                break;
                            }
                            srcElement = srcChild.getNextElement();
                        } // while
                        // No child of this element matched the current other child, so the
                        // comparison stops with false.
                        if (!bRez)
                            break;
                        otherElement = otherChild.getNextElement();
                    } // while
                    // Both are null when the loop ends after a match. Example: other <a><c/></a>
                    // against this <a><b/><c/></a>: c fails against b, matches c, srcElement
                    // becomes null, result true. If the other has no children but this one has,
                    // otherElement is null while srcElement holds this element's first child, so
                    // the result is false.
                    if (otherElement != srcElement) {
                        bRez = false;
                    }
                }

                break;                
            } // Node.ELEMENT_NODE
        } // switch

        return bRez;
    } // isEqual

    public boolean addAttributes(Hashtable attrs) {

        String key   = "";
        String value = "";

        // Keys and values must be Strings; an empty table sets nothing and still returns true.
        if (_element == null || attrs == null)
            return false;

        try {                    
            int len = attrs.size();
            if (len > 0) { // Добавляем аттрибуты
                Set keys = attrs.keySet();
                Iterator itr = keys.iterator();

                while (itr.hasNext()) {
                    key = (String)itr.next();
                    value = (String)attrs.get(key);
                    // Attributes are set in the table's iteration order, overwriting existing ones
                    // of the same name.
                    _element.setAttribute(key, value);
                }
            }
        }
        catch (DOMException dx) {
            return false;
        }
        return true;
    } // addAttributes

    /**
     * Добавление дочерней секции CDATA
     *
     * @param elementValue   - содержимое секции CDATA
     *
     * @return новая секция CDATA или null (в случае ошибки)
     */
    public JElement addCDataElement(String elementValue) {
        try {
            Document doc = _element.getOwnerDocument();
            Node cdata;

            if (elementValue == null)
                return null;

            cdata = doc.createCDATASection(elementValue);

            _element.appendChild(cdata);
            // The returned wrapper holds the CDATA section in _node, so element-only methods such
            // as addChild do not apply to it, while setElementValue changes its content.
            return new JElement(cdata);
        }
        catch (DOMException dx) {
            return null;
        }
    } // addCDataElement

    /**
     * Добавление дочернего элемента и привязка к нему аттрибутов
     * 
     * @param elementName  - имя нового элемента
     * @param attrs - массив аттрибутов (Hashtable)
     *
     * @return Element новый созданный элемент или null (в случае ошибки)
     */
    public JElement addChild(String elementName, Hashtable attrs) {
        try {
            // A null table makes addAttributes return false, which is ignored, so the bare new
            // element is still returned.
            JElement newElement = addChild(elementName);
            newElement.addAttributes(attrs);
            return newElement;
        } // try
        catch (DOMException dx) {
            return null;
        }
    } // addChild

    protected short getType() {
      return getInnerNode().getNodeType();
    } // getType

    public JElement getNextSibling() {  // Переход на следующий брат
      Node curNode = getInnerNode();
      if (curNode == null)
          return null;

      curNode = curNode.getNextSibling();
      // Only whitespace-only text is skipped here; unlike JElementList iteration, comments are
      // returned as siblings.
      while ( curNode != null && curNode.getNodeType() == Node.TEXT_NODE && curNode.getNodeValue().trim().equals("")) {
          curNode = curNode.getNextSibling();
      }
      if (curNode != null)
          return new JElement(curNode);

      return null;
    } // getNextSibling

    public JElement getPrevSibling() {  // Переход на предыдущий брат
        Node curNode = getInnerNode();
        if (curNode == null)
            return null;

        curNode = curNode.getPreviousSibling();
        // Mirrors getNextSibling, walking backwards and skipping the same whitespace-only text.
        while (curNode != null && curNode.getNodeType() == Node.TEXT_NODE && curNode.getNodeValue().trim().equals("")) {
            curNode = curNode.getPreviousSibling();
        }
        if (curNode != null)
            return new JElement(curNode);
        return null;
    } // getPrevSibling

    /**
     * Получение первого элемента списка дочерних узлов
     *
     * @return первый узел или null
     */
    public JElement getFirstChild() {
        // Gives the first meaningful child, or null for non-element wrappers and for elements
        // without meaningful children.
        JElementList childList = getChildren();
        if (childList == null)
            return null;
        return childList.getFirstElement();
    } // getFirstChild

    protected Document getOwner() {
        return getInnerNode().getOwnerDocument();
    } // getOwner

    /**
     * Получение числа дочерних узлов
     *
     * @return число дочерних узлов или -1
     */
    public long countChildren() {

        // -1 separates a non-element wrapper from an element without meaningful children, which
        // gives 0.
        if (_element == null)
            return -1;

        // Whitespace-only text and comments are not counted, as in iteration over getChildren.
        JElementList childList = new JElementList(_element.getChildNodes());
        long         res       = childList.size();

        return res;
    } // countChildren

    public boolean isNull() {
        // True for wrappers built from null and for an element detached through removeMe.
        if (_element == null && _node == null) {
            return true;
        }
        return false;
    } // isNull

    protected Node getInnerNode() {
        if (_element == null)
            return _node;
        return _element;
    } // getInnerNode

    /**
     * Формирование XML строки на основе текущего элемента
     *
     * @return XML строка или null в случае ошибки
     */
    public String toString() {
        Node elem = null;
        if (_element != null) {
            elem = _element;
        }
        else
            elem = _node;

        try {
            // A new factory and transformer are created on each call; a transformer from
            // newTransformer() copies the node unchanged into the writer.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            // No XML declaration is written, so the result is a bare fragment such as <a x="1"/>.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            Source source = new DOMSource(elem);

            StringWriter writer = new StringWriter();
            Result result = new StreamResult(writer);
            transformer.transform(source, result);

            return writer.toString();
        }
        catch (Exception e) {
            // Any failure, including configuration or transform errors, is logged and turned into
            // null.
            Logger.WARNING(e.getMessage(), e);
            return null;
        }
    } // toString

    public Hashtable<String,String> getAttributes() {

        Node tmpNode = getInnerNode();
        if (tmpNode == null) {
            return null;
        }

        NamedNodeMap attrs = tmpNode.getAttributes();
        int          len   = attrs.getLength();
        // Capacity len*2+1 keeps the table under its load factor while filling, so it does not
        // rehash; for 3 attributes it starts at 7.
        Hashtable<String, String> map = new Hashtable<String, String>(len * 2 + 1);

        for (int i = 0; i < len; i++) {
            tmpNode = attrs.item(i);
            map.put(tmpNode.getNodeName(), tmpNode.getNodeValue());
        }

        return map;
    } // getAttributes

} // JElement
