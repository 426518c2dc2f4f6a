package com.weltetra.domain.collection.data;

import com.weltetra.logger.Logger;

/**
 * This class represents collection activation reason for a collection request
 */
public class ActivationReason implements Cloneable {
    /**
     * The member stores ActivationReason type
     */
    private char _reason = '\u0003';

    public static final String c_ACTIVATION_REASON_MANUAL = "m";
    public static final String c_ACTIVATION_REASON_AUTO = "a";
    public static final String c_ACTIVATION_REASON_VIOLATION = "v";
    public static final String c_ACTIVATION_REASON_COLLECT_NOW = "c";
    public static final String c_ACTIVATION_REASON_TASK_EXECUTION = "t";
    

    public static final char c_ACTIVATION_REASON_AUTOMATIC = '0';
    public static final char c_ACTIVATION_REASON_VIOLATION_VALUE = '1';
    public static final char c_ACTIVATION_REASON_AUTO_VALUE = '2';
    public static final char c_ACTIVATION_REASON_MANUAL_VALUE = '3';
    public static final char c_ACTIVATION_REASON_AD_HOC = '4';
    public static final char c_ACTIVATION_REASON_FOR_SN_VALUE = '6';
    public static final char c_ACTIVATION_REASON_ACTIVATE_ONCE_VALUE = '7';
     
    public static final char c_ACTIVATION_REASON_ACTIVATE_ONCE_PARTIAL_VALUE = '8';	
    public static final char c_ACTIVATION_REASON_TASK_EXECUTION_VALUE = '9';
    public static final char c_ACTIVATION_REASON_COLLECT_NOW_VALUE = 'X'; 

    /**
     * Constructor for the ActivationReason object
     */
    public ActivationReason() {
    }

    /**
     * Constructor for the ActivationReason object
     *
     * @param activationReason the initial Reason for the activation
     */
    public ActivationReason(char activationReason) {
        this._reason = activationReason;
    }

    /**
     * object identity test
     *
     * @return the boolean indicates if both objects are the same
     */
    public boolean equals(Object object) {
        if (!(object instanceof ActivationReason)) {
            return (false);
        }
        ActivationReason activationReason = (ActivationReason) object;
        if (_reason == activationReason._reason) {
            return (true);
        }
        return (false);
    }

    /**
     * gets the _reason attribute of the ActivationReason object
     *
     * @return The reason value
     */
    public char get_reason() {
        return (_reason);
    }

    /**
     * set the _reason attribute of the ActivationReason object
     *
     * @param new_reason The new reason value
     */
    public void set_reason(char new_reason) {
        _reason = new_reason;
    }

    /**
     * string representation of that object
     *
     * @return the string implementation
     */
    public String toString() {
        return (String.valueOf(_reason));
    }
    
    public int hashCode() {
        return this._reason;
    }
    
    public Object clone() {
        
        try{
        return super.clone();
        }catch (CloneNotSupportedException ce) {
            Logger.ERROR("Can't clone Activation Reason object",ce);
            return null;
        }
    }
}
