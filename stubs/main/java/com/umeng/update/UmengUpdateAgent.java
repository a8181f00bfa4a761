// Stand-in for the Umeng app-update service, which is not served and is not rebuilt here:
// it never offers an update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	/**
	 * The body is empty here, so no check is made, while the Umeng SDK call asks its server for a
	 * newer version.
	 */
	public static void update(Context context) {
	}
}
