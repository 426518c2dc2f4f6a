/*
 * Holds three timeout parameters parsed from text, each starting at -1 as an unset marker. Each
 * setter parses its string and stores only non-negative integers, so isValid reports true only
 * after all three have received such a value. toString writes them back as three XML elements, and
 * equals compares all three.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

public class TimeoutParams {

    private int _ConnectionRetries = -1;
    private int _RetryDelay = -1;
    private int _SingleCommandTimeout = -1;

    public int get_ConnectionRetries() {
        return _ConnectionRetries;
    }

    public int get_RetryDelay() {
        return _RetryDelay;
    }

    public int get_SingleCommandTimeout() {
        return _SingleCommandTimeout;
    }

    /**
     * Valid once all three values have been set.
     * @return
     */
    public boolean isValid() {
        // A setter given a negative number keeps -1 without logging, so for example
        // ConnectionRetries "-2" leaves this check false.
        if (_ConnectionRetries == -1 || _RetryDelay == -1 || _SingleCommandTimeout == -1){
            return false;
        }
        return true;
    }

    public void set_ConnectionRetries(String new_ConnectionRetries) {
        try {
            int num = Integer.parseInt(new_ConnectionRetries);
            // Negative numbers are dropped silently, while a non-numeric string such as "abc"
            // throws in parseInt and is only logged; either way the previous value stays.
            if (num >= 0) {
                _ConnectionRetries = num;
            }
        } catch (Exception ex) {
            Logger.ERROR("Illegal value for ConnectionRetries=" + new_ConnectionRetries + '.', ex);
        }
    }

    public void set_RetryDelay(String new_RetryDelay) {
        try {
            int num = Integer.parseInt(new_RetryDelay);
            if (num >= 0) {
                _RetryDelay = num;
            }
        } catch (Exception ex) {
            Logger.ERROR("Illegal value for RetryDelay=" + new_RetryDelay + '.', ex);
        }
    }

    public void set_SingleCommandTimeout(String new_SingleCommandTimeout) {
        try {
            int num = Integer.parseInt(new_SingleCommandTimeout);
            if (num >= 0) {
                _SingleCommandTimeout = num;
            }
        } catch (Exception ex) {
            Logger.ERROR("Illegal value for SingleCommandTimeout=" + new_SingleCommandTimeout + '.', ex);
        }
    }

    @Override
    public String toString() {
        XMLBuilder builder = new XMLBuilder();
        builder.addElement("ConnectionRetries", String.valueOf(_ConnectionRetries));
        builder.addElement("RetryDelay", String.valueOf(_RetryDelay));
        builder.addElement("SingleCommandTimeout", String.valueOf(_SingleCommandTimeout));
        return builder.toString();
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only where the argument's
     * static type is TimeoutParams; unset fields compare as -1.
     */
    protected boolean equals(TimeoutParams tp) {
        if (_ConnectionRetries == tp._ConnectionRetries &&
            _RetryDelay == tp._RetryDelay &&
            _SingleCommandTimeout == tp._SingleCommandTimeout) {
            return true;
        } else {
            return false;
        }
    }
}
