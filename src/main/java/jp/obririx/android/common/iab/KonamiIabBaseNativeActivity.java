/*
 * The same billing wrapper built on a NativeActivity, where results go to native code instead of
 * Java listeners. initializeIAB and the lifecycle handling match the listener-based version. Each
 * public operation takes only plain arguments, posts its work to the UI thread with runOnUiThread
 * and returns at once. The result is passed to one of four native methods, which a loaded native
 * library must implement. That result is either the helper's asynchronous answer or a -1099
 * IabResult when the helper throws IabAsyncInProgressException.
 */
package jp.obririx.android.common.iab;

import android.app.NativeActivity;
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

public class KonamiIabBaseNativeActivity extends NativeActivity
{
	public static final String TAG = KonamiIabBaseNativeActivity.class.getSimpleName();

	/**
	 * Set by initializeIAB and cleared by onDestroy. The posted operations use it without a null
	 * check, so initialization must come first.
	 */
	protected IabHelper mHelper;
	protected boolean mIsIabAvailable;

	/**
	 * Request code given to the helper when a purchase flow starts; onActivityResult hands every
	 * result to the helper.
	 */
	static final int RC_IAB_REQUEST = 10573;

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
				// Exceptions from dispose are swallowed and mHelper is nulled anyway, so a setup
				// callback that is still pending sees null and reports failure.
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
		// Setup completes asynchronously; the Java listener, not a native method, receives the
		// availability flag.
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
							// Null here means onDestroy ran while setup was pending.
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
	 * Listener-free variant; availability is visible only through canMakePayment.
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
	public void buyItem(final String sku, final String developerPayload, final String accountId)
	{
		// Posting to the UI thread lets native code call this from any thread. The purchase starts
		// later, so nativeOnBuyFinished is the only report of the outcome.
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Bundle extraParam = new Bundle();
							// The account id is passed to the purchase flow in an extra bundle
							// next to the developer payload.
							extraParam.putString("accountId", accountId);

							mHelper.launchPurchaseFlow(
									KonamiIabBaseNativeActivity.this,
									sku,
									RC_IAB_REQUEST,
									new IabHelper.OnIabPurchaseFinishedListener()
									{
										public void onIabPurchaseFinished(IabResult result, Purchase info)
										{
											nativeOnBuyFinished(result, info);
										}
									},
									developerPayload,
									extraParam
									);
						}
						catch(IabHelper.IabAsyncInProgressException e)
						{
							e.printStackTrace();
							// This failure report runs on the UI thread inside the posted task,
							// not on the caller's thread.
							nativeOnBuyFinished(new IabResult(-1099, e.getMessage() ), null);
							return;
						}
					}
				});
	}
	public void getInventory()
	{
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							mHelper.queryInventoryAsync(
									new IabHelper.QueryInventoryFinishedListener()
									{
										public void onQueryInventoryFinished(IabResult result, Inventory inv)
										{
											// A failed query sends an empty list and only the
											// exception path sends null, so native code must
											// handle both.
											List<Purchase> allPurchases = new ArrayList<>();
											if (result.isSuccess())
											{
												// ゲットインベントリ成功
												allPurchases = inv.getAllPurchases();
											}
											nativeOnGetInventoryFinished(result, allPurchases);
										}
									});
						}
						catch(IabHelper.IabAsyncInProgressException e)
						{
							e.printStackTrace();
							nativeOnGetInventoryFinished(new IabResult(-1099, e.getMessage() ), null);
							return;
						}
					}
				});

	}
	public void getItemDetails(final String[] skus)
	{
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						Log.d(TAG, "getItemDetails[Array]");

						// The caller's array is wrapped, not copied, and is read again in the
						// callback. Changing it before the query finishes changes which SKUs are
						// collected.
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
													// Details follow the order of skus. Missing SKUs are
													// skipped, and a repeated SKU is added each time it
													// appears.
													SkuDetails d = inv.getSkuDetails(sku);
													if ( d != null ) skudetails.add( d );
												}
											}
											nativeOnGetItemDetailsFinished(result, skudetails);
										}
									});
						}
						catch(IabHelper.IabAsyncInProgressException e)
						{
							e.printStackTrace();
							nativeOnGetItemDetailsFinished(new IabResult(-1099, e.getMessage() ), null);
							return;
						}
					}
				});
	}
	public void getItemDetail(final String sku)
	{
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// This is a single-entry list, so on success native code gets zero or one
						// details.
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
											nativeOnGetItemDetailsFinished(result, details);
										}
									});
						}
						catch(IabHelper.IabAsyncInProgressException e)
						{
							e.printStackTrace();
							// This path sends a null list, whereas the callback sends a list that
							// may be empty.
							nativeOnGetItemDetailsFinished(new IabResult(-1099, e.getMessage() ), null);
							return;
						}
					}
				});
	}
	public void consumeItem(final Purchase purchase)
	{
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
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
											// Reordered from the helper's (purchase, result) order
											// to the native (result, purchase) signature.
											nativeOnConsumeFinished(result, purchase);
										}
									});
						}
						catch(IabHelper.IabAsyncInProgressException e)
						{
							e.printStackTrace();
							// On this path the purchase is reported as null.
							nativeOnConsumeFinished(new IabResult(-1099, e.getMessage() ), null);
							return;
						}
					}
				});
	}

	/**
	 * Implemented in native code; calling any of these before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public native void nativeOnBuyFinished(IabResult result, Purchase purchase);
	public native void nativeOnGetInventoryFinished(IabResult result, List<Purchase> purchases);
	public native void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> details);
	public native void nativeOnConsumeFinished(IabResult result, Purchase purchase);
}
