// Stand-in for the server's backup week data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * The backup type of each day of the week.
 */
public class Schedule {
    private DaySchedule _monday;
    private DaySchedule _tuesday;
    private DaySchedule _wednesday;
    private DaySchedule _thursday;
    private DaySchedule _friday;
    private DaySchedule _saturday;
    private DaySchedule _sunday;

    public DaySchedule getMonday() {
        return _monday;
    }

    public void setMonday(DaySchedule value) {
        _monday = value;
    }

    public DaySchedule getTuesday() {
        return _tuesday;
    }

    public void setTuesday(DaySchedule value) {
        _tuesday = value;
    }

    public DaySchedule getWednesday() {
        return _wednesday;
    }

    public void setWednesday(DaySchedule value) {
        _wednesday = value;
    }

    public DaySchedule getThursday() {
        return _thursday;
    }

    public void setThursday(DaySchedule value) {
        _thursday = value;
    }

    public DaySchedule getFriday() {
        return _friday;
    }

    public void setFriday(DaySchedule value) {
        _friday = value;
    }

    public DaySchedule getSaturday() {
        return _saturday;
    }

    public void setSaturday(DaySchedule value) {
        _saturday = value;
    }

    public DaySchedule getSunday() {
        return _sunday;
    }

    public void setSunday(DaySchedule value) {
        _sunday = value;
    }
}
