/*
 * getSerial returns the same constant string on every call, whatever the device.
 */
package com.bralaria.qm;

public class SerialProvider {
    public String getSerial(){
        return "000000000000000";
    }
}
