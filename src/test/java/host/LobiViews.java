package host;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.robolectric.Robolectric;

import com.melvodor.lobi.libnakamap.components.AdComponent;
import com.melvodor.lobi.libnakamap.components.ListPopupWindow;
import com.melvodor.lobi.libnakamap.components.MainMenuPopupList;
import com.melvodor.lobi.libnakamap.utils.AdManager;
import com.melvodor.lobi.libnakamap.value.RecommendAdValue;
import com.melvodor.lobi.sdk.R;
import com.melvodor.lobi.sdk.chat.activity.ChatEditShoutButton;

/**
 * For the start harness and the tests, in place of the SDK's chat screen (not bundled), a screen holding the
 * SDK views that screen holds: the shout toggle (a tap toggles and saves it), a menu button whose pop-up
 * lists the recommended ads (AdManager), and the ad banner of the page named by the extra "page".
 */
public class LobiViews extends Activity {

	public ChatEditShoutButton shout;
	public Button menu;
	public AdComponent banner;
	public ListPopupWindow popup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		shout = new ChatEditShoutButton(this, null);
		shout.setOnClickListener(v -> shout.toggleAndSave());
		root.addView(shout);
		menu = new Button(this);
		menu.setText("Menu");
		menu.setOnClickListener(v -> AdManager.getInstance().getRecommendAdValue(this, new AdManager.GetRecommendAdValueCallback() {
			@Override
			public void onError() {
			}

			@Override
			public void onRecommendAdValue(RecommendAdValue value) {
				runOnUiThread(() -> showMenu(value));
			}
		}));
		root.addView(menu);
		banner = new AdComponent(this, Robolectric.buildAttributeSet().addAttribute(R.attr.page_id, getIntent().getStringExtra("page")).build());
		root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private void showMenu(RecommendAdValue value) {
		popup = MainMenuPopupList.showPopupListWindow(this, menu, 0);
		MainMenuPopupList.Adapter adapter = new MainMenuPopupList.Adapter(this);
		for (RecommendAdValue.AdValue ad : value.getAds()) {
			adapter.add(new MainMenuPopupList.Item(android.R.drawable.star_on, ad.getName(), adapter.getCount(), ad.getIsNew() == 1));
		}
		((ListView) popup.getContentView()).setAdapter(adapter);
		popup.setWidth(240);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.showAsDropDown(menu);
	}
}
