package com.cyratia.share.system;

public class MyThread extends Thread
{
    /** Sleeps ms milliseconds; an interrupt only ends the sleep early, so run() needs no try. */
    public void sleep(int ms)
    {
        // Thread.sleep clears the interrupt flag when it throws, so callers can't see the
        // interrupt afterwards.
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }
}
