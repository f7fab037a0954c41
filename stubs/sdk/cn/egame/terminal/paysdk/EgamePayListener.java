/* Stand-in for the AiYouXi billing SDK's result listener: the callbacks TDActivity implements. */
package cn.egame.terminal.paysdk;

import java.util.Map;

public interface EgamePayListener {
	void payCancel(Map arg0);

	void payFailed(Map arg0, int arg1);

	void paySuccess(Map arg0);
}
