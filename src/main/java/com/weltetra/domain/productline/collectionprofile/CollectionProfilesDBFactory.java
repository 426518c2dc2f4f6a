/*
 * Lazily builds one shared CollectionProfilesDB and hands the same instance to every caller. The
 * creation method is synchronized, so concurrent first calls cannot build two instances. If
 * construction fails, the cached reference is cleared, the failure is logged and an exception is
 * thrown, so the next call tries again.
 */
package com.weltetra.domain.productline.collectionprofile;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.logger.Logger;

/**
 *
 * CollectionProfilesDB - Factory for CollectionProfileDB implementation.
 */
public class CollectionProfilesDBFactory
{
  /**
   * Cached instance; it stays null until a construction succeeds.
   */
  private static CollectionProfilesDB _collectionProfilesDB = null;

  /**
   * This function creates an instance of the CollectionProfilesDB object.
   *
   * @return CollectionProfilesDB - the created CollectionProfilesDB object.
   */
  public synchronized static CollectionProfilesDB createCollectionProfilesDB() throws SiteException
  {
    try
    {
      if (_collectionProfilesDB == null)
      {
        _collectionProfilesDB = new CollectionProfilesDB();
      }
    }
    catch (SiteException sx)
    {
      // Clearing the cache ensures that a failed build is never returned and that later calls
      // retry.
      _collectionProfilesDB = null;
      Object[] msgParams = new Object[]{ "CollectionProfilesDBFactory" };
      Logger.ERROR(IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams, sx);
      throw sx;
    }
    catch (Exception ex)
    {
      _collectionProfilesDB = null;
      Object[] msgParams = new Object[]{ "CollectionProfilesDBFactory" };
      Logger.ERROR(IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams, ex);
      // Any other exception is wrapped in a SiteException with the same message id, so callers
      // only handle SiteException.
      throw new SiteException("Failed to build CollectionProfilesDB.", IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams);
    }

    return _collectionProfilesDB;
  }
}
