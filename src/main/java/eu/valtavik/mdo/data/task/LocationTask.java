/*
 * Task answered with one or more map points. Points are kept as text in the form
 * "lat;lng|lat;lng". toString writes that form, setLocations(String) parses it, and the JSON
 * constructor feeds its "response" value through setLocations(String). Each way of setting points
 * also sets the state: COMPLETED when points are present and NOT_STARTED otherwise. The parcel
 * holds Task data, then the points, then the multi-select flag.
 */
package eu.valtavik.mdo.data.task;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.mdo.data.Stateful;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTask extends Task
{
    private ArrayList<LatLng> locations_m;
    /**
     * Only stored, parceled and copied here; nothing in this class changes its behaviour based on
     * it.
     */
    private boolean selectMultiple_m;
    
    /**
     * Leaves locations_m null. setLocation and getLocation create the list through getLocations.
     */
    public LocationTask()
    {
        super();
    }
    
    public LocationTask(JSONObject jTask)
    {
        super(jTask);
        
        String locationStr = "";
        try 
        {
            locationStr = jTask.getString("response");
            // The text "null" is treated as no points.
            if (locationStr.equals("null"))
                locationStr = "";
        }catch (JSONException jsonE) 
        {
            jsonE.printStackTrace();
            locationStr = "";
        }
        
        setLocations(locationStr);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them: Task data, the points, then
     * the multi-select flag as an int.
     */
    public LocationTask(Parcel in)
    {
        super(in);
        locations_m = in.createTypedArrayList(LatLng.CREATOR);
        selectMultiple_m = in.readInt() != 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeTypedList(locations_m);
        out.writeInt(selectMultiple_m ? 1 : 0);
    }
    
    public static final Parcelable.Creator<LocationTask> CREATOR
    	= new Parcelable.Creator<LocationTask>()
    {
        public LocationTask createFromParcel(Parcel in)
        {
            return new LocationTask(in);
        }

        public LocationTask[] newArray(int size)
        {
            return new LocationTask[size];
        }
    };
        
    public Type getType()
    {
        return Type.LOCATION;
    }
    
    public void setLocation(LatLng location)
    {
        // Replaces every stored point with one. A null location is still added as an element, so
        // the list has size 1 while the state is NOT_STARTED and getLocation returns null.
        getLocations().clear();
        locations_m.add(location);
        if (location == null)
            state_m = Stateful.State.NOT_STARTED;
        else
            state_m = Stateful.State.COMPLETED;
    }

    public LatLng getLocation()
    {
        if (getLocations().size() > 0)
            return locations_m.get(0);
        else
            return null;
    }
    
    
    public ArrayList<LatLng> getLocations()
    {
        if (locations_m == null)
            locations_m = new ArrayList<LatLng>();
        return locations_m;
    }
    
    
    public String toString()
    {
        String locationsStr;
        if ((locations_m == null) || (locations_m.size() == 0))
        {
            locationsStr = "";
        }
        else
        {
            // For points (1.5, 2.0) and (3.0, 4.0) the builder holds "1.5;2.0|3.0;4.0|", and the
            // substring drops the trailing '|'.
            StringBuilder strB = new StringBuilder();
            for (LatLng loc : locations_m)
            {
                strB.append(loc.latitude);
                strB.append(';');
                strB.append(loc.longitude);
                strB.append('|');
            }
            locationsStr = strB.toString();
            locationsStr = locationsStr.substring(0, locationsStr.length() - 1);
        }
        
        return locationsStr;
    }
    
    public void setLocations(String locationStr)
    {
        // The state is reset and a new list replaces the old one before parsing, so any early
        // return leaves the task NOT_STARTED.
        state_m = Stateful.State.NOT_STARTED;
        locations_m = new ArrayList<LatLng>();
        
        // "" and ";" both mean no points, and the list is left empty.
        if ((locationStr == null) || 
            (locationStr.equals("") | locationStr.equals(";")))
            return;
        
        List<String> locationsStrList = Arrays.asList(locationStr.split("\\|"));
        for (String locStr : locationsStrList)
        {
            try
            {
            	// A chunk without ';' or with a non-number throws and ends parsing. Points parsed
            	// before that stay in the list but the state stays NOT_STARTED; for example
            	// "60.1;24.9|abc" keeps one point.
            	String[] xy = locStr.split(";");
                LatLng loc = new LatLng(Double.parseDouble(xy[0]), 
                                        Double.parseDouble(xy[1]));
                locations_m.add(loc);
            }
            catch (Exception e) {return;}
        }
        
        state_m = Stateful.State.COMPLETED;
    }
    
    
    public void setLocations(ArrayList<LatLng> locations)
    {
        if ((locations == null) || (locations.size() == 0))
            state_m = Stateful.State.NOT_STARTED;
        else
            state_m = Stateful.State.COMPLETED;
        // Stores the caller's list itself, so later changes to that list show up in this task.
        locations_m = locations;
    }
    
    
    public boolean isMultiSelect()
    {
        return selectMultiple_m;
    }
    
    
    public void setMultiselect(boolean value)
    {
        selectMultiple_m = value;
    }
    
    
    public LocationTask copy(boolean copyResponse)
    {
        LocationTask newCopy = new LocationTask();
        newCopy = (LocationTask)super.copy(newCopy);
        newCopy.selectMultiple_m = selectMultiple_m;
        if (copyResponse)
        {
            // The copy shares the same list instance, so adding a point to one task changes the
            // other. Without copyResponse the copy's list stays null until getLocations creates an
            // empty one.
            newCopy.locations_m = locations_m;
            newCopy.state_m = state_m;
            newCopy.edited_m = true;
        }
        else
        {
            newCopy.state_m = Stateful.State.NOT_STARTED;
            newCopy.edited_m = false;
        }
        
        return newCopy;
    }
}
