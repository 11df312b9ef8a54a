/*
 * Shows the projects of a ProjectManInterface in a read-only table and lets the user add, delete,
 * reorder, edit and open them. The constructor builds the widgets, then loads localized texts and
 * the window size from a CssResourceMan keyed by the class name. fillData must be called next to
 * install a DataModel; until then every button except OK does nothing. Each button reaches a cm*
 * method through actionPerformed, which changes the project manager first and then applies the
 * same change to the DataModel's own copy of the list. After the dialog is disposed, the caller
 * reads getOpenedProject to learn which project to load.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.WrapText;
import com.belverix.irc.project.AbstractProject;
import com.belverix.irc.project.ProjectInterface;
import com.belverix.irc.project.ProjectManInterface;
import com.belverix.irc.project.XmlProjectMan;
import com.belverix.util.StringUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ProjectListDialog extends javax.swing.JDialog implements ActionListener {
    CssResourceMan rsc;
    /**
     * Owning application window; supplies the texts for a new project, the base path used as its
     * default directory, and the currently selected project checked on removal.
     */
    ProjectManApp parent;

    /** Creates new form ProjectListDialog */
    public ProjectListDialog(ProjectManApp parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        rsc = new CssResourceMan(this.getClass().getName());
        initComponents ();
        complete();
    }

    /**
     * Default texts set here are replaced by localized ones in complete(), and the one-cell
     * placeholder model is replaced when fillData runs.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        controlPanel = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();
        listScroll = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        actionsEdit = new javax.swing.JPanel();
        btAdd = new javax.swing.JButton();
        btMoveUp = new javax.swing.JButton();
        btMoveDown = new javax.swing.JButton();
        btRemove = new javax.swing.JButton();
        btOptions = new javax.swing.JButton();
        btOpen = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        btOk.setText("OK");
        controlPanel.add(btOk);

        getContentPane().add(controlPanel, "South");

        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null}
            },
            new String [] {
                "Title 1"
            }
        ));
        // With auto-resize off, the widths from setPreferredWidths are kept instead of being
        // stretched to the viewport, and the scroll pane scrolls wide tables sideways.
        table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        listScroll.setViewportView(table);

        getContentPane().add(listScroll, "Center");

        actionsEdit.setLayout(new java.awt.GridBagLayout());

        btAdd.setText("Add");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        gridBagConstraints1.weightx = 1.0;
        actionsEdit.add(btAdd, gridBagConstraints1);

        btMoveUp.setText("Up");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        gridBagConstraints1.weightx = 1.0;
        actionsEdit.add(btMoveUp, gridBagConstraints1);

        btMoveDown.setText("Down");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        gridBagConstraints1.weightx = 1.0;
        actionsEdit.add(btMoveDown, gridBagConstraints1);

        btRemove.setText("Del");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        gridBagConstraints1.weightx = 1.0;
        actionsEdit.add(btRemove, gridBagConstraints1);

        btOptions.setText("O");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The larger top inset separates the options button from the add/move/delete group above
        // it.
        gridBagConstraints1.insets = new java.awt.Insets(10, 2, 2, 2);
        gridBagConstraints1.weightx = 1.0;
        actionsEdit.add(btOptions, gridBagConstraints1);

        btOpen.setText("Open");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        gridBagConstraints1.weightx = 1.0;
        actionsEdit.add(btOpen, gridBagConstraints1);

        getContentPane().add(actionsEdit, "East");

    }//GEN-END:initComponents

    /**
     * Result of the dialog: null unless Open was pressed, or the application's selected project
     * was deleted and the first remaining row took its place.
     */
    ProjectInterface openProject = null;
    
    /**
     * Must run after initComponents because it relabels and wires the buttons created there.
     */
    private void complete() {
        this.setTitle(rsc.getString("title"));
        btAdd.setText(rsc.getString("btAdd-text"));
        btMoveUp.setText(rsc.getString("btMoveUp-text"));
        btMoveDown.setText(rsc.getString("btMoveDown-text"));
        btRemove.setText(rsc.getString("btRemove-text"));
        btOptions.setText(rsc.getString("btOptions-text"));
        btOpen.setText(rsc.getString("btOpen-text"));
        btOk.setText(rsc.getString("btOk-text"));
            btAdd.addActionListener(this);
            btMoveUp.addActionListener(this);
            btMoveDown.addActionListener(this);
            btRemove.addActionListener(this);
            btOptions.addActionListener(this);
            btOpen.addActionListener(this);
            btOk.addActionListener(this);
        setupBounds();
    }
    
    /**
     * Reads a comma list from the "<specPrefix>-widths" resource and applies it to the columns in
     * order, stopping at whichever runs out first. A bad token still uses up its column, so
     * "120,abc,40" sets column 0 to 120, leaves column 1 as it is and sets column 2 to 40.
     */
    public void setPreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        String widths = rsc.getString(specPrefix + "-widths");
        StringTokenizer lex = new StringTokenizer(widths, ",");
        for (int i = 0; i < count && lex.hasMoreTokens(); ++i) {
            TableColumn column = model.getColumn(i);
            try {
                int width = Integer.parseInt(lex.nextToken());
                column.setPreferredWidth(width);
            }
            catch (NumberFormatException ex) {
            }
        }
    }
    /**
     * Centers the dialog on the screen, for example a 400x300 dialog on a 1280x1024 screen gets
     * its origin at (440, 362); a dialog larger than the screen gets a negative origin.
     */
    public void setupBounds() {
        int width = rsc.getInt("width");
        int height = rsc.getInt("height");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.setBounds( (screen.width - width) / 2, (screen.height - height) / 2,
                        width, height);
    }
    
    DataModel dataModel;
    
    /**
     * Each call builds a fresh model from the manager's current list; widths are applied again
     * because setModel rebuilds the table's columns.
     */
    public void fillData(ProjectManInterface projectMan) {
        dataModel = new DataModel(this, projectMan);
        table.setModel(dataModel);
        setPreferredWidths(table, "dataTable");
    }
    
    /**
     * Edits a scratch AbstractProject first, so pressing Cancel leaves the manager untouched; the
     * manager creates the real project only after OK, and the edited values are copied into it.
     */
    public void cmNewProject() {
        if (dataModel != null && dataModel.projectMan != null) {
            AbstractProject ap = new AbstractProject();
            ap.setName(parent.rsc.getString("projectNew-name"));
            ap.setDescription(parent.rsc.getString("projectNew-description"));
            // The default directory is the folder that holds the application's base path, e.g.
            // "/work/projects.xml" gives "/work".
            ap.setBaseDir(parent.basePath.getAbsoluteFile().getParent());
            ProjectOptionsDialog dialog = new ProjectOptionsDialog(this, true);
            dialog.setProject(ap);
            dialog.show();
            if (dialog.getResponse() == JOptionPane.OK_OPTION) {
                // If the manager returns null, no row is added.
                ProjectInterface project = dataModel.projectMan.addProject();
                if (project != null) {
                    project.setName(ap.getName());
                    project.setDescription(ap.getDescription());
                    project.setBaseDir(ap.getBaseDir());
                    dataModel.addRow(project);
                }
            }
        }
    }
    public void cmRemoveProject() {
        if (dataModel != null && dataModel.projectMan != null) {
            ProjectInterface selectedProject = null;
            int row = table.getSelectedRow();
            if (row >= 0 && dataModel != null) {
                selectedProject = dataModel.getProject(row);
            }
            if (selectedProject != null) {
                // Asks for confirmation with the project's name filled into the
                // "ProjectRemoveConfirm" message; only a yes answer removes it.
                int ret = CssResourcePane.showYesNo(this,
                                           "ProjectRemoveConfirm",
                                           new String [] { selectedProject.getName() });
                if (ret == JOptionPane.OK_OPTION) {
                    dataModel.projectMan.removeProject(selectedProject);
                    dataModel.removeRow(row);
                    // Compared by identity; if the open project was removed, the new first row
                    // becomes the result, or null when the list is now empty because getProject
                    // returns null out of range.
                    if (parent.selectedProject == selectedProject) {
                        openProject = dataModel.getProject(0);
                    }
                }
            }
        }
    }
    /**
     * Requiring row > 0 rules out both the first row and an empty selection. Only an XmlProjectMan
     * can reorder, so with any other manager the list stays as it is.
     */
    public void cmMoveUp() {
        if (dataModel != null && dataModel.projectMan != null) {
            ProjectInterface selectedProject = null;
            int row = table.getSelectedRow();
            if (row > 0 && dataModel != null) {
                selectedProject = dataModel.getProject(row);
            }
            if (selectedProject != null
                    && dataModel.projectMan instanceof XmlProjectMan) {
                ((XmlProjectMan)dataModel.projectMan).moveUp(selectedProject);
                dataModel.moveUp(row);
                // Moves the selection with the item, so repeated presses keep moving the same
                // project.
                table.getSelectionModel().setSelectionInterval(row - 1, row - 1);
            }
        }
    }
    /**
     * Moves the selected project one row down when the manager is an XmlProjectMan and then moves
     * the selection with it; DataModel.moveDown ignores the last row.
     */
    public void cmMoveDown() {
        if (dataModel != null && dataModel.projectMan != null) {
            ProjectInterface selectedProject = null;
            int row = table.getSelectedRow();
            if (row >= 0 && dataModel != null) {
                selectedProject = dataModel.getProject(row);
            }
            if (selectedProject != null
                    && dataModel.projectMan instanceof XmlProjectMan) {
                ((XmlProjectMan)dataModel.projectMan).moveDown(selectedProject);
                dataModel.moveDown(row);
                table.getSelectionModel().setSelectionInterval(row + 1, row + 1);
            }
        }
    }
    /**
     * The options dialog edits the live project object, so the row is repainted after it closes;
     * on Cancel that dialog writes nothing, so the repaint shows unchanged values.
     */
    public void cmProjectOptions() {
        if (dataModel != null && dataModel.projectMan != null) {
            ProjectInterface selectedProject = null;
            int row = table.getSelectedRow();
            if (row >= 0 && dataModel != null) {
                selectedProject = dataModel.getProject(row);
            }
            if (selectedProject != null) {
                ProjectOptionsDialog dialog = new ProjectOptionsDialog(this, true);
                dialog.setProject(selectedProject);
                dialog.show();
                dataModel.fireTableRowsUpdated(row, row);
            }
        }
    }
    /**
     * Records the selected project as the result and closes; with no selection the dialog stays
     * open.
     */
    public void cmProjectOpen() {
        if (dataModel != null && dataModel.projectMan != null) {
            ProjectInterface selectedProject = null;
            int row = table.getSelectedRow();
            if (row >= 0 && dataModel != null) {
                selectedProject = dataModel.getProject(row);
            }
            if (selectedProject != null) {
                openProject = selectedProject;
                dispose();
            }
        }
    }
    /**
     * Chooses the command by comparing the event source with each button by identity.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == btOk) {
            dispose();
        }
        else if (src == btAdd) {
            cmNewProject();
        }
        else if (src == btRemove) {
            cmRemoveProject();
        }
        else if (src == btMoveUp) {
            cmMoveUp();
        }
        else if (src == btMoveDown) {
            cmMoveDown();
        }
        else if (src == btOptions) {
            cmProjectOptions();
        }
        else if (src == btOpen) {
            cmProjectOpen();
        }
    }
    
    /**
     * Returns the project on the selected table row, or null when nothing is selected or fillData
     * has not run.
     */
    public ProjectInterface getSelectedProject() {
        ProjectInterface selected = null;
        int row = table.getSelectedRow();
        if (row >= 0 && dataModel != null) {
            selected = dataModel.getProject(row);
        }
        return selected;
    }
    
    public ProjectInterface getOpenedProject() {
        return openProject;
    }

    /**
     * Table model backed by its own Vector of projects instead of DefaultTableModel's row data;
     * columns come from the "dataTable-titles" resource and every cell is a read-only string.
     */
    static class DataModel extends DefaultTableModel {
        String [] titles;
        
        ProjectManInterface projectMan;
        /**
         * Copy of the manager's project list; the dialog keeps it in the manager's order by
         * applying each add, remove and move to both.
         */
        Vector projects;
        
        public DataModel(ProjectListDialog dialog, ProjectManInterface projectMan) {
            titles = StringUtils.split(dialog.rsc.getString("dataTable-titles"), ",");
            this.projectMan = projectMan;
            if (this.projectMan != null) {
                this.projects = new Vector(projectMan.getProjectList());
            }
            else {
                this.projects = new Vector();
            }
        }
        /**
         * Reports no rows while projects is still unassigned, such as during superclass
         * construction.
         */
        public int getRowCount() {
            if (projects == null) { return 0; }
            return projects.size();
        }
        public boolean isCellEditable(int row, int col) {
            return false;
        }
        /**
         * Column 0 shows the base directory as its tooltip, and columns 1 and 2 show the
         * description, passed with width 60 to WrapText.prepareLongTooltip.
         */
        public String getToolTipText(int row, int col) {
            String result = null;
            ProjectInterface info = (ProjectInterface)projects.get(row);
            switch (col) {
            case 0:
                result = info.getBaseDir();
                break;
            case 1:
            case 2:
                result = info.getDescription();
                break;
            }
            return WrapText.prepareLongTooltip(result, 60);
        }
        /**
         * Column 0 is the name, column 1 the description, and column 2 the size of the project's
         * database info list; any other column gives null.
         */
        public Object getValueAt(int row, int col) {
            Object result = null;
            if (projects != null) {
                ProjectInterface info = (ProjectInterface)projects.get(row);
                if (info != null) {
                    switch (col) {
                    case 0:
                        result = info.getName();
                        break;
                    case 1:
                        result = info.getDescription();
                        break;
                    case 2:
                        // Built as a string so that it matches the String class reported by
                        // getColumnClass.
                        result = "" + info.getDatabaseInfoList().size();
                        break;
                    }
                }
            }
            return result;
        }
        /**
         * Left empty together with isCellEditable returning false, so the table cannot change
         * projects.
         */
        public void setValueAt(Object aValue, int row, int col) {
        }
    
        /**
         * Out-of-range rows, including -1 for no selection, give null instead of an exception.
         */
        public ProjectInterface getProject(int row) {
            if (projects != null && 0 <= row && row < projects.size()) {
                return (ProjectInterface)projects.get(row);
            }
            else {
                return null;
            }
        }

        /**
         * Appends the project only if it is not already present, as found by indexOf and equals,
         * and then notifies the table at that row.
         */
        public void addRow(ProjectInterface info) {
            int row = projects.indexOf(info);
            if (row < 0) {
                row = projects.size();
                projects.add(info);
            }
            fireTableRowsInserted(row, row);
        }
        public void removeRow(int row) {
            projects.remove(row);
            fireTableRowsDeleted(row, row);
        }
        /**
         * Swaps the row with the one above it; row 0 and out-of-range rows are ignored. Both
         * affected rows are refreshed.
         */
        public void moveUp(int row) {
            if (0 < row && row < projects.size()) {
                Object item = projects.remove(row);
                projects.add(row - 1, item);
                fireTableRowsUpdated(row - 1, row);
            }
        }
        /**
         * Swaps the row with the one below it; the last row and out-of-range rows are ignored.
         */
        public void moveDown(int row) {
            if (0 <= row && row + 1 < projects.size()) {
                Object item = projects.remove(row);
                projects.add(row + 1, item);
                fireTableRowsUpdated(row, row + 1);
            }
        }
        
        public String getColumnName(int col) {
            return titles[col];
        }
        
        /**
         * Loaded on first use and then reused for every column.
         */
        static Class stringClass;
        public Class getColumnClass(int columnIndex) {
            return (stringClass == null)
                    ? (stringClass = classForName("java.lang.String"))
                    : stringClass;
        }
        public int getColumnCount() {
            return titles.length;
        }
    }

    /**
     * Turns a missing class into a NoClassDefFoundError, so callers need no checked-exception
     * handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //{GEN-BEGIN:code
    // Variables declaration 
    private javax.swing.JPanel actionsEdit;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JButton btOk;
    private javax.swing.JButton btAdd;
    private javax.swing.JButton btMoveUp;
    private javax.swing.JButton btMoveDown;
    private javax.swing.JButton btRemove;
    private javax.swing.JButton btOptions;
    private javax.swing.JButton btOpen;
    private javax.swing.JTable table;
    private javax.swing.JScrollPane listScroll;
    // End of variables declaration 
//GEN-END:code

}
