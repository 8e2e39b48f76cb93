/*
 * Persists and reads activity records in one relational table through JdbcTemplate. save flattens
 * an entity into a column-name map and inserts it. Both findAll variants filter on entity_id and
 * entity_type, newest first, and rebuild rows through the row mapper, which parses the initiator
 * and data columns as JSON trees. The table name and row mapper are read on every call, so the
 * setters must be used before the storage is shared.
 */
package com.obmedex.activity;

import com.obmedex.activity.entity.ActivityEntity;
import com.obmedex.activity.entity.ActivityIdentity;
import com.obmedex.activity.storage.ActivityStorage;
import com.obmedex.activity.storage.DefaultPage;
import com.obmedex.activity.storage.Page;
import com.obmedex.activity.storage.Pageable;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class JdbcActivityStorage implements ActivityStorage {

    private final JdbcTemplate jdbcTemplate;

    private final ObjectMapper mapper;

    /**
     * This name is placed directly into every SQL statement and insert, so it has to match an
     * existing table.
     */
    private String tableName = "activity";

    /**
     * The default mapper is an inner class, so it uses this instance's ObjectMapper.
     */
    private RowMapper<ActivityEntity> rowMapper = new ResultSetRowMapper();

    public JdbcActivityStorage(JdbcTemplate jdbcTemplate, ObjectMapper mapper) {
        this.jdbcTemplate = jdbcTemplate;
        this.mapper = mapper;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setRowMapper(RowMapper<ActivityEntity> rowMapper) {
        this.rowMapper = rowMapper;
    }

    @Override
    public List<ActivityEntity> findAll(ActivityIdentity identity) {
        // The argument order matches the placeholders, id then type.
        Object[] args = {identity.id(), identity.type()};
        return jdbcTemplate.query("SELECT * FROM " + tableName + " WHERE entity_id = ? AND entity_type = ? ORDER BY created_at DESC", rowMapper, args);
    }

    @Override
    public Page<ActivityEntity> findAll(ActivityIdentity identity, Pageable pageable) {
        // The page size binds to LIMIT and the offset to OFFSET. For example, a size of 20 with an
        // offset of 40 returns the 41st to 60th newest rows.
        Object[] args = {identity.id(), identity.type(), pageable.getPageSize(), pageable.getOffset()};
        List<ActivityEntity> items = jdbcTemplate.query("SELECT * FROM " + tableName + " WHERE entity_id = ? AND entity_type = ? ORDER BY created_at DESC LIMIT ? OFFSET ?", rowMapper, args);

        // The total uses the same filters without paging, so the page can report how many records
        // exist overall; a null result counts as 0.
        Long count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + tableName + " WHERE entity_id = ? AND entity_type = ?", Long.class, identity.id(), identity.type());

        return new DefaultPage<>(items, pageable, count != null ? count : 0);
    }

    @Override
    public void save(ActivityEntity entity) {
        // Map keys are matched against the table's columns. A new SimpleJdbcInsert is built for
        // each save, so nothing prepared is reused between calls.
        new SimpleJdbcInsert(jdbcTemplate)
                .withTableName(tableName)
                .execute(convertToMap(entity));
    }

    private Map<String, Object> convertToMap(ActivityEntity entity) {
        Map<String, Object> data = new HashMap<>();
        data.put("uuid", entity.uuid());
        data.put("initiator", entity.initiator());

        data.put("entity_id", entity.identity().id());
        data.put("entity_type", entity.identity().type());

        data.put("type", entity.type());
        // The read side parses initiator and data with readTree, so these columns must come back
        // as JSON text.
        data.put("data", entity.data());
        data.put("comment", entity.comment());
        data.put("created_at", entity.createdAt());

        return data;
    }

    private class ResultSetRowMapper implements RowMapper<ActivityEntity> {

        @Override
        public ActivityEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
            UUID uuid = rs.getObject("uuid", UUID.class);
            String entityId = rs.getString("entity_id");
            String entityType = rs.getString("entity_type");
            ActivityIdentity identity = new ActivityIdentity(entityId, entityType);

            Object initiator = readJsonTree(rs.getString("initiator"));
            String type = rs.getString("type");
            Object data = readJsonTree(rs.getString("data"));
            String comment = rs.getString("comment");
            LocalDateTime createdAt = rs.getObject("created_at", LocalDateTime.class);

            return new ActivityEntity(uuid, identity, initiator, type, data, comment, createdAt);
        }

        /**
         * Checked JSON parse errors are wrapped in RuntimeException because mapRow may only throw
         * SQLException.
         */
        private JsonNode readJsonTree(String json) {
            try {
                return mapper.readTree(json);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
