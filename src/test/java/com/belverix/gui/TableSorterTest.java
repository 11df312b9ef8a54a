/*
 * Wraps a one-column model in TableSorter, sorts it through a synthesized header click, then edits
 * and removes model rows while checking the sorted view and the table's selection.
 */
package com.belverix.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/** The sorted tables (project list, DALI and SMI lookup): a header click sorts, a row update keeps the user's selection. */
public class TableSorterTest {

  @Test
  public void sortedTableKeepsItsSelectionWhenARowChanges() {
    DefaultTableModel model = new DefaultTableModel(new Object[][] { { "b" }, { "a" }, { "d" } }, new Object[] { "name" });
    TableSorter sorter = new TableSorter(model);
    JTable table = new JTable(sorter);
    sorter.setTableHeader(table.getTableHeader());
    // A single click at (5,5) lands on the header of the only column and is expected to sort it
    // ascending.
    table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
        System.currentTimeMillis(), 0, 5, 5, 1, false));
    assertEquals("a b d", sorter.getValueAt(0, 0) + " " + sorter.getValueAt(1, 0) + " " + sorter.getValueAt(2, 0));
    table.setRowSelectionInterval(2, 2);

    // Model row 0 changes from b to c, which keeps d last, so the selection on view row 2 must
    // survive the update.
    model.setValueAt("c", 0, 0);
    assertEquals("a c d", sorter.getValueAt(0, 0) + " " + sorter.getValueAt(1, 0) + " " + sorter.getValueAt(2, 0));
    assertEquals(2, table.getSelectedRow());

    model.removeRow(1);
    assertEquals("c d", sorter.getValueAt(0, 0) + " " + sorter.getValueAt(1, 0));
  }
}
