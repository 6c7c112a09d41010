/*
 * Edits a `MatrixFilter`'s coefficients in a headerless `JTable` whose model reads and writes
 * straight through to the filter. A size slider replaces the matrix with an all-ones one of the
 * chosen odd size. Every model event, whether a cell edit or a resize, passes the filter to
 * `updater`, and the constructor passes it once at the end as well.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import picture.Complex;
import picture.Picture;
import picture.PictureException;
import picture.Transformation;
import picture.filter.MatrixFilter;

/**
 * Dialogbox fuer das Setzen von Matrixwerten
 * @see picture.filter.MatrixFilter
 */



public class MatrixPane extends DialogPane {
	private MatrixFilter matrix;
	private JSlider groesse = new JSlider(JSlider.HORIZONTAL, 1, 9, 3);
	private static class MatrixTableModel extends AbstractTableModel {
		private int size;
		private final MatrixPane pane;
		MatrixTableModel(MatrixPane pane) {
			this.pane = pane;
			// Taking the size from the filter lets a filter passed in show its own dimensions.
			size = pane.matrix.getSize();
		}
		public int getSize() {
			return size;
		}
		public void setSize(int size) {
			// A resize discards the old values and fills the new matrix with 1.0 everywhere.
			double[][] fuellen = new double[size][size];
			this.size = size;
			for (int col = 0; col<size; col++)
				for (int row = 0; row<size; row++)
					fuellen[col][row] = 1.0;
			try {
				pane.matrix.setMatrix(fuellen);
			}
			catch (PictureException pe) {
				GUIHelp.error(pe);
			}
			// A structure change makes the table rebuild its columns, which drops their widths.
			// The slider listener therefore sets them again after each resize.
			fireTableStructureChanged();
		}
		public int getColumnCount() {
			return size;
		}
		public int getRowCount() {
			return size;
		}
		public Object getValueAt(int row, int col) {
			// The filter is addressed as (column, row), so arguments are swapped relative to the
			// table's (row, column).
			return new Double( pane.matrix.getValue(col, row) );
		}
		public void setValueAt(Object val, int row, int col) {
			// The edited text is parsed as a `Complex`, and only its real part is stored in the
			// filter.
			pane.matrix.setValue(new Complex(val.toString()).getRealPart(), col, row);
			fireTableCellUpdated(row, col);
		}
		public boolean isCellEditable(int row, int col) {
			return true;
		}
	}
	MatrixTableModel dataModel;
	JTable table;
	JScrollPane scrollpane;
	TableColumnModel tcm;

	/**
	 * Erzeugt eine neue Dialogbox zur Festlegung von Matrixwerten.
	 * Jede Aenderung der Matrix wird an den Updater weitergegeben.
	 * 
	 * @param frame Das Parentframe
	 * @param pic Das Bild, das mit dem Filter transformiert wird
	 * 
	 * @see #groesse defaultgroesse des MatrixFilters
	 */
	public MatrixPane(Frame frame, Picture pic) throws PictureException {
		this(frame, pic, new MatrixFilter());
	}
	/**
	 * @see #MatrixPane(Frame, Picture)
	 */
	public MatrixPane(Frame frame, Picture pic, MatrixFilter matrixFilter) throws PictureException {
		super(frame, "Matrixfilter", pic);
		matrix = matrixFilter;
		dataModel = new MatrixTableModel(this);
		table = new JTable(dataModel);
		scrollpane = new JScrollPane(table);
		tcm = table.getColumnModel();

		// Major spacing 2 starting at 1, with snapping, leaves only the odd sizes 1, 3, 5, 7 and
		// 9. The slider starts at the size of the filter handed in.
		groesse.setValue(dataModel.getSize());
		groesse.setMajorTickSpacing(2);
	    groesse.setSnapToTicks(true);
	    groesse.setPaintTicks(true);
	    groesse.setPaintLabels(true);
	    groesse.addChangeListener(new ChangeListener() {
	    	public void stateChanged(ChangeEvent e) {
					int wert = groesse.getValue();
					// Unchanged, non-positive and even values are skipped, so only the odd sizes
					// reach `setSize`.
					if (dataModel.getSize() == wert || wert<=0 || wert%2==0)
						return;
					dataModel.setSize(groesse.getValue());
					for (int i=0; i<tcm.getColumnCount(); i++)
						tcm.getColumn(i).setPreferredWidth(100);
				}
			});
	    table.setTableHeader(null);
	    table.setPreferredScrollableViewportSize(new Dimension(300, 100 ));
	    // With auto-resize off, the 100-pixel column widths stay, and wider matrices scroll
	    // horizontally.
	    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	    for (int i=0; i<tcm.getColumnCount(); i++)
				tcm.getColumn(i).setPreferredWidth(100);
				
		dataModel.addTableModelListener (new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					// Fires both for single-cell edits and for resizes, so each change reaches the
					// updater.
					updater.add(matrix);
				}
		});

		Container contentPane = getContentPane();
		contentPane.add(scrollpane, BorderLayout.CENTER);
		contentPane.add(groesse, BorderLayout.SOUTH);
		prepareWindow();
		updater.add(matrix);
	}
	/**
	 * Liefert den aktuellen Matrixfilter zurueck
	 */
	public Transformation getTransformation() {
		return matrix;
	}
}
