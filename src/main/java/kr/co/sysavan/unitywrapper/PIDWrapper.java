/*
 * Bridges Unity-style static calls to the membership and login SDKs, turning each asynchronous
 * result into a CallbackPayload or ErrorManager message keyed by the caller's identifier or
 * sendMessage string. Login, signup, profile, membership and more-apps screens go through
 * PIDWrapperActivity, while logout, token, user-info, sync, kids-lock and popup calls go to the
 * SDKs directly. setupSDK must run before SDK calls; it stores its parameters in private
 * SharedPreferences so ensureInitialized can rebuild the same configuration after the process is
 * recreated. The market code picks the configuration: 0 selects Google and any other value selects
 * Amazon.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.Config;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams;
import kr.co.sysavan.pinkfongid.membership_google.Security;
import kr.co.sysavan.sscore.SSCore;
import kr.co.sysavan.sscore.SSUDID;

public class PIDWrapper {
    private static final String LOGTAG = "Memberhip_UNITY_WRAPPER";
    private static final String PREFS_NAME = "membership_sdk_setup";
    private static final String KEY_PUBLIC_KEY = "publicKey";
    private static final String KEY_MARKET = "market";
    private static final String KEY_IS_TEST = "isTest";
    private static final String KEY_APP_CMS_ID = "appCMSID";
    private static final String KEY_FORCE_LANDSCAPE = "forceLandscape";
    private static final String KEY_APP_VERSION = "appVersionCode";
    /**
     * Market code for Google; setupSDK and ensureInitialized send every other value down the
     * Amazon path.
     */
    private static final int MARKET_GOOGLE = 0;

    public static void init() {
        Log.d(LOGTAG, "[" + LOGTAG + "] init is called ");
    }

	public static void login(final Activity activity, String identifier)
	{
        Log.d(LOGTAG, "[" + LOGTAG + "] login is called ");
		PIDWrapperActivity.startActivityForLogin(activity, identifier);
	}

	public static void  signup(final Activity activity, String identifier){
        Log.d(LOGTAG, "[" + LOGTAG + "] signup is called ");
        PIDWrapperActivity.startActivityForSignup(activity,identifier);
	}

	public static void logout(final Activity activity, final String identifier){
	    // Logout starts on the UI thread; when the SDK reports completion, a success LoginResult
	    // with no token is sent, so the caller gets no failure case from this path.
	    activity.runOnUiThread(()-> PinkfongID.getInstance(activity).logoutAsync(true,()-> {
            Log.d(LOGTAG, "[" + LOGTAG + "] Logout called from sdk");
            new CallbackPayload(identifier,new PinkfongID.LoginResult(true,null,null)).SendMessage();
        }));
    }

    public static void profile(Activity activity, String identifier)
    {
        Log.d(LOGTAG, "[" + LOGTAG + "] profile is called ");
        PIDWrapperActivity.startActivityForProfile(activity,identifier);
    }

    public static void fetchUserInfo(final Activity activity, String identifier)
    {
        PinkfongID.getInstance(activity).fetchUserInfoAsync(result-> {
            Log.d(LOGTAG, "[" + LOGTAG + "] onFetchUserInfoAsyncComplete ?"+result.getRawJson());
            // Only the success flag reaches the caller; the raw JSON is logged and goes no
            // further.
            new CallbackPayload(identifier,new PinkfongID.LoginResult(result.isSuccess(),null,null)).SendMessage();
        });
    }

	public static void performActionWithFreshTokens(final Activity activity, final String identifier, boolean forceRefresh)
	{
	    // forceRefresh goes straight to the SDK; the callback carries the access token in the
	    // third LoginResult field, next to the success flag.
	    PinkfongID.getInstance(activity).fetchAccessTokenAsync(forceRefresh, null, new PinkfongID.FetchAccessTokenAsyncCallback() {
            @Override
            public void onFetchAccessTokenAsyncComplete(PinkfongID.FetchAccessTokenResult result) {
                Log.d(LOGTAG, "[" + LOGTAG + "] onFetchAccessTokenAsyncComplete ?"+result.isSuccess());
                new CallbackPayload(identifier, new PinkfongID.LoginResult(result.isSuccess(),null,result.getAccessToken())).SendMessage();
            }
        });
	}

    public static void setupSDK(final Activity activity, final String publicEncodingKey, final int market, final long appId, final boolean isTestMode,final String appCmsId, final boolean forceLandscape )
	{
        Log.d(LOGTAG, "[" + LOGTAG + "] setupSDK enable amzon"+market);
        Log.d(LOGTAG, "[" + LOGTAG + "]setupSDK publicEncodingKey"+publicEncodingKey);
        Log.d(LOGTAG, "[" + LOGTAG + "] setupSDK isTestMode"+isTestMode);
        Log.d(LOGTAG, "[" + LOGTAG + "] setupSDK forceLandsacpe"+forceLandscape);
        Log.d(LOGTAG, "[" + LOGTAG + "] setupSDK appcmsID"+appCmsId);

        // SSCore setup and the saved preferences run on the calling thread before the
        // market-specific init is posted. That lets ensureInitialized restore state even if the
        // posted init has not run yet.
        SSCore.INSTANCE.initialize(activity.getApplication(), appCmsId);
        saveSetupParams(activity, publicEncodingKey, market, isTestMode, appCmsId, forceLandscape);

        activity.runOnUiThread(() -> {

    	// For example, market 0 takes the Google path, and market 1 or any other value builds an
    	// Amazon config in test or live mode from isTestMode.
    	if( market == MARKET_GOOGLE){
    	    Log.d(LOGTAG, "[" + LOGTAG + "] Google Market ");
    	    setupForGoogleMarket(activity, publicEncodingKey, appCmsId, forceLandscape, isTestMode);
    	} else {
    	    Log.d(LOGTAG, "[" + LOGTAG + "] amazon Market ");
            Config config = Config.newBuilder()
                    .setMarket(new Config.Market.Amazon(isTestMode))
                    .setServer(new Config.Server.Interactive(isTestMode, 10*1000,1))
                    .build();
            MembershipManager.init(activity.getApplicationContext(), config);
    	}
        });
		}

    /**
     * Shared by setupSDK and ensureInitialized. The public key is written to the static Security
     * field before MembershipManager.init, so the Google config starts with that key already in
     * place.
     */
    private static void setupForGoogleMarket(Activity activity, String publicEncodingKey, String appcmsId, boolean forceLandScape, boolean isTestMode) {

        // An empty key skips init entirely; only the appCmsId is logged, and MembershipManager
        // stays uninitialized.
        if (publicEncodingKey.length() > 0) {
            Config config =setupOrientation(forceLandScape,isTestMode);
            Security.BASE_64_ENCODED_PUBLIC_KEY = publicEncodingKey;
            if (config != null) {
                try {
                    // Init exceptions are logged and swallowed, so callers see the failure only
                    // through MembershipManager.isInitialized().
                    MembershipManager.init(activity.getBaseContext(), config);
                } catch (Exception e) {
                    Log.d(LOGTAG, "[" + LOGTAG + "] setupSDK init Error " + e.getMessage());
                }
            }
        } else {
            Log.d(LOGTAG, "[" + LOGTAG + "] setupSDK init Error " + appcmsId);
        }

    }

    /**
     * Both branches use the same market and server settings. The only difference is that
     * forceLandScape == false adds setScreenVertical, so a landscape request just leaves the
     * vertical setting out.
     */
    private static Config setupOrientation(boolean forceLandScape, boolean isTestMode){
        Config config;
        if( forceLandScape ){
            config =  Config.newBuilder()
                    .setMarket(Config.Market.Google.INSTANCE)
                    .setServer(new Config.Server.Interactive(isTestMode, 10*1000,1))
                    .build();
        } else {
            config=    Config.newBuilder()
                    .setMarket(Config.Market.Google.INSTANCE)
                    .setServer(new Config.Server.Interactive(isTestMode, 10*1000,1))
                    .setScreenVertical()
                    .build();

        }
        return config;
    }

    /**
     * apply() writes asynchronously. The current app version code is saved with the params so
     * ensureInitialized can reject values left by a different build.
     */
    private static void saveSetupParams(Activity activity, String publicKey, int market, boolean isTest, String appCmsId, boolean forceLandscape) {
        SharedPreferences sp = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit()
                .putString(KEY_PUBLIC_KEY, publicKey)
                .putInt(KEY_MARKET, market)
                .putBoolean(KEY_IS_TEST, isTest)
                .putString(KEY_APP_CMS_ID, appCmsId)
                .putBoolean(KEY_FORCE_LANDSCAPE, forceLandscape)
                .putLong(KEY_APP_VERSION, getAppVersionCode(activity))
                .apply();
    }

    // Re-initializes the SDK from the saved setup params, e.g. after process recreation.
    public static boolean ensureInitialized(Activity activity) {
        // An already-initialized SDK returns at once, without touching preferences.
        if (MembershipManager.isInitialized()) return true;

        SharedPreferences sp = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String appCmsId = sp.getString(KEY_APP_CMS_ID, null);
        // A missing appCmsId means setupSDK never saved params, so there is nothing to restore
        // from.
        if (appCmsId == null) {
            Log.w(LOGTAG, "ensureInitialized: no saved setup params");
            return false;
        }
        // A version mismatch, such as params saved under version code 41 and read under 42,
        // refuses the restore. If the version lookup failed both times, -1 equals -1 and the
        // restore goes ahead.
        if (sp.getLong(KEY_APP_VERSION, -1L) != getAppVersionCode(activity)) {
            Log.w(LOGTAG, "ensureInitialized: saved params are from another app version");
            return false;
        }

        Log.w(LOGTAG, "ensureInitialized: restoring SDK init from saved params");
        // Unlike setupSDK, this rebuild runs synchronously on the calling thread, so the result
        // can be checked right after.
        try {
            SSCore.INSTANCE.initialize(activity.getApplication(), appCmsId);
            boolean isTest = sp.getBoolean(KEY_IS_TEST, false);
            boolean forceLandscape = sp.getBoolean(KEY_FORCE_LANDSCAPE, false);
            // A missing market key defaults to Google, and a missing public key defaults to "",
            // which makes setupForGoogleMarket skip init.
            int market = sp.getInt(KEY_MARKET, MARKET_GOOGLE);

            if (market == MARKET_GOOGLE) {
                setupForGoogleMarket(activity, sp.getString(KEY_PUBLIC_KEY, ""), appCmsId, forceLandscape, isTest);
            } else {
                Config config = Config.newBuilder()
                        .setMarket(new Config.Market.Amazon(isTest))
                        .setServer(new Config.Server.Interactive(isTest, 10 * 1000, 1))
                        .build();
                MembershipManager.init(activity.getApplicationContext(), config);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "ensureInitialized: restore failed", e);
        }
        // The result reflects the SDK's own state after the attempt, not just whether an exception
        // was thrown.
        return MembershipManager.isInitialized();
    }

    @SuppressWarnings("deprecation")
    private static long getAppVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On API 28 and newer the long version code is used, and older versions fall back to
            // the int versionCode. Any lookup failure yields -1.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Alternates on each call: the first call sends an error with code 200 and sets the flag, the
     * second sends an empty callback and clears it, and the cycle repeats. The flag is static and
     * shared by all callers.
     */
    private static boolean testErrorSent = false;
    public static void checkTestCallback(final Activity activity, String sendMessage) {
	    if(!testErrorSent) {
            testErrorSent = true;
            ErrorManager.sendErrorCallback(sendMessage, 200);
        }else {
            testErrorSent = false;
            ErrorManager.sendEmptyCallback(sendMessage);

        }
    }

    public static void startMembershipPage(Activity activity)
    {
        Log.d(LOGTAG, "[" + LOGTAG + "] startMembershipPage 20260507_v3");
        // The identifier passed here is a literal string; the activity's membership result sends a
        // payload built without an identifier.
        activity.runOnUiThread(() -> PIDWrapperActivity.startActivityForMembership(activity,"Hello"));

        String ssudid = "";
        try {
            // SSUDID.INSTANCE.getSSUDID is looked up by reflection; any failure leaves ssudid as
            // "" and is only logged.
            Method getSSUDID = SSUDID.INSTANCE.getClass().getMethod("getSSUDID");
            ssudid = (String) getSSUDID.invoke(SSUDID.INSTANCE);
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to get SSUDID via reflection", e);
        }
        Log.d(LOGTAG, "[" + LOGTAG + "] second SSUDID.INSTANCE.getSSUDID(); startMembershipPage + ssudid jordan "+ssudid);
        Log.d(LOGTAG, "[" + LOGTAG + "] second SSUDID.INSTANCE.getSSUDID(); startMembershipPage + ssudid jordan "+SSUDID.getSSUDID());
    }


	public static void getVSKUS(final Activity activity, final String sendMessage )
	{
	    // An owned list is sent as an owned-item message, and an empty list sends the empty
	    // callback instead.
	    if( MembershipManager.getOwnedVSKUs().size() > 0 ){
            new CallbackPayload(sendMessage, MembershipManager.getOwnedVSKUs()).SendOwnedItemMessage();
        } else {
            Log.d(LOGTAG, "[" + LOGTAG + "] Result.Success but No OwnedItems");
            ErrorManager.sendEmptyCallback(sendMessage);
        }
	}

    public static void syncSDK(final Activity activity, final String sendMessage) {
        Log.d(LOGTAG, "[" + LOGTAG + "] syncSDK is called");

        MembershipManager.sync(
                new SyncParams.Builder()
                        .setCallback(result -> {
                            if (result instanceof Result.Success) {
                                Log.d(LOGTAG, "Result.Success");

                                // The cast assumes the Success payload is the list of owned VSKU
                                // strings.
                                List<String> ownedVSKUs = ((Result.Success<? extends List<String>>) result).getData();
                                if (ownedVSKUs.size() > 0) {
                                    new CallbackPayload(sendMessage, ownedVSKUs).SendOwnedItemMessage();
                                } else {
                                    Log.d(LOGTAG, "[" + LOGTAG + "] Result.Success but No OwnedItems");
                                    ErrorManager.sendEmptyCallback(sendMessage);
                                }
                            } else {
                                Log.d(LOGTAG, "[" + LOGTAG + "] Result.Failure");
                                // A failure that is not a Result.Error sends nothing to the
                                // caller.
                                if (result instanceof Result.Error) {
                                    ErrorManager.sendErrorCallback(sendMessage, (Result.Error) result);
                                }
                            }

                            // The callback type expects a return value, so null is returned from
                            // Java.
                            return null;
                        })
                        .build()
        );
    }

    public static void showKidsLock(final Activity activity, String sendMessage)
    {
        Log.d(LOGTAG, "[" + LOGTAG + "] showKidsLock");
        // The kids lock is shown on the UI thread; the first lambda reports true and the second
        // reports false, each through a kids-lock message.
        activity.runOnUiThread(() -> {
            MembershipManager.showKidsLock(activity,
            () -> {
                Log.d(LOGTAG, "[" + LOGTAG + "] Success");
                new CallbackPayload(sendMessage,BooleanResultCallback.result(true)).SendKidslockMessage();
                return null;
            },
            () -> {
                Log.d(LOGTAG, "False");
                new CallbackPayload(sendMessage,BooleanResultCallback.result(false)).SendKidslockMessage();
                return null;
            });
        });

    }

    public static void showLogoutConfirmPopupIfNeed(final Activity activity, String sendMessage)
    {
        activity.runOnUiThread(() -> {
            MembershipManager.showLogoutConfirmPopupIfNeed(
                    activity,
                    opened -> {
                        // The popup callback's opened value goes to the caller as a status result.
                        new CallbackPayload(sendMessage, StatusResultCallback.result(opened)).SendStatusResultMessage();
                        return null;
                    });
        });
    }

    public static void moveMoreApps(final Activity activity){
        Log.d(LOGTAG, "[" + LOGTAG + "] moveMoreApps");
        // The more-apps screen reports nothing back; the activity finishes itself from the SDK's
        // close callback.
        activity.runOnUiThread(()->PIDWrapperActivity.startActivityForMoreApps(activity,"Hello"));

    }

    public static String getDeviceUniqueIdentifier() {
		// The value from SSUDID.getSSUDID() is returned unchanged after logging.
		String deviceId = SSUDID.getSSUDID();
		Log.d("jordan", "getDeviceUniqueIdentifier called " + deviceId);
		return deviceId;
	}
}
