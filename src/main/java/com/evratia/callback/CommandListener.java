/*
 * Callback that receives a numeric command id with an untyped parameter.
 */
package com.evratia.callback;

public interface CommandListener {
    void onCommand(int id, Object param);
}
