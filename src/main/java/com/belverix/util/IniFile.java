/*
 * Parses INI-style text into named sections of ordered key/value pairs. parse reads line by line,
 * skips blank lines and lines starting with ; or #, and drives the protected hooks startIni,
 * startSection, handleOption, endSection and endIni in that order, so a subclass can override them
 * to receive parse events. The default hooks fill the sections vector through currentSection.
 * Sections with the same name merge into one, and a repeated key overwrites its earlier value but
 * keeps its first position. Malformed lines raise an IOException through parseError carrying the
 * line number.
 */
package com.belverix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class IniFile
{

  /**
   * A line counts as a comment only if its first non-blank character is one of these; text after
   * an entry on the same line is not stripped.
   */
  public static final String COMMENTS = ";#";

  public static final char OPERATOR = '=';

  public static final char SECTION_BEGIN = '[';

  public static final char SECTION_END = ']';

  Section currentSection = null;

  Vector sections = new Vector();

  /**
   * Builds a probe Section because Section.equals compares names only, then finds the match by a
   * linear search.
   */
  public Section getSection( String name )
    {
    Section section = new Section( name );
    int index = sections.indexOf( section );
    if ( index >= 0 )
      {
      return ( Section ) sections.get( index );
      }

    return null;
    }

  /**
   * Returns a copy, so callers cannot change the list of sections, though the Section objects
   * themselves are shared.
   */
  public List getSections()
    {
    return new Vector( sections );
    }

  public List getSectionNames()
    {
    Vector names = new Vector();
    Iterator i = sections.iterator();
    while ( i.hasNext() )
      {
      names.add( (( Section ) i.next()).getName() );
      }

    return names;
    }

  public void parse( InputStream input ) throws IOException
    {
    // InputStreamReader without a charset decodes with the platform default encoding.
    parse( new InputStreamReader( input ) );
    }

  public void parse( Reader input ) throws IOException
    {
    LineNumberReader reader = new LineNumberReader( input );
    // startIni clears earlier results, so each parse replaces the previous content instead of
    // adding to it.
    startIni();

    String sectionName = null;
    for( String line = reader.readLine(); line != null; line = reader.readLine() ) 
      {
      line = line.trim();
      if ( line.length() == 0 || COMMENTS.indexOf( line.charAt( 0 ) ) >= 0 )
        continue;

      if ( line.charAt( 0 ) == SECTION_BEGIN )
        {
        // Closes the previous section before the new header, so endSection runs for every section
        // start except the first.
        if ( sectionName != null )
          endSection();
        // The check runs on the trimmed line and the name is trimmed again, so "[ name ]" yields
        // "name", while "[name" fails; parseError always throws, so later steps assume the line
        // passed.
        if ( line.charAt( line.length() - 1 ) != SECTION_END )
          parseError( "] expected", reader.getLineNumber() );
        sectionName = StringUtils.unescape(
            line.substring( 1, line.length() - 1 ).trim() );
        if ( sectionName.length() == 0 )
          parseError( "Empty section name", reader.getLineNumber() );

        startSection( sectionName );
        }
      else
        {
        if ( sectionName == null )
          parseError( "No section defined", reader.getLineNumber() );

        // Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c"; an index of 0
        // or -1 rejects lines that start with '=' or lack one.
        int idx = line.indexOf( OPERATOR );
        if ( idx <= 0 )
          parseError( OPERATOR + " expected", reader.getLineNumber() );

        String name = StringUtils.unescape( line.substring( 0, idx ).trim() );
        String value = StringUtils.unescape( line.substring( idx + 1 ).trim() );

        if ( name.length() == 0 )
          parseError( "Property name is empty", reader.getLineNumber() );
        handleOption( name, value );
        }
      }   

      // Closes the last open section, if any, before endIni.
      if ( sectionName != null )
        endSection();
      endIni();
    }

  protected void startIni()
    {
    currentSection = null;
    sections.clear();
    }

  protected void startSection( String name )
    {
    // Reopening an existing name continues that section, so "[a] x=1 [b] [a] y=2" leaves section a
    // holding both x and y.
    currentSection = getSection( name );
    if ( currentSection == null )
      {
      currentSection = new Section( name );
      sections.add( currentSection );
      }
    }

  protected void handleOption( String name, String value )
    {
    if ( currentSection != null )
      currentSection.setProperty( name, value );
    }

  protected void endSection()
    {
    }

  protected void endIni()
    {
    }

  /**
   * Always throws, which is why parse can treat each checked condition as handled after calling
   * it.
   */
  protected void parseError( String msg, int lineNumber ) throws IOException
    {
    throw new IOException( 
       "parse error (at line: " + lineNumber + "): " + msg );
    }

  /**
   * Keys and values are parallel vectors whose entries at the same index form one pair in
   * insertion order; as an inner class, each Section belongs to an IniFile instance.
   */
  public class Section
    {
    String name;
    Vector keys = new Vector();
    Vector values = new Vector();

    public Section( String name )
      {
      // A null name is stored as an empty string, so equals and hashCode never dereference null.
      if ( name != null )
        this.name = name;
      else
        this.name = "";
      }

    public void setProperty( String key, String value )
      {
      // Linear lookup; an existing key keeps its index and only its value changes.
      int index = keys.indexOf( key );
      if ( index < 0 )
        {
        keys.add( key );
        values.add( value );
        }
      else
        {
        values.set( index, value );
        }
      }

    public String getProperty( String key )
      {
      int index = keys.indexOf( key );
      if ( index >= 0 )
        {
        return ( String ) values.get( index );
        }

      return null;
      }

    public Iterator keys()
      {
      return keys.iterator();
      }

    public Iterator values()
      {
      return values.iterator();
      }

    public String getName()
      {
      return name;
      }

    public String toString()
      {
      return name + "(" + keys.size() + ")";
      }

    public boolean equals( Object obj )
      {
      return obj instanceof Section && name.equals( (( Section ) obj).name );
      }

    public int hashCode()
      {
      return name.hashCode();
      }

    /**
     * Copies every pair into a Properties, which does not keep the insertion order held by the
     * vectors.
     */
    public Properties toProperties()
      {
      Properties result = new Properties();
      for( int i = 0; i < keys.size(); i++ )
        result.setProperty(
            ( String ) keys.get( i ), ( String ) values.get( i ) );
      return result;
      }
    }
}
