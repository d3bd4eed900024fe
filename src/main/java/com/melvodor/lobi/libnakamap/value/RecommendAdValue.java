/*
 * Holds the ad-recommendation settings: whether inline ads are on and their interval, whether the
 * ad menu is on, and a list of single ads. Values come either from the API's JSON, where flags
 * arrive as the strings "1" or "0" and numbers arrive as strings, or straight from the
 * constructors and the Builder. The Builder can start from an existing value, change some fields
 * and build a new one. Both the outer class and AdValue implement Serializable.
 */
package com.melvodor.lobi.libnakamap.value;

import com.melvodor.lobi.libnakamap.utils.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendAdValue implements Serializable {

    private static final long serialVersionUID = 2171439152411761895L;

    public static class AdValue implements Serializable {

        private static final long serialVersionUID = 8498310162309796872L;

        private final String mBanner;

        private final String mCompany;

        private final String mDescription;

        private final String mIcon;

        private final String mId;

        private final int mIsNew;

        private final String mLinkUrl;

        private final String mName;

        private final String mPackageName;

        /**
         * Each string field is null when its key is absent. is_new defaults to "0", and an empty
         * string is also turned into "0" before parsing, so Integer.parseInt only throws for other
         * non-numeric text.
         */
        public AdValue(final JSONObject jsonObject) {
            mId = JSONUtil.getString(jsonObject, "ad_id", null);
            String isNew = (JSONUtil.getString(jsonObject,
                    "is_new", "0"));
            if (isNew.length() == 0) {
                isNew = "0";
            }
            mIsNew = Integer.parseInt(isNew);
            mName = JSONUtil.getString(jsonObject, "name", null);
            mCompany = JSONUtil.getString(jsonObject, "company", null);
            mIcon = JSONUtil.getString(jsonObject, "icon", null);
            mDescription = JSONUtil.getString(jsonObject, "description",
                    null);
            mBanner = JSONUtil.getString(jsonObject, "banner", null);
            mPackageName = JSONUtil.getString(jsonObject, "package", null);
            mLinkUrl = JSONUtil.getString(jsonObject, "link_url", null);
        }

        public AdValue(final String id, final int isNew, final String name,
                final String company, final String icon,
                final String description, final String banner,
                final String pkgName, final String linkUrl) {
            mId = id;
            mIsNew = isNew;
            mName = name;
            mCompany = company;
            mIcon = icon;
            mDescription = description;
            mBanner = banner;
            mPackageName = pkgName;
            mLinkUrl = linkUrl;
        }

        public String getBanner() {
            return mBanner;
        }

        public String getCompany() {
            return mCompany;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getIcon() {
            return mIcon;
        }

        public String getId() {
            return mId;
        }

        public int getIsNew() {
            return mIsNew;
        }

        public String getLinkUrl() {
            return mLinkUrl;
        }

        public String getName() {
            return mName;
        }

        public String getPackageName() {
            return mPackageName;
        }
    }

    public static final class Builder {

        private List<AdValue> mAds;

        private int mInlineInterval;

        private boolean mIsEnabled;

        private boolean mIsAdMenuEnable;

        /**
         * A Builder made this way starts with both flags false, an interval of 0 and a null ad
         * list.
         */
        public Builder() {
        }

        /**
         * Copies the flags and interval, and takes the very same ad list reference, so later edits
         * to that list show in both the source and the built value.
         */
        public Builder(final RecommendAdValue recommendAdValue) {
            this.mIsEnabled = recommendAdValue.isInlineEnabled();
            this.mInlineInterval = recommendAdValue.getInlineInterval();
            this.mIsAdMenuEnable = recommendAdValue.isAdmenuEnabled();
            this.mAds = recommendAdValue.getAds();
        }

        /**
         * The Builder has no setter for the ad-menu flag; it only differs from false when copied
         * from an existing value.
         */
        public final RecommendAdValue build() {
            return new RecommendAdValue(this.mIsEnabled,
                    this.mInlineInterval, this.mIsAdMenuEnable, this.mAds);
        }

        public final void setAds(final List<AdValue> ads) {
            this.mAds = ads;
        }

        public final void setInterval(final int interval) {
            this.mInlineInterval = interval;
        }

        public final void setIsEnabled(final boolean isEnabled) {
            this.mIsEnabled = isEnabled;
        }

    }

    private final List<AdValue> mAds;

    private final int mInlineInterval;

    private final boolean mInlineEnabled;

    private final boolean mAdmenuEnabled;

    /**
     * isAdMenuEnabled is a boxed Boolean that is unboxed on assignment, so it must not be null.
     */
    public RecommendAdValue(final boolean isEnable, final int inlineInterval,
            final Boolean isAdMenuEnabled, final List<AdValue> ads) {
        mInlineEnabled = isEnable;
        mInlineInterval = inlineInterval;
        mAdmenuEnabled = isAdMenuEnabled;
        mAds = ads;
    }

    /**
     * The interval defaults to 10 when absent and must be a plain integer string, or parsing
     * throws NumberFormatException.
     */
    public RecommendAdValue(final JSONObject json) {
        // Parse "inline" object
        final JSONObject inline = json.optJSONObject("inline");

        // Parse "enabled" flag
        final String enabled = JSONUtil.getString(inline, "enabled", "0");
        // A flag is true only for the exact string "1"; any other value, such as "true" or "0",
        // gives false.
        mInlineEnabled = enabled.equals("1");

        // Parse "interval"
        mInlineInterval = Integer.parseInt(JSONUtil.getString(inline, "interval", "10"));

        // Parse "admenu" object
        final JSONObject adMenu = json.optJSONObject("admenu");

        // Parse "enabled" flag
        final String isAdMenuEnabled = JSONUtil.getString(adMenu, "enabled", "0");
        mAdmenuEnabled = isAdMenuEnabled.equals("1");

        // Entries that are not JSON objects are skipped, so an "ads" array holding one object and
        // one number yields one AdValue; a missing array yields an empty list, never null.
        final JSONArray ads = json.optJSONArray("ads");
        mAds = new ArrayList<AdValue>();
        if (ads != null) {
            final int adsLength = ads.length();
            for (int i = 0; i < adsLength; i++) {
                final JSONObject ad = ads.optJSONObject(i);
                if (ad != null) {
                    mAds.add(new AdValue(ad));
                }
            }
        }
    }

    public List<AdValue> getAds() {
        return mAds;
    }

    public int getInlineInterval() {
        return mInlineInterval;
    }

    public boolean isInlineEnabled() {
        return mInlineEnabled;
    }

    public boolean isAdmenuEnabled() {
        return mAdmenuEnabled;
    }
}
