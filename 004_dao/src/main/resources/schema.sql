-- admin group: users, roles, user groups, privileges, operate log, dict types and dicts

-- users are keyed by their login name (username)
CREATE TABLE IF NOT EXISTS tbl_user (
    username VARCHAR(64) NOT NULL,
    password VARCHAR(255),
    name VARCHAR(255),
    telephone VARCHAR(255),
    email VARCHAR(255),
    company VARCHAR(255),
    alternate_contact VARCHAR(255),
    alternate_contact_tel VARCHAR(255),
    auto_approve TINYINT(1),
    auth_type VARCHAR(255),
    enabled TINYINT(1),
    create_datetime DATETIME,
    user_role_id VARCHAR(64),
    user_group_id VARCHAR(64),
    PRIMARY KEY (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- roles are keyed by their code (tbl_user.user_role_id holds it)
CREATE TABLE IF NOT EXISTS tbl_user_role (
    code VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    `level` INT,
    data_scope VARCHAR(255),
    description TEXT,
    PRIMARY KEY (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbl_user_group (
    id VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    description TEXT,
    area_id VARCHAR(64),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- database privileges offered to service users, keyed by code
CREATE TABLE IF NOT EXISTS tbl_privilege (
    code VARCHAR(64) NOT NULL,
    description VARCHAR(255),
    enabled TINYINT(1),
    PRIMARY KEY (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbl_operate_log (
    id VARCHAR(64) NOT NULL,
    model_name VARCHAR(255),
    action VARCHAR(255),
    obj_id VARCHAR(255),
    obj_name VARCHAR(255),
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_operate_log_time (create_date_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tbl_dict_type (
    code VARCHAR(128) NOT NULL,
    name VARCHAR(255),
    PRIMARY KEY (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- dicts are keyed by (dict_type_code, code)
CREATE TABLE IF NOT EXISTS tbl_dict (
    dict_type_code VARCHAR(128) NOT NULL,
    code VARCHAR(128) NOT NULL,
    name VARCHAR(255),
    `sequence` INT,
    PRIMARY KEY (dict_type_code, code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- infra group: sites, areas, clusters, networkings, ports, backup storages

-- a site and the Consul through which its mgm (prefix MG) and Horus server (prefix HS) are found
CREATE TABLE IF NOT EXISTS tbl_site (
    id VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    region_code VARCHAR(255),
    consul_ips VARCHAR(1024),
    consul_port INT,
    consul_token TEXT,
    mgm_ca TEXT,
    horus_server_ca TEXT,
    mgm_prefix VARCHAR(255),
    horus_server_prefix VARCHAR(255),
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_site_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- an area of a site, with the backup storage its hosts mount
CREATE TABLE IF NOT EXISTS tbl_area (
    id VARCHAR(64) NOT NULL,
    enabled TINYINT(1),
    name VARCHAR(255),
    description TEXT,
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    site_id VARCHAR(64),
    backup_storage_id VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_area_site (site_id),
    KEY idx_area_backup_storage (backup_storage_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a cluster of an area; relate_id is the id the site's mgm gave it;
-- definition_sub_serv_names holds the software names joined with commas;
-- its networkings are the rows of tbl_networking whose cluster_id is this id
CREATE TABLE IF NOT EXISTS tbl_cluster (
    id VARCHAR(64) NOT NULL,
    relate_id VARCHAR(255),
    enabled TINYINT(1),
    area_id VARCHAR(64),
    name VARCHAR(255),
    mixed TINYINT(1),
    definition_sub_serv_names TEXT,
    description TEXT,
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_cluster_area (area_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- an IP range of a site; cluster_id is the cluster it is linked to (NULL: unused)
CREATE TABLE IF NOT EXISTS tbl_networking (
    id VARCHAR(64) NOT NULL,
    enabled TINYINT(1),
    site_id VARCHAR(64),
    name VARCHAR(255),
    start_ip VARCHAR(255),
    end_ip VARCHAR(255),
    prefix INT,
    gateway VARCHAR(255),
    vlan_id INT,
    description TEXT,
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    cluster_id VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_networking_site (site_id),
    KEY idx_networking_cluster (cluster_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a port of a site; is_used (PortEntity.used) and sub_serv_id are set when a sub-service takes it
CREATE TABLE IF NOT EXISTS tbl_port (
    id VARCHAR(64) NOT NULL,
    site_id VARCHAR(64),
    port_value INT,
    is_used TINYINT(1),
    enabled TINYINT(1),
    sub_serv_id VARCHAR(64),
    create_user_login_name VARCHAR(255),
    create_date_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_port_sub_serv (sub_serv_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- an NFS backup storage of a site
CREATE TABLE IF NOT EXISTS tbl_backup_storage (
    id VARCHAR(64) NOT NULL,
    enabled TINYINT(1),
    name VARCHAR(255),
    type VARCHAR(255),
    ip VARCHAR(255),
    dir VARCHAR(1024),
    mount_dir VARCHAR(1024),
    mount_opts TEXT,
    description TEXT,
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    site_id VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_backup_storage_site (site_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- hosts group: hosts, SAN storages and their vendors, business systems and sub-systems,
-- sub-service software images

-- a host of a cluster; relate_id is the id the site's mgm gave it when it was put in (input);
-- status is one of the dict host_status: input_no, enable, disable;
-- san_id is the SAN storage it uses (NULL: none; HDD/SSD devices only)
CREATE TABLE IF NOT EXISTS tbl_host (
    id VARCHAR(64) NOT NULL,
    relate_id VARCHAR(255),
    status VARCHAR(255),
    max_container INT,
    description TEXT,
    cluster_id VARCHAR(64),
    name VARCHAR(255),
    ssh_ip VARCHAR(255),
    ssh_user VARCHAR(255),
    ssh_password VARCHAR(255),
    port INT,
    room VARCHAR(255),
    seat VARCHAR(255),
    hdd_dev VARCHAR(1024),
    ssd_dev VARCHAR(1024),
    san_id VARCHAR(64),
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_host_cluster (cluster_id),
    KEY idx_host_relate (relate_id),
    KEY idx_host_san (san_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a SAN storage vendor (brand and driver version); code and version are what the mgm's
-- storage API is sent
CREATE TABLE IF NOT EXISTS tbl_san_vendor (
    id VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    version VARCHAR(255),
    code VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a SAN storage of a site; relate_id is the id the site's mgm gave it
CREATE TABLE IF NOT EXISTS tbl_san (
    id VARCHAR(64) NOT NULL,
    relate_id VARCHAR(255),
    site_id VARCHAR(64),
    name VARCHAR(255),
    san_vendor_id VARCHAR(64),
    description TEXT,
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_san_site (site_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a business system; owner is the username of the user it belongs to (names unique per owner)
CREATE TABLE IF NOT EXISTS tbl_business_system (
    id VARCHAR(64) NOT NULL,
    create_date_time DATETIME,
    owner VARCHAR(255),
    name VARCHAR(255),
    description TEXT,
    PRIMARY KEY (id),
    KEY idx_business_system_owner (owner)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a sub-system of a business system (names unique per business system)
CREATE TABLE IF NOT EXISTS tbl_business_sub_system (
    id VARCHAR(64) NOT NULL,
    create_date_time DATETIME,
    business_system_id VARCHAR(64),
    name VARCHAR(255),
    description TEXT,
    PRIMARY KEY (id),
    KEY idx_business_sub_system_system (business_system_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a software image of a site: a software definition (name, major, minor version) plus patch and
-- build version; relate_id is the id the site's mgm gave it; enabled once the image is made
CREATE TABLE IF NOT EXISTS tbl_sub_serv_software_image (
    id VARCHAR(64) NOT NULL,
    relate_id VARCHAR(255),
    enabled TINYINT(1),
    definition_sub_serv_software_id VARCHAR(64),
    patch_version INT,
    build_version INT,
    site_id VARCHAR(64),
    description TEXT,
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_sub_serv_software_image_site (site_id),
    KEY idx_sub_serv_software_image_software (definition_sub_serv_software_id),
    KEY idx_sub_serv_software_image_relate (relate_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Service definitions (group "definition"): dict-to-mgm code mapping, service and sub-service
-- definitions with their archs, unit scales, softwares and relations, sub-task configs, combos.
-- Keys: a service definition is keyed by its code, a sub-service definition by its name (the code
-- passes names wherever it means a sub-service definition, e.g. listMainAndMinorVersion(name),
-- cluster.definitionSubServNames). So tbl_order.definition_serv_id holds the service code and
-- tbl_sub_order.definition_sub_serv_id holds the sub-service name.

-- DefinitionDao / DefinitionCache: dict code -> code the mgm or switch manager uses
CREATE TABLE IF NOT EXISTS tbl_definition (
    id VARCHAR(64) NOT NULL,
    dict_type_code VARCHAR(255) NOT NULL,
    dict_code VARCHAR(255) NOT NULL,
    code VARCHAR(255) NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_definition_dict (dict_type_code, dict_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefinitionServDao: service types, keyed by code
CREATE TABLE IF NOT EXISTS tbl_definition_serv (
    code VARCHAR(64) NOT NULL,
    name VARCHAR(255) NOT NULL,
    PRIMARY KEY (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefinitionSubServDao: sub-service types, keyed by name, default_* point at an arch / scale id
CREATE TABLE IF NOT EXISTS tbl_definition_sub_serv (
    name VARCHAR(64) NOT NULL,
    definition_serv_code VARCHAR(64) NOT NULL,
    name_des VARCHAR(255),
    default_definition_sub_serv_arch_id VARCHAR(64),
    default_definition_sub_serv_unit_scale_id VARCHAR(64),
    default_data_dir_device_type VARCHAR(255),
    default_data_dir_size BIGINT,
    default_log_dir_device_type VARCHAR(255),
    default_log_dir_size BIGINT,
    port_key VARCHAR(255),
    compose VARCHAR(255),
    priority INT,
    can_backup TINYINT(1),
    type VARCHAR(255),
    PRIMARY KEY (name),
    KEY idx_definition_sub_serv_serv (definition_serv_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefinitionSubServArchDao: architectures, definition_sub_serv_id holds the sub-service name
CREATE TABLE IF NOT EXISTS tbl_definition_sub_serv_arch (
    id VARCHAR(64) NOT NULL,
    definition_sub_serv_id VARCHAR(64) NOT NULL,
    code VARCHAR(255) NOT NULL,
    type VARCHAR(255) NOT NULL,
    name VARCHAR(255),
    unit_num INT,
    `sequence` INT,
    high_availability TINYINT(1),
    consistency TINYINT(1),
    capability TINYINT(1),
    defaults TINYINT(1),
    has_stand_by TINYINT(1),
    PRIMARY KEY (id),
    KEY idx_definition_sub_serv_arch_sub_serv (definition_sub_serv_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefinitionSubServUnitScaleDao: unit scales (mem_size in MB), definition_sub_serv_id holds the
-- sub-service name
CREATE TABLE IF NOT EXISTS tbl_definition_sub_serv_unit_scale (
    id VARCHAR(64) NOT NULL,
    definition_sub_serv_id VARCHAR(64) NOT NULL,
    cpu_num INT,
    mem_size BIGINT,
    name VARCHAR(255),
    `sequence` INT,
    io_weight INT,
    defaults TINYINT(1),
    PRIMARY KEY (id),
    KEY idx_definition_sub_serv_unit_scale_sub_serv (definition_sub_serv_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefinitionSubServSoftwareDao: software major/minor versions of a sub-service
CREATE TABLE IF NOT EXISTS tbl_definition_sub_serv_software (
    id VARCHAR(64) NOT NULL,
    definition_sub_serv_name VARCHAR(64) NOT NULL,
    major_version INT,
    minor_version INT,
    PRIMARY KEY (id),
    KEY idx_definition_sub_serv_software_name (definition_sub_serv_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefinitionSubServRelationDao: link dependencies. One row per "from" sub-service of a service
-- type, to_definition_sub_serv_names is a JSON array of sub-service names (expanded with
-- JSON_TABLE by the mapper into DefinitionSubServRelationEntity.toDefinitionSubServNames)
CREATE TABLE IF NOT EXISTS tbl_definition_sub_serv_relation (
    definition_serv_code VARCHAR(64) NOT NULL,
    from_definition_sub_serv_name VARCHAR(64) NOT NULL,
    to_definition_sub_serv_names TEXT,
    PRIMARY KEY (definition_serv_code, from_definition_sub_serv_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefinitionSubTaskConfigDao / DefinitionSubTaskConfigCache: per (module = sub-task obj type,
-- action = sub-task action type): timeout (ms), mgm task polling period (ms), retries of a failed
-- poll and the pause between them (ms).
CREATE TABLE IF NOT EXISTS tbl_definition_sub_task_config (
    id VARCHAR(64) NOT NULL,
    module VARCHAR(64) NOT NULL,
    action VARCHAR(64) NOT NULL,
    search_frequency BIGINT,
    search_retry_cnt INT,
    search_retry_interval_time INT,
    timeout INT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_definition_sub_task_config (module, action)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ComboDao: combos of a service type (df_serv_code) ...
CREATE TABLE IF NOT EXISTS tbl_combo (
    id VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    description VARCHAR(255),
    df_serv_code VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_combo_df_serv_code (df_serv_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ... and their sub-combos (SubComboEntity, read through ComboDao): one per sub-service, with an
-- arch id and a scale id
CREATE TABLE IF NOT EXISTS tbl_sub_combo (
    id VARCHAR(64) NOT NULL,
    combo_id VARCHAR(64) NOT NULL,
    arch_id VARCHAR(64),
    scale_id VARCHAR(64),
    data_dir_device_type VARCHAR(255),
    data_dir_size BIGINT,
    log_dir_device_type VARCHAR(255),
    log_dir_size BIGINT,
    network_bandwidth INT,
    mixed TINYINT(1),
    high_available TINYINT(1),
    PRIMARY KEY (id),
    KEY idx_sub_combo_combo (combo_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- serv group: orders and sub-orders, services, sub-services and units, tasks and sub-tasks,
-- sub-service configs and backup strategies

-- an order for a service (type create, scale_up or image_update, a change order points at the
-- order it changes through associate_order_id),
-- definition_serv_id holds the service definition's code (DefinitionServEntity is keyed by code),
-- business_sub_system_id is the order's business sub-system (saveRelationshipWithBusinessSubSystem
-- sets it, removeRelationshipWithBusinessSubSystem clears it),
-- status: unapproved, approved, unapprove (refused), executed
CREATE TABLE IF NOT EXISTS tbl_order (
    id VARCHAR(64) NOT NULL,
    serv_name VARCHAR(255),
    `no` INT,
    type VARCHAR(255),
    status VARCHAR(255),
    msg TEXT,
    owner VARCHAR(255),
    sharding TINYINT(1),
    associate_order_id VARCHAR(64),
    definition_serv_id VARCHAR(64),
    area_id VARCHAR(64),
    business_sub_system_id VARCHAR(64),
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_order_serv_name (serv_name),
    KEY idx_order_area (area_id),
    KEY idx_order_associate (associate_order_id),
    KEY idx_order_business_sub_system (business_sub_system_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a sub-order: one per sub-service of the ordered service (order_id is its order),
-- definition_sub_serv_id holds the sub-service definition's name (DefinitionSubServEntity is keyed
-- by name), a change sub-order points at the sub-order it changes through associate_sub_order_id
CREATE TABLE IF NOT EXISTS tbl_sub_order (
    id VARCHAR(64) NOT NULL,
    order_id VARCHAR(64),
    definition_sub_serv_id VARCHAR(64),
    definition_sub_serv_arch_id VARCHAR(64),
    definition_sub_serv_unit_scale_id VARCHAR(64),
    sub_serv_software_image_id VARCHAR(64),
    network_bandwidth INT,
    data_dir_device_type VARCHAR(255),
    data_dir_size BIGINT,
    log_dir_device_type VARCHAR(255),
    log_dir_size BIGINT,
    mixed TINYINT(1),
    high_available TINYINT(1),
    associate_sub_order_id VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_sub_order_order (order_id),
    KEY idx_sub_order_image (sub_serv_software_image_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a service built from an order, order_id is the latest executed order of the service (a change
-- order replaces it when it is executed)
CREATE TABLE IF NOT EXISTS tbl_serv (
    id VARCHAR(64) NOT NULL,
    serv_name VARCHAR(255),
    order_id VARCHAR(64),
    create_success_flg TINYINT(1),
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_serv_order (order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a sub-service of a service (serv_id), relate_id is the id the site's mgm gave it,
-- sub_order_id is the sub-order it was built from (a change sub-order replaces it),
-- port_id is the port of the site it uses
CREATE TABLE IF NOT EXISTS tbl_sub_serv (
    id VARCHAR(64) NOT NULL,
    relate_id VARCHAR(255),
    serv_id VARCHAR(64),
    sub_order_id VARCHAR(64),
    port_id VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_sub_serv_serv (serv_id),
    KEY idx_sub_serv_relate (relate_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a unit (container) of a sub-service, relate_id and relate_name are the mgm's id and name of it
CREATE TABLE IF NOT EXISTS tbl_unit (
    id VARCHAR(64) NOT NULL,
    relate_id VARCHAR(255),
    relate_name VARCHAR(255),
    sub_serv_id VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_unit_sub_serv (sub_serv_id),
    KEY idx_unit_relate_id (relate_id),
    KEY idx_unit_relate_name (relate_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a task on an object: obj_type serv, unit, host or software_image, obj_id the id of that object
-- (tbl_serv, tbl_unit, tbl_host, tbl_sub_serv_software_image), status e.g. create_running,
-- create_success, create_failure, unknown
CREATE TABLE IF NOT EXISTS tbl_task (
    id VARCHAR(64) NOT NULL,
    obj_type VARCHAR(255),
    obj_id VARCHAR(64),
    obj_name VARCHAR(255),
    action_type VARCHAR(255),
    status VARCHAR(255),
    msg TEXT,
    owner VARCHAR(255),
    site_id VARCHAR(64),
    operate_log_id VARCHAR(64),
    create_user_login_name VARCHAR(255),
    start_date_time DATETIME(3),
    end_date_time DATETIME(3),
    PRIMARY KEY (id),
    KEY idx_task_obj (obj_id, start_date_time),
    KEY idx_task_owner (owner)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a sub-task of a task (task_id), run in priority order, obj_type subserv, unit, host or
-- software_image and obj_id the id of that object (a "link" sub-task carries the service id),
-- status notRun, running, success, failure, unknown, running is 1 from its start until its end
-- (updateToStart / updateToEnd), listRunning reads it, relate_task_* is the mgm task it started
CREATE TABLE IF NOT EXISTS tbl_sub_task (
    id VARCHAR(64) NOT NULL,
    task_id VARCHAR(64),
    obj_type VARCHAR(255),
    obj_id VARCHAR(64),
    obj_name VARCHAR(255),
    action_type VARCHAR(255),
    async TINYINT(1),
    url VARCHAR(2048),
    method_type VARCHAR(255),
    param TEXT,
    priority INT,
    timeout INT,
    status VARCHAR(255),
    running TINYINT(1) NOT NULL DEFAULT 0,
    start_date_time DATETIME,
    end_date_time DATETIME,
    relate_task_id VARCHAR(255),
    relate_task_status INT,
    relate_task_msg TEXT,
    PRIMARY KEY (id),
    KEY idx_sub_task_task (task_id),
    KEY idx_sub_task_running (running)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the content of a config file of a service's sub-services of one type (serv_id, sub_serv_type)
CREATE TABLE IF NOT EXISTS tbl_sub_serv_config (
    id VARCHAR(64) NOT NULL,
    serv_id VARCHAR(64),
    sub_serv_type VARCHAR(255),
    content TEXT,
    PRIMARY KEY (id),
    KEY idx_sub_serv_config_serv (serv_id, sub_serv_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a backup strategy of a service (serv_id), cron_expression is a five-field crontab line,
-- table_names holds the table names joined with commas (type tables)
CREATE TABLE IF NOT EXISTS tbl_backup_strategy (
    id VARCHAR(64) NOT NULL,
    serv_id VARCHAR(64),
    type VARCHAR(255),
    db_name VARCHAR(255),
    table_names TEXT,
    cron_expression VARCHAR(255),
    expire_datetime DATETIME,
    retention INT,
    enabled TINYINT(1),
    remark VARCHAR(1024),
    create_date_time DATETIME,
    create_user_login_name VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_backup_strategy_serv (serv_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- monitor group: metric definitions, metric classes, metric types, hourly resource counts,
-- events/alarms gathered from the Horus server, and the system config (alarm UDP target)

-- a metric the console asks the Horus server for: (type, name) is what callers pass
-- (type = "host", "container" or a sub-service definition name; name = e.g. "cpu_usage"),
-- metric is the Horus-side metric code (DefinitionMetricCache.getMetric / getMetricEntityByMetric)
CREATE TABLE IF NOT EXISTS tbl_definition_metric (
    metric VARCHAR(255) NOT NULL,
    `type` VARCHAR(255) NOT NULL,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255),
    event_show_enabled TINYINT(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (metric),
    UNIQUE KEY uk_definition_metric_type_name (`type`, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a metric class (a group of metrics collected together with one interval) and the object type
-- it belongs to ("host", "container" or a sub-service definition name)
CREATE TABLE IF NOT EXISTS tbl_definition_metric_class (
    metric_class VARCHAR(255) NOT NULL,
    name VARCHAR(255),
    description VARCHAR(255),
    `type` VARCHAR(255),
    PRIMARY KEY (metric_class)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a metric type (the type column of tbl_definition_metric) with its display name
CREATE TABLE IF NOT EXISTS tbl_definition_metric_type (
    `type` VARCHAR(255) NOT NULL,
    type_name VARCHAR(255),
    PRIMARY KEY (`type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- host and container counts of a site, one row per site per hour (timestamp = epoch ms of the hour)
CREATE TABLE IF NOT EXISTS tbl_monitor_resource (
    id VARCHAR(64) NOT NULL,
    `timestamp` BIGINT NOT NULL,
    site_id VARCHAR(64) NOT NULL,
    host_cnt INT,
    container_cnt INT,
    serv_cnt INT,
    `datetime` DATETIME,
    PRIMARY KEY (id),
    UNIQUE KEY uk_monitor_resource_timestamp_site (`timestamp`, site_id),
    KEY idx_monitor_resource_site (site_id, `timestamp`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- an event gathered from a site's Horus server (id = the Horus event id); alarm marks the events
-- forwarded over UDP, send whether the alarm task has handled it
CREATE TABLE IF NOT EXISTS tbl_monitor_event (
    id VARCHAR(64) NOT NULL,
    `level` VARCHAR(255),
    `value` VARCHAR(255),
    metric VARCHAR(255),
    send TINYINT(1) NOT NULL DEFAULT 0,
    alarm TINYINT(1),
    create_timestamp DATETIME,
    host_relate_id VARCHAR(255),
    obj VARCHAR(255),
    obj_type VARCHAR(255),
    owner VARCHAR(255),
    sub_system_id VARCHAR(64),
    system_id VARCHAR(64),
    send_timestap DATETIME,
    serv_id VARCHAR(64),
    cluster_id VARCHAR(64),
    area_id VARCHAR(64),
    site_id VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_monitor_event_create (create_timestamp),
    KEY idx_monitor_event_alarm_send (alarm, send),
    KEY idx_monitor_event_site (site_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the system config: one row, the UDP address alarms are forwarded to
CREATE TABLE IF NOT EXISTS tbl_system_config (
    id VARCHAR(64) NOT NULL,
    alert_udp_ip VARCHAR(255),
    alert_udp_port VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

