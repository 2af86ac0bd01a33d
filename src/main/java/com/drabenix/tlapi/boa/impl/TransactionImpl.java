/*
 * Holds a read-only snapshot of a server transaction, copied field by field from a
 * TransactionDescriptor in setDataObject. The only action, abort, hands this object to the
 * DataManager, while update and delete do nothing.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.dataobjects.TransactionDescriptor;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Implementation of a TLApi business object: Transaction.
 */
public final class TransactionImpl extends AbstractImpl implements Transaction {

    private String m_userId;              // Set after retrieve

    private String m_status;              // Set after retrieve

    private String m_startTime;           // Set after retrieve

    /**
     * The duration is kept as a number, while the start time stays the raw string from the
     * descriptor; nothing is parsed here.
     */
    private long m_duration;             // Set after retrieve

    private String m_sessionId;           // Set after retrieve

    TransactionImpl(String id, DataManager dataManager) {
        super(id, dataManager);
    }

    /**
     * The argument must be a TransactionDescriptor, or the cast fails. Values are copied without
     * checks, so nulls in the descriptor become nulls here. Before this runs, the string fields
     * are null and the duration is zero.
     */
    public final void setDataObject(Object obj) {
        TransactionDescriptor transaction = (TransactionDescriptor) obj;

        m_userId = transaction.getUser();
        m_status = transaction.getStatus();
        m_startTime = transaction.getStartTime();
        m_duration = transaction.getDuration();
        m_sessionId = transaction.getSessionId();
    }

    public final long getDuration() {
        return m_duration;
    }

    public final String getSessionId() {
        return m_sessionId;
    }

    public final String getStartTime() {
        return m_startTime;
    }

    public final String getStatus() {
        return m_status;
    }

    public final String getUserId() {
        return m_userId;
    }

    public final void abort() throws BusinessObjectException {
        // Passes the whole object, not just its id, to the data manager.
        getDataManager().terminateTransaction(this);
    }

    public final void update() throws BusinessObjectException {
        // Can't do this.
    }

    public final void delete() throws BusinessObjectException {
        // Can't do this either.
    }
}
