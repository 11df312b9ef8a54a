package com.belverix.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/** Shows the rows of a table model sorted by the column whose header was
  * clicked last; a second click on it reverses the order. Rows of the view
  * map to rows of the model through {@link #modelIndex(int)}. */
public class TableSorter extends AbstractTableModel implements TableModelListener {

  TableModel model;
  /**
   * View row i shows model row rows[i]; the whole array is rebuilt on every sort.
   */
  Integer[] rows = new Integer[0];
  int sortColumn = -1;
  boolean ascending = true;

  public TableSorter(TableModel model) {
    this.model = model;
    model.addTableModelListener(this);
    sort();
  }

  /** Sorts by the column of a header click. */
  public void setTableHeader(final JTableHeader header) {
    header.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int column = header.columnAtPoint(e.getPoint());
        if (column >= 0) {
          column = header.getColumnModel().getColumn(column).getModelIndex();
          // A click on a new column always starts ascending.
          ascending = (column == sortColumn) ? !ascending : true;
          sortColumn = column;
          sort();
          fireTableDataChanged();
        }
      }
    });
  }

  /** The model row shown in the view row. */
  public int modelIndex(int viewRow) {
    return rows[viewRow].intValue();
  }

  void sort() {
    rows = new Integer[model.getRowCount()];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = Integer.valueOf(i);
    }
    if (sortColumn >= 0) {
      // Arrays.sort on objects is stable, so rows with equal values keep their model order.
      Arrays.sort(rows, new Comparator() {
        public int compare(Object a, Object b) {
          int result = compareValues(model.getValueAt(((Integer) a).intValue(), sortColumn),
                                     model.getValueAt(((Integer) b).intValue(), sortColumn));
          return ascending ? result : -result;
        }
      });
    }
  }

  static int compareValues(Object a, Object b) {
    if (a == null || b == null) {
      // Null sorts before any value, and two nulls are equal.
      return (a == null ? 0 : 1)-(b == null ? 0 : 1);
    }
    if (a instanceof Comparable && a.getClass() == b.getClass()) {
      return ((Comparable) a).compareTo(b);
    }
    // Values of different classes, or not Comparable, compare by their text, where "10" sorts
    // before "9".
    return a.toString().compareTo(b.toString());
  }

  /** Passes the model's changes on, in view rows while it is unsorted; sorted, an update of
    * rows keeps the row count, and so the table's selection. */
  public void tableChanged(TableModelEvent e) {
    if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
      // A structure change drops the sort column, whose index may no longer exist.
      sortColumn = -1;
    }
    sort();
    if (sortColumn < 0) {
      fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
    } else if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0 && e.getLastRow() < rows.length) {
      fireTableRowsUpdated(0, rows.length-1);
    } else {
      fireTableDataChanged();
    }
  }

  public int getRowCount() {
    return rows.length;
  }

  public int getColumnCount() {
    return model.getColumnCount();
  }

  public String getColumnName(int column) {
    return model.getColumnName(column);
  }

  public Class getColumnClass(int column) {
    return model.getColumnClass(column);
  }

  public Object getValueAt(int row, int column) {
    return model.getValueAt(modelIndex(row), column);
  }

  public boolean isCellEditable(int row, int column) {
    return model.isCellEditable(modelIndex(row), column);
  }

  public void setValueAt(Object value, int row, int column) {
    model.setValueAt(value, modelIndex(row), column);
  }
}
