/*
 * Counts how many database entries of one project share a host, a base directory, or a base
 * directory together with a config name. Strings are compared with an equality that tolerates
 * null.
 */
package com.belverix.irc.project;

import java.util.Iterator;

public class ProjectUtils
{
    ProjectInterface project;    
    
    /**
     * Constructor.
     */
    public ProjectUtils(ProjectInterface project)
    {
        this.project = project;
    }
    
    public int countHostUsage(String host)
    {
        int count = 0;
        Iterator i = project.getDatabaseInfoList().iterator();
        while(i.hasNext())
        {
            DatabaseInfoInterface info = (DatabaseInfoInterface) i.next();
            // A new XmlDatabaseAnalyser is built for each entry, and the host compared is the one
            // the analyser reports for that entry.
            XmlDatabaseAnalyser analyser = new XmlDatabaseAnalyser(info);
            String infoHost = analyser.getHost();
            if(equal(host, infoHost))
            {
                count++;
            }
        }
        return count;
    }
    
    public int countDbBaseUsage(DatabaseInfoInterface reference)
    {
        int count = 0;
        Iterator i = project.getDatabaseInfoList().iterator();
        while(i.hasNext())
        {
            DatabaseInfoInterface info = (DatabaseInfoInterface) i.next();            
            // The reference itself is counted when it is in the list, so a base directory used by
            // a single listed entry gives 1, not 0.
            if(equal(reference.getBaseDir(), info.getBaseDir()))
            {
                count++;
            }
        }
        return count;       
    }
    
    public int countDbConfigUsage(DatabaseInfoInterface reference)
    {
        int count = 0;
        Iterator i = project.getDatabaseInfoList().iterator();
        while(i.hasNext())
        {
            DatabaseInfoInterface info = (DatabaseInfoInterface) i.next();
            // Base directory and config name must both match; for example, entries (a,x), (a,x)
            // and (a,y) give 2 for a reference (a,x).
            if(equal(reference.getBaseDir(), info.getBaseDir()) &&
               equal(reference.getConfigName(), info.getConfigName()))
            {
                count++;
            }
        }
        return count;                
    }
    
    /**
     * Two nulls are equal and a null never equals a non-null; otherwise String.equals decides.
     */
    public boolean equal(String left, String right)
    {
        if(left == null && right == null)
        {
            return true;
        }
        if(left != null && left.equals(right))
        {
            return true;
        }
        return false;
    }
}
