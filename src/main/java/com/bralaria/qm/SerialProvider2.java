package com.bralaria.qm;

public class SerialProvider2 {

	public String getSerial() {
		return "000000000000000";

	}
}
