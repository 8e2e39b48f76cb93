package com.obmedex.activity.data;

import com.obmedex.activity.entity.ActivityEntity;
import com.obmedex.activity.entity.ActivityIdentity;

public interface ActivityDataMapper {

    /**
     * Builds an activity entry of the given type for the logged data and optional comment, tied to
     * the entity's identity.
     */
    ActivityEntity map(ActivityIdentity identity, String type, Object data, String comment);

}
