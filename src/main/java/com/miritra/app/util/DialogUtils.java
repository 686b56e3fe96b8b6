/*
 * Shows a short toast with the given message in the given context.
 */
package com.miritra.app.util;

import android.content.Context;
import android.widget.Toast;

public class DialogUtils {
	public static void toast(Context context,String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
