/*
 * Unchecked exception signalling that the user interrupted a computation.
 */
package com.lanreren.util.gui;

public final class ComputationInterruptedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ComputationInterruptedException() {
        super("Computation interrupted by the user.");
    }
}
