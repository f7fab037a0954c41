/* Stand-in for the 7723 store channel's helper: shows the channel's toast at start. */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class _7723 {
	public static void toast(Context context) {
		Log.i("7723", "toast 7723");
		Toast.makeText(context, "7723", Toast.LENGTH_SHORT).show();
	}
}
