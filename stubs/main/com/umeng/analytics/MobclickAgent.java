// Stand-in for the Umeng analytics SDK, which no registry serves. Analytics is an outside
// service and is not rebuilt here: this only lets the app's call compile and does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}
}
