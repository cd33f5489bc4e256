/*
 * Runs a location-name search off the UI thread and shows one page of results in a
 * LocationMiniListFragment and the activity's page-count bar. onPreExecute reads the auth key and
 * backend URL, clears the list and disables paging. doInBackground passes the query, limit and
 * page strings to ServerQueryHelper and records any failure as an error code. onPostExecute then
 * shows either an error in the page-count label or the results, re-enabling the paging buttons
 * that apply. attach and detach swap or clear the activity, and activity updates are skipped while
 * it is null.
 */
package eu.valtavik.mdo.network;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.SiteSearchResult;
import eu.valtavik.mdo.ui.fragment.LocationMiniListFragment;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SiteSearchTask extends AsyncTask<String, Void, SiteSearchResult>
{

    /**
     * Error codes kept in errorCode; only ERROR_TIMEOUT, ERROR_NO_CONNECTIVITY and ERROR_SERVER
     * put a message in the page-count label.
     */
    static final int ERROR_UNSUPPORTED_ENCODING = 1;

    static final int ERROR_TIMEOUT = 2;

    // No network connectivity.
    static final int ERROR_NO_CONNECTIVITY = 3;

    // Server error reply or a reply that is not the expected JSON.
    static final int ERROR_SERVER = 4;

    /**
     * Set by the constructor and attach, cleared by detach; onPreExecute needs it non-null, while
     * onPostExecute checks it.
     */
    Activity activity_m;
    LocationMiniListFragment frag_m;

    boolean finished_m;
    /**
     * Stays 0 unless doInBackground catches a failure; 0 matches no error constant, so
     * onPostExecute takes its default, success branch.
     */
    int errorCode;

    String backendUrl;
    String authKey;
    String query;

    Context appContext;

    /**
     * Zero-based page index; stays 0 unless a third parameter is given, and drives the page label
     * and paging buttons.
     */
    int page;
    int limit;

    public void attach (Activity activity)
    {
        activity_m = activity;
    }

    public void detach ()
    {
        activity_m = null;
    }

    public SiteSearchTask(Activity activity, LocationMiniListFragment frag)
    {
        activity_m = activity;
        frag_m = frag;
    }


    protected void onPreExecute()
    {
        TextView pageCountLabel = (TextView) activity_m.findViewById(R.id.pagecountLabel);

        pageCountLabel.setText("Searching...");

        // Get the auth key.
        appContext = activity_m.getApplicationContext();
        // Read here on the UI thread so doInBackground only needs the stored strings and the
        // application context.
        AuthenticationManager auth = new AuthenticationManager(appContext);
        authKey = auth.getAuthKey();
        backendUrl = auth.getBackendUrl();

        // Clear the fragment's list
        frag_m.updateList(new ArrayList<Location>());

        // Disable the pagination buttons.
        Button prevButton = (Button) activity_m.findViewById(R.id.prevPageButton);
        prevButton.setEnabled(false);
        Button nextButton = (Button) activity_m.findViewById(R.id.nextPageButton);
        nextButton.setEnabled(false);
    }


    protected SiteSearchResult doInBackground(String... params)
    {
        SiteSearchResult locations = null;
        ServerQueryHelper sqh = new ServerQueryHelper(appContext);

        try {

            // Parameters are the query, then an optional limit, then an optional page, all as
            // strings; with only a limit the page "0" is sent, and more than three leaves the
            // result null.
            query = params[0];
            if (params.length == 1 ) {
                locations =  sqh.searchLocationNamesPost(authKey, backendUrl, query);
            } else if (params.length == 2) {
                limit = Integer.parseInt(params[1]);
                locations =  sqh.searchLocationNamesPost(authKey, backendUrl, query, params[1], "0");
            } else if (params.length == 3) {
                page = Integer.parseInt(params[2]);
                locations =  sqh.searchLocationNamesPost(authKey, backendUrl, query, params[1], params[2]);
            }

        } catch (ServerQueryHelper.NoNetworkConnectionException e) {
            e.printStackTrace();
            errorCode = ERROR_NO_CONNECTIVITY;
        } catch (ServerQueryHelper.ServerErrorException e) {
            e.printStackTrace();
            errorCode = ERROR_SERVER;
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = ERROR_SERVER;
        } catch (IOException e) {
            e.printStackTrace();
            // A socket timeout is reported on its own; every other I/O failure counts as a server
            // error.
            errorCode = e instanceof SocketTimeoutException ? ERROR_TIMEOUT : ERROR_SERVER;
        }
        return locations;
    }


    protected void onPostExecute(SiteSearchResult result)
    {
        finished_m = true;

        // An error is shown in place of the page count.
        switch (errorCode) {
            case ERROR_UNSUPPORTED_ENCODING:
                break;
            case ERROR_TIMEOUT:
                if (activity_m != null) ((TextView) activity_m.findViewById(R.id.pagecountLabel)).setText(R.string.connection_timeout_message);
                break;
            case ERROR_NO_CONNECTIVITY:
                if (activity_m != null) ((TextView) activity_m.findViewById(R.id.pagecountLabel)).setText(R.string.no_network_connection);
                break;
            case ERROR_SERVER:
                if (activity_m != null) ((TextView) activity_m.findViewById(R.id.pagecountLabel)).setText(R.string.downloading_failed);
                break;
            default:

                // Update activity
                if (activity_m != null && result != null) {

                    List<Location> locations = result.getLocations();

                    // An empty page sets the fragment's empty text to the no-results message with
                    // the query in quotes; otherwise the action bar title names the query.
                    if (locations.size() == 0) {
                        frag_m.setEmptyText(appContext.getString(R.string.no_results) + " \"" + query + "\"");
                    } else {
                        activity_m.getActionBar().setTitle(appContext.getString(R.string.results_for) + " \"" + query + "\"");
                    }
                    frag_m.updateList(locations);

                    // Display how many pages exist
                    TextView pageCountLabel = (TextView) activity_m.findViewById(R.id.pagecountLabel);

                    View pageCountContainer = activity_m.findViewById(R.id.pagecountContainer);
                    pageCountContainer.setVisibility(View.VISIBLE);

                    // Shown 1-based: page 0 of 3 reads "1 / 3" with prev disabled and next
                    // enabled, and page 2 of 3 reads "3 / 3" with next disabled.
                    pageCountLabel.setText(activity_m.getString(R.string.displaying_page) + (page + 1) + " / " + result.pages_m);

                    Button prevButton = (Button) activity_m.findViewById(R.id.prevPageButton);
                    prevButton.setEnabled(page > 0);

                    Button nextButton = (Button) activity_m.findViewById(R.id.nextPageButton);
                    nextButton.setEnabled(page + 1 < result.pages_m);
                }
                break;
        }
    }
}
