package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.logger.Logger;

import java.util.Hashtable;

/**
 * Cache of object index entities, keyed by cache ID.
 */

class DBCache {
    // Parameters.
    //      cache table container object
    private Hashtable<Long, DBCacheEntity> _cacheTable = null;
    
	//*************    Constructors   *******************************
	protected DBCache(int size){
	    // Only an initial capacity, not a limit. The table grows as needed and nothing here evicts
	    // entries.
	    _cacheTable = new Hashtable<Long, DBCacheEntity>(size);
	} 

	//*************    Protected Methods  ***************************
	//      add given index file entity to cache.
	protected void add(long cacheID, LVIndexFileEntity ife) {
	    // -2 shows in the log message when the failure happened before the object ID was read.
	    int 			objID = -2;
		try{
			objID = ife.get_objID();
			short 			numOfProp = ife.get_numOfProps();
			long			objOffset = ife.get_objOffset();
			LVPointer		first = ife.get_firstInst();
			DBCacheEntity	cEntity = new DBCacheEntity(objID, objOffset, numOfProp, first);
			Long key=new Long(cacheID);
			// put replaces any entry already stored under this cache ID.
			_cacheTable.put(key,cEntity);
		}catch(Exception ex){
			Logger.ERROR("Failed to builed cache entity for object ID="+objID+"; cache ID="+cacheID+".",ex);
		}
	}

	//      add given instance object to cache.
	protected void add(long cacheID, LVIndexFileEntity ife, LVInstance inst) {
	    int 			objID = -2;
		try{
			// instantiation of cache entity, 
			//    creation of Long object by given cache time and
			//    put entity object to cache by cache time id key.
			objID = ife.get_objID();
			short 			numOfProp = ife.get_numOfProps();
			long			objOffset = ife.get_objOffset();
			LVPointer		first = ife.get_firstInst();
			DBCacheEntity	cEntity = null;
			// Only event instances are kept with the entity. Their session time is then set to -1,
			// overriding the time stamp the constructor copied from the instance.
			if(inst.is_bEvent()){
				cEntity = new DBCacheEntity(objID, objOffset,numOfProp,first,inst);
				cEntity.set_lastSessionTime(-1);
			}else
				cEntity = new DBCacheEntity(objID,objOffset,numOfProp,first);
			
			Long key=new Long(cacheID);
			_cacheTable.put(key,cEntity);
		}catch(Exception ex){
			Logger.ERROR("Failed to builed cache entity for object ID="+objID+"; cache ID="+cacheID+".",ex);
		}
	}
	
	// get cache entity by cache index.
    private DBCacheEntity get(long cacheID){
        
        DBCacheEntity 	dbce = null;
        Object			oEntity = null;
        
        //     look up entity object by cache time id key
        try{
            Long 			key = new Long(cacheID);
            oEntity  = _cacheTable.get( key);
            
        }catch (Exception e) {
            Logger.WARNING("error in DBCacheEntity " + e.getMessage(),e);
        }
        
        // Null when no entry exists for this cache ID.
        if (oEntity != null){
            dbce=(DBCacheEntity)oEntity;
        }
        
        return dbce;
    }
	
      // method to search first instance position of object in LV Entity file .
      protected LVPointer getFirstInstPos(long i_cacheID, DBIndex i_dbIndex){
          
          // When there is no entry, or it belongs to another object, a freshly constructed
          // LVPointer is returned, never null.
          LVPointer 		firstPos = new LVPointer(); 
          DBCacheEntity 	ce = get(i_cacheID);
          
          if(ce!=null){
              if(ce.get_objID()==i_dbIndex.get_objID()){
                  firstPos = ce.get_firstInstPtr();
              }
              else{
                  // An entry under this ID for a different object is dropped.
                  remove(i_cacheID);
              }
          }
          return firstPos;
      }
    
      // method to search next instance position of object in LV Entity file .
      protected LVPointer getInstPos(long i_cacheID, DBIndex i_dbIndex){
          
          LVPointer 		nextPos = new LVPointer(); 
          DBCacheEntity 	ce = get(i_cacheID);
          
          if(ce!=null){
              if(ce.get_objID()==i_dbIndex.get_objID()){
                  // The next position comes from the last-instance pointer that update() advances.
                  nextPos = ce.get_prevInstPtr();
              }
              else{
                  remove(i_cacheID);
              }
          }
          
          return nextPos;
      }
      
	// remove cache table entity by cache index.
	protected void remove(long cacheID) {
	    
	    try {
	        Long key = new Long(cacheID);
	        _cacheTable.remove(key);    
	    }catch (Exception e) {
            Logger.ERROR("Error in remove "+e.getMessage(),e);
        }
	}
	
	//  update last instance offset of a defined entity cache.
    protected void update(long cacheID, LVPointer curPos) {
        
        DBCacheEntity ce = get(cacheID);
        
        if(ce!=null){
            // Missing entries are ignored, not created.
            ce.set_prevInstPtr(curPos);
        }
    }
    
	// clear cache.
    protected void clear() {
        
        _cacheTable.clear();
    }
    
    //      add given instance object to cache.
    protected void add(long cacheID, LVInstance inst) {
        int 			objID = -2;
        
        try{
            // instantiation of cache entity, 
            //    creation of Long object by given cache time and
            //    put entity object to cache by cache time id key.
            objID = inst.get_dbIndex().get_objID();
            short 			numOfProp = (short)inst.get_propsList().size();
            // -1: no object offset is known when the entity is built from an instance alone.
            long			objOffset = -1;
            LVPointer		first = inst.get_instPos();
            DBCacheEntity	cEntity = null;
            // The instance's own position serves as the first-instance pointer. The property count
            // is narrowed to short.
            cEntity = new DBCacheEntity(objID, objOffset, numOfProp, first,inst);
            Long key=new Long(cacheID);
            _cacheTable.put(key, cEntity);
        }catch(Exception ex){
            Logger.ERROR("Failed to builed cache entity for object ID="+objID+"; cache ID="+cacheID+".",ex);
        }
    }
    
    /**
     * Unlike the overload below, this does no object ID check.
     */
    protected LVInstance getInst(long i_cacheID){
        
        LVInstance 		inst = null;  
        DBCacheEntity 	ce = null;
        
        ce = get(i_cacheID);
        if(ce!=null){
            inst = ce.get_prevInst();
        }
        
        return inst;
    }
   
    protected LVInstance getInst(long i_cacheID, DBIndex i_dbIndex){
        
        LVInstance 		inst = null; 
        DBCacheEntity 	ce = null;
        
        ce=get(i_cacheID);
        if(ce!=null){
            if(ce.get_objID()==i_dbIndex.get_objID()){
                inst = ce.get_prevInst();
            }
            else{
                remove(i_cacheID);
            }
        }
        return inst;
    }
    //      get last session time cache table entity by cache index.
    protected long getLastSessionTime(long cacheID){

        long lastTime = 0L;
        
        DBCacheEntity ce =  get(cacheID);
        if(ce!=null){
            lastTime = ce.get_lastSessionTime();
            
        }else{
            // Long.MIN_VALUE tells a missing entry apart from the -1 stored for event entries.
            lastTime = Long.MIN_VALUE; // no cache entry
        }
        return lastTime;
    }
    
    protected void updateInst(long cacheID, LVInstance inst) { 
        
        DBCacheEntity ce =  get(cacheID);
        
        if(ce!=null){
            // Ignored when no entry exists.
            ce.set_prevInst(inst);
        }
    }
}
