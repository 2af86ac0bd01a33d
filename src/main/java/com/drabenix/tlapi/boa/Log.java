package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.Calendar;

import org.xml.sax.ContentHandler;

/**
 * Log is one of the server's logs (the audit log or the trace log): its entries of a
 * day can be read, and the log can be cleared.
 *
 * @see BusinessObject
 */
public interface Log extends BusinessObject {
    /**
     * @return the entries written on the given day
     */
    public InputStream getLog(Calendar date) throws BusinessObjectException;
    public void getLog(Calendar date, OutputSequence output) throws BusinessObjectException;
    public void getLog(Calendar date, ContentHandler handler) throws BusinessObjectException;
    public void clear() throws BusinessObjectException;
    /**
     * @return the Configurations of the appenders this log writes to
     */
    public TypedArrayList getAppenderConfigurations();
}
