/*
 * Storage contract for activity entries: save one entry, or fetch the entries for an identity
 * either as a full list or as one page.
 */
package com.obmedex.activity.storage;

import com.obmedex.activity.entity.ActivityEntity;
import com.obmedex.activity.entity.ActivityIdentity;

import java.util.List;

public interface ActivityStorage {

    void save(ActivityEntity entity);

    List<ActivityEntity> findAll(ActivityIdentity identity);

    Page<ActivityEntity> findAll(ActivityIdentity identity, Pageable pageable);
}
