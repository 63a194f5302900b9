package com.bralaria.qm;

public class Miauh {
    public String getSerial(){
        return "000000000000000";
    }
}
