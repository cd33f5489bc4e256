/*
 * Keeps one shared SQLite helper for the app's local store of locations, items, tasks, files,
 * tickets, a sync queue and related lookup tables, and defines every table's schema as a CREATE
 * statement. Callers get the shared instance from getInstance, which takes the single permit of a
 * fair semaphore, and give the permit back through close. A second getInstance therefore waits
 * until the first caller has called close. SQLiteOpenHelper runs onCreate for a new database file
 * and onUpgrade for an older one. Each upgrade step rebuilds a table by renaming it to an _old
 * copy, creating it again from the current statement, copying columns across and dropping the
 * copy. dropTables empties every table by dropping and creating them all again.
 */
package eu.valtavik.mdo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Semaphore;

/**
 * The constructor is private, so getInstance is the only way to get a helper, and every caller
 * shares the same object and the same underlying database connection.
 */
public class MdoDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Table names used by the CREATE, DROP and upgrade statements below. During upgrades a table
	 * is renamed to its name plus the suffix _old, so no other table may use such a name.
	 */
	public static final String TABLE_NAME_LOCATIONS = "locations";

	public static final String TABLE_NAME_ITEMS = "items";

	public static final String TABLE_NAME_TASKS = "tasks";

	public static final String TABLE_NAME_FILES = "files";

	public static final String TABLE_NAME_USERS = "users";

	public static final String TABLE_NAME_OPTIONS = "options";

	public static final String TABLE_NAME_SYNC_QUEUE = "sync_queue";

	public static final String TABLE_NAME_CANCELLATION_REASONS = "cancellation_reasons";
	
	public static final String TABLE_NAME_TICKETS = "tickets";
	
	public static final String TABLE_NAME_BOOKMARKS = "bookmarks";
	
	public static final String TABLE_NAME_QUOTES = "quotes";
	
	public static final String TABLE_NAME_CUSTOM_STATUSES = "custom_statuses";
	
	private static final String DATABASE_NAME = "mdo_database";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file and calls
	 * onUpgrade when the stored one is lower, passing it as oldVersion. When this is raised, a
	 * matching oldVersion check must be added at the end of onUpgrade.
	 */
	private static final int DATABASE_VERSION = 28;

	/**
	 * Created lazily in getInstance while the semaphore permit is held, so two threads never build
	 * two helpers.
	 */
	private static MdoDatabaseHelper instance_m = null;

	/**
	 * One permit with fair ordering, so waiting callers get the helper in the order they asked for
	 * it. getInstance takes the permit and close returns it; each getInstance must be paired with
	 * exactly one close, or later callers block for good.
	 */
	private static Semaphore semaphore_m = new Semaphore(1, true);

	private MdoDatabaseHelper(Context context) {
		// A null cursor factory means the platform's default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Blocks until the permit is free, then returns the shared helper, creating it on first use
	 * with the Context of that first call; Contexts passed later are not used. If the wait is
	 * interrupted, the stack trace is printed and the helper is still returned, though no permit
	 * is held in that case.
	 */
	public static MdoDatabaseHelper getInstance(Context context) {
		try {
			semaphore_m.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (instance_m == null) {
			instance_m = new MdoDatabaseHelper(context);
		}

		return instance_m;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		semaphore_m.release();
	}

	/**
	 * item_id and user_id carry no constraint here, and cancellation_reason_id is the primary key,
	 * so each reason id is stored at most once.
	 */
	public static final String CREATE_TABLE_CANCELLATION_REASONS = // 
	"CREATE TABLE " //
	+ TABLE_NAME_CANCELLATION_REASONS + " ( " //
	+ "cancellation_reason_id INTEGER PRIMARY KEY, " //
	+ "user_id INTEGER, " //
	+ "cancellation_reason_text TEXT, " //
	+ "cancellation_reason_code TEXT " //
	+ ");";

	/**
	 * arena_id is the primary key, so there is one row per location id. Latitude and longitude are
	 * stored as floating point numbers.
	 */
	private static final String CREATE_TABLE_LOCATIONS = // 
	"CREATE TABLE " //
	+ TABLE_NAME_LOCATIONS + " ( " //
	+ "arena_id INTEGER PRIMARY KEY, " //
	+ "site_name TEXT, " //
	+ "site_code TEXT, " //
	+ "address TEXT, " //
	+ "latitude REAL, " //
	+ "longitude REAL, " //
	+ "site_description TEXT, " //
	+ "target_description TEXT, " //
	+ "open_items INTEGER, " //
	+ "next_deadline INTEGER, " //
	+ "user_id INTEGER " //
	+ ");";

	/**
	 * There is no primary key. Rows are identified by the pair (item_id, type), so the same
	 * item_id may be stored once for each type: item 5 with type 1 and item 5 with type 2 can
	 * coexist, but a second row for item 5 with type 1 violates items_unique_constraint.
	 */
	private static final String CREATE_TABLE_ITEMS = // 
	"CREATE TABLE " //
	+ TABLE_NAME_ITEMS + " ( " //
	+ "item_id INTEGER , " //
	+ "parent_item_id INTEGER, " //
	+ "item_name TEXT, " //
	+ "item_description TEXT, " //
	+ "planned_start INTEGER, "			// UTC Timestamp
	+ "planned_end INTEGER, " 			// UTC Timestamp
	+ "real_start INTEGER, " 			// UTC Timestamp
	+ "real_end INTEGER, " 				// UTC Timestamp
	+ "planned_qty INTEGER, "
	+ "real_qty INTEGER, "
	+ "unit TEXT, "
	+ "copyable INTEGER, " 				// boolean
	+ "comment TEXT, "
	+ "arena_id INTEGER, " 
	+ "user_id INTEGER, " 
	+ "copy_of_id INTEGER, " 
	+ "copy_time INTEGER, " 			// UTC Timestamp
	+ "type INTEGER, " 					// ItemType
	+ "status INTEGER, " 				// ItemStatus
	+ "cancellation_reason INTEGER, "
	+ "order_number INTEGER, "
	+ "created INTEGER, "							// UTC Timestamp
	+ "new INTEGER, "	
	+ "parent_task_id INTEGER, "
	+ "for_values TEXT, "
	+ "custom_status INTEGER, "
	+ "CONSTRAINT items_unique_constraint UNIQUE( item_id,type ) );";

	/**
	 * task_id is the INTEGER PRIMARY KEY, so it is SQLite's row id and each task id appears once.
	 * The columns are listed in the order the upgrade steps copy them.
	 */
	private static final String CREATE_TABLE_TASKS = // 
	"CREATE TABLE " //
	+ TABLE_NAME_TASKS + " ( " //
	+ "task_id INTEGER PRIMARY KEY, "
	+ "item_id INTEGER, "
	+ "last_modified INTEGER, "			// UTC Timestamp				
	+ "task_name TEXT, "
	+ "task_description TEXT, " 
	+ "required INTEGER, "					// boolean
	+ "completed_on INTEGER, "			// UTC Timestamp
	+ "completed_by INTEGER, "		
	+ "task_comment TEXT, "
	+ "state INTEGER, "						// TaskStatus
	+ "edited INTEGER, "					// boolean
	+ "type INTEGER, "						// TaskTypes
	+ "select_multiple INTEGER, "			// boolean
	+ "response TEXT, "		
	+ "copy_of_id INTEGER, "
	+ "order_number INTEGER, "
	+ "input_type INTEGER " 					// TaskInputType
	+ ");";

	/**
	 * file_id is assigned by SQLite with AUTOINCREMENT, so ids keep rising and are not reused
	 * after deletion. The four-column unique key lets the same filename appear for different
	 * tasks, items or remote ids; because SQLite treats NULLs as distinct in UNIQUE, rows with a
	 * NULL in any of the four columns never clash with each other.
	 */
	private static final String CREATE_TABLE_FILES = // 
	"CREATE TABLE " //
	+ TABLE_NAME_FILES + " ( "  
	+ "file_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ "task_id INTEGER, "
	+ "item_id INTEGER, "
	+ "filename TEXT, " 
	+ "file_description TEXT, " 
	+ "content_type TEXT, "
	+ "timestamp INTEGER, "
	+ "length INTEGER, "
	+ "remote_id INTEGER, "
	+ "filepath TEXT, "
	+ "is_local INTEGER, "
	+ "is_remote INTEGER, "
	+ "revision INTEGER, "
	+ "CONSTRAINT files_unique_constraint UNIQUE( filename, task_id, item_id, remote_id ) "	
	+ ");";

	/**
	 * Keyed by worker_id, with one row per worker.
	 */
	private static final String CREATE_TABLE_USERS = // 
	"CREATE TABLE " //
	+ TABLE_NAME_USERS + " ( "  
	+ "worker_id INTEGER PRIMARY KEY, " 
	+ "first_name TEXT, " 
	+ "last_name TEXT "
	+ ");";

	/**
	 * The UNIQUE pair means one task cannot hold two options with the same value, while different
	 * tasks may reuse a value. option_id is assigned by SQLite.
	 */
	private static final String CREATE_TABLE_OPTIONS = //
	"CREATE TABLE " //
	+ TABLE_NAME_OPTIONS + " ( " 
    + "option_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
    + "task_id INTEGER, " 
    + "value TEXT, " 
    + "option_description TEXT, " 
    + "UNIQUE (task_id, value)"
    + " );";

	/**
	 * AUTOINCREMENT makes sync_queue_id rise with every insert and never reuse a deleted id, so
	 * ordering by it gives insertion order even after rows are removed.
	 */
	private static final String CREATE_TABLE_SYNC_QUEUE = // 
	"CREATE TABLE " //
	+ TABLE_NAME_SYNC_QUEUE + " ( " 
	+ "sync_queue_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
	+ "user_id INTEGER, " 
	+ "task_id INTEGER, "
	+ "item_id INTEGER, "
	+ "timestamp INTEGER, "					// Unix timestamp
	+ "operation INTEGER, "
	+ "response TEXT, "
	+ "copy_values INTEGER "
	+ ");";

	/**
	 * ticket_id is the primary key, so each ticket id is stored once even though the UNIQUE clause
	 * also names the assignee columns.
	 */
	public static final String CREATE_TABLE_TICKETS = // 
	"CREATE TABLE " //
	+ TABLE_NAME_TICKETS + " ( "
	+ "ticket_id INTEGER PRIMARY KEY, "
	+ "creator_id INTEGER, "
	+ "assignee_id INTEGER, "
	+ "assignee_group_id INTEGER, "
	+ "created INTEGER, "
	+ "modified INTEGER, "
	+ "deadline INTEGER, "
	+ "title TEXT, "
	+ "content TEXT, "
	+ "item_id INTEGER, "
	+ "status INTEGER, "
	+ "priority INTEGER, "
	+ "arena_id INTEGER, "
	+ "start_time INTEGER, "
	+ "startdateRequirement INTEGER, "
	+ "new INTEGER, "
	+ "UNIQUE (ticket_id, assignee_id, assignee_group_id)"
	+ " );";
	
	/**
	 * bookmark_id is assigned by SQLite. The arena_id column was added by the version 17 upgrade
	 * step, which leaves it NULL for bookmarks that already existed.
	 */
	private static final String CREATE_TABLE_BOOKMARKS = // 
	"CREATE TABLE " //
	+ TABLE_NAME_BOOKMARKS + " ( "
	+ "bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ "worker_id INTEGER, "
	+ "owner_id INTEGER, "
	+ "owner_type INTEGER, "
	+ "intent TEXT, "
	+ "title TEXT, "
	+ "arena_id INTEGER"
	+ " );";
	
	/**
	 * custom_status_id is the primary key. The order and flags columns are stored as TEXT, not as
	 * numbers.
	 */
	private static final String CREATE_TABLE_CUSTOM_STATUSES = // 
	"CREATE TABLE " // create statement
	+ TABLE_NAME_CUSTOM_STATUSES + " ( " // table name
	+ "custom_status_id INTEGER PRIMARY KEY, " //
	+ "worker_id INTEGER, " //
	+ "company_id INTEGER, " //
	+ "custom_status_text_fi TEXT, " //
	+ "custom_status_text_en TEXT, " //
	+ "custom_status_text_order TEXT, " //
	+ "custom_status_text_flags TEXT " //
	+ ");";
	
	/**
	 * Prices, amounts and VAT are REAL columns, so they are stored as floating point numbers
	 * rather than exact decimals.
	 */
	private static final String CREATE_TABLE_QUOTES = // create statement
	"CREATE TABLE " // create statement
	+ TABLE_NAME_QUOTES + " ( " // table name
	+ "quote_id INTEGER PRIMARY KEY, " //
	+ "package_id INTEGER, " //
	+ "amount REAL, " //
	+ "company_id INTEGER, " //
	+ "template_id INTEGER, " //
	+ "price REAL, " //
	+ "vat REAL, " //
	+ "description TEXT, " //
	+ "identifier TEXT, " //
	+ "material TEXT, " //
	+ "name TEXT, " //
	+ "stage TEXT, " //
	+ "unit TEXT, " //
	+ "timestamp INTEGER, " //
	+ "visibility INTEGER " //
	+ ");";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_LOCATIONS);
		db.execSQL(CREATE_TABLE_ITEMS);
		db.execSQL(CREATE_TABLE_TASKS);
		db.execSQL(CREATE_TABLE_FILES);
		db.execSQL(CREATE_TABLE_USERS);
		db.execSQL(CREATE_TABLE_OPTIONS);
		db.execSQL(CREATE_TABLE_SYNC_QUEUE);
		db.execSQL(CREATE_TABLE_CANCELLATION_REASONS);
		db.execSQL(CREATE_TABLE_TICKETS);
		db.execSQL(CREATE_TABLE_BOOKMARKS);
		db.execSQL(CREATE_TABLE_CUSTOM_STATUSES);
		db.execSQL(CREATE_TABLE_QUOTES);
	}
	
	/**
	 * Removes every row from every table by dropping all twelve tables and creating them again
	 * from the current statements, all inside one transaction. No table declares a foreign key, so
	 * the drop and create order has no effect. Each DROP TABLE has no IF EXISTS, so every table
	 * must already exist when this is called.
	 */
	public void dropTables(SQLiteDatabase db) {
		db.beginTransaction();
		db.execSQL("DROP TABLE " + TABLE_NAME_QUOTES + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_BOOKMARKS + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_TICKETS + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_CANCELLATION_REASONS + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_SYNC_QUEUE + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_OPTIONS + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_USERS + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_FILES + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_TASKS + ";");		
		db.execSQL("DROP TABLE " + TABLE_NAME_ITEMS + ";");		
		db.execSQL("DROP TABLE " + TABLE_NAME_LOCATIONS + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_CUSTOM_STATUSES + ";");
		
		db.execSQL(CREATE_TABLE_LOCATIONS);
		db.execSQL(CREATE_TABLE_ITEMS);
		db.execSQL(CREATE_TABLE_TASKS);
		db.execSQL(CREATE_TABLE_FILES);
		db.execSQL(CREATE_TABLE_USERS);
		db.execSQL(CREATE_TABLE_OPTIONS);
		db.execSQL(CREATE_TABLE_SYNC_QUEUE);
		db.execSQL(CREATE_TABLE_CANCELLATION_REASONS);
		db.execSQL(CREATE_TABLE_TICKETS);
		db.execSQL(CREATE_TABLE_CUSTOM_STATUSES);
		db.execSQL(CREATE_TABLE_BOOKMARKS);
		db.execSQL(CREATE_TABLE_QUOTES);
		// Marking the transaction successful before endTransaction is what commits the drops and
		// creates; without it, endTransaction rolls all of them back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds tasks, copying 14 columns by name. The old task_description value is copied
		// into task_name, and task_description, order_number and input_type stay NULL.
		if (oldVersion < 3) {
			db.beginTransaction();
			StringBuilder renameTableQuery = new StringBuilder();
			renameTableQuery.append("ALTER TABLE ");
			renameTableQuery.append(TABLE_NAME_TASKS);
			renameTableQuery.append(" RENAME TO ");
			renameTableQuery.append(TABLE_NAME_TASKS + "_old;");
			db.execSQL(renameTableQuery.toString());

			// Create new table
			db.execSQL(CREATE_TABLE_TASKS);
			
			StringBuilder copyStuffQuery = new StringBuilder();
			copyStuffQuery.append("INSERT INTO ");
			copyStuffQuery.append(TABLE_NAME_TASKS);
			copyStuffQuery.append(" ( ");
			copyStuffQuery.append("task_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("last_modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_name");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("required");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_on");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_by");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_comment");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("state");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("edited");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("select_multiple");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("response");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("copy_of_id");
			copyStuffQuery.append(" ) SELECT ");
			copyStuffQuery.append("task_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("last_modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_description");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("required");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_on");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_by");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_comment");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("state");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("edited");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("select_multiple");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("response");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("copy_of_id");
			copyStuffQuery.append(" FROM ");
			copyStuffQuery.append(TABLE_NAME_TASKS + "_old;");
			db.execSQL(copyStuffQuery.toString());
			db.execSQL("DROP TABLE " + TABLE_NAME_TASKS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();

		}
		// Rebuilds files from the current statement. Only the 12 columns that existed before
		// revision are filled.
		if (oldVersion < 4) {
			db.beginTransaction();
			db.execSQL("ALTER TABLE " + TABLE_NAME_FILES + " RENAME TO " + TABLE_NAME_FILES + "_old;");

			// Create new table
			db.execSQL(CREATE_TABLE_FILES);
			
			// SELECT * fills the listed columns by position, so the old files table must have
			// exactly these 12 columns in this order. revision stays NULL.
			db.execSQL("INSERT INTO " + TABLE_NAME_FILES + " ( file_id, task_id, item_id, filename, file_description, content_type, timestamp, length, remote_id, filepath, is_local, is_remote ) SELECT * FROM " + TABLE_NAME_FILES + "_old;");
			db.execSQL("DROP TABLE " + TABLE_NAME_FILES + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		if (oldVersion < 5) {
			db.beginTransaction();
			db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " RENAME TO " + TABLE_NAME_ITEMS + "_old;");

			// Create new table
			db.execSQL(CREATE_TABLE_ITEMS);
			
			// SELECT * fills the 17 listed columns by position, so the items table as it stood
			// before this step must have exactly these 17 columns in this order; a different
			// column count makes the INSERT fail. Earlier steps do not touch items, so it is still
			// the table the old version created. type and every column after it stay NULL.
			db.execSQL("INSERT INTO " + TABLE_NAME_ITEMS + " ( item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time) SELECT * FROM " + TABLE_NAME_ITEMS + "_old;");
			db.execSQL("DROP TABLE " + TABLE_NAME_ITEMS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		if (oldVersion < 6) {
			db.beginTransaction();
			db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " RENAME TO " + TABLE_NAME_ITEMS + "_old;");

			// Create new table
			db.execSQL(CREATE_TABLE_ITEMS);
			
			// The 18 listed columns are read by name, as the previous step may already have left
			// the full items table; status onward stays NULL.
			db.execSQL("INSERT INTO " + TABLE_NAME_ITEMS + " ( item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type) SELECT item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type FROM " + TABLE_NAME_ITEMS + "_old;");
			db.execSQL("DROP TABLE " + TABLE_NAME_ITEMS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		// No step is keyed to version 7, so a database at version 6 or 7 runs only this items
		// rebuild here.
		if (oldVersion < 8) {
			db.beginTransaction();
			db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " RENAME TO " + TABLE_NAME_ITEMS + "_old;");

			// Create new table
			db.execSQL(CREATE_TABLE_ITEMS);
			
			// The 20 listed columns are read by name; order_number onward stays NULL.
			db.execSQL("INSERT INTO " + TABLE_NAME_ITEMS + " ( item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason) SELECT item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason FROM " + TABLE_NAME_ITEMS + "_old;");
			db.execSQL("DROP TABLE " + TABLE_NAME_ITEMS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		// Rebuilds tasks again, this time copying task_name and task_description each into its own
		// column, 15 columns in all. order_number and input_type stay NULL.
		if (oldVersion < 9) {
			db.beginTransaction();
			StringBuilder renameTableQuery = new StringBuilder();
			renameTableQuery.append("ALTER TABLE ");
			renameTableQuery.append(TABLE_NAME_TASKS);
			renameTableQuery.append(" RENAME TO ");
			renameTableQuery.append(TABLE_NAME_TASKS + "_old;");
			db.execSQL(renameTableQuery.toString());

			// Create new table
			db.execSQL(CREATE_TABLE_TASKS);
			
			StringBuilder copyStuffQuery = new StringBuilder();
			copyStuffQuery.append("INSERT INTO ");
			copyStuffQuery.append(TABLE_NAME_TASKS);
			copyStuffQuery.append(" ( ");
			copyStuffQuery.append("task_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("last_modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_name");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_description");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("required");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_on");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_by");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_comment");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("state");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("edited");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("select_multiple");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("response");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("copy_of_id");
			copyStuffQuery.append(" ) SELECT ");
			copyStuffQuery.append("task_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("last_modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_name");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_description");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("required");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_on");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_by");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_comment");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("state");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("edited");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("select_multiple");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("response");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("copy_of_id");
			copyStuffQuery.append(" FROM ");
			copyStuffQuery.append(TABLE_NAME_TASKS + "_old;");
			db.execSQL(copyStuffQuery.toString());
			db.execSQL("DROP TABLE " + TABLE_NAME_TASKS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();

		}
		// Same tasks rebuild as the previous step, with order_number now copied as well, 16
		// columns by name. input_type stays NULL.
		if (oldVersion < 10) {
			db.beginTransaction();
			StringBuilder renameTableQuery = new StringBuilder();
			renameTableQuery.append("ALTER TABLE ");
			renameTableQuery.append(TABLE_NAME_TASKS);
			renameTableQuery.append(" RENAME TO ");
			renameTableQuery.append(TABLE_NAME_TASKS + "_old;");
			db.execSQL(renameTableQuery.toString());

			// Create new table
			db.execSQL(CREATE_TABLE_TASKS);
			
			StringBuilder copyStuffQuery = new StringBuilder();
			copyStuffQuery.append("INSERT INTO ");
			copyStuffQuery.append(TABLE_NAME_TASKS);
			copyStuffQuery.append(" ( ");
			copyStuffQuery.append("task_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("last_modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_name");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_description");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("required");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_on");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_by");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_comment");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("state");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("edited");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("select_multiple");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("response");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("copy_of_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("order_number");
			copyStuffQuery.append(" ) SELECT ");
			copyStuffQuery.append("task_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("last_modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_name");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_description");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("required");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_on");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("completed_by");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_comment");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("state");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("edited");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("select_multiple");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("response");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("copy_of_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("order_number");
			copyStuffQuery.append(" FROM ");
			copyStuffQuery.append(TABLE_NAME_TASKS + "_old;");
			db.execSQL(copyStuffQuery.toString());
			db.execSQL("DROP TABLE " + TABLE_NAME_TASKS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();

		}
		// Plain CREATE TABLE without IF NOT EXISTS, so the cancellation reasons table must not
		// exist yet at this version.
		if (oldVersion < 11) {
			db.execSQL(CREATE_TABLE_CANCELLATION_REASONS);
		}
		// Rebuilds files copying the 12 named columns; revision stays NULL. Rows are copied by
		// name, so the column order of the old table does not matter, but rows that repeat the
		// four-column unique key make the INSERT throw.
		if (oldVersion < 12) {
			db.beginTransaction();
			StringBuilder renameTableQuery = new StringBuilder();
			renameTableQuery.append("ALTER TABLE ");
			renameTableQuery.append(TABLE_NAME_FILES);
			renameTableQuery.append(" RENAME TO ");
			renameTableQuery.append(TABLE_NAME_FILES + "_old;");
			db.execSQL(renameTableQuery.toString());

			// Create new table
			db.execSQL(CREATE_TABLE_FILES);
			
			StringBuilder copyStuffQuery = new StringBuilder();
			copyStuffQuery.append("INSERT INTO ");
			copyStuffQuery.append(TABLE_NAME_FILES);
			copyStuffQuery.append(" ( ");
			copyStuffQuery.append("file_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("filename");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("file_description");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("content_type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("timestamp");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("length");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("remote_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("filepath");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("is_local");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("is_remote");
			copyStuffQuery.append(" ) SELECT ");
			copyStuffQuery.append("file_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("task_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("filename");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("file_description");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("content_type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("timestamp");	
			copyStuffQuery.append(", ");
			copyStuffQuery.append("length");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("remote_id");	
			copyStuffQuery.append(", ");
			copyStuffQuery.append("filepath");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("is_local");	
			copyStuffQuery.append(", ");
			copyStuffQuery.append("is_remote");
			copyStuffQuery.append(" FROM ");
			copyStuffQuery.append(TABLE_NAME_FILES + "_old;");
			db.execSQL(copyStuffQuery.toString());
			db.execSQL("DROP TABLE " + TABLE_NAME_FILES + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();

		}

		// Creates the tickets table. Databases below 14 also run the next step, which drops it
		// again at once.
		if (oldVersion < 13) {
			db.execSQL(CREATE_TABLE_TICKETS);

		}
		if (oldVersion < 14) {
			db.beginTransaction();
			// Ticket rows present at this point are discarded, not copied; the table is created
			// again empty.
			db.execSQL("DROP TABLE " + TABLE_NAME_TICKETS);
			db.execSQL(CREATE_TABLE_TICKETS);
			db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " RENAME TO " + TABLE_NAME_ITEMS + "_old;");

			// Create new table
			db.execSQL(CREATE_TABLE_ITEMS);
			
			// The 21 columns up to order_number are read by name; created onward stays NULL.
			db.execSQL("INSERT INTO " + TABLE_NAME_ITEMS + " ( item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason, order_number ) SELECT item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason, order_number FROM " + TABLE_NAME_ITEMS + "_old;");
			db.execSQL("DROP TABLE " + TABLE_NAME_ITEMS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		// No step is keyed to version 15, so versions 14 and 15 both start here. Like the other
		// table creations, this expects no bookmarks table to exist yet.
		if (oldVersion < 16) {
			db.execSQL(CREATE_TABLE_BOOKMARKS);
		}
		
		// Rebuilds bookmarks copying 6 columns by name, so arena_id stays NULL for every bookmark
		// that existed before this step.
		if (oldVersion < 17) {
			db.beginTransaction();
			StringBuilder renameTableQuery = new StringBuilder();
			renameTableQuery.append("ALTER TABLE ");
			renameTableQuery.append(TABLE_NAME_BOOKMARKS);
			renameTableQuery.append(" RENAME TO ");
			renameTableQuery.append(TABLE_NAME_BOOKMARKS + "_old;");
			db.execSQL(renameTableQuery.toString());

			// Create new table
			db.execSQL(CREATE_TABLE_BOOKMARKS);
			
			StringBuilder copyStuffQuery = new StringBuilder();
			copyStuffQuery.append("INSERT INTO ");
			copyStuffQuery.append(TABLE_NAME_BOOKMARKS);
			copyStuffQuery.append(" ( ");
			copyStuffQuery.append("bookmark_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("worker_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("owner_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("owner_type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("intent");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("title");
			copyStuffQuery.append(" ) SELECT ");
			copyStuffQuery.append("bookmark_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("worker_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("owner_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("owner_type");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("intent");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("title");
			copyStuffQuery.append(" FROM ");
			copyStuffQuery.append(TABLE_NAME_BOOKMARKS + "_old;");
			db.execSQL(copyStuffQuery.toString());
			db.execSQL("DROP TABLE " + TABLE_NAME_BOOKMARKS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();

		}
		
		// Rebuilds tickets copying the 13 columns up to arena_id by name. start_time,
		// startdateRequirement and new stay NULL.
		if (oldVersion < 20) {
			db.beginTransaction();
			StringBuilder renameTableQuery = new StringBuilder();
			renameTableQuery.append("ALTER TABLE ");
			renameTableQuery.append(TABLE_NAME_TICKETS);
			renameTableQuery.append(" RENAME TO ");
			renameTableQuery.append(TABLE_NAME_TICKETS + "_old;");
			db.execSQL(renameTableQuery.toString());

			// Create new table
			db.execSQL(CREATE_TABLE_TICKETS);

			
			StringBuilder copyStuffQuery = new StringBuilder();
			copyStuffQuery.append("INSERT INTO ");
			copyStuffQuery.append(TABLE_NAME_TICKETS);
			copyStuffQuery.append(" ( ");
			copyStuffQuery.append("ticket_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("creator_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("assignee_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("assignee_group_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("created");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("deadline");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("title");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("content");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("status");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("priority");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("arena_id");
			copyStuffQuery.append(" ) SELECT ");
			copyStuffQuery.append("ticket_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("creator_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("assignee_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("assignee_group_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("created");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("deadline");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("title");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("content");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("status");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("priority");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("arena_id");
			copyStuffQuery.append(" FROM ");
			copyStuffQuery.append(TABLE_NAME_TICKETS + "_old;");
			db.execSQL(copyStuffQuery.toString());
			db.execSQL("DROP TABLE " + TABLE_NAME_TICKETS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();		
		}
		// Rebuilds both items and tickets inside one transaction, so the two tables are committed
		// together.
		if (oldVersion < 21) {
			db.beginTransaction();
			db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " RENAME TO " + TABLE_NAME_ITEMS + "_old;");

			// Create new table
			db.execSQL(CREATE_TABLE_ITEMS);
			
			// The 21 listed columns are read by name. created, new, parent_task_id, for_values
			// and custom_status stay NULL.
			db.execSQL("INSERT INTO " + TABLE_NAME_ITEMS + " ( item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason, order_number ) SELECT item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason, order_number FROM " + TABLE_NAME_ITEMS + "_old;");
			db.execSQL("DROP TABLE " + TABLE_NAME_ITEMS + "_old");
			
			
			
			StringBuilder renameTableQuery = new StringBuilder();
			renameTableQuery.append("ALTER TABLE ");
			renameTableQuery.append(TABLE_NAME_TICKETS);
			renameTableQuery.append(" RENAME TO ");
			renameTableQuery.append(TABLE_NAME_TICKETS + "_old;");
			db.execSQL(renameTableQuery.toString());

			// Create new table
			db.execSQL(CREATE_TABLE_TICKETS);

			
			// SELECT * fills the 16 listed ticket columns by position, so tickets_old must have
			// exactly these 16 columns in this order. After the previous step the table comes from
			// the current CREATE statement, which has exactly these columns in this order, so they
			// line up one to one.
			StringBuilder copyStuffQuery = new StringBuilder();
			copyStuffQuery.append("INSERT INTO ");
			copyStuffQuery.append(TABLE_NAME_TICKETS);
			copyStuffQuery.append(" ( ");
			copyStuffQuery.append("ticket_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("creator_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("assignee_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("assignee_group_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("created");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("modified");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("deadline");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("title");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("content");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("item_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("status");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("priority");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("arena_id");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("start_time");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("startdateRequirement");
			copyStuffQuery.append(", ");
			copyStuffQuery.append("new");
			copyStuffQuery.append(" ) SELECT * FROM ");
			copyStuffQuery.append(TABLE_NAME_TICKETS + "_old;");
			db.execSQL(copyStuffQuery.toString());
			db.execSQL("DROP TABLE " + TABLE_NAME_TICKETS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		// Copies the 23 item columns up to new by name. parent_task_id, for_values and
		// custom_status stay NULL.
		if (oldVersion < 22) {
			db.beginTransaction();
			db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " RENAME TO " + TABLE_NAME_ITEMS + "_old;");

			// Create new table
			db.execSQL(CREATE_TABLE_ITEMS);
			
			db.execSQL("INSERT INTO " + TABLE_NAME_ITEMS + " ( item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason, order_number, created, new ) SELECT item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason, order_number, created, new FROM " + TABLE_NAME_ITEMS + "_old;");
			db.execSQL("DROP TABLE " + TABLE_NAME_ITEMS + "_old");
			// Creates the quotes table inside the same transaction as the items rebuild, so either
			// both are committed or neither is.
			db.execSQL(CREATE_TABLE_QUOTES);
			db.setTransactionSuccessful();
			db.endTransaction();
			

		}
		// Repeats the previous items copy over the same 23 named columns, leaving the same three
		// columns NULL.
		if (oldVersion < 23) {
			db.beginTransaction();
			db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " RENAME TO " + TABLE_NAME_ITEMS + "_old;");

			// Create new table
			db.execSQL(CREATE_TABLE_ITEMS);
			db.execSQL("INSERT INTO " + TABLE_NAME_ITEMS + " ( item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason, order_number, created, new ) SELECT item_id, parent_item_id, item_name, item_description, planned_start,planned_end,real_start,real_end, planned_qty,real_qty,unit,copyable,comment,arena_id,user_id,copy_of_id,copy_time, type, status, cancellation_reason, order_number, created, new FROM " + TABLE_NAME_ITEMS + "_old;");
			db.execSQL("DROP TABLE " + TABLE_NAME_ITEMS + "_old");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		// Items are recreated empty rather than migrated
		if (oldVersion < 28) {
			// This runs for every database older than 28. It also discards the item rows that
			// earlier steps in the same upgrade copied across, so items always ends empty, with
			// the current columns.
			db.beginTransaction();
			db.execSQL("DROP TABLE "+TABLE_NAME_ITEMS);
			db.execSQL(CREATE_TABLE_ITEMS);
			// Custom statuses first appear at this version. The plain CREATE TABLE expects no such
			// table to exist yet.
			db.execSQL(CREATE_TABLE_CUSTOM_STATUSES);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
	}
	
}
