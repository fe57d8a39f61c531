package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (outside code that talks to the device's location
 * service): the service modes the code names.
 */
public enum LocServiceMode {
    Immediat, Background
}
