/*
 * Stores one call on the shared BleBaseLib instance, a method name with an optional byte buffer,
 * and later performs it through reflection. A setter must run before execute, which reads the
 * stored name and length. All state sits in fields of one public static instance, so the last
 * setter call wins.
 */
package com.evratia.util;

import android.util.Log;

import com.evratia.blebase.BleBaseLib;

import java.lang.reflect.InvocationTargetException;

public class CommandExecutor {
    private static final String TAG = "com.evratia.a.a";
    
    private BleBaseLib bleLib = BleBaseLib.getInstance();
    
    private String methodName;
    
    private byte[] data;
    
    private int dataLength;
    
    public static CommandExecutor INSTANCE = new CommandExecutor();
    
    public void setMethodName(String methodName) {
        Log.d(TAG, "[setMethodName]method:" + methodName);
        this.methodName = methodName;
        // Clearing the length makes execute pick the no-argument overload.
        data = null;
        dataLength = 0;
    }
    
    public void setMethodAndData(String methodName, byte[] data, int length){
        Log.d(TAG, "[setMethodAndData]method:" + methodName + " len:" + length);
        this.methodName = methodName;
        dataLength = length;
        // Copies the first length bytes, so later changes to the caller's array do not affect the
        // call; a length above data.length throws ArrayIndexOutOfBoundsException.
        this.data = new byte[length];
        for( int i = 0; i < length; i ++ ){
            this.data[i] = data[i];
        }
    }
    
    // Invokes the stored BleBaseLib method by name, with the data buffer when one is set
    public void execute() {
        // A length of zero passed to setMethodAndData also takes the no-argument branch.
        if( dataLength > 0 ){
            try {
                Log.i(TAG, "[execCmd][1]method:" + methodName + " len:" + dataLength );
                // Needs a public method taking exactly (byte[], int); the three caught failures
                // are printed, not rethrown.
                BleBaseLib.class.getMethod(methodName, byte[].class, int.class).invoke(bleLib, data, dataLength );
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }else {
            try {
                Log.i(TAG, "[execCmd][2]method:" + methodName );
                BleBaseLib.class.getMethod(methodName).invoke(bleLib);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }
    
}
