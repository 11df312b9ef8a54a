/*
 * Table model for the lookup dialog that keeps its rows in DefaultTableModel storage and reports
 * four String columns, none editable.
 */
package com.belverix.ircgui;

import javax.swing.table.DefaultTableModel;

class DaliLookupTableModel extends DefaultTableModel
    {
    Class[] types    ;
    boolean[] canEdit;

    DaliLookupTableModel(DaliLookupDialog dialog, Object rowData[][], Object columnNames[])
        {
        super(rowData, columnNames);
        this.dialog = dialog;
        types   = new java.lang.Class[] 
            {
            java.lang.String.class, java.lang.String.class,
            java.lang.String.class, java.lang.String.class
            };

            // All false, so every cell in the table rejects edits.
            canEdit = new boolean[]
                {
                false, false, false, false
                };
            }

        public Class getColumnClass(int columnIndex) 
            {
            // The arrays hold four entries, so a column index above 3 throws
            // ArrayIndexOutOfBoundsException.
            return types[columnIndex];
            }
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return canEdit [columnIndex];
            }
        
    private final DaliLookupDialog dialog;
    }
