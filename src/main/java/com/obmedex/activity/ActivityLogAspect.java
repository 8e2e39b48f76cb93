/*
 * After a method annotated with ActivityLog returns normally, evaluates the annotation's SpEL
 * expressions against that call and saves one activity record. createContext runs first and
 * exposes each parameter as a variable named after it, plus the return value as returnObject on
 * the root. The entity, data and comment expressions are then read from that context, and the
 * identity is built from the entity result. The mapper turns these pieces into an entity, and
 * storage persists it.
 */
package com.obmedex.activity;

import com.obmedex.activity.data.ActivityDataMapper;
import com.obmedex.activity.data.ActivityLog;
import com.obmedex.activity.data.ActivityLogIdentity;
import com.obmedex.activity.entity.ActivityIdentity;
import com.obmedex.activity.storage.ActivityStorage;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

@Aspect
public class ActivityLogAspect {

    private final ExpressionParser expressionParser = new SpelExpressionParser();
    private final ActivityStorage activityStorage;
    private final ActivityDataMapper activityDataMapper;

    public ActivityLogAspect(ActivityStorage activityStorage, ActivityDataMapper activityDataMapper) {
        this.activityStorage = activityStorage;
        this.activityDataMapper = activityDataMapper;
    }

    /**
     * Fires only when the method returns without throwing, so failed calls are never logged;
     * retVal is null for void methods.
     */
    @AfterReturning(pointcut = "@annotation(com.obmedex.activity.data.ActivityLog)", returning = "retVal")
    public void logAllMethodCallsAdvice(JoinPoint point, Object retVal) {
        EvaluationContext context = createContext(point, retVal);

        MethodSignature signature = (MethodSignature) point.getSignature();
        ActivityLog annotation = signature.getMethod().getAnnotation(ActivityLog.class);

        ActivityIdentity identity = identity(annotation.entity(), context);

        Object data = getValue(annotation.data(), context);
        // When no type is given, the method name is used instead, so an unnamed annotation on
        // approveOrder records the type "approveOrder".
        String type = !annotation.type().isEmpty() ? annotation.type() : signature.getMethod().getName();
        // The comment is optional and may evaluate to null, unlike entity and data, which go
        // through getValue.
        String comment = annotation.comment().isEmpty() ? null : expressionParser.parseExpression(annotation.comment()).getValue(context, String.class);

        activityStorage.save(activityDataMapper.map(identity, type, data, comment));
    }

    /**
     * Any expression that yields null is rejected with IllegalStateException, so logging stops
     * before anything reaches storage.
     */
    private Object getValue(String expression, EvaluationContext context) {
        Object value = expressionParser.parseExpression(expression).getValue(context);
        if (value == null) throw new IllegalStateException(expression + " is null");
        return value;
    }

    private ActivityIdentity identity(String expression, EvaluationContext context) {
        Object o = getValue(expression, context);

        List<String> ids = new ArrayList<>();
        Class<?> type;
        // An ActivityLogIdentity class lists its identifying properties. Each property is read by
        // evaluating "expression.property" against the same context, which evaluates the base
        // expression again. For example, "#order" with properties customerId=7 and number="A1"
        // gives the id "7 A1".
        if (o.getClass().isAnnotationPresent(ActivityLogIdentity.class)) {
            ActivityLogIdentity annotation = o.getClass().getAnnotation(ActivityLogIdentity.class);
            type = annotation.type();

            for (String s : annotation.value()) {
                String id = expressionParser.parseExpression(expression + "." + s).getValue(context, String.class);
                if (id == null)
                    throw new IllegalStateException(expression + "." + s + " is empty");

                ids.add(id);
            }
        } else {
            // Without the annotation, the id is the object's toString and the type is its runtime
            // class.
            ids.add(o.toString());
            type = o.getClass();
        }

        // An annotation type of Object.class means the type was not set, so the runtime class name
        // is stored instead.
        return new ActivityIdentity(String.join(" ", ids), type.equals(Object.class) ? o.getClass().getName() : type.getName());
    }

    private EvaluationContext createContext(JoinPoint point, Object retVal) {
        MethodSignature signature = (MethodSignature) point.getSignature();
        String[] paramNames = signature.getParameterNames();
        Object[] args = point.getArgs();

        // The context allows read-only property access. The root is set only for a non-null return
        // value, so expressions that use returnObject on void or null-returning methods have
        // nothing to read.
        SimpleEvaluationContext.Builder builder = SimpleEvaluationContext.forReadOnlyDataBinding();
        if (retVal != null) {
            builder.withRootObject(new RetVal(retVal));
        }
        SimpleEvaluationContext context = builder.build();

        for (int i = 0; i < paramNames.length; i++) {
            context.setVariable(paramNames[i], args[i]);
        }

        return context;
    }

    // Root object exposing the method's return value to expressions as "returnObject"
    private static class RetVal {
        public Object returnObject;

        public RetVal(Object returnObject) {
            this.returnObject = returnObject;
        }
    }
}
