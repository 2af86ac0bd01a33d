// Stand-in for the product's configuration parse error (outside library).
package com.drabenix.util.config;

import com.drabenix.error.TLException;

public class ConfigurationParserException extends TLException {
    public ConfigurationParserException(Throwable cause) {
        super(cause);
    }
}
