package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask, which no registry serves. Billing is not rebuilt: pay
 * answers "not paid" every time, in the SDK's result format, so the app shows its failure toast,
 * still asks the server to verify, and the order stays unpaid. Nothing here can make it answer
 * paid.
 */
public class PayTask {
	private static final String UNPAID = "resultStatus={6001};memo={用户未支付};result={}";

	public PayTask(Activity activity) {
	}

	/** Called off the main thread by the booking screens; returns at once. */
	public String pay(String orderInfo, boolean showLoading) {
		return UNPAID;
	}
}
