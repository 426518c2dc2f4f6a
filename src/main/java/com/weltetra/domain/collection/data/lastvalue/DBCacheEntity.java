package com.weltetra.domain.collection.data.lastvalue;

/** 
 * Object type cache table entity data object.
 */
class DBCacheEntity {
    
    // Parameters
    //    current process object ID (if UNDEFINED - -1)
    private int			_objID = -1;
    //	  current position of current process object in LV__: file (if UNDEFINED - 0)
    private long		_objPos = 0;
    //    position of first instance of process object in LV__: file
    //(if UNDEFINED - null)
    private	LVPointer	_firstInstPtr = null;
    //	  last instance offset in the file
    private LVPointer	_prevInstPtr = null;
    //    LVInstance object - last instance
    private LVInstance	_prevInst = null;
    //    last Data Base instance session end time  
    private long		_lastSessionTime = -1L;
    
    //Constructors
    private DBCacheEntity(){}
    
    /**
     * Both pointers start at the first instance and are held in new LVPointer objects, not the
     * caller's.
     */
    protected DBCacheEntity(int objID, long objOffset, short numOfProp, LVPointer firstInst) {
        
        _objID = objID;
        _objPos = objOffset;
        _firstInstPtr = new LVPointer(firstInst);
        _prevInstPtr = new LVPointer(firstInst);
    }
    
    protected DBCacheEntity(int objID, long objOffset, short numOfProp, LVPointer firstInst, LVInstance inst) {
        
        _objID = objID;
        _objPos = objOffset;
        _firstInstPtr = new LVPointer(firstInst);
        _prevInstPtr = new LVPointer(firstInst);
        // Without an instance, _prevInst stays null and _lastSessionTime stays -1.
        if(inst!=null){
            _prevInst = new LVInstance(inst);
            _lastSessionTime = inst.getTimeStamp();
        }
    }
    
    //      get current process object ID.
    protected int get_objID () {
        return _objID;
    }
    
    //      get current position of current process object in LV__: file.
    protected long get_objPosition() {
        return _objPos;
    }
    
    //      get position of first instance of process object in LV__: file.
    protected LVPointer get_firstInstPtr() {
        return _firstInstPtr;
    }   
    
    //      get last instance offset in the file.
    protected LVPointer get_prevInstPtr() {
        return _prevInstPtr;
    }
    
    /**
     * Updates the pointer to the previous HISTORY instance in the cache. 
     * @param new_prevInst A Pointer to the instance in the DB file.
     */
    protected void set_prevInstPtr (LVPointer new_prevInst){
        // null clears the pointer. Otherwise a new LVPointer built from the argument is stored.
        if(new_prevInst!=null){
            _prevInstPtr = new LVPointer(new_prevInst);
        }else{
            _prevInstPtr = null;
        }
    }   
    
    /**
	 * Get the previous HISTORY instance from the cache.
	 * <br>
	 * Returns null if no previous instance was set.
	 */
    protected LVInstance get_prevInst(){
        
        return _prevInst;
    }
    
    /**
     * Updates the previous instance of the HISTORY DB buffer of the
     * Object. 
     * 
     * @param new_prevInst Previous instance to be set.
     */
    protected void set_prevInst(LVInstance new_prevInst){
        
        // Stored as a new LVInstance built from the argument, not the caller's object.
        _prevInst = new LVInstance(new_prevInst);
    }
    
    /**
     * Get last session time of the HISTORY DB buffer for the Object. 
     * 
     * @return long the time of the last session in the DB buffer.
     */
    protected long get_lastSessionTime(){
        return _lastSessionTime;
    }
    
    /**
     * Set last session time for the HISTORY DB buffer for the Object. 
     * 
     * @param new_lastSessionTime the time of last session in the DB to be set.
     * 
     */
    protected void set_lastSessionTime(long new_lastSessionTime){
        // DBCache sets -1 here for event entries, the same value an entity built without an
        // instance starts with.
        _lastSessionTime = new_lastSessionTime;   
    }
        
}
