/*
 * Holds a read-only snapshot of a server session: the user id fixed at construction, plus start,
 * idle and last-activity times that setDataObject fills in from a session data object. Transaction
 * control and termination are forwarded to the DataManager with this session or its id, while
 * update and delete do nothing.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.ISODate;

import java.text.ParseException;

/**
 * Implementation of a TLApi business object: Session.
 */
public final class SessionImpl extends AbstractImpl implements Session {
    // Known property
    private final String m_userId;

    // Properties which are set after a retrieve.
    private long m_idleTime;

    /**
     * Start time in milliseconds since the epoch, taken from the parsed ISO date. It is zero until
     * setDataObject runs.
     */
    private long m_startTime;

    /**
     * Last activity time in epoch milliseconds, also zero until setDataObject runs.
     */
    private long m_lastActivityTime;

    /**
     * Package-private, so it is created inside the impl package with a known user id.
     */
    SessionImpl(String sessionId, DataManager dataManager, String userId) {
        super(sessionId, dataManager);
        this.m_userId = userId;
    }

    /**
     * The argument must be the dataobjects Session type, or the cast throws ClassCastException.
     * Both timestamps are parsed as ISO dates and converted with Calendar.getTimeInMillis. The
     * idle time is a decimal string read with Long.parseLong, so "300" becomes 300.
     */
    public final void setDataObject(Object obj) {
        com.drabenix.tlapi.boa.dataobjects.Session session = (com.drabenix.tlapi.boa.dataobjects.Session) obj;

		ISODate isoStartTime = null;
		ISODate isoIdleActivityTime = null;
		// A ParseException from either date is rethrown as IllegalArgumentException with the
		// original as its cause. A NumberFormatException from the idle time propagates as is. If
		// the start time fails to parse, no field changes.
		try {
			isoStartTime = new ISODate(session.getStartTime());
			isoIdleActivityTime = new ISODate (session.getLastActivityTime());
			this.m_idleTime = Long.parseLong(session.getIdleTime());
			this.m_startTime = isoStartTime.getCalendar().getTimeInMillis();
			this.m_lastActivityTime = isoIdleActivityTime.getCalendar().getTimeInMillis();
		} catch (ParseException e) {
			IllegalArgumentException ill =
				new IllegalArgumentException("Invalid date/time format");
			ill.initCause(e);
			throw ill;
		}
    }

    public final String getUserId() {
        return m_userId;
    }

    // Transaction actions: 0 = begin, 1 = commit, 2 = rollback
    public final void beginTransaction() throws BusinessObjectException {
        // Passes this session so the data manager drives that session's transaction.
        getDataManager().manageTransaction(this, 0);
    }

    public final void commitTransaction() throws BusinessObjectException {
        getDataManager().manageTransaction(this, 1);
    }

    public final void rollbackTransaction() throws BusinessObjectException {
        getDataManager().manageTransaction(this, 2);
    }

    public final void terminateSession() throws BusinessObjectException {
        // Terminates by id through the same killActiveSession call that
        // ServerProxy.terminateSession uses.
        getDataManager().killActiveSession(getId());
    }

    public final long getStartTime() {
        return m_startTime;
    }

    public final long getIdleTime() {
        return m_idleTime;
    }

    public final long getLastActivityTime() {
        return m_lastActivityTime;
    }

    public final void update() throws BusinessObjectException {
        // Can't do this!
    }

    public final void delete() throws BusinessObjectException {
        // Can't do this, can't do this either.
    }
}
