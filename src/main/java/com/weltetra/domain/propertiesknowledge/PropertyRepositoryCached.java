/*
 * Puts a per-product-line in-memory cache in front of the superclass lookup by property ids. Each
 * product line gets its own MemorySensitiveCache, created on first use. Cached entries are handed
 * out as clones; only missing ids are fetched from the superclass, and clones of those results are
 * cached. Importing rules or deleting a product line runs the superclass operation first and then
 * drops that product line's cache.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.TempFile;
import com.weltetra.common.util.MemorySensitiveCache;
import com.weltetra.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class PropertyRepositoryCached extends PropertyRepositoryNotCached {

	/**
	 * A synchronized map; getCacheByPLID also locks on it so the check-and-create step cannot make
	 * two caches for one product line.
	 */
	Map<String,MemorySensitiveCache<Integer,PropKnowledge>> allPLsMapCache = Collections.synchronizedMap(new HashMap<>());

	@SuppressWarnings("unchecked")
	public Hashtable<Integer, PropKnowledge> getPropsKnowledgeById(String plId, Vector<Integer> propsIds) {
		
		MemorySensitiveCache<Integer,PropKnowledge> plCache = getCacheByPLID(plId);
		
		Hashtable<Integer, PropKnowledge> result = new Hashtable<Integer, PropKnowledge>();
		
		try {
			Vector<Integer> propsIdsNotInCache = new Vector<Integer>();
			
			for (Integer id : propsIds) {
				PropKnowledge propKnowledge = plCache.get(id);
				
				if(propKnowledge != null) {
					result.put(id, propKnowledge.clone());
				}else {
					propsIdsNotInCache.add(id);
				}
			}

			if(propsIdsNotInCache.size() > 0) {
				Hashtable<Integer, PropKnowledge> notCachedTable = super.getPropsKnowledgeById(plId, propsIdsNotInCache);
				
				for (Integer key : notCachedTable.keySet()) {
					PropKnowledge pk = notCachedTable.get(key);
					plCache.put(key, pk.clone());
				}
				
				// Freshly fetched objects go to the caller, while the cache keeps its own clones.
				result.putAll(notCachedTable);
				
			}
			
		} catch (CloneNotSupportedException e) {
			Logger.ERROR("Failed to clone PropKnowledge", e);
			// A clone failure yields null instead of a partial table.
			result = null;
		}
		return result;
	}

	private MemorySensitiveCache<Integer, PropKnowledge> getCacheByPLID(String plId) {
		synchronized (allPLsMapCache) {
			MemorySensitiveCache<Integer, PropKnowledge> plCache = allPLsMapCache.get(plId);
			
			if(plCache == null) {
				plCache = new MemorySensitiveCache<>();
				this.allPLsMapCache.put(plId, plCache);
			}
			return plCache;
		}
	}
	
	
	public boolean importAnalysisRules(String plId, TempFile i_file) throws Throwable {
		boolean result = super.importAnalysisRules(plId, i_file);
		MemorySensitiveCache<Integer, PropKnowledge> plCache = getCacheByPLID(plId);
		// Clearing and then removing the cache makes the next lookup start with a new, empty cache
		// for this product line.
		plCache.clear();
		allPLsMapCache.remove(plId);
		return result;
	}

	public void manageProductLineDeletion(String plId) {
		super.manageProductLineDeletion(plId);
		MemorySensitiveCache<Integer, PropKnowledge> plCache = getCacheByPLID(plId);
		plCache.clear();
		allPLsMapCache.remove(plId);
		Logger.SYSTEM("Cache delete successfully");
	}
}
