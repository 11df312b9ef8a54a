package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
* This class contains utility methods to be used for serialization and
* deserialization of device and object information in string format for
* copy and paste purposes.
* <p>
* <b>Device serialization</b> has the following serialization format:
* <ul>
* <li>The first line contains the string "<code>device</code>" and PID
* separated by one blank.</li>
* <li>The rest contains the hex string of the CP file data.</li>
* </ul>
* <pre>device &lt;pid&gt;
&lt;hex&gt;
</pre>
* <p>
* Object serialization has the following serialization format:
* <pre>object &lt;pid&gt; &lt;lmtype&gt;
&lt;hex&gt;
&lt;hex&gt;
</pre>
* The lines following the header of an object string content represent the
* CP contents with one CP per line represented as hex string.
*/
public class ClipboardUtils
{
  String type = "empty";
  String pid = "-";
  String oid = null;
  String content = "";


  /**
  * Parses the given clipboard data image.
  * @param clip The clipboard data image.
  */
  public ClipboardUtils( String clip )
  {
    // get header line
    String header = clip;
    // Only the first line is the header; a clip without a newline is header only and keeps empty
    // content.
    int split = clip.indexOf( '\n' );
    if( split >= 0 )
    {
      header = clip.substring( 0, split );
    }

    // parse header line
    StringTokenizer lex = new StringTokenizer( header );
    // Missing header words keep the defaults "empty", "-" and null, so a blank clip parses without
    // error.
    if( lex.hasMoreTokens() )
    {
      type = lex.nextToken();
    }
    if( lex.hasMoreTokens() )
    {
      pid = lex.nextToken();
    }
    if( lex.hasMoreTokens() )
    {
      // Words after the third are ignored.
      oid = lex.nextToken();
    }

    // keep remaining lines as content string
    if( split >= 0 )
    {
      // rest of string is data
      content = clip.substring( split+1 );
    }
  }


  /**
  * Creates a clipboard image representation of this device.
  * Its new type will be "device".
  */
  public ClipboardUtils( DeviceInterface dev )
  {
    this.type = "device";
    this.pid = dev.getProgramID();

    // now get data image
    CpFileInterface cpFile = dev.getCpFile();
    if( cpFile != null )
    {
      // Content is one hex string for the whole CP file, with no line breaks.
      content = NumberUtils.byteArrayToHexString( cpFile.getRawData() );
    }
    else
    {
      content = "";
    }
  }


  /**
  * Creates a clipboard content for a given object.
  * @param obj The object to be serialized.
  */
  public ClipboardUtils( ObjectInterface obj )
  {
    this.type = "object";
    DeviceInterface dev = obj.getParent();
    if( dev != null )
    {
      this.pid = dev.getProgramID();
    }
    // The PID stays "-" for an object without a parent device; fillData(ObjectInterface) then
    // rejects content for any target.
    this.oid = "" + obj.getLmType();

    // now loop over CP's
    StringBuffer buf = new StringBuffer();
    Iterator i = obj.getConfigPropertyList().iterator();
    while( i.hasNext() )
    {
      // get CP
      DataPointInterface cp = (DataPointInterface)i.next();
      buf.append( NumberUtils.byteArrayToHexString( cp.getRawValue() ) );
      // Lines are joined without a trailing newline, so splitting content gives exactly one item
      // per CP.
      if( i.hasNext() )
      {
        buf.append( "\n" );
      }
    }

    content = buf.toString();
  }


  /**
  * Returns a printable representation of this object.
  * @return A string representation of this object.
  */
  public String toString()
  {
    StringBuffer buf = new StringBuffer( content.length()+32 );
    buf.append( this.type );
    buf.append( ' ' );
    buf.append( this.pid );
    // The oid is written only when set, so toString() output parsed by the String constructor
    // yields the same fields.
    if( this.oid != null )
    {
      buf.append( ' ' );
      buf.append( this.oid );
    }
    buf.append( '\n' );
    buf.append( this.content );

    return buf.toString();
  }


  /**
  * Returns a short description of the content.
  * @return A short description of this content.
  */
  public String getDescription()
  {
    return getType() + " PID:" + getProgramID() + " LM:" + getObjectID();
  }


  /**
  * Returns the type of the content.
  * This is either "device" or "object".
  * @return Content type.
  */
  public String getType()
  {
    return this.type;
  }


  /**
  * Returns the program ID (PID) string.
  * @return PID string.
  */
  public String getProgramID()
  {
    return this.pid;
  }


  /**
  * Returns the object ID (OID) string or null.
  * @return OID string for object content or null for device content.
  */
  public String getObjectID()
  {
    return this.oid;
  }


  /**
  * Returns the content the clipboard object has been created for.
  * @return Content string.
  */
  public String getContent()
  {
    return this.content;
  }


  /**
  * Returns the object type (LMT) value. 
  * @return Object type or -1 if not available.
  */
  public int getObjectLmType()
  {
    // Device content has a null oid, which gives -1 here.
    return NumberUtils.parseInt( oid, -1 );
  }


  /**
  * Returns the list of contents.
  * @return String array for all content lines.
  */
  public String[] getContentItems()
  {
    return StringUtils.split( this.content, "\n" );
  }


  /**
  * Uses all data from this clipboard object on the given device.
  * This means that
  * <ul>
  * <li>data is copied into the devices data file</li>
  * <li>the device dirty flag is set</li>
  * </ul>
  * This method does not automatically write the changes to the target device.
  * @param dev The device receiving this data.
  */
  public void fillData( DeviceInterface dev ) throws IllegalArgumentException
  {
    // checking program ID is not as precise as checking device string image
    if( !getType().equals( "device" ) || !getProgramID().equals( dev.getProgramID() ) )
    {
      throw new IllegalArgumentException( "Content [" + getDescription() +
        "] does not match given device: " + dev );
    }

    // parse data
    byte[] data = NumberUtils.parseHexBytes( getContent() );

    // now use data in device
    CpFileInterface cpFile = dev.getCpFile();
    // The size must match exactly; shorter or longer data is rejected rather than partly copied.
    if( cpFile == null || cpFile.getSize() != data.length )
    {
      throw new IllegalArgumentException( "Content [" + getDescription() +
        "] does not match given device: " + dev );
    }

    // OK -> use data in file
    cpFile.setRawData( data );

    // set dirty
    DatabaseUtils.setCpDirty( dev, true );
  }


  /**
  * Uses all data from this clipboard object on the given object.
  * Type, LMT and PID of the parent device must match.
  * @param obj The object receiving this data.
  */
  public void fillData( ObjectInterface obj ) throws IllegalArgumentException
  {
    DeviceInterface dev = obj.getParent();
    if( !getType().equals( "object" ) || getObjectLmType() != obj.getLmType() ||
      dev == null || !getProgramID().equals( dev.getProgramID() ) )
    {
      // Type, LM type and PID are all checked before any CP is touched.
      throw new IllegalArgumentException( "Content [" + getDescription() +
        "] does not match given object: " + obj );
    }

    // now extract data lines
    String[] items = getContentItems();
    List cpList = obj.getConfigPropertyList();
    // The CP count must equal the number of lines, as CPs are matched by position in the list.
    if( items == null || cpList == null || items.length != cpList.size() )
    {
      throw new IllegalArgumentException( "Content [" + getDescription() +
        "] does not match given object: " + obj );
    }

    // now apply to CP's
    for( int i=0; i<items.length; i++ )
    {
      // parse line and locate CP
      DataPointInterface cp = (DataPointInterface)cpList.get( i );
      cp.setRawValue( NumberUtils.parseHexBytes( items[ i ] ) );
    }
  }
}
