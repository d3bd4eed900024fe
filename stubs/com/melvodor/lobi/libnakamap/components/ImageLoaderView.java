// Stand-in for the Lobi SDK's image loader view. There is no image server here: an image is shown as
// a square of the asked size in a colour made from its URL, so each icon shows and icons differ.
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageLoaderView extends ImageView {

    public ImageLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the image at url, size pixels square; none for a null url. */
    public void loadImage(String url, int size) {
        if (url == null) {
            setImageDrawable(null);
            return;
        }
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.HSVToColor(new float[] {((url.hashCode() * 0x9e3779b9) >>> 16) % 360, 0.6f, 0.85f}));
        setImageBitmap(image);
    }
}
