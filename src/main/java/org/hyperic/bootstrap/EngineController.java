package org.hyperic.bootstrap;

import java.util.List;

import org.hyperic.bootstrap.EVM.SigarException;

/**
 * A true result from isEngineRunning only means the engine might be running. A false result means
 * it is not. The result of start is the engine process exit value.
 */
public abstract interface EngineController
{

    /**
     * Starts the engine.
     * 
     * @param args - additional java args to give to the engine
     * 
     * @return The process exit value.
     */
    abstract int start(List<String> args);

    /**
     * Stops the engine.
     * 
     * @return true if the engine was stopped
     * @throws Exception
     */
    abstract boolean stop() throws Exception;

    /**
     * Halt the process without a wait.
     * @throws SigarException
     */
     abstract void halt() throws SigarException;

    /**
     * Checks whether the engine may be running.
     * 
     * @return true if it is possible that the engine is running
     * @throws SigarException
     */
     abstract boolean isEngineRunning() throws SigarException;

}
