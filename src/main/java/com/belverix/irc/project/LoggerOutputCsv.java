package com.belverix.irc.project;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Provides multiple output streams for logging data in a standard format
 * @see LoggerOutputInterface
 */
public class LoggerOutputCsv implements LoggerOutputInterface {
    /** Pattern used to create log files.  {0} indicates an integer index (0-n) of the current file. */
    String filePattern="logger.{0}";
    /** Format of human time string, if "timestamp" used then human time is not included */
    String timeFormat="HH:mm:ss";
    /** Format of output data line using logger properties, don't include newline terminator */
    String lineFormat="${time},${index},${value}";
    /** Maximum lines to write to each log, after which the log is closed and a new logfile opened */
    int maxLines=1000;
    /** Maximum logs to create before rolling over and overwriting old logs */
    int maxLogs=1000;
    
    private int logCounter=0;
    private int lineCounter=0;
    private PrintStream output;
    
    /**
     * Returns the description of this output set
     */
    public String toString() {
        return new StringBuffer().append("CSV ").append(getFilePattern()).append(" counter=").append(logCounter).toString();
    }
    
    /**
     * Iteratively looks for the first available log since the last log
     */
    protected synchronized File findFreeFile() {
        // The pattern is parsed once per search; with "logger.{0}" the index 3 yields the file
        // name "logger.3".
        MessageFormat patt=new MessageFormat(filePattern);
        // The search resumes at the current counter, so files below it are never reconsidered
        // until the counter wraps to 0.
        for(int i=logCounter;i<maxLogs;i++) {
            Object[] params = {new Integer(i)};
            File file=new File(patt.format(params));
            if(!file.exists()) {
                // The counter is left on the chosen index so the next search starts from this
                // file, which by then exists.
                logCounter=i;
                return file;
            }
        }
        // At this point we have no files left!
        // So just start wrapping and wiping out eldest logs
        logCounter++;
        // Wraps to 0 once the counter reaches maxLogs; with maxLogs=3 and counter 2 the next file
        // is index 0.
        if(logCounter>=maxLogs) logCounter=0;
        Object[] params = {new Integer(logCounter)};
        return new File(patt.format(params));
    }
    
    /**
     * Close the current stream (if open) and open a new stream
     * @throws IOException If we cannot open the stream
     * @see #write(String line)
     * @see #close()
     */
    public synchronized void open() throws IOException {
        // Any open stream is closed first so a rollover never leaves two files open.
        if(output!=null) close();
        File newFile = findFreeFile();
        File newDir = newFile.getAbsoluteFile().getParentFile();
        // Parent directories in the pattern are created on demand; a failed mkdirs surfaces as an
        // IOException from the stream below.
        if(!newDir.exists()) newDir.mkdirs();
        // Opening truncates an existing file, which is how wrapped logs get wiped.
        FileOutputStream fos=new FileOutputStream(newFile);
        output = new PrintStream(fos, true); // autoflush
        // The line count restarts per file, so each file holds at most maxLines lines.
        lineCounter = 0;
    }
    
    /**
     * Close the output stream
     * @throws IOException if we cannot close the output stream
     */
    public synchronized void close() throws IOException {
        if(output==null) return;
        try {
            output.close();
        } finally {
            output=null;
        }
    }
    
    /**
     * Write a single line to the current stream (If current stream is full then close and open another one),
     * automatically flush.
     * @param line The line to write to the current stream
     * @throws IOException if we cannot write to the stream or open a new one
     * @see #open()
     * @see #close()
     */
    public synchronized void write(String line) throws IOException {
        // open() must have been called; write() never opens the first file itself.
        if(output==null) throw new IOException("No output stream opened");
        // Rollover happens before writing, so a full file is replaced only when another line
        // actually arrives.
        if(lineCounter>=maxLines) open();
        output.println(line);
        output.flush();
        lineCounter++;
    }

    /**
     * Format a logger point into a line of text and push to output
     * @param point The point to be logged
     * @see #write(String)
     */
    public void log(LoggerPoint point) {
        // System properties act as defaults, so the line format may reference them, while point
        // values set below take precedence.
        Properties properties = new Properties(System.getProperties());
        fillProperties(properties, point);
        String line = StringUtils.expand(getLineFormat(), properties);
        try {
            write(line);
        } catch(IOException ioe) {
            Debug.error(ioe);
            Debug.message(this, line);
        }
    }
    
    /**
     * Place file data point info into the property list
     * @param properties The properties to be filled with current values
     */
    public void fillProperties(Properties properties, LoggerPoint point) {
        DataPointInterface dp = point.getDataPoint();
        // The raw millisecond timestamp is the fallback if the time format is invalid, e.g.
        // "timestamp", which makes the formatter throw.
        String time = ""+point.getLocalTimestamp();
        try {
            // A new formatter is built per call, because SimpleDateFormat instances are not
            // thread-safe and log() itself is not synchronized.
            SimpleDateFormat dateFormat = new SimpleDateFormat(getTimeFormat());
            time = dateFormat.format(new Date(point.getLocalTimestamp()));
        } catch(Exception ex) {
            // if the timestamp doesn't work as a date we'll let them know it
            Debug.error(ex);
        }
        properties.setProperty("time", time);
        properties.setProperty("index", ""+dp.getIrcIndex());
        properties.setProperty("handle", dp.getHandle());
        properties.setProperty("raw", NumberUtils.byteArrayToHexString(dp.getRawValue()));
        properties.setProperty("value", dp.getValue());
        properties.setProperty("point", dp.getName());

        // "object" and "device" are set only when the parent chain exists, so formats using them
        // may expand without a value for parentless points.
        ObjectInterface obj = dp.getParent();
        if(obj!=null) {
            String loc = obj.getLocation();
            // An empty or null location falls back to the name; the same rule is applied to the
            // device below.
            if(loc==null || loc.length()==0) loc=obj.getName();
            properties.setProperty("object", loc);
            DeviceInterface dev = obj.getParent();
            if(dev!=null) {
                loc=dev.getLocation();
                if(loc==null || loc.length()==0) loc=dev.getName();
                properties.setProperty("device", loc);
            }
        }
    }
    
    /**
     * Returns the java.util.MessageFormat pattern used to create log filenames
     * @return the java.util.MessageFormat pattern used to create log filenames
     * @see #setFilePattern(String filePattern)
     */
    public String getFilePattern() { return this.filePattern; }
    /**
     * Sets the java.util.MessageFormat pattern used to create log filenames.
     * @param filePattern java.util.MessageFormat pattern with a single integer index ("{0}") to fill in a counter location.
     * @see #getFilePattern()
     */
    public void setFilePattern(String filePattern) { this.filePattern = filePattern; logCounter=0; }
    
    /**
     * Returns the java.text.SimpleDateFormat pattern used to format human accessable time (timestamp is passed as-is if human-readable time fails)
     * @return the java.text.SimpleDateFormat pattern used to format human accessable time
     * @see #setTimeFormat(String timeFormat)
     */
    public String getTimeFormat() { return this.timeFormat; }
    /**
     * Sets the java.text.SimpleDateFormat pattern used to format human accessable time
     * @param timeFormat java.text.SimpleDateFormat pattern to print human-readable date/time for logs, don't format is "timestamp"
     * @see #getTimeFormat()
     */
    public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }

    /**
     * Retrieves the format of a single log line to be displayed.  Newline/CR is 'part' of the last field.
     * For CSV file use basic ',' separators (spreadsheets only) or '\t' separators (imports into anything)
     * @return the format of a data line in the log
     * @see #setLineFormat(String lineFormat)
     */
    public String getLineFormat() { return this.lineFormat; }
    /**
     * Sets the format of a single log line to be displayed.  Newline/CR is 'part' of the last field.
     * For CSV file use basic ',' separators (spreadsheets only) or '\t' separators (imports into anything)
     * @see #getLineFormat()
     */
    public void setLineFormat(String lineFormat) { this.lineFormat = lineFormat; }

    /**
     * Returns the maximum number of lines to write each log before rolling over 
     * @return the maximum lines per log file
     * @see #setMaxLines(int maxLines)
     */
    public int getMaxLines() { return this.maxLines; }
    /**
     * Sets the maximum number of lines to write each log before rolling over
     * @param maxLines The maximum number of lines to write to a single log before rolling over and using next file in the pattern
     * @see #getMaxLines()
     */
    public void setMaxLines(int maxLines) { this.maxLines = maxLines; }

    /**
     * Returns the maximum number of log files to use before overwriting old files
     * @return the maximum logs to write (when rolling over) until old files start getting overwritten
     * @see #setMaxLogs(int maxLogs)
     */
    public int getMaxLogs() { return this.maxLogs; }
    /**
     * Sets the maximum number of log files to use before overwriting old files
     * @param maxLogs The maximum logs to write (when rolling over) until old files start getting overwritten
     * @see #getMaxLogs()
     */
    public void setMaxLogs(int maxLogs) { this.maxLogs = maxLogs; }

}
