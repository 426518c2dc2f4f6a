/*
 * Callbacks each profile handler implements: start may return a child handler, set takes text or
 * attributes, end reports closing.
 */
package com.weltetra.domain.collection.handler;

import java.util.Hashtable;

public interface IColectionProfileBase {
   
   public abstract IColectionProfileBase start(String s);
   
   public abstract IColectionProfileBase set(String s, String s1);

   public abstract IColectionProfileBase set(String s, Hashtable hashtable);
   
   public abstract boolean end(String s);
   
   public abstract void  validate(String s);
   
   
}
