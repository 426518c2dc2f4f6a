package com.weltetra.common.tool;

/**
 * A wall-clock stopwatch that prints to stdout. Its fields are unsynchronized, so each instance
 * belongs to one thread.
 */
public class PerformanceClass
{
  private static final String c_DELTA = " Delta in ";

  /**
   * Before init() this is 0, so the first delta equals the current epoch millis.
   */
  private long _lastTimeValue = 0;
  private long deltaInMili = 0L;
  private long currentTime = 0L;
  private String preFixString = "";
  private long sumDelta = 0l;

  public PerformanceClass()
  {
  }

  /**
   * initiate class with current values, delta computation is measured by the time differenece from
   * this point.
   */
  public void init()
  {
    currentTime = System.currentTimeMillis();
    _lastTimeValue = currentTime;
    sumDelta = 0l;
    deltaInMili = 0l;

  }

  public long getSum()
  {
    return sumDelta;
  }

  /**
   * initiate last values to current values but do not reset sums.
   */
  public void initCurrent()
  {
    currentTime = System.currentTimeMillis();
    _lastTimeValue = currentTime;
    deltaInMili = 0l;
  }

  /**
   * compute and update delta sum
   */
  public void uds()
  {
    // Adds to the sum without moving _lastTimeValue, so repeated calls add overlapping intervals
    // measured from the same start.
    currentTime = System.currentTimeMillis();
    deltaInMili = (currentTime - _lastTimeValue);
    sumDelta += deltaInMili;
  }

  /**
   * print the sum of deltas
   */
  public void pDeltaSum()
  {
    System.out.println("Total sum of Deltas:" + String.valueOf(sumDelta));
  }

  public void pa()
  {
    currentTime = System.currentTimeMillis();
    deltaInMili = (currentTime - _lastTimeValue);
    // Seconds use integer division, so 1999 ms prints 1.
    System.out.println(preFixString + c_DELTA + "miliseconds=" + String.valueOf(deltaInMili) +
                       c_DELTA + "seconds=" + String.valueOf(deltaInMili / 1000));
    _lastTimeValue = currentTime;
  }

  public void pad(String str)
  {
    pa(str);
    sumDelta += deltaInMili;
  }

  public void pd()
  {
    p();
    sumDelta += deltaInMili;
  }

  public void pa(String str)
  {
    // The prefix is kept for later pa() calls.
    preFixString = str;
    pa();
  }

  public void p()
  {
    currentTime = System.currentTimeMillis();
    deltaInMili = (currentTime - _lastTimeValue);
    System.out.println(deltaInMili);
    _lastTimeValue = currentTime;
  }
}
