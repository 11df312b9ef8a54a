/*
 * Shows the counters and codes of a node status response as label and read-only text field pairs
 * in a grid panel. complete must build the grid constraints before setStatus, which clears any
 * earlier rows, adds one row per status field, adds a filler and packs. Numeric codes for reset
 * cause, node state, error log and model number are turned into localized text from resource keys,
 * with the raw number kept in brackets. The OK button, or Escape while it has focus, closes the
 * dialog.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.lon.QueryStatusResponse;
import com.belverix.util.StringUtils;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DeviceStatusBox extends JDialog implements ActionListener {
	CssResourceMan rsc;
    QueryStatusResponse status;
    GridBagConstraints gbcLabel;
    GridBagConstraints gbcValue;
    GridBagConstraints gbcFill;
    /**
     * Maps each field key to its text field; a refill puts the same keys again, replacing the old
     * entries.
     */
    Hashtable infoValues;

    /** Creates new form DeviceStatusBox */
    public DeviceStatusBox( Frame parent, boolean modal) {
        super(parent, modal);
        rsc = new CssResourceMan( getClass().getName());
        initComponents();
        complete();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        infoTab = new javax.swing.JPanel();
        contorlPanel = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        infoTab.setLayout(new java.awt.GridBagLayout());

        getContentPane().add(infoTab, java.awt.BorderLayout.CENTER);

        btOk.setText("OK");
        contorlPanel.add(btOk);

        getContentPane().add(contorlPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		DeviceStatusBox dialog
		                    = new DeviceStatusBox(new JFrame(), true);
		dialog.setStatus(new QueryStatusResponse());
		dialog.show();
	}

	private void complete() {
		btOk.addActionListener( this);
		// Escape is caught only while the OK button has focus; setStatus gives it focus.
		btOk.addKeyListener( new EscListener( this));

		gbcLabel = new GridBagConstraints();
		gbcLabel.insets = new Insets( 2,2,0,0);
		gbcLabel.anchor = GridBagConstraints.WEST;
		gbcValue = new GridBagConstraints();
		// REMAINDER ends the grid row after the value, so each label and value pair forms its own
		// row, and weightx lets the value take spare width.
		gbcValue.gridwidth = GridBagConstraints.REMAINDER;
		gbcValue.fill = GridBagConstraints.HORIZONTAL;
		gbcValue.weightx = 1.0;
		gbcValue.insets = new Insets( 2,2,0,2);
		gbcValue.anchor = GridBagConstraints.WEST;
		// Copies the value settings, then adds vertical weight so the last empty label soaks up
		// spare height and keeps the rows at the top.
		gbcFill = (GridBagConstraints) gbcValue.clone();
		gbcFill.weighty = 1.0;
		gbcFill.fill = GridBagConstraints.BOTH;

		infoValues = new Hashtable();
	}

	public void setStatus( QueryStatusResponse status) {
        // Only a second or later call has rows to remove; the first call starts with an empty
        // panel.
        if( this.status != null) {
	        // empty the fields
        	infoTab.removeAll();
        }
        this.status = status;
        fillInfoTab();
        // Packs after filling so the dialog size fits the new rows.
        pack();
        btOk.requestFocus();
	}

	private void fillInfoTab() {
		addInfoLine( "xmit_errors", status.xmit_errors);
		addInfoLine( "transaction_timeouts", status.transaction_timeouts);
		addInfoLine( "rcv_transaction_full", status.rcv_transaction_full);
		addInfoLine( "lost_msgs", status.lost_msgs);
		addInfoLine( "missed_msgs", status.missed_msgs);
		addInfoLine( "reset_cause", resetString( status.reset_cause));
		addInfoLine( "node_state", stateString( status.node_state));
		addInfoLine( "version_number", status.version_number);
		addInfoLine( "error_log", errorString( status.error_log));
		addInfoLine( "model_number", modelString( status.model_number));
		endInfoTab();

	}

	/**
	 * Ints are shown in decimal.
	 */
	protected void addInfoLine( String key, int value) {
		addInfoLine( key, Integer.toString( value));
	}

	protected void addInfoLine( String key, String value) {
		addInfoLine( key, value, false);
	}

	/**
	 * The label text comes from the resource with the same key, and the field is registered under
	 * that key.
	 */
	protected void addInfoLine( String key, String value, boolean editable) {
		infoTab.add( new JLabel( rsc.getString( key)), gbcLabel);
		JTextField tf = new JTextField( value);
		tf.setEditable( editable);
		infoValues.put( key, tf);
		infoTab.add( tf, gbcValue);
	}

	/**
	 * Must be added last so the filler sits below every row.
	 */
	protected void endInfoTab() {
		infoTab.add( new JLabel(), gbcFill);
	}

	// interpretation of bit fields is strongly device dependent.
	protected String resetString( int resetCause) {
		String result = null;
		String rstr = rsc.getString( "last_reset_enum");
		if( rstr != null) {
			String[] tab = StringUtils.split( rstr, ",");
			if( tab.length >= 5) {
				// tab[0] .. tab[3] are matched by the low bits of the cause,
				// tab[4] is used for everything else
				String bin = Integer.toString( resetCause, 2);
				// Checks the lowest bits through the binary string. Example: 20 is "10100", which
				// does not end in "1", "10" or "1100", so tab[3] is used; 6 is "110" and gives
				// tab[1]; 0 is "0" and gives tab[4].
				if( bin.endsWith( "1")) result = tab[0];
				else if( bin.endsWith( "10")) result = tab[1];
				else if( bin.endsWith( "1100")) result = tab[2];
				else if( bin.endsWith( "10100")) result = tab[3];
				else result = tab[4];
			}
		}
		// With no resource or fewer than five entries, only the number is shown; otherwise "text
		// (cause)".
		if( result == null) return ""+resetCause;
		else return result + " (" + resetCause + ")";
	}

    // interpretation of values is strongly device dependent.
	protected String stateString( int nodeState) {
		// Looks up "node_state-<n>", e.g. "node_state-4"; a missing or empty text leaves just the
		// number.
		String rstr = rsc.getString( "node_state-"+nodeState);
		if( (rstr!=null) && (rstr.length()>0)) return rstr + " (" + nodeState + ")";
		else return ""+nodeState;
	}

	// interpretation of values is strongly device dependent.
	protected String errorString( int error) {
		// Same pattern as stateString, using the "error_log-<n>" key.
		String rstr = rsc.getString( "error_log-"+error);
		if( (rstr!=null) && (rstr.length()>0)) return rstr + " (" + error + ")";
		else return ""+error;
	}

    // interpretation of values is strongly device dependent.
	protected String modelString( int modelNumber) {
		// Same pattern again, using the "model_number-<n>" key.
		String rstr = rsc.getString( "model_number-"+modelNumber);
		if( (rstr!=null) && (rstr.length()>0)) return rstr + " (" + modelNumber + ")";
		else return ""+modelNumber;
	}

	public void actionPerformed(ActionEvent e)
    {
    	if( e.getSource() == btOk) {
    		dispose();
    	}
    }

	/**
	 * Closes the given dialog when Escape is pressed on the component it listens to.
	 */
	static class EscListener extends KeyAdapter {
		private final DeviceStatusBox dialog;
		EscListener( DeviceStatusBox dialog) {
			this.dialog = dialog;
		}
		public void keyPressed( KeyEvent e) {
			if( e.getKeyCode() == KeyEvent.VK_ESCAPE) dialog.dispose();
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btOk;
    private javax.swing.JPanel contorlPanel;
    private javax.swing.JPanel infoTab;
    // End of variables declaration//GEN-END:variables

}
