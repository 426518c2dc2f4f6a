package com.weltetra.domain.collection.collector.scriptapi;

/**
 * Marks the telnet and TL1 collectors; the scripts reach their methods by name (ApiInvoke).
 */
public interface ITelnetCollectorScript extends ICollectorScript
{
}
