/*
 * Merges the tags and key/value pairs of a CSS-style resource file, read through CssProperties,
 * into an XML document. The constructor loads the source. exportXml then either loads an existing
 * destination document or creates a new one with a "main" root, and hands the root to exportTags.
 * exportTags calls exportProperties, which calls exportValue; each reuses or creates tag, key and
 * value elements in sorted order. The document is then saved back. Values are tagged with the
 * language from the xml.lang system property (default "en"), so one run per language builds one
 * value element per language under each key.
 */
package com.belverix.util;

import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Css2Xml 
{
  /**
   * Default value for the xml:lang attribute; the constructor replaces it with the xml.lang system
   * property when that is set.
   */
  String language = "en";
  CssProperties source;
  Loader loader = new Loader();

  public Css2Xml( String sourcePath ) throws IOException
    {
    source = load( sourcePath );
    language = System.getProperty( "xml.lang", language );
    }

  /**
   * The stream is closed in the finally block even when loading throws, and the exception still
   * reaches the caller.
   */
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

  public void exportXml( String destPath ) throws IOException
    {
    File destination = new File( destPath );
    Document doc = null;
    // An existing destination file is merged into rather than overwritten, which keeps values
    // written by earlier runs; a parse failure is rethrown as an IOException carrying only the
    // message.
    if ( destination.exists() && destination.isFile() )
      try
        {
        doc = loader.load( destination );
        } catch( SAXException sex )
          {
          throw new IOException( sex.getMessage() );
          }
    else
      {
      doc = loader.createDocument();
      Element root = doc.createElement( "main" );
      doc.appendChild( root );
      }

    // Merging targets whatever root element the document has, so an existing file need not use
    // "main".
    exportTags( doc.getDocumentElement(), source );

    loader.save( doc, destination );
    }

  protected void exportTags( Element root, CssProperties css )
    {
    // Tags are sorted first, so newly created tag elements are appended alphabetically, while
    // elements already present keep their position.
    TreeSet sort = new TreeSet();
    for( Enumeration e = css.getTags(); e.hasMoreElements(); )
      {
      sort.add( e.nextElement() );
      }

    for( Iterator i = sort.iterator(); i.hasNext(); )
      {
      String tag = i.next().toString();
      Properties exTag = css.getTag( tag );
      Element tagElem = Walker.getSubElement( root, "tag", "name", tag );
      // A new tag element is created only when no existing one is returned, so repeated runs do
      // not duplicate tags; keys in exportProperties follow the same rule.
      if ( tagElem == null )
        {
        tagElem = root.getOwnerDocument().createElement( "tag" );
        tagElem.setAttribute( "name", tag );
        root.appendChild( tagElem );
        }

      exportProperties( tagElem, exTag );
      }
    }

  protected void exportProperties( Element elem, Properties prop )
    {
    TreeSet sort = new TreeSet();
    for( Enumeration e = prop.keys(); e.hasMoreElements(); )
      {
      sort.add( e.nextElement() );
      }

    for( Iterator i = sort.iterator(); i.hasNext(); )
      {
      String key = i.next().toString();
      String value = prop.getProperty( key );
      Element keyElem = Walker.getSubElement( elem, "key", "name", key );
      if ( keyElem == null )
        {
        keyElem = elem.getOwnerDocument().createElement( "key" );
        keyElem.setAttribute( "name", key );
        elem.appendChild( keyElem );
        }

      exportValue( keyElem, value );
      }
    }

  protected void exportValue( Element elem, String value )
    {
    String key = elem.getAttribute( "name" );
    // The key "icon" is treated as language-independent: its value element carries no xml:lang and
    // is the same one whichever language a run uses.
    boolean langSelectDisabled = ( "icon".equals( key ) );
    
    Element valElem = null;
    if ( langSelectDisabled )
      valElem = Walker.getSubElement( elem, "value" );
    else
      valElem = Walker.getSubElement( elem, "value",  "xml:lang", language );

    if ( valElem == null )
      {
      valElem = elem.getOwnerDocument().createElement( "value" );
      if ( ! langSelectDisabled )
        valElem.setAttribute( "xml:lang", language );
      elem.appendChild( valElem );
      }

    // Values are stored after StringUtils.unquote, the same step CssCompare applies before
    // comparing values.
    Walker.setText( valElem, StringUtils.unquote( value ) );
    }

  public static void usage()
    {
    System.out.println( "Usage:" );
    System.out.println( "> java " + 
      Css2Xml.class.getName() + " <source.css> <destination.xml>" );
    }

  public static void main( String[] arg )
    {
    // Both a source and a destination path are required; any I/O failure is reported on standard
    // error by its message only.
    if ( arg.length >= 2 )
      try
        {
        System.out.println( Css2Xml.class.getName() );
        System.out.println( "Transforming " + arg[0] + " to " + arg[1] );
        Css2Xml css = new Css2Xml( arg[0] );
        css.exportXml( arg[1] );
        } catch( IOException ioe )
          {
          System.err.println( "IOE: " + ioe.getMessage() );
          }
    else
      {
      usage();
      }
    }
  
}
