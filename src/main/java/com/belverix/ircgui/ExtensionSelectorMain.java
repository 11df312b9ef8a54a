/*
 * Runs a standalone window for editing a project's extensions through an ExtensionSelectorPanel.
 * main takes the project from the first argument or from a file chooser, and selectProject(File)
 * loads an XmlDatabase from it and hands it to the panel. The frame is shown only if a database
 * was set. Closing the window saves a modified database, syncing the device order first, and then
 * exits the process. The database field is the state shared by loading, the panel and the close
 * handler.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.irc.FileStorage;
import com.belverix.irc.XmlDatabase;
import com.belverix.util.Debug;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ExtensionSelectorMain extends JFrame
{
    CssResourceMan rsc = new CssResourceMan(getClass().getName());
    JFileChooser chooser;
    ProjectFileView projectView;
    /**
     * Stays null until selectProject(File) is given a project path, and is set even if loading its
     * devices then fails.
     */
    XmlDatabase database;
    ExtensionSelectorPanel selector;

    /** Creates new form ExtensionSelectorMain */
    public ExtensionSelectorMain()
    {
        initComponents();
        complete();
    }

    private void initComponents()//GEN-BEGIN:initComponents
    {
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        pack();
    }//GEN-END:initComponents

    /** Exit the Application */
    final void exitForm(WindowEvent evt)
    {
        if(database.isModified())
        {
            try
            {
                Debug.message("Saving database.");
                // Pushes the panel's device order into the database before writing, so the save
                // reflects the current order.
                selector.synchronizeDeviceOrder();
                database.saveAll();
            }
            catch(IOException ioe)
            {
                // A failed save is logged and reported to the user before the application exits.
                Debug.error(ioe);
                CssResourcePane.showError(this, "IOException",
                    new Object[]{ioe.getMessage()});
            }
        }
        // Exits after a failed save too, once the error has been shown.
        System.exit(0);
    }

    private void complete()
    {
        setTitle(rsc.getString("title"));
        setIconImage(rsc.getIconImage("icon"));
        projectView = new ProjectFileView();
        selector = new ExtensionSelectorPanel();
        getContentPane().add(selector);
    }

    public void selectProject()
    {
        // Created once and reused, so later calls keep its last directory and filter.
        if(chooser == null)
        {
            chooser = new JFileChooser(".");
            chooser.setDialogTitle(rsc.getString("chooser-title"));
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setFileView(projectView);
            // Only the project filter is offered, because the all-files filter is turned off on
            // the next line.
            chooser.addChoosableFileFilter(projectView.getFilter());
            chooser.setAcceptAllFileFilterUsed(false);
        }
        int returnVal = chooser.showOpenDialog(ExtensionSelectorMain.this);
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selected = chooser.getSelectedFile();
            if(!projectView.isProjectDatabase(selected))
            {
                int response = CssResourcePane.showYesNo(this, "NewProjectConfirm",
                    new Object[]{selected});
                if(response == JOptionPane.YES_OPTION)
                {
                    FileStorage defStorage = new FileStorage();
                    try
                    {
                        // Asks a default FileStorage to copy its database to the chosen path; a
                        // failure is only reported, and the flow goes on.
                        defStorage.copyDatabase(selected.getAbsolutePath());
                    }
                    catch(IOException ioe)
                    {
                        CssResourcePane.showError(this, "IOException",
                            new Object[]{ioe.getMessage()});
                    }
                }
            }
            // Called even after a refused or failed copy; if the path is still not a project
            // database, it reports that none was found and leaves database null.
            selectProject(selected);
        }
    }

    public void selectProject(File path)
    {
        if(projectView.isProjectDatabase(path))
        {
            database = new XmlDatabase(new FileStorage(path.getAbsolutePath()));
            try
            {
                database.loadDevices();
            }
            catch(IOException ioe)
            {
                CssResourcePane.showError(this, "IOException",
                    new Object[]{ioe.getMessage()});
            }
            // Also runs after a load error, so the panel gets whatever was loaded.
            selector.setDatabase(database);
            centerBounds();
        }
        else
        {
            CssResourcePane.showError(this, "IOException",
                new Object[]{"No database found."});
        }
    }
    
    public void centerBounds()
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int width = rsc.getInt("width");
        int height = rsc.getInt("height");
        // Example: a 1920x1080 screen with width 800 and height 600 places the window at x 560, y
        // 240.
        setBounds((screen.width-width)/2, (screen.height-height)/2, width, height);
    }

    public static void main(String args[])
    {
        ExtensionSelectorMain app = new ExtensionSelectorMain();
        if(args.length > 0)
            app.selectProject(new File(args[0]));
        else
            app.selectProject();
        // A null database means no project was opened, so the program exits without showing the
        // window.
        if(app.database != null)
            app.show();
        else
            System.exit(0);
    }
}
