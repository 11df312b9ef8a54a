package com.belverix.hex;

import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

/**
* This class represents the parsed values from a Intel Hex text line.
* The values are:
* <ul>
* <li>Number of bytes in the data field as 8 bit unsigned byte (1 byte)</li>
* <li>Starting address as 16 bit unsigned integer (2 bytes)<br>
* This is the address of the first data byte in this record.</li>
* <li>Record type (1 byte) -> {@link #TYPE TYPE}</li>
* <li>Record data (0 .. 255 bytes)</li>
* <li>Checksum byte (1 byte)</li>
* </ul>
* The checksum byte holds the negated value of the sum of the
* already mentioned bytes in this record. The sum is performed
* without overflow tracking. This means, the last modulo byte
* (divide by 256) int value is used, only.
*/
public class IntelHexRecord
{
  /**
  * Data record type identifier.
  */
  public static final byte TYPE_DATA = 0;

  /**
  * End-Of-File (EOF) record type identifier.
  */
  public static final byte TYPE_EOF = 1;

  /**
  * Extended Segment Address record type identifier.
  */
  public static final byte TYPE_EXTENDED_SEGMENT_ADDRESS = 2;

  /**
  * Start Segment Address record type identifier.
  */
  public static final byte TYPE_START_SEGMENT_ADDRESS = 3;

  /**
  * Extended Linear Address record type identifier.
  */
  public static final byte TYPE_EXTENDED_LINEAR_ADDRESS = 4;

  /**
  * Start Linear Address record type identifier.
  */
  public static final byte TYPE_START_LINEAR_ADDRESS = 5;


  /**
  * Human readable names of all record type identifiers.
  */
  public static String[] TYPE = {
    "data",
    "end of file",
    "extended segment address",
    "start segment address",
    "extended linear address",
    "start linear address"
  };


  int count;
  int offset;
  byte type;
  byte[] data;
  byte checksum;


  /*
  * Creates a new Intel Hex record.
  * @param line Record contents.
  */
  public IntelHexRecord( String line )
  {
    parse( line );
  }


  /**
  * Creates a new Intel Hex data record for the given data.
  * @param offset The record data location in target devices memory.
  * @param data The record data to be sent to the target device.
  */
  public IntelHexRecord( int offset, byte[] data )
  {
    this.offset = offset;
    this.data = new byte[ data.length ];
    System.arraycopy( data, 0, this.data, 0, data.length );
    this.count = data.length;
    this.type = 0x00;
    // Only the low 16 bits of the offset are meant to go into the record; higher bits of offset >>
    // 8 are kept in the sum here.
    int sum = count + (offset >> 8) + (offset & 0xFF) + type;
    for( int i=0; i<data.length; i++ )
    {
      // Data bytes are added signed; the modulo below still gives the correct low byte because
      // two's complement sums agree mod 256.
      sum += data[ i ];
    }
    // Java's % keeps the sign, so sum can be negative here; 256 - sum is then above 256 and relies
    // on intToUnsignedByte to reduce it.
    sum %= 256;
    this.checksum = NumberUtils.intToUnsignedByte( 256 - sum );
  }


  /*
  * Tries to handle the given string as serialized Intel Hex record.
  */
  private void parse( String line )
  {
    // check syntax
    if( line.startsWith( ":" ) )
    {
      // The leading colon is optional; text without it is parsed the same way.
      line = line.substring( 1 );
    }
    byte[] hex = NumberUtils.parseHexBytes( line );
    // Five bytes is the minimum record: count, two offset bytes, type and checksum. Shorter input
    // leaves all fields unset and data null, so isValid() reports such a record as invalid.
    if( hex.length >= 5 )
    {
      int idx = 0;

      // count: one unsigned byte
      count = NumberUtils.unsignedByteToInt( hex[ idx++ ] );

      // offset: two unsigned bytes MSB first
      offset = (NumberUtils.unsignedByteToInt( hex[ idx++ ] ) << 8) +
         NumberUtils.unsignedByteToInt( hex[ idx++ ] );

      // record type is one byte which is signed
      type = hex[ idx++ ];
    
      // now get data bytes
      data = new byte[ Math.min( count, hex.length-5 ) ]; // limit array by record length
      System.arraycopy( hex, idx, data, 0, data.length );
    
      // one byte checksum at end 
      checksum = hex[ hex.length-1 ];
    }
  }


  /**
  * Returns <CODE>true</CODE> if checksum is valid.
  * Returns <CODE>false</CODE> if syntax or records data is invalid.
  */
  public boolean isValid()
  {
    if( data == null )
    {
      return false;
    }
    // The type is a signed byte, but as with data bytes only the sum mod 256 matters.
    int sum = count + (offset >> 8) + (offset & 0xFF) + type;
    for( int i=0; i<data.length; i++ )
    {
      sum += data[ i ];
    }
    sum += checksum; // add so we can compare with 0
    // Sum is 0 mod 256 also when negative, so the comparison works for either sign.
    sum %= 256;

    // A record is also invalid when its declared count does not match the parsed data length.
    return sum == 0x00 && count == data.length;
  }


  /**
  * Returns the length of the data part.
  * @return Number of data bytes as given by the record.
  */
  public int getDataLength()
  {
    return count;
  }


  /**
  * Returns the record data offset -> 16 bit value.
  * This is the location of the extracted data in target devices memory.
  */
  public int getOffset()
  {
    return offset;
  }


  /**
  * Returns the record type of this object.
  * @return Type byte, one of the possible values.
  * @see #TYPE_DATA
  * @see #TYPE_EOF
  * @see #TYPE_EXTENDED_SEGMENT_ADDRESS
  * @see #TYPE_START_SEGMENT_ADDRESS
  * @see #TYPE_EXTENDED_LINEAR_ADDRESS
  * @see #TYPE_START_LINEAR_ADDRESS
  */
  public byte getType()
  {
    return type;
  }


  /**
  * Returns the data extracted from the Intel Hex record when the 
  * object was constructed.
  */
  public byte[] getData()
  {
    return data;
  }


  /**
  * Returns the human readable name of the record type.
  * This is one of the string constants in {@link #TYPE TYPE}.
  */
  public String getTypeString()
  {
    String typeString = "record";
    // Negative or unknown type bytes fall back to the generic name "record".
    if( TYPE_DATA <= type && type < TYPE.length )
    {
      typeString = TYPE[ type ];
    }
    return typeString;
  }


  /**
  * Returns a human readable representation of this record.
  * @return Textual representation of this Intel Hex record.
  */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    // standard begin
    buf.append( getTypeString() );

    // check specials
    switch( type )
    {
      case TYPE_DATA:
      buf.append( " at 0x" );
      buf.append( StringUtils.fill( Integer.toString( offset, 16 ).toUpperCase(), 4, '0' ) );
      if( count > 0 )
      {
        buf.append( ": 0x" );
        buf.append( NumberUtils.byteArrayToHexString( data ) );
      }
      else
      {
        buf.append( ": empty" );
      }
      break;

      case TYPE_EOF:
      break;

      default:
      buf.append( ": 0x" );
      buf.append( NumberUtils.byteArrayToHexString( data ) );
      break;
    }

    // check valid
    if( !isValid() )
    {
      buf.append( " INVALID" );
    }

    return buf.toString();
  }
}
