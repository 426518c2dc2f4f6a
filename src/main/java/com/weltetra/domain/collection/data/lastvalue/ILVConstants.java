/*
 * Status codes shared by the last value API and DB: zero means success in each group, the negative
 * values are per-group failures, and the codes from 890 up are distinct error kinds.
 */
package com.weltetra.domain.collection.data.lastvalue;

/**
 * Constants for the last value API and DB.
 */ 
public interface ILVConstants {

    static final int SAVED     = 0;
    static final int NOT_SAVED = -1;
    
    static final int READ     = 0;
    static final int NOT_READ = -1;
    
    static final int INST_EXISTS     = 0;
    static final int INST_NOT_EXISTS = -1;
    /**
     * FIRST_INST and OBJ_NOT_EXISTS extend the instance group, so all four instance codes differ
     * from each other.
     */
    static final int FIRST_INST      = -2;
    static final int OBJ_NOT_EXISTS  = -3;
    
    static final int IND_EQUALS      = 0;
    static final int IND_NOT_EQUALS  = -1;
    
    static final int IO_EXCEPTION              = 890;
    static final int IND_MISMATCH              = 891;
    static final int PROP_DATA_TYPE_MISMATCH   = 892;
    static final int ILLEGAL_POINTER           = 893;
}
