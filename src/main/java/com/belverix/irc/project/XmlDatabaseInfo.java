package com.belverix.irc.project;

import com.belverix.event.EditListener;
import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Wraps one database element of a project or logger config; setters edit the XML in place and
 * report the edit upward.
 */
public class XmlDatabaseInfo extends AbstractDatabaseInfo
{
   //
   // Attributes
   //
   XmlProject          project;
           String parentBaseDir;
          ElementAdapter  spec;
   XmlInstallOptions installOptions;

   /**
    * Default constructor for stand-alone use.
    */
   public XmlDatabaseInfo (Element spec)
   {
      this (spec, (XmlProject) null);
   }

   /**
    * Construct with a base directory.
    */
   public XmlDatabaseInfo (Element spec, String baseDir)
   {
      this (spec, (XmlProject) null);
      // Set after the delegating constructor, which leaves the base directory null when there is
      // no project.
      parentBaseDir = baseDir;
   }

   /**
    * Establish attributes.
    */
   public XmlDatabaseInfo (Element spec, XmlProject parent)
   {
      project        = parent;
      if (project != null)
         parentBaseDir = project.getBaseDir();
      this.spec      = new ElementAdapter (spec);

      // Only the first install child is used for this database's options.
      Element item = Walker.getSubElement (spec, "install");
      if (item != null)
         installOptions = new XmlInstallOptions (item, parent);
   }

   // ProjectElementInterface method
   public ProjectInterface getParent()
   {
      return project;
   }

   // DatabaseInfoInterface method
   public String getConfigName()
   {
      return spec.getAttribute ("config");
   }

   // DatabaseInfoInterface method
   public String getDirectoryName()
   {
      return spec.getAttribute ("dir");
   }

   // DatabaseInfoInterface method
   public String getBaseDir()
   {
      // Terminate if no base directory
      if (parentBaseDir == null)
         return getDirectoryName();

      // Terminate if already absolute
      File name = new File (getDirectoryName());
      if ( name.isAbsolute())
         return getDirectoryName();

      // Return name based on parent directory
      return new File (parentBaseDir, getDirectoryName()).getAbsolutePath();
   }

   // DatabaseInfoInterface method
   public void setConfigName (String config)
   {
      spec.setAttribute ("config", config);
      fireEdit();
   }

   // DatabaseInfoInterface method
   public void setDirectoryName (String dir)
   {
      spec.setAttribute ("dir", dir);
      fireEdit();
   }

   // DatabaseInfoInterface method
   public InstallOptionsInterface getInstallOptions()
   {
      return installOptions;
   }

   // DatabaseInfoInterface method
   public boolean hasAddress()
   {
      return spec.hasText ("address");
   }

   // DatabaseInfoInterface method
   public String getAddressHost()
   {
      return spec.getAttribute ("address", "host");
   }

   // DatabaseInfoInterface method
   public int getAddressPort()
   {
      // The port defaults to 7 when the attribute is missing or not a number.
      return NumberUtils.parseInt (spec.getAttribute ("address", "port"),
                                   7);
   }

   // DatabaseInfoInterface method
   public void setAddressHost (String host)
   {
      spec.setAttribute ("address", "host", host);
      fireEdit();
   }

   // DatabaseInfoInterface method
   public void setAddressPort (int port)
   {
      spec.setAttribute ("address", "port", "" + port);
      fireEdit();
   }

   // DatabaseInfoInterface method
   public void clearAddress()
   {
      Element addr = Walker.getSubElement (spec.element, "address");
      if (addr != null)
         spec.element.removeChild (addr);
      fireEdit();
   }

   /**
    * Rebroadcast project's edit event if present.
    * Handlers should establish themselves as EditListener on project.
    */
   protected void fireEdit()
   {
      // Edits reach the project manager directly, skipping the project's own fireEdit.
      if ((project != null) && (project.parent instanceof EditListener))
         project.parent.editPerformed (this);
   }
}
