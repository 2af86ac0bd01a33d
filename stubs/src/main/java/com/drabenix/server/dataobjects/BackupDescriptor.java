// Stand-in for the server's backup schedule data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import org.exolab.castor.types.Time;

/**
 * The backup schedule: &lt;backup-descriptor&gt; with name, description, active, path-alias,
 * start-time (hh:mm:ss) and schedule (one backup type per day).
 */
public class BackupDescriptor {
    private String _name;
    private String _description;
    private boolean _active;
    private String _pathAlias;
    private Time _startTime;
    private Schedule _schedule;

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }

    public boolean getActive() {
        return _active;
    }

    public void setActive(boolean value) {
        _active = value;
    }

    public String getPathAlias() {
        return _pathAlias;
    }

    public void setPathAlias(String value) {
        _pathAlias = value;
    }

    public Time getStartTime() {
        return _startTime;
    }

    public void setStartTime(Time value) {
        _startTime = value;
    }

    public Schedule getSchedule() {
        return _schedule;
    }

    public void setSchedule(Schedule value) {
        _schedule = value;
    }
}
