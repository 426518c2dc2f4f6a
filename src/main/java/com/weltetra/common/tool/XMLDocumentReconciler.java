package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.JElementList;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.SAXException;

/**  <b>XMLDocumentReconciler</b> - Copies values and attributes from a source XML document into the matching nodes of a target XML document. **/
//-----------------------------------------------------------------------------------------------------------------------
public class XMLDocumentReconciler
{
    private JDocument targetDoc = null;
    private JDocument sourceDoc = null;
    private ReconcileStrategy reconcileStrategy = new SimpleReconcileStrategy();
    private String targetRootNameToIgnore = null;

    public XMLDocumentReconciler(File sourceDocumentFile, File targetDocumentFile, String targetRootNameToIgnore) throws IllegalArgumentException
    {
        targetDoc = new JDocument(targetDocumentFile);
        sourceDoc = new JDocument(sourceDocumentFile);
        this.targetRootNameToIgnore = targetRootNameToIgnore;

        if (targetDoc == null || sourceDoc == null)
        {
            throw new IllegalArgumentException("Failed to initialize an XML document.");
        }
    }

    public void setReconcileStrategy(ReconcileStrategy reconcileStrategy)
    {
        this.reconcileStrategy = reconcileStrategy;
    }

    /**
     *  <b>reconcile</b> - performs the reconcile routine on the documents that were passed to the reconciler.  The differences are saved
     * to the target document that was specified.
     */
    //	----------------------------------------------------------------------------------------------------
    public void reconcile() throws IOException,Exception
    {
        try
        {
            reconcileTree(targetDoc.getRoot());
            targetDoc.saveMe();
        }
        catch (SAXException eSAX)
        {
            throw new Exception("Error parsing document");
        }
    }

    /**
     *  <b>reconcileTree</b> - reconciles the given node and, recursively, its child elements.
     *
     * @param aRoot JElement
     */
    //	----------------------------------------------------------------------------------------------------
    private void reconcileTree(JElement aRoot) throws SAXException
    {
        JElement aTemp;
        JElementList list;
        String jName;
        reconcileNode(aRoot);
        list = aRoot.getChildren();
        if ((list != null))
        {
            if (list.size() > 0)
            {
                aTemp = list.getFirstElement();
                jName = aTemp.getElementName();
                if (jName.equals("#text"))
                {
                    return;
                }
                aTemp = list.getFirstElement();
                while (aTemp != null)
                {
                    reconcileTree(aTemp);
                    aTemp = list.getNextElement();
                }
            }
        }
    }

    /**
     *  <b>reconcileNode</b> - reconciles the value and the attributes of a single node.
     *
     * @param aRoot JElement
     */
    //	----------------------------------------------------------------------------------------------------
    private void reconcileNode(JElement aRoot) throws SAXException
    {
        Hashtable list;
        Iterator it;
        String attrName = null;
        reconcileTag(aRoot);
        if (aRoot.getElementName().equals("#cdata-section"))
        {
            attrName = aRoot.getElementValue();
            reconcileTagAttribute(aRoot, attrName);
        }
        else
        {
            list = aRoot.getAttributes();
            if (list != null)
            {
                Set ss = list.keySet();
                it = ss.iterator();
                while (it.hasNext())
                {
                    attrName = (String) it.next();
                    reconcileTagAttribute(aRoot, attrName);
                }
            }
        }
    }

    /**
     *  <b>reconcileTag</b> - sets the value of the target node as decided by the reconcile strategy.
     *
     * @param aTemp JElement
     */
    //	----------------------------------------------------------------------------------------------------
    private void reconcileTag(JElement aTemp) throws SAXException
    {
        JElement aMatchingTag = null;
        String s = null;
        aMatchingTag = getSameNodeInSourceDocument(aTemp);
        if (aMatchingTag != null)
        {
            s = reconcileStrategy.decide(aMatchingTag, aTemp.getElementValue());
            if (s != null)
            {
                aTemp.setElementValue(s);
            }
        }
    }

    /**
     *  <b>reconcileTagAttribute</b> - copies a non-empty attribute value from the matching source node to the target node.
     *
     * @param aTemp JElement
     * @param attrName String
     */
    //	----------------------------------------------------------------------------------------------------
    private void reconcileTagAttribute(JElement aTemp, String attrName) throws SAXException
    {
        JElement aMatchingTag = null;
        String s = null;
        aMatchingTag = getSameNodeInSourceDocument(aTemp);
        if (aMatchingTag != null && attrName != null)
        {
            s = aMatchingTag.getAttribute(attrName);
            if (!s.equals(""))
            {
                aTemp.addAttribute(attrName, s);
            }
        }
    }

    /**
     *  <b>getSameNodeInSourceDocument</b> - returns the matching node in the source document.  This is based upon the following criterea: the node name must match, and the names of its parent nodes must match too.
     *
     * @param aTarget JElement - The element to be matched.
     * @return JElement - the matching element; or null if no element with that name was found.
     */
    //	----------------------------------------------------------------------------------------------------
    private JElement getSameNodeInSourceDocument(JElement aTarget) throws SAXException
    {
        int i = 0;
        JElement m = null;
        JElement a = null;
        JElementList xPath = null;
        JElement aResult = null;
        xPath = sourceDoc.getNodesByName(aTarget.getElementName());
        if (xPath.size() == 0)
        {
            aResult = null;
        }
        else if (xPath.size() == 1)
        {
            aResult = xPath.getFirstElement();
        }
        else if (xPath.size() > 1)
        {
            for (i = 0; i < xPath.size(); i++)
            {
                aResult = xPath.getElementByIndex(i);
                m = aTarget;
                a = aResult;
                while (a != null && m != null)
                {
                    if (a.getElementName().equals(m.getElementName()))
                    {
                        a = a.getParent();
                        m = m.getParent();
                    }
                    else
                    {
                        break;
                    }
                }
                if (a == null && m == null)
                {
                    return aResult;
                }
                else if ( targetRootNameToIgnore != null && m.getElementName().equalsIgnoreCase(targetRootNameToIgnore) )
                {
                    // they are not the same starting node; but of the root node is the same; consider them to be the matching nodes
                    return aResult;
                }
                // otherwise try the next element with the same name
            }
        }
        return aResult;
    }
}
