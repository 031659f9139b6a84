/*
 * Wraps an in-app billing helper in an Activity that offers callback-style operations for buying,
 * listing owned purchases, fetching item details and consuming purchases. A subclass first calls
 * initializeIAB, which creates the helper and starts its asynchronous setup. The setup callback
 * records availability in mIsIabAvailable, which canMakePayment returns. Each operation calls the
 * helper and relays its asynchronous result to the caller's listener. If the helper throws
 * IabAsyncInProgressException, the operation instead reports an IabResult with code -1099 at once.
 * Purchase screens return through onActivityResult, which hands the result to the helper, and
 * onDestroy disposes the helper and clears it.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

public class KonamiIabBaseActivity extends Activity
{
	public static final String TAG = KonamiIabBaseActivity.class.getSimpleName();

	/**
	 * Null until initializeIAB runs and null again after onDestroy. The operations below use it
	 * without a null check, so initializeIAB must come first.
	 */
	protected IabHelper mHelper;
	/**
	 * False from onCreate until the setup callback succeeds.
	 */
	protected boolean mIsIabAvailable;

	/**
	 * Request code given to launchPurchaseFlow; onActivityResult passes every result, with its
	 * code, to the helper.
	 */
	static final int RC_IAB_REQUEST = 10573;

	public interface OnBuyFinishedListener
	{
		public void onBuyFinished(IabResult result, Purchase purchase);
	}
	public interface OnGetInventoryFinishedListener
	{
		public void onGetInventoryFinished(IabResult result, List<Purchase> purchases);
	}
	public interface OnGetItemDetailsFinishedListener
	{
		public void onGetItemDetailsFinished(IabResult result, List<SkuDetails> details);
	}
	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(IabResult result, Purchase purchase);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mIsIabAvailable = false;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try
		{
			if ( mHelper != null )
			{
				// Any exception from dispose is ignored so teardown still clears mHelper. A setup
				// callback that arrives later then sees null and reports billing as unavailable.
				mHelper.dispose();
			}
		}
		catch(Exception e)
		{
			;
		}
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if ( mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data) )
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	//billing初期化
	protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable, final KonamiIabInitializationFinishedListener listener)
	{
		// Setup runs asynchronously. The listener fires later, with true only when setup succeeded
		// and mHelper is still set.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(debuggable);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(
				new IabHelper.OnIabSetupFinishedListener()
				{
					public void onIabSetupFinished( IabResult result )
					{
						Log.d(TAG, "Setup finished.");
						if ( !result.isSuccess() )
						{
							Log.e(TAG, "Problem setting up in-app billing: " + result);
							mIsIabAvailable = false;
							listener.onInitializationFinished(mIsIabAvailable);
						}
						else
						{
							// mHelper is null here if onDestroy ran before setup completed, so
							// billing is reported unavailable even though setup succeeded.
							if ( mHelper == null )
							{
								mIsIabAvailable = false;
								listener.onInitializationFinished(mIsIabAvailable);
							}
							else
							{
								mIsIabAvailable = true;
								listener.onInitializationFinished(mIsIabAvailable);
							}
						}
					}
				});
	}
	/**
	 * Same setup without a listener; callers learn the outcome only by polling canMakePayment.
	 */
	protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable)
	{
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(debuggable);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(
				new IabHelper.OnIabSetupFinishedListener()
				{
					public void onIabSetupFinished( IabResult result )
					{
						Log.d(TAG, "Setup finished.");
						if ( !result.isSuccess() )
						{
							Log.e(TAG, "Problem setting up in-app billing: " + result);
							mIsIabAvailable = false;
						}
						else
						{
							if ( mHelper == null )
							{
								mIsIabAvailable = false;
							}
							else
							{
								mIsIabAvailable = true;
							}
						}
					}
				});
	}

	public boolean canMakePayment()
	{
		return mIsIabAvailable;
	}
	public boolean isSubscriptionsSupported()
	{
		return (mHelper == null) ? false : mHelper.subscriptionsSupported();
	}
	public void buyItem(String sku, final OnBuyFinishedListener listener, String developerPayload, String accountId)
	{
		try
		{
			// The account id travels in an extra bundle next to the developer payload, and both go
			// to the helper's purchase flow.
			Bundle extraParam = new Bundle();
			extraParam.putString("accountId", accountId);

			mHelper.launchPurchaseFlow(
					this,
					sku,
					RC_IAB_REQUEST,
					new IabHelper.OnIabPurchaseFinishedListener()
					{
						public void onIabPurchaseFinished(IabResult result, Purchase info)
						{
							listener.onBuyFinished(result, info);
						}
					},
					developerPayload,
					extraParam
					);
		}
		catch(IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			// The exception becomes a result with code -1099 and a null purchase, delivered
			// synchronously before buyItem returns.
			listener.onBuyFinished(new IabResult(-1099, e.getMessage() ), null);
			return;
		}
	}
	public void buyItem(SkuDetails sku, final OnBuyFinishedListener listener, String nonce, String accountId)
	{
		// Builds a JSON payload from the nonce and the item's price and currency. For example,
		// nonce n1, price 1.5 and currency JPY give {"nonce":"n1","price":1.5,"currency":"JPY"}.
		String developerPayload = "{\"nonce\":\"";
		developerPayload += nonce; developerPayload += "\",\"price\":";
		developerPayload += sku.getFloatPrice(); developerPayload += ",\"currency\":\"";
		developerPayload += sku.getPriceCurrencyCode()+"\"}";
		buyItem(sku.getSku(), listener, developerPayload, accountId);
	}
	public void getInventory(final OnGetInventoryFinishedListener listener)
	{
		try
		{
			mHelper.queryInventoryAsync(
					new IabHelper.QueryInventoryFinishedListener()
					{
						public void onQueryInventoryFinished(IabResult result, Inventory inv)
						{
							// Starts empty so a failed query still gives the listener a non-null
							// list; only the exception path below passes null.
							List<Purchase> allPurchases = new ArrayList<>();
							if (result.isSuccess())
							{
								// ゲットインベントリ成功
								allPurchases = inv.getAllPurchases();
							}
							listener.onGetInventoryFinished(result, allPurchases);
						}
					});
		}
		catch(IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			listener.onGetInventoryFinished(new IabResult(-1099, e.getMessage() ), null);
			return;
		}

	}
	public void getItemDetails(final String[] skus, final OnGetItemDetailsFinishedListener listener)
	{
		Log.d(TAG, "getItemDetails[Array]");

		List<String> skulist = Arrays.asList( skus );
		try
		{
			mHelper.queryInventoryAsync(
					true,
					skulist,
					null,
					new IabHelper.QueryInventoryFinishedListener()
					{
						public void onQueryInventoryFinished(IabResult result, Inventory inv)
						{
							List<SkuDetails> skudetails = new ArrayList<>();
							if (result.isSuccess())
							{
								// ゲットインベントリ成功

								for(String sku: skus)
								{
									// Results follow the order of skus. SKUs the inventory does
									// not return are skipped, and a repeated SKU is added once per
									// occurrence.
									SkuDetails d = inv.getSkuDetails(sku);
									if ( d != null ) skudetails.add( d );
								}
							}
							listener.onGetItemDetailsFinished(result, skudetails);
						}
					});
		}
		catch(IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			// This path passes a null list, unlike the empty list sent on a failed query.
			listener.onGetItemDetailsFinished(new IabResult(-1099, e.getMessage() ), null);
			return;
		}
	}
	/**
	 * Single-SKU form of getItemDetails; on success the listener gets a list of zero or one
	 * entries.
	 */
	public void getItemDetail(final String sku, final OnGetItemDetailsFinishedListener listener)
	{
		List<String> skus = new ArrayList<>();
		skus.add(sku);
		try
		{
			mHelper.queryInventoryAsync(
					true,
					skus,
					null,
					new IabHelper.QueryInventoryFinishedListener()
					{
						public void onQueryInventoryFinished(IabResult result, Inventory inv)
						{
							List<SkuDetails> details = new ArrayList<>();
							if (result.isSuccess())
							{
								// ゲットインベントリ成功

								SkuDetails d = inv.getSkuDetails(sku);
								if ( d != null ) details.add( d );
							}
							listener.onGetItemDetailsFinished(result, details);
						}
					});
		}
		catch(IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			listener.onGetItemDetailsFinished(new IabResult(-1099, e.getMessage() ), null);
			return;
		}
	}
	public void consumeItem(Purchase purchase, final OnConsumeFinishedListener listener)
	{
		try
		{
			// Consume the purchase
			mHelper.consumeAsync(
					purchase,
					new IabHelper.OnConsumeFinishedListener()
					{
						public void onConsumeFinished(Purchase purchase, IabResult result)
						{
							// The arguments are reordered into the listener's (result, purchase)
							// order.
							listener.onConsumeFinished(result, purchase);
						}
					});
		}
		catch(IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			// On this path the listener receives a null purchase, not the one passed in.
			listener.onConsumeFinished(new IabResult(-1099, e.getMessage() ), null);
			return;
		}
	}
}
