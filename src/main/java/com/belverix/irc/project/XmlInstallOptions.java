/*
 * Exposes one install element of a project's XML as install settings: the firmware package,
 * process instructions, and FTP login and password. Reads and writes go straight to the wrapped
 * element, except login and password, which are held in the pp object. That object is filled from
 * the ftp element's pp attribute at construction and written back there after each change. Every
 * setter then reports the edit to the owning project's manager when there is one.
 */
package com.belverix.irc.project;

import com.belverix.event.EditListener;
import com.belverix.util.PP;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.io.File;

import org.w3c.dom.Element;

public class XmlInstallOptions implements InstallOptionsInterface
{
   //
   // Attributes
   //
   XmlProject       project;
   ElementAdapter   spec;
               PP      pp;

   /**
    * Default XML constructor (for when not attached to project).
    */
   public XmlInstallOptions (Element spec)
   {
      this.spec   = new ElementAdapter (spec);
      pp = new PP();

      String crypt = this.spec.getAttribute ("ftp", "pp");
      // A missing or blank attribute leaves pp as newly constructed.
      if ((crypt != null) && (crypt.trim().length() > 0))
         pp.decode (crypt);
   }

   public XmlInstallOptions (Element spec, XmlProject parent)
   {
      this (spec);
      project     = parent;
   }

   // InstallOptionsInterface method
   public String getFirmwarePackagePath()
   {
      // Terminate if no project related
      if (project == null)
         return getFirmwarePackage();

      // A relative package name is resolved against the project's base directory, which is read on
      // each call; for example, fw/pkg.bin under base /proj gives /proj/fw/pkg.bin, while an
      // absolute name is returned as is.
      File path = new File (getFirmwarePackage());
      if (path.isAbsolute())
         return path.getPath();
      else
         return new File (project.getBaseDir(), getFirmwarePackage()).getPath();
   }

   // ProjectElementInterface method
   public ProjectInterface getProject()
   {
      return project;
   }

   // InstallOptionsInterface method
   public String getFirmwarePackage()
   {
      return spec.getAttribute ("firmware", "package");
   }

   // InstallOptionsInterface method
   public String getFtpLogin()
   {
      return pp.getUser();
   }

   // InstallOptionsInterface method
   public String getFtpPassword()
   {
      return pp.getPassword();
   }

   // InstallOptionsInterface method
   public boolean hasFtpOptions()
   {
      return spec.hasText ("ftp");
   }

   // InstallOptionsInterface method
   public void clearFtpOptions()
   {
      Element ftp = Walker.getSubElement (spec.element, "ftp");
      if (ftp != null)
         spec.element.removeChild (ftp);
      fireEdit();
   }

   // InstallOptionsInterface method
   public String getProcessInstructions()
   {
      return spec.getText ("process");
   }

   // InstallOptionsInterface method
   public void setFirmwarePackage (String firmwarePackage)
   {
      spec.setAttribute ("firmware", "package", firmwarePackage);
      fireEdit();
   }

   // InstallOptionsInterface method
   public void setFtpLogin (String ftpLogin)
   {
      pp.setUser (ftpLogin);
        // The whole pp attribute is rewritten on each set, so login and password are always stored
        // together.
        spec.setAttribute ("ftp", "pp", pp.encode());
      fireEdit();
   }

   // InstallOptionsInterface method
   public void setFtpPassword (String ftpPassword)
   {
      pp.setPassword (ftpPassword);
        spec.setAttribute ("ftp", "pp", pp.encode());
      fireEdit();
   }

   // InstallOptionsInterface method
   public void setProcessInstructions (String processInstructions)
   {
      spec.setText ("process", processInstructions);
      fireEdit();
   }

   /**
    * Rebroadcast project's edit event if present.
    * Handlers should establish themselves as EditListener on project.
    */
   protected void fireEdit()
   {
      // Without a project, or with a manager that is not an EditListener, the document is still
      // changed but no one is told.
      if ((project != null) && (project.parent instanceof EditListener))
         project.parent.editPerformed (this);
   }
}
