/*
 * Runs in-app purchases, restores and consumes through one shared manager. initialize builds the
 * single instance, loads dialog texts and legacy restored entries from the "ssiap" preferences,
 * and checks that the reflectively loaded Store matches the requested PublishingStore. Public
 * request methods repost themselves every 200 ms on the main handler until no request is active
 * and they are on the main thread. They then queue a RequestType and call startNextRequest, which
 * either dispatches to a registered PurchaseUi or starts the store's UI activity; onStoreResult
 * runs callbacks, broadcasts local intents and shows the result. refreshEntitlements merges bridge
 * entitlements, legacy restored items and extra entitlements into the active set and owned-uid set
 * that isPurchased reads.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.ssiap.bridge.StoreBridge;
import kr.co.sysavan.sspatcher.AnalyticsProperties;
import kr.co.sysavan.sspatcher.EventLogger;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

    /**
     * The single manager, assigned once by initialize; getInstance returns null until then.
     */
    private static PurchaseManager instance = null;
    /**
     * Static cache of the reflectively created Store, filled by getStoreImpl on first use and
     * reused afterwards.
     */
    private static Store storeImpl = null;

    /**
     * Registered items keyed by store item id; isPurchased, rebuildOwnedIds and query results look
     * items up here.
     */
    private HashMap<String, StoreItem> itemsById = new HashMap<String, StoreItem>();
    /**
     * Same items keyed by uid upper-cased with Locale.US, so legacy restored entries match
     * whatever case they were saved in.
     */
    private HashMap<String, StoreItem> itemsByUid = new HashMap<String, StoreItem>();
    /**
     * Copy of the item being bought, set by purchaseItem2; formatMessage fills placeholders from
     * it and onStoreResult broadcasts its id.
     */
    private ActivePurchase currentPurchase = null;
    /**
     * Private copy of the items passed to consumeItems; it is handed to the UI and returned to
     * ConsumeCallback as the requested list.
     */
    Collection<OwnedItem> consumeList = null;
    /**
     * Starts empty for each consume request and is reported to ConsumeCallback as the consumed
     * list.
     */
    Collection<OwnedItem> consumedList = null;
    private JSONObject purchaseInfo = null;
    private JSONObject purchaseExtras = null;
    /**
     * Weak reference, so the manager does not keep an activity alive; startNextRequest launches
     * the store UI from it when no PurchaseUi is set.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    /**
     * When set, startNextRequest dispatches to it directly instead of starting an activity;
     * finishRequest clears it.
     */
    private PurchaseUi uiCallback = null;
    /**
     * Unexpired entitlements keyed by id, rebuilt by refreshEntitlements; an id present here
     * counts as purchased.
     */
    private HashMap<String, Entitlement> activeEntitlements = new HashMap<String, Entitlement>();
    /**
     * Merged last in refreshEntitlements, so an entry here overrides a restored entitlement with
     * the same id.
     */
    private HashMap<String, Entitlement> extraEntitlements = new HashMap<String, Entitlement>();
    /**
     * Legacy and market entitlements regardless of expiry; saveOwnedIds reports these ids.
     */
    private HashMap<String, Entitlement> restoredEntitlements = new HashMap<String, Entitlement>();
    /**
     * Uids and item uids of registered items whose ids are active; isOwnedId checks membership.
     */
    private HashSet<String> ownedIds = new HashSet<String>();

    private Handler mainHandler = null;
    /**
     * None means idle; every public request waits for this to return to None before starting.
     */
    private RequestType requestType = RequestType.None;
    /**
     * Second element of the queued pair; each request queued in this class carries null.
     */
    private Object requestData = null;
    /**
     * Stops dispatchRequest from posting the same request twice; startNextRequest and
     * finishRequest reset it.
     */
    private boolean busy = false;
    private Application application = null;
    private PublishingStore store = null;
    private StoreBridge storeBridge = null;
    private PurchaseCallback purchaseCallback = null;
    private ConsumeCallback consumeCallback = null;
    /**
     * FIFO of queued requests; startNextRequest always takes index 0, so a restore queued before a
     * purchase runs first.
     */
    private ArrayList<Pair<RequestType, Object>> pendingRequests = new ArrayList<Pair<RequestType, Object>>();
    /**
     * Legacy restored entries; as a HashSet it relies on RestoredItem's equals and hashCode to
     * drop duplicates.
     */
    private HashSet<RestoredItem> restoredItems = new HashSet<RestoredItem>();
    /**
     * Concurrent map because query callbacks write into it while broadcastEvent and registerItem
     * read it.
     */
    private Map<String, ItemDetail> itemDetails = new ConcurrentHashMap<String, ItemDetail>();
    private RefreshListener refreshListener = null;
    private String appReceiptId = null;
    private Object appReceiptData = null;

    /**
     * Passed to showConfirmDialog, so closing a result dialog tells the UI it may dismiss itself.
     */
    final Runnable dismissAction = new Runnable() {
        @Override
        public void run() {
            notifyDismissed();
        }
    };

    /**
     * The handler is bound to the main looper, so every retry and dispatch posted through it runs
     * on the main thread. refreshEntitlements runs here before initialize loads legacy items or
     * any item is registered, so this first pass can only record bridge entitlements.
     */
    private PurchaseManager(Application app, PublishingStore store) {
        application = app;
        this.store = store;

        mainHandler = new Handler(Looper.getMainLooper());

        storeBridge = getStoreImpl().createBridge(application);

        refreshEntitlements();
    }

    /**
     * Builds the instance only on the first call. Later calls still re-run Store.init and repeat
     * the store check. A mismatch throws IllegalStateException, but the instance stays assigned.
     */
    public static void initialize(Application application, PublishingStore store) {
        if (instance == null) {
            instance = new PurchaseManager(application, store);
            // Messages load before legacy items; loadRestoredItems reads preferences through
            // instance, which is assigned just above.
            loadMessages(application);
            instance.loadRestoredItems();
        }

        Store storeImpl = instance.getStoreImpl();
        storeImpl.init(application);

        // Enum identity comparison; this fails when the bundled Store was built for a different
        // PublishingStore than the app requested.
        if (storeImpl.getStore() != store) {
            throw new IllegalStateException(String.format("Invalid library! ssiap::initialize %s != %s", store.name()
                    , storeImpl.getStore().name()  ));
        }
    }

    /**
     * Fills only the fields that are still null, so texts the app assigns to UiMessages before
     * initialize are kept.
     */
    static private void loadMessages(Application application) {
        if (UiMessages.checkBoughtHistory == null) {
            UiMessages.checkBoughtHistory = application.getString(R.string.ssiap_check_bought_history);
        }
        if (UiMessages.processingPurchase == null) {
            UiMessages.processingPurchase = application.getString(R.string.ssiap_processing_purchase);
        }
        if (UiMessages.completePurchase == null) {
            UiMessages.completePurchase = application.getString(R.string.ssiap_complete_purchase);
        }
        if (UiMessages.canceledPurchase == null) {
            UiMessages.canceledPurchase = application.getString(R.string.ssiap_canceled_purchase);
        }
        if (UiMessages.alreadyPurchased == null) {
            UiMessages.alreadyPurchased = application.getString(R.string.ssiap_already_purchased);
        }
        if (UiMessages.restoreSuccess == null) {
            UiMessages.restoreSuccess = application.getString(R.string.ssiap_succ_restore);
        }
        if (UiMessages.restoreFailure == null) {
            UiMessages.restoreFailure = application.getString(R.string.ssiap_fail_restore);
        }
        if (UiMessages.networkError == null) {
            UiMessages.networkError = application.getString(R.string.ssiap_fail_network);
        }
        if (UiMessages.maintenanceError == null) {
            UiMessages.maintenanceError = application.getString(R.string.ssiap_fail_maintenance);
        }
        if (UiMessages.etcError == null) {
            UiMessages.etcError = application.getString(R.string.ssiap_fail_etc);
        }
        if (UiMessages.confirmPurchase == null) {
            UiMessages.confirmPurchase = application.getString(R.string.ssiap_confirm_purchase);
        }
        if (UiMessages.processingConsume == null) {
            UiMessages.processingConsume = application.getString(R.string.ssiap_processing_consume);
        }
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * local broadcast 로 이벤트를 전파한다.
     *
     * @param act
     * @param storeItemId
     */
    private void broadcastEvent(String act, String storeItemId) {
        Logger.info("PurchaseManager", "broadcastEventLocal act:" + act + " " + storeItemId);
        // A null or empty id sends nothing.
        if (!TextUtils.isEmpty(storeItemId)) {
            try {
                Intent intent = new Intent(act);
                intent.putExtra("store_item_id", storeItemId);

                // Item name and prices are added only when query results for this id have been
                // cached in itemDetails.
                PurchaseManager.ItemDetail itemDetail = getItemDetail(storeItemId);
                if (itemDetail != null) {
                    intent.putExtra("item_name", itemDetail.name);
                    intent.putExtra("display_price", itemDetail.displayPrice);

                    // price_value is sent only when both price value and currency are present. The
                    // value is parsed as a long and divided by one million, so "1990000" becomes
                    // 1.99.
                    if (!TextUtils.isEmpty(itemDetail.priceValue) && !TextUtils.isEmpty(itemDetail.currencyCode)) {
                        intent.putExtra("price_value", Long.valueOf(itemDetail.priceValue) / 1000000d);
                        intent.putExtra("currency_code", itemDetail.currencyCode);
                    }
                }

                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            } catch (Throwable e) {
                Log.e("PurchaseManager", "", e);
            }
        }
    }

    /**
     * Called from finalize; drops the activity reference and releases the bridge.
     */
    private void releaseResources() {
        activityRef.clear();
        if (storeBridge != null) {
            storeBridge.release();
        }
    }

    @Deprecated
    private void loadRestoredItems() {
        restoredItems.clear();
        String restoredItemsDesc = instance.application.getSharedPreferences("ssiap", Context.MODE_PRIVATE).getString("restoreItemsFromSSServer", "[]");
        try {
            JSONArray restoredItemsArray = new JSONArray(restoredItemsDesc);
            for (int i = 0; i < restoredItemsArray.length(); ++i) {
                RestoredItem item = new RestoredItem();
                JSONObject itemJson = restoredItemsArray.getJSONObject(i);
                item.appId = itemJson.getString("appid");
                item.storedUid = itemJson.getString("stored_uid");
                restoredItems.add(item);
            }
        } catch (JSONException e) {
            Log.e("PurchaseManager", "", e);
        }

    }

    /**
     * Only enqueues the restore; the caller must still call startNextRequest.
     */
    private void queueRestoreAll() {
        pendingRequests.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromMarket, null));
    }

    private static boolean isMainThread() {
        // Looper.myLooper() is null on a thread without a looper, which also yields false.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    private Store getStoreImpl() {
        // The store implementation class name is fixed; it must be present on the classpath, or
        // this throws IllegalStateException telling the app to add the store-specific library.
        if (storeImpl != null) {
            return storeImpl;
        }

        String className = null;
        try {
            Class<?> classStoreImpl = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
            if (classStoreImpl != null) {
                className = classStoreImpl.getName();
            }
        } catch (ClassNotFoundException ignore) {
        }

        if (className == null) {
            throw new IllegalStateException("Import sub ssiap_??? library");
        }
        try {
            // The implementation needs a public no-argument constructor; any reflection failure is
            // wrapped in IllegalStateException.
            storeImpl = (Store)Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return storeImpl;
    }

    /**
     * When no PurchaseUi is set, startNextRequest builds and starts its intent from this activity,
     * so it must hold a live activity at that point.
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public static interface QueryCallback {
        public void onResult(boolean success, Map<String, ItemDetail> items);
    }

    /**
     * Localized details from a store query. priceValue is a string that broadcastEvent parses as a
     * long.
     */
    public static class ItemDetail {
        public final String name;
        public final String displayPrice;
        public final String priceValue;
        public final String currencyCode;

        public ItemDetail(String name, String displayPrice, String priceValue, String currencyCode) {
            this.name = name;
            this.displayPrice = displayPrice;
            this.priceValue = priceValue;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * @param skus
     * @param callback
     */
    public void queryItemDetails(final Context context, final Collection<String> skus, final QueryCallback callback) {
        if (isMainThread()) {
            QueryCallback innerCallback = new QueryCallback() {
                @Override
                public void onResult(boolean success, Map<String, ItemDetail> items) {
                    // On success, matching registered items get their localized name and price.
                    // Ids that are not registered are still cached, and registerItem applies them
                    // later.
                    if (success) {
                        itemDetails.putAll(items);
                        for (String sid : items.keySet()) {
                            StoreItem storeItem = itemsById.get(sid);
                            ItemDetail details = items.get(sid);

                            if (storeItem != null && details != null) {
                                storeItem.localizedName = details.name;
                                storeItem.localizedPrice = details.displayPrice;
                            }
                        }
                    }

                    // The caller receives the raw map and flag whether or not anything was cached.
                    if (callback != null) {
                        callback.onResult(success, items);
                    }
                }
            };
            try {
                // A fresh instance of the store UI class is made only to run the query. If it
                // cannot be created or is not a PurchaseUi, the caller gets false and a null map.
                PurchaseUi purchaseUi = (PurchaseUi)getStoreImpl().getUiClass(application).newInstance();
                purchaseUi.queryItems(context, skus, innerCallback);
            } catch(Exception e) {
                Log.e("PurchaseManager", "Not supported yet");
                if (callback != null) callback.onResult(false, null);
            }
        } else {
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    queryItemDetailsAsync(skus, callback);
                }
            }, 200);
        }
    }

    public void queryItemDetailsAsync(Collection<String> skus, QueryCallback callback) {
        queryItemDetails(application.getApplicationContext(), skus, callback);
    }

    /**
     * 팝업 메세지를 보여준다
     *
     * @param message
     */
    protected void showMessage(String message) {
        // Placeholders are filled from the current purchase; without a PurchaseUi nothing is
        // shown.
        message = formatMessage(message);
        if (uiCallback != null) {
            uiCallback.showMessage(message);
        }
    }

    void setAppReceipt(String appId, Object receiptData) {
        Log.i("PurchaseManager", "setAppReceiptForMemberID " + appId);
        Log.i("PurchaseManager", "data : " + receiptData);
        this.appReceiptId = appId;
        this.appReceiptData = receiptData;
    }

    /**
     * Cancelling the dialog, for example with the back key, runs the same action as the confirm
     * button, so the action runs however the dialog is closed. Nothing is shown when no PurchaseUi
     * is set.
     */
    public void showConfirmDialog(String message, final Runnable onConfirm) {
        message = formatMessage(message);
        if (uiCallback != null) {
            Activity activity = uiCallback.getActivity();
            new AlertDialog.Builder(activity).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                }
            }).setTitle(activity.getString(R.string.ssiap_popup_title_confirm)).setMessage(message)
                    .setPositiveButton(activity.getString(R.string.ssiap_btn_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                }
            }).show();
        }
    }

    /**
     * @param id
     * @param purchaseCallback
     */
    public void purchaseItem2(final String id, final PurchaseCallback purchaseCallback, final JSONObject purchaseInfo,
                              final JSONObject purchaseExtras) {
        StoreItem storeItem = itemsById.get(id);
        if (storeItem == null) {
            throw new IllegalStateException("not registered store item");
        }

        // 다른 요청이 처리 중이거나 메인 스레드가 아니면 200ms 후 다시 시도한다.
        if (isRequestPending() != false || !isMainThread()) {
            // The retry re-enters with the same arguments and has no limit, so it keeps waiting as
            // long as another request stays active.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    purchaseItem2(id, purchaseCallback, purchaseInfo, purchaseExtras);
                }
            }, 200);
            return;
        }
        Logger.info("PurchaseManager", "purchaseItem() pid: " + id);
        // The callback, item copy and JSON arguments are stored before queueing, because
        // dispatchRequest and onStoreResult read them from fields later.
        this.purchaseCallback = purchaseCallback;
        this.currentPurchase = new ActivePurchase(storeItem);
        this.purchaseInfo = purchaseInfo;
        this.purchaseExtras = purchaseExtras;

        showMessage(UiMessages.processingPurchase);

        // If no restore has succeeded yet and autoRestore is on, a restore is queued ahead of the
        // purchase, so the queue becomes [RestoreAllFromMarket, Purchase] and the purchase starts
        // only after the restore succeeds.
        if (!isRestoringHistory() && Config.autoRestore) {
            queueRestoreAll();
        }
        broadcastEvent("kr.co.sysavan.ssiap.intent.INITIATED_CHECKOUT", id);
        pendingRequests.add(new Pair<RequestType, Object>(RequestType.Purchase, null));
        startNextRequest();
    }

    /**
     * @param consumeList
     */
    public void consumeItems(final Collection<OwnedItem> consumeList, final ConsumeCallback consumeCallback) {
        // Uses the same busy-and-thread retry as purchases, so a consume waits for any purchase or
        // restore to finish.
        if (isRequestPending() != false || !isMainThread()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumeItems(consumeList, consumeCallback);
                }
            }, 200);
            return;
        }
        Logger.info("PurchaseManager", "consumeItems cnt:" + consumeList.size());
        this.consumeCallback = consumeCallback;
        // The list is copied, so later changes by the caller do not affect the request.
        this.consumeList = new ArrayList<OwnedItem>(consumeList);
        this.consumedList = new ArrayList<OwnedItem>();
        pendingRequests.add(new Pair<RequestType, Object>(RequestType.Consume, null));
        startNextRequest();
    }

    /**
     * 스토어 화면에서 요청 처리 결과를 받아 콜백, 이벤트 전파, 결과 메세지 표시를 수행한다.
     */
    protected void onStoreResult(ResultType result, String message) {
        boolean showResult = true;
        Logger.debug("PurchaseManager", "onStoreActivityProcessing(): " + result);
        switch (requestType) {
            case RestoreAllFromMarket:
                if (ResultType.SUCCESS == result || ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM == result) {
                    setRestoreHistory(true);
                    // The purchase is continued only when the restore succeeded; if nothing is
                    // queued, the restore result is reported normally below.
                    if (pendingRequests.size() > 0) {
                        startNextRequest();
                        return;
                    }
                }
                hideProgress();
                break;
            case Purchase:
            case Consume:
                hideProgress();
                break;
            case None:
                // A result with no active request is ignored, with no callback or message.
                return;
            default:
                throw new IllegalStateException("not implemented for request type" + requestType);
        }
        // Reaching here ends the chain, so any request still queued behind a failed restore is
        // dropped.
        pendingRequests.clear();

        if (requestType == RequestType.Consume) {
            if (consumeCallback != null) {
                // The callback's return value decides whether a message is shown. The callback is
                // nulled so it fires once per request.
                showResult = consumeCallback.onConsumed(ResultType.SUCCESS == result, consumedList, consumeList);
                consumeCallback = null;
            }
        } else {
            // Restores also report through purchaseCallback, whether they were started by
            // restoreAllFromMarket or ahead of a purchase.
            if (purchaseCallback != null) {
                showResult = purchaseCallback.onPurchaseResult(result);
                purchaseCallback = null;
            }
            if (requestType == RequestType.Purchase) {
                // Only success and cancel are broadcast; other purchase errors send no intent.
                if (result == ResultType.SUCCESS) {
                    broadcastEvent("kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS", currentPurchase.storeItemId);
                } else if (result == ResultType.ERROR_PURCHASE_CANCEL) {
                    broadcastEvent("kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED", currentPurchase.storeItemId);
                }
            }
        }

        if (showResult) {
            if (result == ResultType.SUCCESS) {
                if (requestType == RequestType.Purchase) {
                    if (message == null) {
                        message = UiMessages.completePurchase;
                    }
                } else if (requestType == RequestType.RestoreAllFromMarket) {
                    if (message == null) {
                        message = UiMessages.restoreSuccess;
                    }
                } else if (requestType != RequestType.Consume) {
                    throw new IllegalStateException("No implemented! bug");
                }
            } else {
                String defaultMessage;
                switch (result) {
                    case ERROR_PURCHASE_CANCEL:
                        defaultMessage = UiMessages.canceledPurchase;
                        break;
                    case SUCCESS_BUT_NO_PURCHASED_ITEM:
                        defaultMessage = UiMessages.restoreFailure;
                        break;
                    case ERROR_TIMEOUT:
                        defaultMessage = UiMessages.networkError;
                        break;
                    case ERROR_MAINTENANCE:
                        defaultMessage = UiMessages.maintenanceError;
                        break;
                    case ERROR_PURCHASED_ALREADY:
                        // The store says the item is already owned, so entitlements are reloaded
                        // before the message is shown, and isPurchased then reflects it.
                        refreshEntitlements();
                        defaultMessage = UiMessages.alreadyPurchased;
                        break;
                    default:
                        defaultMessage = UiMessages.etcError;
                        break;
                }
                if (message == null) {
                    message = defaultMessage;
                }
            }

            // A null or empty message skips the dialog and dismisses the UI at once.
            if (message != null && message.length() > 0) {
                showConfirmDialog(message, dismissAction);
            } else {
                notifyDismissed();
            }
        }
    }

    protected void setPurchaseUi(PurchaseUi purchaseUi) {
        uiCallback = purchaseUi;
    }

    /**
     * Sets the callback that onStoreResult will use for the restore result, then runs the restore
     * immediately once idle.
     */
    public void restoreAllFromMarket(final PurchaseCallback purchaseCallback) {
        if (isRequestPending() != false || !isMainThread()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreAllFromMarket(purchaseCallback);
                }
            }, 200);
            return;
        }
        this.purchaseCallback = purchaseCallback;
        queueRestoreAll();
        startNextRequest();
    }

    /**
     * Legacy restored entry. Two entries are equal when appId and storedUid match ignoring case;
     * uid and storeItemId are filled in by refreshEntitlements from the registered item.
     */
    public static class RestoredItem {
        public String appId;
        public String storedUid;
        public String uid;
        public String storeItemId;

        @Override
        public boolean equals(Object o) {
            // Same object is equal right away; otherwise both keys are compared
            // case-insensitively.
            if (super.equals(o)) return true;
            if (o == null || !(o instanceof RestoredItem)) return false;
            RestoredItem other = (RestoredItem)o;
            return appId.equalsIgnoreCase(other.appId) && storedUid.equalsIgnoreCase(other.storedUid);
        }

        @Override
        public int hashCode() {
            return storedUid.hashCode();
        }
    }

    public static class PurchasedItemData {
        public String storeItemKey;
        public String itemUid;
        public String storeItemId;
        public String itemName;
        public String priceText;

        public PurchasedItemData(String storeItemKey, String itemUid, String storeItemId, String itemName, String priceText) {
            this.storeItemKey = storeItemKey;
            this.itemUid = itemUid;
            this.storeItemId = storeItemId;
            this.itemName = itemName;
            this.priceText = priceText;
        }
    }

    public static interface RefreshListener {
        void onRefresh();
    }

    /**
     * Copies every field of the given data into a new object.
     */
    public static class OwnedItem extends PurchasedItemData {
        public OwnedItem(PurchasedItemData item) {
            super(item.storeItemKey, item.itemUid, item.storeItemId, item.itemName, item.priceText);
        }
    }

    /**
     * Implemented by the store UI that runs requests; startNextRequest uses it directly when one
     * is registered.
     */
    protected interface PurchaseUi {
        void showMessage(String message);

        void startPurchase(ActivePurchase purchase, JSONObject purchaseInfo);

        void showRestoreProgress();

        void hideProgress();

        void consumeItems(Collection<OwnedItem> items);

        void queryItems(Context context, Collection<String> skus, QueryCallback callback);

        void onDismissed();

        Activity getActivity();
    }

    /**
     * Returning true lets onStoreResult show its result message; returning false suppresses the
     * message and the dismissal that follows it.
     */
    public static interface PurchaseCallback {
        boolean onPurchaseResult(ResultType result);
    }

    /**
     * Receives the consumed items and the full requested list; as with purchases, the return value
     * decides whether a result message is shown.
     */
    public static interface ConsumeCallback {
        boolean onConsumed(boolean success, Collection<OwnedItem> consumedList, Collection<OwnedItem> requestedItemList);
    }

    public static enum ResultType {
        SUCCESS,
        SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_SYSTEM_ERROR,
        ERROR_MAINTENANCE,
        ERROR_TIMEOUT,
        ERROR_PURCHASE_CANCEL,
        ERROR_ETC,
        ERROR_PURCHASED_ALREADY,
    }

    public static enum PublishingStore {
        SKTStore,
        SamsungStore,
        AmazonStore,
        GoogleStoreV3,
        NStore,
        Xiaomi,
        Alipay,
    }

    protected static enum RequestType {
        None,
        Purchase,
        RestoreAllFromMarket,
        Consume
    }

    /**
     * Copies only the five constructor fields, so the copy starts with empty itemUids and empty
     * localized text.
     */
    public static class ActivePurchase extends StoreItem {
        public String receiptData = null;
        public String receiptSignature = null;

        public ActivePurchase(StoreItem item) {
            super(item.storeItemId, item.uid, item.name, item.price, item.type);
        }
    }

    /**
     * Global switches read during the flow: autoRestore in purchaseItem2, showPurchaseConfirm in
     * dispatchRequest and trackPaidUser in saveOwnedIds.
     */
    public static class Config {
        public static String publicKey = null;

        public static String licenseKey = null;

        public static String ssUid = null;

        public static String purchaseListKey = "nstore_purchase_list";

        public static boolean autoRestore = true;

        public static boolean debugMode = false;

        public static boolean testMode = false;

        public static boolean sandboxMode = false;
        public static boolean logEnabled = false;

        @Deprecated
        public static boolean legacyRestore = false;

        public static String storeKey = null;

        /**
         * 결제를 시작하였을 때 사용자 확인메시지를 띄울 것인지를 결정하는 플래그
         */
        public static boolean showPurchaseConfirm = true;

        public static boolean trackPaidUser = true;

        public static String appKey = null;
        public static String userKey = null;
    }

    /**
     * Catalog entry. The store id keys itemsById; the uid, upper-cased, keys itemsByUid and feeds
     * ownedIds.
     */
    public static class StoreItem {
        public final String storeItemId;
        public final String uid;
        public final String name;
        public final String price;
        public final StoreItemType type;
        /**
         * Extra uids; owning all of them, when the list is non-empty, counts as owning the item in
         * isPurchased.
         */
        public ArrayList<String> itemUids = new ArrayList<String>();
        public String localizedName = "";
        public String localizedPrice = "";

        public StoreItem(String storeItemId, String uid, String name, String price, StoreItemType type) {
            this.storeItemId = storeItemId;
            this.uid = uid;
            this.name = name;
            this.price = price;
            this.type = type;
        }
    }

    public static enum StoreItemType {
        SINGLE_PERMANENCY_ITEM, COUNTABLE_ITEM
    }

    /**
     * expiryDate must not be null, because refreshEntitlements calls after on it.
     */
    public static class Entitlement {
        public String entitlementId;
        public int count;
        public Date expiryDate;

        public Entitlement(String entitlementId, int count, Date expiryDate) {
            this.entitlementId = entitlementId;
            this.count = count;
            this.expiryDate = expiryDate;
        }
    }

    /**
     * Texts may contain {itemname} and {itemprice}, which formatMessage replaces; null fields are
     * filled from resources by initialize.
     */
    public static class UiMessages {
        public static String checkBoughtHistory = null;
        public static String processingPurchase = null;
        public static String completePurchase = null;
        public static String canceledPurchase = null;
        public static String alreadyPurchased = null;
        public static String restoreSuccess = null;
        public static String restoreFailure = null;
        public static String networkError = null;
        public static String maintenanceError = null;
        public static String etcError = null;
        public static String confirmPurchase = null;
        public static String processingConsume = null;
    }

    /**
     * With no items registered, rebuildOwnedIds leaves ownedIds empty, although active
     * entitlements are kept.
     */
    public void clearRegisteredItems() {
        itemsById.clear();
        itemsByUid.clear();
        rebuildOwnedIds();
    }

    public Set<String> getActiveItemIds() {
        // Returns a copy, so callers cannot change the manager's map.
        return new HashSet<String>(activeEntitlements.keySet());
    }

    public Set<String> getRestoredItemIds() {
        return new HashSet<String>(restoredEntitlements.keySet());
    }

    /**
     * Legacy items are added first and market entitlements after them, so the market wins on the
     * same id. Extra entitlements then override both in the merge. Only entries expiring strictly
     * after now become active. An entitlement that expired an hour ago stays in
     * restoredEntitlements, and so in the reported ids, but is not purchased.
     */
    protected void refreshEntitlements() {
        activeEntitlements.clear();
        restoredEntitlements.clear();

        Collection<Entitlement> entitlements = storeBridge.getEntitlements();
        // legacy restore items
        for (RestoredItem item : restoredItems) {
            // Upper-cased to match the keys registerItem writes into itemsByUid.
            String restoredUid = item.storedUid.toUpperCase(Locale.US);
            StoreItem storeItem = itemsByUid.get(restoredUid);

            if (storeItem == null) {
                Log.e("PurchaseManager", "storedUID : " + restoredUid + " is not registered.");
                continue;
            }

            // The first pass fills the item's uid and id from the registered item; later passes
            // keep them.
            if (item.uid == null) {
                item.uid = storeItem.uid;
                item.storeItemId = storeItem.storeItemId;
            }

            // 평생제 아이템만 복원 entitlement 로 등록한다.
            if (storeItem.type == StoreItemType.SINGLE_PERMANENCY_ITEM) {
                // A far-future expiry keeps legacy permanent items active on every refresh.
                Entitlement entitlement = new Entitlement(item.storeItemId, 1, StoreBridge.FAR_FUTURE);
                restoredEntitlements.put(entitlement.entitlementId, entitlement);
            }
        }

        // entitlement from market
        for (Entitlement e : entitlements) {
            restoredEntitlements.put(e.entitlementId, e);
        }

        HashMap<String, Entitlement> allEntitlements = new HashMap<String, Entitlement>();
        allEntitlements.putAll(restoredEntitlements);
        allEntitlements.putAll(extraEntitlements);

        Date now = new Date();
        for (Entitlement e : allEntitlements.values()) {
            if (e.expiryDate.after(now)) {
                activeEntitlements.put(e.entitlementId, e);
            }
        }

        // Owned ids are rebuilt before the listener runs, so the listener already sees updated
        // isPurchased answers.
        rebuildOwnedIds();
        if (refreshListener != null) refreshListener.onRefresh();
        saveOwnedIds();
    }

    /**
     * Only active ids of registered items contribute; an entitlement for an unregistered id adds
     * nothing until its item is registered.
     */
    protected void rebuildOwnedIds() {
        ownedIds.clear();
        for (String sid : getActiveItemIds()) {
            StoreItem storeItem = itemsById.get(sid);
            if (storeItem != null) {
                if (storeItem.uid != null) {
                    ownedIds.add(storeItem.uid);
                }
                ownedIds.addAll(storeItem.itemUids);
            }
        }
    }

    protected boolean isRequestPending() {
        return requestType != RequestType.None;
    }

    /**
     * The queue must not be empty, since index 0 is taken unconditionally. requestType and
     * requestData are set before dispatch, because dispatchRequest and onStoreResult branch on
     * them.
     */
    protected void startNextRequest() {
        Pair<RequestType, Object> req = pendingRequests.get(0);
        pendingRequests.remove(0);

        Store storeImpl = getStoreImpl();

        Intent intent = new Intent(activityRef.get(), storeImpl.getUiClass(application));

        requestType = req.first;
        requestData = req.second;
        busy = false;
        if (uiCallback != null) {
            dispatchRequest();
        } else {
            // Without a registered PurchaseUi, the store UI activity is started from the saved
            // activity with its transition animation turned off.
            activityRef.get().startActivity(intent);
            activityRef.get().overridePendingTransition(0, 0);
        }
    }

    /**
     * Returns when idle or when the current request was already posted; busy stays true until the
     * next startNextRequest or finishRequest.
     */
    protected void dispatchRequest() {
        if (requestType == RequestType.None || busy) return;

        busy = true;

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // requestType is read when the post runs, not when it was queued.
                switch (requestType) {
                    case RestoreAllFromMarket:
                        uiCallback.showRestoreProgress();
                        break;
                    case Purchase:
                        hideProgress();
                        // A non-countable item that is already purchased is answered with
                        // ERROR_PURCHASED_ALREADY without contacting the store; countable items
                        // always proceed.
                        if (currentPurchase.type != StoreItemType.COUNTABLE_ITEM && isPurchased(currentPurchase.storeItemId)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onStoreResult(ResultType.ERROR_PURCHASED_ALREADY, null);
                                }
                            });
                        } else {
                            // Cancel and No both log pay_btn_cancel and only dismiss the UI, with
                            // no onStoreResult call; Yes logs pay_btn_ok and starts the store
                            // purchase.
                            if (PurchaseManager.Config.showPurchaseConfirm) {
                                String message = formatMessage(UiMessages.confirmPurchase);

                                new AlertDialog.Builder(uiCallback.getActivity()).setTitle(R.string.ssiap_popup_title_confirm).setMessage(message).setOnCancelListener
                                        (new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                try {
                                                    JSONObject item = new JSONObject();
                                                    item.put("event", "pay_btn_cancel");
                                                    item.put("uid", currentPurchase.uid);
                                                    item.put("time", EventLogger.currentTime());
                                                    EventLogger.getInstance().sendEvent(item.toString());
                                                } catch (JSONException e) {
                                                    Logger.error("PurchaseManager", "", e);
                                                }
                                                notifyDismissed();
                                            }
                                        }).setNegativeButton(R.string.ssiap_btn_no, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    JSONObject item = new JSONObject();
                                                    item.put("event", "pay_btn_cancel");
                                                    item.put("uid", currentPurchase.uid);
                                                    item.put("time", EventLogger.currentTime());
                                                    EventLogger.getInstance().sendEvent(item.toString());
                                                } catch (JSONException e) {
                                                    Logger.error("PurchaseManager", "", e);
                                                }
                                                notifyDismissed();
                                            }
                                        }).setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    JSONObject item = new JSONObject();
                                                    item.put("event", "pay_btn_ok");
                                                    item.put("uid", currentPurchase.uid);
                                                    item.put("time", EventLogger.currentTime());
                                                    EventLogger.getInstance().sendEvent(item.toString());
                                                } catch (JSONException e) {
                                                    Logger.error("PurchaseManager", "", e);
                                                }
                                                uiCallback.startPurchase(currentPurchase, purchaseInfo);
                                            }
                                        }).show();
                            } else {
                                uiCallback.startPurchase(currentPurchase, purchaseInfo);
                            }
                        }
                        break;
                    case Consume:
                        // Hands the copied list from consumeItems to the UI.
                        uiCallback.consumeItems(consumeList);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * May only run once the queue is empty; otherwise it throws. Clearing uiCallback means the
     * next request starts the store activity again.
     */
    protected void finishRequest() {
        if (pendingRequests.size() > 0) throw new IllegalStateException("bug");
        requestType = RequestType.None;
        hideProgress();

        busy = false;
        uiCallback = null;
    }

    public void notifyDismissed() {
        // Posted, so the PurchaseUi is looked up when the post runs; if it is gone by then,
        // nothing happens.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (uiCallback != null) {
                    uiCallback.onDismissed();
                }
            }
        });
    }

    public void registerItem(StoreItem storeItem) {
        // Entries with a null or empty id are ignored silently. A repeated id replaces the earlier
        // entry.
        if (storeItem == null || storeItem.storeItemId == null || storeItem.storeItemId.equals("")) return;

        // Details cached by an earlier query are applied, so items registered after a query still
        // get localized text.
        ItemDetail itemDetail = itemDetails.get(storeItem.storeItemId);
        if (itemDetail != null) {
            storeItem.localizedName = itemDetail.name;
            storeItem.localizedPrice = itemDetail.displayPrice;
        }

        itemsById.put(storeItem.storeItemId, storeItem);
        itemsByUid.put(storeItem.uid.toUpperCase(Locale.US), storeItem);

        Logger.debug("PurchaseManager", "Register store_item_id: " + storeItem.storeItemId + " uid: " + storeItem.uid + " name: " + storeItem.name + " price: " + storeItem.price + " type: " + storeItem.type);
        for (int ix = 0; ix < storeItem.itemUids.size(); ++ix) {
            Logger.debug("PurchaseManager", "   - item_uid: " + storeItem.itemUids.get(ix));
        }

        // Rebuilt so an active entitlement for this id now adds the item's uids to ownedIds.
        rebuildOwnedIds();
    }

    /**
     * Stored with commit, a synchronous write, so the flag is on disk before the queued purchase
     * starts.
     */
    public void setRestoreHistory(boolean isSSCall) {
        SharedPreferences sp = instance.application.getSharedPreferences("ssiap", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("restoreHistory", isSSCall);
        e.commit();
    }

    /**
     * @param storeItemId
     * @return
     */
    public StoreItem getItem(String storeItemId) {
        return itemsById.get(storeItemId);
    }

    /**
     * True once a restore has succeeded; purchaseItem2 then skips the automatic restore.
     */
    public boolean isRestoringHistory() {
        return readRestoreHistory();
    }

    public boolean readRestoreHistory() {
        SharedPreferences sp = instance.application.getSharedPreferences("ssiap", Context.MODE_PRIVATE);
        return sp.getBoolean("restoreHistory", false);
    }

    /**
     * An item counts as purchased when its id has an active entitlement, else when its main uid is
     * owned, else when every item uid is owned. Example: with itemUids [A, B] and owned {A}, the
     * count is 1 of 2, so false; owned {A, B} gives true; an empty list never counts. Without an
     * active entitlement, the id has to be registered, since its uid is read.
     */
    public boolean isPurchased(String storeItemId) {
        boolean result = false;
        result = activeEntitlements.containsKey(storeItemId);
        if (!result) {
            StoreItem item = itemsById.get(storeItemId);
            // 대표 uid 를 보유했거나, 모든 item_uid 를 보유했으면 구매한 것으로 본다.
            if (isOwnedId(item.uid)) {
                result = true;
            } else {
                int itemUidBoughtCount = 0;
                for (String uid : item.itemUids) {
                    if (isOwnedId(uid)) {
                        ++itemUidBoughtCount;
                    }
                }
                if (itemUidBoughtCount > 0 && itemUidBoughtCount == item.itemUids.size()) {
                    result = true;
                }
            }
        }
        return result;
    }

    protected void hideProgress() {
        if (uiCallback != null) uiCallback.hideProgress();
    }

    public boolean isOwnedId(String id) {
        return ownedIds.contains(id);
    }

    /**
     * Example: "{itemname} costs {itemprice}" with name "Gem" and price "1.99" becomes "Gem costs
     * 1.99"; with no current purchase both placeholders become empty strings.
     */
    protected String formatMessage(String message) {
        String formatted = message;
        String itemName = "";
        String itemPrice = "";

        if (currentPurchase != null) {
            itemName = currentPurchase.name;
            itemPrice = currentPurchase.price;
        }
        formatted = formatted.replace("{itemname}", itemName);
        formatted = formatted.replace("{itemprice}", itemPrice);
        return formatted;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the activity reference and bridge resources when the manager is
        // garbage-collected.
        releaseResources();
        super.finalize();
    }

    public ArrayList<OwnedItem> getPurchasedItems() {
        return storeBridge.getOwnedItems();
    }

    protected void saveOwnedIds() {
        try {
            // Restored ids, expired ones included, are stored as a JSON array string; paid_user
            // becomes "paid" when that array is non-empty. Any failure is only logged.
            JSONArray arr = new JSONArray(getRestoredItemIds());
            AnalyticsProperties.setUserProperty(application, "purchased_item_ids", arr.toString());
            if (Config.trackPaidUser) {
                AnalyticsProperties.setUserProperty(application, "paid_user", arr.length() > 0 ? "paid" : "free");
            }
        } catch (Exception e) {
            Logger.error("PurchaseManager", "", e);
        }
    }

    public ActivePurchase getCurrentPurchase() {
        return currentPurchase;
    }

    public StoreBridge getStoreBridge() {
        return storeBridge;
    }

    /**
     * @param id
     * @return
     */
    public ItemDetail getItemDetail(String id) {
        return itemDetails.get(id);
    }

    public JSONObject getPurchaseExtras() {
        return purchaseExtras;
    }
}
