/* Stand-in for the YiJie billing SDK's result listener: the callbacks TDActivity implements. */
package com.snowfish.cn.ganga.offline.helper;

public interface SFIPayResultListener {
	void onCanceled(String arg0);

	void onFailed(String arg0);

	void onSuccess(String arg0);
}
