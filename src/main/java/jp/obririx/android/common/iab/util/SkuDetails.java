/*
 * Parses one entry of getSkuDetails' detail list into fields, keeping the raw JSON for toString.
 * Each field is read with optString, so a missing key gives an empty string; Inventory keys the
 * result by getSku.
 */
package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details (price, title, description) as Google Play reports them.
 */
public class SkuDetails {
    /**
     * mItemType is the type that was queried, while mType is the JSON's own type field; the two
     * are kept apart.
     */
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // A parse error propagates to querySkuDetails.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
