/*
 * Shows a dialog that collects a login name, a current password and, outside LOGIN mode, a new
 * password typed twice. Each constructor builds the widgets in initComponents, then complete
 * replaces their texts, mnemonics and size from the resource manager and adapts the layout to the
 * mode. OK, Enter in the password field, or Cancel closes the dialog. actionPerformed records
 * which fields hold the result, and callers read them afterwards through getPassword and
 * getNewPassword, which give null after a cancel or a window close.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A dialog for login and password entry.
 *
 */
public class PasswordDialog extends JDialog implements ActionListener {
  /** ressource manager */
  CssResourceMan rsc;
  /** login mode, one editable password */
  public static final int LOGIN = 0;
  /** setup mode, two editable passwords */
  public static final int SETUP = 1;
  /** change mode, three editable passwords */
  public static final int CHANGE = 2;
  /**
   * mode must be stored before complete runs, because complete reads it to choose the layout.
   * initComponents must come first, since complete uses the components it creates.
   */
  public PasswordDialog(Frame parent, int mode, boolean modal) {
    super(parent, modal);
    // The resource name is the runtime class name, so a subclass looks up its own resources.
    rsc = new CssResourceMan(this.getClass().getName());
    this.mode = mode;
    initComponents();
    complete();
  }
  public PasswordDialog(Dialog parent, int mode, boolean modal) {
    super(parent, modal);
    rsc = new CssResourceMan(this.getClass().getName());
    this.mode = mode;
    initComponents();
    complete();
  }
  /**
   * Each label takes a left cell, and its field, with gridwidth REMAINDER, fills the rest of the
   * row and ends it. The texts set here are defaults that complete overwrites.
   */
  private void initComponents() {
    lbLoginName = new JLabel();
    tfLoginName = new JTextField();
    lbOldPass = new JLabel();
    pfOldPass = new JPasswordField();
    newPanel = new JPanel();
    lbNewPass1 = new JLabel();
    pfNewPass1 = new JPasswordField();
    lbNewPass2 = new JLabel();
    pfNewPass2 = new JPasswordField();
    controlPanel = new JPanel();
    btOk = new JButton();
    btCancel = new JButton();

    getContentPane().setLayout(new GridBagLayout());

    // Closing the window disposes the dialog without touching password, so getPassword returns
    // null just as after Cancel.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setTitle("Password Dialog");
    lbLoginName.setText("Login:");
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();

    gridBagConstraints1.anchor = GridBagConstraints.WEST;
    gridBagConstraints1.insets = new Insets(2, 2, 0, 2);
    getContentPane().add(lbLoginName, gridBagConstraints1);

    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();

    gridBagConstraints5.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.weightx = 1.0;
    gridBagConstraints5.insets = new Insets(2, 0, 0, 2);
    getContentPane().add(tfLoginName, gridBagConstraints5);

    lbOldPass.setText("Password:");
    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();

    gridBagConstraints7.anchor = GridBagConstraints.WEST;
    gridBagConstraints7.insets = new Insets(2, 2, 0, 2);
    getContentPane().add(lbOldPass, gridBagConstraints7);

    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();

    gridBagConstraints6.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.weightx = 1.0;
    gridBagConstraints6.insets = new Insets(2, 0, 0, 2);
    getContentPane().add(pfOldPass, gridBagConstraints6);

    // The new-password fields live in their own panel so LOGIN mode can drop them with a single
    // remove call.
    newPanel.setLayout(new GridBagLayout());

    newPanel.setBorder(new TitledBorder("Change password"));
    lbNewPass1.setText("New password:");
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();

    gridBagConstraints2.anchor = GridBagConstraints.WEST;
    gridBagConstraints2.insets = new Insets(2, 2, 0, 2);
    newPanel.add(lbNewPass1, gridBagConstraints2);

    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();

    gridBagConstraints3.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints3.weightx = 1.0;
    gridBagConstraints3.insets = new Insets(2, 0, 0, 2);
    newPanel.add(pfNewPass1, gridBagConstraints3);

    lbNewPass2.setText("Reenter:");
    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();

    gridBagConstraints9.anchor = GridBagConstraints.WEST;
    gridBagConstraints9.insets = new Insets(2, 2, 2, 2);
    newPanel.add(lbNewPass2, gridBagConstraints9);

    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();

    gridBagConstraints8.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.weightx = 1.0;
    gridBagConstraints8.insets = new Insets(2, 0, 2, 2);
    newPanel.add(pfNewPass2, gridBagConstraints8);

    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();

    gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints4.weightx = 1.0;
    getContentPane().add(newPanel, gridBagConstraints4);

    // The mnemonics and texts here are replaced from resources in complete.
    btOk.setMnemonic('K');
    btOk.setText("OK");
    controlPanel.add(btOk);

    btCancel.setMnemonic('L');
    btCancel.setText("Cancel");
    controlPanel.add(btCancel);

    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();

    gridBagConstraints10.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints10.weightx = 1.0;
    getContentPane().add(controlPanel, gridBagConstraints10);
  }

  /**
   * Demo entry point that opens a modal CHANGE dialog owned by a frame that is never made visible.
   */
  public static void main(String[] args)
  {
    new PasswordDialog(new JFrame(), PasswordDialog.CHANGE, true).show();
  }

  private JButton btCancel;
  private JButton btOk;
  private JPanel controlPanel;
  private JLabel lbLoginName;
  private JLabel lbNewPass1;
  private JLabel lbNewPass2;
  private JLabel lbOldPass;
  private JPanel newPanel;
  private JPasswordField pfNewPass1;
  private JPasswordField pfNewPass2;
  private JPasswordField pfOldPass;
  private JTextField tfLoginName;
  // End of variables declaration
  private JPasswordField password=null;
  /**
   * Set to pfNewPass1 only when OK is used in SETUP or CHANGE mode; it stays null in LOGIN mode,
   * so getNewPassword then returns null.
   */
  private JPasswordField newPass=null;
  /**
   * The default is always replaced by the constructor argument.
   */
  private int mode=CHANGE;
  /**
   * Sets properties from the <code>CssResourceMan</code> object
   * and adds action listeners.
   */
  protected void complete() {
    setTitle(rsc.getString("title"));
    lbLoginName.setText(rsc.getString("lbLoginName-text"));
    lbOldPass.setText(rsc.getString("lbOldPass-text"));
    lbNewPass1.setText(rsc.getString("lbNewPass1-text"));
    lbNewPass2.setText(rsc.getString("lbNewPass2-text"));
    btOk.setText(rsc.getString("btOk-text"));
    // charAt(0) needs a non-empty resource string; an empty one throws
    // StringIndexOutOfBoundsException.
    btOk.setMnemonic(rsc.getString("btOk-mnemonic").charAt(0));
    btCancel.setText(rsc.getString("btCancel-text"));
    btCancel.setMnemonic(rsc.getString("btCancel-mnemonic").charAt(0));
    // The size comes from resources first, because LOGIN mode derives its height from it below.
    setSize(rsc.getInt("width"), rsc.getInt("height"));
    // manage dialog mode enable or disable some areas
    switch (mode) {
    case LOGIN:
      // Without the new-password panel the dialog needs less room, so the height is halved, e.g.
      // 300 becomes 150 while the width stays.
      getContentPane().remove(newPanel);
      setSize(getWidth(), getHeight()/2);
      break;
    case SETUP:
      // In SETUP mode there is no existing password to enter, only the new pair.
      pfOldPass.setEditable(false);
      break;
    case CHANGE:
      // In CHANGE mode the login cannot be edited, so it shows whatever setName put there before
      // the dialog is shown.
      tfLoginName.setEditable(false);
      break;
    }
    // The new-password fields get no listener, so Enter there neither closes the dialog nor moves
    // the focus.
    btOk.addActionListener(this);
    btCancel.addActionListener(this);
    tfLoginName.addActionListener(this);
    pfOldPass.addActionListener(this);
  }
  /**
   * Actionlistener for buttons ok & cancel and the entry fields.
   * @param e ActionEvent
   */
  public void actionPerformed(ActionEvent e) {
    // Enter in the password field counts as OK. Only the field references are kept; their
    // characters are read later, after dispose, when the getters are called.
    if (e.getSource() == btOk || e.getSource() == pfOldPass) {
      password = pfOldPass;
      if (mode == CHANGE || mode == SETUP) newPass = pfNewPass1;
    }
    else if (e.getSource() == btCancel) {
      password = null;
    }
    // enter in the login field moves the focus to the password field
    else if (e.getSource() == tfLoginName) {
      // Returning here skips dispose, so the dialog stays open.
      pfOldPass.requestFocus();
      return;
    }
    // close dialog
    this.dispose();
  }
  /**
   * Overrides Component.getName, so it returns the login text rather than a component name.
   */
  public String getName() {
    return tfLoginName.getText();
  }
  public void setName(String name) {
    tfLoginName.setText(name);
  }
  /**
   * @return the old password if ok button was pressed
   * or null if cancelled
   */
  public char[] getPassword() {
    if (password != null)
      return password.getPassword();
    else
      return null;
  }
  /**
   * Both entries must be non-empty and equal character by character. For example, "abc" against
   * "abd" fails at index 2, and two empty fields also fail.
   */
  public boolean checkNewPassword() {
    char[] pass1 = pfNewPass1.getPassword();
    char[] pass2 = pfNewPass2.getPassword();
    if (pass1.length!=pass2.length || pass1.length==0 || pass2.length==0)
      return false;
    for (int i=0; i<pass1.length; i++)
      if (pass1[i]!=pass2[i]) return false;
    return true;
  }
  /**
   * @return a new password if ok button was pressed
   * and new password and check entry match or null otherwise
   */
  public char[] getNewPassword() {
    // Gives a result only when OK was used in SETUP or CHANGE mode and both entries match.
    if (checkNewPassword() && newPass != null)
      return newPass.getPassword();
    else
      return null;
  }
  /**
   * @return the dialog mode, either <code>LOGIN</code>,
   * <code>SETUP</code> or <code>CHANGE</code>
   */
  public int getMode() {
    return mode;
  }
}
