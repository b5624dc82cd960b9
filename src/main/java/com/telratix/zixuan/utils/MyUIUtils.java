/*
 * Converts dp values to pixels using the current screen density.
 */
package com.telratix.zixuan.utils;

import android.content.Context;

public class MyUIUtils {
	// dp转像素
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds the value: 15 dp at density 1.5 gives 22.5 + 0.5 =
		// 23 px.
		return (int) (dpValue * scale + 0.5f);
	}
}
