/*
 * Keeps the list of projects and lets callers add or remove one.
 */
package com.belverix.irc.project;

import java.util.List;

public interface ProjectManInterface
{
    public List getProjectList();
    public ProjectInterface addProject();    
    public void removeProject(ProjectInterface project);
}
