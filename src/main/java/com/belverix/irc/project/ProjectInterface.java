/*
 * Defines what a project exposes: name, description, base directory, its database entries with add
 * and remove, the owning manager, and install options by default or by id.
 */
package com.belverix.irc.project;

import java.util.List;

public interface ProjectInterface
{
    public ProjectManInterface getParent();
    
    public String getName();
    public void setName(String name);
    public String getDescription();
    public void setDescription(String desc);
    
    public List getDatabaseInfoList();
    public String getBaseDir();
    public void setBaseDir(String dir);    
        
    public InstallOptionsInterface getInstallOptions();
    public InstallOptionsInterface getInstallOptions(String id);
    
    public DatabaseInfoInterface addDatabaseInfo();
    public void removeDatabaseInfo(DatabaseInfoInterface info);
}
