/*
 * Binds to Google Play's billing service, then runs purchases, inventory queries and consumes
 * against it, turning its Bundle replies into IabResult, Purchase, Inventory and SkuDetails
 * objects. startSetup must report success first: it binds the service and sets mService, which the
 * purchase, query and consume calls use, and dispose unbinds it again. flagStartAsync and
 * flagEndAsync enforce the one-operation rule through mAsyncInProgress. A purchase flow holds the
 * flag until handleActivityResult gets the matching request code, while queries and consumes hold
 * it on a worker thread and report on the main looper through mHandler. IabHelper builds a
 * Purchase from store data only after verifyPurchase has checked its signature against the
 * constructor's key.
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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's billing service through its Bundle-based interface. One billing
 * operation runs at a time: a purchase flow until its result is handled, a query or a consume
 * until its listener is called. Starting another one meanwhile throws IabAsyncInProgressException.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes come from IabHelper itself, not from the store, so a caller can tell a
	 * local failure from a store reply.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Item types passed to the service; subscription steps run only when setup found subscriptions
	 * supported.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// getBuyIntentExtraParams needs version 6 of the billing interface.
	static final int API_VERSION = 6;
	static final String TAG = "IabHelper";

	Context mContext;
	String mPackageName;
	/**
	 * Base64 X.509 public key that verifyPurchase decodes on every check; nothing validates it
	 * earlier.
	 */
	String mSignatureBase64;
	boolean mDebugLog;
	/**
	 * True only if setup's in-app and subscription checks both answered OK; it gates the
	 * subscription steps of queryInventoryAsync.
	 */
	boolean mSubscriptionsSupported;
	/**
	 * Read and written under the synchronized flagStartAsync and flagEndAsync; mAsyncOperation
	 * names the running operation for the exception message.
	 */
	boolean mAsyncInProgress;
	String mAsyncOperation = "";
	/**
	 * Null until the connection arrives, and null again after a disconnect or dispose, so setup
	 * must have succeeded before a purchase, query or consume starts.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Request code of the pending purchase flow, compared in handleActivityResult.
	 */
	int mRequestCode;
	/**
	 * Non-null exactly while a purchase flow waits for its result; handleActivityResult treats it
	 * as the marker that a result is expected.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper so query and consume listeners run on the main thread rather than
	 * on the worker thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}
	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	/**
	 * The argument order differs from the purchase listener: purchase first, result second.
	 */
	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown by launchPurchaseFlow, queryInventoryAsync and consumeAsync when another operation
	 * holds the flag; the new operation's listener is then not called.
	 */
	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message) { super(message); }
	}

	/**
	 * Keeps the application context, not the one given, so a long-lived helper does not hold on to
	 * an activity.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mPackageName = mContext.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}
	/**
	 * False until setup's connection has answered both support checks.
	 */
	public boolean subscriptionsSupported()
	{
		return mSubscriptionsSupported;
	}

	/**
	 * Setup ends in one listener call. It comes at once with code 3 when nothing answers the bind
	 * intent, or later from onServiceConnected; if the service never connects, the listener is not
	 * called.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// An empty list means no installed package answers the bind intent, so bindService could
		// not connect.
		if ( mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty() )
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the service reference is dropped; no listener is told, and mServiceConn
				// stays set so dispose still unbinds.
				mService = null;
			}
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
					// The && skips the subscription check unless in-app billing is OK. A
					// RemoteException leaves mSubscriptionsSupported as it was.
					mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
							&& mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Example: the in-app check answers 3, so the result carries code 3 with the error
				// message and subscriptions stay unsupported.
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing support."));
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A second call skips unbindService because mServiceConn is already null.
	 */
	public void dispose()
	{
		if ( mServiceConn != null )
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Always buys as an in-app item. On success the flag stays set and the listener waits for
	 * handleActivityResult. On any failure here the flag is cleared and the listener is called at
	 * once with a null Purchase. When busy, flagStartAsync throws before anything else.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData, Bundle extraParams)
			throws IabAsyncInProgressException
	{
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try
		{
			logDebug("Constructing buy intent for " + sku);
			// extraData is the developer payload that later comes back in the purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntentExtraParams(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData, extraParams);
			int response = getResponseCode(buyIntentBundle);
			if ( response == BILLING_RESPONSE_RESULT_OK )
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Request code and listener are stored before the screen starts, so a result that
				// arrives can be matched.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// Returns with the flag still set; the operation ends only when the screen's
				// result is passed to handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		}
		catch (IntentSender.SendIntentException e)
		{
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// The flag is cleared before the listener runs, so the listener may start another
		// operation.
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For other request codes, or when no purchase is pending, it returns false without
		// touching state, so an activity can pass every result here.
		if ( requestCode != mRequestCode || mPurchaseListener == null )
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Ended before the checks so the listener below can start a new operation. The checks then
		// run in order: cancel, store code, missing data, signature, JSON.
		flagEndAsync();

		Purchase purchase = null;
		IabResult result;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A null intent gives 0 here; if the result is not a cancel, the missing-data check below
		// then reports a bad response.
		int response = getResponseCode(data == null ? null : data.getExtras());
		// A cancel wins over any code carried in the data.
		if ( resultCode == Activity.RESULT_CANCELED )
		{
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else if ( response != BILLING_RESPONSE_RESULT_OK )
		{
			result = new IabResult(response, "Problem purchasing item.");
		}
		else if ( purchaseData == null || dataSignature == null )
		{
			result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature.");
		}
		else if ( !verifyPurchase(purchaseData, dataSignature) )
		{
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		}
		else
		{
			try
			{
				// The type is always in-app because launchPurchaseFlow only buys in-app items.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		// Purchases only, without item details or extra SKUs.
		queryInventoryAsync(false, null, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		// The steps run on a new thread and stop at the first non-OK code, which becomes the
		// result; the partly filled Inventory is still handed over. Example: in-app purchases OK,
		// then details answer 5, so both subscription steps are skipped and the result is 5.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inv = new Inventory();
				int response;
				try
				{
					response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if ( response == BILLING_RESPONSE_RESULT_OK && querySkuDetails )
						response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
					if ( response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported )
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					if ( response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported && querySkuDetails )
						response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				catch (JSONException e)
				{
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				// Cleared on the worker thread before posting, so the flag is already free when
				// the listener runs on the main thread.
				flagEndAsync();
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		// The purchase token selects what to consume and the message names the SKU; the listener
		// gets the same Purchase back on the main thread.
		flagStartAsync("consume");
		new Thread(new Runnable()
		{
			public void run()
			{
				int response;
				try
				{
					response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response,
						(response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				flagEndAsync();
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	// Owned purchases of one type, page by page; those whose signature does not verify are left out.
	int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException
	{
		// A null token asks for the first page; each reply's continuation token fetches the next
		// page until the token is empty or missing.
		String continueToken = null;
		do
		{
			Bundle owned = mService.getPurchases(API_VERSION, mPackageName, itemType, continueToken);
			int response = getResponseCode(owned);
			if ( response != BILLING_RESPONSE_RESULT_OK )
			{
				// A failing page returns at once, and purchases from earlier pages stay in inv.
				return response;
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are read in parallel: signature i belongs to purchase data i.
			for (int i = 0; i < purchaseDataList.size(); i++)
			{
				if ( verifyPurchase(purchaseDataList.get(i), signatureList.get(i)) )
				{
					Purchase purchase = new Purchase(itemType, purchaseDataList.get(i));
					// Keyed by SKU, so a purchase replaces an earlier one with the same SKU, even
					// across the in-app and subscription types.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
				else
				{
					Log.w(TAG, "Purchase signature verification failed. Not adding item.");
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while ( !TextUtils.isEmpty(continueToken) );
		return BILLING_RESPONSE_RESULT_OK;
	}

	// Details of the owned items of one type and of the asked ones.
	int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException
	{
		// Starts with this type's owned SKUs, then appends each asked SKU not yet present, keeping
		// the asked order without duplicates.
		ArrayList<String> skuList = new ArrayList<>();
		for (Purchase purchase : inv.mPurchaseMap.values())
		{
			if ( purchase.getItemType().equals(itemType) ) skuList.add(purchase.getSku());
		}
		if ( moreSkus != null )
		{
			for (String sku : moreSkus)
			{
				if ( !skuList.contains(sku) ) skuList.add(sku);
			}
		}
		// With nothing to ask, no service call is made and the step counts as successful.
		if ( skuList.isEmpty() )
		{
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, itemType, querySkus);
		int response = getResponseCode(skuDetails);
		if ( response != BILLING_RESPONSE_RESULT_OK )
		{
			return response;
		}
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST"))
		{
			SkuDetails details = new SkuDetails(json);
			// An entry replaces any earlier details stored under the same SKU.
			inv.mSkuMap.put(details.getSku(), details);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// The store's RSA signature (SHA1withRSA, Base64) of the purchase data, checked against the app's public key.
	boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// The key is parsed on every call; a malformed key or signature (including bad Base64)
			// ends as false through the catch, not as an exception.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The data is hashed as bytes of the default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	// A missing code means OK, as the store leaves it out on success.
	static int getResponseCode(Bundle b)
	{
		// Example: RESPONSE_CODE 7 gives 7, while a null Bundle or a Bundle without the key gives
		// 0. Any Number type is read, so int and long both work.
		Object o = (b == null) ? null : b.get("RESPONSE_CODE");
		return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/**
	 * Synchronized so the check and the set cannot interleave between threads; throwing leaves the
	 * running operation's name unchanged.
	 */
	synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		if ( mAsyncInProgress )
		{
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Called from worker threads and from the main thread, hence synchronized; it clears whatever
	 * operation is running without checking which one.
	 */
	synchronized void flagEndAsync()
	{
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	void logDebug(String msg)
	{
		if ( mDebugLog ) Log.d(TAG, msg);
	}
}
