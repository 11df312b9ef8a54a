/*
 * Wraps one project element of the XML and keeps Java objects for its children in step with it: a
 * list of database entries and a table of install options keyed by id. Adds, removes and setters
 * change both the lists and the DOM element. They then report through fireEdit to the owning
 * XmlProjectMan, which marks itself modified and notifies its listeners.
 */
package com.belverix.irc.project;

import com.belverix.event.EditListener;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

public class XmlProject implements ProjectInterface
{
   //
   // Attributes
   //
   XmlProjectMan parent;
   ElementAdapter spec;
   Vector dbInfoList;
   XmlInstallOptions installOptions;
   /**
    * Maps each install element's id attribute to its options, while installOptions holds the first
    * install in document order.
    */
   Hashtable installTable;

   public XmlProject (Element spec)
   {
      // Establish attributes
      this.spec = new ElementAdapter (spec);

      // Build database info list
      dbInfoList = new Vector();
      Element item = Walker.getSubElement (spec, "database");
      while (item != null)
      {
         dbInfoList.add (new XmlDatabaseInfo (item, this));
         item = Walker.getNextNamesake (item);
      }

      // Build install options list
      installTable = new Hashtable();
      item = Walker.getSubElement (spec, "install");
      while (item != null)
      {
         XmlInstallOptions opt = new XmlInstallOptions (item, this);
         // DOM returns an empty string for a missing id, so install elements that share an id, or
         // have none, share one key and the later one wins in the table.
         installTable.put (item.getAttribute ("id"), opt);
         if (installOptions == null)
            installOptions = opt;
         item = Walker.getNextNamesake (item);
      }
   }

   public XmlProject (Element spec, XmlProjectMan parent)
   {
      // Children built inside this(spec) see parent unset, but they keep a reference to this
      // project and check parent only when firing, so their later edits still reach the manager.
      this (spec);

      // Establish attributes
      this.parent = parent;
   }

   /**
    * Return the project name as a string for the sake of display.
    */
   public String toString()
   {
      return getName();
   }

   // ProjectElementInterface method
   public ProjectManInterface getParent()
   {
      return parent;
   }

   // ProjectInterface method
   public List getDatabaseInfoList()
   {
      return dbInfoList;
   }

   // ProjectInterface method
   public DatabaseInfoInterface addDatabaseInfo()
   {
      XmlDatabaseInfo info = null;
      if (spec != null)
      {
         // The new database element goes at the end of the project element, matching its place at
         // the end of the list.
         Element item = spec.element.getOwnerDocument().createElement ("database");
         spec.element.appendChild (item);
         info = new XmlDatabaseInfo (item, this);
         dbInfoList.add (info);
         fireEdit();
      }
      return info;
   }

   // ProjectInterface method
   public void removeDatabaseInfo (DatabaseInfoInterface info)
   {
      if (dbInfoList.indexOf (info) >= 0)
      {
         dbInfoList.remove (info);
         if (info instanceof XmlDatabaseInfo)
         {
            XmlDatabaseInfo xInfo = (XmlDatabaseInfo) info;
            // The DOM child is removed only for XmlDatabaseInfo; other implementations are only
            // dropped from the list.
            spec.element.removeChild (xInfo.spec.element);
         }
         fireEdit();
      }
   }

   // ProjectInterface method
   public String getDescription()
   {
      return spec.getText ("description");
   }

   // ProjectInterface method
   public String getName()
   {
      return spec.getText ("name");
   }

   // ProjectInterface method
   public void setDescription (String description)
   {
      spec.setText ("description", description);
      fireEdit();
   }

   // ProjectInterface method
   public void setName (String name)
   {
      spec.setText ("name", name);
      fireEdit();
   }

   // ProjectInterface method
   public String getBaseDir()
   {
      return spec.getAttribute ("basedir");
   }

   // ProjectInterface method
   public void setBaseDir (String baseDir)
   {
      // Database entries copy the base directory when they are built, so existing entries keep the
      // old one, while install options read it on each call.
      spec.setAttribute ("basedir", baseDir);
      fireEdit();
   }

   // ProjectInterface method
   public InstallOptionsInterface getInstallOptions()
   {
      if (installOptions == null && spec != null)
      {
         // With no install element yet, one with id basic is created, appended and registered, so
         // later calls return the same object.
         Element elem = spec.element.getOwnerDocument().createElement ("install");
         spec.element.appendChild (elem);
         elem.setAttribute ("id", "basic");
         installOptions = new XmlInstallOptions (elem, this);
         installTable.put (elem.getAttribute ("id"), installOptions);
      }
      return installOptions;
   }

   // ProjectInterface method
   public InstallOptionsInterface getInstallOptions (String id)
   {
      if (id == null)
         return getInstallOptions();

      // An unknown id gives null; only a null id falls back to the default options.
      return (InstallOptionsInterface) installTable.get (id);
   }

   /**
    * Report the edit to the project manager if present.
    */
   public void fireEdit()
   {
      if (parent instanceof EditListener)
         parent.editPerformed (this);
   }
}
