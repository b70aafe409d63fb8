/*
 * Holds one purchasable item parsed from JSON: its id, name, title, price in cents, currency, and
 * a map from store channel to that channel's product id. Missing string fields become "" and a
 * missing price becomes 0, as the opt* accessors return.
 */
package com.prilarel.fvsdkbase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FVGoodsInfo {
    public String currency;
    public String id;
    public String name;
    /**
     * Read from the JSON key "price", assumed to be in cents.
     */
    public int priceInCent;
    public String title;
    /**
     * Keyed by channel name, as given in the "product_ids" object.
     */
    private Map<String, String> _productIds;

    public FVGoodsInfo(JSONObject json) {
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.title = json.optString("title");
        this.priceInCent = json.optInt("price");
        this.currency = json.optString("currency");
        this._productIds = new HashMap<>();
        JSONObject goodsProductIds = json.optJSONObject("product_ids");
        if (goodsProductIds != null) {
            Iterator<String> channels = goodsProductIds.keys();
            while (channels.hasNext()) {
                String channel = channels.next();
                String productId = goodsProductIds.optString(channel);
                this._productIds.put(channel, productId);
            }
        }
    }

    public String getProductId(String channel) {
        // Returns null for a channel that has no product id.
        return this._productIds.get(channel);
    }
}
