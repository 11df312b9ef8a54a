package com.belverix.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** A small modal "busy" window that blocks input to its owner while a
  * worker thread talks to the devices. The worker shows it with
  * {@link #showAsync()} and removes it with dispose(). */
public class BlockHeadDialog extends JDialog {

  /**
   * Set by the calling thread and read on the event thread, so a dispose() before the queued show
   * keeps the dialog from appearing.
   */
  volatile boolean wanted;
  Timer booster;

  public BlockHeadDialog(Dialog owner) {
    super(owner, true);
    init();
  }

  public BlockHeadDialog(Frame owner) {
    super(owner, true);
    init();
  }

  void init() {
    setUndecorated(true);
    // The user cannot close the blocker; only dispose() removes it.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    JProgressBar bar = new JProgressBar();
    bar.setIndeterminate(true);
    getContentPane().add(bar);
    setSize(160, 24);
    // Every 500 ms the showing dialog is raised again, once startFocusBooster() has run.
    booster = new Timer(500, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (isShowing()) {
          toFront();
        }
      }
    });
  }

  /** A blocker for the window of the component, centred on it. */
  public static BlockHeadDialog createDialogFor(Component c) {
    // The window must be a Dialog, a Frame or null; a component outside any window gives a null
    // owner.
    Window window = (c instanceof Window) ? (Window) c : SwingUtilities.getWindowAncestor(c);
    BlockHeadDialog dialog = (window instanceof Dialog) ? new BlockHeadDialog((Dialog) window)
                                                       : new BlockHeadDialog((Frame) window);
    dialog.centerBounds(c);
    return dialog;
  }

  /** Centres the dialog on the component. */
  public void centerBounds(Component c) {
    setLocationRelativeTo(c);
  }

  /** Shows the dialog on the event thread without blocking the caller. */
  public void showAsync() {
    wanted = true;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (wanted) {
          setVisible(true);
        }
      }
    });
  }

  /** Keeps the dialog in front of other windows while it shows. */
  public void startFocusBooster() {
    // showAsync() does not restart the timer, so call this again after a dispose().
    booster.start();
  }

  /** Removes the dialog; a later showAsync() shows it again. */
  public void dispose() {
    wanted = false;
    booster.stop();
    // Disposal runs on the event thread after the queued show, so it also removes a dialog that
    // appeared meanwhile.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        BlockHeadDialog.super.dispose();
      }
    });
  }
}
