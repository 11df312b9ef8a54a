/*
 * Dumps the JVM's system properties as key-sorted "key = value" lines, either to standard output
 * or to a file named by the first argument. The constructor captures System.getProperties(), and
 * toString sorts and formats the entries. While formatting, toString calls strToHex so that the
 * line separator's control characters appear as escapes instead of breaking the layout.
 */
package com.belverix.test;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

public class SystemInfo
{

  public Properties buffer;

  public SystemInfo()
    {
    buffer = System.getProperties();
    }

  public String toString()
    {
    StringBuffer str = new StringBuffer();
    // Copying into a TreeMap orders the output by key, which only works because every key can be
    // compared with the others, as string keys can.
    TreeMap sorted = new TreeMap( buffer );
    Iterator i = sorted.keySet().iterator();
    while ( i.hasNext() )
      {
      Object key = i.next();
      Object val = sorted.get( key );
      str.append( key );
      str.append( " = " );
      if ( key.equals( "line.separator" ) )
        str.append( strToHex( val.toString() ) );
      else
        str.append( val );
      str.append( '\n' );
      }

    return str.toString();
    }

  public static String strToHex( String str )
    {
    StringBuffer buf = new StringBuffer();
    char hex[] = str.toCharArray();
    for( int i = 0; i < hex.length; i++ )
      {
      buf.append( "\\u" );
      String number = Integer.toString( hex[i], 16 );
      switch ( number.length() )
        {
        case 1: buf.append( "000" );
          break;
        case 2: buf.append( "00" );
          break;
        case 3: buf.append( "0" );
          break;
        default:;
        };
      buf.append( number );
      }

    return buf.toString();
    }

  public static void main( String[] args )
    {
    SystemInfo info = new SystemInfo();
    PrintStream out = System.out;
    try
      {
      // With an argument the report goes to that file instead of standard output.
      if ( args.length > 0 )
        out = new PrintStream( new FileOutputStream( args[0] ) );

      out.println( "System info" );
      out.println( "-----------" );
      out.print( info );

      out.close();
      } catch( IOException ex ){ System.err.println( ex ); }
    }
}
