/*
 * Shows a shout on/off icon for the chat editor and keeps the flag in mIsShout, with the icon
 * always matching it after each call. toggle sets an explicit state, while toggleAndSave and
 * toggleOnly flip the current one; the first two also store it in AccountDatastore under
 * "SHOUT_ENABLE".
 */
package com.melvodor.lobi.sdk.chat.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.utils.ViewUtils;
import com.melvodor.lobi.sdk.R;

public class ChatEditShoutButton extends FrameLayout {

	// シャウトのオンオフ
	private boolean mIsShout = false;

	// 画像
	private ImageView mShoutImage;

	/**
	 * The inflated layout must contain lobi_chat_edit_shout_image, or mShoutImage is unusable in
	 * the toggle methods.
	 */
	public ChatEditShoutButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.lobi_chat_edit_shout, this);
		mShoutImage = (ImageView) ViewUtils.findViewById(this, R.id.lobi_chat_edit_shout_image);
	}

	/**
	 * シャウトしているかどうかの
	 * @return true:しゃうと中 false:しゃうとしていない
	 */
	public boolean isShout() {
		return mIsShout;

	}

	/**
	 * シャウトを設定する
	 * @param isShout true:しゃうと中 false:しゃうとしていない
	 */
	public void toggle(final boolean isShout) {
		mIsShout = isShout;
		// Both branches below overwrite this default, so it only covers the declaration.
		int resId = R.drawable.lobi_icn_btn_chat_shout;
		if (mIsShout) {
			resId = R.drawable.lobi_icn_btn_chat_shout_on;
		} else {
			resId = R.drawable.lobi_icn_btn_chat_shout;
		}
		mShoutImage.setImageResource(resId);
		AccountDatastore.setValue("SHOUT_ENABLE", mIsShout);
	}


	/**
	 * シャウトを切り替えて保存する
	 */
	public void toggleAndSave() {
		// Flipping from false gives true, so the "on" icon is shown and true is stored.
		mIsShout = !mIsShout;
		int resId = R.drawable.lobi_icn_btn_chat_shout;
		if (mIsShout) {
			resId = R.drawable.lobi_icn_btn_chat_shout_on;
		} else {
			resId = R.drawable.lobi_icn_btn_chat_shout;
		}
		mShoutImage.setImageResource(resId);
		AccountDatastore.setValue("SHOUT_ENABLE", mIsShout);
	}

	/**
	 * シャウトを切り替える（保存しない）
	 */
	public void toggleOnly() {
		// The flag and icon change but the stored value stays as it was, so the display and
		// AccountDatastore can disagree until the next toggle or toggleAndSave.
		mIsShout = !mIsShout;
		int resId = R.drawable.lobi_icn_btn_chat_shout;
		if (mIsShout) {
			resId = R.drawable.lobi_icn_btn_chat_shout_on;
		} else {
			resId = R.drawable.lobi_icn_btn_chat_shout;
		}
		mShoutImage.setImageResource(resId);
	}
}
