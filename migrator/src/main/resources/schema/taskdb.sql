-- The worker's task database: the key ranges a job's table is cut into, and how far each is done.
-- task_status: NEW, RUNNING, PRODUCER_FINISHED, CONSUMER_FINISHED, FAILED, SUCCESS. The keys are
-- PrimaryKey text such as [NUMBER@"1" , STRING@"a"] ("(...)" when the bound itself is excluded).
CREATE TABLE task (
    job_id         VARCHAR(64)  NOT NULL,
    task_index     BIGINT       NOT NULL,
    task_status    VARCHAR(32)  NOT NULL,
    pk_min         TEXT         NULL,
    pk_max         TEXT         NULL,
    pk_cursor      TEXT         NULL,
    partition_name VARCHAR(128) NULL,
    PRIMARY KEY (job_id, task_index)
);
