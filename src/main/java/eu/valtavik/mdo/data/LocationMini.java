/*
 * Holds a site's name and id read from a JSON object. A missing name becomes an empty string, and
 * a missing id leaves id_m at 0, with the error printed.
 */
package eu.valtavik.mdo.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMini
{
    private String name_m;
    public long id_m;
    
    public LocationMini(JSONObject jObject)
    {
        try { name_m = jObject.getString("name"); }
        catch (JSONException e)
        { 
            name_m = "";
            e.printStackTrace();
        }
        
        try { id_m = jObject.getLong("id"); }
        catch (JSONException e)
        { 
            e.printStackTrace();
        }
    }
    
    public void setName(String newName)
    {
        name_m = newName;
    }
    
    public String getName()
    {
        return (name_m == null) ? "" : name_m;
    }
}
