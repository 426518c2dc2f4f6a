/*
 * Holds a property's id, name, type code and list of analysis rule display entries, all set once
 * in the constructor; the class declares no accessors.
 */
package com.weltetra.domain.propertiesknowledge;

import java.util.List;

public class PropertyDisplay {

    private int propertyId;

    private String propertyName;

    private List<AnalysisRuleDisplay> arDisplayList;

    private  short propertyType;

    public PropertyDisplay(int propertyId, String propertyName, short propertyType, List<AnalysisRuleDisplay> arDisplayList) {
        this.propertyId = propertyId;
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.arDisplayList = arDisplayList;
    }
}
