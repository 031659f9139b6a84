// Stand-in for the Play Store's billing service, which is not rebuilt here: a plain working store
// in the app's process. Its caller adds products and hands its public key to the app; its purchase
// screen answers unpaid (the user cancelled) unless its caller has said that the user pays. A paid
// purchase is signed with the store's own RSA key and kept as owned until it is consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub
{
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	final Context mContext;
	final KeyPair mKeys;
	final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
	// Each owned purchase: sku, token, purchase JSON, signature.
	final List<String[]> mOwned = new ArrayList<>();
	boolean mUserPays;

	public StandInBillingService(Context context) throws GeneralSecurityException
	{
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeys = generator.generateKeyPair();
	}

	public String getPublicKey()
	{
		return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}
	public synchronized void addProduct(String sku, String type, long priceMicros, String currency, String title) throws JSONException
	{
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", type)
				.put("price", String.format("%.2f %s", priceMicros / 1e6, currency)).put("price_amount_micros", priceMicros)
				.put("price_currency_code", currency).put("title", title));
	}
	public synchronized void setUserPays(boolean pays)
	{
		mUserPays = pays;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			JSONObject product = mProducts.get(sku);
			if ( product != null && product.optString("type").equals(type) ) details.add(product.toString());
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
			String developerPayload, Bundle extraParams)
	{
		Bundle response = new Bundle();
		JSONObject product = mProducts.get(sku);
		if ( product == null || !product.optString("type").equals(type) )
		{
			response.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return response;
		}
		for (String[] owned : mOwned)
		{
			if ( owned[0].equals(sku) )
			{
				response.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
				return response;
			}
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload)
				.putExtra("accountId", extraParams == null ? null : extraParams.getString("accountId"));
		response.putInt("RESPONSE_CODE", OK);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	/** What the purchase screen started by a BUY_INTENT gives back to the activity that started it. */
	public synchronized Instrumentation.ActivityResult purchaseScreen(Intent buyIntent) throws JSONException, GeneralSecurityException
	{
		Intent data = new Intent();
		if ( !mUserPays )
		{
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", USER_CANCELED));
		}
		String sku = buyIntent.getStringExtra("sku");
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
				.put("packageName", buyIntent.getStringExtra("packageName")).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", buyIntent.getStringExtra("developerPayload")).put("purchaseToken", token)
				.put("obfuscatedAccountId", buyIntent.getStringExtra("accountId")).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(json.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mOwned.add(new String[] { sku, token, json, signature });
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] owned : mOwned)
		{
			if ( mProducts.get(owned[0]).optString("type").equals(type) )
			{
				skus.add(owned[0]);
				purchases.add(owned[2]);
				signatures.add(owned[3]);
			}
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return response;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (String[] owned : mOwned)
		{
			if ( owned[1].equals(purchaseToken) )
			{
				mOwned.remove(owned);
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
