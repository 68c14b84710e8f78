/*
 * Hosts a forum site in a main WebView and a chat page in a side-drawer WebView, with optional
 * banner and interstitial ads, analytics and rating/update prompts. onCreate sets up the theme,
 * ads, both web views and the saved chat. ForumWebViewClient then routes every link. Chat links
 * open in the drawer and their URL is kept in the "forum_prefs" preferences. Server links load in
 * place, and other links go to an outside app. Page file inputs are answered through two callback
 * fields, matched to their chooser results by request code in onActivityResult.
 */
package com.norrato.discussions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ape.apps.library.AnalyticsHelper;
import com.ape.apps.library.ApeAppsPromotion;
import com.ape.apps.library.BannerAdHelper;
import com.ape.apps.library.InterstitialHelper;
import com.ape.apps.library.ThemeSetter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Silences lint for the JavaScript enabling in both web views and for the locale-free date format
 * in createImageFile.
 */
@SuppressLint({ "SetJavaScriptEnabled", "SimpleDateFormat" })
public class MainActivity extends Activity {
	
	// Created in setupWebview; its history is kept across recreation through onSaveInstanceState
	// and onRestoreInstanceState.
	private WebView wvMain;
	
	// request code for the single-file chooser
	private final static int FILECHOOSER_REQUEST_CODE = 345;
	// Drawer that holds wvChat; the back key closes it before any page history is used.
	private DrawerLayout mDrawerLayout;
	private WebView wvChat;
	
	// Set once an interstitial has been shown for a thread link, so at most one is shown per
	// onCreate.
	private boolean hasDisplayedPopup = false;
	// True while the last finished page in wvMain is the server root, root plus "/" or root plus
	// "/index.php"; onKeyDown reads it to finish the activity.
	private boolean atIndex = false;
	
	private AnalyticsHelper ah;
	private ApeAppsPromotion aap;
	private BannerAdHelper bah;
	private InterstitialHelper ih;
	
	// Pending callback from the openFileChooser overloads; answered and cleared when the
	// FILECHOOSER_REQUEST_CODE result arrives.
	private ValueCallback<Uri> mUploadMessage;
	
	// Pending callback from onShowFileChooser, answered by the INPUT_FILE_REQUEST_CODE result.
	private ValueCallback<Uri[]> mFilePathCallback;
	// "file:" URI string of the photo file the camera was told to write, used when the camera
	// result carries no intent.
	private String mCameraPhotoPath;
	// Must differ from FILECHOOSER_REQUEST_CODE (345) so onActivityResult can tell the two chooser
	// flows apart.
	public static final int INPUT_FILE_REQUEST_CODE = 457; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set up the image loader
		DisplayImageOptions options = new DisplayImageOptions.Builder()
	    .cacheInMemory(true)
	    .cacheOnDisk(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	    .build();
	
		// ImageLoader is a process-wide singleton, so every later image load in the app uses these
		// memory and disk cache and RGB_565 defaults.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		    .defaultDisplayImageOptions(options)
		    .build();
		ImageLoader.getInstance().init(config);  
		
		// Set up promotions
		aap = new ApeAppsPromotion(this,getString(R.string.app_name),getString(R.string.ape_market_id),getString(R.string.app_version),getString(R.string.app_package),getString(R.string.current_platform));
		
		// Add analytics tracking
		ah = new AnalyticsHelper(this,getString(R.string.analytics_id),getString(R.string.app_name));
		// Needs aap already built, because the market name comes from the promotion object.
		ah.trackInstall(aap.getMarketName());
		ah.trackScreen("Forum Viewer Core v" + getString(R.string.core_version) + " for Android",true);
		// A value of "0" in supplemental_analytics turns the extra screen tracking off.
		if(!getString(R.string.supplemental_analytics).contentEquals("0")) {
			ah.trackCustomScreen(getString(R.string.supplemental_analytics),getString(R.string.app_name));
		}
		
		// Must set up the actibity
		ThemeSetter.setThemeNoTitlebar(this,getString(R.string.theme_color));
		// The theme is applied before super.onCreate and setContentView so the window is created
		// with it.
		super.onCreate(savedInstanceState);
		
		// set up the nav bar
    ThemeSetter.setNavAndStatusBar(this,getString(R.string.theme_color));
    
		// Set up the layout
		setContentView(R.layout.activity_main);
		
		// Set up the ad if needed
		if(getString(R.string.demo_mode).contentEquals("N")) {
			
			// Want to do a simple banner ad
			bah = new BannerAdHelper(this,getString(R.string.current_platform),getString(R.string.ape_market_id),
					getString(R.string.admob_banner),getString(R.string.mobfox_banner),getString(R.string.amazon_banner));
			
			// findViewById only works here because setContentView has already run.
			bah.showBannerAndBlend(this.findViewById(R.id.adContainer),getString(R.string.theme_color));
			
			// Interstitials need both demo_mode "N" and use_interstitials "Y"; otherwise ih stays
			// null, which the lifecycle methods and the link handler check for.
			if(getString(R.string.use_interstitials).contentEquals("Y")) {
				ih = new InterstitialHelper(this,getString(R.string.current_platform),getString(R.string.mobfox_banner),
						getString(R.string.admob_interstitial),getString(R.string.amazon_banner));
				ih.onCreate();
			}
		}
		
		// Must run before the load below and before any save or restore of wvMain's state, since
		// it assigns wvMain.
		setupWebview();
			
		// Get the chat drawer setup
		mDrawerLayout = findViewById(R.id.drawer_layout);
		// Placeholder text until restoreChat or a chat link loads a real page.
		wvChat = findViewById(R.id.wvChat);
		wvChat.loadData("load chat from the forum menu", "text/html", "utf-8");
		
		// Verify that they want to rate if enough conditions are met
		aap.presentRateIfTime(this);
		
		// Verify whether they need to go grab an update
		if(aap.updateReady()) aap.presentUpdate(this);
		
		// Only load the start page when there is no saved state
		if(savedInstanceState == null) {
			// On recreation the page comes back through onRestoreInstanceState instead, so loading
			// the start URL here would replace the restored history.
			wvMain.loadUrl(getString(R.string.server_url));
		}
		
		// Restore the previous chat
		restoreChat();
		
		// Resetting here allows one interstitial per activity creation.
		hasDisplayedPopup = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the main view's back/forward list goes into the bundle; the chat view is rebuilt
		// from preferences by restoreChat.
		wvMain.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		wvMain.restoreState(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		// The ad helpers are null when ads are off, hence the checks.
		if(bah != null) bah.onPause();
		if(ih != null) ih.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Check whether ads need to be paused or not
		if(ih != null) ih.onResume();
		if(bah != null) bah.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		if(bah != null) bah.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		// The callback is always answered, with null on cancel or missing data, so the page's file
		// input is released; clearing it afterwards makes a repeated result hit the null check.
		if(requestCode == FILECHOOSER_REQUEST_CODE) {
			if( null == mUploadMessage) 
				return;
			
			Uri result = null;
			if ( intent != null && resultCode == RESULT_OK ) {
				result = intent.getData();
			}
			
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if(requestCode == INPUT_FILE_REQUEST_CODE) {
			if (null == mFilePathCallback)
				return;
			
			Uri[] results = null;  
			
			// Check that the response is a good one  
			if (resultCode == Activity.RESULT_OK) {  
			    // Camera apps that write to EXTRA_OUTPUT may return no intent, so the photo path
			    // saved before launch is used instead.
			    if (intent == null) {  
			        // If there is not dat, then we may have taken a photo  
			        if(mCameraPhotoPath != null) {  
			            results = new Uri[]{Uri.parse(mCameraPhotoPath)};  
			        }  
			    } else {  
			        String dataString = intent.getDataString();  
			        if (dataString != null) {  
			            results = new Uri[]{Uri.parse(dataString)};  
			        }  
			    }  
			}  
			  
			// Results stay null when the user cancels, which tells the WebView that no file was
			// picked.
			mFilePathCallback.onReceiveValue(results);  
			mFilePathCallback = null;  
		}
		
		
	}
	
	@SuppressLint("NewApi")
	private void setupWebview() {
		wvMain = findViewById(R.id.wvMain);
		wvMain.setWebViewClient(new ForumWebViewClient());
		wvMain.getSettings().setUserAgentString("ForumViewerCore");
		wvMain.getSettings().setJavaScriptEnabled(true);
		wvMain.getSettings().setDatabaseEnabled(true);
		// Resolves to the "databases" folder next to the app's files directory, inside the app's
		// private data directory.
		wvMain.getSettings().setDatabasePath(this.getFilesDir().getParentFile().getPath() + "/databases/");
		wvMain.getSettings().setDomStorageEnabled(true);
		wvMain.getSettings().setSavePassword(true);
		wvMain.getSettings().setAllowContentAccess(true);
		wvMain.getSettings().setAllowFileAccess(true);
		// Every page is fetched from the network and the app cache is off, so forum pages are
		// never served stale.
		wvMain.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvMain.getSettings().setAppCacheEnabled(false);
		wvMain.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants double the requested space, e.g. 5 MB needed gives a 10 MB quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}

			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the estimated size, e.g. an estimate of 2 MB raises the quota to 4
				// MB.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}
			
			// These overloads carry no @Override because WebChromeClient does not declare them
			// publicly; older WebView versions call them by signature, and each one stores the
			// callback and opens a chooser.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				MainActivity.this.startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_REQUEST_CODE );
			}
			
			// This overload offers any file type; the others limit the chooser to images.
			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				MainActivity.this.startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_REQUEST_CODE);
			}
			
			// acceptType and capture are not used; only an image chooser is shown.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_REQUEST_CODE);
			}
			
			@Override
			public void onPermissionRequest(final PermissionRequest request) {
			 Log.d(getString(R.string.app_name), "onPermissionRequest");
			  runOnUiThread(new Runnable() {
			    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
			    public void run() {
			      // Grants the page's requested resources only when its origin passes isServerUrl,
			      // e.g. an origin equal to the server URL itself; every other origin is denied.
			      if(isServerUrl(request.getOrigin().toString())) {
			        request.grant(request.getResources());
			      } else {
			        request.deny();
			      }
			    }
			  });
			}
			
			// Builds a chooser with the gallery picker as the main target and, when a camera app
			// and a target file are available, the camera as an extra choice.
			public boolean onShowFileChooser(  
                WebView webView, ValueCallback<Uri[]> filePathCallback,  
                WebChromeClient.FileChooserParams fileChooserParams) {  
					// Double check that we don't have any existing callbacks  
				    if (mFilePathCallback != null) {  
				        // An earlier unanswered callback gets null first, so that file input is
				        // not left waiting.
				        mFilePathCallback.onReceiveValue(null);  
				    }  
				    mFilePathCallback = filePathCallback;  
				  
				    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
				    // The camera is offered only when some app can handle ACTION_IMAGE_CAPTURE.
				    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {  
				      
				        // Create the File where the photo should go  
				        File photoFile = null;  
				        try {  
				            photoFile = createImageFile();  
				            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);  
				        } catch (IOException ex) {  
				            // Error occurred while creating the File  
				            Log.e(MainActivity.this.getString(R.string.app_name), "Unable to create Image File", ex);  
				        }  
				  
				        // Continue only if the File was successfully created  
				        if (photoFile != null) {  
				            // The stored path uses the new file, and onActivityResult reads it
				            // back when the camera returns no intent.
				            mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();  
				            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,  
				                    Uri.fromFile(photoFile));  
				        } else {  
				            // With no file to write into, the camera option is dropped from the
				            // chooser.
				            takePictureIntent = null;  
				        }  
				    }  
				  
				    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);  
				    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);  
				    contentSelectionIntent.setType("image/*");  
				  
				    Intent[] intentArray;  
				    if(takePictureIntent != null) {  
				        intentArray = new Intent[]{takePictureIntent};  
				    } else {  
				        // An empty array leaves the chooser showing only the gallery picker.
				        intentArray = new Intent[0];  
				    }  
				  
				    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);  
				    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);  
				    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");  
				    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);  
				  
				    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);  
				  
				    // Returning true tells the WebView that filePathCallback will be answered
				    // later, in onActivityResult.
				    return true;  
				}  
		});
		
		// These file-URL access settings exist only from API 16.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wvMain.getSettings().setAllowFileAccessFromFileURLs(true);
			wvMain.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    CookieManager cookieManager = CookieManager.getInstance();
		    // Third-party cookies are set per WebView only from API 21.
		    cookieManager.setAcceptThirdPartyCookies(wvMain,true);
		}
	}
	
	private boolean isServerUrl(String url) {
		String base = getString(R.string.server_url);
		if(url == null || !url.startsWith(base)) return false;
		if(url.length() == base.length() || base.endsWith("/")) return true;
		char next = url.charAt(base.length());
		return next == '/' || next == '?' || next == '#';
	}
	
	// True for http or https (any case) on one fixed host, case-insensitive, with a path starting
	// "/extchat"; "/extchatroom" also matches because it is a plain prefix test.
	private static boolean isChatUrl(String url) {
		if(url == null) return false;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
				&& host != null && host.equalsIgnoreCase("www.discussionsnetwork.com")
				&& path != null && path.startsWith("/extchat");
	}
	
	// Creates a file named "JPEG_" plus a yyyyMMdd_HHmmss stamp plus a random suffix and ".jpg" in
	// the shared Pictures folder; createTempFile throws IOException if the file cannot be made.
	private File createImageFile() throws IOException {  
	    // Create an image file name  
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());  
	    String imageFileName = "JPEG_" + timeStamp + "_";  
	    File storageDir = Environment.getExternalStoragePublicDirectory(  
	            Environment.DIRECTORY_PICTURES);  
	    return File.createTempFile(imageFileName, ".jpg", storageDir);  
	}  
	
	// The back key first closes an open chat drawer, then finishes the activity at the forum
	// index, and otherwise steps back in wvMain's history.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    if (mDrawerLayout.isDrawerOpen(wvChat)) {
		        mDrawerLayout.closeDrawer(wvChat);
		        return true;
		    } else {
		    	if(atIndex) finish();
		    	if (wvMain.canGoBack()) {
		            wvMain.goBack();
		            return true;
		        }
		    }
		  }
		// Keys not handled above get default handling, which for back with no history ends the
		// activity.
		return super.onKeyDown(keyCode, event);
	}
	
	// Routes every link clicked in wvMain, whether it opens in wvMain, in the chat drawer or in an
	// outside app.
	private class ForumWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(isChatUrl(url)) {
				loadChat(url, true);
				
				// Preserve the chat page for the next load!
				SharedPreferences app_preferences = getSharedPreferences("forum_prefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = app_preferences.edit();
		        editor.putString("chat_url", url);
		        editor.commit(); 
				
			} else {
				if(!isServerUrl(url)) {
					// If no app can open the link, the error is logged and the click is dropped.
					Intent internet = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(internet);
					} catch (ActivityNotFoundException ex) {
						Log.e(getString(R.string.app_name), "No app opens " + url, ex);
					}
				} else view.loadUrl(url);
				
				// Clear the chat saver
				if(url.contains("logout")) {
					// Any URL containing "logout" clears the chat view and stores the "0" sentinel
					// that restoreChat treats as no chat.
					wvChat.loadData("load chat from the forum menu", "text/html", "utf-8");
					SharedPreferences app_preferences = getSharedPreferences("forum_prefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = app_preferences.edit();
			        editor.putString("chat_url", "0");
			        editor.commit(); 
				}
				
				// Display an interstitial on the first load and they click on a valid thread
				if(!hasDisplayedPopup) {
					// Only thread links, those containing "viewtopic" or "showthread", trigger the
					// one interstitial.
					if(getString(R.string.use_interstitials).contentEquals("Y") && ih != null) {
						if(url.contains("viewtopic") || url.contains("showthread")) {
							ih.showInterstitial();
							hasDisplayedPopup = true;
						}
					}
				}
			}
			
			// Always true, so the WebView never follows a link itself; every navigation goes
			// through the branches above.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(getString(R.string.app_name), "Page Finished: " + url);
			atIndex = false;
			// The server URL is compared exactly, so index pages with query strings leave atIndex
			// false.
			if(url.contentEquals(getString(R.string.server_url)) ||
			   url.contentEquals(getString(R.string.server_url) + "/index.php") ||
			   url.contentEquals(getString(R.string.server_url) + "/")) {
				atIndex = true;
			}
			super.onPageFinished(view, url);
		}
		
	}
	
	// Keeps chat URLs inside the drawer view and sends every other link to an outside app.
	private class ChatWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(isChatUrl(url)) {
				view.loadUrl(url);
			} else {
				Intent internet = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(internet);
				} catch (ActivityNotFoundException ex) {
					Log.e(getString(R.string.app_name), "No app opens " + url, ex);
				}
			}
			
			return true;
		}
		
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadChat(String url, boolean openFlyout) {
		Log.d(getString(R.string.app_name),"Loading chat with " + url);
		wvChat.setWebViewClient(new ChatWebViewClient());
		wvChat.getSettings().setUserAgentString("ForumViewerCore");
		wvChat.getSettings().setJavaScriptEnabled(true);
		wvChat.getSettings().setDatabaseEnabled(true);
		wvChat.getSettings().setDatabasePath(this.getFilesDir().getParentFile().getPath() + "/databases/");
		wvChat.getSettings().setDomStorageEnabled(true);
		wvChat.getSettings().setSavePassword(true);
		wvChat.getSettings().setAllowContentAccess(true);
		wvChat.getSettings().setAllowFileAccess(true);
		wvChat.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvChat.getSettings().setAppCacheEnabled(false);
		wvChat.loadUrl(url);
		
		// Only link clicks open the drawer; a restored chat loads hidden.
		if(openFlyout) mDrawerLayout.openDrawer(wvChat);
	}
	
	private void restoreChat() {
		wvChat.loadData("load chat from the forum menu", "text/html", "utf-8");
		SharedPreferences settings = getSharedPreferences("forum_prefs", MODE_PRIVATE);
		// "0" is the stored sentinel for no saved chat and also the default on first run.
		String chatUrl = settings.getString("chat_url", "0");
		if(!chatUrl.contentEquals("0")) {
			loadChat(chatUrl,false);
		}
	}

}
