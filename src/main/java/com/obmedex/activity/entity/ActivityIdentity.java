/*
 * Identifies what an activity belongs to by id and type; the class-based constructor uses
 * Class.getName() as the type.
 */
package com.obmedex.activity.entity;

public record ActivityIdentity(String id, String type) {

    public ActivityIdentity(String id, Class<?> tClass) {
        this(id, tClass.getName());
    }
}
