/*
 * Stand-in for the AiYouXi billing SDK's EgamePay: only the members TDActivity calls. It takes no
 * payment: pay answers unpaid (payFailed) unless a test's own call to setTestResult says otherwise.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class EgamePay {
	private static final String TAG = "EgamePay";

	private static String s_TestResult = null;

	/** For tests only: "success" or "cancel" for the next payments, null for unpaid. */
	public static void setTestResult(String result) {
		s_TestResult = result;
	}

	public static void init(Activity activity) {
		Log.i(TAG, "init " + activity.getPackageName());
	}

	public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
		Log.i(TAG, "pay " + params.get("toolsAlias") + " " + params.get("priority"));
		if ("success".equals(s_TestResult)) {
			listener.paySuccess(params);
		} else if ("cancel".equals(s_TestResult)) {
			listener.payCancel(params);
		} else {
			listener.payFailed(params, -1);
		}
	}

	public static void moreGame(Activity activity) {
		Log.i(TAG, "moreGame " + activity.getPackageName());
	}
}
