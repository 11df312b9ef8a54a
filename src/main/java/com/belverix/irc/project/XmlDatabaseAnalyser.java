/*
 * Summarizes one database's stored XML configuration into status values: device count, dirty
 * devices or CP points, the connection host and port, and the forced offline flag. refresh loads
 * the document named by the database info, walks device_list down through each device's objects
 * and their interface points, then reads the irc element, writing the results into fields. The
 * constructor runs refresh once, and refresh shares the object lock with the getters.
 */
package com.belverix.irc.project;

import com.belverix.irc.FileStorage;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.XmlIrcConfig;
import com.belverix.util.Debug;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDatabaseAnalyser implements DatabaseAnalyserInterface
{
   //
   // Attributes
   //
   DatabaseInfoInterface info;

   String name;
   String description;
   String host;
   int port;

   /**
    * Counters and flags are reset only when a device_list element exists; without one they keep
    * the values from an earlier refresh.
    */
   int deviceCount;
   boolean hasDirtyDevice;
   boolean hasDirtyCp;
   /**
    * Set false when a refresh begins and true only once the pass reaches its end, so it stays
    * false with no info or after an IOException.
    */
   boolean isCompleted;
   boolean isOfflineForced;

   /**
    * Establish attributes.
    */
   public XmlDatabaseAnalyser (DatabaseInfoInterface info)
   {
      this.info = info;
      // A load failure is only logged, so the object still exists with default fields and
      // isCompleted false.
      try
      {
         refresh ();
      }
      catch (IOException ioe)
      {
         Debug.error (ioe);
      }
   }

   // DatabaseAnalyserInterface method
   public synchronized String getName()
   {
      return name;
   }

   // DatabaseAnalyserInterface method
   public synchronized String getDescription()
   {
      return description;
   }

   // DatabaseAnalyserInterface method
   public synchronized String getHost()
   {
      return host;
   }

   // DatabaseAnalyserInterface method
   public synchronized int getPort()
   {
      return port;
   }

   // DatabaseAnalyserInterface method
   public synchronized int getDeviceCount()
   {
      return deviceCount;
   }

   // DatabaseAnalyserInterface method
   public synchronized boolean hasDirtyDevice()
   {
      return hasDirtyDevice;
   }

   // DatabaseAnalyserInterface method
   public synchronized boolean hasDirtyCp()
   {
      return hasDirtyCp;
   }


   // DatabaseAnalyserInterface method
   public synchronized boolean isCompleted()
   {
      return isCompleted;
   }

   // DatabaseAnalyserInterface method
   public synchronized boolean isOfflineForced()
   {
      return isOfflineForced;
   }

   // Object method
   public String toString()
   {
      StringBuffer buf = new StringBuffer ();
      buf.append (name);
      buf.append (" (");
      buf.append (description);
      buf.append (") ");

      // The connection part is left out while host is still null, that is, while no address has
      // come from the info or the IRC config.
      if (host != null)
      {
         buf.append ("connection: ");
         buf.append (host);
         buf.append (':');
         buf.append (port);
         buf.append (' ');
      }

      buf.append ("devices: ");
      buf.append (deviceCount);
      buf.append (" need reinstall: ");
      buf.append (hasDirtyDevice);
      buf.append (" need CP write: ");
      buf.append (hasDirtyCp);

      return buf.toString();
   }

   // DatabaseAnalyserInterface method
   public synchronized void refresh()
      throws IOException
   {
      // Establish transient default values
      isCompleted = false;

      if (info != null)
      {
         // Open database
         FileStorage storage = new FileStorage (info.getBaseDir());
         String confName     = info.getConfigName();
         // A missing or empty config name falls back to a fixed default document name.
         if ((confName == null) || (confName.length() == 0))
            confName = "IRC Controller REG IP-1111";
         Document doc        = storage.loadDocument (confName);
         Element root        = doc.getDocumentElement();
         name                = info.getDirectoryName();
         description         = confName;

         // Analyze devices
         Element deviceList = Walker.getSubElement (root, "device_list");
         if (deviceList != null)
            analyzeDeviceList (deviceList);

         // Analyze IRC config
         Element irc = Walker.getSubElement (root, "irc");
         if (irc != null)
            try
            {
               // A NullPointerException while reading the IRC settings is logged, and the pass
               // still ends with isCompleted true.
               analyzeIrcConfig (new XmlIrcConfig (null, irc));
            }
            catch (NullPointerException x)
            {
               Debug.error (x);
            }

         isCompleted = true;
      }
   }

   /**
    * Host and port come from the database info's own address when it has one, otherwise from the
    * IRC config, but only when its serial port is disabled; in that case they keep their earlier
    * values.
    */
   protected void analyzeIrcConfig (IrcConfigInterface ircConfig)
   {
      if (info.hasAddress())
      {
         host = info.getAddressHost();
         port = info.getAddressPort();
      }
      else
      {
         if (! ircConfig.isSerialPortEnabled())
         {
            host = ircConfig.getAddressHost();
            port = ircConfig.getAddressPort();
         }
      }
      isOfflineForced = ircConfig.isOffline();
   }

   protected void analyzeDeviceList (Element list)
   {
      deviceCount       = 0;
      hasDirtyDevice    = false;
      hasDirtyCp        = false;

      for (Element dev = Walker.getSubElement (list, "device");
           dev != null; dev = Walker.getNextNamesake (dev))
      {
         deviceCount ++;

         {
            ElementAdapter adapter = new ElementAdapter (dev);

            String idx = dev.getAttribute ("index");
            // A device is dirty when its index is missing, empty or -1; for example index="-1"
            // sets the flag and index="0" does not.
            if ((idx == null) || (idx.length() == 0) || idx.equals ("-1"))
               hasDirtyDevice = true;

            String nid = adapter.getText ("neuron_id");
            if ((nid == null) || (nid.length() == 0))
               hasDirtyDevice = true;
         }
         // Points below the device can also set either flag, so a device with index 3 and a
         // neuron_id still makes hasDirtyDevice true through one nv point with ircidx -1.
         analyzeObjectList (dev);
      }
   }

   protected void analyzeObjectList (Element list)
   {
      for (Element obj = Walker.getSubElement (list, "object");
           obj != null; obj = Walker.getNextNamesake (obj))
      {
         Element infc = Walker.getSubElement (obj, "interface");
         if (infc != null)
            analyzePointList (infc);
      }
   }

   protected void analyzePointList (Element list)
   {
      for (Element point = Walker.getSubElement (list, "point");
           point != null; point = Walker.getNextNamesake (point))
      {
         String handle = point.getAttribute ("handle");
         if (handle != null)
         {
            // Only handles starting with nv or cp matter. For example, handle cp5 with dirty="1"
            // sets hasDirtyCp, while nv2 with ircidx="-1" sets hasDirtyDevice.
            if (handle.startsWith ("nv"))
            {
               String ircidx = point.getAttribute ("ircidx");
               if ((ircidx != null) && ircidx.equals ("-1"))
                  hasDirtyDevice = true;
            }
            else
            if (handle.startsWith ("cp"))
            {
               String dirty = point.getAttribute ("dirty");
               if ((dirty != null) && dirty.equals ("1"))
                  hasDirtyCp = true;
            }
         }
      }
   }
}
