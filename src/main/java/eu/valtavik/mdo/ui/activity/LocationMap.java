/*
 * Plots the worker's locations as map markers and opens a location's details when its info window
 * is tapped. onCreate checks Google Play Services and both location permissions, then either asks
 * for the map asynchronously or requests the permissions; onRequestPermissionsResult asks for the
 * map once the first is granted. onMapReady reads the locations, resolves coordinates (stored or
 * geocoded), adds a marker for each resolvable one, and once the map has loaded fits the camera
 * around all markers. locations_m and markers_m are kept index-aligned: a location without
 * coordinates is removed from locations_m, so marker n belongs to location n.
 */
package eu.valtavik.mdo.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationMap extends AuthActivity implements OnMapReadyCallback
{
    // Code for identifying our permission request
    public static final int CODE_PERMISSION_LOCATION = 98987;


    // Instances
    private GoogleMap       map_m;
    /**
     * Only locations that got a marker stay in this list, in the same order as markers_m.
     */
    private List<Location>  locations_m;
    private volatile ArrayList<Marker> markers_m;
    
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
            mapFrag.getMapAsync(this);
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    CODE_PERMISSION_LOCATION);
        }
        
        // onMapReady appends to this list and calculateMapBounds reads it.
        markers_m = new ArrayList<Marker>();
    }
    
    private void initUi()
    {
        
        // Update bounds
        map_m.moveCamera(CameraUpdateFactory.newLatLngBounds(calculateMapBounds(), 124));
    }

    private LatLngBounds calculateMapBounds()
    {
        // Start values are inverted (min at the upper limit, max at the lower), so the first
        // marker's position sets all four.
        double minLat = 90.0;
        double maxLat = -90.0;
        double minLng = 180.0;
        double maxLng = -180.0;
        
        // Make sure we have something to calculate from
        if(markers_m == null || markers_m.size() == 0)
        {
            // With no markers the bounds span the whole world: latitude -90 to 90, longitude -180
            // to 180.
            minLat = -90.0;
            maxLat = 90.0;
            minLng = -180.0;
            maxLng =  180.0;
        }
        
        // Figure out the bounds
        else
        {
            // Example: markers at (60.1, 24.9) and (61.5, 23.8) give southwest (60.1, 23.8) and
            // northeast (61.5, 24.9); a single marker gives both corners at the same point.
            for(Marker m : markers_m)
            {
                LatLng loc = m.getPosition();
                if(loc.latitude < minLat)
                {
                    minLat = loc.latitude;
                }
                if(loc.latitude > maxLat)
                {
                    maxLat = loc.latitude;
                }
                if(loc.longitude < minLng)
                {
                    minLng = loc.longitude;
                }
                if(loc.longitude > maxLng)
                {
                    maxLng = loc.longitude;
                }
            }
        }
        
        LatLng southWest = new LatLng(minLat, minLng);
        LatLng northEast = new LatLng(maxLat, maxLng);
        return new LatLngBounds(southWest, northEast);
    }

    
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.map_m = googleMap;
        // Only reached through getMapAsync, which onCreate and onRequestPermissionsResult call
        // after a location permission check or grant.
        map_m.setMyLocationEnabled(true);
        
        // Load locations from database
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The worker id comes from auth_m, so only that worker's locations are plotted.
        locations_m = MdoDatabaseQueryHelper.readLocations(auth_m.getWorkerId(), db);

        // Add pins to map
        for(Iterator<Location> iter = locations_m.iterator() ; iter.hasNext() ; )
        {
            Location loc = iter.next();
            LatLng coordinates;
            // NaN in either field means no stored coordinates; the address is then geocoded
            // instead.
            if(!(Double.isNaN(loc.latitude_m) || Double.isNaN(loc.longitude_m)))
            {
                coordinates = new LatLng(loc.latitude_m, loc.longitude_m);
            }
            else
            {
                // Get coordinates from address
                coordinates = Utils.addressToCoordinates(getApplicationContext(), loc.getAddress());
            }
            
            // Couldn't parse coordinates, drop this location
            if(coordinates == null)
            {
                // Dropping the location through the iterator keeps locations_m the same length and
                // order as markers_m.
                iter.remove();
                continue;
            }
            
            MarkerOptions mo = new MarkerOptions();
            mo.position(coordinates);
            Marker newMarker = map_m.addMarker(mo);
            newMarker.setTitle(loc.getSiteName());
            newMarker.setSnippet(loc.getAddress());
            
            markers_m.add(newMarker);
        }
        // Closed after the loop, once all locations have been read and placed.
        dbHelper.close();

        // Set event handlers
        map_m.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
        {
            @Override
            public void onMapLoaded()
            {
                // The bounds fit waits for the map to finish loading so the map view has a size
                // when the camera is moved.
                initUi();
            }
        });
        
        
        // Set info window click listener
        map_m.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                // Relies on the index alignment of markers_m and locations_m kept in onMapReady to
                // find the tapped marker's location.
                Location clickedLocation = locations_m.get(markers_m.indexOf(marker));
                
                // Show location details activity
                Intent i = new Intent(getApplicationContext(), LocationDetailsActivity.class);
                i.putExtra("arena_id", clickedLocation.arenaId_m);
                startActivity(i);

            }
        });
        
        // Enable my location layer
        map_m.setMyLocationEnabled(true);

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
                    // Only the first result, fine location, is checked before the map is
                    // requested.
                    MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                    mapFrag.getMapAsync(this);
                }
                break;
        }
    }
}
