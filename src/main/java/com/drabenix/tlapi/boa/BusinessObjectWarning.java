package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.xql.XQLWarning;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class is a wrapper for a warning thrown by the <code>TaminoLink</code>
 * API.
 *
 * <P>The <code>BusinessObjectWarning</code> class is the topmost exception
 * class in the <code>tlapi.boa</code> API.  All of the exceptions defined
 * by the <code>boa</code> API halt execution of further instructions; in
 * other words, such exceptions cause the entire transaction to be rolled
 * back.  So a <code>BusinessObjectException</code> is always an error.
 * <code>BusinessObjectWarning</code> is for capturing other information,
 * such as problems caused by malformed input documents
 */
public final class BusinessObjectWarning {
    /**
     * Contains the underlying <code>XQLWarning</code> object thrown by the
     * <code>TaminoLink</code> API.
     */
    private final XQLWarning m_xqlWarning;

    /**
     * Creates a <code>XQLWarning</code> object wrapper around the given
     * exception.
     *
     * @param warn the <code>XQLWarning</code> to be encapsulated.
     */
    public BusinessObjectWarning(final XQLWarning warn) {
        // The reference is stored as given; with a null warn every method below throws
        // NullPointerException.
        m_xqlWarning = warn;
    }

    /**
     * Returns the next <code>BusinessObjectWarning</code> in the list.
     * Used in a loop, this can be used to access all warnings in the
     * warning list.
     *
     * @return the next <code>BusinessObjectWarning</code>
     */
    public BusinessObjectWarning getNextWarning() {
        // Each call wraps the next link anew, so repeated calls return distinct wrappers around
        // the same XQLWarning. A null return ends the chain.
        XQLWarning nextWarn = m_xqlWarning.getNextWarning();
        if (nextWarn != null) {
            return new BusinessObjectWarning(nextWarn);
        } else {
            return null;
        }
    }

    /**
     * Returns the error code of this exception; i.e. either <code>tlapi</code>
     * or <code>boa</code> followed by an internal error code.  A value of
     * tlapi means that the XQuery could not be executed.  Such errors include
     * XQuery errors that occur in parsing or evaluation.  A value of boa
     * means that an error occurred outside the context of XQuery parsing or
     * evaluation.
     *
     * @return the error code
     */
    public final String getErrorCode() {
        return m_xqlWarning.getErrorCode();
    }

    /**
     * Returns the nonlocalized text description of this exception.
     *
     * @return the error message
     *
     * @see #getLocalizedMessage
     */
    public final String getMessage() {
        return m_xqlWarning.getMessage();
    }

    /**
     * Returns the text description of this exception, localized per
     * the environment in which the application is running.
     *
     * @return the error message
     *
     * @see #getMessage
     */
    public final String getLocalizedMessage() {
        return m_xqlWarning.getLocalizedMessage();
    }

    /**
     * Prints a stack trace to the standard output stream.  A stack
     * trace consists of an order-dependent list of this exception,
     * its cause, and their cause, and so on, to the root
     * <code>BusinessObjectWarning</code> object.
     */
    public final void printStaceTrace() {
        // This class is not a Throwable; the trace printed is that of the wrapped XQLWarning.
        m_xqlWarning.printStackTrace();
    }

    /**
     * Prints a stack trace to the specified <code>PrintWriter</code> stream.
     * A stack trace consists of an order-dependent list of this exception,
     * its cause, and their cause, and so on, to the root
     * <code>BusinessObjectWarning</code> object.
     *
     * @param out the print writer
     */
    public final void printStackTrace(final PrintWriter out) {
        // Output goes to the writer given; this wrapper adds nothing of its own to the trace.
        m_xqlWarning.printStackTrace(out);
    }

    /**
     * Prints a stack trace to the specified <code>PrintStream</code> stream.
     * A stack trace consists of an order-dependent list of this exception,
     * its cause, and their cause, and so on, to the root
     * <code>BusinessObjectWarning</code> object.
     *
     * @param out the print stream
     */
    public final void printStackTrace(final PrintStream out) {
        m_xqlWarning.printStackTrace(out);
    }

    /**
     * Returns a string representation of this exception.
     *
     * @return the visual representation
     */
    public final java.lang.String toString() {
        // The fixed label comes first, followed by the wrapped warning's own text.
        return "<com.drabenix.tlapi.boa.BusinessObjectException>: "
        + m_xqlWarning.toString();
    }
}
