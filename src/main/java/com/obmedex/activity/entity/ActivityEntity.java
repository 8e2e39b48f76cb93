/*
 * Immutable record of one logged activity; the convenience constructors fill in a random UUID and
 * the current local time, so each call gets a new id.
 */
package com.obmedex.activity.entity;

import java.time.LocalDateTime;
import java.util.UUID;

public record ActivityEntity(UUID uuid, Object initiator, ActivityIdentity identity, String type, Object data,
                             String comment, LocalDateTime createdAt) {

    /**
     * The comment is left null here.
     */
    public ActivityEntity(ActivityIdentity identity, Object initiator, String type, Object data) {
        this(UUID.randomUUID(), initiator, identity, type, data, null, LocalDateTime.now());
    }

    public ActivityEntity(ActivityIdentity identity, Object initiator, String type, Object data, String comment) {
        this(UUID.randomUUID(), initiator, identity, type, data, comment, LocalDateTime.now());
    }

    /**
     * Takes identity before initiator, the reverse of the canonical order, and only reorders the
     * arguments when it delegates.
     */
    public ActivityEntity(UUID uuid, ActivityIdentity identity, Object initiator, String type, Object data,
                          String comment, LocalDateTime createdAt) {
        this(uuid, initiator, identity, type, data, comment, createdAt);
    }

}
