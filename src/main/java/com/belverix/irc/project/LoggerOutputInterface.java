package com.belverix.irc.project;

import java.io.IOException;

/**
 * A consumer of an output stream of LoggerPoint objects.
 * @see LoggerOutputCsv
 */
public interface LoggerOutputInterface {
    /**
     * Called to initialize the logger after creation
     * @throws IOException Passes on any problems initializing a logger.
     * @see #close()
     * @see #log(LoggerPoint point)
     */
    public void open() throws IOException;
    /**
     * Called to end logging to the output
     * @throws IOException Passes on any problems closing a logger.
     * @see #open()
     * @see #log(LoggerPoint point)
     */
    public void close() throws IOException;
    /**
     * Called as new logger points are created
     * @param point The point transmitted to the logger
     * @see #open()
     * @see #close()
     */
    public void log(LoggerPoint point);
}
