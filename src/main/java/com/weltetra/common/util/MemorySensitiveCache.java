/*
 * Caches values behind soft references so the garbage collector may reclaim them under memory
 * pressure. Each SoftValue keeps its key and is registered with the shared queue; every public
 * call first drains that queue and removes the entries whose values were collected.
 */
package com.weltetra.common.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class MemorySensitiveCache <K, V> {
	private Map<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();
	private ReferenceQueue<V> queue = new ReferenceQueue<V>();
	
	public V put(K key, V value){
		this.processQueue();
		
		// Gives back the replaced value only while it is still reachable; a cleared old value
		// returns null, the same as no previous entry.
		SoftReference<V> ref = this.map.put(key, new SoftValue<V>(value, key, queue));
		if(ref == null){
			return null;
		} else {
			if(ref.get() != null){
				return ref.get();
			}
		}
		
		return null;
	}
	
	public V get(K key){
		this.processQueue();
		SoftReference<V> ref = this.map.get(key);
		if(ref == null){
			return null;
		} else {
			if(ref.get() == null){
				// A cleared reference that is not yet enqueued is dropped here, so a later get
				// does not find it again.
				this.map.remove(key);
			} else {
				return ref.get();
			}
			
		}
		
		return null;
	}
	
	public boolean isExist(K key){
		this.processQueue();
		if(!map.containsKey(key)){
			return false;
		} else {
			SoftReference<V> ref = this.map.get(key);
			return ref.get() != null;
		}
	}
	
	private void processQueue(){
		SoftValue sv;
		while((sv = (SoftValue) queue.poll()) != null){
			map.remove(sv.key);  // we can access private data!
		}
	}
	
	public void clear(){
		this.map.clear();
		// Discards references that are already enqueued, so none of them removes an entry added
		// after the clear.
		while((queue.poll()) != null){}
	}
	
	private static class SoftValue<V> extends SoftReference<V> {
		private final Object key; // always make data member final for Map data store.
		
		private SoftValue(V value_, Object key_, ReferenceQueue<V> q_){
			super(value_, q_);
			this.key = key_;
		}
	}
	
}
