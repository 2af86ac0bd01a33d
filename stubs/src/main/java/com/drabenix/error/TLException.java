// Stand-in for the product's checked base error (outside library): a message, a cause and message arguments.
package com.drabenix.error;

import java.util.Arrays;

public class TLException extends Exception implements TLMessageEnabled {
    private Object[] m_arguments = new Object[0];

    public TLException() {
        super();
    }

    public TLException(String message) {
        super(message);
    }

    public TLException(Throwable cause) {
        super(cause);
    }

    public TLException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setArguments(Object... arguments) {
        m_arguments = arguments;
    }

    public TLMessageEnabled getTLException() {
        return this;
    }

    public String getMessage() {
        String message = super.getMessage();
        if (message == null && getCause() == null) {
            message = getClass().getSimpleName();
        }
        return m_arguments.length == 0 ? message : message + " " + Arrays.toString(m_arguments);
    }
}
