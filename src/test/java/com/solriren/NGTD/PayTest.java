/*
 * Drives the activity's private payment methods, its YiJie user-id method and its more-games call
 * against SDK classes whose static test switches decide each answer. The checks read the
 * Robolectric log: the SDK's tag shows what it was asked, and the "NG" tag shows which listener
 * callback the activity reported. Every test launches a new activity. Because the switches are
 * static, they are reset after each test to unpaid, no result and user id 0, so one test cannot
 * leak into the next.
 */
package com.solriren.NGTD;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import cn.egame.terminal.paysdk.EgamePay;

import com.snowfish.android.ahelper.APaymentUnity;
import com.snowfish.cn.ganga.offline.helper.SFCommonSDKInterface;

/** Jobs 8 to 11: the engine's payment, user id and more-games calls, through the SDK stand-ins. */
public class PayTest extends GameTest {
	private TDActivity activity;

	@Before
	public void start() throws Exception {
		activity = launch().get();
	}

	@After
	public void unpaid() {
		SFCommonSDKInterface.setTestPaid(false);
		EgamePay.setTestResult(null);
		APaymentUnity.setTestUserId(0);
	}

	/** Calls a private pay method as the engine does through JNI, then runs the handler. */
	private void pay(String method, int amount, int goodsIndex, String productId) throws Exception {
		// The twelve parameters are, in order: two ints, four Strings, an int, then five Strings.
		// A mismatch throws NoSuchMethodException.
		Method pay = TDActivity.class.getDeclaredMethod(method, int.class, int.class, String.class, String.class,
				String.class, String.class, int.class, String.class, String.class, String.class, String.class,
				String.class);
		pay.setAccessible(true);
		// Every pay method is expected to return 0 at once. The result arrives later through the
		// listener.
		assertEquals(0, pay.invoke(activity, 1, amount, "NGTD", "order7", "player", "42", goodsIndex, "goods",
				productId, "", "", ""));
		// Idling runs whatever the pay call posted to the main looper, so the callback's log
		// exists before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Takes the newest entry. It throws if the tag has logged nothing.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void yiJiePaysUpTo2000AndRechargesAboveIt() throws Exception {
		// At 2000 the SDK's pay is used with goods index minus one: index 3 gives "pay 2". Above
		// 2000, recharge is used: 2001 with index 5 gives "recharge 2001 4 order7".
		pay("javaYiJiePay", 2000, 3, "WeekCard");
		assertEquals("pay 2", lastLog("SFCommonSDK"));
		assertEquals("onFailed", lastLog("NG"));

		SFCommonSDKInterface.setTestPaid(true);
		pay("javaYiJiePay", 2001, 5, "BigDiamond");
		assertEquals("recharge 2001 4 order7", lastLog("SFCommonSDK"));
		assertEquals("onSuccess", lastLog("NG"));
	}

	@Test
	public void aiYouXiPaysToolAliasBySmsAndReportsEachOutcome() throws Exception {
		// Goods index 3 is expected to reach the SDK as alias TOOL8 with priority sms. With no
		// result set, the SDK calls payFailed with code -1.
		pay("javaAiYouXiPay", 600, 3, "WeekCard");
		assertEquals("pay TOOL8 sms", lastLog("EgamePay"));
		assertEquals("onFailed:-1", lastLog("NG"));

		EgamePay.setTestResult("success");
		pay("javaAiYouXiPay", 600, 3, "WeekCard");
		assertEquals("onSuccess", lastLog("NG"));

		EgamePay.setTestResult("cancel");
		pay("javaAiYouXiPay", 600, 3, "WeekCard");
		assertEquals("onCanceled", lastLog("NG"));
	}

	@Test
	public void payFlowsLogEachGoodsName() throws Exception {
		String[] goods = { "MonthCard", "WeekCard", "SmallDiamond", "MidDiamond", "BigDiamond", "HugeDiamond" };
		int[] names = { R.string.MonthCard, R.string.WeekCard, R.string.SmallDiamond, R.string.MidDiamond,
				R.string.BigDiamond, R.string.HugeDiamond };
		// Goods index runs from 1 to 6, matching the order of goods and names.
		for (int i = 0; i < goods.length; i++) {
			pay("javaYiJiePay", 600, i + 1, goods[i]);
			// Each pay adds exactly two "NG" entries, the goods-name line and then the outcome, so
			// call i's name line sits at 2*i. For example, i = 0 gives "javaYiJiePay:0-" followed
			// by the MonthCard string.
			assertEquals("javaYiJiePay:" + i + "-" + activity.getString(names[i]),
					ShadowLog.getLogsForTag("NG").get(2 * i).msg);
		}
	}

	@Test
	public void yiJieUserIdAndMoreGamesReachTheSdk() throws Exception {
		Method userId = TDActivity.class.getDeclaredMethod("javaYiJieGetUserId");
		userId.setAccessible(true);
		// The SDK's long user id is expected back as an int, 0 while nobody is signed in.
		assertEquals(0, userId.invoke(activity));
		APaymentUnity.setTestUserId(12345);
		assertEquals(12345, userId.invoke(activity));

		activity.javaMoreGame();
		// More-games reaches the SDK with the activity's package name.
		assertEquals("moreGame com.solriren.NGTD", lastLog("EgamePay"));
	}
}
