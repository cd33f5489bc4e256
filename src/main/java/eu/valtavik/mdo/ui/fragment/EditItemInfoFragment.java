/*
 * Loads an item and its attachments from the local database and shows its name, description and
 * attachment area. The item id comes from the "item_id" argument, or from saved state after
 * recreation. onCreate reads the item for the current worker and attaches its attachment list.
 * onCreateView then fills the labels, and onActivityCreated passes the attachments to the
 * attachment area. refresh re-reads only the attachments and rebuilds that area.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.util.List;

/**
 * Mechanism for loading and showing the item
 */
public class EditItemInfoFragment extends AttachmentFragment {

    /*
     * Item
     */
    Item item_m;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initiate arguments
        long itemId = getArguments().getLong("item_id");

        AuthenticationManager auth = new AuthenticationManager(
                getActivity().getApplicationContext());

        //Retrieve the item from the DB
        // start database
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Retrieve the item id
        if (savedInstanceState != null) {
            // The id saved by onSaveInstanceState replaces the argument value. The item read next
            // is used without null checks in later callbacks, so it must exist for this worker.
            itemId = savedInstanceState.getLong("item_id");
        }

        //Read the item
        item_m = MdoDatabaseQueryHelper.readItem(itemId, auth.getWorkerId(), db);

        //Read the item attachments
        List<Attachment> itemAttachments = MdoDatabaseQueryHelper.readItemAttachments(itemId, db);

        // database no longer needed
        dbHelper.close();

        //Set the item attachments
        item_m.setAttachments(itemAttachments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.edit_item_info_fragment, container, false);

        //Show task name & description
        TextView taskName = (TextView) root.findViewById(R.id.editTaskTaskNameLabel);
        TextView taskDesc = (TextView) root.findViewById(R.id.editTaskTaskDecriptionLabel);
        taskName.setText(item_m.getName());
        taskDesc.setText(item_m.getDescription());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Initiate the attachment area
        initAttachments(item_m.getAttachments());
    }

    /**
     * Only the id is saved; after recreation onCreate reads the item and its attachments again
     * from the database.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        //Initiate the save item id
        outState.putLong("item_id", item_m.getItemId());
    }

    public static final EditItemInfoFragment newInstance(long itemId) {
        EditItemInfoFragment eiif = new EditItemInfoFragment();
        Bundle b = new Bundle();
        b.putLong("item_id", itemId);
        eiif.setArguments(b);

        return eiif;
    }

    public void refresh() {
        Activity parent = getActivity();
        // Without an attached activity there is no context for the database, so refresh does
        // nothing. The name and description labels are never re-read here.
        if (parent != null) {
            Context appContext = parent.getApplicationContext();

            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            List<Attachment> itemAttachments =
                    MdoDatabaseQueryHelper.readItemAttachments(item_m.getItemId(), db);
            dbHelper.close();

            initAttachments(itemAttachments);
        }
    }
}
