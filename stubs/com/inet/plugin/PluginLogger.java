// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.plugin;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logger of a plug-in, on java.util.logging.
 */
public class PluginLogger {

    private final Logger logger;

    /**
     * @param name the name of the plug-in
     */
    public PluginLogger( String name ) {
        logger = Logger.getLogger( name );
    }

    /**
     * @param error the error to report
     */
    public void warn( Throwable error ) {
        logger.log( Level.WARNING, String.valueOf( error ) );
    }

    /**
     * @return true if debug messages are written
     */
    public boolean isDebug() {
        return logger.isLoggable( Level.FINE );
    }

    /**
     * @param message the message to write
     */
    public void debug( String message ) {
        logger.fine( message );
    }
}
