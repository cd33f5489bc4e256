/*
 * Shows the attachments of one item, chosen by the "item_id" argument that newInstance stores.
 * Once the activity exists, onActivityCreated reads the item for the logged-in worker and that
 * item's attachments. It attaches the list to the item and passes it to initAttachments. If either
 * read returns null, no attachments are shown.
 */
package eu.valtavik.mdo.ui.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.util.List;

public class ItemAttachmentFragment extends AttachmentFragment {
	private Item item_m;

	/**
	 * Constructor needed for Android FW
	 */
	public ItemAttachmentFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		      Bundle savedInstanceState) {
		// The layout is inflated without attaching it to container, because the framework adds the
		// returned view itself.
		return inflater.inflate(R.layout.mime_buttons_include, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long itemId = getArguments().getLong("item_id");

		AuthenticationManager auth = new AuthenticationManager(getActivity()
				.getApplicationContext());

		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The worker id from AuthenticationManager is part of the lookup, so the item is read only
		// for the current worker.
		item_m = MdoDatabaseQueryHelper.readItem(itemId,
				auth.getWorkerId(), db);
		List<Attachment> itemAttachments = MdoDatabaseQueryHelper.readItemAttachments(itemId, db);
		if(item_m != null && itemAttachments != null) {
			item_m.setAttachments(itemAttachments);
			initAttachments(itemAttachments);
		}

		dbHelper.close();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// When no item was loaded, 0 is saved under "item_id".
		if (item_m != null) {
			outState.putLong("item_id", item_m.getItemId());
		} else {
			outState.putLong("item_id", 0);
		}
	}
	/**
	 * Puts itemId in the arguments bundle under "item_id", the key onActivityCreated reads back.
	 */
	public static ItemAttachmentFragment newInstance(long itemId) {
		ItemAttachmentFragment iaf = new ItemAttachmentFragment();
		Bundle b = new Bundle();
		b.putLong("item_id", itemId);
		iaf.setArguments(b);
		return iaf;
	}
}
