package com.belverix.hex;

import com.belverix.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Vector;

/**
* This class contains the parsed text records of an Intel Hex file.
*/
public class IntelHexFile
{
  Vector records = new Vector();


  /**
  * Creates a new Intel Hex file.
  * <p>
  * Records must be added manually.
  * @see #add
  */
  public IntelHexFile()
  {
  }


  /**
  * Creates a new Intel Hex file from the given stream.
  * @param is The stream holding the Intel Hex data.
  * @see #load(InputStream)
  */
  public IntelHexFile( InputStream is ) throws IOException
  {
    load( is );
  }


  /**
  * Loads the given Intel Hex file.
  * @param file The Intel Hex file.
  * @see #load(File)
  */
  public IntelHexFile( File file ) throws IOException
  {
    load( file );
  }


  /**
  * Clears all added records.
  */
  public void clear()
  {
    records.clear();
  }


  /**
  * Adds the given record to the file.
  * @param rec The Intel Hex record.
  */
  public void add( IntelHexRecord rec )
  {
    records.add( rec );
  }


  /**
  * Returns an Iterator for the stored Intel Hex records.
  * @return Iterator for added records.
  */
  public Iterator iterator()
  {
    return records.iterator();
  }


  /**
  * Returns the number of added records.
  * @return The number of records added to this file.
  */
  public int getRecordCount()
  {
    return records.size();
  }


  /**
  * Returns a string representation of this Intel Hex file.
  * @return A string representation of this object.
  */
  public String toString()
  {
    return "IntelHexFile record count: " + getRecordCount();
  }


  /**
  * Loads the given Intel Hex file.
  * @param is The input stream providing the file data.
  */
  public void load( InputStream is ) throws IOException
  {
    // Decodes with the platform default charset; the stream is not closed here, the caller owns
    // it.
    BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
    String line = null;
    while( (line=reader.readLine()) != null )
    {
      // Every line becomes a record, including blank or malformed ones; validity is only checked
      // later through isValid().
      add( new IntelHexRecord( line ) );
    }
  }


  /**
  * Loads the given Intel Hex file.
  * @param file The Intel Hex file.
  */
  public void load( File file ) throws IOException
  {
    Debug.message( this, "Loading: " + file );
    FileInputStream fis = null;
    try
    {
      // Records read before a failure stay added; load appends and does not clear earlier records.
      fis = new FileInputStream( file );
      this.load( fis );
    }
    finally
    {
      if( fis != null )
      {
        try
        {
          // A close failure is ignored so it cannot hide an exception thrown by load.
          fis.close();
        }
        catch( IOException x )
        {
        }
      }
    }
  }
}
