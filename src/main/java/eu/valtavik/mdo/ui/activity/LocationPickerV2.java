/*
 * Lets the user pick one or more points on a map and returns them to the calling activity. A
 * caller may pass a "locations" list of LatLng, preloaded as draggable markers, and a
 * "multiselect" flag; without extras the map centers on the device's last known position and
 * starts in edit mode. In edit mode each map tap adds a marker, replacing the previous one unless
 * multi-marker mode is on. The edit item toggles edit mode and its icon reflects both flags. The
 * confirm item calls returnAndClose, which sends the current marker positions back under "latlong"
 * with RESULT_OK. markers_m is created in onMapReady, so it stays null until the map is ready.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.valtavik.mdo.R;

import java.util.ArrayList;

/**
 * Class for picking a location on a map 
 */
public class LocationPickerV2 extends Activity implements OnMapReadyCallback
{
    // Code for identifying our permission request
    public static final int CODE_PERMISSION_LOCATION = 98988;


    // Instances
    private GoogleMap       map_m;
    /**
     * Markers in the order they were placed; positions are read only at confirm time, so a
     * marker's current position is what gets returned.
     */
    private volatile ArrayList<Marker> markers_m;
    
    // Runtime options
    private volatile boolean inEditMode_m = false;
    /**
     * Set from the "multiselect" extra in onMapReady; Bundle.getBoolean gives false when the key
     * is absent.
     */
    private volatile boolean inMultiMarkerMode_m = false;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Check Google Play Services connectivity
        switch(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this))
        {

        case ConnectionResult.SUCCESS:
            // Draw the layout
            setContentView(R.layout.location_picker_v2);
            break;

        case ConnectionResult.SERVICE_MISSING:
            Toast.makeText(this, "Google Play Services missing", Toast.LENGTH_LONG).show();
            break;
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            Toast.makeText(this, "Google Play Services update required", Toast.LENGTH_LONG).show();
            break;
        case ConnectionResult.SERVICE_DISABLED:
            Toast.makeText(this, "Google Play Services disabled", Toast.LENGTH_LONG).show();
            break;
        case ConnectionResult.SERVICE_INVALID:
            Toast.makeText(this, "Google Play Services invalid", Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
        
        MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        
        // Load the map if location permissions are granted, ask for them otherwise
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // onMapReady runs once the map is available and does all marker and listener setup.
            mapFrag.getMapAsync(this);
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    CODE_PERMISSION_LOCATION);
        }
    }

    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case CODE_PERMISSION_LOCATION:
            
            // Permission granted
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                // Only the first result, fine location, is checked before the map is requested.
                mapFrag.getMapAsync(this);
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.location_picker, menu);
        
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Default true covers the edit and confirm items; anything else is reported as not
        // handled.
        boolean ret = true;
        
        switch(item.getItemId())
        {
            // Edit toggle
            case R.id.menu_edit_location:
                
                // invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which
                // swaps the icon to match the new mode.
                inEditMode_m = !inEditMode_m;
                invalidateOptionsMenu();
                break;
                
            case R.id.menu_confirm_location:
                
                // Finishes only when at least one marker exists; otherwise the picker stays open.
                returnAndClose();
                break;
                
            default:
                ret = false;
                break;

        }
        
        return ret;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem action = menu.findItem(R.id.menu_edit_location);
        // Four icons cover the combinations: active or inactive edit mode, each in single-pin or
        // multi-pin style.
        if(inEditMode_m)
        {
            if(inMultiMarkerMode_m)
            {
                action.setIcon(R.drawable.ic_action_add_pin_active_256);
            }
            else
            {
                action.setIcon(R.drawable.ic_action_location_place_active);
            }
        }
        else
        {
            if(inMultiMarkerMode_m)
            {
                action.setIcon(R.drawable.ic_action_add_pin_inactive_256);
            }
            else
            {
                action.setIcon(R.drawable.ic_action_location_place);
            }
        }

        
        return super.onPrepareOptionsMenu(menu);
    }
    
    private void returnAndClose()
    {
        // At least one marker is required. Otherwise (also before the map is ready) a toast is
        // shown and the picker stays open.
        if(markers_m != null && markers_m.size() > 0)
        {
            Intent result = new Intent();
            Bundle extras = new Bundle();
            ArrayList<LatLng> locations = new ArrayList<LatLng>();

            for(Marker m : markers_m)
            {
                locations.add(m.getPosition());
            }
            
            // The result key "latlong" differs from the input key "locations", so callers read a
            // different key than they write.
            extras.putParcelableArrayList("latlong", locations);
            result.putExtras(extras);
            setResult(RESULT_OK, result);
            finish();
        }
        else
        {
            Toast.makeText(getApplicationContext(), getString(R.string.location_not_set), Toast.LENGTH_SHORT).show();
        }
    }

    
    private Location getMyLocation()
    {
        // Only last-known fixes are used here; no location updates are requested, so the result
        // can be stale or null.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Check last known location
        Location myLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(myLocation == null)
        {
            // Fall back to the best enabled provider
            Criteria criteria = new Criteria();
            // Coarse accuracy lets getBestProvider pick a less precise provider, and passing true
            // limits it to enabled providers.
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String provider = lm.getBestProvider(criteria, true);
            if(provider != null)
            {
                myLocation = lm.getLastKnownLocation(provider);
            }
            
        }
        // Null when neither GPS nor the fallback provider has a last-known fix.
        return myLocation;
    }
    
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.map_m = googleMap;
        
        // Enable my location layer
        map_m.setMyLocationEnabled(true);
        
        // Marker points have been provided
        Bundle extras = getIntent().getExtras();
        // A fresh list each time the map becomes ready, filled only with markers added to this
        // map.
        markers_m = new ArrayList<Marker>();

        if(extras != null)
        {
            ArrayList<LatLng> locations = extras.getParcelableArrayList("locations");
            inMultiMarkerMode_m = extras.getBoolean("multiselect");
            
            // MAGIC_NUMBER: 15.0f = decent default zoom level
            
            if(locations != null)
            {
                for(LatLng loc : locations)
                {
                    MarkerOptions mo = new MarkerOptions();
                    mo.position(loc);
                    mo.draggable(true);
                    markers_m.add(map_m.addMarker(mo));
    
                    // Each location triggers its own zoom-15 camera animation, so with several
                    // locations the camera ends on the last one.
                    map_m.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15.0f));
                }

            }
        }

        // Center to current location if we're starting from ground 0
        else
        {
            Location loc = getMyLocation();
            if(loc != null)
            {
                LatLng currentLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
                map_m.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15.0f));
            }
            // A fresh pick starts in edit mode so the first tap places a marker without touching
            // the edit item.
            inEditMode_m = true;

        }
        
        // Allow user to pick a location on the map
        map_m.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                // Outside edit mode, taps on the map are ignored.
                if(inEditMode_m)
                {
                    if(!inMultiMarkerMode_m)
                    {
                        // In single mode the map and the list are both cleared, so at most one
                        // marker is ever returned.
                        map_m.clear();
                        markers_m.clear();
                    }

                    MarkerOptions mo = new MarkerOptions();
                    mo.position(latLng);
                    mo.draggable(true);
                    markers_m.add(map_m.addMarker(mo));
                }
            }
        });
        

        // The drag handlers do nothing; a dragged marker's new position is picked up when
        // returnAndClose reads getPosition.
        map_m.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
        {
            @Override
            public void onMarkerDragStart(Marker marker)
            {
                
            }
            
            @Override
            public void onMarkerDrag(Marker marker)
            {
                // Not needed   
            }
            
            @Override
            public void onMarkerDragEnd(Marker marker)
            {
               
            }
        });
    }

}
