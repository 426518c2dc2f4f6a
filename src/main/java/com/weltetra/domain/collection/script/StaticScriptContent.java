package com.weltetra.domain.collection.script;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * Thread safe cache of the script components and their values.
 * A component is read from its file on first request and cached (also when the file is missing).
 * The cache is read under the read lock; the write lock is taken only to insert
 * a value after its file was read.
 */
class StaticScriptContent {

    private static volatile Map<String, String> scriptComponentMap;
    private static String pathToComponentFiles;
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * The first non-null path wins; later calls are ignored even with another path. Double-checked
     * under the class lock.
     */
    static void init(String pathToComponentFiles){
    	if (scriptComponentMap == null) {
    		if (pathToComponentFiles == null) {
    			throw new IllegalArgumentException("file path cannot be null");
    		} else {
    			synchronized (StaticScriptContent.class) {
    			    if (scriptComponentMap == null) {
    			        StaticScriptContent.pathToComponentFiles = pathToComponentFiles;
    			    	scriptComponentMap = new HashMap<String, String>();
    			    } 
    			}   
    		}
    	}
    }

    /**
     * basic getter for script components
     * @param scriptComponent - the script component
     * @param scriptExtension - the script Suffix, e.g. .pl
     * @return the String with the file contents 
     */
    static String getComponent(ScriptComponent scriptComponent, String scriptExtension){
    	if (scriptComponentMap == null) {
			throw new IllegalStateException("class has not been initialized.  Call init() before using this class services");
		}
		// component cannot be null
		if (scriptComponent == null) {
			throw new IllegalArgumentException("scriptComponent cannot be null");
		}
        // Name plus extension, e.g. "ScriptHdr.pl", so each script type has its own entry.
        String key = scriptComponent + scriptExtension;
        String componentValue;
        boolean isComponentExists = true;
        
        // are we adding a new value?
        lock.readLock().lock();
        componentValue = scriptComponentMap.get(key);
        if (componentValue == null) {
        	// containsKey tells a cached null (missing file) from a key never loaded.
        	isComponentExists = scriptComponentMap.containsKey(key);	
        }
        lock.readLock().unlock();
        
        // Two threads may both miss and read the file; the later put stores the same content.
        if (!isComponentExists) {
        	// Joined without a separator, so the configured path needs to end with one.
        	String fileNameFQ = pathToComponentFiles + scriptComponent.toString() + scriptExtension;
        	if (scriptComponent.equals(ScriptComponent.CUSTOMER_HEADER) ||
        			scriptComponent.equals(ScriptComponent.CUSTOMER_FOOTER)) {
        		// Customer header and footer come from the custom path instead.
        		fileNameFQ = SiteManager.getPathForCustom() + scriptComponent.toString() + scriptExtension;
        	}
        	if(!HandleFiles.isExists(fileNameFQ)) {
        		//file not found
        		componentValue = null;
        		Logger.LOG(fileNameFQ + " does not exist.");
        	} else {
              	componentValue = HandleFiles.readToString(fileNameFQ);
        	}
        	//place file content or null into the cache
        	lock.writeLock().lock();
            scriptComponentMap.put(key, componentValue);
            lock.writeLock().unlock();
         }
        return componentValue;
    }
}
