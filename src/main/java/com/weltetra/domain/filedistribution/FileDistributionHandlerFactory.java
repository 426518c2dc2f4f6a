/*
 * Hands out one shared FileDistributionHandler, created on the first call; the method is
 * synchronized so concurrent first calls still build only one instance, and it returns null after
 * logging if construction throws.
 */
package com.weltetra.domain.filedistribution;

import com.weltetra.logger.Logger;

/**
 * Provides instance of FileDistributionHandler
 * 
 */
public class FileDistributionHandlerFactory
{
	private static FileDistributionHandler _filesFromVendor;
	
	public static synchronized FileDistributionHandler createFileDisterbutionHandler()
	{
		try {
			if (_filesFromVendor == null)
			{
				_filesFromVendor = new FileDistributionHandler();
			}
			return _filesFromVendor;
		} catch (Exception e) {
			Logger.ERROR("fail create filesFromVendor", e);
			return null;
		}
	}
}
