/*
 * Dialog whose one-argument constructor adds a 480 by 75 pixel view with the xyt_miapi background.
 * Tapping that view calls MiApiConnect.canceldialog, which dismisses MiApiConnect's stored pop-up,
 * not necessarily this dialog. The other constructors add no content.
 */
package com.bralaria.qm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class MiApiDialog extends Dialog {
	 private View adView;
	 public MiApiDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
	        super(context, cancelable, cancelListener);
	        Log.i("MprivateDialog", "3");
	    }

	    public MiApiDialog(Context context, int theme) {
	        super(context, theme);
	        Log.i("MprivateDialog", "2");
	    }

	    public MiApiDialog(Context context) {
	        super(context);
	        Log.i("MprivateDialog", "1");
	        adView = new View(context);
	        adView.setBackgroundResource(R.drawable.xyt_miapi);
	        adView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i("5555", "33333333333");
					MiApiConnect.canceldialog();
				}
			});
	        RelativeLayout.LayoutParams barLayout = new RelativeLayout.LayoutParams(480,75);
	        addContentView(adView, barLayout);
	    }
	    

}
