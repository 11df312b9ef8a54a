/*
 * Copies JAR entries to two destinations chosen by their manifest attributes: entries whose
 * Target-Dir is absent or starts with "local:" go through a StorageInterface, and the others are
 * uploaded over FTP. Transfer overloads that take no archive open it from path and close it in
 * finally. List overloads select entries, set transferLimit to their summed sizes and reset
 * transferSum, and per-entry overloads wrap each stream in MonitorInputStream, whose reads advance
 * transferSum and report a percentage. stopRequested is rechecked before opening, between entries
 * and before each write or upload. The restart checks scan the FTP-bound entries for two
 * Content-Type values.
 */
package com.belverix.irc;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.belverix.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Management of firmware packages.
 *
 */
public class FirmwarePackage extends ProcedureAdapter 
    {
        /**
         * These are package-private, non-final instance fields rather than constants.
         * DEFAULT_TARGET_DIR is the FTP directory used when an entry reaching the FTP per-entry
         * transfer has no Target-Dir attribute.
         */
        String DEFAULT_TARGET_DIR       = "/ffs/sys/www";
        /**
         * A Target-Dir beginning with this prefix marks an entry for local storage. Elsewhere it
         * only decorates the progress message, and the name handed to storage never carries it.
         */
        String LOCAL_TARGET_PREFIX      = "local:";
        /**
         * needsIrcRestart returns true when it finds this Content-Type on an FTP-bound entry.
         */
        String APP_IMAGE_TYPE           = "application/image";
        /**
         * needsVirtualDeviceRestart checks for this Content-Type in the same way.
         */
        String APP_DLL_TYPE             = "application/dll";


 /*--------*/
 /* Fields */
 /*--------*/
        
        File path;

 /*--------------*/
 /* Constructors */
 /*--------------*/

        public FirmwarePackage(File path)
            {
                // Only records the path; each operation opens the archive afresh, so a missing or
                // unreadable file shows up as an IOException from the first method that opens it.
                this.path = path;
            }

        public FirmwarePackage(String path)
            {                
                this( new File(path) );
            }
        
        public String toString()
            {
                return ("FirmwarePackage: "+ path);
            }

 /*-----------------*/
 /* File operations */
 /*-----------------*/
        
        public JarFile openJarFile()
            throws IOException
            {
                // The caller owns the returned JarFile and must close it, as needsIrcRestart and
                // needsVirtualDeviceRestart do in their finally blocks.
                return (new JarFile(path));
            }
        
        /////////////
        // Mixed
        
        public void transfer(StorageInterface storage, FTPClient client)
            throws IOException
            {
                // Returning before the archive is opened means a stop requested in advance skips
                // the procedure entirely, including procedureStart and procedureFinish.
                if( stopRequested() )
                    return;
                
                JarFile jar = new JarFile(path);
                try {
                    // One procedure covers both phases. The loops below call the per-entry
                    // overloads directly, because the list overloads would start their own
                    // procedure and reset the counters.
                    procedureStart("transfer-all");
                    
                    // Get operations
                    
                    List localList  = getLocalValidEntries(jar);
                    List ircList    = getIrcValidEntries(jar);
                    
                    // Get estimates
                    
                    this.transferLimit = sumEntrySize(localList) + sumEntrySize(ircList);
                    // The limit spans both lists, so the percentage climbs once from 0 to 100
                    // across both phases. With 300 local bytes and 700 FTP bytes, progress stands
                    // at 30 when the local phase ends.
                    this.transferSum   = 0;

                    // Local entries are all stored before any FTP upload starts, and the loop
                    // condition rechecks stopRequested before each entry.
                    for( Iterator itr = localList.iterator(); itr.hasNext() && !stopRequested(); )
                        this.transfer(storage, jar, (JarEntry)itr.next());
                    
                    for( Iterator itr = ircList.iterator(); itr.hasNext() && !stopRequested(); )
                        {
                            try
                                {
                                    this.transfer(client, jar, (JarEntry)itr.next());
                                }
                            catch(FTPException fex)
                                {
                                    // This overload declares only IOException, so an FTP failure
                                    // is rethrown as IOException with an "FTP: " prefix, which
                                    // ends the whole transfer at the first failing entry.
                                    throw new IOException( "FTP: "+ fex.getMessage() );
                                }
                        }

                    // Reached on normal completion and after a stop, since a stop just ends the
                    // loops; an exception from any entry skips it.
                    procedureFinish();
                    }
                finally 
                    { 
                        // Close failures are logged rather than thrown, so they cannot replace an
                        // exception already leaving the try block.
                        try { jar.close();   }
                        catch(Exception ex){ Debug.error( ex ); }
                    }
            }

        /////////////
        // Local database
        
        public void transfer(StorageInterface storage)
            throws IOException
            {
                if( stopRequested() )
                    return;
                
                // Opens its own archive for the local-only transfer and closes it whatever
                // happens; the overload below never closes the JarFile it receives.
                JarFile jar = new JarFile(path);
                try {
                    this.transfer( storage, jar );
                    }
                finally 
                    { 
                        try { jar.close();   }
                        catch(Exception ex){ Debug.error( ex ); }
                    }
            }
        
        /**
         * The caller keeps ownership of jar. This method selects the local entries, resets the
         * counters to their total and stores the entries in archive order.
         */
        public void transfer(StorageInterface storage, JarFile jar)
            throws IOException
            {
                if( stopRequested() )
                    return;
                
                procedureStart("transfer-local");
                List localList = getLocalValidEntries(jar);
                // Here transferLimit covers only local entries, so progress reaches 100 when they
                // are done. If every size is unknown the limit is 0, and updateProgress then
                // reports nothing.
                this.transferLimit = sumEntrySize(localList);
                this.transferSum   = 0;
                
                for( Iterator itr = localList.iterator(); itr.hasNext() && !this.stopRequested(); )
                    {
                        JarEntry entry = (JarEntry)itr.next();
                        this.transfer(storage, jar, entry);
                    }
                
                procedureFinish();
            }

        /** Transfer a single entry. */
        protected void transfer(StorageInterface storage, JarFile jar, JarEntry entry) 
            throws IOException
            {
                // JarEntry.getAttributes returns null when the manifest has no section for this
                // entry, and such an entry is rejected with IOException. The list methods already
                // filter these out through isLocalValid.
                Attributes atts = entry.getAttributes();
                if( atts != null )
                    {
                        InputStream in = jar.getInputStream(entry);           // may return null
                        String inputName = entry.getName();                     // local file system
                        
                        // Without Target-Name the entry keeps its archive name, so an entry named
                        // web/index.html is stored under web/index.html.
                        String outputName = atts.getValue("Target-Name");       // may be null
                        if( outputName == null )
                            outputName = inputName;
 
                        try
                            {
                                // The MonitorInputStream wrapper makes the copy loop in the
                                // private overload advance transferSum. The raw stream is closed
                                // here, not by the overload that reads it.
                                this.transfer(storage, new MonitorInputStream(this, in), inputName, outputName);
                                }
                        finally { try { in.close(); } catch(IOException ioe) {} }
                    }
                else
                    throw new IOException( "Unsupported entry: "+ entry );
            }

        /**
         * Copies the stream byte by byte into the storage output named outputName. Closing the
         * BufferedOutputStream in finally flushes its buffer, so the last bytes are written even
         * though the loop never flushes.
         */
        private void transfer(StorageInterface storage, InputStream in, String inputName, String outputName) 
            throws IOException
            {
                if( this.stopRequested() )
                    return;
                
                // The "local:" prefix appears only in the message; storage receives outputName
                // unchanged.
                this.procedureMessage( "storing '"+ inputName +"' to '"+ LOCAL_TARGET_PREFIX + outputName +"'" );
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try
                    {
                        // BufferedInputStream fills its buffer through
                        // MonitorInputStream.read(byte[], int, int), so progress here advances
                        // once per buffer fill rather than once per byte.
                        bis = new BufferedInputStream( in );
                        
                        // Each entry gets a fresh output stream from storage. If getOutputStream
                        // throws, bos is still null and the finally block has nothing to close.
                        bos = new BufferedOutputStream( storage.getOutputStream(outputName) );
                        
                        /**@todo faster transfer! */
                        for( int b; (b = bis.read()) >= 0; )
                            bos.write(b);
                        }
                finally { if( bos != null ) { bos.close(); } }
            }
                        
        /////////////
        // FTP IRC
        
        public void transfer(FTPClient client)
            throws FTPException, IOException
            {
                if( this.stopRequested() )
                    return;
                
                // Opens its own archive for the FTP-only transfer and closes it in finally. main
                // logs the client in and sets binary mode before calling this.
                JarFile jar = new JarFile(path);
                try {
                    this.transfer( client, jar );
                    }
                finally 
                    { 
                        try { jar.close();   }
                        catch(Exception ex){ Debug.error( ex ); }
                    }
            }

        /**
         * Follows the same pattern as the local list overload: the caller owns jar, the counters
         * are reset to the FTP entries' total, and entries are uploaded in archive order.
         */
        protected void transfer(FTPClient client, JarFile jar)
            throws FTPException, IOException
            {
                if( this.stopRequested() )
                    return;
                
                procedureStart("transfer-FTP");
                List ircList = getIrcValidEntries(jar);
                this.transferLimit = sumEntrySize(ircList);
                this.transferSum   = 0;
                
                for( Iterator itr = ircList.iterator(); itr.hasNext() && !this.stopRequested(); )
                    {
                        JarEntry entry = (JarEntry)itr.next();
                        this.transfer(client, jar, entry);
                    }
                procedureFinish();
            }
        
        /** Transfer a single entry. */
        protected void transfer(FTPClient client, JarFile jar, JarEntry entry) 
            throws FTPException, IOException
            {
                // Entries without manifest attributes are rejected here; entries from
                // getIrcValidEntries always have them.
                Attributes atts = entry.getAttributes();
                if( atts != null )
                    {
                        InputStream in = jar.getInputStream(entry);           // may return null
                        String inputName = entry.getName();                     // local file system
                        
                        String outputDir = atts.getValue("Target-Dir");         // may be null
                        if( outputDir == null )
                            outputDir = DEFAULT_TARGET_DIR;
                        
                        // As in the local path, a missing Target-Name keeps the archive entry
                        // name, directory parts included, as the remote file name.
                        String outputName = atts.getValue("Target-Name");       // may be null
                        if( outputName == null )
                            outputName = inputName;
 
                        try
                            {
                                this.transfer(client, new MonitorInputStream(this, in), inputName, outputDir, outputName);
                                }
                        finally { try { in.close(); } catch(IOException ioe) {} }
                    }
                else
                    throw new IOException( "Unsupported entry: "+ entry );
            }
        
        /**
         * Changes the client's working directory to outputDir, creating it if needed, then uploads
         * the stream there. Each phase is skipped if a stop has been requested, and the client
         * stays in outputDir afterwards.
         */
        private void transfer(FTPClient client, InputStream in, String inputName, String outputDir, String outputName) 
            throws FTPException, IOException
            {
                if( !this.stopRequested() )
                    {
                        try
                            {
                                client.chdir( outputDir );
                                }
                        catch(FTPException fex)
                            {
                                // On a failed chdir the current directory is saved and mkdirs
                                // builds the path. The client then returns to the saved directory
                                // before trying outputDir again, so a relative outputDir resolves
                                // from the same place as the first attempt.
                                Debug.error(fex);
                                Debug.message( this, "Trying mkdir: "+  outputDir );
                                String home = client.pwd();
                                mkdirs( client, outputDir );
                                client.chdir( home );
                                // If this second chdir fails, the FTPException propagates to the
                                // caller.
                                client.chdir( outputDir );
                                }
                        }
                
                if( !this.stopRequested() )
                    {
                        this.procedureMessage( "transfering '"+ inputName +"' to '"+ outputDir +"/"+ outputName +"'" );
                        client.put( in, outputName );
                        }
                
            }

        private void mkdirs( FTPClient client, String directory )
            throws FTPException, IOException
            {
                if( directory.startsWith("/") )
                    client.chdir( "/" );

                // StringTokenizer skips empty segments, so /a//b/ is walked as a then b.
                for( StringTokenizer lex = new StringTokenizer(directory,"/"); lex.hasMoreTokens(); )
                    {
                        String name = lex.nextToken();
                        try
                            {
                                client.chdir( name );
                                }
                        catch(FTPException fex)
                            {
                                // A failure of mkdir or of the following chdir propagates, leaving
                                // the client in the last directory it reached.
                                client.mkdir( name );
                                client.chdir( name );
                                }
                        }
            }

 /*-------*/
 /* Utils */
 /*-------*/

        public boolean needsIrcRestart()
            throws IOException
            {
                // Opens and closes its own archive; unlike in the transfer wrappers, an exception
                // from close here propagates.
                JarFile jar = this.openJarFile();
                try {
                    return this.needsIrcRestart( jar );
                    }
                finally { jar.close(); }
            }

        public boolean needsIrcRestart(JarFile jar)
            throws IOException
            {
                // Returns true at the first FTP-bound entry whose Content-Type is APP_IMAGE_TYPE.
                // Image entries bound for local storage do not count, and an empty archive gives
                // false.
                for( Enumeration e=jar.entries(); e.hasMoreElements(); )
                    {
                        Object elem = e.nextElement();
                        if( elem instanceof JarEntry )
                            {
                                JarEntry entry = (JarEntry)elem;
                                if( this.isIrcValid(entry) )
                                    {
                                        // isIrcValid has already seen non-null attributes for this
                                        // entry before getValue is called on them.
                                        if( APP_IMAGE_TYPE.equals( entry.getAttributes().getValue("Content-Type") ) ) 
                                            return true;
                                        }
                                }
                        }
                
                return false;
            }

        public boolean needsVirtualDeviceRestart()
            throws IOException
            {
                JarFile jar = this.openJarFile();
                try {
                    return this.needsVirtualDeviceRestart( jar );
                    }
                finally { jar.close(); }
            }
    
        public boolean needsVirtualDeviceRestart(JarFile jar)
            throws IOException
            {
                // Runs the same scan as needsIrcRestart but matches APP_DLL_TYPE, so both methods
                // can be true for one archive.
                for( Enumeration e=jar.entries(); e.hasMoreElements(); )
                    {
                        Object elem = e.nextElement();
                        if( elem instanceof JarEntry )
                            {
                                JarEntry entry = (JarEntry)elem;
                                if( this.isIrcValid(entry) )
                                    {
                                        if( APP_DLL_TYPE.equals( entry.getAttributes().getValue("Content-Type") ) ) 
                                            return true;
                                        }
                                }
                        }
                return false;
            }
        
        /**
         * Filter for IRC files only.
         */
        public List getIrcValidEntries(JarFile jar)
            throws IOException
            {
                // Returns the entries isIrcValid accepts, in archive order, as a Vector.
                Vector list = new Vector();
                
                for( Enumeration e=jar.entries(); e.hasMoreElements(); )
                    {
                        Object elem = e.nextElement();
                        if( elem instanceof JarEntry )
                            {
                                JarEntry entry = (JarEntry)elem;
                                if( this.isIrcValid(entry) )
                                    list.add( entry );
                                }
                        }
                return list;
            }
        
        public List getLocalValidEntries(JarFile jar)
            throws IOException
            {
                // isIrcValid and isLocalValid disagree on every entry that has attributes and a
                // Content-Type, so each such entry lands in exactly one of the two lists. Entries
                // lacking either one are in neither list.
                Vector list = new Vector();
                
                for( Enumeration e=jar.entries(); e.hasMoreElements(); )
                    {
                        Object elem = e.nextElement();
                        if( elem instanceof JarEntry )
                            {
                                JarEntry entry = (JarEntry)elem;
                                if( this.isLocalValid(entry) )
                                    list.add( entry );
                                }
                        }
                return list;
            }
        
        /**
         * Adds the sizes of the JarEntry items in list, ignoring other items and sizes of zero or
         * below. Sizes 100, unknown (-1) and 50 give 150. An empty list gives 0, which stops
         * updateProgress from reporting.
         */
        public long sumEntrySize(List list) 
            {
                long sum = 0;
                for( Iterator itr = list.iterator(); itr.hasNext(); )
                    {
                        Object item = itr.next();
                        if( item instanceof JarEntry )
                            {
                                long size = this.extractSize( (JarEntry)item );
                                if( size > 0 )
                                    sum += size;
                                }
                        }
                return sum;
            }

        public long extractSize(JarEntry entry) 
            {
                // getSize is -1 when the archive does not record the uncompressed size. The
                // compressed size is tried next; it may also be -1, which sumEntrySize then
                // ignores.
                long size = entry.getSize();
                if( size < 0 )
                    size = entry.getCompressedSize();
                return size;
            }

        /**
         * Accepts an entry for FTP only if it has manifest attributes, a Content-Type and a
         * Target-Dir that does not start with LOCAL_TARGET_PREFIX.
         */
        public boolean isIrcValid(JarEntry entry)
            {
                try {
                    Attributes atts = entry.getAttributes();
                    if( atts == null )
                        return false;
                    
                    if( atts.getValue("Content-Type") == null )
                        return false;
                    
                    // Strip out local files
                    
                    String target = atts.getValue("Target-Dir");
                    // A missing Target-Dir classifies the entry as local, not FTP-bound.
                    if( target == null || target.startsWith(LOCAL_TARGET_PREFIX) )
                        return false;
                    
                    return true;        // IRC valid
                    }
                catch(IOException ioe)
                    {
                        // Attributes that cannot be read exclude the entry from both lists.
                        return false;
                        }
            }
        
        public boolean isLocalValid(JarEntry entry)
            {
                try {
                    Attributes atts = entry.getAttributes();
                    if( atts == null )
                        return false;
                    
                    if( atts.getValue("Content-Type") == null )
                        return false;
                    
                    // Select only local files
                    
                    String target = atts.getValue("Target-Dir");
                    // This is the exact complement of the Target-Dir test in isIrcValid, applied
                    // after the same attribute and Content-Type checks.
                    if( target == null || target.startsWith(LOCAL_TARGET_PREFIX) )
                        return true;
                    
                    return false;       // not local valid
                    }
                catch(IOException ioe)
                    {
                        return false;
                        }
            }
        
 /*------------------*/
 /* Monitor services */
 /*------------------*/

        long transferLimit  = 100;
        /**
         * Both counters are shared with MonitorInputStream, which updates transferSum and reads
         * both fields directly. Each list transfer overwrites transferLimit with the summed sizes
         * and zeroes transferSum before the first read.
         */
        long transferSum    = 0;
        
        /**
         * Static, so it needs an explicit owner through which it reaches the counters and
         * procedureProgress. It counts bytes as they are read, whoever reads them.
         */
        static class MonitorInputStream extends FilterInputStream
            {
                private final FirmwarePackage owner;
                
                public MonitorInputStream(FirmwarePackage owner, InputStream in)
                    {
                        super( in );
                        this.owner = owner;
                    }
                
                public void updateProgress()
                    {
                            // Reports an integer percentage and is skipped when the limit is 0.
                            // Multiplying before dividing keeps precision, so 250 of 1000 bytes
                            // gives 25 rather than 0.
                            if( owner.transferLimit > 0 )
                                owner.procedureProgress( (int)(owner.transferSum * 100 / owner.transferLimit) );
                    }
                    
                public int read()
                    throws IOException
                    {
                        // End of stream (-1) is not counted; every other byte adds one and
                        // triggers a progress report.
                        int c = this.in.read();
                        if( c >= 0 ) 
                            {
                                owner.transferSum++; 
                                updateProgress();
                                }
                        return c;
                    }
                
                public int read(byte[] b)
                    throws IOException
                    {
                        // Calls the wrapped stream directly, because
                        // FilterInputStream.read(byte[]) would route through read(byte[], int,
                        // int) below and count the bytes twice.
                        int nr = this.in.read(b);
                        if( nr > 0 ) 
                            { 
                                owner.transferSum += nr; 
                                updateProgress();
                                }
                        return nr;
                    }
                
                public int read(byte[]b, int off, int len)
                    throws IOException
                    {
                        int nr = this.in.read(b,off,len);
                        if( nr > 0 ) 
                            {
                                owner.transferSum += nr; 
                                updateProgress();
                                }
                        return nr;
                    }
                }

 /*-------------*/
 /* Static main */
 /*-------------*/

        public void list(PrintStream out)
            throws IOException
            {
                // A null stream means System.out.
                if( out == null )
                    out = System.out;
                
                // Prints one line per entry, in archive order, from a freshly opened archive.
                JarFile jar = new JarFile(path);
                try {
                    for( Enumeration e=jar.entries(); e.hasMoreElements(); )
                        {
                            Object elem = e.nextElement();
                            if( elem instanceof JarEntry )
                                {
                                    JarEntry entry = (JarEntry)elem;
                                    Attributes atts = entry.getAttributes();
                                    // Entries with no manifest section are marked as such. Others
                                    // print name, Content-Type and Description tab-separated, with
                                    // absent values printed as null and the version only when
                                    // present.
                                    if( atts == null )
                                        {
                                            out.println( entry.getName() +"\t"+ "(no attributes)" );
                                            }
                                    else
                                        {
                                            String name = entry.getName();
                                            String type = atts.getValue("Content-Type");
                                            String desc = atts.getValue("Description");
                                            String vers = atts.getValue("Version");
                    
                                            out.println(
                                                name 
                                                +"\t"+ type
                                                +"\t"+ desc 
                                                + (vers != null ? "\tVersion: "+ vers : "")
                                                );
                                            }
                                    }
                            else
                                {
                                    // Non-JarEntry elements are printed with their toString.
                                    out.println( "Element: "+ elem );
                                    }
                            }
                    }
                finally 
                    { 
                        try { jar.close();   }
                        catch(Exception ex){ Debug.error( ex ); }
                    }
            }
        
        /**
         * Argument positions select the steps. args[0] is the package, which is always listed;
         * args[1] is an FTP host, which prompts for login and password on standard input and
         * uploads the FTP-bound entries; args[2] is a FileStorage path for the local entries.
         * Uploads run before local storage, and the restart check runs only when a host was given.
         * Without arguments only Bye. is printed.
         */
        public static void main(String[] args)
            {
                if( args.length > 0 )
                    {
                        System.out.println("Listing of: "+ args[0] );
                        FirmwarePackage pack = new FirmwarePackage( args[0] );
                        try
                            {
                                pack.list( System.out );
                                // Add some listeners
                                
                                pack.addPropertyChangeListener( pack.createSimpleMonitor() );

                                if( args.length > 1 )
                                    {
                                        String host = args[1];
                                        BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );
                                        System.out.println( "Connecting: "+ host );
                                        FTPClient client = new FTPClient(host);
                                        System.out.print("Login: ");
                                        String login = reader.readLine();
                                        System.out.print("Password: ");
                                        String passwd = reader.readLine();
                                        try {
                                            client.login(login,passwd);
                                            System.out.println( "Logged in." );
                                            // Binary mode is set before the upload so file
                                            // contents are sent without line-ending conversion.
                                            client.setType( FTPTransferType.BINARY );
                                            pack.transfer( client );
                                            }
                                        finally { client.quit(); }
                                        }
                                
                                if( args.length > 2 )
                                    {
                                        String path = args[2];
                                        System.out.println( "Opening DB storage: "+ path );
                                        FileStorage storage = new FileStorage( path );
                                        pack.transfer( storage );
                                        }
                                
                                if( args.length > 1 )
                                    {
                                        // Reopens the archive to look for image entries among the
                                        // FTP-bound ones.
                                        if( pack.needsIrcRestart() )
                                            System.out.println( "IRC restart needed!" );
                                        }
                                
                                }
                        catch(IOException ioe)
                            {
                                // Errors are printed and main still ends with Bye.; a failure
                                // during the upload skips the local storage step.
                                System.err.println( "IOE: "+ ioe );
                                }
                        catch(FTPException fex)
                            {
                                System.err.println( "FTP: "+ fex );
                                }
                        }
                System.out.println( "Bye." );
            }
            }
//----------------------------------------------------------------------------
// End of File
