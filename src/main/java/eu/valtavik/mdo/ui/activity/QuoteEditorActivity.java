/*
 * Edits one quote for a package. onCreate either loads the quote named by the "quoteId" extra or
 * starts a new one, and initUI copies it into six fields. On save, saveAndExit parses the fields
 * back into the quote. In one database transaction it then queues sync operations and writes the
 * quote row before finishing.
 */
package eu.valtavik.mdo.ui.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Quote;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

public class QuoteEditorActivity extends AttachmentActivity {

	/** Quote instance the template is based on */
	private Quote quote_m;

	/** Id of the package parent for the quote. */
	private long packageId_m;

	/** Creates a new instance of QuoteEditorActivity */
	public QuoteEditorActivity() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_editor_activity);
		final Intent myIntent = getIntent();
		// A missing extra yields 0, which means a new, empty quote.
		long quoteId = myIntent.getLongExtra("quoteId", 0);
		packageId_m = myIntent.getLongExtra("package_id", 0);

		if (quoteId != 0) {
			// Load quote
			final MdoDatabaseHelper dbHelper = MdoDatabaseHelper
					.getInstance(getApplicationContext());
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			quote_m = MdoDatabaseQueryHelper.readQuote(quoteId, db);
			dbHelper.close();
		} else {
			// Create a new one
			quote_m = new Quote();
		}

		// If readQuote finds nothing, the form is left empty and the save button gets no listener.
		if (quote_m != null) {
			initUI();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Initializes the user interface
	 */
	private void initUI() {

		EditText name = (EditText) findViewById(R.id.quoteEditorNameTextEdit);
		EditText description = (EditText) findViewById(R.id.quoteEditorDescriptionTextEdit);
		EditText price = (EditText) findViewById(R.id.quoteEditorPriceTextEdit);
		EditText amount = (EditText) findViewById(R.id.quoteEditorAmountTextEdit);
		EditText unit = (EditText) findViewById(R.id.quoteEditorUnitTextEdit);
		EditText vat = (EditText) findViewById(R.id.quoteEditorVatTextEdit);

		Button save = (Button) findViewById(R.id.quoteEditorSaveButton);

		name.setText(quote_m.getName());
		description.setText(quote_m.getDescription());
		price.setText(quote_m.price_m + "");
		amount.setText(quote_m.amount_m + "");
		unit.setText(quote_m.getUnit());
		vat.setText(quote_m.vat_m + "");

		// A quote with a nonzero id, whether a template or a stored quote, allows only the amount
		// to change. A new quote (id 0) keeps every field editable.
		if (quote_m.quoteId_m != 0) {
			name.setEnabled(false);
			description.setEnabled(false);
			price.setEnabled(false);
			amount.setEnabled(true);
			unit.setEnabled(false);
			vat.setEnabled(false);
		}

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndExit();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void saveAndExit() {
		EditText name = (EditText) findViewById(R.id.quoteEditorNameTextEdit);
		EditText description = (EditText) findViewById(R.id.quoteEditorDescriptionTextEdit);
		EditText price = (EditText) findViewById(R.id.quoteEditorPriceTextEdit);
		EditText amount = (EditText) findViewById(R.id.quoteEditorAmountTextEdit);
		EditText unit = (EditText) findViewById(R.id.quoteEditorUnitTextEdit);
		EditText vat = (EditText) findViewById(R.id.quoteEditorVatTextEdit);

		// An empty or non-numeric price, amount or vat saves nothing; a toast asks for numbers and
		// the editor stays open.
		try {
			// Name and description are copied before the numbers are parsed, so a parse failure
			// leaves them changed on quote_m in memory but unsaved.
			quote_m.setName(name.getText().toString());
			quote_m.setDescription(description.getText().toString());
			quote_m.price_m = Double.parseDouble(price.getText().toString());
			quote_m.amount_m = Double.parseDouble(amount.getText().toString());
			quote_m.setUnit(unit.getText().toString());
			quote_m.vat_m = Double.parseDouble(vat.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.quote_numbers_needed, Toast.LENGTH_SHORT).show();
			return;
		}
		// From here on the saved quote is stored as a real quote, never as a template.
		quote_m.isNotTemplate_m = true;

		final MdoDatabaseHelper dbHelper = MdoDatabaseHelper
				.getInstance(getApplicationContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		// The sync queue entries and the quote row are committed together or not at all.
		db.beginTransaction();

		// This branch runs when the quote belongs to another package, for example a template or a
		// new quote whose package differs from this one. The quote then becomes a copy in this
		// package.
		if (packageId_m != quote_m.packageId_m) {
			// Add quote to this package after syncing
			quote_m.packageId_m = packageId_m;

			// Define a new ID with a number less than that of the smallest
			// quote in the table
			final long minId = MdoDatabaseQueryHelper.readMinValue("quotes",
					"quote_id", db);
			// The new id is one below the smallest existing id, so it never clashes with a stored
			// quote. For example, a smallest id of 5 gives 4, and a smallest id of -3 gives -4.
			quote_m.quoteId_m = minId - 1;

			// 11: add quote
			MdoDatabaseQueryHelper.writeToSyncQueue(auth_m.getWorkerId(),
					quote_m.quoteId_m, 0l, SyncQueueItem.OPERATION_CREATE_QUOTE,
					null, false, db);
		}

		// 10: edit quote
		MdoDatabaseQueryHelper.writeToSyncQueue(auth_m.getWorkerId(),
				quote_m.quoteId_m, 0l, SyncQueueItem.OPERATION_EDIT_QUOTE,
				null, false, db);

		// The quote row is written after its queue entries, inside the same transaction.
		MdoDatabaseQueryHelper.writeQuote(quote_m, db);
		// Without this mark, endTransaction rolls back the queue entries and the quote.
		db.setTransactionSuccessful();
		db.endTransaction();
		dbHelper.close();
		finish();
	}
}
