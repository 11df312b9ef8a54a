/*
 * Presents a parent project with its own list of database entries. Entries are added and removed
 * only in the local list. Name, description, base directory, option lookups and the manager come
 * from the parent, and the setters write through to it.
 */
package com.belverix.irc.project;

import java.util.List;
import java.util.Vector;

public class SubProject implements ProjectInterface
{
    ProjectInterface parent;
    /**
     * getDatabaseInfoList returns this list itself, so callers that change the returned list
     * change this sub-project.
     */
    Vector items = new Vector();
    
    public SubProject(ProjectInterface parent)
    {
        this.parent = parent;
    }
    
    public String toString()
    {
        return "Sub-project of " + parent.toString();
    }
    
    public DatabaseInfoInterface addDatabaseInfo()
    {
        return null;
    }
    
    public void addDatabaseInfo(DatabaseInfoInterface info)
    {
        items.add(info);
    }

    public void removeDatabaseInfo(DatabaseInfoInterface info)
    {
        items.remove(info);
    }        

    public String getBaseDir()
    {
        // Taken from the parent, so MultiInstall runs over a sub-project write their report files
        // into the parent's directory.
        return parent.getBaseDir();
    }

    public List getDatabaseInfoList()
    {
        return items;
    }

    public String getDescription()
    {
        return parent.getDescription();
    }

    public InstallOptionsInterface getInstallOptions()
    {
        return parent.getInstallOptions();
    }

    public InstallOptionsInterface getInstallOptions(String id)
    {
        return parent.getInstallOptions(id);
    }

    public String getName()
    {
        return parent.getName();
    }

    public ProjectManInterface getParent()
    {
        return parent.getParent();
    }

    public void setBaseDir(String baseDir)
    {
        parent.setBaseDir(baseDir);
    }

    public void setDescription(String description)
    {
        parent.setDescription(description);
    }

    public void setName(String name)
    {
        parent.setName(name);
    }
}
