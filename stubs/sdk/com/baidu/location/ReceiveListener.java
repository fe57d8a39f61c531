package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK: told the location service's answer as its JSON text.
 */
public interface ReceiveListener {
    void onReceive(String response);
}
