/*
 * Checked exception with the usual message and cause constructors; the promotion task throws it to
 * report a failed connection.
 */
package com.solviza.android.exceptions;

/*
 * Used for handling Solviza exceptions
 */

public class SolvizaException extends Exception {
    public SolvizaException() {

    }

    public SolvizaException(String message, Throwable ex){
        super(message, ex);
    }

    public SolvizaException(String message) {
        super(message);
    }

    public SolvizaException(Throwable ex) {
        super(ex);
    }
}
