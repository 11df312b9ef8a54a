/*
 * Edits the connection, program id, CNIP and logging settings of an IrcConfigInterface in a
 * four-tab Swing dialog, and can also send those settings to a device. The constructor builds the
 * components and then applies resource texts and listeners. setConfig must be called next; it
 * loads the fields and keeps the pid and logConfig objects that the listeners and cmOk work
 * against. OK runs cmOk, which writes each field that differs from the configuration and closes
 * the dialog. Each Apply button passes its action command to ApplyProcess, which runs cmApply on a
 * worker thread. cmApply sends the chosen settings over a TcpipCommandConnector, between stopOrion
 * and startOrion, and records them with cmOk(false); its field reads, progress updates and message
 * dialogs go through runOnEdt.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.LogConfig;
import com.belverix.irc.SerialPortConnector;
import com.belverix.irc.SubbusID;
import com.belverix.irc.TcpipCommandConnector;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for editting IRC device configurations
 */
public class IrcConfigDialog extends javax.swing.JDialog implements ActionListener, ChangeListener {
    
    /** Creates new form IrcConfigDialog */
    public IrcConfigDialog(Frame frame, boolean modal) {
        // The owner frame and the modality go straight to JDialog. No configuration is loaded yet,
        // so ircConfig stays null until setConfig runs.
        super(frame, modal);
        // The resource manager is keyed by this class's name. It must exist before complete(),
        // because every text, mnemonic and size there is read from it.
        rsc = new CssResourceMan( this.getClass().getName());
        // Creates and lays out all components first. complete() calls methods on them, so it would
        // fail on null fields if the order were swapped.
        initComponents();
        // Replaces the placeholder texts set in initComponents with resource strings, and
        // registers this dialog as listener.
        complete();
    }
    
    // ###################################### INSTALLATION ################################################
    protected IrcConfigInterface ircConfig;
    
    /**
     * Command dependant installation settings
     */
    private void complete() {
        // Each label, button and tab text below overrides the fixed English text from
        // initComponents, so the dialog shows whatever the resource file provides.
        setTitle( rsc.getString("title") );
        // Ip Panel
        setTabTitle( ipPanel, "ip-title" );
        lbHost.setText( rsc.getString("lbHost-text") );
        lbPort.setText( rsc.getString("lbPort-text") );
        cbSerialEnable.setText( rsc.getString("cbSerialEnable-text") );
        cbSerialEnable.setToolTipText( rsc.getString("cbSerialEnable-tip") );
        // The serial checkbox, the offline checkbox, the channel combo and every button share this
        // one actionPerformed, which tells them apart by event source.
        cbSerialEnable.addActionListener(this);
        btSerialBrowse.addActionListener(this);
        cbOffline.setText( rsc.getString("cbOffline-text") );
        cbOffline.setToolTipText( rsc.getString("cbOffline-tip") );
        cbOffline.addActionListener(this);
        // PID Panel
        setTabTitle( pidPanel, "pid-title" );
        lbMainSide.setText( rsc.getString("lbMainSide-text") );
        lbVersion.setText( rsc.getString("lbVersion-text") );
        lbProgramID.setText( rsc.getString("lbProgramID-text") );
        // The channel combo offers exactly these two SubbusID values. actionPerformed copies the
        // chosen one's channel type into pid.
        cbMainSide.addItem( SubbusID.IP );
        cbMainSide.addItem( SubbusID.FT10 );
        cbMainSide.addActionListener(this);
        // Model value range is 0 to 255 in steps of 1, starting at 0. Because of this limit,
        // setConfig can get an IllegalArgumentException for a stored model outside the range, and
        // the shortValue() casts never lose digits.
        spVersion.setModel( new SpinnerNumberModel(0,0,255,1) );
        // stateChanged fires on every spinner change, including the setValue call in setConfig,
        // and rewrites pid's model number and the program id text.
        spVersion.addChangeListener(this);
        btApplyPid.setText( rsc.getString("btApply-text") );
        btApplyPid.setToolTipText( rsc.getString("btApply-tip") );
        btApplyPid.addActionListener(this);
        // CNIP Panel
        setTabTitle( cnipPanel, "cnip-title" );
        lbCnipName.setText( rsc.getString("lbCnipName-text") );
        lbCnipPort.setText( rsc.getString("lbCnipPort-text") );
        lbCnipCfgHost.setText( rsc.getString("lbCnipCfgHost-text") );
        lbCnipCfgPort.setText( rsc.getString("lbCnipCfgPort-text") );
        lbCnipNat.setText( rsc.getString("lbCnipNat-text") );
        btApplyCnip.setText( rsc.getString("btApply-text" ));
        btApplyCnip.setToolTipText( rsc.getString("btApply-tip") );
        btApplyCnip.addActionListener(this);
        // Log Panel
        setTabTitle( logPanel, "log-title" );
        cbToFile.setText( rsc.getString("cbToFile-text") );
        cbToFile.setToolTipText( rsc.getString("cbToFile-tip") );
        cbToFile.addActionListener(this);
        lbFileSize.setText( rsc.getString("lbFileSize-text") );
        lbLogMask.setText( rsc.getString("lbLogMask-text") );
        cbLogInfo.setText( rsc.getString("cbLogInfo-text") );
        cbLogError.setText( rsc.getString("cbLogError-text") );
        cbLogDebug.setText( rsc.getString("cbLogDebug-text") );
        btApplyLog.setText( rsc.getString("btApply-text") );
        btApplyLog.setToolTipText( rsc.getString("btApply-tip") );
        btApplyLog.addActionListener(this);
        // Control Panel
        btOk.setText( rsc.getString("btOk-text"));
        // Takes the first character of the resource string as the mnemonic, so the btOk-mnemonic
        // resource must not be empty. The same holds for the apply-all and cancel mnemonics below.
        btOk.setMnemonic( rsc.getString("btOk-mnemonic").charAt(0) );
        btApplyAll.setText( rsc.getString("btApplyAll-text"));
        btApplyAll.setMnemonic( rsc.getString("btApplyAll-mnemonic").charAt(0) );
        btApplyAll.setToolTipText( rsc.getString("btApplyAll-tip") );
        btCancel.setText( rsc.getString("btCancel-text"));
        btCancel.setMnemonic( rsc.getString("btCancel-mnemonic").charAt(0) );
        // Misc
        btBrowse.setText( rsc.getString("btBrowse-text") );
        btBrowse.setToolTipText( rsc.getString("btBrowse-tip") );
        btOk.addActionListener(this);
        btApplyAll.addActionListener(this);
        btCancel.addActionListener(this);
        btBrowse.addActionListener(this);
        // Width and height come from resources and override any packed size. The layout then fits
        // the tabs into this fixed window.
        setSize( rsc.getInt("width"), rsc.getInt("height") );
    }
        
    /**
     * Set text for tab at panel.  Looks up resource to get the tab name.
     * @param panel The panel that corrsponds to the tab
     * @param key Resource lookup key of the tab name
     */    
    private void setTabTitle( JPanel panel, String key ) {
        // indexOfComponent returns -1 for a panel that isn't a tab of mainPane, and that case is
        // skipped. So a missing tab leaves the title unchanged instead of throwing.
        int tabIdx = mainPane.indexOfComponent(panel);
        if( tabIdx >= 0 )
            mainPane.setTitleAt( tabIdx, rsc.getString(key) );
    }
    /**
     * Set the configuration object for this dialog.  The configuration is used for
     * the base level of settings.
     */
    public void setConfig( IrcConfigInterface ircConfig ) {
        // Keeps the configuration for cmOk's later comparisons and writes. Everything below copies
        // its values into the fields.
        this.ircConfig = ircConfig;
        tfHost.setText( ircConfig.getAddressHost() );
        tfPort.setText( Integer.toString(ircConfig.getAddressPort()) );
        cbSerialEnable.setSelected( ircConfig.isSerialPortEnabled() );
        // Sets the same editability as the serial checkbox handler in actionPerformed. Here
        // setSelected doesn't fire an action event, so the state has to be set by hand.
        btSerialBrowse.setEnabled( cbSerialEnable.isSelected() );
        tfHost.setEditable( !cbSerialEnable.isSelected() );
        tfPort.setEditable( !cbSerialEnable.isSelected() );
        tfSerialName.setEditable( cbSerialEnable.isSelected() );
        tfSerialName.setText( ircConfig.getSerialPortName() );
        cbOffline.setSelected( ircConfig.isOffline() );
        String file = ircConfig.getOfflineFile();
        if( file == null) tfOfflineFile.setText("");
        else tfOfflineFile.setText( file );
        // A null main side leaves the combo on its current item, which after construction is the
        // first one added (IP).
        SubbusID sid = ircConfig.getMainSide();
        if( sid != null )
            cbMainSide.setSelectedItem( sid );
        // The spinner model allows only 0 to 255. A stored model of 300, for example, throws here;
        // the error is logged and the spinner keeps its old value. If the value does change,
        // stateChanged runs against the pid from before this call.
        try {
            spVersion.setValue(new Integer(ircConfig.getProgramIdModel()) );
        } catch( IllegalArgumentException ex ) {
            Debug.error( ex );
        }
        // From here on pid is the object the configuration returned. The channel combo and the
        // version spinner change it in place, and cmApply sends it to the device.
        pid = ircConfig.getProgramID();
        // Refreshes the program id text from the new pid. This replaces anything the listener
        // calls above wrote while pid still referred to the previous object.
        tfProgramID.setText( NumberUtils.doubleDotter( pid.toHexString() ) );
        tfCnipName.setText( ircConfig.getCnipName() );
        tfCnipPort.setText( Integer.toString(ircConfig.getCnipPort()) );
        tfCnipCfgHost.setText( ircConfig.getCnipConfigServerHost() );
        tfCnipCfgPort.setText( Integer.toString(ircConfig.getCnipConfigServerPort()) );
        tfCnipNat.setText( ircConfig.getCnipNat() );
        logConfig = ircConfig.getLogConfig();
        cbToFile.setSelected( logConfig.getLogToFile() );
        cbLogInfo.setSelected( logConfig.getLogInfo() );
        cbLogError.setSelected( logConfig.getLogError() );
        cbLogDebug.setSelected( logConfig.getLogDebug() );
        // item 1 holds the log file size
        tfFileSize.setText( logConfig.getItem(1));
        // The file size is editable only while logging to file is selected. actionPerformed keeps
        // this rule when cbToFile is toggled.
        tfFileSize.setEditable( cbToFile.isSelected() );
    }
    
    /**
     * Handle button and user selection events
     */
    public void actionPerformed( ActionEvent e) {
        if( e.getSource() == btOk ) {
            // Writes the changed values into the configuration and closes the dialog. Nothing is
            // sent to the device here.
            cmOk( true );
        } else if( e.getSource() == btApplyAll || e.getSource() == btApplyPid || e.getSource() == btApplyCnip || e.getSource() == btApplyLog ) {
            // Apply work runs on its own thread so the connection and device commands don't block
            // the event thread. The action command ("all", "pid", "cnip" or "log", set in
            // initComponents) selects which settings cmApply sends. The apply buttons and the
            // program id controls stay disabled until the apply has finished.
            setApplyEnabled( false );
            new Thread( new ApplyProcess(e.getActionCommand()) ).start();
        } else if( e.getSource() == btCancel ) {
            // Cancel discards every edit. The configuration only changes through cmOk, so nothing
            // typed since setConfig is kept.
            dispose();
        } else if( e.getSource() == btBrowse ) {
            cmBrowse();
        } else if( e.getSource() == cbMainSide ) {
            // Anything other than a SubbusID, such as null when nothing is selected, leaves pid
            // unchanged.
            Object sid = cbMainSide.getSelectedItem();
            if( sid instanceof SubbusID ) {
                pid.setChannelType( ((SubbusID)sid).getChannelType() );
                tfProgramID.setText( NumberUtils.doubleDotter( pid.toHexString() ) );
            }
        } else if( e.getSource() == cbToFile ) {
            // Only editability changes here. getNewLogConfig still reads the size text whether or
            // not the box is ticked.
            tfFileSize.setEditable( cbToFile.isSelected() );
        } else if( e.getSource() == cbSerialEnable ) {
            // Host and port are editable only without serial, and the serial name and its browse
            // button only with serial. Both states are derived from the one checkbox.
            tfHost.setEditable( !cbSerialEnable.isSelected() );
            tfPort.setEditable( !cbSerialEnable.isSelected() );
            tfSerialName.setEditable( cbSerialEnable.isSelected() );
            btSerialBrowse.setEnabled( cbSerialEnable.isSelected() );
        } else if( e.getSource() == btSerialBrowse ) {
            cmSerialBrowse();
        }
    }
    
    /**
     * Handle spinner changes
     */
    public void stateChanged( ChangeEvent e ) {
        // Only spVersion is registered for change events, so other sources fall through unchanged.
        if( e.getSource() == spVersion ) {
            Object version = spVersion.getValue();
            if( version instanceof Number ) {
                // shortValue is lossless for the spinner's 0 to 255 range; for example 17 becomes
                // model number 17 in pid. The hex text is then rebuilt so the display follows the
                // spinner.
                pid.setModelNumber( ((Number)version).shortValue() );
                tfProgramID.setText( NumberUtils.doubleDotter( pid.toHexString() ) );
            }
        }
    }
    
    /**
     * Create a new LogConfig object from the user interface
     */
    public LogConfig getNewLogConfig() {
        LogConfig cfg = new LogConfig();
        cfg.setLogToFile( cbToFile.isSelected() );
        // A size text that parseInt can't read falls back to 4096, so the returned LogConfig
        // always has a size even when the field is blank.
        cfg.setLogFileSize( NumberUtils.parseInt( tfFileSize.getText(), 4096 ) );
        cfg.setLogInfo( cbLogInfo.isSelected() );
        cfg.setLogError( cbLogError.isSelected() );
        cfg.setLogDebug( cbLogDebug.isSelected() );
        return cfg;
    }
            
    /**
     * OK button action. Settings that differ from the configuration
     * are written to the configuration object.
     * 
     * @param close If true the dialog is closed
     */
    protected void cmOk( boolean close ) {
        // Without setConfig there is nothing to compare against or write to. OK then does nothing
        // at all and the dialog stays open.
        if( ircConfig == null )
            return;
        // COM Settings
        String host = tfHost.getText();
        // The IP port falls back to 7 when the text isn't a number, the same fallback cmApply
        // uses.
        int port = NumberUtils.parseInt( tfPort.getText(), 7 );
        // Host and port are written together whenever either differs. For example, changing only
        // the port from 1628 to 1629 also rewrites the unchanged host.
        if( !host.equals( ircConfig.getAddressHost() ) || port != ircConfig.getAddressPort() ) {
            ircConfig.setAddressHost( host );
            ircConfig.setAddressPort( port );
        }
        // Each setting below is written only if the dialog value differs from the configuration.
        // Unchanged values are left alone.
        if( cbSerialEnable.isSelected() != ircConfig.isSerialPortEnabled() )
        	ircConfig.setSerialPortEnabled(cbSerialEnable.isSelected());
        String serialName = tfSerialName.getText();
        if( !serialName.equals( ircConfig.getSerialPortName() ) )
        	ircConfig.setSerialPortName(serialName);
        // Offline
        if( cbOffline.isSelected() != ircConfig.isOffline() ) {
            // Only a change of the checkbox against isOffline() gets here. Ticking it stores the
            // text field as the offline file and unticking it stores null; the checkbox value
            // itself isn't passed.
            if( cbOffline.isSelected() )
                ircConfig.setOfflineFile( tfOfflineFile.getText() );
            else
                ircConfig.setOfflineFile( null );
        }
        // PID Settings
        Object sid = cbMainSide.getSelectedItem();
        // Written only when the selection is a SubbusID different from the configured main side.
        if( sid instanceof SubbusID && sid != ircConfig.getMainSide() ) {
            ircConfig.setMainSide( (SubbusID)sid );
        }
        Object version = spVersion.getValue();
        if( version instanceof Number ) {
            // The spinner range keeps the model within a short. It is compared with the stored
            // model and written only on a difference.
            short ver = ((Number)version).shortValue();
            if( ver != ircConfig.getProgramIdModel() )
                ircConfig.setProgramIdModel( ver );
        }
        // CNIP
        String name = tfCnipName.getText();
        if( !name.equals( ircConfig.getCnipName() ) )
            ircConfig.setCnipName( name );
        // Both CNIP ports fall back to the interface defaults when their text isn't a number, the
        // same defaults cmApply uses.
        port = NumberUtils.parseInt( tfCnipPort.getText(), IrcConfigInterface.DEF_CNIP_CLIENT_PORT );
        if( port != ircConfig.getCnipPort() )
            ircConfig.setCnipPort( port );
        host = tfCnipCfgHost.getText();
        if( !host.equals( ircConfig.getCnipConfigServerHost() ) )
            ircConfig.setCnipConfigServerHost( host );
        port = NumberUtils.parseInt( tfCnipCfgPort.getText(), IrcConfigInterface.DEF_CNIP_CFGSRV_PORT );
        if( port != ircConfig.getCnipConfigServerPort() )
            ircConfig.setCnipConfigServerPort( port );
        name = tfCnipNat.getText();
        if( !name.equals( ircConfig.getCnipNat() ) )
            ircConfig.setCnipNat( name );
        // LOG
        LogConfig newLogCfg = getNewLogConfig();
        // Comparing the format() strings of the new LogConfig and the one loaded in setConfig
        // catches a difference in any field. Then the whole new LogConfig replaces the old one.
        if( !newLogCfg.format().equals( logConfig.format() ) )
            ircConfig.setLogConfig( newLogCfg );
        // Close dialog
        if( close )
            dispose();
    }
    
    /**
     * One instance serves every item of a serial port popup built by cmSerialBrowse.
     */
    class SerialBrowseListener implements java.awt.event.ActionListener {
    
        public void actionPerformed( ActionEvent e ) {
            // A JMenuItem's action command defaults to its text, so the command is the chosen port
            // name. That name goes into the serial name field.
            tfSerialName.setText(e.getActionCommand());
        }
    }

    /**
     * Apply process inner class
     */
    protected class ApplyProcess implements Runnable {
        /**
         * One of "all", "pid", "cnip" or "log", set by initComponents as the action command of the
         * apply buttons.
         */
        String command;
        
        public ApplyProcess( String command ) {
            this.command = command;
        }
        
        /**
         * Runs on the thread started in actionPerformed, so cmApply's network calls never run on
         * the event thread.
         */
        public void run() {
            try {
                cmApply(command);
            } finally {
                // The finally block re-enables the controls even if cmApply throws at run time,
                // and runOnEdt does so on the event thread.
                runOnEdt( new Runnable() {
                    public void run() {
                        setApplyEnabled( true );
                    }
                });
            }
        }
    }

    /**
     * Runs the task on the event thread and waits for it to finish.
     */
    private void runOnEdt( Runnable task ) {
        // When already on the event thread the task runs directly, because
        // SwingUtilities.invokeAndWait throws an Error if called from the event thread itself. The
        // method therefore works from both threads.
        if( SwingUtilities.isEventDispatchThread() ) {
            task.run();
            return;
        }
        try {
            // Blocks the calling worker until the task has finished. So values a task stores, such
            // as cmApply's ui array, can be read right after this call.
            SwingUtilities.invokeAndWait( task );
        } catch( Exception ex ) {
            // An interruption or an exception thrown by the task is only logged, so the caller
            // carries on as if the task had run.
            Debug.error( ex );
        }
    }

    /**
     * Enables or disables the apply buttons and the program id controls.
     */
    private void setApplyEnabled( boolean enabled ) {
        // Also locks the channel combo and the version spinner. These change pid, which the worker
        // sends to the device, so pid can't change in the middle of an apply.
        btApplyAll.setEnabled( enabled );
        btApplyPid.setEnabled( enabled );
        btApplyCnip.setEnabled( enabled );
        btApplyLog.setEnabled( enabled );
        cbMainSide.setEnabled( enabled );
        spVersion.setEnabled( enabled );
    }

    /**
     * Sets the monitor progress on the event thread.
     */
    private void setProgress( final ProgressMonitor monitor, final int progress ) {
        // Every progress update waits on the event thread, so the bar is current when the worker
        // moves on to the next command.
        runOnEdt( new Runnable() {
            public void run() {
                monitor.setProgress( progress );
            }
        });
    }
    
    /**
     * APPLY button actions.
     * 
     */
    protected void cmApply( String command ) {
        // Applying always connects to the host and port in the text fields, even when the serial
        // checkbox is ticked. A port that isn't a number is replaced by the default 7 passed to
        // parseInt. The controls are read on the event thread and their values kept in ui.
        final Object[] ui = new Object[10];
        // Everything cmApply needs from the controls is taken in one pass on the event thread, and
        // the worker reads only the copies in ui afterwards. The ProgressMonitor is created and
        // the wait cursor set in the same pass.
        runOnEdt( new Runnable() {
            public void run() {
                ui[0] = tfHost.getText();
                ui[1] = tfPort.getText();
                ui[2] = cbMainSide.getSelectedItem();
                ui[3] = tfCnipName.getText();
                ui[4] = tfCnipPort.getText();
                ui[5] = tfCnipCfgHost.getText();
                ui[6] = tfCnipCfgPort.getText();
                ui[7] = tfCnipNat.getText();
                ui[8] = getNewLogConfig();
                // The monitor runs from 0 to 9. With "all" the progress values used are 1 through
                // 8; with "pid" 1 to 6, with "cnip" 1 to 5 and with "log" 1 to 4.
                ui[9] = new ProgressMonitor( IrcConfigDialog.this, rsc.getString("btApplyAll-progress"), null, 0, 9 );
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            }
        });
        String host = (String)ui[0];
        // The worker reads only the copied strings, never the text fields. A port text of "abc"
        // becomes 7.
        int port = NumberUtils.parseInt( (String)ui[1], 7 );
        TcpipCommandConnector connector = new TcpipCommandConnector( host, port );
        final ProgressMonitor monitor = (ProgressMonitor)ui[9];
        // Progress counts completed steps. It is posted after each command, so the position shows
        // how far the sequence got before a cancel or an error.
        int progress = 1;
        setProgress( monitor, progress++ );
        boolean mainSideChange = false;
        try {

            // An IOException from connecting, testing or any later command skips the remaining
            // commands. It is shown in an error dialog, and the finally block still closes the
            // connector.
            connector.connect();

            connector.testConnection();

            setProgress( monitor, progress++ );
            // Stop the application
            if( !monitor.isCanceled() && !command.equals("log") ) {
                // Every command except "log" stops the application first. A log-only apply sends
                // its setting without stopping it, and both cases end with startOrion.
                connector.stopOrion();
                setProgress( monitor, progress++ );
            }

            // FT10 is used when the combo selection isn't a SubbusID.
            SubbusID sid = SubbusID.FT10;
            Object sel = ui[2];
            if( sel instanceof SubbusID ) 
                sid = (SubbusID)sel;

            // "all" and "pid" send the main side and the program id. The program id is sent with
            // the same sid, and pid already holds that channel type from the combo handler.
            if( command.equals("all") || command.equals("pid") ) {
                if( !monitor.isCanceled() ) {
                    // After this succeeds, mainSideChange makes the method show the
                    // MainSideChangeInfo message at the end. That happens even if a later command
                    // throws.
                    connector.mainSide( sid );
                    mainSideChange = true;
                    setProgress( monitor, progress++ );
                }
                // Set the program id
                if( !monitor.isCanceled() ) {
                    // Sends pid as it stands: the channel type and model number come from the
                    // combo and the spinner, and the rest comes from setConfig.
                    connector.setProgramId( sid, pid );
                    setProgress( monitor, progress++ );
                }
            }

            // The CNIP values are parsed even when the monitor has already been cancelled, but
            // cnipConfig is sent only if it hasn't been.
            if( command.equals("all") || command.equals("cnip") ) {
                String cname = (String)ui[3];
                int cport = NumberUtils.parseInt( (String)ui[4], IrcConfigInterface.DEF_CNIP_CLIENT_PORT );
                String shost = (String)ui[5];
                int sport = NumberUtils.parseInt( (String)ui[6], IrcConfigInterface.DEF_CNIP_CFGSRV_PORT );
                String nat = (String)ui[7];
                if( !monitor.isCanceled() ) {
                    // The argument order is server host, server port, client port, name, NAT,
                    // which differs from the field order on the tab.
                    connector.cnipConfig( shost, sport, cport, cname, nat );
                    setProgress( monitor, progress++ );
                }
            }

            // Set logging information
            if( command.equals("all") || command.equals("log") ) {
                // Sends the LogConfig built by getNewLogConfig on the event thread, with its 4096
                // size fallback.
                if( !monitor.isCanceled() ) {
                    LogConfig cfg = (LogConfig)ui[8];
                    connector.logConfig( cfg );
                    setProgress( monitor, progress++ );
                }
            }
            
            // Start the application
            if( !monitor.isCanceled() ) {
                // Checks the monitor once more, so a cancel at any point skips the restart as well
                // as the remaining commands.
                connector.startOrion();
                setProgress( monitor, progress++ );
            }
            // Update the user interface
            runOnEdt( new Runnable() {
                // After the commands, cmOk(false) copies the dialog values into the configuration
                // and leaves the dialog open. It also runs when a cancel skipped steps, but not
                // after an IOException.
                public void run() {
                    cmOk(false);
                }
            });
        } catch( final IOException ioe ) {
            // The exception is final so the anonymous Runnable can read it. The dialog shows its
            // message under the "IOException" resource key on the event thread.
            runOnEdt( new Runnable() {
                public void run() {
                    CssResourcePane.showError( IrcConfigDialog.this, "IOException", new String[] {ioe.getMessage()} );
                }
            });
        } finally {
            // A failure while closing is dropped, so it can't replace an error the user has
            // already seen.
            try {
                connector.close();
            } catch( IOException e ) {}
            // Restores the cursor set in the first event-thread pass and closes the progress
            // monitor. Both happen on every path out of the try.
            runOnEdt( new Runnable() {
                public void run() {
                    setCursor( Cursor.getDefaultCursor() );
                    monitor.close();
                }
            });
        }
        // Runs only after the finally block, so the main-side information appears once the
        // progress monitor has closed.
        if( mainSideChange ) runOnEdt( new Runnable() {
            public void run() {
                CssResourcePane.showMessage( IrcConfigDialog.this, "MainSideChangeInfo", new Object[0] );
            }
        });
    }
    
    /**
     * FileCHOOSER used to browse files
     */
    protected JFileChooser fileChooser = null;
    
    /**
     * BROWSE button action
     */
    protected void cmBrowse() {
        // The chooser is created on first use, starting at the current offline file text. It is
        // then reused, so later opens start where the last one ended.
        if( fileChooser == null ) {
            fileChooser = new JFileChooser( tfOfflineFile.getText() );
        }
        // Modal. The offline file field is updated only on approve, and cancel or an error leaves
        // it unchanged.
        int code = fileChooser.showOpenDialog(this);
        if( code == JFileChooser.APPROVE_OPTION ) 
            tfOfflineFile.setText( fileChooser.getSelectedFile().getPath() );
    }

    /**
     * COM BROWSE button action
     * A popup lists the available serial port names to choose from.
     */
    protected void cmSerialBrowse() {
        try {
            // The port names come from SerialPortConnector. Each element's toString() becomes a
            // menu item label and, through SerialBrowseListener, the value put in the serial name
            // field.
            Vector portList = SerialPortConnector.getPortNames();
            SerialBrowseListener listener = new SerialBrowseListener();
            JPopupMenu portMenu = new JPopupMenu();
            Iterator i = portList.iterator();
            while( i.hasNext() ) {
                // JPopupMenu.add(String) creates the JMenuItem and returns it, so the shared
                // listener can be attached to it.
                JMenuItem item = portMenu.add(i.next().toString());
                item.addActionListener( listener );
            }
            Rectangle bounds = btSerialBrowse.getBounds();
            // The popup is placed at the bottom-right corner of the browse button's bounds.
            portMenu.show( this, bounds.x + bounds.width, bounds.y + bounds.height );
        } catch( Exception ex ) {
            // Any exception while listing ports or showing the popup gives the CommApiProblems
            // message, and the full exception goes to the debug log.
            CssResourcePane.showError( this, "CommApiProblems", new Object[0] );
            Debug.error( ex );
        } catch ( Error er ) {
            // Errors, such as linkage errors from the serial port code, are caught as well and
            // give the same message. Only their toString() text is logged.
            CssResourcePane.showError( this, "CommApiProblems", new Object[0] );
            Debug.message( er.toString() );
        }
    }
    
    // Variables declaration - do not modify
    private javax.swing.JButton btApplyAll;
    private javax.swing.JButton btApplyCnip;
    private javax.swing.JButton btApplyLog;
    private javax.swing.JButton btApplyPid;
    private javax.swing.JButton btBrowse;
    private javax.swing.JButton btCancel;
    private javax.swing.JButton btOk;
    private javax.swing.JButton btSerialBrowse;
    private javax.swing.JCheckBox cbLogDebug;
    private javax.swing.JCheckBox cbLogError;
    private javax.swing.JCheckBox cbLogInfo;
    private javax.swing.JComboBox cbMainSide;
    private javax.swing.JCheckBox cbOffline;
    private javax.swing.JCheckBox cbSerialEnable;
    private javax.swing.JCheckBox cbToFile;
    private javax.swing.JPanel cnipPanel;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JPanel ipPanel;
    private javax.swing.JLabel lbCnipCfgHost;
    private javax.swing.JLabel lbCnipCfgPort;
    private javax.swing.JLabel lbCnipName;
    private javax.swing.JLabel lbCnipNat;
    private javax.swing.JLabel lbCnipPort;
    private javax.swing.JLabel lbFileSize;
    private javax.swing.JLabel lbHost;
    private javax.swing.JLabel lbLogMask;
    private javax.swing.JLabel lbMainSide;
    private javax.swing.JLabel lbPort;
    private javax.swing.JLabel lbProgramID;
    private javax.swing.JLabel lbVersion;
    private javax.swing.JPanel logMaskPanel;
    private javax.swing.JPanel logPanel;
    /**
     * The tabs are found here by panel in setTabTitle. Their placeholder titles come from
     * initComponents.
     */
    private javax.swing.JTabbedPane mainPane;
    private javax.swing.JPanel pidPanel;
    private javax.swing.JSpinner spVersion;
    private javax.swing.JTextField tfCnipCfgHost;
    private javax.swing.JTextField tfCnipCfgPort;
    private javax.swing.JTextField tfCnipName;
    private javax.swing.JTextField tfCnipNat;
    private javax.swing.JTextField tfCnipPort;
    private javax.swing.JTextField tfFileSize;
    private javax.swing.JTextField tfHost;
    private javax.swing.JTextField tfOfflineFile;
    private javax.swing.JTextField tfPort;
    /**
     * Display only. Its text is always rebuilt from pid and never read back.
     */
    private javax.swing.JTextField tfProgramID;
    private javax.swing.JTextField tfSerialName;
    // End of variables declaration
    
    /**
     * DEBUG entry point
     * @param args
     */
    public static void main(String[] args) {
        // Opens the dialog without setConfig. OK then does nothing because ircConfig is null,
        // while Apply still connects using the field values and the placeholder pid.
        new IrcConfigDialog(new JFrame(), true).show();
    }
    
    /**
     * A placeholder created from 0L, so the combo and spinner listeners have an object to change
     * before setConfig replaces it.
     */
    protected ProgramID pid = new ProgramID( 0L );
    /**
     * Stays null until setConfig. cmOk compares it with the current log fields, and it is reached
     * only after the ircConfig null check.
     */
    protected LogConfig logConfig;
    
    /**
     * Creates every component, lays them out and sets fixed English texts. complete() replaces
     * these texts right after the constructor calls this method.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        controlPanel = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();
        btApplyAll = new javax.swing.JButton();
        btCancel = new javax.swing.JButton();
        mainPane = new javax.swing.JTabbedPane();
        ipPanel = new javax.swing.JPanel();
        lbHost = new javax.swing.JLabel();
        tfHost = new javax.swing.JTextField();
        lbPort = new javax.swing.JLabel();
        tfPort = new javax.swing.JTextField();
        cbSerialEnable = new javax.swing.JCheckBox();
        tfSerialName = new javax.swing.JTextField();
        btSerialBrowse = new javax.swing.JButton();
        cbOffline = new javax.swing.JCheckBox();
        tfOfflineFile = new javax.swing.JTextField();
        btBrowse = new javax.swing.JButton();
        pidPanel = new javax.swing.JPanel();
        lbMainSide = new javax.swing.JLabel();
        cbMainSide = new javax.swing.JComboBox();
        lbVersion = new javax.swing.JLabel();
        spVersion = new javax.swing.JSpinner();
        lbProgramID = new javax.swing.JLabel();
        tfProgramID = new javax.swing.JTextField();
        btApplyPid = new javax.swing.JButton();
        cnipPanel = new javax.swing.JPanel();
        lbCnipName = new javax.swing.JLabel();
        tfCnipName = new javax.swing.JTextField();
        lbCnipPort = new javax.swing.JLabel();
        tfCnipPort = new javax.swing.JTextField();
        lbCnipCfgHost = new javax.swing.JLabel();
        tfCnipCfgHost = new javax.swing.JTextField();
        lbCnipCfgPort = new javax.swing.JLabel();
        tfCnipCfgPort = new javax.swing.JTextField();
        lbCnipNat = new javax.swing.JLabel();
        tfCnipNat = new javax.swing.JTextField();
        btApplyCnip = new javax.swing.JButton();
        logPanel = new javax.swing.JPanel();
        cbToFile = new javax.swing.JCheckBox();
        lbFileSize = new javax.swing.JLabel();
        tfFileSize = new javax.swing.JTextField();
        logMaskPanel = new javax.swing.JPanel();
        lbLogMask = new javax.swing.JLabel();
        cbLogInfo = new javax.swing.JCheckBox();
        cbLogError = new javax.swing.JCheckBox();
        cbLogDebug = new javax.swing.JCheckBox();
        btApplyLog = new javax.swing.JButton();

        // Closing the window disposes it like Cancel, without calling cmOk.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        btOk.setText("OK");
        controlPanel.add(btOk);

        btApplyAll.setText("Apply");
        // actionPerformed passes this command to ApplyProcess, and "all" makes cmApply send every
        // group.
        btApplyAll.setActionCommand("all");
        controlPanel.add(btApplyAll);

        btCancel.setText("Cancel");
        controlPanel.add(btCancel);

        getContentPane().add(controlPanel, java.awt.BorderLayout.SOUTH);

        ipPanel.setLayout(new java.awt.GridBagLayout());

        lbHost.setText("Host");
        // In each tab, labels get one constraint object and fields another. A REMAINDER gridwidth
        // ends the row, and weightx 1.0 lets the field take the extra width.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        ipPanel.add(lbHost, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        // REMAINDER makes this field the last cell in its row, so the next label starts a new row.
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 0, 2);
        ipPanel.add(tfHost, gridBagConstraints2);

        lbPort.setText("Port");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        ipPanel.add(lbPort, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 0, 2);
        ipPanel.add(tfPort, gridBagConstraints2);

        cbSerialEnable.setText("Serial");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(10, 2, 0, 0);
        ipPanel.add(cbSerialEnable, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(10, 10, 0, 2);
        ipPanel.add(tfSerialName, gridBagConstraints2);

        btSerialBrowse.setText("...");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new java.awt.Insets(10, 2, 2, 2);
        ipPanel.add(btSerialBrowse, gridBagConstraints2);

        cbOffline.setText("Offline");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        ipPanel.add(cbOffline, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 10, 0, 2);
        ipPanel.add(tfOfflineFile, gridBagConstraints2);

        btBrowse.setText("...");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        ipPanel.add(btBrowse, gridBagConstraints2);

        // Tab titles are placeholders until complete() calls setTabTitle with the resource texts.
        mainPane.addTab("tab1", ipPanel);

        pidPanel.setLayout(new java.awt.GridBagLayout());

        lbMainSide.setText("Channel");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        pidPanel.add(lbMainSide, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 0, 0, 2);
        pidPanel.add(cbMainSide, gridBagConstraints2);

        lbVersion.setText("Version");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        pidPanel.add(lbVersion, gridBagConstraints1);

        spVersion.setMinimumSize(new java.awt.Dimension(40, 20));
        spVersion.setPreferredSize(new java.awt.Dimension(50, 20));
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 0, 0, 2);
        pidPanel.add(spVersion, gridBagConstraints2);

        lbProgramID.setText("PID");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        pidPanel.add(lbProgramID, gridBagConstraints1);

        // Read only, because the program id is derived from pid. Users change it through the
        // channel and version controls.
        tfProgramID.setEditable(false);
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(2, 0, 2, 2);
        gridBagConstraints2.weightx = 1.0;
        pidPanel.add(tfProgramID, gridBagConstraints2);

        btApplyPid.setText("Apply");
        // The "pid" command makes cmApply send only the main side and the program id, between the
        // stop and start commands.
        btApplyPid.setActionCommand("pid");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        pidPanel.add(btApplyPid, gridBagConstraints2);

        mainPane.addTab("tab2", pidPanel);

        cnipPanel.setLayout(new java.awt.GridBagLayout());

        lbCnipName.setText("Name");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        cnipPanel.add(lbCnipName, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 0, 2);
        cnipPanel.add(tfCnipName, gridBagConstraints2);

        lbCnipPort.setLabelFor(tfCnipPort);
        lbCnipPort.setText("Port");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        cnipPanel.add(lbCnipPort, gridBagConstraints1);

        tfCnipPort.setColumns(5);
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 0, 2);
        cnipPanel.add(tfCnipPort, gridBagConstraints2);

        lbCnipCfgHost.setText("Host");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        cnipPanel.add(lbCnipCfgHost, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 0, 2);
        cnipPanel.add(tfCnipCfgHost, gridBagConstraints2);

        lbCnipCfgPort.setLabelFor(tfCnipPort);
        lbCnipCfgPort.setText("Port");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        cnipPanel.add(lbCnipCfgPort, gridBagConstraints1);

        tfCnipCfgPort.setColumns(5);
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 0, 2);
        cnipPanel.add(tfCnipCfgPort, gridBagConstraints2);

        lbCnipNat.setText("NAT");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        cnipPanel.add(lbCnipNat, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 0, 2);
        cnipPanel.add(tfCnipNat, gridBagConstraints2);

        btApplyCnip.setText("Apply");
        btApplyCnip.setActionCommand("cnip");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        cnipPanel.add(btApplyCnip, gridBagConstraints2);

        mainPane.addTab("tab3", cnipPanel);

        logPanel.setLayout(new java.awt.GridBagLayout());

        cbToFile.setText("toFile");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        logPanel.add(cbToFile, gridBagConstraints1);

        lbFileSize.setText("Size");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        logPanel.add(lbFileSize, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 0, 2, 2);
        logPanel.add(tfFileSize, gridBagConstraints2);

        // The mask checkboxes share one left-aligned flow row. That whole panel fills a single
        // GridBag row of the log tab.
        logMaskPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 2, 2));

        lbLogMask.setText("Mask");
        logMaskPanel.add(lbLogMask);

        logMaskPanel.add(cbLogInfo);

        logMaskPanel.add(cbLogError);

        logMaskPanel.add(cbLogDebug);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        logPanel.add(logMaskPanel, gridBagConstraints2);

        btApplyLog.setText("Apply");
        btApplyLog.setActionCommand("log");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        logPanel.add(btApplyLog, gridBagConstraints2);

        mainPane.addTab("tab4", logPanel);

        // mainPane fills the center, and the control panel with OK, Apply and Cancel sits below it
        // in the south.
        getContentPane().add(mainPane, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents
    
    
    // #################################### RESOURCE FILE ACCESSOR #########################################
    CssResourceMan rsc;
}
