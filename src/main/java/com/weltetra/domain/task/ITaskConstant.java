package com.weltetra.domain.task;

/**
 * Marker shared by the task classes; states (4 waiting for approval, 5 scheduled, 6 executed,
 * 7 finished) and task types are written as literals where they are used.
 */
public interface ITaskConstant
{
}
