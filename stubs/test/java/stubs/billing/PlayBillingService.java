/*
 * Stand-in for Google Play's in-app billing service, installed on Robolectric's device as the Play
 * Store's service. It answers unpaid: it knows the SKUs a test gives it, its purchase screen comes
 * back cancelled, and it holds no purchase unless a test's own call adds one; consuming removes an
 * owned purchase and refuses one not owned.
 */
package stubs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Two maps keyed by SKU hold the offered products as JSON and the owned purchases as data,
 * signature and token, and every binder call answers from them. Apart from isBillingSupported, the
 * calls ignore the API version and package name, which Play checks.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private final Map<String, String> mSkus = new LinkedHashMap<String, String>();
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private Application mApplication;

	/** Makes this the Play Store's billing service on the device. */
	public void install(Application application) {
		mApplication = application;
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
		shadowOf(application).setComponentNameAndServiceForBindService(component, this);
	}

	public void addSku(String sku, String price, String title) throws Exception {
		mSkus.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", title).put("description", title).toString());
	}

	/** A purchase that a test adds, signed with the test's own key. */
	public void addPurchase(String sku, String token, PrivateKey signingKey) throws Exception {
		String data = new JSONObject().put("orderId", "order-" + token).put("packageName", mApplication.getPackageName())
				.put("productId", sku).put("purchaseState", 0).put("purchaseToken", token).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signingKey);
		signature.update(data.getBytes());
		mOwned.put(sku, new String[] { data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP), token });
	}

	/** The purchase screen's answer: the user leaves it without paying. */
	public Intent purchaseScreenResult() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	public int purchaseScreenResultCode() {
		return Activity.RESULT_CANCELED;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// 0 means OK; 3, billing unavailable, answers any version but 3 or any type but inapp and
		// subs.
		return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			// Only in-app SKUs are listed, so a subs query gets an empty list with OK.
			if ("inapp".equals(type) && mSkus.containsKey(sku)) {
				details.add(mSkus.get(sku));
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mSkus.containsKey(sku)) {
			return response(4);
		}
		if (mOwned.containsKey(sku)) {
			return response(7);
		}
		Bundle bundle = response(0);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApplication, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if ("inapp".equals(type)) {
			for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
				skus.add(owned.getKey());
				data.add(owned.getValue()[0]);
				signatures.add(owned.getValue()[1]);
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// An unknown token gives 8, item not owned, as Play does.
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
