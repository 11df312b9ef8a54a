package com.belverix.irc;

/**
* This class represents a buffered RAM copy of a device memory space.
*/
public class BufferCpFile implements CpFileInterface
{
  byte[] data;


  /**
  * Creates a new CP file representaion for the given raw data.
  * @param srcData Raw image of the CP file.
  */
  public BufferCpFile( byte[] srcData )
  {
    // The given array is copied, so later changes by the caller do not affect this buffer.
    setRawData( srcData );
  }


  /**
  * Creates a new CP file representaion for the given size.
  * The parameter size defines the buffer size.
  * @param size Size of the CP file buffer.
  */
  public BufferCpFile( int size )
  {
    // The buffer starts zero-filled; a negative size throws NegativeArraySizeException.
    data = new byte[ size ];
  }


  /*
  * Returns the data offset contained in the CP object.
  */
  protected static int extractOffset( DataPointInterface cp )
  {
    return ExtensionCpFile.extractOffset( cp );
  }


  /**
  * Returns the device containing this config property file.
  * @return The device. In this implementation, always null is returned
  * which means that there is no parent device.
  */
  public DeviceInterface getParent()
  {
    return null;
  }


  /**
  * Returns a copy of the raw data.
  * @return Copy of the buffer or null if no data is set.
  */
  public byte[] getRawData()
  {
    if( data == null )
    {
      return null;
    }
    // A copy is returned so callers cannot alter the buffer directly.
    byte[] buf = new byte[ data.length ];
    System.arraycopy( data, 0, buf, 0, data.length );
    return buf;
  }


  /**
  * Returns all bytes the given config property represents.
  */
  public byte[] getRawData( DataPointInterface cp ) throws IllegalArgumentException
  {
    // With no data set, null is returned before the CP argument is checked.
    if( data == null )
    {
      return null;
    }

    // check for CP
    if( cp == null || cp.getDirection() != DataPointDirection.CP )
    {
      throw new IllegalArgumentException( "Illegal CP: " + cp );
    }

    // now use offset and size 
    int offset = extractOffset( cp );
    int size = cp.getSize();
    byte[] buf = new byte[ size ];

    // now check available data
    if( offset >= 0 && offset+size <= data.length )
    {
      // OK -> copy now
      System.arraycopy( data, offset, buf, 0, size );
    }
    else
    {
      throw new IllegalArgumentException( "Offset out of range: " + offset + " in " + cp );
    }

    return buf;
  }


  /**
  * Sets the given raw data image.
  */
  public void setRawData( byte[] buf ) throws IllegalArgumentException
  {
    if( buf != null )
    {
      this.data = new byte[ buf.length ];
      System.arraycopy( buf, 0, this.data, 0, buf.length );
    }
    else
    {
      this.data = null;
    }
  }


  /**
  * Sets the given data for the given config property.
  */
  public void setRawData( DataPointInterface cp, byte[] buf ) throws IllegalArgumentException
  {
    // With no data set, the write is silently dropped, even for an illegal CP.
    if( data == null )
    {
      return;
    }

    // check for CP
    if( cp == null || cp.getDirection() != DataPointDirection.CP )
    {
      throw new IllegalArgumentException( "Illegal CP: " + cp );
    }

    // now use offset and size
    int offset = extractOffset( cp );
    // Only as many bytes as both the CP size and the given array allow are written; a shorter buf
    // leaves the rest of the CP unchanged.
    int size = Math.min( cp.getSize(), buf.length );

    // now check available data
    if( offset >= 0 && offset+size <= data.length )
    {
      // OK -> copy now
      System.arraycopy( buf, 0, data, offset, size );
    }
    else
    {
      throw new IllegalArgumentException( "Offset out of range: " + offset + " in " + cp );
    }
  }


  /**
  * Returns the current size.
  */
  public int getSize()
  {
    if( data == null )
    {
      return 0;
    }
    return data.length;
  }
}
