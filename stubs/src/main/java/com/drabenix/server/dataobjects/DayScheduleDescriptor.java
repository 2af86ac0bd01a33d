// Stand-in for the Castor descriptor of the DaySchedule data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link DaySchedule}: introspection, matching elements in any namespace.
 */
public class DayScheduleDescriptor extends DataObjectDescriptor {
    public DayScheduleDescriptor() {
        super(DaySchedule.class, null, null);
    }
}
