// Stand-in for the connector's resource exception (outside library): a ResourceException that carries a TL error.
package com.drabenix.connector.jca;

import javax.resource.ResourceException;

import com.drabenix.error.TLMessageEnabled;

public class EISResourceException extends ResourceException implements TLMessageEnabled {
    public EISResourceException(Throwable cause) {
        super(cause.getMessage());
        initCause(cause);
    }

    public EISResourceException(String reason) {
        super(reason);
    }

    public EISResourceException(String reason, String errorCode) {
        super(reason, errorCode);
    }

    /** The innermost TL error in the cause chain, or this exception when there is none. */
    public TLMessageEnabled getTLException() {
        TLMessageEnabled found = this;
        for (Throwable t = getCause(); t != null && t != t.getCause(); t = t.getCause()) {
            if (t instanceof TLMessageEnabled) {
                found = (TLMessageEnabled) t;
            }
        }
        return found;
    }
}
