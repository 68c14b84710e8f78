// Stand-in for the maker's com.ape.apps.library.ThemeSetter, which no registry serves:
// a small working replacement written from MainActivity's calls.
package com.ape.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class ThemeSetter {

	// A platform theme without a title or action bar; called before super.onCreate
	public static void setThemeNoTitlebar(Activity activity, String color) {
		activity.setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
	}

	// Paints the status and navigation bars in the #RRGGBB colour, where the SDK has them
	public static void setNavAndStatusBar(Activity activity, String color) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		int c = Color.parseColor(color);
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(c);
		window.setNavigationBarColor(c);
	}
}
