package com.miritra.app.util;

public class ValidateUtils {
	/**
	 * 手机号：11位数字，以1开头
	 */
	public static boolean Mobile(String str) {
		return str != null && str.matches("1\\d{10}");
	}

	/**
	 * 非负整数：只含数字，且能放进 int
	 */
	public static boolean Integer(String str) {
		return str != null && str.matches("\\d{1,9}");
	}
}
