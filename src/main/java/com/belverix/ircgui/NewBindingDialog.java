/*
 * Shows a dialog in which the user picks one binding template from a combo box, shows the
 * description of the current pick, and makes the pick available after the dialog closes. The
 * constructor first builds the Swing components and then applies resource texts, listeners and the
 * final size. setTemplateList fills the combo box, and actionPerformed routes combo, OK and Cancel
 * events to cmSelect or dispose. The shared field selectedTemplate is written by cmSelect, Cancel
 * and WinClose, and read by getSelectedTemplate.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.BindingTemplateInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

/**
 * This is the new binding dialog.
 * We ask the users for the defined binding function.
 */
public class NewBindingDialog extends javax.swing.JDialog implements ActionListener
{
	/** resource manager */
	CssResourceMan rsc;

	/** main panel */
	private javax.swing.JPanel mainPanel;
	/** binding function select */
	private javax.swing.JComboBox cbBindingFunction;
	/** binding function label */
	private javax.swing.JLabel lbBindingFunction;
	/** description location */
	private javax.swing.JScrollPane scrollDesc;
	/** description location */
	private javax.swing.JTextPane textDesc;
	/** control panel */
	private javax.swing.JPanel controlPanel;
	/** OK button */
	private javax.swing.JButton btOk;
	/** Cancel button */
	private javax.swing.JButton btCancel;

	/**
	 * creates a new binding dialog
	 */
	public NewBindingDialog(java.awt.Frame parent, boolean modal)
	{
		super(parent,modal);
		// The resource manager is keyed by this class's name and must exist before complete()
		// reads titles, labels and sizes from it.
		rsc = new CssResourceMan(this.getClass().getName());
		initComponents();
		// complete() must follow initComponents() because it relabels and wires the components
		// created there; its setSize also replaces the size chosen by pack().
		complete();
	}

	/**
	 * creates a new modal binding dialog
	 */
	public NewBindingDialog(java.awt.Frame parent)
	{
		// This convenience constructor always creates a modal dialog.
		this(parent,true);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		mainPanel = new javax.swing.JPanel();
		lbBindingFunction = new javax.swing.JLabel();
		cbBindingFunction = new javax.swing.JComboBox();
		scrollDesc = new javax.swing.JScrollPane();
		textDesc = new javax.swing.JTextPane();
		controlPanel = new javax.swing.JPanel();
		btOk = new javax.swing.JButton();
		btCancel = new javax.swing.JButton();

		// Closing through the window frame disposes the dialog, and WinClose clears the selection
		// on that path so it counts as a cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		mainPanel.setLayout(new java.awt.GridBagLayout());

		lbBindingFunction.setText("Function:");
		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		mainPanel.add(lbBindingFunction, gridBagConstraints1);

		java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
		// A gridwidth of 0 (REMAINDER) ends the row, so the combo box sits beside the label and
		// the description goes on the next row.
		gridBagConstraints2.gridwidth = 0;
		gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
		gridBagConstraints2.weightx = 1.0;
		mainPanel.add(cbBindingFunction, gridBagConstraints2);

		textDesc.setEditable(false);
		scrollDesc.setViewportView(textDesc);

		java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridwidth = 0;
		// Both weights and the BOTH fill give all spare space to the description pane.
		gridBagConstraints3.gridheight = 0;
		gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.weighty = 1.0;
		mainPanel.add(scrollDesc, gridBagConstraints3);

		getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

		controlPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 2, 2));

		btOk.setText("OK");
		controlPanel.add(btOk);

		btCancel.setText("Cancel");
		controlPanel.add(btCancel);

		getContentPane().add(controlPanel, java.awt.BorderLayout.SOUTH);

		pack();
	}


	/** test method
	 * @param args the command line arguments
	 */
    public static void main(String args[])
    {
		NewBindingDialog dialog = new NewBindingDialog (new javax.swing.JFrame(), true);
		// The test passes plain Strings rather than templates, so cmSelect shows an empty
		// description and selectedTemplate stays null.
		dialog.setTemplateList(java.util.Arrays.asList(new String[] {
			"Switch",
			"Dimmer",
		}));
		dialog.show();
    }

	/** selected template */
	BindingTemplateInterface selectedTemplate = null;

	/** postprocess new component */
	private void complete()
	{
		setTitle(rsc.getString("title"));
		lbBindingFunction.setText(rsc.getString("lbBindingFunction-text"));
		btOk.setText(rsc.getString("btOk-text"));
		btCancel.setText(rsc.getString("btCancel-text"));

		btOk.addActionListener(this);
		btCancel.addActionListener(this);
		// The combo box listener keeps the description in step with the current selection.
		cbBindingFunction.addActionListener(this);

		addWindowListener(new WinClose(this));

		setSize (rsc.getInt("width"),rsc.getInt("height"));
	}

	/** set functions from a template list */
	public void setTemplateList(List list)
	{
		// The list must be non-null because its iterator is taken.
		cbBindingFunction.removeAllItems();

		for (Iterator it = list.iterator(); it.hasNext(); )
		{
			cbBindingFunction.addItem(it.next());
		}

		// With an empty list the box stays empty and nothing is selected.
		if (list.size() > 0)
			cbBindingFunction.setSelectedIndex(0);
	}

	/**
	 * handles the button and selection events
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == cbBindingFunction)
		{
			cmSelect();
		}
		else
		if (e.getSource() == btOk)
		{
			// OK re-reads the current item before closing, so the result matches what is shown.
			cmSelect();
			dispose();
		}
		else
		if (e.getSource() == btCancel)
		{
			// Cancel discards any earlier pick, so the caller sees null.
			selectedTemplate = null;
			dispose();
		}
	}

	/**
	 * User has changed the selection
	 */
	protected void cmSelect()
	{
		Object obj = cbBindingFunction.getSelectedItem();
		// Items that are not templates blank the description but leave selectedTemplate as it was.
		if (obj instanceof BindingTemplateInterface)
		{
			selectedTemplate = (BindingTemplateInterface) obj;
			textDesc.setText(selectedTemplate.getDescription());
		}
		else
			textDesc.setText("");
	}

	/**
	 * retrieve the selected template
	 */
	public BindingTemplateInterface getSelectedTemplate()
	{
		// Returns null after Cancel or a window close, or when no template item was ever selected.
		return selectedTemplate;
	}

	/** winadapter class */
	static class WinClose extends java.awt.event.WindowAdapter
	{
		private final NewBindingDialog dialog;

		/**
		 * constructor
		 */
		WinClose(NewBindingDialog dialog)
		{
			this.dialog = dialog;
		}

		/** closing window */
		public void windowClosing(java.awt.event.WindowEvent e)
		{
			// Closing the window behaves like Cancel.
			dialog.selectedTemplate = null;
		}
	}

}
