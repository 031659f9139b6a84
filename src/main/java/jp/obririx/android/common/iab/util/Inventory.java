package jp.obririx.android.common.iab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the store found: the owned purchases and the details of the asked items.
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<>();
	Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }
}
