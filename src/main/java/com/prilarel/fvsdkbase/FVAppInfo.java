/*
 * Builds an immutable view of app purchase settings from a JSON object. It stores a custom-IAP
 * flag and list of channels, and a goods table where each item is indexed both by its key in
 * "goods" and by "channel_productId" for every channel listed in its product_ids. getGoodsInfo can
 * therefore resolve either a goods key or a store channel's product id to the same FVGoodsInfo.
 * Missing sections leave the list or table empty rather than null.
 */
package com.prilarel.fvsdkbase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FVAppInfo {
    private List<String> _customIAPChannels;
    /**
     * Holds two key forms pointing at shared entries: goods "g1" with product_ids {"mi":"p9"} is
     * stored under "g1" and under "mi_p9".
     */
    private Map<String, FVGoodsInfo> _goodsInfos;
    private Boolean _supportGGPlayIAP;
    private Boolean _useCustomIAP;

    public Boolean useCustomIAP() {
        return this._useCustomIAP;
    }

    public Boolean supportGGPlayIAP() {
        return this._supportGGPlayIAP;
    }

    public List<String> getCustomIAPChannels() {
        return this._customIAPChannels;
    }

    public FVAppInfo(JSONObject json) {
        this._useCustomIAP = json.optBoolean("use_custom_iap", false);
        this._customIAPChannels = new ArrayList<>();
        // A missing or non-array "supported_custom_iap_channels" leaves the channel list empty.
        JSONArray channelArray = json.optJSONArray("supported_custom_iap_channels");
        if (channelArray != null) {
            for (int i = 0; i < channelArray.length(); i++) {
                this._customIAPChannels.add(channelArray.optString(i));
            }
        }
        this._goodsInfos = new HashMap<>();
        JSONObject goodsJson = json.optJSONObject("goods");
        if (goodsJson != null) {
            Iterator<String> keys = goodsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject goods = goodsJson.optJSONObject(key);
                // Goods entries whose value is not a JSON object are skipped.
                if (goods != null) {
                    FVGoodsInfo goodsInfo = new FVGoodsInfo(goods);
                    this._goodsInfos.put(key, goodsInfo);
                    JSONObject goodsProductIds = goods.optJSONObject("product_ids");
                    if (goodsProductIds != null) {
                        Iterator<String> channels = goodsProductIds.keys();
                        while (channels.hasNext()) {
                            String channel = channels.next();
                            String productId = goodsProductIds.optString(channel);
                            // The alias uses the same channel + "_" + productId format that the
                            // two-argument getGoodsInfo builds, so the two must stay in step.
                            this._goodsInfos.put(channel + "_" + productId, goodsInfo);
                        }
                    }
                }
            }
        }
        // Google Play IAP counts as supported unless custom IAP is on without "ggplay" listed; for
        // example, use_custom_iap true with channels ["mi"] gives false.
        this._supportGGPlayIAP = !this._useCustomIAP || this._customIAPChannels.contains("ggplay");
    }

    public FVGoodsInfo getGoodsInfo(String goodsId) {
        // Returns null when neither a goods key nor a channel alias matches.
        return this._goodsInfos.get(goodsId);
    }

    public FVGoodsInfo getGoodsInfo(String channel, String channelProductId) {
        return this._goodsInfos.get(channel + "_" + channelProductId);
    }
}
