package eu.valtavik.mdo.misc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.DashboardActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

public class Utils {

    /** Server date strings are Finnish local time in this form, e.g. "2024-05-31 16:00:00". */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SERVER_TIME_ZONE = "Europe/Helsinki";

    /** Notifications of AttachmentDownloaderThread and UploaderThread use ids 0 and 1. */
    private static final int NOTIFICATION_ID = 2;

    private static final String ANALYZER_PACKAGE_NAME = "eu.valtavik.networkanalyzer";

    /**
     * Parses a server date string into Unix seconds. A string that does not parse gives 0, no
     * time.
     */
    public static long finnishTimeStringToUnixTime(String timeString) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(SERVER_TIME_ZONE));
        try {
            return format.parse(timeString).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Unix seconds as an ISO 8601 UTC string, e.g. 0 gives "1970-01-01T00:00:00Z".
     */
    public static String unixTimeToIso8601String(long unixTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(unixTime * 1000));
    }

    /**
     * Unix seconds as the user's date and time format. 0 (or less) means no time and gives "".
     */
    public static String unixTimeToLocalizedString(Context context, long unixTime) {
        if (unixTime <= 0)
            return "";
        Date date = new Date(unixTime * 1000);
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Seconds as hours, minutes and seconds, e.g. 3725 gives "1:02:05".
     */
    public static String secondsToDuration(long seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60,
                seconds % 60);
    }

    public static String getVersionString(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean analyzerIsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ANALYZER_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The first geocoder match for the address, or null when there is none or the lookup fails.
     */
    public static LatLng addressToCoordinates(Context context, String address) {
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocationName(address, 1);
            if (addresses != null && addresses.size() > 0)
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file path of a file or media store Uri; "" when it cannot be resolved.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if ("file".equals(contentUri.getScheme()))
            return contentUri.getPath();

        String path = "";
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            cursor.close();
        }
        return path;
    }

    /**
     * Like getRealPathFromURI, and also resolves the external storage documents that a file
     * picker returns ("primary:Download/a.pdf").
     */
    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            return Environment.getExternalStorageDirectory() + "/" + split[1];
        }
        return getRealPathFromURI(context, uri);
    }

    /** Bookmarks store their intents as these strings. */
    public static String intentToUriString(Intent intent) {
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public static Intent uriStringToIntent(String uriString) {
        try {
            return Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readTextFromFile(File file) throws FileNotFoundException {
        Scanner scanner = new Scanner(file, "UTF-8");
        String text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }

    /**
     * Writes the note into file and stores it as a new local text attachment of the item, with
     * the title as its description. The returned attachment carries its files row id.
     */
    public static Attachment writeNewNoteToFile(Context context, Item item, File file,
                                                String title, String message) {
        writeTextToFile(file, message);

        Attachment att = new Attachment(0, item.getItemId(), 0, file);
        att.setIsLocal(true);
        att.isRemote_m = false;
        att.timestamp_m = System.currentTimeMillis();
        att.setDescription(title);
        att.setContentType("text/plain");

        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        att.fileId_m = MdoDatabaseQueryHelper.writeAttachment(att, db,
                SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
        dbHelper.close();

        return att;
    }

    /**
     * Overwrites the attachment's file with the message and updates its length. The caller
     * writes the attachment row.
     */
    public static void writeTextAttachmentToFile(Context context, Item item,
                                                 Attachment attachment, String message) {
        File file = new CacheManager(context).getFile(attachment.getFileName());
        writeTextToFile(file, message);
        attachment.length_m = file.length();
    }

    private static void writeTextToFile(File file, String text) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a notification that opens the dashboard.
     */
    public static void notify(Context context, String title, String message) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, DashboardActivity.class), 0);
        Notification notification = new Notification.Builder(context)
            .setContentIntent(contentIntent)
            .setTicker(message)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setAutoCancel(true)
            .getNotification();

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
