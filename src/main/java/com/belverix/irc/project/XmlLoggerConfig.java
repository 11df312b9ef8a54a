/*
 * Turns a logger configuration element into a running logger made of a database reference, a list
 * of outputs and a list of points to poll. start opens the database through the database info and
 * rebuilds outputs and points from the XML. It then hands the opened outputs to a LoggerPoller
 * running on its own thread and starts each point polling into it. stop undoes these steps in
 * reverse, and a JVM shutdown hook can call it on exit. start, stop and isRunning share the object
 * lock, and a non-null loggerPoller is what marks the logger as running.
 */
package com.belverix.irc.project;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.TimeIntervalParser;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Handles the structure of a LoggerConfig document.
 * Can be loaded onto a thread for execution.
 */
public class XmlLoggerConfig
{
   //
   // Attributes
   //
               File      filePath;
   ElementAdapter          spec;
   DatabaseInfoInterface  databaseInfo;

   Vector outputs = new Vector();
   /**
    * Both lists are rebuilt from the XML on every start, and getPoints hands out this Vector
    * directly.
    */
   Vector points  = new Vector();

   LoggerPoller loggerPoller;

   /**
    * Default XML constructor with no default base directory.
    */
   public XmlLoggerConfig (Element spec)
   {
      this (spec, (String) null);
   }

   /**
    * Establish attributes.
    */
   public XmlLoggerConfig (Element spec, String filePath)
   {
      this.spec      = new ElementAdapter (spec);
      // With a file path, the database directory is resolved against the folder holding that file;
      // for example, a config at conf/log.xml with database dir db1 uses conf/db1, made absolute.
      if (filePath != null)
         this.filePath = new File (filePath);

      Element db = Walker.getSubElement (spec, "database");
      // Without a database child, databaseInfo stays null and start fails with an IOException.
      if (db != null)
      {
         if (this.filePath == null)
            databaseInfo = new XmlDatabaseInfo (db);
         else
            databaseInfo = new XmlDatabaseInfo (db, this.filePath.getAbsoluteFile().getParent());
      }
   }

   /**
    * Build outputs and points specification from the given database.
    */
   public void build (DatabaseInterface db)
   {
      buildOutputs();
      buildPoints (db);
   }

   protected void buildOutputs()
   {
      // Clearing first lets build run again without duplicating outputs.
      outputs.clear();
      for (Element item = Walker.getSubElement (spec.element, "output");
           item != null; item = Walker.getNextNamesake (item))
      {
         ElementAdapter adapter = new ElementAdapter (item);
         // The format is lower-cased before comparing, so CSV and Bin100 are both accepted; any
         // other value is logged and produces no output.
         String format = adapter.getAttribute ("format").toLowerCase();
         if (format.equals ("csv"))
            outputs.add (createCsvOutput (adapter));
         else
         if (format.equalsIgnoreCase ("bin100"))
            outputs.add (createBin100Output (adapter));
         else
            Debug.message (this, "Unknown output format: " + format);
      }
   }

   protected LoggerOutputInterface createCsvOutput (ElementAdapter adapter)
   {
      LoggerOutputCsv logger = new LoggerOutputCsv();
      logger.setFilePattern (adapter.getAttribute ("file"));
      // Each numeric attribute is parsed with the logger's current value passed as the fallback.
      logger.setMaxLines (NumberUtils.parseInt (adapter.getAttribute ("maxrecords"),
                                                logger.getMaxLines()));
      logger.setMaxLogs (NumberUtils.parseInt (adapter.getAttribute ("maxlogs"),
                                               logger.getMaxLogs()));
      logger.setTimeFormat (adapter.getAttribute ("time", "format"));
      logger.setLineFormat (adapter.getAttribute ("line", "format"));
      return logger;
   }

   protected LoggerOutputInterface createBin100Output (ElementAdapter adapter)
   {
      LoggerOutputBin100 logger = new LoggerOutputBin100();
      logger.setMaxRecords (NumberUtils.parseInt (adapter.getAttribute ("maxrecords"),
                                                  logger.getMaxRecords()));
      logger.setDataDirectory (adapter.getAttribute ("dir"));
      logger.setLogNumber (NumberUtils.parseInt (adapter.getAttribute ("num"),
                                                 logger.getLogNumber()));
      return logger;
   }

   protected void buildPoints (DatabaseInterface db)
   {
      points.clear();
      for (Element item = Walker.getSubElement (spec.element, "point");
           item != null; item = Walker.getNextNamesake (item))
      {
         ElementAdapter adapter = new ElementAdapter (item);
         String handle = adapter.getAttribute ("handle");
         // A handle not found in the database is logged and the point is skipped, so the points
         // list can be shorter than the number of point elements.
         DataPointInterface dp = db.findDataPointHandle (handle);
         if (dp != null)
            points.add (createPoint (adapter, dp));
         else
            Debug.message (this, "Data point not found: " + handle);
      }
   }

   protected LoggerPoint createPoint (ElementAdapter adapter, DataPointInterface dp)
   {
      LoggerPoint point = new LoggerPoint (dp);
      point.setPollInterval (getInterval (adapter, "pollinterval"));
      point.setLogInterval  (getInterval (adapter, "loginterval"));
      point.setLogOnChange  (getBoolean (adapter, "logchange"));
      return point;
   }

   protected long getInterval (ElementAdapter adapter, String name)
   {
      // The interval is the named child's text together with that child's unit attribute, both
      // handed to TimeIntervalParser.
      String value = adapter.getText (name);
      String unit  = adapter.getAttribute (name, "unit");
      return TimeIntervalParser.parse (value, unit);
   }

   protected boolean getBoolean (ElementAdapter adapter, String name)
   {
      String value = adapter.getText (name);
      // Only the text true, in any case, gives true; a missing element or any other text gives
      // false.
      return "true".equalsIgnoreCase (value);
   }

   /**
    * Open the database and start logging.
    */
   public synchronized void start()
      throws IOException
   {
      // Stop a running logger first
      if (loggerPoller != null)
         stop();
      Debug.message ("Starting logger: " + getName());
      // Build elements
      if (databaseInfo != null)
      {
         // openDatabase may throw IOException, which leaves the logger not running because
         // loggerPoller is still null.
         DatabaseInterface database = databaseInfo.openDatabase();
         build (database);
         loggerPoller = new LoggerPoller (database);

         // Add outputs
         for (Iterator outputIter  = outputs.iterator();
                       outputIter.hasNext(); )
         {
            LoggerOutputInterface output = (LoggerOutputInterface) outputIter.next();
            // An output that fails to open is logged and never added to the poller, but it stays
            // in outputs and stop still closes it.
            try
            {
               output.open();
               loggerPoller.addOutput (output);
            }
            catch (IOException ioe)
            {
               Debug.error (ioe);
            }
         }

         // Start logging
         new Thread (loggerPoller).start();

         // Add points to poller
         for (Iterator pointIter  = points.iterator();
                       pointIter.hasNext(); )
         {
            LoggerPoint point = (LoggerPoint) pointIter.next();
            // Points start only after the poller thread and its outputs are in place.
            point.startPolling (loggerPoller);
         }
      }
      else
         throw new IOException ("No database to open");   }

   /**
    * Stop polling and close the outputs.
    */
   public synchronized void stop()
   {
      Debug.message ("Stopping logger: " + getName());

      // Take down poller
      for (Iterator pointIter = points.iterator(); pointIter.hasNext(); )
      {
         LoggerPoint point = (LoggerPoint) pointIter.next();
         // Points are stopped before the poller is halted and before the outputs close, the
         // reverse of start.
         point.stopPolling();
      }

      // Shut down logger
      if (loggerPoller != null)
         loggerPoller.halt();

      // Clearing the reference is what makes isRunning report false.
      loggerPoller = null;

      // Close outputs
      for (Iterator outputIter = outputs.iterator(); outputIter.hasNext(); )
      {
         LoggerOutputInterface output = (LoggerOutputInterface) outputIter.next();
         try
         {
            // Each output is closed on its own, so one failure does not keep the rest open.
            output.close();
         }
         catch (IOException ioe)
         {
            Debug.error (ioe);
         }
      }
   }

   /**
    * Return boolean indicator if logging is running.
    */
   public synchronized boolean isRunning()
   {
      return loggerPoller != null;
   }

   //
   // Shutdown handler
   //

   /**
    * Register for shutdown when the JVM exits.
    */
   public void registerShutdown()
   {
      // The hook holds this config and calls stop at JVM exit, but only if logging is still
      // running.
      Runtime.getRuntime().addShutdownHook (new Shutdown (this));
   }

   /**
    * Handle virtual machine shutdown, such as when you type control-C.
    */
   public static class Shutdown extends Thread
   {
      //
      // Attributes
      //
      private final XmlLoggerConfig config;

      public Shutdown (XmlLoggerConfig config)
      {
         this.config = config;
      }

      public void run()
      {
         Debug.message ("Application shutdown!");
         if (config.isRunning())
            config.stop();
      }
   }

   //
   // Command line operation
   //

   /**
    * Use command line arguments for quick test.
    */
   public static void main (String [] args)
   {
      if (args.length > 0)
      {
         System.out.println ("Loading config: " + args[0]);
         try
         {
            Loader loader = new Loader();
            // The file path is passed on so a relative database directory resolves next to the
            // config file.
            Document doc = loader.load (args [0]);
            XmlLoggerConfig logger = new XmlLoggerConfig (
               doc.getDocumentElement(), args [0]
            );
            // Registering before start puts the hook in place as soon as logging begins.
            logger.registerShutdown();
            logger.start();
         }
         catch (IOException ioe)
         {
            System.err.println ("I/O Error: " + ioe.getMessage());
         }
         catch (SAXException sax)
         {
            System.err.println ("XML Error: " + sax.getMessage());
         }
      }
   }

   //
   // Element accessors
   //

   public String getName()
   {
      return spec.getText ("name");
   }

   public void setName (String name)
   {
      spec.setText ("name", name);
   }

   public String getDescription()
   {
      return spec.getText ("description");
   }

   public void setDescription (String description)
   {
      spec.setText ("description", description);
   }

   public DatabaseInfoInterface getDatabaseInfo()
   {
      return databaseInfo;
   }

   /**
    * Returns the live list, which the next build clears and refills.
    */
   public Vector getPoints()
   {
      return points;
   }
}
