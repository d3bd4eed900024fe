/*
 * Hosts a WebView that shows an ad banner inside a transparent FrameLayout. The constructor reads
 * a page id and an auto-load flag from XML attributes, builds the banner URL through setPageId and
 * may call load. For the page "android_public_chat" the URL is built later, once DeviceUUID
 * supplies an id; a load requested before then is remembered in mLoadPending and carried out by
 * that callback. resizeWebView makes the view visible at the given size, and for the "countdown"
 * type slides it in from below. startHidingWebView slides it back to the same offset before hiding
 * it. Link taps go to AdUtil handlers, stay in the WebView for the ad host, or open in an external
 * browser.
 */
package com.melvodor.lobi.libnakamap.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvodor.lobi.libnakamap.net.APIUtil;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.AdUtil;
import com.melvodor.lobi.libnakamap.utils.DeviceUUID;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.sdk.R;

import java.util.HashMap;
import java.util.Map;

public final class AdComponent extends FrameLayout {

    /**
     * Notified at the end of resizeWebView with the same width and height that were applied.
     */
    public interface ResizeListener {
        public void onResize(int width, int height);
    }

    private static final String TYPE_COUNTDOWN = "countdown";

    private static final int ANIMATION_SHOW_DURATION = 800;
    private static final int ANIMATION_HIDE_DURATION = 400;

    private final WebView mWebView;

    private Animation mAnimation;
    /**
     * resizeWebView sets this offset and startHidingWebView reuses it, so the hide animation ends
     * where the show animation began.
     */
    private int mAnimationStartPosition = 0;
    private static final float ANIMATION_START_POSITION_RATE = 1.5f;

    private static final boolean sEnabled = true;
    private ResizeListener mResizeListener;
    /**
     * Static, so one value is shared by every instance; it appears in a URL only if set before
     * setPageId runs.
     */
    private static String sClientId = null;
    /**
     * Stays null or empty until setPageId has produced a URL; load() does nothing in that state.
     */
    String mUrl;
    /** Set when load() ran before the banner URL was known; the device UUID's callback then loads it. */
    private boolean mLoadPending;

    /**
     * Only setType sets this flag; it controls whether show and hide use animations.
     */
    private boolean needAnimation;

    @SuppressLint("SetJavaScriptEnabled")
    public AdComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setBackgroundColor(Color.TRANSPARENT);

        Log.i("adutill", "ok");
        
        // WebViewの挿入
        LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        webViewParams.gravity = Gravity.CENTER;
        mWebView = (WebView) LayoutInflater.from(context).inflate(R.layout.lobi_ad_component_webview, null);
        // Height 0 keeps the banner collapsed until resizeWebView supplies real dimensions.
        mWebView.setLayoutParams(webViewParams);
        mWebView.clearCache(true);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);

        // 属性の設定
        String pageId = getPageId(context, attrs);
        // setPageId needs a non-null page id; without the attribute no page is set here. It must
        // run before load(); while mUrl is still empty, load() leaves the loading to the device
        // UUID's callback.
        if (pageId != null) {
            setPageId(pageId);
        }
        if (shouldAutoLoad(context, attrs)) {
            load();
        }

        // 自身に追加
        addView(mWebView);
    }

    private String getPageId(Context context, AttributeSet attrs) {
        // The TypedArray is recycled right after reading because obtainStyledAttributes hands out
        // pooled arrays.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lobi_AdComponent);
        String pageId = a.getString(R.styleable.lobi_AdComponent_page_id);
        a.recycle();
        return pageId;
    }

    public static void setClientId(String id){
        sClientId = id;
    }

    private boolean shouldAutoLoad(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lobi_AdComponent);
        // Auto-load defaults to true (sEnabled) when the attribute is absent.
        boolean autoLoad = a.getBoolean(R.styleable.lobi_AdComponent_auto_load, sEnabled);
        a.recycle();
        return autoLoad;
    }

    public final void hideWebView() {
        // Hides the whole component, not just the WebView; GONE also frees its space in the
        // layout.
        this.setVisibility(GONE);
    }

    public final void load() {
        // Records the request before checking the URL. Example: with "android_public_chat" mUrl is
        // "", so this sets the flag to true and loads nothing; the UUID callback then sets the URL
        // and calls load again, which clears the flag and loads.
        mLoadPending = TextUtils.isEmpty(mUrl);
        if (mWebView != null && !TextUtils.isEmpty(mUrl)) {

            Log.i("adut", "load!!");
            mWebView.loadUrl(mUrl);
        }
    }

    public final void resizeWebView(int width, int height) {

        this.setVisibility(View.VISIBLE);

        if (needAnimation) {
            // Example: a 50 px tall banner starts 75 px below its place and slides up over 800 ms,
            // overshooting slightly before it settles.
            mAnimationStartPosition =  (int)(height * ANIMATION_START_POSITION_RATE);
            mAnimation = new TranslateAnimation(0f, 0f, mAnimationStartPosition , 0f);
            mAnimation.setDuration(ANIMATION_SHOW_DURATION);
            mAnimation.setInterpolator(new OvershootInterpolator());
            mAnimation.setAnimationListener(null);
            this.startAnimation(mAnimation);
        }
        LayoutParams layoutParams = new LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        mWebView.setLayoutParams(layoutParams);

        int screenWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // A banner as wide as the screen sets the container to exactly its height; a narrower one
        // adds lobi_margin_middle, so a 50 px banner gets 50 plus that margin.
        if (width >= screenWidth) {
            getLayoutParams().height = height;
        }
        else {
            getLayoutParams().height =
                    getResources().getDimensionPixelSize(R.dimen.lobi_margin_middle) +
                    height;
        }

        // Needed so the changed container height takes effect.
        requestLayout();
        if (mResizeListener != null) {
            mResizeListener.onResize(width, height);
        }

    }

    public final void setPageId(final String pageId) {


        // pageId is dereferenced here, so it must be non-null.
        Log.i("adutill", pageId.toString());

        // pageIdがandroid_public_chatだったら
        if (pageId.equals("android_public_chat")) {
            // An empty URL keeps load() in the pending state until the callback below replaces it.
            mUrl = "";

            // The callback may run after the constructor has finished; the URL it builds replaces
            // mUrl.
            DeviceUUID.getUUID(getContext(), new DeviceUUID.OnGetUUID() {

                @Override
                public void onGetUUID(String uuid) {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("page", pageId);
                    params.put("platform", "android-sdk");
                    params.put("token", AdUtil.getUserToken());
                    params.put("install_id", uuid);
                    if (!TextUtils.isEmpty(sClientId)) {
                        params.put("client_id", sClientId);
                    }

                    // The endpoint comes from CoreAPI, with path /1/ad/banner and the map entries
                    // as query parameters.
                    Uri.Builder urlBuilder = APIUtil.uriBuilderFactory(
                            CoreAPI.getEndpoint(),
                            "/1/ad/banner", params);
                    mUrl = urlBuilder.build().toString();

                    Log.i("adutill", mUrl.toString());
                    // Loads only if load() was requested earlier; otherwise the caller's next
                    // load() uses the new URL.
                    if (mLoadPending) {
                        load();
                    }
                }
            });
        }
        else {
            // Every other page id gets a fixed URL, with the page id inserted by %s.
            mUrl = String.format(
                    "https://adhost.example/ad/other/sdk?page=%s&platform=%s",
                    pageId,
                    "android-sdk"
                    );
        }

        // client_id is added as one more query parameter. The fixed URL above already contains
        // '?', so '&' joins it correctly; the banner URL takes it among its parameters.
        if (!TextUtils.isEmpty(sClientId) && !pageId.equals("android_public_chat")) {
            mUrl = mUrl + "&client_id=" + sClientId;
        }

    }

    public final void setResizeListener(ResizeListener resizeListener) {
        mResizeListener = resizeListener;
    }

    public final void setType(String type) {

        // Resets the flag on every call; only "countdown" enables it, and null or any other type
        // disables it.
        needAnimation = false;

        if (type != null) {
            if (type.equals(TYPE_COUNTDOWN)) {
                needAnimation = true;
            }
        }

    }

    public final void startHidingWebView() {

        if(needAnimation) {
            // Slides down to the start offset over 400 ms with deceleration; the listener hides
            // the component when the animation ends.
            mAnimation = new TranslateAnimation(0f, 0f, 0, mAnimationStartPosition);
            mAnimation.setDuration(ANIMATION_HIDE_DURATION);
            mAnimation.setInterpolator(new DecelerateInterpolator());
            mAnimation.setAnimationListener(mAnimationListener);
            this.startAnimation(mAnimation);
        } else {
            hideWebView();
        }
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(final WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Transparent after loading, so the container's transparent background shows through.
            webView.setBackgroundColor(Color.TRANSPARENT);
            Log.v("nakamap-sdk", "[ad] onPageFinished: " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v("nakamap-sdk", "[ad] onPageStarted: " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only the WebView is hidden on a load error; the surrounding component keeps its
            // visibility and size.
            view.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            Log.v("adut", "[ad] sh: " + url);
            // Handlers are tried in order: the banner handler in AdUtil, then the general AdUtil
            // handler, then the ad-host check, and finally an external browser.
            if (AdUtil.shouldOverrideUrlLoadingByAdBanner(url, AdComponent.this)) {
                return true;
            }

            if (AdUtil.shouldOverrideUrlLoading(null, webView, url)) {
                return true;
            }

            Log.v("nakamap-sdk", "[ad] shouldOverrideUrlLoading: " + url);
            // Returning false lets the WebView itself load pages on the ad host.
            if (url.indexOf("adhost.example/ad/other/sdk") != -1) {
                return false;
            }

            // 外部ブラウザで開く
            final Uri uri = Uri.parse(url);
            // The WebView's context must be an Activity for the cast on the next line.
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ((Activity)webView.getContext()).startActivity(intent);
            return true;
        }
    };

    /**
     * Attached only to the hide animation, so the component goes GONE once that slide finishes.
     */
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            hideWebView();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };
}
