package com.belverix.irc.project;

import com.belverix.event.EditListener;
import com.belverix.event.EditProducer;
import com.belverix.event.EditSupport;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Manage projects with the ability to set and save elements of an XML
 * document.
 */
public class XmlProjectMan implements ProjectManInterface, EditListener, EditProducer
{
   //
   // Attributes
   //
   ElementAdapter spec;
   Vector projectList;

   public XmlProjectMan (Element spec)
   {
      // Establish attributes
      this.spec = new ElementAdapter (spec);

      // Set up the project list
      refreshProjectList();
   }

   /**
    * Refresh the project list in sync with manager's XML element.
    */
   protected void refreshProjectList()
   {
      // Rebuilds from the XML, so any earlier project objects are no longer in the list.
      projectList = new Vector();
      Element item = Walker.getSubElement (spec.element, "project");
      while (item != null)
      {
         projectList.add (new XmlProject (item, this));
         item = Walker.getNextNamesake (item);
      }
   }

   /**
    * Return the list of projects under the manager.
    */
   public List getProjectList()
   {
      return projectList;
   }

   /**
    * Add a new project and return it.
    */
   public ProjectInterface addProject()
   {
      XmlProject project = null;
      if (spec != null)
      {
         Element item = spec.element.getOwnerDocument().createElement ("project");
         spec.element.appendChild (item);
         project = new XmlProject (item, this);
         projectList.add (project);
         // Every structural change marks the manager modified and notifies its listeners.
         editPerformed (this);
      }
      return project;
   }

   /**
    * Remove the given project from the list.
    */
   public void removeProject (ProjectInterface project)
   {
      if (projectList.indexOf (project) >= 0)
      {
         projectList.remove (project);
         if (project instanceof XmlProject)
         {
            XmlProject xProject = (XmlProject) project;
            spec.element.removeChild (xProject.spec.element);
         }
         editPerformed (this);
      }
   }

   /**
    * Move project up.  Signal edit performed.
    */
   public void moveUp (ProjectInterface project)
   {
      int index = projectList.indexOf (project);

      // Terminate if not found or already at top
      if (index <= 0)
         return;

      // The list and the XML element are both moved by one place so their orders stay equal.
      Object item = projectList.remove (index);
      projectList.add (index-1, item);
      if (project instanceof XmlProject)
      {
         XmlProject xProject = (XmlProject) project;
         xProject.spec.moveUp();
      }
      editPerformed (this);
   }

   /**
    * Move project down.  Signal edit performed.
    */
   public void moveDown (ProjectInterface project)
   {
      int index = projectList.indexOf (project);

      // Terminate if not found or already at bottom
      if ((index < 0) || (index + 1 >= projectList.size()))
         return;

      Object item = projectList.remove (index);
      projectList.add (index+1, item);
      if (project instanceof XmlProject)
      {
         XmlProject xProject = (XmlProject) project;
         xProject.spec.moveDown();
      }
      editPerformed (this);
   }
   //
   // Modified handler
   //
   boolean modified = false;

   public void editPerformed (Object source)
   {
      // A null source notifies listeners without changing the modified flag.
      if (source != null)
         modified = true;
      fireEdit();
   }

   public void savePerformed (Object source)
   {
      // Saving with a non-null source clears the modified flag before listeners hear of the save.
      if (source != null)
         modified = false;
      fireSave();
   }

   public boolean isModified()
   {
      return modified;
   }

   //
   // EditProducer methods
   //
   EditSupport  editSupport = new EditSupport (this);

   /**
    * Add an edit listener to receive messages on field changes.
    */
   public void addEditListener    (EditListener listener)
   {
      editSupport.addEditListener (listener);
   }

   /**
    * Remove an edit listener.
    */
   public void removeEditListener (EditListener listener)
   {
      editSupport.removeEditListener (listener);
   }

   /**
    * Report edit change to listeners.
    */
   public void fireEdit()
   {
      editSupport.fireEdit();
   }

   /**
    * Report save to listeners.
    */
   public void fireSave()
   {
      editSupport.fireSave();
   }
}
