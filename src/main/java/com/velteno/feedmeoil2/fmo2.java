/*
 * Connects a Cocos2d-x game's native code to Android services. Static methods called from native
 * code post dialogs, video playback, in-app purchase and analytics work onto the UI thread through
 * the shared currentActivity, and the native methods declared here carry results back. onCreate
 * sets currentActivity, SETTINGS, the purchase helper, the video layout and the analytics map, so
 * every static entry point that reads them must run after it. Purchase data flows from
 * addPurchaseID to loadInventory, whose asynchronous callback onGetItem fills inventory and
 * prices, which getProductPrice and isProductInFont then read. Audio focus, the FMOD device and
 * analytics sessions follow onStart and onStop.
 */
package com.velteno.feedmeoil2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.velteno.libterms.Terms;
import com.velteno.libterms.TermsFactory;
import com.velteno.libterms.TermsListener;
import com.velteno.liboffers.OffersNDKWrapper;
import com.ea.android.feedmeoil2.rowsamsung.R;
import com.ezibyte.social.EziSocialManager;
import com.flurry.android.FlurryAgent;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.fmod.FMODAudioDevice;

import unnamed.u5104;

/**
 * The activity is its own listener for audio focus, terms age checks, item-list results and
 * payment results, so it passes itself wherever the helpers need a listener.
 */
public class fmo2 extends Cocos2dxActivity implements AudioManager.OnAudioFocusChangeListener, TermsListener, OnGetItemListener, OnPaymentListener
{
	// debug flag
	private static final boolean DEBUG_LOG = false;
	
	// build settings
	private static BuildSettings SETTINGS;
	
	/**
	 * Passed as the mode argument of the item-list request in loadInventory.
	 */
	private static final int IAP_MODE = 0;
	
	/**
	 * reportGPState hands these integers to native code, so changing a value changes what the
	 * native side receives.
	 */
	private static final int GOOGLE_PLAY_SUCCESS 				 = 0;
	private static final int GOOGLE_PLAY_CANCEL     			 = 1;
	private static final int GOOGLE_PLAY_ERROR      			 = 2;
	private static final int GOOGLE_PLAY_NO_INTERNET_CONNECTION  = 3;
	private static final int GOOGLE_PLAY_UNAVAILABLE    		 = -1;
	
	/**
	 * Sent as the purchase id when a payment fails, so native code can tell a failure from a real
	 * item id.
	 */
	public static final String ERROR_SKU = "ERROR_SKU";
	
	/**
	 * These natives are resolved from the libraries loaded in the static initializer; the getX
	 * methods supply the dialog texts.
	 */
	public static native void reportGPState(int state);
	public static native void onPurchaseEnded(boolean ok, boolean abort, String purchase);
	public static native String getLoginTitle();
	public static native String getLoginOk();
	public static native String getLoginMessage();
	public static native String getLoginCancel();
	public static native void onGPPopUpShown();
	public static native String getOkMessage();
	public static native void giftUserHints(int hints);
	public static native String getNoInternetConnectionMessage();
	public static native void onAchievementUpdatedJNI(String id, float progress, boolean resultIfUnlocked);
	public static native String getFirstAchievementMessage();
	
	private static HardwareInfo hwInfo = null;
	
	/**
	 * Created in onCreate, read by showVeltenoTermsUI, cleared in onDestroy.
	 */
	private Terms terms;
	/**
	 * Copied here by prepareVideoPlayer so the UI-thread runnable it posts reads the values later.
	 */
	private String path = null;
	private boolean isFirstStart = true;
	
	/**
	 * Stored on the activity so the dialog's own click handler can reach and dismiss it.
	 */
	public AlertDialog exitDialog = null;
	public AlertDialog messageDialog = null;
	
	/**
	 * Collects parameters from addFlurryPair until postFlurryEventWithName sends and clears them;
	 * created in onCreate, so pairs cannot be added earlier.
	 */
	private static Map<String, String> flurryDict;
	
	private static SamsungIapHelper iabHelper = null;

	/**
	 * Created on first addPurchaseID; loadInventory reads its size, so at least one id must be
	 * added first.
	 */
	private static ArrayList<String> skus = null;
	
	// IAB part
	private static ArrayList<ItemVo> inventory = null;
	
    private static SBVideoPlayer videoPlayer = null;
    private static RelativeLayout.LayoutParams videoLayoutParams = null;
    private static RelativeLayout.LayoutParams fakeViewLayoutParams = null;
    /**
     * Icon used by every dialog built in this class.
     */
    public static int app_icon = R.drawable.icon;
    private static RelativeLayout videoPlayerLayout = null;
    
	/**
	 * Set in onCreate; all static methods reach the activity through it.
	 */
	static fmo2 currentActivity = null;
	private static HashMap<String, Float> reportedAchievements = null;
    /**
     * Started in onStart and stopped in onStop.
     */
    private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
    private AppRater review = null;
	
	/**
	 * Starts true; loadInventory and makePurchase do nothing while it is false.
	 */
	private static boolean iabAvailable = true;
	
	// Shows the login dialog if the user has not signed in yet
	public static void showLoginPopup(final boolean showLog)
	{
		// When settings forbid game services, native code is told they are unavailable and no
		// dialog appears.
		if (SETTINGS.canUseGPGS())
		{
			// With a connection, the stored "signed" flag decides; the dialog shows only when the
			// user is not signed in and showLog is true.
			if (hasInternetConnnection()) {
				SharedPreferences sharedPref = currentActivity.getSharedPreferences("login", Context.MODE_PRIVATE);
				boolean signedIn = sharedPref.getBoolean("signed", false);
				if (!signedIn && showLog)
				{
					// AlertDialog must be built and shown on the UI thread, so the work is posted
					// there.
					currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog alert_dialog = createLoginDialog(getLoginMessage());
							alert_dialog.show();
						}
					});
				}
			}	else {
				// Offline, showLog picks between a visible notice, which reports the state after
				// OK, and a silent report.
				if (showLog) {
					noInternetConnection();
				} else {
					reportGPState(GOOGLE_PLAY_NO_INTERNET_CONNECTION);
				}
			}
		}
		else
		{
			reportGPState(GOOGLE_PLAY_UNAVAILABLE);
		}
	}

	/**
	 * Builds without showing. OK raises the stored LoginCount by one, for example 0 to 1; Cancel
	 * reports the cancel state to native code.
	 */
	static AlertDialog createLoginDialog(String message) {
		return new AlertDialog.Builder(currentActivity)
		.setIcon(app_icon)
		.setTitle(getLoginTitle())
		.setMessage(message)
		.setPositiveButton(getLoginOk(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sharedPref = currentActivity.getSharedPreferences("login", Context.MODE_PRIVATE);
				int loginCount = sharedPref.getInt("LoginCount", 0);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("LoginCount", loginCount + 1);
				editor.commit();
			}
		})
		.setNegativeButton(getLoginCancel(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reportGPState(GOOGLE_PLAY_CANCEL);
			}
		}).create();
	}
	
	/**
	 * isGPConnected returns false, so this body runs on every call. The count is raised before it
	 * is checked, so only the first call ever (stored count 0, now 1) shows the dialog; later
	 * calls read 1 or more.
	 */
	public static void loginIfNeed() {
		if (!fmo2.isGPConnected()) {
			SharedPreferences sharedPref = currentActivity.getSharedPreferences("login", Context.MODE_PRIVATE);
			int loginCount = sharedPref.getInt("LoginCount", 0);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("LoginCount", loginCount + 1);
			editor.commit();
			if (loginCount == 0) {
				currentActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Already on the UI thread here, runOnUiThread runs this inner runnable at
						// once.
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog alert_dialog = createLoginDialog(getFirstAchievementMessage());
								alert_dialog.show();
							}
						});
					}
				});
			}
		}
	}
	
	/**
	 * Only when settings allow a review request; the AppRater is built on the UI thread and kept
	 * in review, replacing any earlier one.
	 */
	public static void askForReviewIfNeeded(final String title,
			final String text,
			final String okMessage,
			final String cancelMessage)
	{
		if (SETTINGS.canAskReview())
		{
			currentActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					currentActivity.review = new AppRater(currentActivity, 
							title, 
							text, 
							okMessage, 
							cancelMessage,
							12,
                             82800L, SETTINGS);
						currentActivity.review.askForReviewIfNeeded();
				}
			});
		}
	}
    public static void addFlurryPair(String key, String value)
    {
        flurryDict.put(key, value);
    }
    public static void setFlurryGender(boolean male)
    {
        // male maps to 1 and female to 0.
        FlurryAgent.setGender(male ? (byte) 1 : (byte) 0);
    }
    public static void postFlurryEventWithName(String name)
    {
        // The event carries every pair added since the last post; clearing makes the next event
        // start empty.
        FlurryAgent.logEvent(name, flurryDict);
        flurryDict.clear();
    }
	
	public static void addPurchaseID(String sku)
	{
		if (skus == null)
		{
			skus = new ArrayList<String>(); 
		}
		skus.add(sku);
	}
	
	/**
	 * The answer arrives asynchronously in onGetItem because this activity is the listener. The
	 * range runs from 1 to skus.size() + 1, so three added ids give 1 through 4.
	 */
	public static void loadInventory()
	{
		if (iabAvailable)
		{
			// start async items obtaining
			iabHelper.getItemList(SETTINGS.getKey(), 1, skus.size() + 1, "10", IAP_MODE, getCurrentActivity());
		}
	}
	
	/**
	 * The outcome arrives in onPayment.
	 */
	public static void makePurchase(String sku)
	{
		if (iabAvailable)
		{
			iabHelper.startPayment(SETTINGS.getKey(), sku, false, getCurrentActivity());
		}
	}
	
	public AudioManager audioManager = null;
	private boolean muted = false;
	
	/**
	 * Yes calls onExit, which ends the process; No has no listener and only dismisses the dialog.
	 */
	public static void exit(final String message, final String yes, final String no)
	{
		currentActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				currentActivity.exitDialog = new AlertDialog.Builder(currentActivity)
				.setIcon(app_icon)
				.setMessage(message)
				.setTitle(com.velteno.liboffers.R.string.app_name)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fmo2.onExit();
					}
				})
				.setNegativeButton( no, null)
				.create();
				currentActivity.exitDialog.show();
			}
		});
	}
	
	public static void showAlertMessage(final String title, 
			final String message, 
			final String okMessage)
	{
		currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				currentActivity.messageDialog = new AlertDialog.Builder(currentActivity)
				.setIcon(app_icon)
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton(okMessage, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentActivity.messageDialog.dismiss();
					}
				})
				.create();
				currentActivity.messageDialog.show();				
			}		
		});
		
	}
	
	/**
	 * The native hook runs first because killProcess ends the process at once, with no further
	 * lifecycle callbacks.
	 */
	public static void onExit()
	{
		onExitNative();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static native void onExitNative();
	
	/**
	 * A null active network, as when no network exists, gives false rather than an exception.
	 */
	public static boolean hasInternetConnnection()
	{
		ConnectivityManager manager = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
		activeNetwork.isConnected();

		return isConnected;
	}
	/**
	 * Reports no game-services connection in every case.
	 */
	public static boolean isGPConnected()
	{
		return false;
	}
	
	public static boolean isIABAvailable()
	{
		return iabAvailable;
	}

	public static void showAchievementsPanel()
	{
	}
	
	/**
	 * The three hardware getters share one lazily built HardwareInfo through hwInfoInstance.
	 */
	public static int getCoresCount()
	{
		return hwInfoInstance().coresCount;
	}
	
	public static int getCpuFrequency()
	{
		return hwInfoInstance().cpuFreq;
	}
	
	public static int getTotalMemory()
	{
		// Narrowed to int with a cast for the caller.
		return (int) hwInfoInstance().totalMemory;
	}
	
	public static HardwareInfo hwInfoInstance()
	{
		if (hwInfo == null)
		{
			hwInfo = new HardwareInfo();
		}
		return hwInfo;
	}

	/**
	 * Returns null until onGetItem has run or when the sku is not among the items; otherwise
	 * returns the formatted text that localizePrice built for it.
	 */
	public static String getProductPrice(String sku)
	{
		String result = null;
		if (inventory != null)
		{
			// The loop does not stop at a match; with duplicate ids the last match decides.
			for (ItemVo item : inventory)
			{
				if (item.getItemId().equals(sku))
				{
					result = prices.get(sku).price;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Defaults to true when the inventory is not loaded or the sku is absent.
	 */
	public static boolean isProductInFont(String sku)
	{
		boolean result = true;
		if (inventory != null)
		{
			for (ItemVo item : inventory)
			{
				if (item.getItemId().equals(sku))
				{
					result = prices.get(sku).isInFont;
				}
			}
		}
		
		return result;		
	}
	
	public static void reportAchievementProgress(String id, float progress)
	{
	}

	/**
	 * Keyed by item id and rebuilt together with inventory in onGetItem.
	 */
	private static HashMap<String, Price> prices = null;
	
	public static fmo2 getCurrentActivity()
	{
		return currentActivity;
	}
	
	/**
	 * Path and flag are stored on the activity before posting, because the runnable reads them
	 * only when it runs. initLayouts must already have created videoPlayerLayout, which onCreate
	 * ensures.
	 */
	public static void prepareVideoPlayer(String path, boolean isFirstStart)
	{
		currentActivity.isFirstStart = isFirstStart;
		currentActivity.path = path;
		currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				videoPlayer = new SBVideoPlayer(getCurrentActivity(), currentActivity.path, currentActivity.isFirstStart, SETTINGS); 
		        // A transparent view added after the player sits on top of it in the relative
		        // layout.
		        View v = new View(currentActivity);
		        
		        v.setBackgroundColor(Color.TRANSPARENT);
		        
		        videoPlayerLayout.addView(videoPlayer);
		        videoPlayerLayout.addView(v);

		        // The layout stays invisible until play shows it.
		        getFrameLayout().addView(videoPlayerLayout, videoLayoutParams);
			}
		});
	}
	
	public static void initLayouts()
	{
		// Fills the parent, black, centered and hidden, so nothing appears until play.
		videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	videoPlayerLayout = new RelativeLayout(currentActivity.getApplicationContext());
    	videoPlayerLayout.setGravity(Gravity.CENTER);
    	videoPlayerLayout.setVisibility(View.INVISIBLE);
    	videoPlayerLayout.setBackgroundColor(Color.BLACK);
	}
	
	/**
	 * The no-connection state reaches native code only after the user presses OK.
	 */
	public static void noInternetConnection()
	{
        currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(currentActivity)
			    .setMessage(getNoInternetConnectionMessage())
			    .setIcon(app_icon)
			    .setTitle(com.velteno.liboffers.R.string.app_name)
			    .setPositiveButton(getOkMessage(), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	reportGPState(GOOGLE_PLAY_NO_INTERNET_CONNECTION);
			        }
			    }).create().show();
			}
		});		
	}
	
	/**
	 * Regains audio focus, detaches the layout and empties it so the next prepareVideoPlayer can
	 * add a fresh player, then gives input focus back to the first GL surface view found.
	 */
	public static void onVideoStop()
	{
		currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				currentActivity.requestAudioFocus();
				videoPlayerLayout.setVisibility(View.GONE);
				getFrameLayout().removeView(videoPlayerLayout);
				videoPlayerLayout.removeAllViews();
				videoPlayer = null;	
				FrameLayout layout = fmo2.getFrameLayout();
			    for (int i = 0; i < layout.getChildCount(); i++) {
			        View child = layout.getChildAt(i);
			        if (child instanceof Cocos2dxGLSurfaceView) {
			            child.requestFocus();
			            return;
			        }
			    }
			}
		});
	}
	
	/**
	 * play, pause and resume need the player from prepareVideoPlayer. Pause hides the layout
	 * before pausing; resume restarts playback before showing it.
	 */
	public static void play()
	{
        currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				videoPlayerLayout.setVisibility(View.VISIBLE);
				videoPlayer.playVideo();
			}
		});
	}
	public static void pause()
	{
        currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				videoPlayerLayout.setVisibility(View.INVISIBLE);
				videoPlayer.pauseVideo();
			}
		});
	}
	
	public static void resume()
	{
        currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				videoPlayer.resumeVideo();
				videoPlayerLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Starts the activity the terms object supplies, so onCreate must have created terms.
	 */
	public static void showVeltenoTermsUI()
	{
		Intent dialogIntent = getCurrentActivity().terms.intentForTermsDialogActivity();
		getCurrentActivity().startActivity(dialogIntent);
	}
	
    /**
     * Runs at class load, before any native method here can be called; fmodex loads before game.
     */
    static 
    {
        System.loadLibrary("fmodex");
        System.loadLibrary("game");
    }
    
	public static boolean removeDir(String path)
	{
		return deleteDirectory(new File(path));
	}
	
    /**
     * Deletes plain files, recurses into subfolders, then deletes path itself; the return value
     * comes only from that last delete. A path that does not exist skips the loop and returns the
     * result of delete, which is false.
     */
    private static boolean deleteDirectory(File path)
    {
    	if( path.exists() )
    	{
    		File[] files = path.listFiles();
    		if( files == null )
    		{
    			return true;
    	    }
    		for( int i = 0; i < files.length; i++ )
    		{
    			if( files[i].isDirectory() )
    			{
    				deleteDirectory(files[i]);
    			}
    			else
    			{
    				files[i].delete();
    			}
    		}
    	}
    	return( path.delete() );
    }
    
    /**
     * Turns a store price into display text. "1,99 €" becomes "1.99 €", the first number "1.99" is
     * formatted to two places and the euro branch gives "€1.99" in font; "99 руб." gives "99.00
     * RUB". With an unlisted symbol, "CHF 5" becomes "CHF 5.00" marked not in font. Text with no
     * digits yields null.
     */
    public static Price localizePrice(String fromMarket)
    {
        String priceString = fromMarket.replace(",", ".");
        Pattern p = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+");
        Matcher m = p.matcher(priceString);
        Price localizedPrice;
        if (m.find())
        {
            String price = m.group();
            // String.format uses the default locale, so the decimal separator follows the device
            // locale.
            price = String.format("%.2f", Float.parseFloat(price));
            // The dollar check comes first, so text with "$" takes this branch even if it holds
            // another symbol.
            if (priceString.contains("$"))
            {
                localizedPrice = Price.createInFont("$" + price);
            }
            else
            {
                if (priceString.contains("€"))
                {
                    localizedPrice = Price.createInFont("€" + price);
                }
                else if (priceString.contains("£"))
                {
                    localizedPrice = Price.createInFont("£" + price);
                }
                else if (priceString.contains("¥"))
                {
                    localizedPrice = Price.createInFont("¥" + price);
                }
                else if (priceString.contains("руб"))
                {
                    localizedPrice = Price.createInFont(price + " " + "RUB");
                }
                else
                {
                    priceString = priceString.replace(m.group(), price);
                    localizedPrice = Price.createNotInFont(priceString);
                }
            }
        }
        else
        {
            localizedPrice = null;
        }
        return localizedPrice;
    }
    
	/**
	 * Hands the URL to any activity that can view it.
	 */
	public static void openURL(String _url)
	{
		Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
		currentActivity.startActivity(intent);
	}
	
	// AUDIO
	public void requestAudioFocus()
	{
		audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (muted)
		{
			onSoundResume();
		}
	}
	 
	public void releaseAudioFocus()
	{
		audioManager.abandonAudioFocus(this);
	}
	
	/**
	 * Each failure returns quietly, leaving Spen fields that may be set only in part; onDestroy
	 * closes whichever ones are non-null.
	 */
	void initSpen() {
		
		Spen spenPackage = new Spen();
		boolean isSpenFeatureEnabled = false;
		try {
		    spenPackage.initialize(this);
		    isSpenFeatureEnabled = spenPackage.isFeatureEnabled(0);
		} catch (SsdkUnsupportedException e) {
		    return;
		} catch (Exception e1) {
		    return;
		}	
		
		try {		
		    mSpenSurfaceView = new SpenSurfaceView(this);
		    
		} catch (Exception e) {
		    return;
		}	
		
		if (mSpenSurfaceView == null) {
		    return;
		}

		// The pen surface sits in the same frame as the game and forwards touches to the Cocos
		// view.
		getFrameLayout().addView(mSpenSurfaceView);

		mSpenSurfaceView.setTouchListener(getCocosView());
		if (isSpenFeatureEnabled == false) {
		    mSpenSurfaceView.setToolTypeAction(1, 2);
        
		} else {
			mSpenSurfaceView.setHoverListener(getCocosView()); 
		}
		// The note document is sized to the full display so pen input covers the whole screen.
		Display display = getWindowManager().getDefaultDisplay();
		Rect spenSurfaceRect = new Rect();
		display.getRectSize(spenSurfaceRect);
		try {
		    mSpenNoteDoc = new SpenNoteDoc(this, spenSurfaceRect.width(), spenSurfaceRect.height());
		} catch (IOException e) {
		    return;
		} catch (Exception e) {
		    e.printStackTrace();
			return;
		}
		mSpenPageDoc = mSpenNoteDoc.appendPage();
		// A transparent page with cleared history shows the game through it, and setZOrderOnTop
		// keeps the pen surface above the GL surface.
		mSpenPageDoc.setBackgroundColor(Color.TRANSPARENT);
		mSpenPageDoc.clearHistory();
		
		mSpenSurfaceView.setPageDoc(mSpenPageDoc, true);
		mSpenSurfaceView.setZOrderOnTop(true);
		
		mSpenSurfaceView.setToolTypeAction(2, 0);
	}
	
	private SpenNoteDoc mSpenNoteDoc = null;
	private SpenPageDoc mSpenPageDoc = null;
	private SpenSurfaceView mSpenSurfaceView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 u5104.三(this);

		boolean isTaskRoot = isTaskRoot();
		
		// A launcher start into a task that already has a root is finished, so a second copy does
		// not run on top.
		if (!isTaskRoot) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && 
			                action != null && action.equals(Intent.ACTION_MAIN)) {
			                        finish();
			        }
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
        terms = TermsFactory.getInstance( this, this, false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null );
		
		SETTINGS = new BuildSettings(getApplicationContext().getPackageName());
		
		// currentActivity is set before super.onCreate and the helper setup below.
		currentActivity = this;
	    super.onCreate(savedInstanceState);
	    OffersNDKWrapper.initialiseFromJava(this);
	    
	    flurryDict = new HashMap<String, String>();
        EziSocialManager.initWithActivity( this, getApplicationContext().getString( R.string.app_id ), true, savedInstanceState );
		
		iabHelper = SamsungIapHelper.getInstance( this, 0 );
		initLayouts();
        // Feeds the launch intent through the same extras handling as later intents.
        onNewIntent(getIntent());
    	// initSpen runs last so the pen surface is added over the views created before it.
    	initSpen();
	}
	
	/**
	 * Permanent loss pauses sound and gives up focus. Transient loss, with or without ducking,
	 * only pauses, so a later gain resumes the sound.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN :
				 onSoundResume();
				 break;
			
			case AudioManager.AUDIOFOCUS_LOSS :
				onSoundPause(); 
			    releaseAudioFocus();
			    break ;
			 
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK :
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT : 
				 onSoundPause();	
				 break ;
			 
			default : 
				break;
		}
	}

	/**
	 * Closes the pen view and document that initSpen may have opened; closing the document can
	 * throw, so it is caught to finish the cleanup.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EziSocialManager.applicationDestroyed();
		
	    if (mSpenSurfaceView != null) {
	        mSpenSurfaceView.close();
	        mSpenSurfaceView = null;
	    }

	    if (mSpenNoteDoc != null) {
	        try {
	            mSpenNoteDoc.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        mSpenNoteDoc = null;
	    }

		this.terms = null;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		requestAudioFocus();
		
		mFMODAudioDevice.start();
		
        FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
	}
	
	@Override
	protected void onStop() {
		mFMODAudioDevice.stop();
		releaseAudioFocus();
		
        FlurryAgent.onEndSession( this );
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
	    super.onWindowFocusChanged(hasFocus);
	    // The social manager is told about resume on window focus rather than in onResume.
	    if (hasFocus){
	    	EziSocialManager.applicationResumed();
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		EziSocialManager.applicationPaused();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
  
	/**
	 * muted records the pause so requestAudioFocus knows to resume the sound.
	 */
	@Override
	public void onSoundPause()
	{
		super.onSoundPause();
		muted = true;
	}
	
	@Override
	public void onSoundResume()
	{
		super.onSoundResume();
		muted = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        EziSocialManager.onActivityResult( requestCode,  resultCode,  data);
	}

	/**
	 * Terms age-check results go straight to native code.
	 */
	@Override
	public native void ageVerificationCriteriaMet();
	
	@Override
	public native void ageVerificationCriteriaNotMet();

	@Override
	public void ageVerificationPendingDialogDisplay()
	{
	}

	/**
	 * A non-zero error code or an empty list leaves the previous inventory and prices in place.
	 */
	@Override
	public void onGetItem( ErrorVo errorVo, ArrayList< ItemVo > itemList)
	{
		if(errorVo==null||errorVo.getErrorCode()!=0) return; // Error Case

		if(itemList==null||itemList.size()<=0) return; // Error Case
	
		// A new map replaces the old one, so prices always match the current inventory.
		prices = new HashMap<String, Price>();
		inventory = itemList;
		for (ItemVo item : inventory)
		{
			String sku = item.getItemId();
			String priceString = item.getItemPriceString();
			prices.put(sku, localizePrice(priceString));
		}
	}

	/**
	 * A notification extra carrying free hints passes its count to native code before the base
	 * class handles the intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {            
            if (extras.containsKey("NOTIFICATION_FREE_HINTS")) {
                giftUserHints(extras.getInt("NOTIFICATION_FREE_HINTS"));
            }
        }
		super.onNewIntent(intent);
	}

	/**
	 * Both branches pass true first. The abort flag is true only for error code 1; any other
	 * error, or a null error, reports false. On error the id sent is ERROR_SKU, otherwise the
	 * purchased item's id.
	 */
	@Override
	public void onPayment(ErrorVo error, PurchaseVo item) {
	    if( error==null || error.getErrorCode()!=0 ) {
	        onPurchaseEnded(true, error != null && error.getErrorCode()==1, ERROR_SKU);
	        return;
	    }
	    onPurchaseEnded(true, false, item.getItemId());
	}
}
