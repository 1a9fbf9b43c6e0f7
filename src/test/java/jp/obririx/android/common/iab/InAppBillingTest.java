/*
 * Drives NativeLibLoader's in-app billing calls against a stub Play billing service and reads each
 * outcome from the engine log, one line per callback. A fresh RSA key pair per test signs the
 * stub's purchases, and its Base64 public half is the key passed to initializeIAB. Each test calls
 * setUp(boolean) first: it optionally installs the stub, waits for the initialisation callback and
 * checks that availability matches. The tests cover a cancelled buy, inventory, consuming twice,
 * SKU filtering and a purchase signed with another key.
 */
package jp.obririx.android.common.iab;

import static jp.obririx.TestSupport.engineLog;
import static jp.obririx.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import jp.obririx.NativeLibLoader;
import jp.obririx.TestSupport;
import jp.obririx.android.common.iab.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.billing.PlayBillingService;

/** J13: the engine's billing calls, read where they reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
	private KeyPair keys;
	private PlayBillingService play;
	private NativeLibLoader activity;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit RSA pair; its private half is handed to the stub when it adds a purchase.
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		play = new PlayBillingService();
		// coins100 is the only SKU the stub sells, so every other product id is unknown to it.
		play.addSku("coins100", "$0.99", "100 coins");
		activity = TestSupport.launch();
	}

	private String publicKey() {
		// NO_WRAP gives the key as a single Base64 line with no line breaks.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/**
	 * Waits until the engine log holds at least count lines and returns line number count, counted
	 * from 1, so calls follow the order in which results arrive.
	 */
	private String engineSaid(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return engineLog().size() >= count;
			}
		});
		return engineLog().get(count - 1);
	}

	private void setUp(boolean withService) throws Exception {
		if (withService) {
			play.install(RuntimeEnvironment.getApplication());
		}
		final AtomicReference<Boolean> available = new AtomicReference<Boolean>();
		// Availability arrives through the listener, so it is stored in an AtomicReference and
		// polled until it is set.
		activity.initializeIAB(publicKey(), true, new KonamiIabInitializationFinishedListener() {
			public void onInitializationFinished(boolean isAvailable) {
				available.set(isAvailable);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return available.get() != null;
			}
		});
		// Payments and subscriptions count as supported exactly when the stub service was
		// installed.
		assertEquals(withService, available.get());
		assertEquals(withService, activity.canMakePayment());
		assertEquals(withService, activity.isSubscriptionsSupported());
	}

	@Test
	public void buyingIsAnsweredUnpaidAndAnOwnedPurchaseIsConsumed() throws Exception {
		setUp(true);
		activity.buyItem("coins100", "payload");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).getLastIntentSenderRequest() != null;
			}
		});
		// The purchase screen is started as an IntentSender request with code 30573, and its
		// result is fed back under the same code.
		assertEquals(30573, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(30573, play.purchaseScreenResultCode(), play.purchaseScreenResult());
		// The stub's purchase screen answers without paying, so the buy is reported as cancelled
		// with no purchase (null).
		assertTrue(engineSaid(1), engineSaid(1).startsWith("nativeOnBuyFinished IabResult: User canceled. (response: -1005) null"));

		activity.getInventory();
		// With nothing owned, the inventory list is empty ([]).
		assertEquals("nativeOnGetInventoryFinished IabResult: Inventory refresh successful. (response: 0) []", engineSaid(2));

		play.addPurchase("coins100", "token-1", keys.getPrivate());
		activity.getInventory();
		assertTrue(engineSaid(3), engineSaid(3).contains("\"purchaseToken\":\"token-1\""));

		// A Purchase built from the token JSON with an empty signature is enough to consume it;
		// consuming the same token a second time is answered with an error.
		activity.consumeItem(new Purchase("inapp", "{\"productId\":\"coins100\",\"purchaseToken\":\"token-1\"}", ""));
		assertTrue(engineSaid(4), engineSaid(4).startsWith("nativeOnConsumeFinished IabResult: Successful consume of sku coins100 (response: 0)"));
		activity.consumeItem(new Purchase("inapp", "{\"productId\":\"coins100\",\"purchaseToken\":\"token-1\"}", ""));
		assertTrue(engineSaid(5), engineSaid(5).startsWith("nativeOnConsumeFinished IabResult: Error consuming sku coins100 (response: 8)"));
	}

	@Test
	public void withoutTheBillingServiceNothingCanBeBought() throws Exception {
		setUp(false);
		activity.initializeIAB(publicKey(), false);
		assertFalse(activity.canMakePayment());
	}

	@Test
	public void itemDetailsKeepOnlyKnownSkus() throws Exception {
		setUp(true);
		activity.getItemDetails(new String[] { "unknown", "coins100" });
		// Of the two requested ids only coins100 comes back as SkuDetails; asking for the unknown
		// id alone still succeeds, with an empty list.
		assertTrue(engineSaid(1), engineSaid(1).matches("nativeOnGetItemDetailsFinished .*\\[SkuDetails:\\{.*\"productId\":\"coins100\".*\\}\\]"));
		activity.getItemDetail("unknown");
		assertTrue(engineSaid(2), engineSaid(2).endsWith("(response: 0) []"));
	}

	@Test
	public void aPurchaseWithABadSignatureIsRejected() throws Exception {
		setUp(true);
		// A key pair the app was never given: its signature fails verification, so the inventory
		// returns an empty list with a failure result.
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		play.addPurchase("coins100", "token-2", other.getPrivate());
		activity.getInventory();
		assertEquals("nativeOnGetInventoryFinished IabResult: Signature verification failed for a purchase. (response: -1003) []", engineSaid(1));
		activity.buyItem("coins100", "");
		// After that rejection, a buy of coins100 fails with a result that the engine receives.
		assertTrue(engineSaid(2), engineSaid(2).startsWith("nativeOnBuyFinished IabResult: Unable to buy item coins100. (response: 7)"));
	}
}
