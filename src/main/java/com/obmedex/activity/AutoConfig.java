/*
 * Registers the activity-logging beans and scans this package. JDBC storage and the default data
 * mapper are each replaced by any bean of the same type that the application defines. The aspect
 * is always registered and is wired with whichever storage and mapper end up in the context.
 */
package com.obmedex.activity;

import com.obmedex.activity.data.ActivityDataMapper;
import com.obmedex.activity.storage.ActivityStorage;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@ComponentScan("com.obmedex.activity")
public class AutoConfig {

    /**
     * The JDBC storage is created only when DataSource is on the classpath. An application without
     * it must supply its own ActivityStorage, because the aspect requires one.
     */
    @Bean
    @ConditionalOnClass(DataSource.class)
    @ConditionalOnMissingBean
    public ActivityStorage storage(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper) {
        return new JdbcActivityStorage(jdbcTemplate, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public ActivityDataMapper dataMapper(ObjectMapper objectMapper) {
        return new SimpleActivityDataMapper(objectMapper);
    }

    @Bean
    ActivityLogAspect activityLogAspect(ActivityStorage activityStorage, ActivityDataMapper activityDataMapper) {
        return new ActivityLogAspect(activityStorage, activityDataMapper);
    }
}
