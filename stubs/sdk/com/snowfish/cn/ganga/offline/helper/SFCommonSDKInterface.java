/*
 * Stand-in for the YiJie billing SDK: only the members TDActivity calls. It takes no payment: pay and
 * recharge answer unpaid (onFailed) unless a test's own call to setTestPaid says otherwise.
 */
package com.snowfish.cn.ganga.offline.helper;

import android.app.Activity;
import android.util.Log;

public class SFCommonSDKInterface {
	private static final String TAG = "SFCommonSDK";

	private static boolean s_TestPaid = false;

	/** For tests only. */
	public static void setTestPaid(boolean paid) {
		s_TestPaid = paid;
	}

	public static void onInit(Activity activity) {
		Log.i(TAG, "onInit " + activity.getPackageName());
	}

	public static void pay(Activity activity, String productId, SFIPayResultListener listener) {
		Log.i(TAG, "pay " + productId);
		answer(productId, listener);
	}

	public static void recharge(Activity activity, int amount, String productId, String orderId,
			SFIPayResultListener listener) {
		Log.i(TAG, "recharge " + amount + " " + productId + " " + orderId);
		answer(productId, listener);
	}

	private static void answer(String productId, SFIPayResultListener listener) {
		if (s_TestPaid) {
			listener.onSuccess(productId);
		} else {
			listener.onFailed(productId);
		}
	}
}
