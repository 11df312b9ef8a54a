package com.belverix.irc.project;

import com.belverix.irc.DataPointInterface;
import com.belverix.util.SyncFlag;

/**
 * A point head for real-time logging of readable points by a device
 */
public class LoggerPoint {
    private DataPointInterface dataPoint;
    private long pollInterval=1000;
    public static long MIN_POLL_INTERVAL=50;
    private long logInterval=0;
    private boolean logOnChange=true;
    long localTimestamp;
    long ircTimestamp;

    private PollTimer pollTimer;
    
    /**
     * Creates a logger with pollint every second
     * @param dataPoint the point to monitor for changes
     * @see #setPollInterval(long interval)
     */
    public LoggerPoint(DataPointInterface dataPoint) {
        this.dataPoint=dataPoint;
    }
    
    /**
     * Describes the LoggerPoint
     * @return a description of the point and log criteria.
     */
    public String toString() {
        return new StringBuffer().append(dataPoint).append(" poll:").append(pollInterval).append(" log:").append(logOnChange).append(",").append(logInterval).toString();
    }
    
    /**
     * Retrieves the DataPointInterface
     * @return the DataPointInterface watched by this logger
     * @see #LoggerPoint(DataPointInterface dataPoint)
     */
    public DataPointInterface getDataPoint() { return this.dataPoint; }
    
    /**
     * Gests the polling interval for checking current real value
     * @return The number of milliseconds between checking the actual IRC data point value
     */
    public long getPollInterval() { return this.pollInterval; }
    /**
     * Set the polling interval for checking current value.
     * @param pollInterval The number of milliseconds between checking the actual IRC data point value
     * @see #getPollInterval()
     * @see #MIN_POLL_INTERVAL
     */
    public void setPollInterval(long pollInterval) { 
        // Values at or below MIN_POLL_INTERVAL are clamped to it, so 10 becomes 50 and 0 can never
        // produce a busy loop.
        if(pollInterval>MIN_POLL_INTERVAL) this.pollInterval=pollInterval;
        else this.pollInterval=MIN_POLL_INTERVAL;
    }

    /**
     * Gests the interval for forced logging.  Regardless of value state, forced logging happens this often.
     * @return The number of milliseconds to force logging of the point value.
     */
    public long getLogInterval() { return this.logInterval; }
    /**
     * Sets the interval for forced logging.  Regardless of value state, forced logging happens this often.
     * @param logInterval The number of milliseconds to force logging of the point value.
     * @see #getLogInterval()
     */
    public void setLogInterval(long logInterval) { this.logInterval = logInterval; }

    /**
     * Returns true if this point will be logged whenever it changes
     * @return logging flag ('true' for logging on change or 'false' to ignore changes)
     * @see #setLogOnChange(boolean logOnChange)
     */
    public boolean isLogOnChange() { return this.logOnChange; }
    /**
     * Sets the flag to log this point when it changes
     * @param logOnChange set to 'true' to log the point on changes and 'false' to ignore changes
     * @see #isLogOnChange()
     */
    public void setLogOnChange(boolean logOnChange) { this.logOnChange = logOnChange; }

    /**
     * Gets the last timestamp for this log point in milliseconds since 1970
     * @return The local timestamp in milliseconds
     * @see #getIrcTimestamp()
     */
    public long getLocalTimestamp() { return localTimestamp; }
    /**
     * Updated only when the point is sent to outputs, so the forced log interval is measured from
     * the last logged time.
     */
    public void setLocalTimestamp(long timestamp) { this.localTimestamp = timestamp; }

    /**
     * Returns the ircdata millis (if applicable)
     * @return the millis field from last reads or 0
     * @see #getLocalTimestamp()
     */
    public long getIrcTimestamp() { return ircTimestamp; }
    public void setIrcTimestamp(long ircTimestamp) { this.ircTimestamp = ircTimestamp; }

    /**
     * Start polling on the specified queue
     * @param queue The queue to push to when polling
     * @see #stopPolling()
     */
    public void startPolling(LoggerPoller queue) {
        // Any previous timer is halted first so a point is never polled by two threads at once.
        stopPolling();
        pollTimer=new PollTimer(queue);
        // Each polled point gets its own thread, which only enqueues the point; reading happens on
        // the poller thread.
        new Thread(pollTimer).start();
    }
    /**
     * Stops polling on the current queue (if polling) and
     * allows it to run to completion (current interval)
     * @see #startPolling(LoggerPoller queue)
     */
    public void stopPolling() {
        // The timer stops only after its current sleep ends, so one more push may still occur
        // after this call.
        if(pollTimer!=null) pollTimer.halt();
    }
    
    /**
     * This is the actual thread that polls the datapoint and readies it for logging
     */
    class PollTimer implements Runnable {
        LoggerPoller queue;
        public PollTimer(LoggerPoller queue) {
            this.queue=queue;
        }
        
        SyncFlag running=new SyncFlag(true);
        public void halt() {
            running.set(false);
        }
        
        public void run() {
            // The sleep comes before the push, so the first poll happens one interval after
            // starting, and a changed interval applies from the next cycle.
            while(running.isSet()) {
                try {
                    Thread.sleep(getPollInterval());
                } catch(InterruptedException ie) { }
                queue.pushPoint(LoggerPoint.this);
            }
        }
    }
}
