/*
 * One row of the sync queue, read from a cursor by column index 0 to 7. The query must therefore
 * select id, user, task, item, timestamp, operation, response and copy flag in that order.
 */
package eu.valtavik.mdo.data;

import android.database.Cursor;

public class SyncQueueItem {
	public long id_m;
	public long userId_m;
	public long taskId_m;
	public long itemId_m;
	public long timestamp_m;
	public int operation_m;
	public String response_m;
	public boolean copyResponses_m;

	/**
	 * Each operation is the previous one plus one, giving 0 to 11; inserting a constant in the
	 * middle renumbers every later operation.
	 */
	public static final int OPERATION_COPY = 0;
	public static final int OPERATION_EDIT = OPERATION_COPY + 1;
	public static final int OPERATION_UPDATE_ATTACHMENT = OPERATION_EDIT + 1;
	public static final int OPERATION_PACKAGE_STATUS_CHANGE = OPERATION_UPDATE_ATTACHMENT + 1;
	public static final int OPERATION_ORDER_NUM_CHANGE = OPERATION_PACKAGE_STATUS_CHANGE + 1;
	public static final int OPERATION_RENAME = OPERATION_ORDER_NUM_CHANGE + 1;
	public static final int OPERATION_CREATE_TICKET = OPERATION_RENAME + 1;
	public static final int OPERATION_DELETE = OPERATION_CREATE_TICKET + 1;
	public static final int OPERATION_MARK_FINISHED = OPERATION_DELETE + 1;
	public static final int OPERATION_EDIT_TICKET = OPERATION_MARK_FINISHED + 1;
	public static final int OPERATION_EDIT_QUOTE = OPERATION_EDIT_TICKET + 1;
	public static final int OPERATION_CREATE_QUOTE = OPERATION_EDIT_QUOTE + 1;

	public SyncQueueItem(Cursor cursor){
		id_m = cursor.getLong(0);
		userId_m = cursor.getLong(1);
		taskId_m = cursor.getLong(2);
		itemId_m = cursor.getLong(3);
		timestamp_m = cursor.getLong(4);
		operation_m = cursor.getInt(5);
		response_m = cursor.getString(6);
		// Column 7 is an integer flag: 0 is false, anything else true.
		int copy_int = cursor.getInt(7);
		
		if(copy_int == 0){
			copyResponses_m = false;
		} else {
			copyResponses_m = true;
		}
			
	}
	
}
