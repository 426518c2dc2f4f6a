/*
 * Parses the same XML as PropKnowledge but keeps only the analysis rule whose id equals arId. Each
 * AR element still starts a new current rule, and when it ends the rule is stored only if its id
 * matches. Once a rule has been stored, later AR elements are not started and set calls made in
 * the rule state are dropped, so at most one rule ends up in the list.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

import org.xml.sax.SAXException;

public class PropKnowlegeSingleARReader extends PropKnowledge {

    int arId;
    private boolean isArDone = false;

    public PropKnowlegeSingleARReader(String XmlStr, int arId){
        // Assigned before parsing, because the end callback compares each rule against it while
        // read runs.
        this.arId = arId;

        JDocument doc = new JDocument ( XmlStr );
        try
        {
          doc.read( this );
        }
        catch( org.xml.sax.SAXException sx )
        {
          Logger.ERROR ( "Failed to init the PropKnowledge from the XML string",sx);
        }
    }

    @Override
    public void end(String name, boolean bFinished) throws SAXException {

        if (name.equals( "AR" ) ){
            AREntity entity = getCurrAREntity();
            // A rule that does not match is not stored; it stays current and is replaced when the
            // next AR element starts.
            if (entity != null && entity.get_id() == arId){
                 super.end(name,bFinished) ;
                 isArDone = true;
            }
          }
        else
         super.end(name,bFinished);

    }

    @Override
    public void set(String name, Hashtable attrs) throws SAXException {
        if (getState() == 3 ) { // STAT_AR
            if (!isArDone) {
                 super.set(name,attrs) ;
            }
        }
        else
            super.set(name,attrs) ;
    }

    @Override
    public void set(String name, String value) throws SAXException {
        if (getState() == 3 ) { // STAT_AR
            if (!isArDone) {
                super.set(name,value);
            }
        }
        else
        super.set(name,value);
    }

    @Override
    public void start(String name) throws SAXException {
        if ( name.equalsIgnoreCase( "AR" ) ) {
            if ( !isArDone)
            super.start(name) ;
        }
        else
            super.start(name);
    }
}
