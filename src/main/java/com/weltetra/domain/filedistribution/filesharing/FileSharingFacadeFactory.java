/*
 * Holds one FileSharingFacadeImpl, built lazily by holder-class initialization the first time
 * getFileSharingFacade is called.
 */
package com.weltetra.domain.filedistribution.filesharing;

public class FileSharingFacadeFactory
{
	
	private FileSharingFacadeFactory()
	{	
	}
	
	private static class Singleton
	{
		static final FileSharingFacade instance = new FileSharingFacadeImpl();
	}
	
	public static FileSharingFacade getFileSharingFacade()
	{
		return Singleton.instance;
	}	
}
