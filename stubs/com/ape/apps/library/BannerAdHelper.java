// Stand-in for the maker's banner ads (com.ape.apps.library.BannerAdHelper), not rebuilt:
// a plain view in the given colour stands where the ad network's banner would be.
package com.ape.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

public class BannerAdHelper {

	private final Activity activity;

	public BannerAdHelper(Activity activity, String platform, String marketId, String admobId, String mobfoxId, String amazonId) {
		this.activity = activity;
	}

	public void showBannerAndBlend(RelativeLayout container, String color) {
		View banner = new View(activity);
		banner.setBackgroundColor(Color.parseColor(color));
		int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
		container.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
