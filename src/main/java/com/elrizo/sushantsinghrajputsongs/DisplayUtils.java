/*
 * Two static helpers that read a Context's resources: the current orientation, and the display's
 * shorter pixel side, which doesn't change when the device turns.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Orientation and width of the display, for laying out the song grid.
 */
public class DisplayUtils
{
	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The width the display has in portrait, its shorter side.
	 */
	public static int getReferenceWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: a 1080 by 1920 display gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
