/*
 * Stand-in for the YiJie sign-in helper: nobody is signed in (user id 0) until a test's own call to
 * setTestUserId sets one.
 */
package com.snowfish.android.ahelper;

import android.content.Context;

public class APaymentUnity {
	private static long s_UserId = 0;

	/** For tests only. */
	public static void setTestUserId(long userId) {
		s_UserId = userId;
	}

	public static long getUserId(Context context) {
		return s_UserId;
	}
}
