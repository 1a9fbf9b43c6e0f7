package jp.obririx.android.common.iab;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

/**
 * Lets native code use in-app billing through IabHelper. Each request posts work to the UI thread
 * and returns at once, and its result comes back only through one of the native callbacks at the
 * end of the class.
 */
public class KonamiIabBaseNativeActivity extends NativeActivity
{
    public static final String TAG = KonamiIabBaseNativeActivity.class.getSimpleName();

    // The helper object
    protected IabHelper mHelper = null;
    
    // Request IAB code
    static final int RC_IAB_REQUEST = 30573;

    // True if Google Play Services is available - initialize by default as false
    protected boolean mIsGooglePlayServicesAvailable;

    // True if IAB is available - initialize by default as false
    protected boolean mIsIabAvailable;

    /**
     * IAB preparation phase
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check Google Play Services
        checkGooglePlayServicesAvailable();

        // IAB initialization
        mIsIabAvailable = false;
    }

    /**
     * Post-process for destroying IAB
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // very important:
        try {
            // Any exception from dispose is swallowed so teardown always reaches the next line.
            // Clearing mHelper makes a setup callback that arrives later report IAB as
            // unavailable.
            if (mHelper != null) mHelper.dispose();
        }catch(Exception e){
        }
        mHelper = null;
    }

    /**
     * Purchase (Billing) result handling
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        // Before initializeIAB and after onDestroy there is no helper, and the result goes to super.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Check whether Google Play Service is available
     */
    private void checkGooglePlayServicesAvailable()
    {
        mIsGooglePlayServicesAvailable = false;

        // Only SUCCESS sets the flag. Any other code leaves it false, whether or not an error
        // dialog can be shown.
        int isGooglePlayServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (isGooglePlayServiceAvailable != ConnectionResult.SUCCESS)
        {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isGooglePlayServiceAvailable, this, 9000);
            // getErrorDialog can return null, and then nothing is shown.
            if (dialog != null)
            {
                dialog.show();
            }
        }
        else
        {
            mIsGooglePlayServicesAvailable = true;
        }
    }

    /**
     * Initialize IAB (action for initialization finished is not given)
     */
    protected void initializeIAB(String base64EncodedPublicKey, boolean bLogFlag) 
    {
        // Setup is asynchronous, so canMakePayment stays false until the callback below sets it.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(bLogFlag);

        // Start setup
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess()) {
                    mIsIabAvailable = false;
                    return;
                }

                // helper will be null when IABUtil was destroyed
                if (mHelper == null) {
                    mIsIabAvailable = false;
                    return;
                }

                mIsIabAvailable = true;
            }
        });
    }

    /**
     * Callback will be called when initializing finished.
     * @param base64EncodedPublicKey Public key
     * @param debugFlag Flag for debugging.
     * @param listener Callback listener for initialize
     */
    protected void initializeIAB(String base64EncodedPublicKey, boolean debugFlag, final KonamiIabInitializationFinishedListener listener)
    {
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(debugFlag);

        // Start setup
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess()) {
                    mIsIabAvailable = false;
                    // The listener is called exactly once on every path, with the final flag
                    // value, so it must not be null.
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }

                // helper will be null when IABUtil was destroyed
                if (mHelper == null) {
                    mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }

                mIsIabAvailable = true;
                listener.onInitializationFinished(mIsIabAvailable);
            }
        });
    }

    /**
     * Get result of Google Play Service
     * @return True for success, otherwise false
     */
    public boolean isGooglePlayServicesAvailable()
    {
        return mIsGooglePlayServicesAvailable;
    }

    /**
     * Get result of IAB (Can app purchase or not)
     * @return True for success, otherwise false
     */
    public boolean canMakePayment()
    {
        return mIsIabAvailable;
    }

    /**
     * Get result of IAB (Does the IAB support subscription or not)
     * @return True for success, otherwise false
     */
    public boolean isSubscriptionsSupported()
    {
        // False before initializeIAB and after onDestroy.
        if (mHelper == null){
            return false;
        }

        return mHelper.subscriptionsSupported();
    }

    /**
     * Purchase Item
     * @param sku ID of purchase item
     * @param developerPayload Payload using when developer who buying an item
     */
    public void buyItem(final String sku, final String developerPayload)
    {
        // Runs later on the UI thread, so buyItem returns before the purchase flow starts.
        runOnUiThread(new Runnable() {
            @Override
			public void run()
            {
                // This request code is how handleActivityResult in onActivityResult matches the
                // purchase result to this flow.
                mHelper.launchPurchaseFlow(KonamiIabBaseNativeActivity.this, sku, RC_IAB_REQUEST,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                nativeOnBuyFinished(result, info);
                            }
                        }, developerPayload);
            }
        });
    }

    /**
     * Get inventory
     */
    public void getInventory()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
                        // Only purchases are passed to native code; SKU details are not.
                        nativeOnGetInventoryFinished(iabResult, inventory.getAllPurchases());
                    }
                });
            }
        });
    }

    /**
     * Get item details of list
     * @param skus ID list of items 
     */
    public void getItemDetails(final String[] skus)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Fixed-size list backed by the caller's array.
                List<String> skulist = Arrays.asList(skus);
                mHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {

                        // On failure native code gets an empty list, never null. SKUs without
                        // details are dropped and input order is kept. For example, asking for "a"
                        // and "b" when only "b" is known gives a list of one entry.
                        List<SkuDetails> skudetails = new ArrayList<SkuDetails>();
                        if (iabResult.isSuccess()) {
                            for(String sku : skus){
                                SkuDetails d = inventory.getSkuDetails(sku);
                                if(d != null){
                                    skudetails.add(d);
                                }
                            }
                        }
                        nativeOnGetItemDetailsFinished(iabResult, skudetails);
                    }
                });
            }
        });
    }

    /**
     * Get item detail
     * @param sku ID of item
     */
    public void getItemDetail(final String sku)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> skus = new ArrayList<String>();
                skus.add(sku);
                mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {

                        // Uses the same native callback as getItemDetails, so it always receives a
                        // list of zero or one entry.
                        List<SkuDetails> details = new ArrayList<SkuDetails>();
                        if (iabResult.isSuccess()) {
                            SkuDetails d = inventory.getSkuDetails(sku);
                            if(d != null){
                                details.add(d);
                            }
                        }
                        nativeOnGetItemDetailsFinished(iabResult, details);
                    }
                });
            }
        });
    }

    /**
     * Consume an item
     * @param purchase Item information of purchased
     */
    public void consumeItem(final Purchase purchase)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    // This purchase parameter hides the outer one, so the callback reports the
                    // purchase the helper hands back.
                    public void onConsumeFinished(Purchase purchase, IabResult iabResult) {
                        nativeOnConsumeFinished(iabResult, purchase);
                    }
                });
            }
        });
    }

    /**
     * Implemented in the native library and called from the UI-thread listeners above.
     */
    public native void nativeOnBuyFinished(IabResult result, Purchase info);
    public native void nativeOnGetInventoryFinished(IabResult result, List<Purchase> inventory);
    public native void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> itemDetailsList);
    public native void nativeOnConsumeFinished(IabResult result, Purchase info);
}
