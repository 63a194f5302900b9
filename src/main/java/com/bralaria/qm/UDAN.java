package com.bralaria.qm;

import android.view.View;

/**
 * Implemented by the Activity that receives display ad results, both successful and failed.
 */
public interface UDAN {

	/**
	 * Notify the Activity so that it can get the response.
	 * 
	 * @param  view  The View that user wants to show.
	 */
    public abstract void getDisplayAdResponse(View view);
    
    /**
	 * Notify the Activity when the display ad call is failed.
	 * 
	 * @param error Describes why the display ad is failed.
	 */
    public abstract void getDisplayAdResponseFailed(String error);

}
