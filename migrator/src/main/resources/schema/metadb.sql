-- The worker's meta database: jobs, commands, heartbeats, generators, statistics, locks, quotas and
-- the configuration of data sources, logic tables and tables. MySQL syntax (MariaDB works).

-- one row per job. job_status: WAITING, RUNNABLE, DISPATCHED, RUNNING, PAUSED, SUCCESS, FAILED.
-- job_type: MIGRATE, CHECK, DELETE, QUICK_DELETE, ROLLBACK. parameter: JSON
-- {"enableColumnAutoRepair":false,"minPrimaryKey":"..."}. sharding_parameter: JSON map of ${key}s
CREATE TABLE history_job (
    id                VARCHAR(64)   NOT NULL PRIMARY KEY,
    job_type          VARCHAR(16)   NOT NULL,
    job_status        VARCHAR(16)   NOT NULL,
    table_id          BIGINT        NOT NULL,
    logictable_id     BIGINT        NOT NULL,
    source_ds         VARCHAR(128)  NOT NULL,
    target_ds         VARCHAR(128)  NOT NULL,
    source_table_name VARCHAR(256)  NOT NULL,
    target_table_name VARCHAR(256)  NOT NULL,
    print_sql_trace   TINYINT(1)    NOT NULL DEFAULT 0,
    date_start        VARCHAR(16)   NOT NULL,
    date_end          VARCHAR(16)   NOT NULL,
    child_jobs        VARCHAR(1024) NULL,
    task_generator_id VARCHAR(64)   NULL,
    parameter         TEXT          NULL,
    sharding_parameter TEXT         NULL,
    worker_ip         VARCHAR(64)   NULL,
    gmt_start         DATETIME      NULL,
    gmt_finish        DATETIME      NULL,
    error_type        VARCHAR(64)   NULL,
    error_msg         VARCHAR(1000) NULL
);

-- one row per running worker, kept alive by its heartbeat
CREATE TABLE history_worker (
    worker_ip      VARCHAR(64) NOT NULL PRIMARY KEY,
    worker_version VARCHAR(64) NULL,
    job_limit      INT         NOT NULL,
    worker_group   VARCHAR(32) NOT NULL,
    job_count      INT         NOT NULL,
    status         VARCHAR(16) NOT NULL,
    gmt_alive      DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- command_type: START_JOB, STOP_JOB, RESTART_JOB. command_param: JSON {"jobId":"..."}.
-- command_status: PENDING, DONE
CREATE TABLE history_worker_command (
    id             VARCHAR(64) NOT NULL PRIMARY KEY,
    worker_ip      VARCHAR(64) NOT NULL,
    command_type   VARCHAR(16) NOT NULL,
    command_param  TEXT        NOT NULL,
    command_status VARCHAR(16) NOT NULL DEFAULT 'PENDING'
);

-- the task generator of a job and how far it has cut the table
CREATE TABLE history_task_generator (
    id                            VARCHAR(64)  NOT NULL PRIMARY KEY,
    generator_type                VARCHAR(16)  NOT NULL,
    generator_status              VARCHAR(32)  NOT NULL,
    task_count                    INT          NOT NULL,
    generator_savepoint           TEXT         NULL,
    generator_partition_savepoint VARCHAR(256) NULL
);

CREATE TABLE history_job_statistic (
    job_id                VARCHAR(64)  NOT NULL PRIMARY KEY,
    data_size             BIGINT       NOT NULL,
    row_count             BIGINT       NOT NULL,
    data_size_ps          BIGINT       NOT NULL,
    row_count_ps          BIGINT       NOT NULL,
    avg_put_wait_time_us  BIGINT       NOT NULL,
    avg_take_wait_time_us BIGINT       NOT NULL,
    unmatched_row_count   BIGINT       NOT NULL,
    read_row_count        BIGINT       NOT NULL,
    read_row_count_ps     BIGINT       NOT NULL,
    total_row_count       BIGINT       NOT NULL,
    cpu_limit             VARCHAR(512) NULL,
    mem_limit             VARCHAR(512) NULL
);

CREATE TABLE history_lock (
    lock_name  VARCHAR(64) NOT NULL PRIMARY KEY,
    lock_by    VARCHAR(64) NOT NULL,
    lock_until DATETIME    NOT NULL
);

-- size limits in KB/s, shared by the jobs counted in the used quotas. A tenant with is_limit 0
-- is not limited. A data source's tenant is the middle part of its user name
-- (cluster:tenant:user or user@tenant#cluster), '' for a plain user name.
CREATE TABLE history_tenant (
    tenant_name      VARCHAR(128) NOT NULL PRIMARY KEY,
    cluster_name     VARCHAR(128) NULL,
    read_used_quota  BIGINT       NOT NULL DEFAULT 0,
    write_used_quota BIGINT       NOT NULL DEFAULT 0,
    read_size_limit  BIGINT       NOT NULL DEFAULT 0,
    write_size_limit BIGINT       NOT NULL DEFAULT 0,
    is_limit         TINYINT(1)   NOT NULL DEFAULT 0
);

-- a limit of 0 pauses the jobs reading or writing the cluster
CREATE TABLE migration_clusters (
    cluster_id       BIGINT       NOT NULL PRIMARY KEY,
    cluster_name     VARCHAR(128) NOT NULL,
    read_used_quota  BIGINT       NOT NULL DEFAULT 0,
    write_used_quota BIGINT       NOT NULL DEFAULT 0,
    read_size_limit  BIGINT       NOT NULL,
    write_size_limit BIGINT       NOT NULL
);

-- dbtype: mysql, oracle, oceanbaseV10, oceanbase_oracle_mode. config: JSON (ip, port,
-- databaseName, fullUserName, password, connectionProperties, connectionCount, ...).
-- rate_limit: connections handed out per second by the target database's adapters, -1 for no limit,
-- 0 pauses
CREATE TABLE migration_datasources (
    dbname     VARCHAR(128) NOT NULL PRIMARY KEY,
    cluster_id BIGINT       NOT NULL,
    dbtype     VARCHAR(32)  NOT NULL,
    config     TEXT         NOT NULL,
    rate_limit INT          NOT NULL DEFAULT -1
);

-- how the tables of a logic table are migrated. check_mode: SCAN, MULTIPLE_GET. dirty_row_action:
-- RAISE_ERROR, SKIP, CHEAT_AS_NORMAL, REMIGRATE. migration_insert_action: INSERT_NORMAL,
-- INSERT_IGNORE, INSERT_DUPLICATE_UPDATE. force_primary_choice: USE_SOURCE_PRIMARY,
-- USE_TARGET_PRIMARY or NULL. table_config: JSON of sub and join tables
CREATE TABLE migration_logictables (
    logictable_id                BIGINT       NOT NULL PRIMARY KEY,
    migrate_rule                 TEXT         NULL,
    table_config                 TEXT         NULL,
    check_mode                   VARCHAR(16)  NOT NULL DEFAULT 'SCAN',
    enable_imprecise_save_point  VARCHAR(8)   NOT NULL DEFAULT 'false',
    max_allowed_dirty_row_count  BIGINT       NOT NULL DEFAULT 0,
    allowed_dirty_columns        TEXT         NULL,
    dirty_row_action             VARCHAR(32)  NOT NULL DEFAULT 'RAISE_ERROR',
    migration_insert_action      VARCHAR(32)  NOT NULL DEFAULT 'INSERT_NORMAL',
    migrate_date_column          VARCHAR(128) NULL,
    migrate_date_format          VARCHAR(64)  NULL,
    read_batch_size              INT          NOT NULL DEFAULT 200,
    write_batch_size             INT          NOT NULL DEFAULT 100,
    sub_task_batch_size          INT          NOT NULL DEFAULT 1000000,
    generator_batch_size         INT          NOT NULL DEFAULT 100000,
    job_schedule_interval_minute INT          NOT NULL DEFAULT 1440,
    force_primary_choice         VARCHAR(32)  NULL,
    enable_column_auto_repair    TINYINT(1)   NOT NULL DEFAULT 0
);

-- row limits in rows per second (0 pauses), the dates migrated and deleted up to, and sizes
CREATE TABLE migration_tables (
    table_id              BIGINT      NOT NULL PRIMARY KEY,
    read_row_count_limit  INT         NOT NULL,
    write_row_count_limit INT         NOT NULL,
    date_migrated         VARCHAR(16) NULL,
    date_deleted          VARCHAR(16) NULL,
    gmt_modify            DATETIME    NULL,
    total_row_count       BIGINT      NULL,
    data_size             BIGINT      NULL,
    required_size         BIGINT      NULL
);
