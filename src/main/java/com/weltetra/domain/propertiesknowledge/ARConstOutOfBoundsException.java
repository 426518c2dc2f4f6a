package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.SiteException;

/**
  This class represents exception caused by missing Property while saving
  an Action Rule
*/
public class ARConstOutOfBoundsException extends SiteException
{
  /**
   * A fixed serialVersionUID keeps serialized instances readable as long as it stays unchanged.
   * All constructors pass their arguments straight through to SiteException.
   */
  private static final long serialVersionUID = 1957223930412401630L;

  public ARConstOutOfBoundsException()
  {
    super();
  }

  public ARConstOutOfBoundsException(String s)
  {
    super(s);
  }

  public ARConstOutOfBoundsException(String s, String errMsgID)
  {
    super(s, errMsgID);
  }

  public ARConstOutOfBoundsException(String s, String errMsgID, Object[] msgParams)
  {
    super(s, errMsgID, msgParams);
  }
  
}
