package eu.valtavik.mdo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.AuthActivity;
import eu.valtavik.mdo.ui.activity.DashboardActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does: start screens, type, click, wait for its background work. */
public final class AppDriver {
    private AppDriver() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds; background tasks run on their own threads meanwhile. */
    public static void idleUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The next activity started from the application context (as AuthenticationTask does), or null. */
    public static Intent nextStartedFromApp() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * From the launcher: types the login into the dialog, answers the permission request as a
     * user who grants it, waits for the login and the first sync, and returns the dashboard that
     * the end of the first sync starts again (the one before it is finished by then).
     */
    public static DashboardActivity login(String user, String password, String company) {
        DashboardActivity activity = start(DashboardActivity.class, new Intent(app(), DashboardActivity.class));
        typeLogin(activity, user, password, company);
        start(DashboardActivity.class, awaitRestart());
        idleUntil("first sync", () -> new CacheManager(app()).getSyncTimestamp() > 1000);
        return start(DashboardActivity.class, awaitRestart());
    }

    public static void typeLogin(AuthActivity activity, String user, String password, String company) {
        fillLogin(activity, user, password, company);
        grantAsked(activity);
    }

    /** Types into the login dialog and taps Log in; returns the dialog's view. */
    public static View fillLogin(AuthActivity activity, String user, String password, String company) {
        DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("login");
        assertNotNull("login dialog", login);
        View root = login.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.usernameTextBox)).setText(user);
        ((EditText) root.findViewById(R.id.passwordTextBox)).setText(password);
        ((EditText) root.findViewById(R.id.companyTextBox)).setText(company);
        root.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /** Says yes to the permission rationale, if shown, and grants what the activity then asks for. */
    public static void grantAsked(Activity activity) {
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        if (rationale == null || !rationale.isShowing()) return;
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertNotNull("permission request", request);
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Waits for the login task, which finishes the activity and starts it again. */
    public static Intent awaitRestart() {
        Intent[] next = new Intent[1];
        idleUntil("login result", () -> (next[0] = nextStartedFromApp()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /**
     * A change not sent yet: renames a task as the task card's Rename does (the task in the
     * database and sync queue entry 5 for the logged-in worker).
     */
    public static void queueTaskRename(long taskId, String name) {
        MdoDatabaseHelper helper = MdoDatabaseHelper.getInstance(app());
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            Task task = MdoDatabaseQueryHelper.readTask(taskId, db);
            task.setName(name);
            task.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(taskId, db));
            task.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(taskId, db, false));
            MdoDatabaseQueryHelper.writeTask(task, db, SQLiteDatabase.CONFLICT_REPLACE);
            MdoDatabaseQueryHelper.writeToSyncQueue(new AuthenticationManager(app()).getWorkerId(),
                    taskId, 0L, 5, null, false, db);
        } finally {
            helper.close();
        }
    }

    /** What a query of the app's database gives: one array per row, each column as a string. */
    public static List<String[]> rows(String sql) {
        MdoDatabaseHelper helper = MdoDatabaseHelper.getInstance(app());
        try (Cursor c = helper.getWritableDatabase().rawQuery(sql, null)) {
            List<String[]> rows = new ArrayList<>();
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
                rows.add(row);
            }
            return rows;
        } finally {
            helper.close();
        }
    }

    /** The views of a type in a view tree, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Grants the storage and phone permissions the app asks for at login. */
    public static void grantLoginPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Reads the app's database as its own code does: takes the helper's one permit and gives it back. */
    public static <T> T db(java.util.function.Function<SQLiteDatabase, T> read) {
        MdoDatabaseHelper helper = MdoDatabaseHelper.getInstance(app());
        try {
            return read.apply(helper.getReadableDatabase());
        } finally {
            helper.close();
        }
    }

    /**
     * The list of a ListFragment once its rows are read: waits for its adapter and for the
     * AsyncTasks queued so far, then lays the list out so its rows are attached views.
     */
    public static android.widget.ListView shownList(Activity activity, int fragmentId) {
        android.app.ListFragment f = (android.app.ListFragment) activity.getFragmentManager().findFragmentById(fragmentId);
        idleUntil("list rows", () -> f.getListAdapter() != null && !f.getListAdapter().isEmpty());
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        idleUntil("list tasks", done::get);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = f.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Runs steps while the AsyncTasks they start wait in their queue, then lets the queue run the
     * tasks' background parts to the end. Their results wait on the main looper, as while a user acts.
     */
    public static void whileTasksWait(Runnable steps) {
        java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1), done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            steps.run();
        } finally {
            go.countDown();
        }
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            if (!done.await(30, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("timed out waiting for tasks");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    public static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown row of a list that has a text view with this text. */
    public static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            for (android.widget.TextView t : views(list.getChildAt(i), android.widget.TextView.class))
                if (text.contentEquals(t.getText())) return list.getChildAt(i);
        throw new AssertionError("no row with " + text);
    }

    /** The entries of a list dialog as they are shown. */
    public static List<String> dialogLabels(AlertDialog dialog) {
        android.widget.ListView list = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add(((android.widget.TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return labels;
    }
}
