/*
 * Builds the main menu popup and its rows. showPopupListWindow returns a ListPopupWindow with only
 * the menu layout and popup animation set. Item holds each row's fixed data. Adapter inflates
 * ListRow views, caches their child views in an ItemHolder stored as the row's tag, and binds an
 * Item to them on every getView call. CheckableIcon is an ImageView that adds a checked or pressed
 * state to its drawable state so its background selector can react.
 */
package com.melvodor.lobi.libnakamap.components;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.lobi.sdk.R;

public class MainMenuPopupList {
    private static final int STAMP_STORE_INDEX = -1;
    
    /**
     * Only the layout and animation style are set on the returned popup.
     */
    public static final ListPopupWindow showPopupListWindow(Activity activity, View anchorView, int index) {
        ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setLayoutId(R.layout.lobi_popup_menu);

        popup.setAnimationStyle(R.style.lobi_Animation_PopupWindow);

        return popup;
    }

    /**
     * Row data: a drawable resource for the icon, the label text, an id, and whether the "new"
     * badge shows.
     */
    public static class Item {
        public final int icon;
        public final String label;
        public final int id;
        public final boolean isNew;

        public Item(int icon, String label, int id, boolean isNew) {
            this.icon = icon;
            this.label = label;
            this.id = id;
            this.isNew = isNew;
        }
    }

    public static class Adapter extends ArrayAdapter<Item> {

        private final LayoutInflater mLayoutInflater;

        /**
         * This one dimension serves as both the icon area's left margin and the badge area's right
         * margin.
         */
        private final int mIconLeftMargin;

        public Adapter(Context context) {
            super(context, 0);
            mLayoutInflater = LayoutInflater.from(context);
            mIconLeftMargin = context.getResources().getDimensionPixelSize(R.dimen.lobi_main_menu_popup_icon_left_margin);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListRow listRow;

            // One-time setup (margins, text color, holder) happens only for newly inflated rows;
            // recycled rows keep it.
            if (convertView == null) {
                listRow = (ListRow)mLayoutInflater.inflate(R.layout.lobi_popup_menu_item, null, false);
                ItemHolder holder = new ItemHolder(listRow);

                // Content areas 0 and 2 are the icon and badge slots; area 1 holds the label.
                FrameLayout leftContent = (FrameLayout) listRow.getContentArea(0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftContent.getLayoutParams();
                layoutParams.leftMargin = mIconLeftMargin;
                leftContent.setLayoutParams(layoutParams);

                FrameLayout rightContent = (FrameLayout) listRow.getContentArea(2);
                layoutParams = (LinearLayout.LayoutParams) rightContent.getLayoutParams();
                layoutParams.rightMargin = mIconLeftMargin;
                rightContent.setLayoutParams(layoutParams);

                holder.label.setTextColor(getContext().getResources().getColorStateList(R.color.lobi_popup_menu_text_color));

                // The holder is stored as the row's tag so recycled rows can retrieve it below
                // without further lookups.
                listRow.setTag(holder);
            }
            else {
                listRow = (ListRow)convertView;
            }

            // Data is rebound on every call because a recycled row still shows the previous item.
            Item item = getItem(position);
            ItemHolder holder = (ItemHolder)listRow.getTag();
            holder.icon.setBackgroundResource(item.icon);
            holder.label.setText(item.label);
            // INVISIBLE rather than GONE keeps the badge's space, so the label does not shift
            // between rows.
            holder.newIcon.setVisibility(item.isNew ? View.VISIBLE : View.INVISIBLE);

            return listRow;
        }
    }

    public static class ItemHolder {
        final CheckableIcon icon;
        final TextView label;
        final ImageView newIcon;

        /**
         * Expects content 0 to be a CheckableIcon, content 1 a OneLine containing lobi_line_0, and
         * content 2 an ImageView; any other layout fails these casts.
         */
        ItemHolder(ListRow listRow) {
            icon = (CheckableIcon)listRow.getContent(0);
            label = (TextView)((ListRow.OneLine)listRow.getContent(1)).findViewById(R.id.lobi_line_0);
            newIcon = (ImageView)listRow.getContent(2);
            // The badge image is set once here; afterwards only its visibility changes.
            newIcon.setImageResource(R.drawable.lobi_icn_new);
        }
    }

    public static class CheckableIcon extends ImageView implements Checkable {
        private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
        private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
        
        private boolean mIsChecked = false;

        public CheckableIcon(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        
        @Override
        public boolean isChecked() {
            return mIsChecked;
        }

        @Override
        public int[] onCreateDrawableState(int extraSpace) {
            // One extra slot (extraSpace + 1) is reserved for the merged state, and checked takes
            // precedence over pressed. Example: a checked, pressed icon gets only state_checked.
            final int[] drawableState;
            if (isChecked()) {
                drawableState = super.onCreateDrawableState(extraSpace + 1);
                mergeDrawableStates(drawableState, CHECKED_STATE);
            }
            else if (isPressed()) {
                drawableState = super.onCreateDrawableState(extraSpace + 1);
                mergeDrawableStates(drawableState, PRESSED_STATE);
            }
            else {
                drawableState = super.onCreateDrawableState(extraSpace);
            }
            
            return drawableState;
        }

        @Override
        public void setChecked(boolean checked) {
            mIsChecked = checked;
            // refreshDrawableState calls onCreateDrawableState again, so the drawable reflects the
            // new checked state.
            refreshDrawableState();
        }

        @Override
        public void toggle() {
            setChecked(!mIsChecked);
        }
    }
}
