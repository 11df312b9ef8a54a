package com.belverix.ircplugin;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.util.Iterator;
import java.util.Vector;

/**
 * Panel item base class for objects represented by panel items and
 *   data points between items and underlying objects.
 */
public class AbstractObjectItem
{
    ObjectInterface item;


    public AbstractObjectItem( ObjectInterface item )
    {
        this.item= item;
    }

    /**
     * @return Full name of this object.
     */
    public String toString()
    {
        return getObjectName( item );
    }

    /**
     * @return Full name for specified object
     */
    public static String getObjectName( ObjectInterface object )
    {
        // Yields "null" for a null object; objects without a parent keep their plain string form
        // rather than location plus name.
        String name= "" + object;
        // Only objects with a parent get the location-based name, e.g. location "Hall" and name
        // "Lamp" give "Hall (Lamp)".
        if( object != null && object.getParent() != null ) {
            name= object.getLocation();
            if( name == null || name.trim().length() == 0 ) {
                // No location specified, use item name
                name= object.getName();
            }
            else {
                // Location specified, append item name
                name= name + " (" + object.getName() + ")";
            }
        }
        return name;
    }

    public ObjectInterface getObject()
    {
        return item;
    }


    /**
     * Simplified version of extractRawBytes, extracts raw value and converts
     *   to hex-encoded text.
     * @param cpName Name of data point
     */
    public String extractRawData( String cpName )
    {
        return NumberUtils.byteArrayToHexString( extractRawBytes( cpName ) );
    }

    /**
     * Get raw data from data point with specified name.
     * @param cpName Name of data point
     * @return Raw bytes or null if data point doesn't exist
     */
    public byte[] extractRawBytes( String cpName )
    {
        // Find data point
        DataPointInterface cp= item.getDataPoint( cpName );
        // A missing data point gives null, so the hex conversion in extractRawData receives null
        // too.
        if( cp == null ) {
            return null;
        }

        // Read value from data point
        return cp.getRawValue();
    }

    /**
     * Transfer specified value to data point with specified name.
     * @param cpName Name of data point to receive new value
     */
    public void saveRawBytes( String cpName, byte[] raw )
    {
        // Find data point
        DataPointInterface cp= item.getDataPoint( cpName );
        // A missing data point is only logged; the value is dropped and no exception reaches the
        // caller.
        if( cp != null ) {
            // Store value to data point
            cp.setRawValue( raw );
        }
        else {
            // Warning: CP not found
            Debug.message( this, "Warning: CP [" + cpName + "] not found in " + item );
        }
    }


    /**
     * Generate array of data points with specified name for this item.
     * @param cpName Name of data point to search
     * @return Vector of data points (possibly empty)
     */
    public Vector getCpArray( String cpName )
    {
        Vector result= new Vector();
        // A null name or null item yields an empty vector rather than null, so callers can always
        // iterate.
        if( cpName != null && item != null ) {
            Iterator i= item.getDataPointList().iterator();
            while( i.hasNext() ) {
                DataPointInterface dp= (DataPointInterface)i.next();
                // Every match is collected, not just the first, so duplicate names all appear in
                // the result.
                if( cpName.equals( dp.getName() ) ) {
                    result.add( dp );
                }
            }
        }
        return result;
    }

}

/* end of file */
