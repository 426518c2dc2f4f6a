package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * Maps each key to a LinkedList of values, so several items may share a key. Keys iterate in
 * sorted order. A RuntimeException from the map, such as a ClassCastException from comparing keys,
 * is treated as not found.
 */
public class SortedQ {
	private TreeMap _Qmap;

	public SortedQ() {
		_Qmap = new TreeMap();
	}

	public SortedQ(SortedQ oldMap) {
		// Copies the map and each of its LinkedLists (the items stay shared), so removing a key or
		// value from one queue leaves the other's lists whole.
		_Qmap = new TreeMap(oldMap._Qmap);
		for (Iterator it = _Qmap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			entry.setValue(new LinkedList((LinkedList) entry.getValue()));
		}
	}
	
	public String toString(){
		return _Qmap.toString();
	}
	

	/**
	 * get the value of given key 
	 * @param key
	 * @return :LinkedList
	 */
	public LinkedList get(Object key){
		LinkedList lstValues;
		try{
			if (!_Qmap.containsKey(key))
				return null;
		}catch(RuntimeException x){
			return null;
		} 
		// Returns the stored list itself, not a copy.
		lstValues = (LinkedList)_Qmap.get(key);
		return lstValues;
	}
	
	/**
	 * insert new key and new value to the map.
	 * @param key 
	 * @param item : Object
	 * @return :boolean (false if failed)
	 */
	public boolean put(Object key, Object item) {
		try{
			LinkedList lstValues;
			// Duplicates are allowed. Items go to the tail, so values under one key keep insertion
			// order.
			if(_Qmap.containsKey(key)){ 
				// add new value to existing LinkedList (if key exist)
				lstValues = (LinkedList)_Qmap.get(key);
				lstValues.add(item);
			} else{
				// create new LinkedList that contains the new item as value 
				lstValues = new LinkedList();
				lstValues.add(item);
				// update the main map (key, LinkedList that contains the new value)
				_Qmap.put(key, lstValues);		
			}
			return true;
		} catch(RuntimeException x){
			System.out.println("Failed put in the Q. (key:"+ key + " value:" + item + ")" + x.getMessage());
			return false;	
		}

		catch (Exception e) {
			Logger.ERROR("Failed put in the Q. (key:"+ key + " value:" + item + ")" + e.getMessage(),e);
			System.out.println("Failed put in the Q. (key:"+ key + " value:" + item + ")" + e.getMessage());
			return false;
		}
	}

	
	/**
	 * check if the key exist in the map.
	 * @param key
	 * @return : boolean 
	 */
	public boolean containsKey(Object key) {
		try{
			return _Qmap.containsKey(key);
		}
		catch(RuntimeException x){
			return false;
		}
	}

	
	/**
	 * get the keys in the map.
	 * @return : Set
	 */
	public Set keySet() {
		// TreeMap's keySet is a view: removing through it removes entries.
		return _Qmap.keySet();
	}

	/**
	 * remove the given key and all its values.
	 * @param key
	 * @return :  boolean 
	 * @throws NoSuchElementException
	 */
	public boolean removeKey(Object key) throws NoSuchElementException {
		try{
			if(!_Qmap.containsKey(key))
				throw new NoSuchElementException("Invalid key of SortedQ");
		}
		catch(RuntimeException x){
			throw new NoSuchElementException("Invalid key of SortedQ");
		}
		// clear LinkedList
		((LinkedList)_Qmap.get(key)).clear();
	
		try{
			// remove from main treeMap
			_Qmap.remove(key);
			return true;
		}
		catch(RuntimeException x){
			return false;
		}
	}

	/**
	 * remove a specific value from given key.
	 * @param key
	 * @param item : Object
	 * @return : boolean (if the operation success)
	 * @throws NoSuchElementException
	 */
	public boolean removeValue(Object key, Object item)  throws NoSuchElementException{
		try{
			if(!_Qmap.containsKey(key))
				throw new NoSuchElementException("Invalid key of SortedQ");
		}
		catch(RuntimeException x){
			throw new NoSuchElementException("Invalid key of SortedQ");
		}
			
		// Removes the first equal item. A key whose list becomes empty is removed, so size()
		// counts only keys with values.
		LinkedList lstValues = (LinkedList)_Qmap.get(key);
		// value do not exist in the list
		if(! lstValues.contains(item))
			throw new NoSuchElementException("Invalid value of key in SortedQ");

		// value exists in the list
		// remove the value from the list
		if (!lstValues.remove(item))
			return false;
		
		// check size after removed the Value
		if(lstValues.size()==0){ // list is empty
			// remove the key from the map
			try{
				_Qmap.remove(key);
				return true;
			}
			catch(RuntimeException x){
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * remove given value
	 * @param item
	 * @return : boolean (if the operation success)
	 */
	public boolean removeValue(Object item){
		Set keys = keySet();
		Iterator it = keys.iterator();
		while(it.hasNext()){
			try {
				// Returning right after a success matters. That call may remove the key, and
				// advancing the iterator afterwards would throw ConcurrentModificationException.
				// Keys without the item log a warning each.
				if (removeValue(it.next(), item))
					return true;
			} catch (NoSuchElementException e) {
				Logger.WARNING(e.getMessage(),e);		
			} 
		}
		return false;
	}


	/**
	 * check if the map is empty (no keys & no values).
	 * @param none 
	 * @return : boolean
	 */
	public boolean isEmpty(){
		return (_Qmap.size()==0);
	}

	/**
	 * returns number of keys in the map
	 * @param none
	 * @return : int
	 */
	public int size(){
		// Counts keys, not values.
		return _Qmap.size();
	}

	/**
	 * returns number of values for given key
	 * @param key : object
	 * @return : int
	 */
	public int keySize(Object key) throws RuntimeException{
		LinkedList lstValues;
		try{
			if (!_Qmap.containsKey(key))
				return 0;
		}catch(RuntimeException x){
			throw new RuntimeException();
		} 

		lstValues = (LinkedList)_Qmap.get(key);		
		return lstValues.size();
	}


	/**
	 * clear all keys and their values 
	 * @param none
	 * @return void
	 */
	public void clear(){
		_Qmap.clear();
	}

	/**
	 * returns the first key in the map (smallest key).
	 * @param none
	 * @return : Object
	 */
	public Object firstKey() throws NoSuchElementException{
		try{
			return _Qmap.firstKey();
		} catch(NoSuchElementException x){
			throw new NoSuchElementException("Empty sortedQ");
		}	  		
	}

	/**
	 * returns the last key in the map (biggest key).
	 * @param none
	 * @return : Object
	 */
	public Object lastKey() throws NoSuchElementException{
		try{
			return _Qmap.lastKey();
			} catch(NoSuchElementException x){
				throw new NoSuchElementException("Empty sortedQ");
			}	  		
	}
	
	protected TreeMap getQmap() {
		return _Qmap;
	}
	
	/**
	 * Copies all of the mappings from the specified map to this map.   
	 * @param oldQ another sortedQ
	 * @return boolean : true if the sortedQ was added successfully, false otherwise
	 */
	
	public boolean putAll(SortedQ oldQ) {
		
		// Keys of oldQ must be Date. A ClassCastException returns false, possibly after some keys
		// were already merged. Lists are copied, but the items are shared.
		try{
			Set set = oldQ.keySet();
			Iterator key = set.iterator();
			while(key.hasNext())
			{
				Date time = (Date) key.next();
				LinkedList list = oldQ.get(time);
				
				Object obj = _Qmap.get(time);
				if (obj == null) 
				{
					LinkedList myList = new LinkedList();
					myList.addAll(list);						
					_Qmap.put((Object)time,myList);
				} else {						
					LinkedList myList = (LinkedList)obj;
					myList.addAll(list);
				}
			}	
		} catch(RuntimeException rx){
			System.out.println(rx.getMessage());
			return false;
		}
		return true;
	}

}
