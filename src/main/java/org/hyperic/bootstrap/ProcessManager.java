package org.hyperic.bootstrap;

import org.hyperic.bootstrap.EVM.SigarException;

/**
 * Process control used by the bootstrap. Pids are longs throughout. Failures surface as
 * SigarException, or as Exception for the port and wait checks.
 */
public abstract interface ProcessManager
{

    /**
     * Read the contents of the provide pid file and parse as 
     * a long.
     * 
     * @param pidfile The pid file
     * @return the pid
     * @throws SigarException
     */
    abstract long getPidFromPidFile(String pidfile) throws SigarException;

    /**
     * Kill the process
     * 
     * @param pid - the pid of the process
     * @throws SigarException
     */
    abstract void kill(long pid) throws SigarException;

    /**
     * Runs a command in a new process.
     * 
     * @param cmdarray
     * @param cwd
     * @param inheritIO
     * @param timeoutMilli
     * @return the return value
     */
    abstract int executeProcess(String[] cmdarray, String cwd,
                                boolean inheritIO, int timeoutMilli);

    /**
     * Like the overload above, but also takes envp for the new process.
     */
    abstract int executeProcess(String[] cmdarray, String cwd, String[] envp,
                                boolean inheritIO, int timeoutMilli);

    /**
     * Checks if a port is in use.
     */
    abstract boolean isPortInUse(long port, int timeoutMilli) throws Exception;

    /**
     * Tries to find a process based on the query and return it's pid.
     * 
     * @param query
     * @return  the process pid
     * @throws SigarException
     */
    abstract long getPidFromProcQuery(String query) throws SigarException;

    /**
     * Takes the same long pid as kill.
     */
    abstract void forceKill(long pid) throws SigarException;

    /**
     * The wait limit comes before the pid here, unlike the other pid methods.
     */
    abstract boolean waitForProcessDeath(int max_wait, long pid) throws Exception;

}
