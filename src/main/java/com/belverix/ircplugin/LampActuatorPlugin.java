/*
 * Swing panel that lets a user set a lamp's level with a slider (0 to 100) and its switch state
 * with a spinner, sends each changed pair to an input data point, and shows polled feedback as an
 * icon. init reads the database, object and data point names from client properties, then starts
 * two threads. FeedbackMonitor polls the feedback point and swaps the label icon. Sender drains a
 * queue of SwitchState values into the input point every 200 ms. SliderListener keeps slider and
 * spinner consistent and queues only changed pairs; canClose and a repeated init stop both threads
 * through their synchronized running flags.
 */
package com.belverix.ircplugin;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginViewInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings({ "rawtypes", "unchecked" })
/**
 * Plug-in used to control a lamp value.
 */
public class LampActuatorPlugin extends javax.swing.JPanel implements PluginViewInterface {
   CssResourceMan rsc;      //** Resource manager
/**
 * Create a new lamp actuator plug-in.
 */
   public LampActuatorPlugin() {
      // Must exist before complete(), which reads every icon, tooltip and label string from it.
      rsc = new CssResourceMan(getClass().getName());
      initComponents();
      complete();
   }
/**
 * Initialize UI components.
 */
   private void initComponents() {
      lbFeedback = new JLabel();
      slValue = new JSlider();
      spState = new JSpinner();

      setLayout(new java.awt.GridBagLayout());

      lbFeedback.setText("FB");
      GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 0);
      add(lbFeedback, gridBagConstraints);

      slValue.setPaintLabels(true);
      slValue.setPaintTicks(true);
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
      add(slValue, gridBagConstraints);

      spState.setPreferredSize(new java.awt.Dimension(40, 20));
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 2);
      add(spState, gridBagConstraints);

   }

   // Created here so sender is never null; init halts this instance and starts a fresh one on its
   // own thread.
   Sender sender = new Sender();
/**
 * Finish initializing the UI.
 */
   private void complete() {
      // Set up icon resources
      //
      iconNul = rsc.getIcon("icon-nul");
      iconOn = rsc.getIcon("icon-on");
      iconOff = rsc.getIcon("icon-off");

      // Clears the "FB" text set in initComponents, so only the feedback icon is shown.
      lbFeedback.setText(null);
      lbFeedback.setToolTipText(rsc.getString("lbFeedback-tip"));
      lbFeedback.setIcon(iconNul);

      slValue.setToolTipText(rsc.getString("slValue-tip"));
      slValue.setMinimum(0);
      slValue.setMaximum(100);
      slValue.setValue(0);
      Hashtable dict = new Hashtable();
      // Labels the slider at 0, 50 and 100, using the keys value-0, value-50 and value-100.
      for (int i = 0; i <= 100; i += 50) {
         dict.put(new Integer(i), new JLabel(rsc.getString("value-"+i), JLabel.CENTER));
      }
      slValue.setLabelTable(dict);
      slValue.setMajorTickSpacing(50);
      slValue.setMinorTickSpacing(10);

      // One listener serves both slider and spinner; stateChanged tells them apart by event
      // source.
      SliderListener listener = new SliderListener();
      slValue.addChangeListener(listener);

      Vector list = new Vector();
      // The first argument is the slider level the spinner forces for that state, and the second
      // is the state code written to the data point: -1 undefined, 0 off, 1 on.
      list.add(stateNul = new SwitchState(0, -1, rsc.getString("state-nul")));
      list.add(stateOff = new SwitchState(0, 0, rsc.getString("state-off")));
      list.add(stateOn  = new SwitchState(100, 1, rsc.getString("state-on")));
      stateModel = new SpinnerListModel(list);
      spState.setModel(stateModel);
      spState.addChangeListener(listener);
      spState.setToolTipText(rsc.getString("spState-tip"));
      spState.getEditor().setToolTipText(spState.getToolTipText());
   }
   /**
    * Empty function; commands are ignored.
    */
   public void processCommand(PluginCommand cmd) { }

   private javax.swing.JLabel lbFeedback;
   private javax.swing.JSlider slValue;
   private javax.swing.JSpinner spState;

   // Currently used icons based on feedback value.
   ImageIcon iconNul;      //** undefined state
   ImageIcon iconOn;       //** lamp is on
   ImageIcon iconOff;      //** lamp is off

   SpinnerListModel stateModel;
   SwitchState stateNul;
   SwitchState stateOn;
   SwitchState stateOff;

   DatabaseInterface database;
   ObjectInterface object;

   DataPointInterface nviSwitch;     //** Switch input value
   DataPointInterface nvoSwitchFb;    //** Switch feedback

   FeedbackMonitor monitor;
/**
 * Initialize the lamp object.
 */
   public void init() {
      Object obj;
      // The host must set these client properties before init; a value of the wrong type leaves
      // the field as it was.
      if ((obj = getClientProperty("database")) instanceof DatabaseInterface) {
         database = (DatabaseInterface)obj;
      }
      if ((obj = getClientProperty("object")) instanceof ObjectInterface) {
         object = (ObjectInterface)obj;
      }

      if (database != null && object != null) {
         // Appending "" turns a missing property into the string "null" instead of passing null.
         nviSwitch = object.getDataPoint(getClientProperty("input") + "");

         nvoSwitchFb = object.getDataPoint(getClientProperty("output") + "");
         if (nviSwitch == null) {
            Debug.message(this, "nviSwitch DP not found!");
         }
         if (nvoSwitchFb == null) {
            // Without a feedback point the icon is removed, and FeedbackMonitor halts without
            // polling.
            remove(lbFeedback);
         }
      } else {
         Debug.message(this, "DB:  " + database);
         Debug.message(this, "Obj: " + object);
      }
      // Stops the previous threads before replacing them; each stops at its next isRunning check.
      if (monitor != null)
         monitor.halt();
      if (sender != null)
         sender.halt();
      new Thread(monitor = new FeedbackMonitor()).start();
      new Thread(sender = new Sender()).start();
   }
/**
 * Initialize the plug-in if the input DP is not yet set.
 */
   public void checkInit() {
      // A non-null input point marks a finished init; while it stays null, every call runs init
      // again and restarts both threads.
      if (nviSwitch == null) {
         init();
      }
   }
   /**
    * Get an image for icon.
    *
    * Return the icon image.
    */
   public Image getIconImage() { return rsc.getIconImage("icon"); }
/**
 * Get the title for the plug-in.
 */
   public String getTitle() {
      checkInit();
      String patt = rsc.getString("title");
      String name = object + "";
      // Prefers the object's location; if that is blank, uses "name / parent handle", and with no
      // object the name is "null".
      if (object != null && object.getParent() != null) {
         name = object.getLocation();
         if (name == null || name.trim().length() == 0)
            name = object.getName() + " / " + object.getParent().getHandle();
      }
      Object[] par = { name };
      return MessageFormat.format(patt, par);
   }

/**
 * Check whether the plugin can be closed.
 */
   public boolean canClose() {
      if (monitor != null)
         monitor.halt();
      if (sender != null)
         sender.halt();
      return true;
   }

   class SliderListener implements ChangeListener {
      /**
       * Starts outside the slider range 0 to 100, so the first applyValue always sends.
       */
      int lastValue = -1;
      SwitchState lastState = null;

/**
 * Send a value to the output.
 */
      public void applyValue() {
         int value = slValue.getValue();
         SwitchState state = (SwitchState)stateModel.getValue();
         if (value != lastValue || state != lastState) {
            lastValue = value;
            lastState = state;
            // The label is only descriptive, for example slider 40 with state on gives "40 1".
            sender.send(new SwitchState(value, state.state, value+" "+state.state));
         }
      }
      public void stateChanged(ChangeEvent e) {
         checkInit();
         int value = slValue.getValue();
         SwitchState state = (SwitchState)stateModel.getValue();
         // Skips events while the slider is being dragged, so only the released value is sent.
         if (e.getSource() == slValue && ! slValue.getValueIsAdjusting()) {
            // Keeps the spinner consistent with the slider: zero means off or undefined, any
            // positive value means on.
            if (value == 0 && state == stateOn) {
               // Changing the spinner fires this listener again for spState, which sends the new
               // pair; the lastValue/lastState check in applyValue then stops the slider branch
               // from sending it twice.
               stateModel.setValue(stateOff);
            } else if (value > 0 && state != stateOn) {
               stateModel.setValue(stateOn);
            }
            applyValue();
         } else if (e.getSource() == spState) {
            // Forces the slider to the selected state's level: undefined or off with a nonzero
            // level goes to 0, on with level 0 goes to 100; the slider event this fires sends the
            // pair once.
            if (state == stateNul && value != 0) {
               slValue.setValue(state.value);
            } else if (state == stateOn && value == 0) {
               slValue.setValue(state.value);
            } else if (state == stateOff && value > 0) {
               slValue.setValue(state.value);
            }
            applyValue();
         }
      }
   }

   class FeedbackMonitor implements Runnable {
      boolean running = true;
/**
 * Check for running thread.
 *
 * Return TRUE if thread in running state.
 */
      public synchronized boolean isRunning() { return running; }
/**
 * Halt the thread.
 */
      public synchronized void halt() { running = false; }
      public void run() {
         // A poll value of zero or less makes the loop below never run.
         int pollInterval = NumberUtils.parseInt(getClientProperty("poll") + "", 1000);
         // Waits one interval before the first poll.
         try { Thread.sleep(pollInterval); } catch (InterruptedException xx) { }
         // Polls only with an online database and a feedback point; otherwise the thread just
         // halts.
         if (database != null && database.isOnline() && nvoSwitchFb != null) {
            DataServer dataServer = new DataServer(database.getCommandConnector());
            // isEnabled is the panel's enabled flag, so disabling the panel also ends polling.
            while (isEnabled() && isRunning() && pollInterval > 0) {
               try {
                  byte[] buf = dataServer.requestRawData(nvoSwitchFb);
                  // Byte 1 holds the switch state, the same position Sender writes; 0 shows off, 1
                  // on, and any other value, such as 255, the undefined icon.
                  int state = NumberUtils.unsignedByteToInt(buf[1]);
                  switch (state) {
                     case 0:
                        lbFeedback.setIcon(iconOff);
                        break;
                     case 1:
                        lbFeedback.setIcon(iconOn);
                        break;
                     default:
                        lbFeedback.setIcon(iconNul);
                        break;
                  }
                  Thread.sleep(pollInterval);
               } catch (IOException ioe) {
                  Debug.message(this, ioe.getMessage());
                  // Waits up to ten intervals, checking isRunning each time so halt cuts the wait
                  // short, then drops the connection.
                  for (int i = 0; i < 10 && isRunning(); i++) {
                     try { Thread.sleep(pollInterval); } catch (InterruptedException ie) { }
                  }
                  try {
                     dataServer.getConnector().close();
                  } catch (IOException xxx) { }
                  if (isRunning()) {
                     // Reconnects only while still running, so a halted monitor exits with its
                     // connection closed.
                     dataServer = new DataServer(database.getCommandConnector());
                  }
               } catch (InterruptedException ie) { }
            }
            try {
               dataServer.getConnector().close();
            } catch (IOException ex) {
               Debug.error(ex);
            }
         }
         // Marks the thread halted so isRunning is false after a normal exit too.
         halt();
      }
   }

   class Sender implements Runnable {
      boolean running = true;
      public synchronized boolean isRunning() { return running; }
      public synchronized void halt() { running = false; }

      /**
       * Guarded by the Sender's monitor: send and the removal below both synchronize on this
       * instance.
       */
      LinkedList queue = new LinkedList();

      int sleepInterval = 200;

      public synchronized void send(SwitchState state) {
         queue.addLast(state);
      }

      public void run() {
         DataServer dataServer = null;
         if (database != null && database.isOnline()) {
            dataServer = new DataServer(database.getCommandConnector());
         }
         while (isEnabled() && isRunning()) {
            if (dataServer != null && nviSwitch != null) {
               try {
                  SwitchState state = null;
                  // Removes one queued pair under the lock, then writes it outside the lock so
                  // send is not blocked during network I/O.
                  synchronized (this) {
                     if (queue.size() > 0) {
                        state = (SwitchState)queue.removeFirst();
                     }
                  }
                  if (state != null) {
                     byte[] buf = new byte[2];
                     // Doubles the 0 to 100 level into 0 to 200 so it fits one unsigned byte, for
                     // example 50 becomes 100; state -1 cast to byte becomes 0xFF.
                     buf[0] = NumberUtils.intToUnsignedByte(state.value * 2);
                     buf[1] = (byte)state.state;
                     dataServer.updateRawData(nviSwitch, buf);
                  }
               } catch (Exception ex) {
                  // Any failure is logged and the loop goes on with the next queued pair.
                  Debug.error(ex);
               }
               if (isRunning()) {
                  // Skips the pause once halted so the thread exits sooner.
                  try { Thread.sleep(sleepInterval); } catch (InterruptedException ie) {}
               }
            }
         }
         try {
            dataServer.getConnector().close();
         } catch (Exception ex) {
            Debug.error(ex);
         }
      }

   }

   // Pairs a slider level with a switch code; the spinner model holds three fixed instances, and
   // applyValue builds new ones to queue.
   class SwitchState {
      int value;
      int state;
      String label;
      public SwitchState(int value, int state, String label) {
         this.value = value;
         this.state = state;
         this.label = label;
      }
      /**
       * SpinnerListModel shows each entry through toString, so the label is the spinner's visible
       * text.
       */
      public String toString() {
         return label;
      }
   }
}
