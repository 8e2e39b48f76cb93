/*
 * Builds the entity handed to storage. The initiator comes from the current Spring Security
 * principal, and both principal and data are converted to Jackson trees. A class marked
 * ActivityLogMap is reduced to its listed fields, a UserDetails principal to its username, and
 * anything else is serialized whole. getAuthentication, initiator and data are protected, so
 * subclasses can change how each part is obtained.
 */
package com.obmedex.activity;

import com.obmedex.activity.data.ActivityDataMapper;
import com.obmedex.activity.data.ActivityLogMap;
import com.obmedex.activity.entity.ActivityEntity;
import com.obmedex.activity.entity.ActivityIdentity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public class SimpleActivityDataMapper implements ActivityDataMapper {

    private final ObjectMapper mapper;

    public SimpleActivityDataMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public ActivityEntity map(ActivityIdentity identity, String type, Object data, String comment) {
        // An authentication must be present in the security context, because its principal is read
        // directly.
        return new ActivityEntity(identity, initiator(getAuthentication().getPrincipal()), type, data(data), comment);
    }

    protected Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * The ActivityLogMap check comes first, so an annotated UserDetails class yields its listed
     * fields rather than its username.
     */
    protected Object initiator(Object o) {
        List<String> fields = getExpectedFields(o);
        if (fields != null) {
            return mapper.valueToTree(getExpectedFieldData(o, fields));
        } else if (o instanceof UserDetails) {
            return mapper.valueToTree(Map.of("username", ((UserDetails) o).getUsername()));
        } else {
            return mapper.valueToTree(o);
        }
    }

    protected Object data(Object o) {
        List<String> fields = getExpectedFields(o);
        if (fields != null) {
            return mapper.valueToTree(getExpectedFieldData(o, fields));
        } else {
            return mapper.valueToTree(o);
        }
    }

    /**
     * Null means the class has no annotation. An annotation with no names gives an empty list,
     * which produces an empty JSON object.
     */
    private List<String> getExpectedFields(Object o) {
        ActivityLogMap annotation = o.getClass().getAnnotation(ActivityLogMap.class);
        if (annotation == null) {
            return null;
        }
        return Arrays.asList(annotation.value());
    }

    /**
     * Only fields declared on the runtime class itself are read, not inherited ones, and listed
     * names with no matching field are skipped. For example, the list {"id","name"} on a class
     * with id=5, name="x" and secret gives {"id":5,"name":"x"}.
     */
    private Object getExpectedFieldData(Object o, List<String> fields) {
        try {
            Map<String, Object> results = new HashMap<>();
            for (Field field : o.getClass().getDeclaredFields()) {
                if (fields.contains(field.getName())) {
                    // Access is forced for private fields, so they can be read reflectively.
                    if (!field.canAccess(o)) field.setAccessible(true);
                    results.put(field.getName(), field.get(o));
                }
            }
            return results;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
