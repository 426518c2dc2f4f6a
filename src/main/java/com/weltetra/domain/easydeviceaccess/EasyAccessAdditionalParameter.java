package com.weltetra.domain.easydeviceaccess;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A fixed value for placeholder {index} of a command template; index 0 is the device address.
 */
@XStreamAlias("CommandParameter")
public class EasyAccessAdditionalParameter {
    @XStreamAsAttribute
    private int index;
    @XStreamAsAttribute
    private String value;

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }
}
