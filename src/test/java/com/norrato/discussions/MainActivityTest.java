/*
 * Robolectric tests that drive MainActivity through the clients of its forum WebView, calling
 * shouldOverrideUrlLoading, onPageFinished and the chrome client's callbacks directly instead of
 * loading real pages. The fields build one fully set-up activity per test and pull its forum
 * WebView, chat WebView, drawer and both forum clients from it. Results are read back from
 * shadows: the last URL or data each WebView loaded, the activities started, and log lines. Where
 * the chat drawer opens or closes, settle() runs the looper and the drawer's scrolling first so
 * that isDrawerOpen sees the end state.
 */
package com.norrato.discussions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Every WebView the activity inflates gets the FramedWebView shadow below, so both the forum and
 * the chat views take real bounds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FramedWebView.class)
public class MainActivityTest {

	/**
	 * The forum's base URL, which the activity is expected to load at start; several tests append
	 * paths to it.
	 */
	private static final String SERVER = "https://forum.example.org";
	/**
	 * A prefix that the tests complete with "1" or treat as a host check, as in the chat test.
	 */
	private static final String CHAT = "https://www.discussionsnetwork.com/extchat/room";
	/**
	 * The text the chat WebView holds through loadData when no chat room is kept.
	 */
	private static final String PLACEHOLDER = "load chat from the forum menu";

	// Gives the WebView its frame, as a device's does, so that the chat drawer can slide
	@Implements(WebView.class)
	public static class FramedWebView extends ShadowWebView {
		/**
		 * The real WebView behind this shadow, filled in by Robolectric.
		 */
		@RealObject WebView webView;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// Calls View's own setFrame on the real view with the four edges, so the view keeps
			// the bounds it is given rather than the shadow's handling of them.
			return Shadow.directlyOn(webView, View.class, "setFrame", ClassParameter.from(int.class, left),
					ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
		}
	}

	/**
	 * JUnit builds a new instance for each test, so each test starts from its own set-up activity;
	 * the fields below read from it and must stay after this line.
	 */
	private MainActivity activity = restart();
	private WebView forum = activity.findViewById(R.id.wvMain);
	private WebView chat = activity.findViewById(R.id.wvChat);
	private DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
	/**
	 * Taking the clients from the shadow lets tests call their callbacks as the WebView would.
	 */
	private WebViewClient forumClient = shadowOf(forum).getWebViewClient();
	private WebChromeClient chrome = shadowOf(forum).getWebChromeClient();

	/**
	 * Fifty steps of 16 ms give the main looper 800 ms of time, and computeScroll after each step
	 * moves the drawer's slide on, so an open or close is complete afterwards.
	 */
	private void settle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	/**
	 * Fails the test if the last started activity is not an ACTION_VIEW intent; with none started,
	 * getAction throws on null.
	 */
	private Intent nextBrowserIntent() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent;
	}

	/**
	 * setup() carries the activity through create, start, resume and visible, so its views and
	 * clients are in place on return.
	 */
	private static MainActivity restart() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startLoadsForumAndChatPlaceholder() {
		assertEquals(SERVER, shadowOf(forum).getLastLoadedUrl());
		assertEquals(PLACEHOLDER, shadowOf(chat).getLastLoadData().data);

		// A second activity is used so its state can be saved after a page is pushed onto its
		// history.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		WebView saved = controller.get().findViewById(R.id.wvMain);
		shadowOf(saved).pushEntryToHistory(SERVER + "/viewtopic.php?t=7");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class).create(state);
		WebView restored = recreated.get().findViewById(R.id.wvMain);
		// With saved state, onCreate loads no URL of its own; the page comes back only when the
		// state is restored.
		assertNull(shadowOf(restored).getLastLoadedUrl());
		recreated.start().restoreInstanceState(state);
		assertEquals(SERVER + "/viewtopic.php?t=7", restored.getUrl());
	}

	@Test
	public void forumLinksStayInAppAndOthersOpenTheBrowser() {
		// A forum URL returns true and loads in the forum WebView without starting any activity.
		assertTrue(forumClient.shouldOverrideUrlLoading(forum, SERVER + "/viewforum.php?f=2"));
		assertEquals(SERVER + "/viewforum.php?f=2", shadowOf(forum).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		forumClient.shouldOverrideUrlLoading(forum, "https://example.com/page");
		assertEquals(Uri.parse("https://example.com/page"), nextBrowserIntent().getData());
		// This URL begins with SERVER's text but names a different host, so it goes to the
		// browser, and the forum keeps the last page it loaded.
		forumClient.shouldOverrideUrlLoading(forum, SERVER + "mirror.net/index.php");
		assertEquals(Uri.parse(SERVER + "mirror.net/index.php"), nextBrowserIntent().getData());
		assertEquals(SERVER + "/viewforum.php?f=2", shadowOf(forum).getLastLoadedUrl());

		// From here startActivity throws when nothing resolves the intent; the irc link has no
		// handler, yet the call still returns true without the exception reaching the test.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(forumClient.shouldOverrideUrlLoading(forum, "irc://irc.example.org/forum"));
	}

	@Test
	public void chatLoadsInDrawerIsSavedAndClearedOnLogout() {
		// A chat link met in the forum loads in the chat WebView and opens the drawer; settle lets
		// the drawer finish opening.
		forumClient.shouldOverrideUrlLoading(forum, CHAT + "1");
		settle();
		assertEquals(CHAT + "1", shadowOf(chat).getLastLoadedUrl());
		assertTrue(drawer.isDrawerOpen(chat));

		WebViewClient chatClient = shadowOf(chat).getWebViewClient();
		// The chat host over http stays in the chat view, while another path on that host opens
		// the browser.
		chatClient.shouldOverrideUrlLoading(chat, "http://www.discussionsnetwork.com/extchat/room2");
		assertEquals("http://www.discussionsnetwork.com/extchat/room2", shadowOf(chat).getLastLoadedUrl());
		chatClient.shouldOverrideUrlLoading(chat, "https://www.discussionsnetwork.com/forum");
		assertEquals(Uri.parse("https://www.discussionsnetwork.com/forum"), nextBrowserIntent().getData());
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(chatClient.shouldOverrideUrlLoading(chat, "irc://irc.example.org/chat"));

		// A new activity built without saved state still reloads room 1 but keeps the drawer
		// closed, so the room outlives the activity.
		MainActivity next = restart();
		WebView nextChat = next.findViewById(R.id.wvChat);
		assertEquals(CHAT + "1", shadowOf(nextChat).getLastLoadedUrl());
		assertFalse(((DrawerLayout) next.findViewById(R.id.drawer_layout)).isDrawerOpen(nextChat));

		// The logout URL puts the placeholder back in the chat view and drops the kept room, so
		// the next activity loads no chat URL.
		forumClient.shouldOverrideUrlLoading(forum, SERVER + "/ucp.php?mode=logout");
		assertEquals(PLACEHOLDER, shadowOf(chat).getLastLoadData().data);
		assertNull(shadowOf((WebView) restart().findViewById(R.id.wvChat)).getLastLoadedUrl());
	}

	@Test
	public void backClosesDrawerThenGoesBackThenLeavesAtIndex() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		forumClient.shouldOverrideUrlLoading(forum, CHAT + "1");
		settle();
		// The first back press only closes the open drawer and reports the key handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		settle();
		assertFalse(drawer.isDrawerOpen(chat));

		// onPageFinished sets the current forum page; with history to go back to, back calls
		// goBack once and the activity stays.
		forumClient.onPageFinished(forum, SERVER + "/viewtopic.php?t=3");
		shadowOf(forum).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(forum).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// At index.php back finishes the activity even though canGoBack is still true from above.
		forumClient.onPageFinished(forum, SERVER + "/index.php");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fileChoosersHandThePickedFileToThePage() throws Exception {
		// A camera activity that answers IMAGE_CAPTURE is registered, and the pictures directory
		// made, so the chooser can offer a capture intent with an output file.
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capturing.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		List<Object> received = new ArrayList<>();
		// Entries land in order: 0 picked file, 1 captured photo, 2 cancel, 3 the older chooser's
		// file.
		ValueCallback<Uri[]> callback = uris -> received.add(uris == null ? null : uris[0]);

		chrome.onShowFileChooser(forum, callback, null);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.INPUT_FILE_REQUEST_CODE, chooser.requestCode);
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));

		chrome.onShowFileChooser(forum, callback, null);
		chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The first initial intent is the camera capture; an OK result with no data hands the page
		// that capture's output Uri.
		Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		chrome.onShowFileChooser(forum, callback, null);
		// A cancelled chooser hands the callback null.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Uri.parse("content://picked/1"), received.get(0));
		assertEquals(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), ((Uri) received.get(1)).getPath());
		assertNull(received.get(2));

		ValueCallback<Uri> older = uri -> received.add(uri);
		// openFileChooser is reached by reflection with one ValueCallback parameter; it starts a
		// picker with request code 345 and answers with a single Uri.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, older);
		ShadowActivity.IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(345, browse.requestCode);
		shadowOf(activity).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/2")));
		assertEquals(Uri.parse("content://picked/2"), received.get(3));

		// A chooser's result can reach an activity recreated while the chooser was open
		restart().onActivityResult(MainActivity.INPUT_FILE_REQUEST_CODE, Activity.RESULT_OK, null);
	}

	/**
	 * A fake request that always asks for video capture and records whether it was granted or
	 * denied.
	 */
	private static class Request extends PermissionRequest {
		final Uri origin;
		String[] granted;
		boolean denied;

		Request(String origin) {
			this.origin = Uri.parse(origin);
		}

		@Override public Uri getOrigin() { return origin; }
		@Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
		@Override public void grant(String[] resources) { granted = resources; }
		@Override public void deny() { denied = true; }
	}

	@Test
	public void pagePermissionsGrantedOnlyToTheForum() {
		// Only the request whose origin is the forum gets its resources granted; the other is
		// denied and given nothing.
		Request forumRequest = new Request(SERVER + "/");
		Request otherRequest = new Request("https://example.com/");
		chrome.onPermissionRequest(forumRequest);
		chrome.onPermissionRequest(otherRequest);
		assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, forumRequest.granted);
		assertFalse(forumRequest.denied);
		assertTrue(otherRequest.denied);
		assertNull(otherRequest.granted);
	}

	@Test
	public void bannerPlacedAndInterstitialShownOnceOnFirstTopic() {
		// The banner helper adds one view to the ad container during setup.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adContainer)).getChildCount());
		// A forum index page shows no interstitial; the first topic logs one, and a second topic
		// page adds none.
		forumClient.shouldOverrideUrlLoading(forum, SERVER + "/viewforum.php?f=1");
		assertTrue(ShadowLog.getLogsForTag("InterstitialHelper").isEmpty());
		forumClient.shouldOverrideUrlLoading(forum, SERVER + "/viewtopic.php?t=1");
		forumClient.shouldOverrideUrlLoading(forum, SERVER + "/showthread.php?t=2");
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialHelper").size());
	}

	@Test
	public void databaseQuotaGrowsToTwiceTheEstimate() {
		long[] quota = new long[1];
		// With an estimated size of 1000 the updater receives 2000; the one-element array lets the
		// lambda store the value.
		chrome.onExceededDatabaseQuota(SERVER, "db", 0, 1000, 0, newQuota -> quota[0] = newQuota);
		assertEquals(2000, quota[0]);
	}
}
