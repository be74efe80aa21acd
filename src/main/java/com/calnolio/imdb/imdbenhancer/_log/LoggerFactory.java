package com.calnolio.imdb.imdbenhancer._log;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for loggers.
 */
public final class LoggerFactory {
    private LoggerFactory() {
    }

    /**
     * Returns a logger whose level follows the debug flag.
     *
     * @return a logger
     */
    public static Logger getLogger(final String name) {
        final Logger log = Logger.getLogger(name);

        // Logger.getLogger returns the shared logger for a name, so this level applies to every
        // user of that name.
        if (AbstractEnhancer.DEBUG) {
            log.setLevel(Level.INFO);
        } else {
            log.setLevel(Level.OFF);
        }

        return log;
    }
}
