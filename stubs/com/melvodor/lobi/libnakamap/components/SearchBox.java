// Stand-in for the Lobi SDK's search box: a bar holding one single-line text field.
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SearchBox extends LinearLayout {

    private final UIEditText mEditText;

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new UIEditText(context, null);
        mEditText.setSingleLine();
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public UIEditText getEditText() {
        return mEditText;
    }
}
