/*
 * Shows the signed-in user's contacts as a checkable list and removes the checked ones on the
 * server. Contacts come from the local store when the stored fetch time is under ten minutes old.
 * Otherwise they are fetched from the server, saved, and reread sorted by name. Row clicks flip
 * each row's flag and keep mContactsToDelete in step, and the action bar's button and title follow
 * that count. Confirming the dialog posts the comma-joined uids, and a successful reply deletes
 * the local rows, clears the selection and reloads the list.
 */
package com.melvodor.lobi.sdk.activity.group;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.collection.MutablePair;
import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.CustomDialog;
import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.components.ListRow;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastoreAsync;
import com.melvodor.lobi.libnakamap.datastore.TransactionDDL;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastoreAsync;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.DebugAssert;
import com.melvodor.lobi.libnakamap.value.UserContactValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDeleteListActivity extends PathRoutedActivity {
	public static final String PATH_CONTACTS_DELETE = "/contacts/delete";
	private ActionBar.Button mActionBarButtonDelete;
	protected boolean mFromMenu;
	private List<UserContactValue> mUserContacts;
	protected ContactListAdapter mAdapter;
	/**
	 * Checked contacts, in click order. It is shared by CheckedListener, the delete dialog and the
	 * success callback, and its size decides whether the action bar shows the idle or the count
	 * state.
	 */
	List<UserContactValue> mContactsToDelete = new ArrayList<UserContactValue>();

	/**
	 * Callback for the remove request. setUserUid and setContactsUid must be called before the
	 * request is sent, because onResponse reads both values.
	 */
	final class OnPostMeContactsRemove extends
			CoreAPI.DefaultAPICallback<APIRes.PostMeContactsRemove> {
		private String mUserContactUid;
		String mMyUserUid;
		private final Activity mActivity;
		private CustomProgressDialog mProgress;

		OnPostMeContactsRemove(Activity activity) {
			super(activity);
			mActivity = activity;
		}

		/**
		 * Keeps its own reference to the progress dialog and also passes it to the base callback.
		 */
		public final void setProgress(CustomProgressDialog progress) {
			mProgress = progress;
			super.setProgress(progress);
		}

		@Override
		public final void onResponse(APIRes.PostMeContactsRemove response) {
			Log.v("lobi-sdk", "[contacts] remove: " + response.success);
			if (response.success) {
				// A stamp of -1 fails the ten-minute check in getUserContacts, so the next load
				// goes to the server. The dialog has already deleted the key, and a missing key
				// also reads as -1.
				AccountDatastoreAsync.setKKValue("UPDATE_AT",
						"GET_ME_CONTACTS",
						-1L,
						null);
				if (mUserContactUid != null) {
					// The joined string ends in a comma, but String.split drops trailing empty
					// strings, so "a,b," yields just "a" and "b".
					String[] uids = mUserContactUid.split(",");
					for (String uid : uids) {
						TransactionDatastoreAsync.deleteUserContact(mMyUserUid, uid, null);
					}
				}

				// Clearing the selection and reloading run on the UI thread, where the click
				// handlers also change mContactsToDelete and the action bar.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mContactsToDelete.clear();
						getUserContacts(mMyUserUid);
						setDeleteActionBarButtonEdit();
					}
				});
			}
		}

		public final void setContactsUid(String uid) {
			mUserContactUid = uid;
		}

		public final void setUserUid(String uid) {
			mMyUserUid = uid;
		}
	}

	/**
	 * Index key for ListRow grouping: the contact name in upper case, so "alice" files under
	 * "ALICE".
	 */
	static final ListRow.IndexTarget<UserContactValue> mIndexTarget
	= new ListRow.IndexTarget<UserContactValue>() {
		@Override
		public String pickup(UserContactValue row) {
			return row.getName().toUpperCase();
		}
	};


	/**
	 * Fills the adapter from the local store when it is fresh and not empty. Otherwise it falls
	 * back to loadFromServer.
	 */
	final void getUserContacts(String uid) {
		// Use the cached contacts if they were fetched within the last 10 minutes
		UserContacts: {
			long lastUpdateAt = AccountDatastore.getKKValue(
					"UPDATE_AT",
					"GET_ME_CONTACTS",
					-1L);

			// Fresh means under 600000 ms, ten minutes, since the last fetch. A stamp of 1000000
			// stays fresh until 1600000, and a missing stamp of -1 is always stale.
			if (System.currentTimeMillis() < (lastUpdateAt + 600000L)) {
				final TransactionDDL.UserContact.Order order = TransactionDDL.UserContact.Order.NAME;
				order.setCaseInsensitive(true);
				order.setDesc(false);
				mUserContacts = TransactionDatastore.getUserContacts(uid, order);
				// A null or empty cached list is treated like a stale one.
				if (mUserContacts == null || mUserContacts.size() == 0) {
					break UserContacts;
				}

				setAdapterItems(mUserContacts);
				return;
			}
		}
		loadFromServer();
	}

	/**
	 * Back finishes the activity. The delete button is created here, and it must exist before
	 * setDeleteActionBarButtonEdit runs, because that method sets its icon and listener.
	 */
	private void initActionBar() {
		final ActionBar a = (ActionBar) findViewById(R.id.lobi_action_bar);
		DebugAssert.assertNotNull(a);

		a.setContent(new ActionBar.BackableContent(this));

		final ActionBar.BackableContent c = (ActionBar.BackableContent) a.getContent();
		DebugAssert.assertNotNull(c);

		c.setOnBackButtonClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		c.setText(getString(R.string.lobi_delete_multipe_contacts_actionbar));

		mActionBarButtonDelete = new ActionBar.Button(this);
		setDeleteActionBarButtonEdit();
		a.addActionBarButton(mActionBarButtonDelete);
	}

	/**
	 * Takes rows already built off the UI thread. It is synchronized on the activity, like
	 * setAdapterItems.
	 */
	final synchronized void onContactsLoaded (List<MutablePair<Pair<String,UserContactValue>,Boolean>> list) {
		mAdapter.setItems(list);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A null list leaves the adapter's items unchanged. A non-null list is turned into index-keyed
	 * rows, each paired with a check flag.
	 */
	final synchronized void setAdapterItems(List<UserContactValue> list) {
		if (list != null) {
			List<MutablePair<Pair<String, UserContactValue>, Boolean>> items
				= ListRow.appendIndexMapCheckable(list, mIndexTarget);
			mAdapter.setItems(items);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Idle state: trash icon and plain title. A click clears the selection list.
	 */
	final void setDeleteActionBarButtonEdit() {
		mActionBarButtonDelete.setIconImage(R.drawable.lobi_action_bar_button_trash_selector);
		mActionBarButtonDelete.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				mContactsToDelete.clear();
				setAdapterItems(null);
				findViewById(R.id.lobi_group_contacts_list);
			}
		});
		ActionBar actionBar = (ActionBar) findViewById(R.id.lobi_action_bar);
		DebugAssert.assertNotNull(actionBar);
		((ActionBar.BackableContent) actionBar.getContent()).setText(getString(R.string.lobi_delete_multipe_contacts_actionbar));
	}

	/**
	 * Count state: value is the number of checked contacts and is formatted into the title. A
	 * click opens the confirmation dialog.
	 */
	private void setDeleteActionBarButtonEnableEdit(final int value) {
		mActionBarButtonDelete.setIconImage(R.drawable.lobi_action_bar_button_trash_enabled);
		mActionBarButtonDelete.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				setAdapterItems(null);
				findViewById(R.id.lobi_group_contacts_list);
				showDeleteDialog();
			}
		});
		ActionBar actionBar = (ActionBar) findViewById(R.id.lobi_action_bar);
		DebugAssert.assertNotNull(actionBar);
		((ActionBar.BackableContent) actionBar.getContent()).setText(getString(R.string.lobi_delete_multipe_contacts_selected_actionbar, value));
	}

	private AdapterView.OnItemClickListener getOnItemCheckedClickListener() {
		return new CheckedListener();
	}

	private final class CheckedListener implements AdapterView.OnItemClickListener {
		@Override
		public final void onItemClick(AdapterView<?> view, View itemView, int pos, long itemId) {
			final ListView lv = (ListView) view;
			final ContactListAdapter adapter = (ContactListAdapter) lv.getAdapter();
			adapter.getItem(pos);
			final ContactListAdapter.Holder holder = (ContactListAdapter.Holder) itemView.getTag();

			final MutablePair<Pair<String,UserContactValue>, Boolean> row = 
					(MutablePair<Pair<String, UserContactValue>, Boolean>)adapter.getItem(pos);

			// The check flag lives in the adapter's own row pair, so the row keeps its state in
			// the adapter.
			row.second = !row.second;

			if (row.second) {
				// Example: checking A and then B gives size 2 and a title showing 2. Unchecking A
				// leaves 1, and unchecking B drops to 0 and the idle state.
				mContactsToDelete.add(row.first.second);
			} else {
				// List.remove matches with equals and takes out only the first match.
				mContactsToDelete.remove(row.first.second);
			}

			if (mContactsToDelete.size() > 0) {
				setDeleteActionBarButtonEnableEdit(mContactsToDelete.size());
			} else {
				setDeleteActionBarButtonEdit();
			}
			// Updates the visible checkbox directly instead of calling notifyDataSetChanged.
			holder.checkbox.setChecked(row.second);
		}
	}

	private void setupListView(UserValue me_users) {
		ListView listContacts = (ListView) findViewById(R.id.lobi_group_contacts_list);

		listContacts.setOnItemClickListener(getOnItemCheckedClickListener());
		// The adapter also receives the ListView's view-recycling callbacks.
		listContacts.setRecyclerListener(mAdapter);
		listContacts.setAdapter(mAdapter);
	}

	final void showDeleteDialog() {
		final CustomDialog dialog = CustomDialog.createTextDialog(this, getString(R.string.lobi_delete_multiple_contacts_message));
		dialog.setTitle(getString(R.string.lobi_delete_multiple_contacts_title));

		dialog.setNegativeButton(getString(android.R.string.cancel),
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setPositiveButton(getString(android.R.string.ok),	new View.OnClickListener() {
			public void onClick(View v) {
				// Builds the uid list with a comma after each uid. For example, uids a and b give
				// "a,b,".
				String deleteUid = "";
				for (UserContactValue uc : mContactsToDelete) {
					deleteUid += uc.getUid() + ",";
				}
				UserValue currentUser = AccountDatastore.getCurrentUser();
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", currentUser.getToken());
				params.put("user", deleteUid);
				OnPostMeContactsRemove onPostRemove = new OnPostMeContactsRemove(ContactDeleteListActivity.this);
				onPostRemove.setUserUid(currentUser.getUid());
				onPostRemove.setContactsUid(deleteUid);
				CoreAPI.postMeContactsRemove(params, onPostRemove);
				// Dropping the stored fetch time makes any later read fall back to -1, so the next
				// load is stale whatever the server replies.
				AccountDatastore.deleteKKValue("UPDATE_AT",
						"GET_ME_CONTACTS");
				// The selection is cleared once the server confirms the removal; a failed request
				// leaves it, with its checked rows and count, for another try.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Shows a progress dialog and hands it to the callback. Then it requests the user's contacts
	 * with the current token.
	 */
	protected void loadFromServer() {
		CustomProgressDialog progress = new CustomProgressDialog(this);
		progress.setMessage(getString(R.string.lobi_loading_loading));
		progress.show();
		Map<String, String> params = new HashMap<String, String>();
		final UserValue currentUser = AccountDatastore.getCurrentUser();
		params.put("token", currentUser.getToken());

		CoreAPI.DefaultAPICallback<APIRes.GetMeContacts> callback = new CoreAPI.DefaultAPICallback<APIRes.GetMeContacts>(this) {
			@Override
			public void onResponse(APIRes.GetMeContacts res) {
				super.onResponse(res);
				TransactionDatastore.setUserContacts(res.contacts,
						currentUser.getUid());

				// A non-empty result is saved, stamped with the current time, and read back
				// through the store. An empty result closes the screen.
				if (res.contacts.size() > 0) {
					TransactionDatastore.setUserContacts(res.contacts,
							currentUser.getUid());
					AccountDatastore.setKKValue("UPDATE_AT",
							"GET_ME_CONTACTS",
							System.currentTimeMillis());
					final TransactionDDL.UserContact.Order order = TransactionDDL.UserContact.Order.NAME;
					order.setCaseInsensitive(true);
					order.setDesc(false);
					// Rows are built from the store's name-sorted read, not from the raw response,
					// so the list comes out in case-insensitive ascending order.
					final List<MutablePair<Pair<String,UserContactValue>, Boolean>> list
						= ListRow.appendIndexMapCheckable(
								TransactionDatastore.getUserContacts(currentUser.getUid(), order),
								mIndexTarget);
					// The adapter update runs on the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onContactsLoaded(list);
						}
					});
				} else {
					// With no contacts there is nothing to delete, so the activity closes.
					ContactDeleteListActivity.this.finish();
				}
			}
		};
		callback.setProgress(progress);
		CoreAPI.getMeContacts(params, callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lobi_group_contact_delete_list_activity);

		Log.v("lobi-sdk", "[contacts] onCreate");
		// The adapter must exist before setupListView attaches it and before getUserContacts fills
		// it.
		mAdapter = new ContactListAdapter(this, true);

		UserValue currentUser = AccountDatastore.getCurrentUser();

		initActionBar();
		setupListView(currentUser);
		getUserContacts(AccountDatastore.getCurrentUser().getUid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
