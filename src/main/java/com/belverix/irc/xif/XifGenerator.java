/*
 * Builds and writes an XIF interface description for the IRC node from the database. build()
 * orders the devices, filters each object's data points, and turns every accepted point into an NV
 * record holding a program name, a self-doc string and a running index. Those records are kept in
 * nvList and keyed by data point handle in nvTable. export() reloads the template, splits it into
 * a header part and a per-variable part, and expands placeholders from a Properties dictionary
 * that falls back to system properties. It then prints the header, the node self-doc as quoted
 * lines, and one variable block per NV. build() has to run before export() for any NV to be
 * written, and both share the dictionary and the NV counter.
 */
package com.belverix.irc.xif;

import com.belverix.irc.DataPointDirection;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.SubbusID;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * generate Svea IRC XIF file
 */
public class XifGenerator
{
   /**
    * Looked up first in the database storage and, failing that, as a bundled resource under
    * /resources/.
    */
   String templateName = "template.xif";

   /**
    * The first template line starting with this prefix, and every line after it, form the per-NV
    * block.
    */
   static final String VAR_PREFIX = "VAR";

   /**
    * Width of each quoted chunk that exportSdString emits.
    */
   static final int SD_LINE_LENGTH = 60;

   public static final int MAX_NV_COUNT = 4096;

   DatabaseInterface database;

   /**
    * Both lists are cleared and refilled by each export() call.
    */
   Vector headerTemplate = new Vector();
   Vector varTemplate = new Vector();

   /**
    * Lookups fall back to the JVM system properties, so a -D option can supply or pre-empt any
    * template key. setProperty shadows those values without changing the system properties.
    */
   Properties dictionary = new Properties( System.getProperties() );

   /**
    * Replaced at the start of every build().
    */
   NodeSelfDocString ircSelfDoc = new NodeSelfDocString();


   //**** NV name mapping *****************************************************

   Vector nvList = new Vector();
   /**
    * Maps a data point handle to its NV. If a handle repeats, the later NV replaces the earlier
    * one here while nvList keeps both.
    */
   Hashtable nvTable = new Hashtable();
   /**
    * Advanced once per nvProgName call and reset by build(). It supplies the hex suffix of unique
    * names.
    */
   int nvCounter = 0;

   boolean uniqueNvNames = false;


   protected void loadTemplates()
   {
      InputStream is = null;

      try
      {
         is = database.getStorage().getInputStream( templateName );
      }
      catch( IOException ioe )
      {
         // An IOException is only logged; the code then falls through to the bundled resource.
         Debug.message( this, "Warning: project specific "+templateName+" not found." );
      }

      // fall back to the bundled template
      if( is == null )
         is = getClass().getResourceAsStream( "/resources/"+templateName );

      if( is != null )
      {
         BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );

         String line;
         // Stays 0 until the first VAR line and then stays 1. The VAR line itself goes into
         // varTemplate.
         int mode = 0;

         try
         {
            while( (line = reader.readLine()) != null )
            {
               if( line.startsWith( VAR_PREFIX ) )
                  mode = 1;

               switch( mode )
               {
                  case 0:
                     headerTemplate.add( line );
                     break;
                  case 1:
                     varTemplate.add( line );
                     break;
               }
            } // While
         }
         catch( IOException ioe )
         {
            // A read error keeps whatever lines were read before it.
            Debug.error( ioe );
         }
      }
      else
         Debug.message( this, "Error: no "+templateName+" found!" );
   }

   public XifGenerator( DatabaseInterface database )
   {
      this.database = database;

      IrcConfigInterface ircConfig = database.getIrcConfig();
      GuiConfigInterface guiConfig = database.getGuiConfig();

      ProgramID pid = ircConfig.getProgramID();

      // These defaults never override a value that is already visible, so a system property such
      // as xif.filename wins over them.
      defaultProperty( "app.name", "Svea IRC" );
      defaultProperty( "xif.filename", "IRC.XIF" );
      defaultProperty( "xif.programId", NumberUtils.doubleDotter( pid.toHexString() ) );
      defaultProperty( "xif.aliasTable.size", "512" );
      defaultProperty( "xif.addressTable.size", "512" );

      String buf = null;

      // A value in the GUI config overrides a system property. Without either, the flag stays
      // false.
      if( guiConfig != null )
         buf = guiConfig.getProperty( "xif.uniqueNvNames" );

      if( buf != null )
         setProperty( "xif.uniqueNvNames", buf );

      buf = getProperty( "xif.uniqueNvNames" );

      // Any value other than "true", ignoring case, leaves unique names off.
      if( buf != null )
         uniqueNvNames = buf.equalsIgnoreCase( "true" );
   }

   public void defaultProperty( String key, String value )
   {
      if( dictionary.getProperty( key ) == null )
         dictionary.setProperty( key, value );
   }

   public void setProperty( String key, String value )
   {
      dictionary.setProperty( key, value );
   }

   public String getProperty( String key )
   {
      return( dictionary.getProperty( key ) );
   }

   //*** build *****************************************************************

   /**
    * build XIF records of IRC
    */
   public void build()
   {
      // All NV state is reset here, so build() can be repeated without accumulating records.
      ircSelfDoc = new NodeSelfDocString();
      ircSelfDoc.setTextInfo( dictionary.getProperty( "app.name" ) );

      nvList.clear();
      nvTable.clear();
      nvCounter = 0;

      Vector deviceList = prepareDeviceOrder();

      int objectCounter = 0;

      for( Iterator deviceIterator = deviceList.iterator(); deviceIterator.hasNext(); )
      {
         DeviceInterface device = (DeviceInterface) deviceIterator.next();

         for( Iterator objectIterator = device.getObjectList().iterator(); objectIterator.hasNext(); )
         {
            ObjectInterface obj = (ObjectInterface) objectIterator.next();

            Vector list = prepareObjectNVs( obj );

            // Objects with no accepted data points get no number, so object refs stay contiguous.
            // For example, objects with 2, 0 and 1 points get refs 0 and 1.
            if( list.size() > 0 )
            {
               ircSelfDoc.addObject( obj );
               buildNvList( list, objectCounter );

               objectCounter++;
            }
         }
      }
   }

   public Vector prepareDeviceOrder()
   {
      Vector deviceList = new Vector( database.getDeviceList().size() );

      GuiConfigInterface guiConfig = database.getGuiConfig();
      if( guiConfig != null )
      {
         // The setting defaults to "true". Any other string skips the grouping and keeps the
         // database order.
         String showCategories = guiConfig.getProperty( "useCategories", "true" );
         if( !"true".equals( showCategories ) )
         {
            deviceList.addAll( database.getDeviceList() );
            return deviceList;
         }
      }

      Vector daliList = new Vector();
      Vector smiList  = new Vector();
      Vector intList  = new Vector();
      Vector extList  = new Vector();

      for( Iterator deviceIterator = database.getDeviceList().iterator(); deviceIterator.hasNext();)
      {
         DeviceInterface device = (DeviceInterface) deviceIterator.next();
         SubbusID sid = device.getSubbusId();
         // The DALI test comes before the SMI test. INTERNAL is compared by identity, and a null
         // subbus id that is not INTERNAL lands in the external group.
         if( sid != null && sid.isDali() )
            daliList.add( device );
         else
         if( sid != null && sid.isSmi() )
            smiList.add( device );
         else
         if( sid == SubbusID.INTERNAL )
            intList.add( device );
         else
            extList.add( device );
      }

      // Collections.sort is stable, so devices on the same line keep their database order.
      Collections.sort( daliList, new SubbusLineComparator() );
      Collections.sort( smiList, new SubbusLineComparator() );

      // Final order is external, DALI, SMI, then internal devices.
      deviceList.addAll( extList );
      deviceList.addAll( daliList );
      deviceList.addAll( smiList );
      deviceList.addAll( intList );

      return deviceList;
   }

   class SubbusLineComparator implements Comparator
   {
      public int compare( Object o1, Object o2 )
      {
         // Two devices are compared through their subbus ids by a recursive call. Two ids compare
         // by line number, and any other pair, including a null id, counts as equal.
         if( (o1 instanceof DeviceInterface) && (o2 instanceof DeviceInterface) )
         {
            SubbusID sid1 = ((DeviceInterface)o1).getSubbusId();
            SubbusID sid2 = ((DeviceInterface)o2).getSubbusId();

            return( compare( sid1, sid2 ) );
         }
         else
         if( (o1 instanceof SubbusID) && (o2 instanceof SubbusID) )
            return( ((SubbusID)o1).getLine() - ((SubbusID)o2).getLine() );

         return( 0 );
      }
   }


   protected void buildNvList( Vector list, int objRef )
   {
      for( int i = 0; i < list.size(); i++ )
      {
         DataPointInterface dp = (DataPointInterface) list.get( i );

         // objIdx is the 1-based position within the object, and ircIndex is the 0-based position
         // in nvList. For example, the first NV of an object that follows three earlier NVs gets
         // objIdx 1 and ircIndex 3.
         NV nv = new NV( dp, objRef, i+1, nvList.size() );
         nvList.add( nv );
         nvTable.put( dp.getHandle(), nv );
      }
   }

   public List getNvList()
   {
      // Callers get a new list, so adding or removing entries does not touch nvList.
      return( new Vector( nvList ) );
   }

   /**
    * First "nuvie" simple NV
    */
   protected String simpleNvCharacteristic( DataPointInterface nv )
   {
      // SNVT index 95 is declared with two elements
      if( nv.getSnvtIndex() == 95 )
         return( "1 0 0 0 0\n"+
                 "1 0 0 1 0" );

      // The fourth field is 1 for signed base types, and the fifth is the size when it is above 1,
      // otherwise 0. So a signed 2-byte point gives "1 0 0 1 2" and a 1-byte unsigned point gives
      // "1 0 0 0 0".
      String prefix = "1 0 0 ";
      if( nv.getBaseType().startsWith( "signed" ) )
         prefix += "1 ";
      else
         prefix += "0 ";

      int size = nv.getSize();
      if( size > 1 )
         prefix += ""+size;
      else
         prefix += "0";

      return( prefix );
   }

   public class NV
   {
      DataPointInterface nv;
      String pname;
      String selfdoc;

      int ircIndex;

      /**
       * nvProgName advances nvCounter, so the order in which NVs are created fixes their
       * unique-name suffixes.
       */
      public NV( DataPointInterface nv, int objRef, int objIdx, int ircIndex )
      {
         this.nv = nv;

         this.ircIndex = ircIndex;
         pname = nvProgName( nv );
         selfdoc = nvSelfDocString( nv, objRef, objIdx );
      }

      public String toString()
      {
         return( pname+" "+selfdoc );
      }

      public String getProgramName()
      {
         return( pname );
      }

      public String getSelfDoc()
      {
         return( selfdoc );
      }

      public int getIrcIndex()
      {
         return( ircIndex );
      }

      public DataPointInterface getDataPoint()
      {
         return( nv );
      }
   }

   public NV findNV( DataPointInterface dp )
   {
      return( (NV) nvTable.get( dp.getHandle() ) );
   }

   public String getIrcSelfDoc()
   {
      return( ircSelfDoc.toString() );
   }

   public void export( OutputStream os )
      throws IOException
   {
      // Clearing before loading keeps repeated exports from appending a second copy of the
      // template.
      headerTemplate.clear();
      varTemplate.clear();
      loadTemplates();

      PrintStream out = new PrintStream( os );

      // The date is stamped on each export, and the declaration count reflects the last build().
      setProperty( "xif.date", ""+(new Date()) );
      setProperty( "xif.nvDecl.count", ""+nvList.size() );

      exportHeader( out );
   }

   protected void exportHeader( PrintStream out )
      throws IOException
   {
      Iterator iterator = headerTemplate.iterator();

      while( iterator.hasNext() )
      {
         String line = iterator.next().toString();

         out.println( StringUtils.expand( line, dictionary ) );
      }

      // After the expanded header come the node self-doc, one blank line, and then the NV blocks
      // in nvList order.
      exportSdString( out, ircSelfDoc.toString() );
      out.println();

      Iterator nvIterator = nvList.iterator();

      while( nvIterator.hasNext() )
      {
         NV nv = (NV) nvIterator.next();

         exportNv( out, nv );
      }
   }

   protected void exportSdString( PrintStream out, String sdString )
   {
      if( sdString == null )
         return;

      // Extract lines of 60 characters from Self Doc string
      while( sdString.length() > SD_LINE_LENGTH )
      {
         // Each chunk gets only an opening quote. A 130-character string prints chunks of 60, 60
         // and 10 characters.
         out.print( '\"' );

         out.println( sdString.substring( 0, SD_LINE_LENGTH ) );

         sdString = sdString.substring( SD_LINE_LENGTH );
      }

      // A string of exactly 60 characters skips the loop and is printed here as one line. An empty
      // string prints nothing.
      if( sdString.length() > 0 )
      {
         out.print( '\"' );
         out.println( sdString );
      }
   }

   protected void exportNv( PrintStream out, NV nv )
   {
      // These keys are overwritten for each NV, and the last NV's values remain in the dictionary
      // afterwards.
      dictionary.setProperty( "xif.nv.name", nv.pname );
      dictionary.setProperty( "xif.nv.index", ""+nv.ircIndex );
      dictionary.setProperty( "xif.nv.arraySize", "0" );
      // Written as 1 for NVO points and 0 for every other direction.
      dictionary.setProperty( "xif.nv.dir", (nv.nv.getDirection() == DataPointDirection.NVO) ? "1" : "0" );
      // Given the same leading quote as the self-doc chunks.
      dictionary.setProperty( "xif.nv.selfdoc", "\""+nv.selfdoc );
      dictionary.setProperty( "xif.nv.snvtIndex", ""+nv.nv.getSnvtIndex() );

      String nvChar = simpleNvCharacteristic( nv.nv );

      // The count is one more than the number of newlines: 2 for SNVT index 95 and 1 otherwise.
      dictionary.setProperty( "xif.nv.elementCount", ""+(StringUtils.count( nvChar, '\n' )+1) );

      Iterator iterator = varTemplate.iterator();

      while( iterator.hasNext() )
      {
         String line = iterator.next().toString();
         out.println( StringUtils.expand( line, dictionary ) );
      }

      // The characteristic lines follow the expanded variable block.
      out.println( nvChar );
   }

   public static Vector prepareObjectNVs( ObjectInterface obj )
   {
      // A new arbiter is made for each call. Accepted points keep the object's list order.
      NvExclusionArbiter nvExclusion = new NvExclusionArbiter();
      Vector nvList = new Vector();

      for( Iterator dpIterator = obj.getDataPointList().iterator(); dpIterator.hasNext();)
      {
         DataPointInterface dp = (DataPointInterface) dpIterator.next();

         if( nvExclusion.accept( dp ) )
            nvList.add( dp );
      }

      return( nvList );
   }

   public String nvProgName( DataPointInterface nv )
   {
      String progName = nv.getName();

      if( uniqueNvNames )
         progName = cutNvName( nv.getName(), 12 )+"_"+StringUtils.fill( Integer.toString( nvCounter, 16 ).toUpperCase(), 3, '0' );
      else
         progName = cutNvName( nv.getName(), 16 );

      // The counter advances in both modes, so enabling unique names does not change which value
      // each NV receives.
      nvCounter++;

      return progName;
   }

   public static String nvSelfDocString( DataPointInterface nv, int objRef, int objIdx )
   {
      // Walks from the data point to its object and then to that object's device.
      DeviceInterface dev = nv.getParent().getParent();

      SubbusID sid = dev.getSubbusId();
      String devNum = StringUtils.fill( ""+dev.getIndex(), 2, '0' );
      String nvIndex = nv.getNvIndexString();

      String member = nv.getMemberSpec();

      // A blank or missing member spec becomes "|" followed by the 1-based index within the
      // object.
      if( member == null || member.trim().length() == 0 )
         member = "|"+objIdx;

      // For objRef 2, objIdx 3 and no member spec, the result is "@2|3;IRC(" plus the subbus code,
      // the device number filled to width 2, a comma, the NV index string and ")".
      return( "@"+objRef+member+";IRC("+sid.getCode()+devNum+","+nvIndex+")" );
   }

   public static String cutNvName( String name, int length )
   {
      // Names no longer than the limit, or at most three characters, are returned unchanged.
      if( (name.length() <= 3) || (name.length() <= length) )
         return( name );

      // The first three characters are kept as they are, and the rest go through omitChars with
      // "aeiouy".
      String buf = name.substring( 0, 3 ) + StringUtils.omitChars( name.substring( 3 ), "aeiouy" );

      // If the shortened form falls below the limit, the original name is cut instead, so both
      // paths return exactly length characters.
      if( buf.length() < length )
         return( name.substring( 0, length ) );

      return( buf.substring( 0, length ) );
   }

} // XifGenerator
