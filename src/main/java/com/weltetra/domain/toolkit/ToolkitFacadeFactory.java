/*
 * Lazily builds one shared ToolkitFacade, a ToolkitFacadeImpl wired to a new
 * ToolkitRepositoryImpl, using double-checked locking on a volatile field.
 */
package com.weltetra.domain.toolkit;

public class ToolkitFacadeFactory {
	private static volatile ToolkitFacade toolkitFacade;

	private ToolkitFacadeFactory() { }
	
	public static ToolkitFacade getToolkitFacade() {
		
		if (toolkitFacade == null) {
			synchronized (ToolkitFacadeFactory.class) {
				if (toolkitFacade == null) {
					ToolkitRepositoryImpl toolkitRepository = new ToolkitRepositoryImpl();
					ToolkitFacadeImpl facade = new ToolkitFacadeImpl();
					// The repository is set before the volatile write, so no thread can see a
					// facade without one.
					facade.setToolkitRepository( toolkitRepository);
					toolkitFacade = facade;
				}
			}
		}

		return toolkitFacade;
	}
}
