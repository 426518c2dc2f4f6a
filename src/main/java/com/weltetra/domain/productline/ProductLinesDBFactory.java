/*
 * Lazily creates one shared ProductLinesDB and hands it out; a failed construction is logged,
 * returns null and leaves the next call to try again.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.IMessageConstants;
import com.weltetra.logger.Logger;

public class ProductLinesDBFactory
{
	/**
	 * Shared instance, written only inside the synchronized factory method.
	 */
	private static ProductLinesDB _productLinesDB = null;

	public static synchronized ProductLinesDB createProductLinesDB()
	{
		try
		{
			if (_productLinesDB == null)
			{
				_productLinesDB = new ProductLinesDB();
			} // if

			return _productLinesDB;
		} // try
		catch (Exception ex)
		{
			_productLinesDB = null;
			Object[] msgParams = { "ProductLinesDBFactory" };
			Logger.ERROR(IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams, ex);
			return null;
		}
	}

}
