package org.hyperic.bootstrap;

import java.io.IOException;

import org.hyperic.bootstrap.EVM.SigarException;

/**
 * The bootstrap uses the embedded database only when shouldUse() returns true. The booleans from
 * start and stop report whether that action actually took place.
 */
public abstract interface EmbeddedDatabaseController
{

    /**
     * An embedded database implementation should return true from 
     * this method in order to have {@link #startBuiltInDB()} 
     * and {@link #stopBuiltInDB()} used by the bootstrap.
     */
    abstract boolean shouldUse();

    /**
     * Starts the embedded database
     * 
     * @return true if the database was started
     * @throws SigarException
     * @throws IOException
     */
    abstract boolean startBuiltInDB() throws SigarException, IOException;

    /**
     * Stops the embedded database
     * 
     * @return true if the database was stopped
     * @throws SigarException
     * @throws IOException
     */
    abstract boolean stopBuiltInDB() throws SigarException, IOException;

}
