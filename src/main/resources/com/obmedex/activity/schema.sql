-- The table JdbcActivityStorage writes by default; its columns are those of convertToMap.
CREATE TABLE IF NOT EXISTS activity (
    uuid        uuid PRIMARY KEY,
    initiator   jsonb,
    entity_id   text,
    entity_type text,
    type        text,
    data        jsonb,
    comment     text,
    created_at  timestamp
);
