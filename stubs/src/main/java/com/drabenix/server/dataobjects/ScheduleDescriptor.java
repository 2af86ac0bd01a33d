// Stand-in for the Castor descriptor of the Schedule data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link Schedule}: introspection, matching elements in any namespace.
 */
public class ScheduleDescriptor extends DataObjectDescriptor {
    public ScheduleDescriptor() {
        super(Schedule.class, null, null);
    }
}
