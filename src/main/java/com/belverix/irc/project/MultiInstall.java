/*
 * Runs install instructions against every database entry of a project at once, one thread per
 * target. startInstallation builds an InstallProcess per entry, refuses entries whose fingerprint
 * is already taken, starts the rest and blocks on a shared lock until each one reports that it has
 * stopped, then adds up their problem counts. Each process splits its option string into command
 * names and maps each name to a public cm… method by reflection. It opens the database on first
 * use and logs to a per-target file that it appends to. InstallMonitor forwards procedure events
 * into that log, and main loads an XML project manager config and runs each project in turn.
 */
package com.belverix.irc.project;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceState;
import com.belverix.irc.FirmwarePackage;
import com.belverix.irc.InstallProcedure;
import com.belverix.irc.IpConfig;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.LogConfig;
import com.belverix.irc.TcpipCommandConnector;
import com.belverix.util.Debug;
import com.belverix.xml.Loader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MultiInstall
{
    protected static final String CMD_PREFIX = "cm";
    protected static final String TIME_FORMAT = "HH:mm:ss";
    
    /**
     * Source of the database entry list, of the base directory for report files and, by id, of the
     * fallback install options.
     */
    ProjectInterface project;
    /**
     * Id passed to project.getInstallOptions for entries that carry no options of their own. It
     * stays null unless selectInstallOptions is called, and that call must come before
     * startInstallation because options are resolved when each process is built.
     */
    String optionsId = null;
    /**
     * Streams for the start and summary lines. InstallMonitor also synchronizes on out, so
     * replacing it while processes run changes the object it locks on.
     */
    PrintStream out = System.out, err = System.err;
    
    /**
     * Constructor.
     */    
    public MultiInstall(ProjectInterface project)
    {
        this.project = project;
    }
    
    /**
     * Selects install options by id.
     */        
    public void selectInstallOptions(String id)
    {
        this.optionsId = id;
    }

    /**
     * Redirecting program output.
     */        
    public void redirectOutputs(PrintStream out, PrintStream err)
    {
        this.out = out;
        this.err = err;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Starts this object's actions. Iterates over database list and creates 
     * separate threads for each.
     */
    public List startInstallation()
    {
        // Blocks the caller until every started process has stopped, then returns the started
        // processes in start order. Refused duplicates are not in the list, so the #n printed at
        // start matches processList.get(n).
        out.println("MultiInstall for '" + project + "' starting...");
        
        // Maintain single access
        // The hash set contains already accessed fingerprints (addresses).
        HashSet exclusive = new HashSet();
        
        // Database install processes
        // This list collects all processes that were created.
        List processList = new Vector();
        
        // Shared monitor: each process calls notifyAll on it when its run ends, which wakes the
        // wait loop below.
        Object waitLock = new Object();
        
        // Iterate over database list...
        Iterator infos = project.getDatabaseInfoList().iterator();
        while(infos.hasNext())
        {            
            DatabaseInfoInterface dbInfo = (DatabaseInfoInterface) infos.next();
            
            // Preparing process...
            InstallProcess process = new InstallProcess(dbInfo, waitLock);            
            // Read before the thread starts, while the database is still unopened. The fingerprint
            // is therefore the entry's address host when it has one and otherwise
            // baseDir/configName, never the host from an opened config.
            String fingerPrint = process.getFingerPrint();
            
            // Keeps two threads off one target. With two entries both set to host A, the first
            // gets #0 and starts, while the second is only logged as refused and never runs.
            if(!exclusive.contains(fingerPrint))
            {
                // Single access confirmation!
                exclusive.add(fingerPrint);
                
                // Starting process in own thread...
                out.println('#' + Integer.toString(processList.size()) + 
                            " start for '" + fingerPrint + '\'');
                processList.add(process);
                new Thread(process).start();
            }
            else
            {
                // Error notification.
                out.println("Multiple access to '" + fingerPrint + "' refused!");
            }
        }
        
        // Waiting for all processes to finish...
        int problemCount;
        // The running check happens while holding waitLock, and a process can only notify after
        // taking that lock. A process that finishes between the check and wait() therefore blocks
        // until wait() releases the lock, so its notification is not lost.
        synchronized(waitLock) {
            // Wait loop
            boolean running = true;
            while(running)
            {
                running = false;
                Iterator runningIter = processList.iterator();
                while(runningIter.hasNext())
                {
                    InstallProcess process = (InstallProcess) runningIter.next();
                    // Any process still running keeps the loop going. Because running starts true
                    // at construction, a thread that has not been scheduled yet still counts.
                    running |= process.isRunning();
                }
                
                // Wait for next notification...
                if(running)
                {
                    try { waitLock.wait(); } catch(InterruptedException ie) {};
                }
            }
            
            // Reporting program success...
            problemCount = 0;
        };
        // Sums the counts of processes that reported problems; for example, counts 0, 2 and 1 give
        // a total of 3 and the "reported problems" line.
        for(int index=0; index<processList.size(); index++)
        {
            InstallProcess process = (InstallProcess) processList.get(index);
            if(process.isSuccessfull())
            {
                out.println('#' + Integer.toString(index) + " for '" + process +
                            "' was successfull.");
            }
            else
            {
                out.println('#' + Integer.toString(index) + " for '" + process +
                            "' reported problems: " + Integer.toString(process.getProblemCount()));
                problemCount += process.getProblemCount();
            }
        }    
        if(problemCount == 0)
        {
            out.println("MultiInstall for '" + project + "' finished sucessfully.");
        }
        else
        {
            out.println("MultiInstall for '" + project + "' reported problems: " +
                        Integer.toString(problemCount));
        }
            
        // Returning the collected processes...
        return processList;
    }

    // -------------------------------------------------------------------------
    
    /**
     * Determines report name by supplied database description object.
     */
    public static String getReportName(DatabaseInfoInterface databaseInfo)
    {
        // Builds directory_config and appends _host only when the entry has an address; for
        // example, directory plant, config main and host hostA give plant_main_hostA.
        // InstallProcess uses this as the base of its .log file name, so two entries that share
        // all parts write to one file.
        String name = databaseInfo.getDirectoryName() + '_' + databaseInfo.getConfigName();
        if(databaseInfo.hasAddress())
        {
            name += '_' + databaseInfo.getAddressHost();
        }
        return name;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Represents single database install process.
     */        
    public class InstallProcess implements Runnable
    {            
        // Passed in objects
        
        Object finishLock;              // Used to notify main MultiInstall
        /**
         * Starts true so the process counts as running from construction, before its thread
         * begins. Only halt clears it, at the end of run, and nothing sets it back.
         */
        boolean running = true;            
        
        // Process related...
        
        DatabaseInfoInterface databaseInfo;
        /**
         * Opened lazily by openDatabase on the first recognized instruction. The cm methods other
         * than cmFirmwareUpload do nothing while it is null.
         */
        DatabaseInterface database;
        InstallOptionsInterface installOptions;
        /**
         * Per-target log file. It is null until openReport and again after closeReport, and report
         * writes to it only while it is open.
         */
        PrintStream report;
        /**
         * Each process has its own formatter because SimpleDateFormat is not thread-safe, and
         * report uses it under the process monitor.
         */
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        /**
         * Only reportError increments this. Plain report calls, including the check findings in
         * problemReport, leave it unchanged.
         */
        int problemCount = 0;
        
        /**
         * Options stored on the database entry take precedence; the project's options are looked
         * up by optionsId only when the entry returns null. A null result leaves run with nothing
         * to execute.
         */
        public InstallProcess(DatabaseInfoInterface dbInfo, Object finishLock)
        {
            this.databaseInfo = dbInfo;
            this.finishLock = finishLock;
            
            // Obtaining install options object...
            this.installOptions = dbInfo.getInstallOptions();
            if(installOptions == null)
            {
                installOptions = project.getInstallOptions(optionsId);
            }            
        }        
        
        public String toString()
        {
            // getFingerPrint may use the opened database's config host, so the name printed after
            // the run can differ from the one used for the exclusivity check.
            return getFingerPrint();            
        }
        
        public synchronized boolean isRunning()
        {
            return running;
        }
        
        private synchronized void halt()
        {
            running = false;
        }
        
        public synchronized String getFingerPrint()
        { 
            // Order of preference: the entry's address host, then the host of the opened
            // database's config, then baseDir/configName. The middle case applies only after
            // openDatabase.
            if(databaseInfo.hasAddress())
            {
                return databaseInfo.getAddressHost();
            }
            else if(database != null)
            {
                IrcConfigInterface config = database.getIrcConfig();
                if(config != null)
                {
                    return config.getAddressHost();
                }
            }
            return databaseInfo.getBaseDir() + '/' + databaseInfo.getConfigName();
        }
        
        public synchronized void openDatabase() throws IOException
        {
            if(database == null)
            {
                // Opening the actual database...
                report("Opening: " + databaseInfo);
                // Opens only once per process: a second call while database is set does nothing,
                // and closeDatabase clears it so the next call reopens.
                database = databaseInfo.openDatabase();
                
                // Overriding the address with the one given by the database info.
                if(databaseInfo.hasAddress())
                {
                    // Writes the entry's host and port into the opened config. Later reads of the
                    // config host and port, including the FTP host in cmFirmwareUpload, then see
                    // the entry's address.
                    IrcConfigInterface ircConfig = 
                        database.getIrcConfig();
                    ircConfig.setAddressHost(databaseInfo.getAddressHost());
                    ircConfig.setAddressPort(databaseInfo.getAddressPort()); 
                }             
            }
        }
                
        public synchronized void saveDatabase() throws IOException        
        {
            // Writes only when the database reports changes; a null or unmodified database is
            // skipped without error.
            if(database != null && database.isModified())
            {
                report("Saving: " + databaseInfo);
                database.saveAll();            
            }
        }
        
        public synchronized void closeDatabase() throws IOException
        {            
            // Saves before dropping the reference, so closing does not lose pending changes.
            saveDatabase();
            database = null;
        }
        
        /**
         * @return Returns unique report name.
         */        
        public String getReportName()
        {
            return MultiInstall.getReportName(databaseInfo);
        }
        
        public synchronized void openReport() throws IOException
        {
            if(report == null)
            {
                String name = getReportName();
                // The file lives in the project base directory and is opened in append mode, so
                // repeated runs for the same target add to one log. Auto-flush pushes each println
                // to the file at once.
                File file = new File(project.getBaseDir(), name + ".log");
                FileOutputStream out = new FileOutputStream(file, true); // Append mode            
                report = new PrintStream(out, true);
                report.println("# Opened " + new Date());
            }
        }
                
        public synchronized void closeReport() throws IOException
        {
            if(report != null)
            {
                // Written before close so the final count lands in the file.
                report("Report closed with " + problemCount + " problems.");
                report.close();
            }
            // Cleared even when no report was open, so closeReport can be called repeatedly.
            report = null;
        }

        public synchronized void report(String msg)
        {
            // Each line is the time of day, a tab and the message. It always goes to Debug and
            // goes to the file only while a report is open.
            String line = timeFormat.format(new Date()) + '\t' + msg;
            Debug.message(this, line);
            if(report != null)
            {
                report.println(line);
            }
        }

        public synchronized void reportError(String msg)
        {
            report(msg);
            problemCount++;
        }
        
        public synchronized boolean isSuccessfull()
        {
            return problemCount == 0;
        }
        
        public synchronized int getProblemCount()
        {
            return problemCount;
        }
        
        private boolean problemReport(InstallProcedure proc)
        {
            // Runs all five pre-install checks without stopping at the first failure. It returns
            // true if any check returned a non-null finding or threw IOException. Findings are
            // only logged; only the IOExceptions go through reportError and raise problemCount.
            boolean problem = false;    // no problem at all
            
            // check for NID problems
            Object result = proc.checkNidPresent();
            if(result != null)
            {
                problem = true;
                report("NID present problem: " + result);
            }
            result = proc.checkNidUnique();
            if(result != null)
            {
                problem = true;
                report("NID unique problem: " + result);
            }       
            
            // check for mainside devices
            result = proc.checkMainsideDevices();
            if(result != null)
            {
                problem = true;
                report("Mainside problem: " + result);
            }

            // check for DLL support
            try
            {
                result = proc.checkDllSupport();
                if(result != null)
                {
                    problem = true;
                    report("DLL problem: " + result);
                }                       
            }
            catch (IOException ioe)
            {                
                problem = true;
                reportError("IOE: " + ioe.getMessage());
            }
            
            // check for subbus support
            try
            {
                result = proc.checkSubbusSupport();
                if(result != null)
                {
                    problem = true;
                    report("Subbus problem: " + result);
                }
            }
            catch (IOException ioe)
            {                
                problem = true;
                reportError("IOE: " + ioe.getMessage());
            }                              

            return problem;
        }
        
        // ---------------------------------------------------------------------
        // Procedural actions...
        
        public void run()
        {            
            // Parse and execute...
            if(installOptions != null)
            {
                // Instructions are split on both ';' and ',', so "restore;install,saveDB" yields
                // three commands run in order on this thread. Empty tokens never appear, and exec
                // trims surrounding spaces.
                String instructions = installOptions.getProcessInstructions();
                StringTokenizer lex = new StringTokenizer(instructions, ";,");
                try
                {
                    // A report that fails to open is only logged to Debug. The commands still run,
                    // and their messages then reach Debug alone.
                    openReport();
                }
                catch(IOException ioe)
                {
                    Debug.error(ioe);
                }
                while(lex.hasMoreTokens())
                {
                    exec(lex.nextToken());
                }                
                try
                {
                    closeReport();
                }
                catch(IOException ioe)
                {
                    Debug.error(ioe);
                }
            }
            
            // Notify main thread and quit...
            halt();
            // notifyAll needs the lock on finishLock. It is taken after halt, so the waiter sees
            // running as false when it rechecks.
            synchronized(finishLock)
            {
                finishLock.notifyAll();    
            }            
        }
        
        public void exec(String command)
        {
            String name = command.trim();
            if(name.length() > 0)
            {
                // The first letter is upper-cased and prefixed with cm, so " writeCPs " becomes
                // cmWriteCPs. The rest keeps its case, so "writecps" finds no method.
                name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                try
                {
                    // getMethod finds only public no-argument methods. The database is opened only
                    // after the lookup succeeds, so an unknown instruction never opens it.
                    Method method = this.getClass().getMethod(CMD_PREFIX + name, null);                            
                    
                    // No exceptions means we have a proper actor instruction,
                    // now checking if database is ready...
                    openDatabase();
                    report("Executing: " + command);
                    method.invoke(this, null);
                }
                catch(NoSuchMethodException nsme)
                {
                    // Every failure branch goes through reportError, so each failed instruction
                    // adds one to problemCount and the next instruction still runs.
                    reportError("Unknown process instruction: " + command);
                }
                catch(InvocationTargetException ite)
                {
                    // Unwraps the exception thrown inside the cm method so the log shows its own
                    // message rather than the reflection wrapper.
                    Throwable te = ite.getTargetException();
                    if(te instanceof IOException)
                    {                        
                        reportError("I/O error: " + ((IOException) te).getMessage());
                    }
                    else
                    {
                        reportError(te.toString());
                    }
                }
                catch(Exception ex)
                {
                    // Catches what is left, including an IOException from openDatabase and
                    // unchecked exceptions from the lookup or the call.
                    reportError("FATAL: " + ex);
                }
            }
        }
        
        public void cmFirmwareUpload() throws IOException
        { 
            // Getting config of target node
            IrcConfigInterface ircConfig = database.getIrcConfig();
            
            // Open the firmware package to install in the target...
            FirmwarePackage pack = new
                FirmwarePackage(installOptions.getFirmwarePackagePath());    
            pack.list(report);
            // The monitor routes the package's property events into this process's log. The
            // install commands below attach one the same way.
            pack.addPropertyChangeListener(new InstallMonitor(this));
            
            // Connection...
            report("FTP Connecting: " + ircConfig.getAddressHost());
            FTPClient client;
            try
            {
                // The inner catch turns FTP failures from login, type setting and transfer into
                // IOException, and its finally quits the session. The outer catch does the same
                // for failures in connecting and in quit.
                client = new FTPClient(ircConfig.getAddressHost());
                try
                {
                    client.login(installOptions.getFtpLogin(), installOptions.getFtpPassword());
                    report("Logged in.");            
                    
                    // Set transfer type
                    client.setType(FTPTransferType.BINARY);
                    
                    // upload the files
                    pack.transfer(database.getStorage(), client);
                }
                catch(FTPException fex)
                {
                    throw new IOException("FTP: " + fex.getMessage());
                }                
                finally
                {
                    // disconnect from the server                
                    client.quit();
                }
            }
            catch(FTPException fex)
            {
                throw new IOException("FTP: " + fex.getMessage());
            }            
            
            // Restart if the package requires it...
            if(pack.needsIrcRestart())
            {
                // Reached only when the transfer finished without an exception. The restart then
                // uses cmRestart's wait loop.
                report("IRC restart called!");
                cmRestart();
            }
        }
                
        public void cmInstall() throws IOException
        {
            if(database != null)
            {
                // Elapsed time is reported in whole seconds by integer division; for example,
                // 125400 ms reports 125.
                long startTime = (new Date()).getTime();
                                
                DatabaseUtils dbUtils = new DatabaseUtils(database);
                
                InstallProcedure app = new InstallProcedure(database);                 
                app.addPropertyChangeListener(new InstallMonitor(this));
                // The steps run only when problemReport finds nothing. Otherwise only the elapsed
                // time is reported, and no connector close is attempted.
                if(!problemReport(app))
                {
                    try
                    {
                        // Counted before any setup step runs, and decides below whether the online
                        // state changes are sent.
                        int externals = dbUtils.getNoninternalDevices().size();
                        
                        // The full setup is skipped when "install.fix" is set
                        if(System.getProperty("install.fix") == null)
                        {
                            // Putting extensions offline
                            app.putExtensionsToOffline(false);                                 
                                 
                            // Removing existing devices
                            app.clearDevices();
                                 
                            // Creating extension blocks
                            app.createExtensionBlocks();
                                 
                            // Creating internal blocks
                            app.createInternalBlocks();
                                  
                            // The int argument calls InstallProcedure.wait(int), a reported pause,
                            // not Object.wait(long), so no lock on app is needed.
                            app.wait(4000);
                                    
                            // Checking devices
                            app.checkDevices();

                            // Configuring Orion
                            app.configOrion();
                                 
                            // Creating network variables
                            app.createNVs();
                        }
                             
                        // Starting Orion
                        app.startOrion();

                        // Configuring the devices
                        app.configDevices();
                            
                        // Binding data points
                        app.bindDataPoints();

                        // With no external devices, both state changes and the pause between them
                        // are skipped.
                        if(externals > 0)
                        {
                            // Real On-line signal...                        
                            app.changeDeviceStates(DeviceState.CHST_CNFG_ONLINE);
                            // The same InstallProcedure.wait(int) pause as above, between the two
                            // state changes.
                            app.wait(2000);
                            app.changeDeviceStates(DeviceState.APPL_ONLINE);
                        }
                    }
                    finally
                    {
                        // A close failure is only logged to Debug, so it cannot replace an
                        // exception thrown by a step, which still reaches exec.
                        try { app.closeConnector(); } catch(IOException ioe) { Debug.error(ioe); }
                    }
                }
                
                long endTime = (new Date()).getTime();                
                report("Time elapsed [s]: " + ((endTime-startTime)/1000));
            }
        }
        
        public void cmWriteCPs() throws IOException
        {
            if(database != null)
            {
                long startTime = (new Date()).getTime();
                                
                new DatabaseUtils(database);                
                InstallProcedure app = new InstallProcedure(database);                 
                app.addPropertyChangeListener(new InstallMonitor(this));
                try
                {
                    app.writeCPs();
                }
                finally
                {
                    try { app.closeConnector(); } catch(IOException ioe) { Debug.error(ioe); }
                }

                long endTime = (new Date()).getTime();                
                report("Time elapsed [s]: " + ((endTime-startTime)/1000));
            }
        }
        
        public void cmCreateBindings() throws IOException
        {
            if(database != null)
            {
                long startTime = (new Date()).getTime();               
                
                new DatabaseUtils(database);                
                InstallProcedure app = new InstallProcedure(database);                 
                app.addPropertyChangeListener(new InstallMonitor(this));
                try
                {
                    app.createBindings(true);
                }
                finally
                {
                    try { app.closeConnector(); } catch(IOException ioe) { Debug.error(ioe); }
                }

                long endTime = (new Date()).getTime();                
                report("Time elapsed [s]: " + ((endTime-startTime)/1000));
            }            
        }        
        
        public void cmSaveDB() throws IOException
        {
            // Saves without closing, so later instructions keep working on the same open database.
            saveDatabase();
        }
        
        public void cmBackup() throws IOException
        {
            if(database != null)
            {
                CommandConnectorInterface connector = 
                    database.getCommandConnector();
                try
                {
                    // The connector is closed even when the backup throws. The exception still
                    // propagates to exec and is counted there.
                    connector.backup();                
                }
                finally
                {
                    connector.close();                
                }            
            }
        }
        
        public void cmRestore() throws IOException
        {
            if(database != null)
            {
                CommandConnectorInterface connector = 
                    database.getCommandConnector();
                    
                // Check for TCPIP connector            
                try
                {
                    // Only the TCP/IP connector gets the longer timeout; other connector types
                    // keep their own.
                    if(connector instanceof TcpipCommandConnector)
                    {
                        // Increasing command timeout...
                        ((TcpipCommandConnector) connector).setTimeout(180000);
                    }
                
                    connector.restore("_dont_copy_files");
                }
                finally
                {
                    connector.close();                
                }   
            }        
        }
        
        public void cmRestart() throws IOException
        {
            if(database != null)
            {
                // 1st step: Restarting node...
                CommandConnectorInterface connector = 
                    database.getCommandConnector();
                try
                {
                    // The reset connector is closed before polling. Each poll below asks the
                    // database for a fresh connector and closes it again.
                    connector.lonResetNode();
                }
                finally
                {
                    connector.close();                
                }

                // 2nd step: Using test connection to wait for finish... 
                report("Waiting for restart...");
                boolean offline = true;
                // Stops at the first successful testConnection. After 20 failures, about 200 s,
                // the method returns normally, so a node that stays off-line is only logged and
                // adds nothing to problemCount.
                for(int attempt=0; attempt<20 && offline; attempt++)
                {
                    // up to 20 attempts, 10 s apart
                    try
                    {
                        Thread.sleep(10000);
                    }
                    catch(InterruptedException e) {}
                    connector = database.getCommandConnector();
                    try
                    {
                        connector.testConnection();
                        offline = false;
                        report("On-line!");
                    }
                    catch(IOException ioe)
                    {
                        report("Off-line...");
                    }
                    finally
                    {
                        try { connector.close(); } catch(IOException e) {}
                    }
                }
            }
        }
        
        public void cmSetupLogging() throws IOException
        {
            if(database != null)
            {
                // Set current LogConfig data from IrcConfig
                IrcConfigInterface ircConfig = database.getIrcConfig();
                if(ircConfig != null)
                {
                    // Set by the last statement of the inner try, so any I/O failure leaves it
                    // false. It is acted on only after the connector is closed, so cmRestart works
                    // with its own connectors.
                    boolean restartRequest = false;    

                    CommandConnectorInterface connector =
                        database.getCommandConnector();
                    try
                    {
                        // Sending the LogConfig object to the module
                        try
                        {
                            LogConfig logConfig = ircConfig.getLogConfig();
                            report("Sending log config: " + logConfig);
                            connector.logConfig(logConfig);
                            
                            // Now, checking for Syslog host setting (item 6)
                            IpConfig ipConfig = ircConfig.getIpConfig();
                            String syslogHost = ipConfig.getItem(6);
                            // Null or blank is turned into an empty string so it compares equal to
                            // an empty actual setting. For example, a configured "  " with an
                            // actual "" counts as OK and no restart follows.
                            if(syslogHost == null || syslogHost.trim().length() == 0)
                            {
                                syslogHost = ""; // = none...
                            }
                            report("Checking Syslog: " + syslogHost);
                            IpConfig ipActual = connector.ipConfig();
                            
                            // Compare...
                            if(syslogHost.equals(ipActual.getItem(6)))
                            {
                                report("Syslog OK.");
                            }
                            else
                            {
                                // Set new and save!
                                report("Changing syslog from " +
                                       ipActual.getItem(6) +
                                       " to " + syslogHost);
                                ipActual.setItem(6, syslogHost);
                                connector.ipConfig(ipActual);
                                restartRequest = true;
                            }
                        }
                        catch(IOException ioe)
                        {
                            // A failure in sending the log config, reading or writing the IP
                            // config is counted once, and the rest of the try is skipped.
                            reportError("Logging setup failed: " + ioe.getMessage());
                        }                        
                    }
                    finally
                    {
                        try { connector.close(); } catch(IOException e) {}
                    }
                    
                    // Restarting the node...
                    if(restartRequest)
                    {
                        cmRestart();
                    }
                }
            }
        }
        
    }
    
    // -------------------------------------------------------------------------
    // Inner classes...
    
    /** 
     * Handles property changes from install related activities.
     */
    public class InstallMonitor implements PropertyChangeListener
    {
        InstallProcess parent;
        
        public InstallMonitor(InstallProcess parent)
        {
            this.parent = parent;
        }
        
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Only the procedure, message and progress properties are logged, each with its own
            // prefix; other names are ignored. The block locks the enclosing MultiInstall's out
            // stream, and report then also takes the process monitor.
            String name = evt.getPropertyName();
            Object value = evt.getNewValue();
            
            // Processing changes...
            synchronized(out)
            {
                if(name.equals("procedure"))
                {
                    parent.report("Procedure: " + value);
                }
                else if(name.equals("message"))
                {
                    parent.report("  > " + value);
                }
                else if(name.equals("progress"))
                {
                    parent.report("  % " + value);
                }
            }
        }
    }
    
    // -------------------------------------------------------------------------
    // Main method...
    
    /** 
     * Main entry for command line starts.
     */
    public static void main(String[] args)
    {        
        // Arguments...
        if(args.length > 0)
        {
            // args[0] is the project manager XML path, and the optional args[1] is the options id
            // applied to every project. With no arguments nothing happens.
            System.out.println("Loading project manager config: " + args[0]);
            
            String optionsId = null;
            if(args.length > 1)
            {
                optionsId = args[1];
                System.out.println("Selected options id: " + optionsId);
            }            
            
            // Processing config...
            try
            {
                Loader loader = new Loader();
                Document doc = loader.load(args[0]);      
                                
                XmlProjectMan projectMan = new XmlProjectMan(doc.getDocumentElement());
                Iterator i = projectMan.getProjectList().iterator();
                // Projects run one after another, since startInstallation returns only when all
                // threads of the current project have stopped.
                while(i.hasNext())
                {
                    // Creating project object...
                    ProjectInterface project = (ProjectInterface) i.next();
                    
                    // Process all present database instructions...
                    MultiInstall multi = new MultiInstall(project);
                    multi.selectInstallOptions(optionsId);
                    
                    // Starting...
                    multi.startInstallation();
                }
            }
            catch(IOException ioe)
            {
                // Load and parse failures end the run after a message. Failures for a single
                // target are counted inside its process instead.
                System.err.println("I/O Error: " + ioe.getMessage());
            } 
            catch(SAXException sax)
            {
                System.err.println("XML Error: " + sax.getMessage());
            }            
        }        
    }

}
