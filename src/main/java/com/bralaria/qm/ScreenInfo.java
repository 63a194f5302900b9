/*
 * Reads the default display's metrics and the resource configuration once, in the constructor, and
 * returns the density in dpi and the screen-layout size class. The values do not follow later
 * configuration changes.
 */
package com.bralaria.qm;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenInfo 
{
	private Context context;
	private DisplayMetrics metrics;
	private Configuration configuration;
	
	public ScreenInfo(Context theContext)
	{
		this.context=theContext;
		this.metrics=new DisplayMetrics();
		WindowManager windowManager =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(this.metrics);
		this.configuration = context.getResources().getConfiguration();
	}
	
	public int getScreenDensity()
	{
		return this.metrics.densityDpi;
	}
	
	public int getScreenLayoutSize()
	{
		// Masking keeps only the size bits, so the result is one of Configuration's
		// SCREENLAYOUT_SIZE_ constants, such as SCREENLAYOUT_SIZE_NORMAL.
		return (this.configuration.screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK)  ;
	}
	
}
