package com.weltetra.remoteaccessbackup;

public interface Terminatable 
{
    public void terminate();
}
