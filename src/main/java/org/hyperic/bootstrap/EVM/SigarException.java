package org.hyperic.bootstrap.EVM;

/**
 * Thrown by the process and engine controls of the bootstrap when a process query or signal fails.
 */
public class SigarException extends Exception {
    /**
     * Fixed value; the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;
}
