/*
 * Orders Item objects by delegating to Item's own compareTo.
 */
package eu.valtavik.mdo.data;

import java.util.Comparator;

public class ItemComparator implements Comparator<Item>
{
 
    @Override
    public int compare(Item lhs, Item rhs)
    {
        return lhs.compareTo(rhs);
    }
 
}
