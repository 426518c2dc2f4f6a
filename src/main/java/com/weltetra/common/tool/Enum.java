package com.weltetra.common.tool;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps a list of objects to their indexes and back.
 */
public class Enum
{
    protected static int _intValue = 0;
    private int _startingIndex=0;
    protected Hashtable _htOfValues=null;
    protected Object[] _valuesArray=null;
    private int _size;
    
public Enum()
{
    super();
}
    public Enum(Object[] i_array)
    {
        this();
        setObjects(i_array);
    }


    public Enum(Object[] i_array, int i_startingIndex)
    throws Exception
    {
        this(i_startingIndex);
        setObjects(i_array);
    }

private Enum(int i_startingIndex)
throws Exception
{
    super();
    if(i_startingIndex<0)
    {
        throw new Exception("Starting Index must be a natural number");
    }
    _startingIndex=i_startingIndex;
}
public Enum(Vector i_vector)
{
    this();
    setVector(i_vector);
}

    public Enum (Vector i_vector, int i_startingIndex)
    throws Exception
    {
        this(i_startingIndex);
        setVector(i_vector);
    }

/**
 * Returns the object at the given index, offset by the starting index.
 * @return java.lang.Object
 * @param i_index int
 */
public Object getObject(int i_index)
{
    return _valuesArray[i_index - _startingIndex];
}

/**
 * Returns the position of the given object in the values array, offset by the starting index.
 * @return int
 * @param i_object java.lang.Object
 */
public int getValue(Object i_object)
{
    if (_htOfValues==null)
    {
        _htOfValues = new Hashtable(_size);
        int index = 0;
        while (index<_valuesArray.length)
        {
            _htOfValues.put(_valuesArray[index],new Integer(index));
            index++;
        }
    }
    
    Integer Int = (Integer)_htOfValues.get(i_object);
    return Int.intValue() + _startingIndex;
}

public void setObjects(Object[] i_array)
{
    _size = i_array.length;
    _valuesArray = i_array;
}
public void setVector(Vector i_vector)
{
    _size = i_vector.size();
    _valuesArray = new Object[_size];
    int index = 0;
    while (index<_size)
    {
        _valuesArray[index] = i_vector.elementAt(index);
        index++;
    }
}
}
