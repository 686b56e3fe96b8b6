/*
 * Returns the screen density from the context's resources, the scale factor between dp and pixels.
 */
package com.miritra.app.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
	/**
	 * 得到当前屏幕的密度
	 * 
	 * @param cxt
	 * @return
	 */
	public static float getDisplayMetrics(Context cxt) {
		DisplayMetrics dm = cxt.getResources().getDisplayMetrics();
		return dm.density;
	}

}
