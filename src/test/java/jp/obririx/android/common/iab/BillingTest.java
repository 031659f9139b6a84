/*
 * Robolectric tests of the billing calls on AdjustExpandKonamiIabUnityPlayerActivity, run against
 * a StandInBillingService registered under Play's billing component so that the bind intent sent
 * by startSetup connects to it. Each test gets a new store offering two products and a fully
 * set-up activity. init, buy and inventory wrap the asynchronous calls, and a Result collects
 * whichever callback fires. Query and consume results are posted to the main looper from worker
 * threads, so await idles that looper until the callback sets done.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.melnerio.adjust.expand.konami.iab.AdjustExpandKonamiIabUnityPlayerActivity;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

// Billing as Unity's scripts call it on the launcher activity, with the stand-in store installed
// as the device's Play Store (the host's part).
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/**
	 * Must equal the action startSetup binds with, or the intent would not reach the store.
	 */
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	StandInBillingService store;
	ActivityController<AdjustExpandKonamiIabUnityPlayerActivity> app;
	KonamiIabBaseActivity activity;

	/**
	 * Registers the service and its filter with the package manager so queryIntentServices finds
	 * it, then maps the bind intent to the store's binder so bindService connects to it.
	 */
	static StandInBillingService installStore() throws Exception
	{
		StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication());
		// Prices are in micros: 1990000 is 1.99 USD and 120000000 is 120 JPY.
		store.addProduct("gem", "inapp", 1990000, "USD", "Gem");
		store.addProduct("coin", "inapp", 120000000, "JPY", "Coin");
		ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(play);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(play, new IntentFilter(BIND));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), play, store);
		return store;
	}
	/**
	 * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so posted
	 * callbacks run; it fails if done is still false.
	 */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
	// The purchase screen that the activity started answers, and its result comes back to the activity.
	static void answerPurchaseScreen(Activity activity, StandInBillingService store) throws Exception
	{
		// Takes the intent the purchase flow started for a result, lets the store answer it, and
		// delivers that answer to the activity's onActivityResult.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		Instrumentation.ActivityResult answer = store.purchaseScreen(screen.intent);
		shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
	}

	/**
	 * A single class implements every listener, so each helper awaits the same done flag; volatile
	 * makes a write from another thread visible to await.
	 */
	static class Result implements KonamiIabInitializationFinishedListener, KonamiIabBaseActivity.OnBuyFinishedListener,
			KonamiIabBaseActivity.OnGetInventoryFinishedListener, KonamiIabBaseActivity.OnGetItemDetailsFinishedListener,
			KonamiIabBaseActivity.OnConsumeFinishedListener
	{
		volatile boolean done, available;
		IabResult result;
		Object payload;

		public void onInitializationFinished(boolean isIabAvailable) { available = isIabAvailable; done = true; }
		public void onBuyFinished(IabResult r, Purchase p) { result = r; payload = p; done = true; }
		public void onGetInventoryFinished(IabResult r, List<Purchase> p) { result = r; payload = p; done = true; }
		public void onGetItemDetailsFinished(IabResult r, List<SkuDetails> d) { result = r; payload = d; done = true; }
		public void onConsumeFinished(IabResult r, Purchase p) { result = r; payload = p; done = true; }
	}

	@Before
	public void start() throws Exception
	{
		store = installStore();
		// setup creates, starts and resumes the activity before each test.
		app = Robolectric.buildActivity(AdjustExpandKonamiIabUnityPlayerActivity.class).setup();
		activity = app.get();
	}
	Result init(String publicKey) throws Exception
	{
		Result r = new Result();
		activity.initializeIAB(publicKey, true, r);
		await(() -> r.done);
		return r;
	}
	Result buy(String sku, boolean pays) throws Exception
	{
		// setUserPays decides whether the store's purchase screen answers with a paid purchase.
		store.setUserPays(pays);
		Result r = new Result();
		activity.buyItem(sku, r, "payload-1", "account-1");
		answerPurchaseScreen(activity, store);
		// No await is needed, because the result reaches the listener during answerPurchaseScreen.
		assertTrue(r.done);
		return r;
	}
	List<?> inventory() throws Exception
	{
		Result r = new Result();
		activity.getInventory(r);
		await(() -> r.done);
		// Fails the test unless the query succeeds, then returns the list of owned purchases.
		assertTrue(r.result.isSuccess());
		return (List<?>) r.payload;
	}

	@Test
	public void setupBindsPlayBilling() throws Exception
	{
		assertTrue(init(store.getPublicKey()).available);
		assertTrue(activity.isSubscriptionsSupported());
		// A second initializeIAB without a listener must still end with payments possible.
		activity.initializeIAB(store.getPublicKey(), false);
		await(() -> activity.canMakePayment());
	}

	@Test
	public void noPlayStoreMeansBillingUnavailable() throws Exception
	{
		// Without the service, queryIntentServices finds nothing and setup reports billing
		// unavailable at once.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
		assertFalse(init(store.getPublicKey()).available);
		assertFalse(activity.canMakePayment());
	}

	@Test
	public void itemDetailsInAskedOrderWithoutUnknownSkus() throws Exception
	{
		init(store.getPublicKey());
		Result r = new Result();
		// An unknown SKU is asked for between two known ones; the expected list keeps the asked
		// order and drops the unknown SKU.
		activity.getItemDetails(new String[] { "coin", "nothing", "gem" }, r);
		await(() -> r.done);
		List<?> details = (List<?>) r.payload;
		assertEquals(2, details.size());
		assertEquals("coin", ((SkuDetails) details.get(0)).getSku());
		assertEquals("Gem", ((SkuDetails) details.get(1)).getTitle());
		Result one = new Result();
		activity.getItemDetail("gem", one);
		await(() -> one.done);
		// 1990000 micros divided by 1000000f is the same float as 1.99f, so a delta of 0 holds.
		assertEquals(1.99f, ((SkuDetails) ((List<?>) one.payload).get(0)).getFloatPrice(), 0);
	}

	@Test
	public void purchaseBySkuAndByDetails() throws Exception
	{
		init(store.getPublicKey());
		Purchase bought = (Purchase) buy("coin", true).payload;
		assertEquals("payload-1", bought.getDeveloperPayload());
		// The account id does not come back as the payload; it sits inside the purchase JSON.
		assertEquals("account-1", new JSONObject(bought.getOriginalJson()).getString("obfuscatedAccountId"));

		Result details = new Result();
		activity.getItemDetail("gem", details);
		await(() -> details.done);
		Result r = new Result();
		activity.buyItem((SkuDetails) ((List<?>) details.payload).get(0), r, "ab", "account-1");
		answerPurchaseScreen(activity, store);
		// The expected payload shows that buying by SkuDetails wraps the given nonce with the
		// details' price and currency in a JSON payload.
		assertEquals("{\"nonce\":\"ab\",\"price\":1.99,\"currency\":\"USD\"}", ((Purchase) r.payload).getDeveloperPayload());
	}

	@Test
	public void unpaidPurchaseFailsAndOwnsNothing() throws Exception
	{
		init(store.getPublicKey());
		Result r = buy("gem", false);
		assertFalse(r.result.isSuccess());
		assertNull(r.payload);
		assertTrue(inventory().isEmpty());
	}

	@Test
	public void purchaseSignedForAnotherKeyIsRefused() throws Exception
	{
		// A second store has its own key, so the first store's signatures fail verification
		// against it.
		init(new StandInBillingService(RuntimeEnvironment.getApplication()).getPublicKey());
		Result r = buy("gem", true);
		assertFalse(r.result.isSuccess());
		assertNull(r.payload);
	}

	@Test
	public void inventoryListsOwnedPurchases() throws Exception
	{
		init(store.getPublicKey());
		buy("gem", true);
		// The gem is the only owned purchase, so index 0 is well defined despite the map's order.
		assertEquals("gem", ((Purchase) inventory().get(0)).getSku());
	}

	@Test
	public void consumedItemIsGoneAndCanBeBoughtAgain() throws Exception
	{
		init(store.getPublicKey());
		Purchase gem = (Purchase) buy("gem", true).payload;
		Result r = new Result();
		activity.consumeItem(gem, r);
		await(() -> r.done);
		assertTrue(r.result.isSuccess());
		assertTrue(inventory().isEmpty());
		assertTrue(buy("gem", true).result.isSuccess());
	}

	@Test
	public void busyHelperGivesMinus1099AndNullPayload() throws Exception
	{
		init(store.getPublicKey());
		// No screen is answered, so this purchase flow keeps the helper busy while getInventory
		// runs.
		activity.buyItem("gem", new Result(), "payload-1", "account-1");
		Result r = new Result();
		activity.getInventory(r);
		// The busy result arrives without await, with the code -1099 and a null payload.
		assertEquals(-1099, r.result.getResponse());
		assertNull(r.payload);
	}

	@Test
	public void destroyUnbindsBillingService() throws Exception
	{
		init(store.getPublicKey());
		app.pause().stop().destroy();
		// Destroying the activity must unbind exactly one connection, the billing service.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
