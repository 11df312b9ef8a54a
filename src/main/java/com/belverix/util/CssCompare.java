/*
 * Checks a tested CSS resource file against a reference file and prints each discrepancy found to
 * standard output. check loads both files via CssProperties and calls checkTags, which walks the
 * reference's tags and calls checkProperties for each key. Missing tags and keys are reported
 * through problem, which numbers reports with the shared problemCounter. Values are compared only
 * when the compare.values system property is true. Tags or keys present only in the tested file
 * are not reported.
 */
package com.belverix.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class CssCompare
{
  int problemCounter = 0;
  /**
   * Boolean.getBoolean makes this true only when the system property compare.values equals "true",
   * ignoring case.
   */
  boolean compareValues = false;

  public CssCompare()
    {
    compareValues = Boolean.getBoolean( "compare.values" );
    }

  public void check( String referencePath, String testedPath ) 
    {
    message( "Css Resource Comparing Utility" );
    message( "Reference: " + referencePath );
    message( "Testing  : " + testedPath );

    try
      {
      // If either file fails to load, that counts as a single problem and no tags are compared;
      // the summary below still prints.
      checkTags( load( referencePath ), load( testedPath ) );
      } catch( IOException ioe )
        {
        problem( ioe.getMessage() );
        }

    // problemCounter is never reset, so repeated calls to check on one instance accumulate counts.
    if ( problemCounter == 0 )
      message( "No problems." );
    else
      message( "Problem count: " + problemCounter );
    }

  private CssProperties load( String path ) throws IOException
    {
    FileInputStream fis = null;
    CssProperties css = new CssProperties();
    try
      {
      fis = new FileInputStream( path );
      css.load( fis );
      } finally 
        {
        if ( fis != null )
          fis.close();
        }
 
    return css;
    }

  public void checkTags( CssProperties reference, CssProperties tested )
    {
    for( Enumeration e = reference.getTags(); e.hasMoreElements(); )
      {
      String tag = e.nextElement().toString();
      Properties testedTag = tested.getTag( tag );
      // A null result from getTag is taken to mean the tested file lacks that tag.
      if ( testedTag == null )
        {
        problem( "Missing tag \"" + tag + "\"" );
        }
      else
        {
        checkProperties( tag, reference.getTag( tag ), testedTag );
        }
      }
    }

  public void checkProperties( String tag,
          Properties reference, Properties tested )
    {
    for( Enumeration e = reference.keys(); e.hasMoreElements(); )
      {
      String key = e.nextElement().toString();
      String testedValue = tested.getProperty( key );
      if ( testedValue == null )
        {
        problem( "Missing key \"" + key + "\" in tag \"" + tag + "\"" );
        }
      else
        {
        if ( compareValues )
          {
          String refValue = reference.getProperty( key );
          // A value is reported only if it differs both raw and after StringUtils.unquote on each
          // side, so two spellings that unquote to the same string pass.
          if ( (! testedValue.equals( refValue ))
            && (! StringUtils.unquote( testedValue ).equals(
                  StringUtils.unquote( refValue ) )) )
            {
            problem( "Different values of " + tag + "." + key +
                   ": " + refValue + " != " + testedValue );
            }
          }
        }
      }
    }

  public void problem( String message )
    {
    // Numbering starts at zero: the first problem prints as "PROBLEM #0" and the counter is
    // incremented afterwards.
    message( "PROBLEM #" + problemCounter + ": " + message );
    problemCounter++;
    }

  public void message( String message )
    {
    System.out.println( message );
    }

  public void usage()
    {
    message( "Usage:" );
    message( "java " + getClass().getName() +
           " <reference CSS path> <tested CSS path>" );
    }


  public static void main( String[] arg )
    {
    CssCompare app = new CssCompare();
    if ( arg.length >= 2 )
      app.check( arg[0], arg[1] );
    else
      app.usage();
    }
  
}
