// Stand-in for the Lobi SDK's framed image loader: an image loader view inside a thin frame.
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FramedImageLoader extends FrameLayout {

    private static final int DEFAULT_SIZE = 64;

    private final ImageLoaderView mImage;

    public FramedImageLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xffcccccc);
        setPadding(2, 2, 2, 2);
        mImage = new ImageLoaderView(context, null);
        mImage.setScaleType(ImageLoaderView.ScaleType.FIT_XY);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadImage(String url) {
        loadImage(url, DEFAULT_SIZE);
    }

    public void loadImage(String url, int size) {
        mImage.loadImage(url, size);
    }
}
