package com.obmedex.activity.data;

import com.obmedex.activity.entity.ActivityEntity;
import com.obmedex.activity.entity.ActivityIdentity;

public interface ActivityDataMapper {

    /**
     * Builds an activity entry for a logged value, tied to its container identity.
     */
    ActivityEntity map(ActivityIdentity container, String initiator, Object value, String type);

}
