/*
 * Runs the billing sequence on a KonamiIabBaseNativeActivity subclass, where results arrive
 * through its native-named callback methods instead of listener objects. Game keeps the last
 * result and payload in fields. clear empties them, so each await on game.result being non-null
 * waits for the next callback. The store setup and the await and answerPurchaseScreen helpers are
 * shared with BillingTest.
 */
package jp.obririx.android.common.iab;

import static jp.obririx.android.common.iab.BillingTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.os.Bundle;

import com.android.vending.billing.StandInBillingService;

import java.util.List;

import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

// The native variant: the shadow does the native host's part (loading the game's code), and the
// subclass's callbacks stand for the game's native code.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeBillingTest.ShadowNativeActivity.class)
public class NativeBillingTest
{
	@Implements(NativeActivity.class)
	public static class ShadowNativeActivity extends ShadowActivity
	{
		/**
		 * An empty onCreate lets Robolectric create the activity without running NativeActivity's
		 * own startup.
		 */
		@Implementation
		protected void onCreate(Bundle savedInstanceState) {}
	}

	public static class Game extends KonamiIabBaseNativeActivity
	{
		/**
		 * volatile so await's check sees a write made on another thread.
		 */
		volatile IabResult result;
		Object payload;

		void clear() { result = null; payload = null; }
		/**
		 * Each callback sets payload before result, so once result is non-null the payload is
		 * already in place.
		 */
		public void nativeOnBuyFinished(IabResult r, Purchase p) { payload = p; result = r; }
		public void nativeOnGetInventoryFinished(IabResult r, List<Purchase> p) { payload = p; result = r; }
		public void nativeOnGetItemDetailsFinished(IabResult r, List<SkuDetails> d) { payload = d; result = r; }
		public void nativeOnConsumeFinished(IabResult r, Purchase p) { payload = p; result = r; }
	}

	@Test
	public void billingThroughNativeCallbacks() throws Exception
	{
		StandInBillingService store = BillingTest.installStore();
		ActivityController<Game> app = Robolectric.buildActivity(Game.class).setup();
		Game game = app.get();
		BillingTest.Result init = new BillingTest.Result();
		game.initializeIAB(store.getPublicKey(), false, init);
		await(() -> init.done);
		assertTrue(game.canMakePayment() && game.isSubscriptionsSupported());

		game.getItemDetails(new String[] { "gem", "nothing" });
		await(() -> game.result != null);
		assertEquals("gem", ((SkuDetails) ((List<?>) game.payload).get(0)).getSku());

		game.clear();
		store.setUserPays(true);
		game.buyItem("gem", "payload-1", "account-1");
		game.getInventory();
		// The unanswered purchase flow keeps the helper busy, so getInventory answers -1099 at
		// once with no payload.
		assertEquals(-1099, game.result.getResponse());
		assertNull(game.payload);
		game.clear();
		// The purchase callback runs while the result is delivered, so payload is read without
		// await.
		BillingTest.answerPurchaseScreen(game, store);
		Purchase gem = (Purchase) game.payload;
		assertEquals("payload-1", gem.getDeveloperPayload());

		game.clear();
		game.getInventory();
		await(() -> game.result != null);
		// Exactly the one gem bought above is owned.
		assertEquals(1, ((List<?>) game.payload).size());

		game.clear();
		game.consumeItem(gem);
		await(() -> game.result != null);
		assertTrue(game.result.isSuccess());

		app.pause().stop().destroy();
		// Destroy must unbind the one billing connection, as in the Unity variant.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
