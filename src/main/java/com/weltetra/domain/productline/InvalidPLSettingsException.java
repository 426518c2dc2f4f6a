package com.weltetra.domain.productline;

import com.weltetra.common.SiteException;

/**
 * An exception that is thrown when some of the PL or OPC settings are invalid.
 */
public class InvalidPLSettingsException extends SiteException
{
   /**
    * Keep this value unchanged so instances serialized earlier still deserialize.
    */
   private static final long serialVersionUID = 1998216432380670058L;


   public InvalidPLSettingsException()
   {
      super();
   }

   public InvalidPLSettingsException(String s)
   {
      super(s);
   }

   public InvalidPLSettingsException(String s, String errMsgID)
   {
      super(s, errMsgID);
   }

   public InvalidPLSettingsException(String s, String errMsgID, Object[] msgParams)
   {
      super(s, errMsgID, msgParams);
   }

}
