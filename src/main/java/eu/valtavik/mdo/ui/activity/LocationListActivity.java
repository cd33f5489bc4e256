/*
 * Shows when locations were last synced and routes its menu to the dashboard, the package list and
 * the map. The label is refreshed in onResume from CacheManager's stored sync timestamp, so it
 * updates each time the activity comes back to the foreground. onCreateDialog builds a blocking
 * wait dialog for the DIALOG_UPDATE_ANALYZER_WAIT id.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.misc.Utils;

public class LocationListActivity extends AuthActivity
{

    /**
     * Dialog id that onCreateDialog turns into the download-wait progress dialog.
     */
    private final int                        DIALOG_UPDATE_ANALYZER_WAIT = 100;

    /**
     * Called when the activity is first created.
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_list_activity);

        

    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Get locations list and data
        CacheManager caMa = new CacheManager(getApplicationContext());
        
        TextView lastSyncTimeLabel = (TextView) this.findViewById(R.id.last_sync_time_label);

        // If the layout has no such label, nothing is shown and no error is raised.
        if(lastSyncTimeLabel != null)
        {
            lastSyncTimeLabel.setText(Utils.unixTimeToLocalizedString(getApplicationContext(), caMa.getSyncTimestamp()));
        }

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_UPDATE_ANALYZER_WAIT:
                // Indeterminate progress dialog with an empty title, kept in dialog_m, which is
                // also what the method returns.
                dialog_m = ProgressDialog.show(this, "", getText(R.string.updateDownloading), true);
                break;

            default:
                super.onCreateDialog(id);
        }

        return dialog_m;
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.location_list_menu, menu);
        
        // Determine login icon state
        if(auth_m == null)
        {
            auth_m = new AuthenticationManager(getApplicationContext());
        }

        checkSyncIconState(menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        
        switch(item.getItemId())
        {
            case android.R.id.home:
                
                // Show dashboard activity
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_package_view:
                
                // Show package list activity
                Intent i = new Intent(getApplicationContext(), PackageListActivity.class);
                startActivity(i);
                // finish() takes this activity off the back stack, so the package list replaces it
                // rather than stacking on top of it.
                finish();
                break;
                
            case R.id.menu_show_map:
                Intent mapIntent = new Intent(this.getApplicationContext(), LocationMap.class);
                startActivity(mapIntent);
                finish();
                break;
                
            default:
                // Items not listed here, home included only above, fall through to the superclass.
                return super.onOptionsItemSelected(item);
        }

        return false;
    }
}
