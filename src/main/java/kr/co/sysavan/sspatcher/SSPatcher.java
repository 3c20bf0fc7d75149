/*
 * Runs a startup patch check for an Android app and shows server-defined event popups. startCheck
 * starts a chain of PatchState steps, each posted to the main looper by moveToState: a network
 * check, download and caching of a version JSON, reuse or download of a list file, a diff that
 * fills a DownloadPlan, checksum-verified file downloads, and a final step that shows update or
 * notice dialogs and calls the start listener. parseVersionJson turns the version JSON into
 * VersionInfo and EventPopup objects, keeping only events that match the device timezone and
 * language. showEventPopup later shows the first popup whose shouldShow passes and records
 * exposures in an SQLite table. All state lives in one lazily created singleton, and
 * setApplication must run before initialize and startCheck.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.popup.ImagePopupView;

public class SSPatcher {
	private final static String TAG = "sspatcher";
	private final String PATCHER_VERSION_FILENAME = "version.json";

	/**
	 * Only market "details" URLs without a referrer parameter are changed. MarketUtil builds the
	 * referrer from the app id, the fixed source "evtpopup" and the popup's event id. The value is
	 * URI-encoded so its own separators cannot split the outer query, and any other URL is
	 * returned unchanged.
	 */
	static String appendReferrer(Context applicationContext, String url, EventPopup eventPopup) {
		if (!url.contains("referrer=") && url.startsWith("market://details?id=")) {
			MarketUtil.Referrer pr = new MarketUtil.Referrer();
			pr.appId = MarketUtil.Referrer.getAppId(applicationContext);
			pr.source = "evtpopup";
			pr.eventId = eventPopup.eventId;
			url += "&referrer=" + Uri.encode(MarketUtil.Referrer.toReferrerString(applicationContext, pr));
		}
		return url;
	}

	public static enum NetworkMode {
		None, Airplane, Wifi, ThreeG,
	}

	/**
	 * Wi-Fi maps to Wifi and mobile with a known subtype maps to ThreeG. A missing service, no
	 * active network, mobile with an unknown subtype, or any other network type returns None.
	 */
	public static NetworkMode getNetworkMode(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return NetworkMode.None;
		}

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return NetworkMode.None;
		}

		int type = ni.getType();
		int subType = ni.getSubtype();
		if (type == ConnectivityManager.TYPE_WIFI) {
			return NetworkMode.Wifi;
		} else if (type == ConnectivityManager.TYPE_MOBILE && subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			return NetworkMode.ThreeG;
		}

		return NetworkMode.None;
	}

	public enum EventDialogType {
		Alert, Image
	};

	/**
	 * shouldShow and recordExposure read the stored _data value differently for each type: a
	 * remaining count for Times, a yyyyMMddHHmmss stamp for Period, and 0 or 1 for UntilOk.
	 */
	enum EventExposeType {
		Times, Period, UntilOk
	};

	/**
	 * One popup parsed from the "event" array. eventId is the key of its row in the event table,
	 * and startDate/endDate are yyyyMMddHHmmss numbers that shouldShow compares as longs.
	 */
	public static class EventPopup {
		public String eventId;
		public String startDate;
		public String endDate;
		public String url;
		public EventExposeType exposeType;
		public int exposeValue;
		public Boolean urlInApp;
		public DialogContent dialog;
		public String checkScheme;
		public String installedCondition;
		public String paidCondition;
		public boolean runInstalledApp;

		EventPopup() {
		}

		/**
		 * Field-by-field copy used for linked popups. dialog is shared by reference, so only
		 * top-level fields such as url can later differ from the source entry.
		 */
		EventPopup(EventPopup popup) {
			this.eventId = popup.eventId;
			this.startDate = popup.startDate;
			this.endDate = popup.endDate;
			this.url = popup.url;
			this.exposeType = popup.exposeType;
			this.exposeValue = popup.exposeValue;
			this.urlInApp = popup.urlInApp;
			this.dialog = popup.dialog;
			this.checkScheme = popup.checkScheme;
			this.installedCondition = popup.installedCondition;
			this.paidCondition = popup.paidCondition;
			this.runInstalledApp = popup.runInstalledApp;
		}

		/**
		 * Upserts this event's row: a lookup by event id chooses UPDATE or INSERT. Both branches
		 * set _attime to the current time in milliseconds, which the one-hour rule in shouldShow
		 * reads. The handle is opened writable and closed at the end.
		 */
		private void recordEvent(String data) {
			long timeMillis = System.currentTimeMillis();
			String select = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventDatabase.getTableName());

			SQLiteDatabase dbReadable = SSPatcher.getInstance().getDatabase(false);

			Cursor cursor = dbReadable.rawQuery(select, new String[] { eventId });
			boolean isExist = cursor.getCount() != 0;
			cursor.close();
			if (isExist) {
				String query = String.format(Locale.US, "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?", EventDatabase.getTableName());
				dbReadable.execSQL(query, new Object[] { String.valueOf(data), String.valueOf(timeMillis), eventId });
			} else {
				String query = String.format(Locale.US, "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)", EventDatabase.getTableName());
				dbReadable.execSQL(query, new Object[] { eventId, String.valueOf(data), String.valueOf(timeMillis) });
			}
			dbReadable.close();
		}

		/**
		 * Returns true only if one of this app's own activities resolves a VIEW intent for the
		 * URL, because the intent is limited to this package. An exception, such as a bad URI, is
		 * logged and gives false.
		 */
		private static boolean canHandleUrl(String url) {
			try {
				Context application = AppContext.get();
				String myName = application.getPackageName();

				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				it.setPackage(myName);
				PackageManager pm = application.getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(it, 0);
				for (ResolveInfo resolveInfo : list) {
					if (myName.equals(resolveInfo.activityInfo.packageName)) {
						return true;
					}
				}
			} catch (Exception e) {
				PatcherLog.exception(TAG, "", e);
			}
			return false;
		}

		/**
		 * For UntilOk events this writes "1", which stops shouldShow from showing the event again.
		 * The click is logged as "scheme" when shouldShow replaced url with checkScheme, and as
		 * "url" otherwise.
		 */
		public void onOkClicked() {
			if (this.exposeType == EventExposeType.UntilOk) {
				recordEvent("1");
			}
			ActionLogger.getInstance().logEvent("patcher_event", "event_id", eventId, "button", "ok");

			if (url.equalsIgnoreCase(checkScheme)) {
				ActionLogger.getInstance().logEvent("patcher_event_ok", "event_id", eventId, "type", "scheme");
			} else {
				ActionLogger.getInstance().logEvent("patcher_event_ok", "event_id", eventId, "type", "url");
			}
		}

		public void onCloseClicked() {
			ActionLogger.getInstance().logEvent("patcher_event", "event_id", eventId, "button", "close");
		}

		/**
		 * Called right after a popup is shown. false, which showEventPopup passes for linked
		 * popups, records nothing.
		 */
		void recordExposure(boolean isAlertShowed) {
			if (isAlertShowed) {
				String data = null;
				switch (exposeType) {
				// The first exposure stores exposeValue - 1 and later ones decrement the stored
				// count. With exposeValue 3 the stored values go 2, 1, 0, and shouldShow shows
				// only while the value is above 0, so the event appears three times.
				case Times:
					String select = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventDatabase.getTableName());
					SQLiteDatabase dbReadable = SSPatcher.getInstance().getDatabase(true);
					Cursor cursor = dbReadable.rawQuery(select, new String[] { eventId });
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						data = cursor.getString(1);
					}
					cursor.close();
					dbReadable.close();
					if (data == null) {
						data = String.valueOf(exposeValue - 1);
					} else {
						long remainCount = Long.parseLong(data) - 1;
						data = String.valueOf(remainCount);
					}
					break;
				// Stores the time exposeValue hours from now in the same yyyyMMddHHmmss form as
				// the dates. shouldShow shows the event again only once now is past it, so
				// exposeValue 24 allows at most one showing per day.
				case Period:
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.HOUR_OF_DAY, exposeValue);
					data = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
							calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
					break;
				// Each exposure resets the value to 0, and only onOkClicked replaces it with 1.
				// The popup therefore keeps returning, after the one-hour gap, until OK is
				// pressed.
				case UntilOk:
					data = "0";// init to 0, not decided yet
					break;
				default:
					break;
				}

				// recordEvent also refreshes _attime, which starts the one-hour quiet period
				// checked in shouldShow.
				recordEvent(data);
			}
		}

		/**
		 * Checks run in this order: installed-app condition, paid condition, date window, and
		 * then, unless bForce is set, the first-launch window and the stored exposure row. bForce
		 * skips only those last two checks. attime is the caller's current time in milliseconds.
		 * This method may replace url with checkScheme.
		 */
		public boolean shouldShow(long attime, boolean bForce) {
			Context ctx = AppContext.get();

			// With a checkScheme, "installed" requires some activity to resolve the scheme, and
			// any value other than "both" requires none. The parser's default "not" therefore
			// shows the event only when the scheme is unhandled. Errors are logged and the
			// condition is then skipped.
			if (TextUtils.isEmpty(checkScheme) == false && ctx != null) {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(checkScheme));
					boolean bInstalled = !ctx.getPackageManager().queryIntentActivities(it, 0).isEmpty();

					PatcherLog.debug(TAG, "CheckUrlScheme : " + checkScheme + " -> installed : " + bInstalled);
					if ("both".equalsIgnoreCase(installedCondition) == false) {
						if ("installed".equalsIgnoreCase(installedCondition) != bInstalled) {
							return false;
						}
					}

					// When the target app is present and runInstalledApp is set, the OK action
					// opens the scheme instead of the configured url. onOkClicked detects this
					// swap by comparing url with checkScheme.
					if (bInstalled && runInstalledApp) {
						this.url = this.checkScheme;
					}
				} catch (Exception e) {
					PatcherLog.exception(TAG, "CheckUrlScheme Exception", e);
				}
			}

			// Same pattern for the paid condition: "paid" requires PatcherUtil.isPaid to be true,
			// and any other non-empty value except "both" requires it to be false.
			if (TextUtils.isEmpty(paidCondition) == false && "both".equalsIgnoreCase(paidCondition) == false) {
				if ("paid".equalsIgnoreCase(paidCondition) != PatcherUtil.isPaid(ctx)) {
					return false;
				}
			}

			// now is built as a yyyyMMddHHmmss long so it compares numerically with startDate,
			// endDate and stored Period stamps. Both ends of the date window are inclusive.
			Calendar calendar = Calendar.getInstance();
			String now_s = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			long now = Long.parseLong(now_s);
			if (now < Long.parseLong(this.startDate) || Long.parseLong(this.endDate) < now) {
				return false;
			} else {
				if (bForce) {
					return true;
				}

				// When popup checking is set to skip, a popup with a non-empty url that this app
				// cannot open itself is suppressed during the first FIRST_CHECK_TIME (6 hours)
				// after the stored first launch.
				if (getInstance().isSkipPopupCheck()) {
					long firstLaunchTime = getInstance().getFirstLaunchTime();
					long sinceFirstLaunch = System.currentTimeMillis() - firstLaunchTime;
					if (!TextUtils.isEmpty(this.url) && !canHandleUrl(this.url) && sinceFirstLaunch < SSPatcher.FIRST_CHECK_TIME) {
						return false;
					}
				}

				String select = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventDatabase.getTableName());

				SQLiteDatabase dbReadable = SSPatcher.getInstance().getDatabase(true);

				String data = null, attimeS = null;
				Cursor cursor = dbReadable.rawQuery(select, new String[] { eventId });
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					data = cursor.getString(1);
					attimeS = cursor.getString(2);
				}
				cursor.close();
				dbReadable.close();
				// If _data does not parse, _attime is never parsed either, so both values stay 0.
				long data_value = 0L;
				long attime_value = 0L;
				try {
					data_value = Long.parseLong(data);
					attime_value = Long.parseLong(attimeS);
				} catch (NumberFormatException e) {
					data_value = 0L;
				}
				boolean bShow = false;
				// Having no row means the event was never shown, so it is shown.
				if (data == null && attimeS == null) {
					// not exist
					bShow = true;
				} else {
					// Any existing row blocks the event for 3,600,000 ms after its _attime,
					// whatever the expose type. For example, a row written 30 minutes before
					// attime makes this return false.
					if (attime_value + (60 * 60 * 1000) >= attime) {
						// 마지막 방문으로부터 1시간이 지나지 않음.
						return false;
					}
					switch (exposeType) {
					case Times:
						if (data_value > 0L)
							bShow = true;
						break;
					case Period:
						if (now > data_value)
							bShow = true;
						break;
					case UntilOk:
						if (data_value == 0)
							bShow = true;
						break;
					default:
						break;
					}
				}
				return bShow;
			}
		}

	}

	/**
	 * Receives the latest and previous list data and fills the DownloadPlan. When set, it replaces
	 * the override, the built-in event-image step and the move to StateCheckFileAndDownload in
	 * StateDiffList.
	 */
	public interface DiffHandler {
		boolean handle(String strLatestList, String strPreviousList, DownloadPlan downloadPlan);
	}

	/**
	 * Called instead of DiffHandler when setUseListHandler(true) is set. It gets no DownloadPlan,
	 * and the state is not advanced after it returns; prepareDownload is the public entry that
	 * adds event images and starts the download step.
	 */
	public interface ListCompareHandler {
		/**
		 * @param strLatestList latest list data
		 * @param strPreviousList previously cached list data
		 */
		boolean compare(String strLatestList, String strPreviousList);
	}

	/**
	 * Applied in StateDiffList only when no DiffHandler is set and both list configs exist. The
	 * built-in event-image step and the download step run after it, and its Boolean result is
	 * ignored.
	 */
	public interface DiffOverride {
		Boolean apply(String strLatestList, String strPreviousList, DownloadPlan downloadPlan);
	}

	/**
	 * Handed to a PopupInterceptor. Setting handled to true makes showEventPopup return result
	 * without showing any popup of its own.
	 */
	public static class PopupParams {
		public Activity activity;
		public ViewGroup group;
		public boolean handled = false;
		public boolean result = true;
	}

	/**
	 * Collects the work for StateCheckFileAndDownload. completed counts items that are already
	 * current or have finished, and is compared with items.size() to detect the end. removals are
	 * deleted before any download, and paths holds url+path keys used to drop duplicates.
	 * startCheck creates a new plan, and StateDiffList clears completed, items and removals but
	 * not paths.
	 */
	public class DownloadPlan { // 다운로드 계획
		public int completed = 0; // 완료된 아이템 수
		public ArrayList<DownloadItem> items; // 다운로드 아이템 리스트
		public ArrayList<String> removals;
		public HashSet<String> paths;

		public DownloadPlan() {
			this.completed = 0;
			this.items = new ArrayList<DownloadItem>();
			this.removals = new ArrayList<String>();
			this.paths = new HashSet<String>();
		}

		// 받을 파일을 리스트업한다.
		// path 가 비어있으면 url을 저장 경로로 사용한다.
		public void addDownload(String url, String checksum, String path, Boolean deleteOld) {
			// An empty path means the file is saved under its url. The duplicate key is url
			// concatenated with the resulting path, so one url may be saved under two paths, but a
			// repeated pair is ignored.
			if (TextUtils.isEmpty(path)) {
				path = url;
			}

			String pathCode = url + path;
			if (this.paths.contains(pathCode)) {
				return;
			}
			this.paths.add(pathCode);

			DownloadItem item = new DownloadItem();
			item.url = url;
			item.checksum = checksum;
			item.path = path;
			item.deleteOld = deleteOld;
			this.items.add(item);
		}

	}

	public class DownloadItem { // 다운로드 아이템.
		public String url; // 받을 경로
		public String checksum; // 파일 체크섬
		public String path; // 저장될 상대 경로
		public Boolean deleteOld; // 체크섬이 다른 기존 파일을 지울지 여부

		/**
		 * The defaults are empty strings and deleteOld true. addDownload overwrites all four
		 * fields.
		 */
		public DownloadItem() {
			this.url = "";
			this.checksum = "";
			this.path = "";
			this.deleteOld = true;
		}
	}

	/**
	 * StateCheckFileAndDownload calls this with (completed, total): first with (0, total), then
	 * after each item is found current or its download callback returns, whether or not the
	 * download succeeded.
	 */
	public interface ProgressListener {
		void onProgress(int currentCount, int maxCount);
	}

	/**
	 * true is reported for the OK button or OK area of an event popup. false is reported for
	 * close, cancel, and the back key on image popups.
	 */
	public interface EventResultListener {
		void onResult(boolean isOk);
	}

	/**
	 * Called in StateDownloadVersion only when there is no cached version.json text, before the
	 * network request is made.
	 */
	public interface ErrorListener {
		void onError();
	}

	/**
	 * Called in StateEnd once VersionInfo exists and showNoticeDialogs did not show the
	 * forced-update dialog.
	 */
	public interface StartListener {
		void onStart();
	}

	/**
	 * Runs before showEventPopup chooses a popup. Anything it throws is logged, and the normal
	 * popup logic then continues.
	 */
	public interface PopupInterceptor {
		void intercept(PopupParams params);
	}

	// 버전 관련 json
	public class VersionInfo {
		/**
		 * -1 means the field was missing. StateDownloadVersion stops on -1, and on 0 after
		 * caching. appVersion is compared with the installed version after both are scaled by
		 * 1000.
		 */
		public int version; // version.json 버전
		public String notice; // notice
		public String listUrl; // listdata.url
		public String listChecksum; // listdata.checksum
		public String listLocalPath; // listdata.localpath
		public double appVersion; // app info version
		public String updateUrl; // update url
		public Boolean forceUpdate; // force_update
		public String appNotice; // app info notice
		public int actionLogCountPerOnce;
		/**
		 * null when the JSON has no "event" array; otherwise it holds only events whose timezone
		 * and language filters match the device.
		 */
		public ArrayList<EventPopup> events;

		public VersionInfo() {
			this.version = -1;
			this.notice = "";
			this.listUrl = "";
			this.listChecksum = "";
			this.listLocalPath = "";
			this.appVersion = -1;
			this.updateUrl = "";
			this.forceUpdate = false;
			this.appNotice = "";
			this.actionLogCountPerOnce = 0;
		}
	}

	// 리스트정보
	public class ListConfig {
		/**
		 * -1 means the list is missing or unparsed. A downloaded list with -1 ends the check
		 * without replacing the cached file.
		 */
		public int version;
		public String data;

		public ListConfig() {
			this.version = -1;
			this.data = "";
		}
	}

	/**
	 * The parser fills either the alert fields (title, message, button texts) or the image fields
	 * (path, url, checksum, click rects), according to type. The other set stays null.
	 */
	public class DialogContent {
		public EventDialogType type; // 이벤트 다이얼로그 타입
		public String title; // 다이얼로그 타이틀
		public String message; // 다이얼로그 메시지
		public String okButton; // 확인 버튼 텍스트
		public String closeButton; // 닫기 버튼 텍스트
		public String imageLocalPath; // 이벤트다이얼로그 이미지 로컬파일
		public String imageUrl; // 이벤트다이얼로그 이미지 다운로드 path
		public String imageChecksum; // 이벤트다이얼로그 이미지 체크섬
		public Rect okRect; // 이벤트 다이얼로그 오키버튼 위치
		public Rect closeRect; // 이벤트 다이얼로그 클로즈버튼 위치
	}

	/**
	 * Created on the first getInstance call. Every piece of patch and popup state, including the
	 * application and the current activity, lives in this one object.
	 */
	private static SSPatcher instance = null;

	public static SSPatcher getInstance() {
		if (instance == null)
			instance = new SSPatcher();
		return instance;
	}

	private SSPatcher() {
		startTime = System.currentTimeMillis();
	}

	public boolean isNetworkAvailable() {
		return isNetworkConnected(application);
	}

	/**
	 * Returns true only when an active network exists and reports that it is connected.
	 */
	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}

		return ni.isConnected();
	}

	/**
	 * 21,600,000 ms: the window after first launch in which shouldShow applies the canHandleUrl
	 * filter.
	 */
	final private static int FIRST_CHECK_TIME = 6 * 60 * 60 * 1000; // 6 hours

	public enum SplashWindowType { // Splash 윈도우 타입
		ProgressBarType, SpinType,
	};

	private long startTime;
	private VersionInfo versionInfo; // 각종 버전정보
	/**
	 * previous holds the list parsed from the local cache, or defaults; latest holds the newest
	 * list. Both refer to the same object when the cached list is reused or no list URL exists.
	 */
	private ListConfig latestListConfig; // 변한 리스트정보
	private ListConfig previousListConfig; // 기존 리스트정보
	private boolean mShowSplash = true; // Splash 보일지 여부
	/**
	 * Every state step is posted here, so the chain runs on the main thread, one step per message.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Application application = null;
	private Activity activity = null;
	/**
	 * Holds the last state requested, set when moveToState is called rather than when its posted
	 * step runs.
	 */
	private PatchState mState = PatchState.StateNone;
	private ProgressDialog mProgressDialog = null;
	private DiffHandler mListDiffHandler = null;
	private DiffOverride mListDiffOverride = null;
	private ListCompareHandler mListCompareHandler = null;
	/**
	 * Created by startCheck. StateDiffList and prepareDownload need it to be non-null.
	 */
	private DownloadPlan mDownloadPlan; // 다운로드 받을 파일리스트
	private boolean mUseListDiffOverride = false; // 새로운 비교 방식으로 할지 여부
	private ProgressListener mProgressListener = null;
	private EventResultListener mEventListener = null;
	private ErrorListener mErrorListener = null;
	private StartListener mStartListener = null;
	private PopupInterceptor mPopupInterceptor = null;
	private String versionUrl = null;
	private String cmsId = null;
	private String marketUrl = null;
	/**
	 * When false, an existing local list file is reused without verifying its checksum.
	 */
	private boolean mbCheckFileHash = true;
	private double mCurrentAppVersion = 0;
	private EventDatabase mDatabase = null;
	private boolean mbSkipFatalDialog = false; // Fatal 다이얼로그 안보일지
	private boolean mbCheckNetwork = true;
	private boolean mNoticeShowed = false;
	private SplashWindowType mSplashType = SplashWindowType.ProgressBarType; // SplashWindow 타입
	/**
	 * Parallel downloading also requires API level 14 (Ice Cream Sandwich) or higher; otherwise
	 * the default executor is used.
	 */
	private boolean mbParallelDownload = true;
	private long mFirstLaunchTime;
	private boolean mSkipPopupCheck = false;

	enum PatchState {
		StateNone, StateBegin, StateCheckAirplainMode, StateCheckNetwork, StateDownloadVersion, StateDownloadList, StateDiffList, StateCheckFileAndDownload, StateEnd,
	}

	/**
	 * Must be called first. It sets the shared AppContext that EventPopup uses and creates the
	 * event database, and initialize reads the package manager through application.
	 */
	public void setApplication(Application app) {
		application = app;
		AppContext.set(application);

		mDatabase = new EventDatabase(application);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setShowSplash(Boolean showSplash) {
		mShowSplash = showSplash;
	}

	public void setUseListHandler(boolean use) {
		mUseListDiffOverride = use;
	}

	public void initialize(String _cmsId, String _marketUrl) {
		initializeWithExtra(_cmsId, _marketUrl, null);
	}

	/**
	 * Stores the ids, initialises ActionLogger, derives mCurrentAppVersion from versionName, and
	 * builds versionUrl from the CMS id and the store name. startCheck does nothing until
	 * versionUrl is set.
	 */
	public void initializeWithExtra(String _cmsId, String _marketUrl, String extra) {
		PatcherLog.debug(TAG, String.format("CMSID:%s", _cmsId));
		cmsId = _cmsId;
		marketUrl = _marketUrl;
		ActionLogger.getInstance().init(application, cmsId, marketUrl, extra);

		String appVer = null;
		try {
			appVer = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			PatcherLog.error(TAG, e.getMessage());
			appVer = "0.0";
		}
		try {
			mCurrentAppVersion = Double.valueOf(appVer);
		} catch (NumberFormatException e) {
			mCurrentAppVersion = 0;
		}
		// When versionName is not a plain number, commas become dots and everything after the
		// first dot is joined. "1.2.3" becomes "1.23", so mCurrentAppVersion is 1.23, which
		// compares as 1230. A name with only one separator stays 0.
		if (mCurrentAppVersion == 0) {
			try {
				String strVersion = appVer.replace(",", ".");
				int firstIdx = strVersion.indexOf(".");
				int lastIdx = strVersion.lastIndexOf(".");
				if (firstIdx > 0 && lastIdx > 0 && firstIdx != lastIdx) {
					String s1 = strVersion.substring(0, firstIdx);
					String s2 = strVersion.substring(firstIdx);
					s2 = s2.replace(".", "");
					strVersion = s1 + "." + s2;
					
					mCurrentAppVersion = Double.valueOf(strVersion);
				}
			} catch (Exception e) {
			}
		}

		String storeName = ActionLogger.getInstance().getStoreName("unknown");
		versionUrl = String.format("https://fs.example/app/version/%s_%s", _cmsId, storeName);

	}

	/* 패치 상태 전환 */
	public void moveToState(PatchState state) {
		// Each case posts its work to mMainHandler and returns. The posted step then calls
		// moveToState for the next state, so Begin, CheckAirplainMode, CheckNetwork,
		// DownloadVersion, DownloadList, DiffList, CheckFileAndDownload and End run one message at
		// a time, with early exits to End.
		switch (state) {
		case StateBegin:
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The spin type shows an indeterminate dialog. The bar type starts at 0 of 1,
					// and updateProgress later sets its maximum to the number of download items.
					if (mShowSplash) {
						if (mSplashType == SplashWindowType.SpinType) {
							mProgressDialog = new ProgressDialog(activity);
							mProgressDialog.setMessage(application.getString(R.string.sspatcher_check_update));
						} else if (mSplashType == SplashWindowType.ProgressBarType) {
							mProgressDialog = new ProgressDialog(activity);
							mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mProgressDialog.setMax(1);
							mProgressDialog.setProgress(0);
							mProgressDialog.setMessage(application.getString(R.string.sspatcher_check_update));
						}
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.show();
					}
					moveToState(PatchState.StateCheckAirplainMode);
				}
			});
			break;
		case StateCheckAirplainMode:
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// This step does no check of its own and forwards straight to the network
					// check.
					moveToState(PatchState.StateCheckNetwork);
				}
			});
			break;
		case StateCheckNetwork:
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Without a connection the flow goes straight to StateEnd, which falls back to
					// the cached version and list files.
					if (!isNetworkAvailable()) {
						moveToState(PatchState.StateEnd);
					} else {
						moveToState(PatchState.StateDownloadVersion);
					}
				}
			});
			break;
		case StateDownloadVersion:
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					VersionInfo info = null;
					
					// The cached version.json is parsed into versionInfo before the request. The
					// failure path below clears it again, and StateEnd then reparses the same
					// file.
					String strVersion = FileUtil.readText(FileUtil.getFile(PATCHER_VERSION_FILENAME));
					if (TextUtils.isEmpty(strVersion) == false) {
						info = parseVersionJson(strVersion);
					} else {
						if (mErrorListener != null) {
							mErrorListener.onError();
						}
					}
					versionInfo = info;
					final DownloadTask task = new DownloadTask(versionUrl);
					PatcherLog.debug(TAG, String.format("StateDownLoadVersion:%s", versionUrl));
					task.setListener(new DownloadTask.Listener() {
												
						@Override
						public void onResult(int resultCode, Boolean requested, Boolean error) {
							// An error, a request that was not made, or a non-200 status clears
							// versionInfo and ends the check.
							if (error || !requested || resultCode != HttpURLConnection.HTTP_OK) {
								versionInfo = null;
								moveToState(PatchState.StateEnd);
								return;
							}

							if (requested && resultCode == HttpURLConnection.HTTP_OK) {
								String response = task.getResponseText();

								VersionInfo info = parseVersionJson(response);

								if (info == null) {
									moveToState(PatchState.StateEnd);
								} else {
									// A response without a version ends the check without
									// overwriting the cache, so versionInfo keeps the value from
									// the cached file.
									if (info.version == -1) {
										moveToState(PatchState.StateEnd);
										return;
									}
									versionInfo = info;

									FileUtil.writeText(FileUtil.getFile(PATCHER_VERSION_FILENAME), response);

									// Version 0 ends the check after caching and skips the list.
									if (info.version == 0) {
										moveToState(PatchState.StateEnd);
									} else {
										// Scaling by 1000 and truncating to int turns the versions
										// into comparable integers. With installed 1.23 (1230) and
										// server 1.3 (1300), the list download is skipped and
										// StateEnd's notice dialogs offer the update.
										int currentVersion = (int) (mCurrentAppVersion * 1000);
										int latestVersion = (int) (info.appVersion * 1000);
										if (currentVersion >= latestVersion) {
											moveToState(PatchState.StateDownloadList);
										} else {
											moveToState(PatchState.StateEnd);
										}
									}
								}
							}
						}
					});
					task.execute(DefaultExecutor.get());
				}
			});
			break;

		case StateDownloadList:
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Without version info this step returns without posting another state.
					if (versionInfo == null) {
						return;
					}

					Boolean bLocalFile = false;
					final String listpath = versionInfo.listLocalPath;
					final String listChecksum = versionInfo.listChecksum.trim().toLowerCase(Locale.US);
					File file = FileUtil.getFile(listpath);
					// A local list file counts as usable when it exists and either hash checking
					// is off or its checksum matches listChecksum, ignoring case.
					if (file.exists()) {
						if (!mbCheckFileHash) {
							bLocalFile = true;
						} else {
							String actualChecksum = FileUtil.getChecksum(file);
							bLocalFile = listChecksum.equalsIgnoreCase(actualChecksum);
						}
					}

					Boolean bLocalParseSuccess = false;
					final ListConfig config = new ListConfig();

					if (bLocalFile) {
						// readVersionFile(null) reads versionInfo.listLocalPath and strips a
						// leading byte-order mark before parsing.
						String response = readVersionFile(null);
						if (TextUtils.isEmpty(response) == false) {
							try {
								JSONObject json = new JSONObject(response);
								config.version = json.optInt("version", -1);
								config.data = json.optString("data", "");
								bLocalParseSuccess = true;
							} catch (JSONException e) {
								PatcherLog.debug(TAG, e.toString());
							}
						}
					}
					// Both configs refer to the same object: the parsed local list or, when it is
					// missing or invalid, an empty ListConfig (version -1, data "").
					previousListConfig = config;
					latestListConfig = config;

					// When the list is reused, latest and previous are identical, so the diff sees
					// no change in list data.
					if (bLocalFile && bLocalParseSuccess) {
						moveToState(PatchState.StateDiffList);
					} else {
						if (TextUtils.isEmpty(versionInfo.listUrl) == false) {
							final DownloadTask task = new DownloadTask(versionInfo.listUrl);

							task.setRetryCount(3);
							task.setListener(new DownloadTask.Listener() {
								@Override
								public void onResult(int resultCode, Boolean requested, Boolean error) {
									if (error || !requested || resultCode != HttpURLConnection.HTTP_OK) {
										moveToState(PatchState.StateEnd);
										return;
									}

									if (requested && resultCode == HttpURLConnection.HTTP_OK) {

										// The downloaded bytes are decoded with the platform
										// default charset, and a leading byte-order mark is
										// removed.
										String response = readVersionFile(task.getResponseBytes());
										boolean parsed = false;
										ListConfig latest = new ListConfig();

										try {
											JSONObject json = new JSONObject(response);
											latest.version = json.optInt("version", -1);
											latest.data = json.optString("data", "");
											parsed = true;
										} catch (JSONException e) {
											PatcherLog.debug(TAG, e.toString());
										}

										if (parsed) {
											// A list without a version ends the check.
											// latestListConfig then still refers to the local
											// list.
											if (latest.version == -1) {
												moveToState(PatchState.StateEnd);
												return;
											}
											latestListConfig = latest;
											// Only the latest config is replaced and cached, so
											// previousListConfig keeps the old local list for the
											// diff.
											FileUtil.writeText(FileUtil.getFile(versionInfo.listLocalPath), response);
											moveToState(PatchState.StateDiffList);
										} else {
											Log.d(TAG, "Update files are not found.");
											moveToState(PatchState.StateEnd);
										}

									}

								}
							});
							task.execute(DefaultExecutor.get());
						} else {
							// With no list URL, the diff runs with both configs set to the local
							// or empty list.
							moveToState(PatchState.StateDiffList);
						}
					}

				}
			});
			break;
		case StateDiffList:
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The plan is reset on each run so that items from an earlier pass are not
					// downloaded again.
					mDownloadPlan.completed = 0;
					mDownloadPlan.items.clear();
					mDownloadPlan.removals.clear();

					// Compare-handler mode: only mListCompareHandler runs, and nothing further is
					// posted from here.
					if (mUseListDiffOverride) {
						if (mListCompareHandler != null) {
							// Progress 1 of the initial maximum 1 shows a full bar while the
							// handler runs.
							if (mProgressDialog != null && mSplashType == SplashWindowType.ProgressBarType) {
								mProgressDialog.setProgress(1);
							}
							mListCompareHandler.compare(latestListConfig.data, previousListConfig.data);
						}
					} else {
						if (mListDiffHandler != null) {
							if (mProgressDialog != null && mSplashType == SplashWindowType.ProgressBarType) {
								mProgressDialog.setProgress(1);
							}
							mListDiffHandler.handle(latestListConfig.data, previousListConfig.data, mDownloadPlan);
						} else {
							// Default mode: the optional override fills the plan, then event
							// images are added and the download step starts.
							if (mListDiffOverride != null) {
								if (latestListConfig != null && previousListConfig != null) {
									PatcherLog.debug(TAG, "mLatestListConfig != null && mPrevListConfig != null");
									if (mProgressDialog != null && mSplashType == SplashWindowType.ProgressBarType) {
										mProgressDialog.setProgress(1);
									}
									mListDiffOverride.apply(latestListConfig.data, previousListConfig.data, mDownloadPlan);
								}
							}

							// 이벤트 다이얼로그를 기본 포맷으로 거르는 디프
							if (versionInfo != null) {
								if (versionInfo.events != null) {
									// Each image event adds its image with deleteOld true.
									// addDownload drops a repeated url and path pair, so two
									// events sharing one image fetch it once.
									for (EventPopup ep : versionInfo.events) {
										if (ep.dialog.type == EventDialogType.Image) {
											DialogContent dialog = ep.dialog;
											if (dialog.imageUrl != null && dialog.imageLocalPath != null && dialog.imageChecksum != null) {
												mDownloadPlan.addDownload(dialog.imageUrl, dialog.imageChecksum, dialog.imageLocalPath, true);
											}
										}
									}
								}
							}

							moveToState(PatchState.StateCheckFileAndDownload);
						}
					}

				}
			});
			break;

		case StateCheckFileAndDownload:
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					PatcherLog.debug(TAG, String.format(Locale.US, "download list cnt(%d)", mDownloadPlan.items.size()));

					// delete list 먼저 처리
					for (String remove : mDownloadPlan.removals) {
						PatcherLog.debug(TAG, String.format("remove file(%s)", remove));

						// Removal paths are resolved through FileUtil.getFile, and the result of
						// each delete is ignored.
						File file = FileUtil.getFile(remove);
						file.delete();
					}

					// Reports 0 of N before any work, so the bar's maximum is set even when every
					// item is already current.
					updateProgress(0, mDownloadPlan.items.size());
					if (mProgressListener != null) {
						mProgressListener.onProgress(0, mDownloadPlan.items.size());
					}

					// A ParallelExecutor is created for each run and shut down after the last
					// callback. The shared default executor is never shut down here.
					boolean useParallel = mbParallelDownload && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);

					ThreadPoolExecutor executor = useParallel ? new ParallelExecutor() : DefaultExecutor.get();
					for (final DownloadItem dl : mDownloadPlan.items) {
						Boolean startDownload = true;

						// The existing file's checksum is compared with the expected one, ignoring
						// case. An empty checksum, for example for a file that does not exist,
						// leads straight to a download.
						String checksum = FileUtil.getChecksum(FileUtil.getFile(dl.path));
						if (!TextUtils.isEmpty(checksum)) {
							if (checksum.toLowerCase(Locale.US).equals(dl.checksum.toLowerCase(Locale.US))) {
								// 이미 다운로드한 파일 받지 않음.
								PatcherLog.debug(TAG, String.format("already downloaded(%s,%s,%s)", dl.url, dl.path, dl.checksum));

								// 받은걸로 치고 표시할건 보여준다
								mDownloadPlan.completed++;
								updateProgress(mDownloadPlan.completed, mDownloadPlan.items.size());

								if (mProgressListener != null) {
									mProgressListener.onProgress(mDownloadPlan.completed, mDownloadPlan.items.size());
								}
								startDownload = false;
							} else {
								// A mismatched file is deleted before downloading only when
								// deleteOld is set; otherwise it stays until the new bytes
								// overwrite it.
								if (dl.deleteOld) {
									PatcherLog.debug(TAG, String.format("old file. delete(%s,%s,%s)", dl.url, dl.path, dl.checksum));
									File file = FileUtil.getFile(dl.path);
									file.delete();
								}
							}
						}
						if (startDownload) {
							final DownloadTask task = new DownloadTask(dl.url);
							final boolean parallel = useParallel;
							final ThreadPoolExecutor pool = executor;
							task.setListener(new DownloadTask.Listener() {
								@Override
								public void onResult(int resultCode, Boolean requested, Boolean error) {
									PatcherLog.debug(TAG, "Result: " + resultCode + " " + requested + " " + error + " " + String.format("download file (%s,%s,%s)", dl.url, dl.path, dl.checksum));
									// On HTTP 200 the bytes are written, and the file is deleted
									// if its checksum does not match, so a bad file is not treated
									// as current on the next run.
									if (requested && resultCode == HttpURLConnection.HTTP_OK) {
										File file = FileUtil.getFile(dl.path);
										FileUtil.writeBytes(file, task.getResponseBytes());

										String actualChecksum = FileUtil.getChecksum(file);
										if (actualChecksum == null || actualChecksum.equalsIgnoreCase(dl.checksum) == false) {
											PatcherLog.debug(TAG, String.format("download file but old. delete it (%s,%s,%s)", dl.url, dl.path, dl.checksum));
											file.delete();
										}
									}
									// completed also counts failed downloads, so the step reaches
									// its end once every callback has arrived. For example, 3
									// items with one failure still reach 3 of 3.
									mDownloadPlan.completed++;
									updateProgress(mDownloadPlan.completed, mDownloadPlan.items.size());

									if (mProgressListener != null) {
										mProgressListener.onProgress(mDownloadPlan.completed, mDownloadPlan.items.size());
									}

									if (mDownloadPlan.completed >= mDownloadPlan.items.size()) {
										// The parallel pool is shut down in a later main-thread
										// message, after this callback has returned.
										SSPatcher.this.mMainHandler.post(new Runnable() {
											@Override
											public void run() {
												if (parallel) {
													pool.shutdown();
												}
											}
										});
										PatcherLog.debug(TAG, "download finish");
										// finish
										moveToState(PatchState.StateEnd);
									}

								}
							});
							task.execute(executor);
						}
					}
					// Covers an empty plan, or one where every item was already current: no
					// download callback would end the step, so it ends here.
					if (mDownloadPlan.completed >= mDownloadPlan.items.size()) {
						PatcherLog.debug(TAG, "download finish");
						// finish
						moveToState(PatchState.StateEnd);
					}
				}
			});

			break;
		case StateEnd:
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Restores whatever earlier steps did not load, so StateEnd can work offline
					// from the cached version and list files.
					if (versionInfo == null) {
						String strVersion = FileUtil.readText(FileUtil.getFile(PATCHER_VERSION_FILENAME));
						if (TextUtils.isEmpty(strVersion) == false) {
							versionInfo = parseVersionJson(strVersion);
						}
					}
					// When the list file is missing or fails to parse, latestListConfig stays at
					// version -1 and data "".
					if (versionInfo != null && latestListConfig == null) {
						latestListConfig = new ListConfig();
						final String listpath = versionInfo.listLocalPath;
						final String response = FileUtil.readText(FileUtil.getFile(listpath));

						if (TextUtils.isEmpty(response) == false) {
							try {
								JSONObject json = new JSONObject(response);
								latestListConfig.version = json.optInt("version", -1);
								latestListConfig.data = json.optString("data", "");
							} catch (JSONException e) {
								PatcherLog.debug(TAG, e.toString());
							}
						}
					}

					// ProgressDialog 제거
					if (mProgressDialog != null) {
						// An exception from dismiss is logged, and the reference is cleared either
						// way.
						try {
							mProgressDialog.dismiss();
						} catch (Exception e) {
							PatcherLog.exception(TAG, "", e);
						}
						mProgressDialog = null;
					}

					// With the fatal dialog enabled, a missing versionInfo (no network response
					// and no cache) shows this dialog. Retry restarts startCheck, and Exit or
					// cancel ends the process through exitApp.
					if (mbSkipFatalDialog == false && (versionInfo == null || TextUtils.isEmpty(versionInfo.listUrl) == false && latestListConfig == null)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server);
						builder.setTitle(R.string.sspatcher_fatal_dlg_title);
						builder.setPositiveButton(R.string.sspatcher_dlg_retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startCheck();
							}
						});
						builder.setNegativeButton(R.string.sspatcher_dlg_exit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitApp(activity);
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								exitApp(activity);
							}
						});
						ActionLogger.getInstance().logEvent("patcher_error", "msg", "first_connection_failed");
						builder.show();
					} else if (versionInfo != null) {
						// Logs the app start with the paid flag, then flushes and sends the action
						// log before any notice is shown.
						boolean paid = PatcherUtil.isPaid(application);
						ActionLogger.getInstance().logEvent("start_app", "pu", paid ? "y" : "n");
						ActionLogger.getInstance().flush();
						ActionLogger.getInstance().send(1);

						// start app
						boolean canStart = mbCheckNetwork ? showNoticeDialogs(activity) : true;

						if (mStartListener != null && canStart) {
							mStartListener.onStart();
						}
					}
				}
			});
			break;
		default:
			break;

		}
		mState = state;
	}

	/**
	 * Updates the splash only in progress-bar mode, setting the updating message, the maximum and
	 * the current count on every call.
	 */
	private void updateProgress(int completed, int max) {
		if (mProgressDialog != null) {
			if (mSplashType == SplashWindowType.ProgressBarType) {
				mProgressDialog.setMessage(application.getString(R.string.sspatcher_patcher_updating_now));
				mProgressDialog.setMax(max);
				mProgressDialog.setProgress(completed);
			}
		}

	}

	/**
	 * Returns whether a popup was shown, or the interceptor's result if it handled the call.
	 * Steps: remove any existing image popup, offer the call to the interceptor, check for a
	 * linked popup, then show the first event whose shouldShow passes. At most one popup is shown
	 * per call.
	 */
	public boolean showEventPopup(ViewGroup group, boolean fForce) {
		boolean bShowEventPopup = false;
		ArrayList<EventPopup> popupList;

		if (versionInfo == null) {
			return bShowEventPopup;
		}

		if (versionInfo.events == null) {
			return bShowEventPopup;
		}

		// A null group means the popup is attached to the activity's decor root view.
		if (group == null) {
			// use activity's base root view
			group = (ViewGroup) activity.getWindow().getDecorView().getRootView();
		}
		// Removing the previous overlay first keeps at most one popup container attached through
		// popupView.
		hidePopupView(group);

		if (mPopupInterceptor != null) {
			try {
				// 호출자가 intercept해서 다른 팝업을 보여주거나
				// sspatcher popup 을 생략할 수 있도록 하고 충돌을 피한다.
				PopupParams params = new PopupParams();
				params.activity = activity;
				params.group = group;

				mPopupInterceptor.intercept(params);
				if (params.handled) {
					return params.result;
				}
			} catch (Throwable e) {
				PatcherLog.exception(TAG, "", e);
			}

		}

		popupList = versionInfo.events;
		// A linked popup replaces the whole list and forces the display, skipping the
		// stored-exposure and first-launch checks.
		EventPopup linked = findLinkedPopup(System.currentTimeMillis());

		if (linked != null) {
			popupList = new ArrayList<EventPopup>(1);
			popupList.add(linked);
			fForce = true; // 강제진입
		}

		boolean bRecord = (linked == null); // sspatcher 팝업으로 진입한경우에는 기록하지 않음

		long now = System.currentTimeMillis();
		// Events are tried in JSON order and the first match wins. An image event whose file is
		// missing yields no view, so the loop moves on to the next candidate.
		for (EventPopup e : popupList) {
			if (e.shouldShow(now, fForce)) {
				final EventPopup popup = e;
				final String url = popup.url;
				if (e.dialog.type == EventDialogType.Alert) {
					Dialog dialog = createAlertDialog(e);
					dialog.show();
					bShowEventPopup = true;
					// Exposure is recorded after show, so the quiet hour and the count start with
					// this display. Linked popups record nothing.
					e.recordExposure(bRecord);
					break;
				} else {
					final ImagePopupView view = createImagePopup(e);

					if (view != null) {
						if (e.dialog.okRect != null) {
							final ViewGroup popupGroup = group;
							view.setClickArea(e.dialog.okRect, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popup.onOkClicked();
									hidePopupView(popupGroup);
									if (mEventListener != null) {
										mEventListener.onResult(true);
									}

									// The OK area first removes the overlay, then opens the URL
									// with a referrer in a new task. A missing handler is logged
									// instead of thrown.
									String openUrl = appendReferrer(application, url, popup);

									Intent it = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(openUrl));
									it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										application.startActivity(it);
									} catch (ActivityNotFoundException ex) {
										PatcherLog.exception(TAG, "", ex);
									}
								}
							});
						}
						if (e.dialog.closeRect != null) {
							final ViewGroup popupGroup = group;
							view.setClickArea(e.dialog.closeRect, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popup.onCloseClicked();
									hidePopupView(popupGroup);
									if (mEventListener != null) {
										mEventListener.onResult(false);
									}
								}
							});
						}

						// 이미지 보여줄때는 키보드 대응이 안됨 그래서 activity에서 포커스
						// 가져와야함
						View currentFocus = activity.getCurrentFocus();

						// Setup Container
						RelativeLayout popupContainerView = popupView = new RelativeLayout(activity);
						// The overlay is black at alpha 175 of 255, fills the group, and centers
						// the image view. It is stored in popupView so hidePopupView can remove
						// it.
						popupContainerView.setBackgroundColor(Color.argb(175, 0, 0, 0));
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						popupContainerView.addView(view, params);
						group.addView(popupContainerView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						// Focus Steal
						popupContainerView.setFocusableInTouchMode(true);
						// The container takes focus so it receives the back key. The view that had
						// focus is saved in the tag, and hidePopupView restores it.
						popupContainerView.setFocusable(true);
						popupContainerView.requestFocus();
						popupContainerView.setTag(currentFocus);

						// Touch Steal
						popupContainerView.setOnClickListener(new View.OnClickListener() {
							// An empty click listener makes the overlay consume taps, so views
							// beneath it cannot be touched.
							@Override
							public void onClick(View v) {

							}
						});

						final ViewGroup popupGroup = group;
						popupContainerView.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								// Both the down and up events of the back key are consumed, but
								// the close action runs only on up, so one press closes the popup
								// once.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									if (event.getAction() == KeyEvent.ACTION_UP) {
										popup.onCloseClicked();
										hidePopupView(popupGroup);
										if (mEventListener != null) {
											mEventListener.onResult(false);
										}
									}
									return true;
								}
								return false;
							}
						});

						bShowEventPopup = true;
						e.recordExposure(bRecord);
						break;
					}
				}
			}
		}
		return bShowEventPopup;
	}

	/**
	 * Returns a readable or writable handle from EventDatabase. Each caller in EventPopup closes
	 * the handle it gets.
	 */
	SQLiteDatabase getDatabase(boolean forReadOnly) {
		return forReadOnly ? mDatabase.getReadableDatabase() : mDatabase.getWritableDatabase();
	}

	/**
	 * Reads the linked-popup prefix and expiry from preferences and returns a copy of the first
	 * event whose id starts with that prefix. Both preferences are cleared when a match is found
	 * or the expiry has passed, so a linked popup is used once.
	 */
	private EventPopup findLinkedPopup(long now) {
		final String linked_prefix = PatcherUtil.getPref(application, "sspatcher_linked_popup_event_id_prefix", "").trim();
		if (TextUtils.isEmpty(linked_prefix)) {
			return null;
		}

		final String myExpiredTime = PatcherUtil.getPref(application, "sspatcher_linked_popup_expired_time", "0").trim();
		// If the stored expiry does not parse, it stays Long.MAX_VALUE and never expires. The
		// default "0" expires at once for any real current time.
		long expiredTime = Long.MAX_VALUE;
		try {
			expiredTime = Long.parseLong(myExpiredTime);
		} catch (NumberFormatException e) {
			PatcherLog.exception(TAG, "", e);
		}

		if (now > expiredTime) {
			LinkedPopup.clearLinkedPopup();
			return null;
		}

		// The copy is returned, so changes shouldShow makes to url do not alter the entry in
		// versionInfo.events.
		final ArrayList<EventPopup> popupList = versionInfo.events;
		for (int i = 0, n = popupList.size(); i < n; ++i) {
			EventPopup p = popupList.get(i);

			if (p != null && p.eventId != null && p.eventId.startsWith(linked_prefix)) {
				LinkedPopup.clearLinkedPopup();
				return new LinkedPopup(p);
			}
		}

		return null;
	}

	private static class LinkedPopup extends EventPopup {
		LinkedPopup(EventPopup ep) {
			super(ep);
		}

		/**
		 * Resets both linked-popup preferences to their empty defaults, so findLinkedPopup returns
		 * null until they are set again.
		 */
		static void clearLinkedPopup() {
			Application app = SSPatcher.getInstance().application;
			PatcherUtil.putPref(app, "sspatcher_linked_popup_event_id_prefix", "");
			PatcherUtil.putPref(app, "sspatcher_linked_popup_expired_time", "0");
		}
	}

	/**
	 * Builds the dialog but does not show it. The OK button is added only when okButton is
	 * non-empty, and it opens the URL with a referrer in a new task. Close and cancel both report
	 * false.
	 */
	public Dialog createAlertDialog(EventPopup e) {
		final EventPopup popup = e;
		final String url = e.url;
		// 공지 다이얼로그 만들기
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(e.dialog.message);
		builder.setTitle(e.dialog.title);

		if (TextUtils.isEmpty(e.dialog.okButton) == false) {
			builder.setPositiveButton(e.dialog.okButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					popup.onOkClicked();
					if (mEventListener != null) {
						mEventListener.onResult(true);
					}

					String openUrl = appendReferrer(application, url, popup);
					Intent it = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(openUrl));
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						application.startActivity(it);
					} catch (ActivityNotFoundException ex) {
						PatcherLog.exception(TAG, "", ex);
					}
				}
			});
		}

		if (TextUtils.isEmpty(e.dialog.closeButton) == false) {
			builder.setNegativeButton(e.dialog.closeButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PatcherLog.debug(TAG, "close");
					popup.onCloseClicked();
					if (mEventListener != null) {
						mEventListener.onResult(false);
					}
				}
			});
		}

		// Cancelling with back or a touch outside is treated like the close button, including the
		// log event.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				PatcherLog.debug(TAG, "cancel");
				popup.onCloseClicked();
				if (mEventListener != null) {
					mEventListener.onResult(false);
				}
			};

		});

		return builder.create();
	}

	/**
	 * The single overlay attached by showEventPopup, or null when none is attached.
	 */
	private RelativeLayout popupView = null;

	/**
	 * Restores the focus saved in the tag, hides and empties the overlay, and detaches it from its
	 * current parent, falling back to the given group. popupView is null afterwards in every case.
	 */
	public void hidePopupView(ViewGroup group) {
		if (popupView != null) {
			Object tag = popupView.getTag();
			if (tag != null && tag instanceof View) {
				try {
					((View) tag).requestFocus();
				} catch (Throwable e) {
					Log.e(TAG, "", e);
				}
			}

			popupView.setVisibility(View.GONE);
			popupView.removeAllViews();
			ViewGroup parent = (ViewGroup) popupView.getParent();
			if (parent != null) {
				parent.removeView(popupView);
			} else {
				group.removeView(popupView);
			}
		}
		popupView = null;
	}

	/**
	 * Returns null when the image file is missing or decoding throws, which makes showEventPopup
	 * try the next event.
	 */
	public ImagePopupView createImagePopup(EventPopup e) {
		DialogContent dialog = e.dialog;
		String path = dialog.imageLocalPath;
		// 다이얼로그 만들기
		File file = FileUtil.getFile(path);
		if (file.exists()) {
			Bitmap bmp = null;
			try {
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			} catch (Throwable e2) {
				PatcherLog.exception(TAG, "", e2);
				return null;
			}
			return new ImagePopupView(activity, bmp);
		}
		return null;
	}

	/**
	 * Returns false only after showing the forced-update dialog. Otherwise it may show an optional
	 * update dialog and a notice dialog together, and returns true.
	 */
	public boolean showNoticeDialogs(final Activity activity) {
		if (versionInfo == null) {
			return true;
		}

		final VersionInfo info = versionInfo;
		int currentVersion = (int) (mCurrentAppVersion * 1000);
		int latestVersion = (int) (info.appVersion * 1000);

		// Forced path: the installed version is older, and either force_update is set or a list
		// URL exists with no list loaded. For example, installed 1.2 (1200), server 1.3 (1300) and
		// force_update 1 show this dialog.
		if (currentVersion < latestVersion && (info.forceUpdate || (TextUtils.isEmpty(info.listUrl) == false && latestListConfig == null))) {
			// 새로운 버전이 나왔다. update 필요함.
			// 강제 업데이트면 업데이트 할때까지 못가게 함. 그래서 닫을때 강제종료 시킴.
			AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.sspatcher_notice_dlg_title).setMessage(info.appNotice)// 공지사항
					.setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActionLogger.getInstance().logEvent("patcher_update", "button", "ok");
							openMarket();
						}
					}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							ActionLogger.getInstance().logEvent("patcher_update", "button", "cancel");
						}
					}).create();
			// Any dismissal, including the one after the update button opens the market, ends the
			// process through exitApp.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					exitApp(activity);
				}
			});
			dialog.show();

			mNoticeShowed = true;
			// Returns before the general notice, so that notice is not shown when an update is
			// forced.
			return false;
		} else if (currentVersion < latestVersion && info.forceUpdate == false) {
			// 새로운 버전이 나왔다 하지만 강제 업데이트가 아니다
			AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.sspatcher_notice_dlg_title).setMessage(info.appNotice)// 공지사항
					.setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActionLogger.getInstance().logEvent("patcher_update", "button", "ok");
							openMarket();
						}
					}).setNegativeButton(R.string.sspatcher_dlg_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActionLogger.getInstance().logEvent("patcher_update", "button", "cancel");
						}
					}).setCancelable(true).create();
			// The optional update dialog does not block start. The notice dialog below may open on
			// top of it.
			dialog.show();

			mNoticeShowed = false;
		}

		// The general notice is shown whenever its text is non-empty, regardless of the version
		// comparison.
		if (TextUtils.isEmpty(info.notice) == false) {
			// 공지사항있다. 켜준다.
			new AlertDialog.Builder(activity).setTitle(R.string.sspatcher_notice_dlg_title).setMessage(info.notice)
					.setPositiveButton(R.string.sspatcher_dlg_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

			mNoticeShowed = true;
		}
		return true;
	}

	/**
	 * Market types 2 to 5 are launched with the package name, type 0 only logs, and any other type
	 * uses marketUrl. A launch that does not open anything is reported to ActionLogger.
	 */
	public void openMarket() {
		boolean opened = false;
		String packageName = application.getPackageName();
		int type = MarketUtil.findMarket(cmsId);
		switch (type) {
		case 2:
		case 3:
		case 4:
		case 5:
			opened = MarketUtil.launchMarket(application, type, packageName, true, false);
			break;
		case 0:
			Log.e(TAG, "moveToAppStore findMarketFromCMSID return NONE");
			break;
		default:
			opened = MarketUtil.launchMarket(application, type, marketUrl, true, false);
			break;
		}
		if (!opened) {
			ActionLogger.getInstance().logEvent("patcher_error", "msg", "update_method_unsupported");
		}
	}

	/**
	 * Sends the activity to the back and finishes it if one is set, then kills the current
	 * process. Nothing after this call runs.
	 */
	public void exitApp(Context ctx) {
		if (activity != null) {
			activity.moveTaskToBack(true);
			activity.finish();
			activity = null;
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public NetworkMode getNetworkModeNow() {
		return getNetworkMode(application);
	}

	public void setSkipPopupCheck(boolean skip) {
		mSkipPopupCheck = skip;
	}

	/**
	 * Returns null on any JSONException, so one malformed event or a missing app_info discards the
	 * whole result.
	 */
	private VersionInfo parseVersionJson(String json) {
		VersionInfo info = new VersionInfo();

		String language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
		TimeZone tz = TimeZone.getDefault();
		// The raw offset is in seconds and ignores daylight saving time. UTC+9 gives 32400, which
		// must appear exactly in an event's timezone array.
		int offset = tz.getRawOffset() / 1000;

		try {
			JSONObject jo = new JSONObject(json);
			// Every lookup goes through LocalizedJson, so a key such as "notice.en" overrides
			// "notice" when the device language is "en".
			LocalizedJson jvroot = new LocalizedJson(jo, language);

			info.version = jvroot.getIntOr("version", -1);

			info.notice = jvroot.getString("notice", "");

			LocalizedJson jvList = jvroot.getChild("listdata");
			if (jvList != null) {
				info.listUrl = jvList.getString("url", "");
				info.listChecksum = jvList.getString("checksum", "");
				info.listLocalPath = jvList.getString("localpath", "");
			}

			// app_info is required: getChild throws if it is missing, and the result becomes null.
			LocalizedJson jv = jvroot.getChild("app_info");
			info.appNotice = jv.getString("notice", "");

			info.appVersion = jv.getDouble("version", -1);

			// Only the integer 1 turns on a forced update; any other value or a missing field
			// means false.
			info.forceUpdate = jv.getIntOr("force_update", 0) == 1;
			
			info.updateUrl = jv.getString("update_url", "");

			info.actionLogCountPerOnce = jv.getIntOr("action_log_cnt_per_once", 0);

			JSONArray arr = jvroot.getOptionalJSONArray("event");

			// events stays null when the array is absent, which makes showEventPopup return false
			// at once.
			info.events = null;
			if (arr != null) {
				ArrayList<EventPopup> popupList = new ArrayList<EventPopup>();
				for (int i = 0; i < arr.length(); ++i) {
					jo = arr.getJSONObject(i);
					LocalizedJson jvEvent = new LocalizedJson(jo, language);

					int tzCheckResult = 0;
					int languageCheckResult = 0;
					JSONArray tzArr = jvEvent.getOptionalJSONArray("timezone");
					JSONArray languageArr = jvEvent.getOptionalJSONArray("language");

					// A missing timezone array matches every zone. Otherwise the device offset
					// must equal one of the entries.
					if (tzArr != null) {
						for (int j = 0; j < tzArr.length(); ++j) {
							if (tzArr.getInt(j) == offset) {
								tzCheckResult = 1;
								break;
							}
						}
					} else {
						// if not specified, means all zone
						tzCheckResult = 1;
					}

					// Languages are compared ignoring case, and a missing array matches every
					// language.
					if (languageArr != null) {
						for (int j = 0; j < languageArr.length(); ++j) {
							if (languageArr.getString(j).compareToIgnoreCase(language) == 0) {
								languageCheckResult = 1;
								break;
							}
						}
					} else {
						languageCheckResult = 1;
					}
					// Both filters must pass. An event that fails either one is skipped before its
					// required fields are read.
					if ((tzCheckResult & languageCheckResult) != 1) {
						continue;
					}

					EventPopup popup = new EventPopup();

					// A missing id or date throws and makes the whole parse return null.
					popup.eventId = jvEvent.getRequiredString("event_id");
					popup.startDate = jvEvent.getRequiredString("start_date");
					popup.endDate = jvEvent.getRequiredString("end_date");

					popup.url = jvEvent.getString("url", "");
					popup.urlInApp = jvEvent.getBoolean("url_in_app", false);

					// Defaults without a "condition" object: no scheme check, installed condition
					// "not", no app launch, and paid condition "both".
					popup.checkScheme = null;
					popup.installedCondition = "not";
					popup.runInstalledApp = false;
					popup.paidCondition = "both";

					jv = jvEvent.getOptionalChild("condition");

					if (jv != null) {
						popup.checkScheme = jv.getString("check_scheme", null);
						popup.installedCondition = jv.getString("installed", "not"); // both|installed|not
						popup.runInstalledApp = jv.getBoolean("run_installed_app", false);
						popup.paidCondition = jv.getString("paid", "both"); // both|paid|free
					}

					jv = jvEvent.getChild("dialog");
					String type = jv.getRequiredString("type");
					popup.dialog = new DialogContent();

					// Any type other than "image", ignoring case, is treated as an alert.
					if (type.compareToIgnoreCase("image") == 0) {
						popup.dialog.type = EventDialogType.Image;
						LocalizedJson jvImage = jv.getChild("image");
						popup.dialog.imageLocalPath = jvImage.getRequiredString("localpath");
						popup.dialog.imageChecksum = jvImage.getRequiredString("checksum");
						popup.dialog.imageUrl = jvImage.getRequiredString("url");

						JSONArray okRectArray = jv.getOptionalJSONArray("ok_rect");
						JSONArray closeRectArray = jv.getJSONArray("close_rect");
						if (okRectArray != null) {
							// The arrays hold x, y, width and height: [10, 20, 100, 50] becomes
							// Rect(10, 20, 110, 70). ok_rect is optional, while close_rect is
							// required.
							popup.dialog.okRect = new Rect(okRectArray.getInt(0), okRectArray.getInt(1), okRectArray.getInt(0) + okRectArray.getInt(2), okRectArray.getInt(1) + okRectArray.getInt(3));
						}
						popup.dialog.closeRect = new Rect(closeRectArray.getInt(0), closeRectArray.getInt(1), closeRectArray.getInt(0) + closeRectArray.getInt(2), closeRectArray.getInt(1) + closeRectArray.getInt(3));

					} else {
						// Title, message and close_btn are required for alerts; ok_btn defaults to
						// "", which leaves the OK button out.
						popup.dialog.type = EventDialogType.Alert;
						popup.dialog.title = jv.getRequiredString("title");
						popup.dialog.message = jv.getRequiredString("message");
						// 꼭 있는건 아니다.
						popup.dialog.okButton = jv.getString("ok_btn", "");
						popup.dialog.closeButton = jv.getRequiredString("close_btn");
					}
					// The expose type is matched ignoring case, and value is required for every
					// type.
					jv = jvEvent.getChild("expose");
					String exposeType = jv.getRequiredString("type");
					if (exposeType.compareToIgnoreCase("period") == 0) {
						popup.exposeType = EventExposeType.Period;
					} else if (exposeType.compareToIgnoreCase("times") == 0) {
						popup.exposeType = EventExposeType.Times;
					} else if (exposeType.compareToIgnoreCase("until_ok") == 0) {
						popup.exposeType = EventExposeType.UntilOk;
					}
					popup.exposeValue = jv.getInt("value");

					popupList.add(popup);
				}
				info.events = popupList;
			}

		} catch (JSONException e) {
			info = null;
		}

		return info;
	}

	/**
	 * Uses the given bytes when they are non-null, and otherwise reads the cached list file at
	 * versionInfo.listLocalPath. A leading byte-order mark is removed in both cases.
	 */
	public String readVersionFile(byte[] input) {
		String response = null;
		if (input != null) {
			response = new String(input);
		} else {
			response = FileUtil.readText(FileUtil.getFile(versionInfo.listLocalPath));
		}
		if (!TextUtils.isEmpty(response)) {
			if (response.charAt(0) == 0xFEFF) {
				response = response.substring(1);
			}
		}
		return response;
	}

	/**
	 * Wraps a JSONObject and a language code. Each getter first looks up "name.language" and
	 * otherwise uses plain "name", with the same opt or get semantics as JSONObject.
	 */
	class LocalizedJson {

		private JSONObject json;
		private String language;

		public LocalizedJson(JSONObject json, String language) {
			this.json = json;
			this.language = language;
		}

		public double getDouble(String name, double defaultValue) {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return json.optDouble(localizedName, defaultValue);
			} else {
				return json.optDouble(name, defaultValue);
			}
		}

		public int getInt(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return json.getInt(localizedName);
			} else {
				return json.getInt(name);
			}
		}

		public int getIntOr(String name, int defaultValue) {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return json.optInt(localizedName, defaultValue);
			} else {
				return json.optInt(name, defaultValue);
			}
		}

		public String getString(String name, String defaultValue) {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return json.optString(localizedName, defaultValue);
			} else {
				return json.optString(name, defaultValue);
			}
		}

		public boolean getBoolean(String name, boolean defaultValue) {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return json.optBoolean(localizedName, defaultValue);
			} else {
				return json.optBoolean(name, defaultValue);
			}
		}

		public JSONArray getJSONArray(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return json.getJSONArray(localizedName);
			} else {
				return json.getJSONArray(name);
			}
		}

		public LocalizedJson getChild(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return new LocalizedJson(json.getJSONObject(localizedName), language);
			} else {
				return new LocalizedJson(json.getJSONObject(name), language);
			}
		}

		public String getRequiredString(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return json.getString(localizedName);
			} else {
				return json.getString(name);
			}
		}

		public JSONArray getOptionalJSONArray(String name) {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return json.optJSONArray(localizedName);
			} else {
				return json.optJSONArray(name);
			}
		}

		/**
		 * Returns null only when neither the localized key nor the plain key exists.
		 */
		public LocalizedJson getOptionalChild(String name) {
			String localizedName = String.format("%s.%s", name, language);
			if (json.has(localizedName)) {
				return new LocalizedJson(json.optJSONObject(localizedName), language);
			} else if (json.has(name)) {
				return new LocalizedJson(json.optJSONObject(name), language);
			} else {
				return null;
			}
		}

	}

	public boolean showEventPopupInGroup(ViewGroup group) {
		return showEventPopup(group, false);
	}

	/**
	 * Adds every image event's file to the current plan and starts the download step. versionInfo
	 * and mDownloadPlan must already be set, which startCheck and the version step ensure.
	 */
	public void prepareDownload() {
		if (versionInfo.events != null) {
			for (EventPopup ep : versionInfo.events) {
				if (ep.dialog.type == EventDialogType.Image) {
					DialogContent dialog = ep.dialog;
					if (dialog.imageUrl != null && dialog.imageLocalPath != null && dialog.imageChecksum != null) {
						mDownloadPlan.addDownload(dialog.imageUrl, dialog.imageChecksum, dialog.imageLocalPath, true);
					}
				}
			}
		}

		moveToState(PatchState.StateCheckFileAndDownload);
	}

	/**
	 * Returns quietly unless setApplication and initialize have both run. It creates a fresh
	 * DownloadPlan, loads the first-launch time, and starts the state chain.
	 */
	public void startCheck() {
		if (application == null) {
			PatcherLog.debug(TAG, "application not set");
			return;
		}
		if (versionUrl == null) {
			PatcherLog.debug(TAG, "url not set");
			return;
		}

		mNoticeShowed = false;
		mDownloadPlan = new DownloadPlan();

		startTime = System.currentTimeMillis();
		loadFirstLaunchTime();
		moveToState(PatchState.StateBegin);

	}

	/* Getters / Setters */
	public void setSuppressFatalDialog(boolean suppressFatalDialog) {
		mbSkipFatalDialog = suppressFatalDialog;
	}

	public void setListDiffHandler(DiffHandler listDiffHandler) {
		mListDiffHandler = listDiffHandler;
	}

	public void setListCompareHandler(ListCompareHandler listCompareHandler) {
		mListCompareHandler = listCompareHandler;
	}

	public void setProgressListener(ProgressListener listener) {
		mProgressListener = listener;
	}

	public void setEventListener(EventResultListener listener) {
		mEventListener = listener;
	}

	public void setErrorListener(ErrorListener listener) {
		mErrorListener = listener;
	}

	public void setStartListener(StartListener listener) {
		mStartListener = listener;
	}

	public DownloadPlan getDownloadPlan() {
		return mDownloadPlan;
	}

	public final VersionInfo getVersionInfo() {
		return versionInfo;
	}
	
	public final ListConfig getLatestListConfig() {
		return latestListConfig;
	}

	long getFirstLaunchTime() {
		return mFirstLaunchTime;
	}

	public boolean isSkipPopupCheck() {
		return mSkipPopupCheck;
	}

	/**
	 * On the first run it stores the current time. It reads the stored value on later runs.
	 */
	private void loadFirstLaunchTime() {
		SharedPreferences prefs = getPreferences();

		if (prefs.contains("info_first_launched_time_millis") == false) {
			mFirstLaunchTime = System.currentTimeMillis();

			// When the flag preference exists, the stored time is moved back 86,400,000 ms (one
			// day), which is more than the 6-hour FIRST_CHECK_TIME, so the first-launch popup
			// filter does not apply.
			if (prefs.contains("flag_skipped_first_check_event")) {
				// 기존 사용자로 보이는 경우 최초 실행 시각을 하루 앞당겨 기록한다.
				mFirstLaunchTime -= 24 * 60 * 60 * 1000L;
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("info_first_launched_time_millis", mFirstLaunchTime);
			editor.apply();
		} else {
			mFirstLaunchTime = prefs.getLong("info_first_launched_time_millis", System.currentTimeMillis());
		}
	}

	/**
	 * All patcher preferences are kept in the private "sspatcher" file.
	 */
	private SharedPreferences getPreferences() {
		return application.getSharedPreferences("sspatcher", Context.MODE_PRIVATE);
	}

}
