/*
 * Wraps a connector ResourceWarning as an XQLWarning, copying its message, error code and linked
 * warning, so a warning chain can be walked one XQLWarning at a time.
 */
package com.drabenix.tlapi.xql;

import javax.resource.cci.ResourceWarning;

public class XQLWarning extends ResourceWarning {

    public XQLWarning( String reason ) {
        super( reason);
    }


    public XQLWarning( String reason, String errorCode ) {
        super( reason, errorCode);
    }


    public XQLWarning( ResourceWarning resourceWarning ) {
        super( resourceWarning.getMessage(), resourceWarning.getErrorCode());
        setLinkedWarning( resourceWarning.getLinkedWarning());
    }


    public XQLWarning getNextWarning() {
        XQLWarning xqlWarning = null;
        ResourceWarning warning = getLinkedWarning();
        if( warning != null ) {
            // A new wrapper is built on each call, so repeated calls return distinct objects.
            xqlWarning = new XQLWarning( getLinkedWarning());
        }
        return xqlWarning;
    }


}
