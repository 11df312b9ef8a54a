package com.belverix.irc.project;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.OnlineMonitor;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class implements a single logging thread for the specified logger points.
 * 
 * <blockquote><i>
 * NOTE: This class is threaded and exists independent of databases.
 * Only a single external reference is held to a database object for re-opening
 * the network dataserver when the connection fails.
 * <br/>
 * </i></blockquote>
 *
 */
public class LoggerPoller implements Runnable, PropertyChangeListener {
    DatabaseInterface database;
    DataServer dataServer;
    OnlineMonitor onlineMonitor;
    
    Vector outputs = new Vector();
    
    LinkedList pollQueue = new LinkedList();
    Object processLock = new Object();
    boolean running=true;
    
    /**
     * Creates the logging thread for the specified database.
     * When the database comes back online the logger is notified and
     * resumes polling.
     * @param database The database to be monitored for online events and reconnection
     */
    public LoggerPoller(DatabaseInterface database) {
        this.database=database;
    }
    
    /**
     * Queue this point up for polling and logging
     * @param point The point to be sampled then logged
     */
    public void pushPoint(LoggerPoint point) {
        synchronized(pollQueue) {
            // A point already waiting is not queued twice, so a slow poller cannot build a backlog
            // of the same point.
            if(!pollQueue.contains(point)) pollQueue.addLast(point);
            // Wakes the run loop, which waits on this same monitor.
            pollQueue.notify();
        }
    }

    /**
     * Add an output stream to publish the point
     * @param output The output stream used to save the points
     * @see #removeOutput(LoggerOutputInterface output)
     */
    public void addOutput(LoggerOutputInterface output) {
        synchronized(outputs) {
            outputs.add(output);
        }
    }

    /**
     * Removes an output stream from the list to publish the point
     * @param output The output stream not be to used for saving the points
     * @see #addOutput(LoggerOutputInterface output)
     */
    public void removeOutput(LoggerOutputInterface output) {
        synchronized(outputs) {
            outputs.remove(output);
        }
    }

    /**
     * Removes all outputs
     */
    public void removeAllOutputs(LoggerOutputInterface output) {
        synchronized(outputs) {
            outputs.removeAll(outputs);
        }
    }

    /**
     * Sends an existing point to all the other outputs for processing
     */
    public void sendToOutputs(LoggerPoint point) {
        // Copy the list so it can be used asynchronously
        Vector copy;
        synchronized(outputs) {
            // Outputs are called on a copy so adding or removing outputs during a slow log call
            // does not block or break iteration.
            copy=new Vector(outputs);
        }
        Iterator i = copy.iterator();
        while(i.hasNext()) {
            LoggerOutputInterface logger = (LoggerOutputInterface)i.next();
            logger.log(point);
        }
    }
    
    /**
     * Retrieves the next point on the stack if one is available
     * @return The next available point or null if we are empty
     */
    protected LoggerPoint popPoint() {
        synchronized(pollQueue) {
            try {
                return (LoggerPoint)pollQueue.removeFirst();
            } catch(NoSuchElementException e) {
                return null;
            }
        }
    }
    
    /**
     * Re-open the db connection, close (then free memory) it if currenlty open
     */
    public void open() {
        synchronized(processLock) {
        	// Reopening closes the old connection and unregisters the listener first, so listeners
        	// are not registered twice.
        	if(dataServer!=null) close();
            if(database!=null) {
                dataServer=new DataServer(database.getCommandConnector());
                onlineMonitor=database.getOnlineMonitor();
                // Online events from the monitor wake the run loop through propertyChange.
                onlineMonitor.addPropertyChangeListener(this);
                Debug.message(new StringBuffer().append("Opening connection: ").append(dataServer.getConnector()).toString());
            }
        }
    }

    /**
     * Close the db connection, free memory
     */
    public void close() {
        synchronized(processLock) {
            if(onlineMonitor!=null) onlineMonitor.removePropertyChangeListener(this);
            if(dataServer!=null && dataServer.getConnector()!=null) {
                Debug.message(new StringBuffer().append("Closing connection: ").append(dataServer.getConnector()).toString());
                try {
                    dataServer.getConnector().close();
                } catch(Exception ex) {
                    Debug.error(ex);
                }
                dataServer=null;
            }
        }
    }

    /**
     * Check to see if the connection is ok
     * If not then re-open it
     */
    public void checkConnection() {
        synchronized(processLock) {
            try {
                // Requires an open connection; on failure the whole connection is reopened under
                // the same lock.
                dataServer.getConnector().testConnection();
            } catch(IOException ioe) {
                Debug.error(ioe);
                open();
            }
        }
    }
    
    /**
     * Read the point and log
     */
    protected void processPoint(LoggerPoint point) {
        synchronized(processLock) {
            DataPointInterface dp = point.getDataPoint();
            dataServer.getConnector();
            try {
                byte[] newData=dataServer.requestRawData(dp);
                long ircTimestamp=dataServer.getConnector().getLastRequestTimestamp();
                long localTimestamp = new Date().getTime();
                
                // Do we log this point?
                boolean sendOutput=false;
                
                // A change of either the raw data or the device timestamp counts as a change
                boolean valueChange = !NumberUtils.isEqual(newData, dp.getRawValue()) || ircTimestamp!=point.getIrcTimestamp();
                if(point.isLogOnChange()) sendOutput |= valueChange;
                if(point.getLogInterval()>0) {
                    // The interval is measured from the last logged local time; with a 5000 ms
                    // interval last logged at 10000, a poll at 15000 forces a log.
                    long diff = localTimestamp-point.getLocalTimestamp();
                    sendOutput |= diff>=point.getLogInterval();
                }

                // The formatted value is set before the raw value and both change only together,
                // so outputs see a consistent pair.
                if(valueChange) {
                    dp.setValue(dataServer.format(dp,newData));
                    dp.setRawValue(newData);
                }
                // The device timestamp is stored on every poll, not only on logged ones, so the
                // next comparison uses the latest read.
                point.setIrcTimestamp(ircTimestamp);
                


                if(sendOutput) {
                    point.setLocalTimestamp(localTimestamp);
                    sendToOutputs(point);
                }
            } catch(IOException ioe) {
                Debug.error(ioe);
                // A read failure drops this sample; the point is polled again on its timer's next
                // push.
                checkConnection();
            }
        }
    }
    
    /**
     * Just sorta loops and polls and logs as requested
     */
    public void run() {
        // Open the connection now
        open();
        
        while(true) {
            LoggerPoint point = null;
            synchronized(pollQueue) {
                // Sleeps while there is nothing to do or the database is offline; halt() or an
                // online event wakes it.
                while( (pollQueue.isEmpty() || !onlineMonitor.isOnline()) && running) {
                    try {
                        pollQueue.wait();
                    } catch(InterruptedException ignore) { }
                }
                // Halting closes the connection from this thread and ends the loop even if points
                // remain queued.
                if(!running) {
                    // Close the connection and bailout
                    close();
                    return;
                }
                
                if(onlineMonitor.isOnline()) point=popPoint();
                else Debug.message(this, "Sorry, we are offline");
            }
            
            // Points are processed outside the queue lock so timers can keep pushing while a read
            // is in progress.
            if(point!=null) processPoint(point);
        }
    }
    
    /**
     * Stop watching and logging the points
     */
    public void halt() {
        synchronized(pollQueue) {
            running=false;
            pollQueue.notify();
        }
    }
    
    /**
     * One of our database properties has changed
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String name=evt.getPropertyName();
        Object value=evt.getNewValue();
        // Only an "online" value wakes the loop; other values of any property are ignored.
        if(value.equals("online")) {
            synchronized(pollQueue) {
            Debug.message(this, new StringBuffer().append(new Date()).append(" ").append(name).append(" ").append(value).toString());
                pollQueue.notify();
            }
        }
    }
}
