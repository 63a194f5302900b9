package com.bralaria.qm;

public class SerialProvider2 {

	public String getSerial() {
		String serial = "000000000000000";
		return serial;

	}
}
