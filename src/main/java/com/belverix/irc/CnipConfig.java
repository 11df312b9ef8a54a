package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.util.StrictTokenizer;

import java.util.Vector;

/**
* This class represents a CNIP configuration record as read from device.
* The configuration record is a comma separated string value.
* This class has a get method for each known separated value.
* In addition, it has a parse and a format method for string based bulk access.
* <p>
* There may be missing values within the comma separated values.
* <p>
* <b>Usage notes:</b>
* <p>
* If the NAT address is filled, the client name must be filles, too.
* With an empty client name and filled NAT address, the CNIP hardware
* times out. With an empty client name, used device name is the empty
* string.
*/
public class CnipConfig
{
  /**
  * Index for configuration server host address string.
  */
  public static final int CFGSRV_HOST = 0;

  /**
  * Index for configuration server TCP port.
  * The default port 1629 is used if this field is empty.
  */
  public static final int CFGSRV_PORT = 1;

  /**
  * Index for IR-over-IP client port.
  * The default port 1628 is used if this field is empty.
  */
  public static final int CLIENT_PORT = 2;

  /**
  * Index for device name.
  */
  public static final int CLIENT_NAME = 3;

  /**
  * Index for Network Address Translation address.
  */
  public static final int NAT_ADRR = 4;

  /**
  * Index for flag denoting CC configuration values.
  */
  public static final int CC_FLAG = 5;


  // number of possible indexes/elements 
  public static final int COUNT = 6;

  // default ports
  public static final int DEFAULT_CFGSRV_PORT = 1629;
  public static final int DEFAULT_CLIENT_PORT = 1628;

  // this string defines a null representation
  public static final String NULL_SPEC = "(null)";


  Vector values = new Vector();

  /**
  * Creates an empty configuration object.
  * All items are present but unset.
  * @see #parse parse()
  */
  public CnipConfig()
  {
    // Reserving COUNT slots makes every known index return null, not out of range.
    values.setSize( COUNT );
  }


  /**
  * Creates a new configuration object with values as defined by the given
  * comma separated string.
  * @see #parse parse()
  */
  public CnipConfig( String src )
  {
    parse( src );
  }


  /**
  * Returns the comma separated String representation for this configuration object.
  * @see #format format()
  */
  public String toString()
  {
    return format();
  }


  /**
  * Parses the given string denoting the CNIP configuration.
  */
  public void parse( String src )
  {
    // clear old values
    values.clear();

    // parse string in pieces separated by commas
    StrictTokenizer lex = new StrictTokenizer( src.trim(), "," );
    // StrictTokenizer is used so empty fields between commas keep their positions.
    while( lex.hasMoreTokens() )
    {
      String item = lex.nextToken();
      if( NULL_SPEC.equals( item ) )
      {
        // mark real vs. null values
        item = "";
      }
      values.add( item );
    }
  }


  /**
  * Returns a parseable string representation of this object.
  * The CC flag is not included.
  */
  public String format()
  {
    // put in all items
    StringBuffer buf = new StringBuffer();
    // The loop stops before CC_FLAG, the last index, so the flag is never written out.
    for( int i=0; i<COUNT-1; i++ )
    {
      if( i > 0 )
      {
        buf.append( ',' );
      }

      // grep value, missing items are empty
      String item = getItem( i );
      if( item != null )
      {
        // null string is the empty value
        buf.append( item.trim() );
      }
    }

    return buf.toString();
  }


  // item access

  /**
  * Returns the item at the given index.
  * @return The item value or null if not present.
  */
  public String getItem( int i )
  {
    if( 0 <= i && i < values.size() )
    {
      return (String)values.get( i );
    }
    return null;
  }


  /**
  * Sets the given item identified by the known index to use the given value.
  */
  public void setItem( int i, String value )
  {
    if( 0 <= i )
    {
      // enlarge list if not long enough
      if( i >= values.size() )
      {
        // Growing the list fills skipped indexes with null; negative indexes are ignored.
        values.setSize( i+1 );
      }

      // set value
      values.set( i, value );
    }
  }


  /**
  * Returns the number of items currently available.
  * There may be unset elements.
  * @return Number of set or reserved items.
  */
  public int getItemCount()
  {
    return values.size();
  }


  /**
  * Returns the FQDN or host address of the configuration server.
  * @see #CFGSRV_HOST
  */
  public String getConfigServerHost()
  {
    return getItem( CFGSRV_HOST );
  }


  /**
  * Returns the port the device uses to connect to the configuration
  * server host.
  */
  public int getConfigServerPort()
  {
    // A missing, empty or unparsable port field gives the default.
    return NumberUtils.parseInt( getItem( CFGSRV_PORT ), DEFAULT_CFGSRV_PORT );
  }


  /**
  * Returns the port the CNIP device uses as local communication port.
  */
  public int getClientPort()
  {
    return NumberUtils.parseInt( getItem( CLIENT_PORT ), DEFAULT_CLIENT_PORT );
  }


  /**
  * Returns the symbolic name of the device as set in the devices CNIP configuration.
  */
  public String getClientName()
  {
    return getItem( CLIENT_NAME );
  }


  /**
  * Returns the "NAT" address.
  * @return NAT address, the empty string if "(null)" was parsed, or null if not present.
  */
  public String getNatAddress()
  {
    return getItem( NAT_ADRR );
  }
}
