-- View-shaped tables of the server's proxy views, holding two tables of tenant t1 in database db1:
-- t_range (server 4.x: range(to_days(c2)), two tablets led by two servers) and t_hash (server
-- before 4.0: hash(c1) in 4 partitions). Loaded into a database of the test's own.
CREATE TABLE __all_virtual_proxy_schema (
    tenant_name VARCHAR(64), database_name VARCHAR(64), table_name VARCHAR(64), table_id BIGINT,
    table_type INT, partition_id BIGINT, tablet_id BIGINT, svr_ip VARCHAR(46), sql_port BIGINT, role INT,
    part_num BIGINT, replica_num BIGINT, schema_version BIGINT, spare1 INT, replica_type INT);
INSERT INTO __all_virtual_proxy_schema VALUES
    ('t1', 'db1', 't_range', 500001, 3, NULL, 0, '127.0.0.1', 2881, 1, 2, 1, 7, 0, 0),
    ('t1', 'db1', 't_range', 500001, 3, NULL, 200001, '127.0.0.1', 2881, 1, 2, 1, 7, 0, 0),
    ('t1', 'db1', 't_range', 500001, 3, NULL, 200002, '127.0.0.2', 2881, 1, 2, 1, 7, 0, 0),
    ('t1', 'db1', 't_range', 500001, 3, NULL, 200002, '127.0.0.1', 2881, 2, 2, 1, 7, 0, 0),
    ('t1', 'db1', 't_hash', 1100611139453777, 3, 0, NULL, '127.0.0.1', 2881, 1, 4, 1, 9, 0, 0);

CREATE TABLE __all_virtual_proxy_partition_info (
    tenant_name VARCHAR(64), table_id BIGINT, part_level INT, part_num BIGINT, part_type INT,
    part_space INT, part_expr VARCHAR(4096), part_range_type VARCHAR(256), part_interval_bin VARCHAR(64),
    interval_start_bin VARCHAR(64), sub_part_num BIGINT, sub_part_type INT, sub_part_space INT,
    sub_part_range_type VARCHAR(256), def_sub_part_interval_bin VARCHAR(64),
    def_sub_interval_start_bin VARCHAR(64), sub_part_expr VARCHAR(4096), part_key_name VARCHAR(128),
    part_key_type INT, part_key_idx INT, part_key_level INT, part_key_extra VARCHAR(4096), spare1 BIGINT);
INSERT INTO __all_virtual_proxy_partition_info VALUES
    ('t1', 500001, 1, 2, 3, 0, 'to_days(`c2`)', '5', NULL, NULL, 0, 0, 0, '', NULL, NULL, '', 'c2', 17, 1, 1, '', 63),
    ('t1', 1100611139453777, 1, 4, 0, 0, '`c1`', '', NULL, NULL, 0, 0, 0, '', NULL, NULL, '', 'c1', 5, 0, 1, '', 63);

CREATE TABLE __all_virtual_proxy_partition (
    tenant_name VARCHAR(64), table_id BIGINT, part_id BIGINT, tablet_id BIGINT, part_name VARCHAR(64),
    sub_part_num BIGINT, high_bound_val VARCHAR(4096), part_position BIGINT);
INSERT INTO __all_virtual_proxy_partition VALUES
    ('t1', 500001, 0, 200001, 'P0', 0, '737790', 1),
    ('t1', 500001, 1, 200002, 'P1', 0, 'MAXVALUE', 2),
    ('t1', 1100611139453777, 0, NULL, 'p0', 0, '', 0),
    ('t1', 1100611139453777, 1, NULL, 'p1', 0, '', 1),
    ('t1', 1100611139453777, 2, NULL, 'p2', 0, '', 2),
    ('t1', 1100611139453777, 3, NULL, 'p3', 0, '', 3);

CREATE TABLE DBA_OB_LS_LOCATIONS (zone VARCHAR(64), role VARCHAR(16), svr_ip VARCHAR(46), sql_port BIGINT);
INSERT INTO DBA_OB_LS_LOCATIONS VALUES ('z1', 'LEADER', '127.0.0.1', 2881), ('z2', 'LEADER', '127.0.0.2', 2881);
