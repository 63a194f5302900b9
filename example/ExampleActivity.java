// The example host app: it connects to the SDK, holds a banner (AdView) and has a button for each of the SDK's calls;
// what its MiApiNotifier and exit listener hear is written below the buttons.
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralaria.qm.AdView;
import com.bralaria.qm.MiApiConnect;
import com.bralaria.qm.MiApiNotifier;

/**
 * Implementing MiApiNotifier lets the activity itself be passed to the points calls, so their
 * results arrive in the getUpdatePoints methods below.
 */
public class ExampleActivity extends Activity implements MiApiNotifier {
	LinearLayout layout;
	TextView heard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Connects first; the instance fetched next is the one every button uses.
		MiApiConnect.ConnectMiApi(this, "example-app", "example-secret");
		final MiApiConnect api = MiApiConnect.getMiapiConnectInstance();
		api.initPopAd(this);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The banner takes the full width and a height of 75 pixels, above the buttons.
		layout.addView(new AdView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 75));
		// Buttons are added in this order below the banner, and ExampleRun presses them in layout
		// order.
		button("Offer wall", v -> api.showOffers(this));
		button("Points", v -> api.showpoints(this));
		button("Award 10", v -> api.awardPoints(this, 10));
		button("Spend 5", v -> api.spendPoints(this, 5));
		button("Pop-up ad", v -> api.showPopUpAd(this));
		button("Exit ad", v -> api.showMiApiExitAd(this, () -> say("exit")));
		// Added after the buttons, so the log of callbacks sits at the bottom.
		heard = new TextView(this);
		layout.addView(heard);
		setContentView(layout);
	}

	/**
	 * Needs layout to exist, so it is called only after it is created in onCreate.
	 */
	void button(String text, View.OnClickListener onClick) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(onClick);
		layout.addView(button);
	}

	void say(final String text) {
		// runOnUiThread posts the append when called from another thread, since a TextView may
		// only be changed on the main thread.
		runOnUiThread(() -> heard.append(text + "\n"));
	}

	public void getUpdatePoints(int points) {
		say("points: " + points);
	}

	public void getUpdatePoints(int total, int awarded) {
		// A total of 15 after an award of 10 prints "points: 15 (+10)".
		say("points: " + total + " (+" + awarded + ")");
	}

	public void getUpdatePointsFailed(String error) {
		say("points failed: " + error);
	}
}
