/*
 * Turns push messages about a new package or ticket into stored records and a notification. The
 * "message" extra holds JSON with a "type" and an "id"; nothing happens unless stored
 * authentication is valid. A package is downloaded and written with replace-on-conflict under a
 * prefixed id, a ticket is downloaded only if not yet stored and written with ignore-on-conflict,
 * and in both cases a site missing from the database is fetched and written first in the same
 * transaction. Running counts of new tickets and packages kept in shared preferences grow with
 * each saved download and make up the notification text.
 */
package eu.valtavik.mdo.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.Ticket;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.network.ServerQueryHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MdoGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(final String from, final Bundle data) {
        Log.i("GCM", "GCM Message from " + from + ": " + data.toString());

        String message = data.getString("message");

        try {
            // A body that is not JSON, or lacks a "type" or "id", raises JSONException and skips
            // to the base call with no notification.
            JSONObject gcmMessageJson = new JSONObject(message);
            String typeString = gcmMessageJson.getString("type");
            long id = gcmMessageJson.getLong("id");

            Context context = getApplicationContext();
            AuthenticationManager authManager = new AuthenticationManager(context);

            // Without valid authentication the message is dropped: no download, count change or
            // notification.
            if (authManager.isAuthValid()) {

                String authKey = authManager.getAuthKey();
                String backendUrl = authManager.getBackendUrl();

                ServerQueryHelper serverQueryHelper = new ServerQueryHelper(context);

                MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context);
                // The writable database is opened once here and shared by every read and write
                // below until close.
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Both counts accumulate across messages: read here, increased after a successful
                // save, and written back before notifying.
                int newTicketCount = prefs.getInt("dfhdllnlkhjv", 0);
                int newPackageCount = prefs.getInt("qeirnkbgkl", 0);

                // A type other than "package" or "ticket" downloads nothing, yet the counts are
                // rewritten and a notification is still posted.
                if (typeString.equals("package")) {
                    Log.i("GCM", "Received package " + id + " - Trying to download...");

                    try {
                        Item newPackage = serverQueryHelper.getPackage(authKey, backendUrl, id);
                        newPackage.isNew_m = true;
                        newPackage.type_m = Item.Type.PACKAGE;

                        // Package ids are stored with a "100" prefix.
                        String pseudoId = "100" + String.valueOf(id);
                        // For id 42 the string is "10042" and the stored id 10042; ids of 17 or
                        // more digits push the string past the long range and parseLong throws
                        // NumberFormatException.
                        long bastardizedPackageId = Long.parseLong(pseudoId);
                        newPackage.setItemId(bastardizedPackageId);

                        Log.i("GCM", "Paackage downloaded.");

                        // Download the site if we don't have it.
                        Location packageSite = MdoDatabaseQueryHelper.readLocation(newPackage.arenaId_m,
                                authManager.getWorkerId(), db);

                        // The site lookup runs before the transaction; from here the site and item
                        // writes commit together, and if anything throws first, the open
                        // transaction is ended unmarked after the branches, so neither write is
                        // kept.
                        db.beginTransaction();
                        if (packageSite == null) {
                            Log.i("GCM", "Package site not in db. Downloading...");
                            packageSite = serverQueryHelper.getLocation(authKey, backendUrl, newPackage.arenaId_m);
                            Log.i("GCM", "Package site downloaded. Writing in database...");
                            // Ignore-on-conflict leaves any site row already present untouched.
                            MdoDatabaseQueryHelper.writeLocation(packageSite, authManager.getWorkerId(), db, SQLiteDatabase.CONFLICT_IGNORE);
                            Log.i("GCM", "Package site saved.");
                        } else {
                            Log.i("GCM", "Package site already in db.");
                        }

                        MdoDatabaseQueryHelper.writeItem(newPackage, authManager.getWorkerId(), db,
                                SQLiteDatabase.CONFLICT_REPLACE, false);
                        db.setTransactionSuccessful();
                        db.endTransaction();

                        Log.i("GCM", "Package saved.");
                        // The count rises only after the whole save succeeded; each caught
                        // exception below is printed and leaves it unchanged.
                        newPackageCount++;
                    } catch (ServerQueryHelper.NoNetworkConnectionException e) {
                        e.printStackTrace();
                    } catch (ServerQueryHelper.ServerErrorException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ServerQueryHelper.AuthenticationFailedException e) {
                        e.printStackTrace();
                    } catch (ServerQueryHelper.GenericErrorException e) {
                        e.printStackTrace();
                    }

                } else if (typeString.equals("ticket")) {
                    Log.i("GCM", "Received ticket " + id + " - Trying to download data...");

                    /* Query the database for the same ticket ID.
                     * Don't write anything if it already exists. */
                    if (MdoDatabaseQueryHelper.readTicket(id, db) != null) {
                        Log.i("GCM", "Ticket already exists, not writing to database.");
                        // Returning here skips the count update, the notification and the base
                        // onMessageReceived call, so the helper is closed first.
                        dbHelper.close();
                        return;
                    }

                    try {
                        Ticket newTicket = serverQueryHelper.getTicket(authKey, backendUrl, id);
                        // getTicket gives null when the reply holds no ticket, e.g. an error status.
                        if (newTicket == null)
                            throw new ServerQueryHelper.GenericErrorException("No ticket " + id + " in the reply");
                        Log.i("GCM", "Ticket downloaded.");
                        // Ticket ids are kept as received; only package ids get the "100" prefix.
                        newTicket.isNew_m = true;

                        // Also download the site if we don't have it.
                        Location ticketSite = MdoDatabaseQueryHelper.readLocation(newTicket.arenaId_m,
                                authManager.getWorkerId(), db);

                        db.beginTransaction();
                        if (ticketSite == null) {
                            Log.i("GCM", "Ticket site not in db. Downloading...");
                            ticketSite = serverQueryHelper.getLocation(authKey, backendUrl, newTicket.arenaId_m);
                            Log.i("GCM", "Ticket site downloaded. Writing in database...");
                            MdoDatabaseQueryHelper.writeLocation(ticketSite, authManager.getWorkerId(), db, SQLiteDatabase.CONFLICT_IGNORE);
                            Log.i("GCM", "Ticket site saved.");
                        } else {
                            Log.i("GCM", "Ticket site already in db.");
                        }

                        Log.d("GCM", "Writing ticket: " + newTicket.getTitle());
                        Log.d("GCM", "Ticket site: " + ticketSite.getSiteName());
                        Log.d("GCM", "Ticket assignee: " + newTicket.assignee_m);

                        // Ignore-on-conflict means an existing row for the ticket is kept instead
                        // of replaced.
                        MdoDatabaseQueryHelper.writeTicket(newTicket, db, SQLiteDatabase.CONFLICT_IGNORE);
                        // Unlike the package branch, the transaction is not ended here; the check
                        // after the branches ends it and, since it is marked successful, commits
                        // the site and ticket.
                        db.setTransactionSuccessful();

                        Log.i("GCM", "Ticket saved.");
                        newTicketCount++;
                    } catch (ServerQueryHelper.AuthenticationFailedException e) {
                        Log.i("GCM", "Ticket download failed.");
                        e.printStackTrace();
                    } catch (ServerQueryHelper.ServerErrorException e) {
                        Log.i("GCM", "Ticket download failed.");
                        e.printStackTrace();
                    } catch (ServerQueryHelper.NoNetworkConnectionException e) {
                        Log.i("GCM", "Ticket download failed.");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.i("GCM", "Ticket download failed.");
                        e.printStackTrace();
                    } catch (SQLiteConstraintException e) {
                        // A constraint violation from a write is logged without a trace and the
                        // count stays unchanged.
                        Log.i("GCM", "Ticket download failed. SQL constaint.");
                    } catch (ServerQueryHelper.GenericErrorException e) {
                        e.printStackTrace();
                    }
                }

                // Make sure that transactions are always closed.
                if (db.inTransaction()) {
                    // Ending a transaction that was never marked successful rolls back its writes.
                    db.endTransaction();
                }

                dbHelper.close();

                // The counts are stored even when this message added nothing.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("dfhdllnlkhjv", newTicketCount);
                prefsEditor.putInt("qeirnkbgkl", newPackageCount);

                // Build the notification message from the new ticket/package counts.
                StringBuilder messageBuilder = new StringBuilder(getString(R.string.received));
                // With 2 tickets and 1 package the text is received + "2" + new_tickets + and +
                // new_package + "."; with both at 0 it is just received + ".", and it is still
                // posted.
                if (newTicketCount > 0) {
                    if (newTicketCount > 1) {
                        messageBuilder.append(newTicketCount);
                        messageBuilder.append(getString(R.string.new_tickets));
                    } else {
                        messageBuilder.append(getString(R.string.new_ticket));
                    }
                    if (newPackageCount > 0) {
                        messageBuilder.append(getString(R.string.and));
                    }
                }
                if (newPackageCount > 0) {
                    if (newPackageCount > 1) {
                        messageBuilder.append(newPackageCount);
                        messageBuilder.append(getString(R.string.new_packages));
                    } else {
                        messageBuilder.append(getString(R.string.new_package));
                    }
                }
                messageBuilder.append('.');
                // commit writes synchronously, so the counts are saved before the notification
                // goes out.
                prefsEditor.commit();
                final String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
                // The app's own label becomes the notification title.
                Utils.notify(getApplicationContext(), appName, messageBuilder.toString());
            }

        } catch (JSONException e) {
            Log.i("GCM", "Message parsing failed.");
            e.printStackTrace();
        }

        super.onMessageReceived(from, data);
    }
}
