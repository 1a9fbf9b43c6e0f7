/*
 * Runs Google Play in-app billing (API version 3) for the app. startSetup binds the billing
 * service and checks support; purchases, queries and consumes each return IABHELPER_NOT_SET_UP
 * until that has set mSetupDone. A purchase starts in launchPurchaseFlow, which records a request
 * code and listener, and ends in handleActivityResult, to which the activity must pass its
 * results. Inventory queries and consumes block on service calls, so their async forms run on a
 * new thread and post the answer to the main looper through mHandler. Purchases read from the
 * service are checked by verifyPurchase against the base64 key given to the constructor.
 */
package jp.obririx.android.common.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3). Setup binds the service; the async
 * calls work off the UI thread and answer on it; every purchase's signature is checked against
 * the public key given to the constructor.
 */
public class IabHelper {
    static final String TAG = "IabHelper";

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The service's code for billing that cannot be used; setup also reports it when the service
     * cannot be found or bound.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes are negative, so none of them equals either of the service codes 0 and 3 defined
     * above.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * Item types passed to the service; subscriptions are queried only when setup found them
     * supported.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Sent as the first argument of every service call in this class.
     */
    static final int API_VERSION = 3;
    /**
     * Bundle key that getResponseCode reads.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * While getPurchases returns a non-empty value under this key, queryPurchases asks again for
     * the next page.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Key under which querySkuDetails sends its list of SKUs to getSkuDetails.
     */
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Holds the application context, not the caller's, so binding and package lookups are not tied
     * to one activity.
     */
    Context mContext;
    /**
     * Base64 X.509 RSA public key; verifyPurchase decodes it again on each call.
     */
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * True only after the service has connected and the in-app billing check returned OK; dispose
     * clears it.
     */
    boolean mSetupDone = false;
    /**
     * Set by setup's subscription check; decides whether queryInventory also queries the subs
     * type.
     */
    boolean mSubscriptionsSupported = false;
    /**
     * Null until onServiceConnected, and again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so listeners of the async calls run on the UI thread whatever
     * thread did the work.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase flow under way: its request code and listener.
    int mRequestCode = -1;
    /**
     * Taken and cleared by handleActivityResult, so each flow's listener is told at most once.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener hears synchronously when the service cannot be found or bound, and otherwise
     * later from onServiceConnected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app billing support is required: any non-OK code ends setup with that
                    // code as its result.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only leaves it false, and
                    // setup still succeeds.
                    mSubscriptionsSupported =
                            mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions supported: " + mSubscriptionsSupported);
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener may start purchases or queries at
                // once.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The action and package name the Play Store's billing service; queryIntentServices checks
        // that one exists before binding.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<?> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // Binding is tried only when a service was found; on either failure mServiceConn is
        // cleared so dispose will not unbind a connection that was never made.
        if (services == null || services.isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Can be called after a failed setup, since mServiceConn is then null and unbinding is
     * skipped; afterwards every operation reports IABHELPER_NOT_SET_UP until setup runs again.
     */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, a later result for the pending request code is still claimed
        // (returns true) but reported to no one.
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Always buys an in-app item; extraData goes to getBuyIntent with the request. Failures before
     * the purchase screen opens are reported at once with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored only after a good buy intent and just before the screen starts, so
            // handleActivityResult claims only the result of this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // An empty fill-in intent and zero flags: the pending intent from the service is sent
            // as it is.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Reads the purchase screen's result. Returns false when requestCode is not the purchase
     * flow's, so that the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        // Both are cleared before the listener runs, so the listener may start a new flow, and a
        // repeated result with the same code is no longer claimed.
        mRequestCode = -1;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) {
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        // A missing code counts as OK, so here success rests on resultCode.
        int responseCode = getResponseCode(data.getExtras());
        // RESULT_OK with response OK parses and verifies; RESULT_OK with another response passes
        // that code on; RESULT_CANCELED gives IABHELPER_USER_CANCELLED; any other result code
        // gives IABHELPER_UNKNOWN_PURCHASE_RESPONSE. For example, a user backing out returns
        // RESULT_CANCELED and the listener gets -1005 with a null purchase.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            Purchase purchase = null;
            try {
                // A missing data or signature extra leaves purchase null and is reported as a bad
                // response, as is unparsable JSON.
                if (purchaseData != null && dataSignature != null) {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                }
            } catch (JSONException e) {
                purchase = null;
            }
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries SKU details of owned items only, with no extra SKUs.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Runs queryInventory on a new thread named iabQueryInventory and delivers result and
     * inventory on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryInventory(inventory, querySkuDetails, moreSkus);
                // A failed query hands on an empty inventory, never null.
                final Inventory answer = result.isSuccess() ? inventory : new Inventory();
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, answer);
                    }
                });
            }
        }, "iabQueryInventory").start();
    }

    /**
     * Consumes on a new thread and returns the same purchase with the result on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "iabConsume").start();
    }

    /**
     * Blocks on service calls; stops at the first failing step, leaving whatever was already added
     * in the inventory, which the async caller then replaces with an empty one.
     */
    IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) {
        if (!mSetupDone) {
            return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
        }
        try {
            List<String> types = new ArrayList<String>();
            types.add(ITEM_TYPE_INAPP);
            if (mSubscriptionsSupported) {
                types.add(ITEM_TYPE_SUBS);
            }
            // In-app items come first. With subscriptions supported and details wanted, the calls
            // run getPurchases inapp, getSkuDetails inapp, getPurchases subs, getSkuDetails subs,
            // where getPurchases may repeat per page and getSkuDetails is skipped when there are
            // no SKUs.
            for (String type : types) {
                IabResult result = queryPurchases(inventory, type);
                if (result.isSuccess() && querySkuDetails) {
                    result = querySkuDetails(type, inventory, moreSkus);
                }
                if (!result.isSuccess()) {
                    return result;
                }
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Pages through owned items of one type; a single bad signature fails the whole query, though
     * purchases added before it stay in the inventory.
     */
    IabResult queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (!verifyPurchase(purchaseData, signature)) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for a purchase.");
                }
                // The inventory keys purchases by SKU, so a later purchase with the same SKU
                // replaces an earlier one.
                inventory.addPurchase(new Purchase(itemType, purchaseData, signature));
            }
            // A null or empty token ends the loop after this page.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases queried.");
    }

    /**
     * Builds a list without duplicates from the owned SKUs of this type plus moreSkus; moreSkus is
     * added for each type queried. Example: owned inapp SKU a and moreSkus [a, b] give the list
     * [a, b].
     */
    IabResult querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase p : inventory.getAllPurchases()) {
            if (p.getItemType().equals(itemType)) {
                skuList.add(p.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to ask about, the service is not called and the step counts as success.
        if (skuList.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = getResponseCode(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (responseList == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
        }
        for (String thisResponse : responseList) {
            // A detail entry that is not valid JSON throws, and queryInventory turns that into
            // IABHELPER_BAD_RESPONSE.
            inventory.addSkuDetails(new SkuDetails(itemType, thisResponse));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "SKU details queried.");
    }

    /**
     * Blocks on the service; consumeAsync runs it on its own thread. A purchase whose token is
     * null or empty is refused before any call.
     */
    IabResult consume(Purchase purchase) {
        if (!mSetupDone) {
            return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
        }
        String token = purchase.getToken();
        if (token == null || token.length() == 0) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    /** The response code in a bundle; a missing code means OK, as the service leaves it out then. */
    static int getResponseCode(Bundle b) {
        // A null bundle also yields OK. A Long value is narrowed to int; a value of any other
        // type, such as a String, gives IABHELPER_BAD_RESPONSE.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /** Checks signedData's SHA1withRSA signature against the public key given to the constructor. */
    boolean verifyPurchase(String signedData, String signature) {
        // Null data, or an empty or null signature or key, fails without trying to verify.
        if (signedData == null || signature == null || signature.length() == 0
                || mSignatureBase64 == null || mSignatureBase64.length() == 0) {
            return false;
        }
        try {
            // The key is rebuilt from mSignatureBase64 on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Writes to the log only when enableDebugLogging(true) was called.
     */
    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
