/*
 * Base Runnable that calls doWork repeatedly until another thread calls close. It also keeps a
 * countdown that subclasses can reset, decrement and test for zero.
 */
package com.evratia.util;

import android.util.Log;

public abstract class LoopThread implements Runnable {
    private int resetValue = 7;
    
    private volatile boolean closed = false;
    
    /**
     * Starts at 7; a new setResetValue takes effect only at the next reset.
     */
    private int remaining = resetValue;
    
    private String name;
    
    public LoopThread(String name){
        this.name = name;
    }

    public void reset() {
        this.remaining = resetValue;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isFinished() {
        return remaining == 0;
    }

    public void setResetValue(int resetValue) {
        this.resetValue = resetValue;
    }

    public void decrement() {
        // Stops at zero, so isFinished stays true until reset.
        if (remaining > 0) {
            remaining--;
        }
    }
    
    public void close(){
        closed = true;
        Log.i("SimpleThread--3", "name:" + name + " isClose:" + closed );
    }

    @Override
    public void run() {
        // Being volatile, a close from another thread is seen, but the loop exits only after the
        // current doWork returns.
        while( !this.closed ){
            Log.i("SimpleThread--1", "name:" + name + " isClose:" + closed );
            doWork();
            Log.i("SimpleThread--2", "name:" + name + " isClose:" + closed );
        }
    }
    
    abstract public void doWork();
}
