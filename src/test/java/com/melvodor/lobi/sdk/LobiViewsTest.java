/*
 * These tests cover the SDK views hosted by LobiViews, AdManager's recommended ads and the auth
 * service's binder. The first test drives the shout toggle, the banner WebView's links and the
 * menu pop-up on the public chat page. The second resets AdManager's static state and counts
 * LobiServer requests to see which source answers. The third sends a call through a plain Binder,
 * so the proxy path is taken rather than the local stub.
 */
package com.melvodor.lobi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.melvodor.lobi.libnakamap.auth.INakamapAuthService;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.LobiServer;
import com.melvodor.lobi.libnakamap.utils.AdManager;
import com.melvodor.lobi.libnakamap.value.RecommendAdValue;

import host.Game;
import host.Lobi;
import host.LobiViews;

/** The SDK's chat-screen views: the shout toggle, the ad banner, the menu pop-up, the ad cache; the auth service's binder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LobiViewsTest {

	private final Game game = new Game();

	@Test
	public void shoutIsSavedTheBannerLoadsAndKeepsAdLinksAndTheMenuListsTheAds() throws Exception {
		LobiServer.addUser("am", "Mika", "");
		LobiServer.addAd("a1", "Puzzle", true);
		LobiServer.addAd("a2", "Racer", false);
		Lobi.login("am");
		// The page extra reappears as the page parameter of the banner URL.
		LobiViews views = (LobiViews) game.start(LobiViews.class.getName(), Intent.ACTION_MAIN, "page=android_public_chat");

		views.shout.performClick();
		assertTrue(views.shout.isShout());
		// Each toggle writes SHOUT_ENABLE to the lobi_account preferences. Each read uses the
		// opposite default, so it passes only if the value was written.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("lobi_account", Context.MODE_PRIVATE).getBoolean("SHOUT_ENABLE", false));
		views.shout.performClick();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("lobi_account", Context.MODE_PRIVATE).getBoolean("SHOUT_ENABLE", true));

		WebView web = Lobi.find(views.banner, WebView.class);
		Uri banner = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("/1/ad/banner", banner.getPath());
		assertEquals("android_public_chat", banner.getQueryParameter("page"));
		assertNotNull(banner.getQueryParameter("install_id"));
		Lobi.link(game, "lobiad://resize?width=320&height=50");
		assertEquals(50, views.banner.getLayoutParams().height);
		// The ad host's link loads inside the banner and starts no activity. The shop link below
		// opens an outside activity with its URL instead.
		Lobi.link(game, "https://adhost.example/ad/other/sdk?page=more");
		assertEquals("https://adhost.example/ad/other/sdk?page=more", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Lobi.link(game, "https://shop.example/app");
		assertEquals("https://shop.example/app", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		Lobi.link(game, "lobiad://hide");
		assertEquals(View.GONE, views.banner.getVisibility());

		views.menu.performClick();
		// Waits for the pop-up and its two rows, one for each ad added above.
		game.until(() -> views.popup != null && ((ListView) views.popup.getContentView()).getChildCount() == 2);
		ListView menu = (ListView) views.popup.getContentView();
		assertEquals("Puzzle", ((TextView) menu.getChildAt(0).findViewById(R.id.lobi_line_0)).getText().toString());
		// Content 2 is visible on Puzzle's row, added with true, and invisible on Racer's, added
		// with false.
		assertEquals(View.VISIBLE, ((com.melvodor.lobi.libnakamap.components.ListRow) menu.getChildAt(0)).getContent(2).getVisibility());
		assertEquals(View.INVISIBLE, ((com.melvodor.lobi.libnakamap.components.ListRow) menu.getChildAt(1)).getContent(2).getVisibility());
	}

	/** The recommended ads come from memory, then the datastore, then the API; a refresh is asked only once a day has passed. */
	@Test
	public void recommendedAdsComeFromMemoryThenTheDatastoreThenTheApiAndRefreshDaily() throws Exception {
		LobiServer.addUser("bm", "Mika", "");
		LobiServer.addAd("b1", "Quiz", false);
		Lobi.login("bm");
		// Clearing the in-memory value, its date and the stored chat ads makes the first call go
		// to the API.
		AdManager.sRecommendAdValue = null;
		AdManager.sLastUpdateDate = null;
		TransactionDatastore.deleteChatAdValue();
		Context context = RuntimeEnvironment.getApplication();
		List<RecommendAdValue> got = new ArrayList<RecommendAdValue>();
		AdManager.GetRecommendAdValueCallback into = new AdManager.GetRecommendAdValueCallback() {
			@Override
			public void onError() {
			}

			@Override
			public void onRecommendAdValue(RecommendAdValue value) {
				got.add(value);
			}
		};
		int before = LobiServer.requests().size();
		AdManager.getInstance().getRecommendAdValue(context, into);
		game.until(() -> got.size() == 1);
		// The ad added here is read as the last of the list, at index ads - 1.
		int ads = got.get(0).getAds().size();
		assertEquals("Quiz", got.get(0).getAds().get(ads - 1).getName());
		AdManager.getInstance().getRecommendAdValue(context, into);
		// The second call is answered from memory with the very same object.
		assertSame(got.get(0), got.get(1));
		AdManager.sRecommendAdValue = null;
		// With memory cleared, the value comes from the datastore, so only one API request has
		// been sent in all.
		AdManager.getInstance().getRecommendAdValue(context, into);
		assertEquals("Quiz", got.get(2).getAds().get(ads - 1).getName());
		assertEquals(before + 1, LobiServer.requests().size());

		// updateAdRecommend sends nothing while less than UPDATE_INTERVAL has passed since the
		// last update.
		AdManager.getInstance().updateAdRecommend(context);
		assertEquals(before + 1, LobiServer.requests().size());
		// Backdating the last update by a full UPDATE_INTERVAL makes the next update fetch again.
		// The newly added Golf ad raises the count by one.
		AdManager.sLastUpdateDate = new Date(System.currentTimeMillis() - AdManager.UPDATE_INTERVAL);
		LobiServer.addAd("b2", "Golf", true);
		AdManager.getInstance().updateAdRecommend(context);
		game.until(() -> AdManager.sRecommendAdValue != null);
		assertEquals(ads + 1, AdManager.sRecommendAdValue.getAds().size());
		// The refresh is the request right after the first fetch, and it asks with inline=1.
		assertEquals("GET /1/ad/recommends inline=1", LobiServer.requests().get(before + 1));
	}

	/** Through a binder of another process the proxy hands nonce, callback type and callback over in order. */
	@Test
	public void authServiceCallsCrossABinderInOrder() throws Exception {
		List<String> bound = new ArrayList<String>();
		INakamapAuthService.Stub service = new INakamapAuthService.Stub() {
			@Override
			public void bind(String nonce, String callbackType, String callback) {
				bound.add(nonce + " " + callbackType + " " + callback);
			}
		};
		// On the stub itself, asInterface returns the stub, so no transaction happens.
		assertSame(service, INakamapAuthService.Stub.asInterface(service));
		// A bare Binder has no local interface, so asInterface wraps it in a proxy that writes the
		// arguments into a Parcel. onTransact hands that Parcel on to the stub to read back.
		Binder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		};
		INakamapAuthService proxy = INakamapAuthService.Stub.asInterface(remote);
		proxy.bind("n1", "url", "lobi://done");
		// The arguments arrive in the order given: nonce, callback type, callback.
		assertEquals(List.of("n1 url lobi://done"), bound);
		assertSame(remote, proxy.asBinder());
	}
}
