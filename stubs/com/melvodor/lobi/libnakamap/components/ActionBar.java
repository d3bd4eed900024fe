// Stand-in for the Lobi SDK's action bar: a bar holding a content view (at first a back button with a
// title) and, on its right, the buttons added to it.
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

    /** A back button and a title. */
    public static class BackableContent extends LinearLayout {
        private final TextView mBack;
        private final TextView mText;

        public BackableContent(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            mBack = label(context, "<");
            mBack.setPadding(dp(12), 0, dp(12), 0);
            mText = label(context, "");
            addView(mBack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        public void setOnBackButtonClickListener(OnClickListener listener) {
            mBack.setOnClickListener(listener);
        }

        public void setText(String text) {
            mText.setText(text);
        }

        public void setText(int resId) {
            mText.setText(resId);
        }

        private TextView label(Context context, String text) {
            TextView label = new TextView(context);
            label.setText(text);
            label.setTextColor(Color.WHITE);
            label.setTextSize(18);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setSingleLine();
            return label;
        }

        private int dp(int value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }

    /** A button showing an icon. */
    public static class Button extends ImageView {
        public Button(Context context) {
            super(context);
            setClickable(true);
            setScaleType(ScaleType.CENTER);
        }

        public void setIconImage(int resId) {
            setImageResource(resId);
        }
    }

    private BackableContent mContent;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0xff2f6db5);
        setContent(new BackableContent(context));
    }

    public BackableContent getContent() {
        return mContent;
    }

    public void setContent(BackableContent content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content, 0, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void addActionBarButton(Button button) {
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
