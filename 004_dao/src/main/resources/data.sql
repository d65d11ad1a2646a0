-- admin group seed rows: dict types and dicts, privileges, roles, the default user group and the admin user
-- INSERT IGNORE with fixed keys, so this file can run again without harm

INSERT IGNORE INTO tbl_dict_type (code, name) VALUES
    ('data_scope', '数据范围'),
    ('region', '区域'),
    ('status_mgm', 'MGM状态'),
    ('status_hs', 'HS状态'),
    ('status_enabled', '启用状态'),
    ('host_status', '主机状态'),
    ('backup_storage_type', '备份存储类型'),
    ('storage_type', '存储介质类型'),
    ('network_bandwidth', '网络带宽'),
    ('data_dir_type', '数据目录存储介质'),
    ('log_dir_type', '日志目录存储介质'),
    ('character_set', '字符集'),
    ('order_type', '工单类型'),
    ('order_status', '工单状态'),
    ('serv_status', '服务状态'),
    ('subserv_status', '子服务状态'),
    ('unit_status', '单元状态'),
    ('backup_type', '备份类型'),
    ('strategy_type', '自动化策略'),
    ('serv_user_model', '账号模式'),
    ('serv_user_auth_type', '账号访问类型'),
    ('monitor_threshold', '监控通用阈值'),
    ('monitor_alarm', '监控告警'),
    ('operate_model', '操作模块'),
    ('operate_action', '操作动作'),
    ('task_obj_type', '任务对象类型'),
    ('task_action_type', '任务动作类型'),
    ('task_status', '任务状态'),
    ('sub_task_obj_type', '子任务对象类型'),
    ('sub_task_action_type', '子任务动作类型'),
    ('sub_task_status', '子任务状态');

-- data_scope
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('data_scope', 'all', '全部', 1),
    ('data_scope', 'oneself', '仅本人', 2);

-- region
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('region', 'north', '华北', 1),
    ('region', 'east', '华东', 2),
    ('region', 'south', '华南', 3),
    ('region', 'central', '华中', 4),
    ('region', 'southwest', '西南', 5),
    ('region', 'northwest', '西北', 6),
    ('region', 'northeast', '东北', 7);

-- status_mgm
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('status_mgm', 'passing', '正常', 1),
    ('status_mgm', 'warning', '警告', 2),
    ('status_mgm', 'critical', '严重', 3);

-- status_hs
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('status_hs', 'passing', '正常', 1),
    ('status_hs', 'warning', '警告', 2),
    ('status_hs', 'critical', '严重', 3);

-- status_enabled
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('status_enabled', 'true', '启用', 1),
    ('status_enabled', 'false', '停用', 2);

-- host_status
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('host_status', 'input_no', '未入库', 1),
    ('host_status', 'enable', '启用', 2),
    ('host_status', 'disable', '停用', 3);

-- backup_storage_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('backup_storage_type', 'nfs', 'NFS', 1);

-- storage_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('storage_type', 'local_hdd', '本地HDD', 1),
    ('storage_type', 'local_ssd', '本地SSD', 2),
    ('storage_type', 'san', 'SAN', 3);

-- network_bandwidth
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('network_bandwidth', '10', '10M', 1),
    ('network_bandwidth', '50', '50M', 2),
    ('network_bandwidth', '100', '100M', 3),
    ('network_bandwidth', '500', '500M', 4),
    ('network_bandwidth', '1000', '1000M', 5);

-- data_dir_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('data_dir_type', 'local_hdd', '本地HDD', 1),
    ('data_dir_type', 'local_ssd', '本地SSD', 2),
    ('data_dir_type', 'san', 'SAN', 3);

-- log_dir_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('log_dir_type', 'local_hdd', '本地HDD', 1),
    ('log_dir_type', 'local_ssd', '本地SSD', 2),
    ('log_dir_type', 'san', 'SAN', 3);

-- character_set
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('character_set', 'utf8', 'UTF-8', 1),
    ('character_set', 'utf8mb4', 'UTF-8 MB4', 2),
    ('character_set', 'gbk', 'GBK', 3),
    ('character_set', 'latin1', 'Latin1', 4);

-- order_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('order_type', 'create', '新建', 1),
    ('order_type', 'scale_up', '扩容', 2),
    ('order_type', 'image_update', '镜像升级', 3);

-- order_status
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('order_status', 'unapproved', '未审批', 1),
    ('order_status', 'approved', '已通过', 2),
    ('order_status', 'unapprove', '未通过', 3),
    ('order_status', 'executed', '已执行', 4);

-- serv_status
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('serv_status', 'passing', '正常', 1),
    ('serv_status', 'warning', '警告', 2),
    ('serv_status', 'critical', '严重', 3),
    ('serv_status', 'unknown', '未知', 4);

-- subserv_status
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('subserv_status', 'passing', '正常', 1),
    ('subserv_status', 'warning', '警告', 2),
    ('subserv_status', 'critical', '严重', 3),
    ('subserv_status', 'unknown', '未知', 4);

-- unit_status
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('unit_status', 'passing', '正常', 1),
    ('unit_status', 'critical', '严重', 2),
    ('unit_status', 'unknown', '未知', 3);

-- backup_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('backup_type', 'full', '全量备份', 1),
    ('backup_type', 'tables', '表备份', 2);

-- strategy_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('strategy_type', 'auto', '自动', 1),
    ('strategy_type', 'manual', '手动', 2);

-- serv_user_model
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('serv_user_model', 'rw', '读写', 1),
    ('serv_user_model', 'rw_split', '读写分离', 2),
    ('serv_user_model', 'read_only', '只读', 3);

-- serv_user_auth_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('serv_user_auth_type', 'password', '密码访问', 1),
    ('serv_user_auth_type', 'dbpm', 'DBPM代理', 2);

-- monitor_threshold
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('monitor_threshold', 'host', '80', 1);

-- monitor_alarm
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('monitor_alarm', 'switch', 'on', 1);

-- operate_model
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('operate_model', 'login', '登录', 1),
    ('operate_model', 'site', '站点', 2),
    ('operate_model', 'backup_storage', '备份存储', 3),
    ('operate_model', 'area', '区域', 4),
    ('operate_model', 'port', '端口', 5),
    ('operate_model', 'cluster', '集群', 6),
    ('operate_model', 'networking', '网段', 7),
    ('operate_model', 'software_image', '软件镜像', 8),
    ('operate_model', 'san', 'SAN存储', 9),
    ('operate_model', 'rg', 'RAID组', 10),
    ('operate_model', 'host', '主机', 11),
    ('operate_model', 'business_system', '业务系统', 12),
    ('operate_model', 'business_subsystem', '业务子系统', 13),
    ('operate_model', 'order', '工单', 14),
    ('operate_model', 'serv', '服务', 15),
    ('operate_model', 'database', '数据库', 16),
    ('operate_model', 'serv_user', '业务账号', 17),
    ('operate_model', 'serv_direct_user', '业务直连账号', 18),
    ('operate_model', 'backup_strategy', '备份策略', 19),
    ('operate_model', 'unit', '单元', 20),
    ('operate_model', 'dict', '字典', 21),
    ('operate_model', 'user', '用户', 22),
    ('operate_model', 'user_role', '角色', 23),
    ('operate_model', 'user_group', '用户组', 24),
    ('operate_model', 'monitor_metric', '监控指标', 25),
    ('operate_model', 'monitor_event', '监控事件', 26);

-- operate_action
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('operate_action', 'login', '登录', 1),
    ('operate_action', 'register', '注册', 2),
    ('operate_action', 'add', '新增', 3),
    ('operate_action', 'update', '修改', 4),
    ('operate_action', 'clone', '克隆', 5),
    ('operate_action', 'transfer', '转移', 6),
    ('operate_action', 'scale_up', '扩容', 7),
    ('operate_action', 'image_update', '镜像升级', 8),
    ('operate_action', 'deregister', '注销', 9),
    ('operate_action', 'remove', '删除', 10),
    ('operate_action', 'rebuild', '重建', 11),
    ('operate_action', 'redo', '重做', 12),
    ('operate_action', 'cancel', '取消', 13),
    ('operate_action', 'enable', '启用', 14),
    ('operate_action', 'disable', '停用', 15),
    ('operate_action', 'input', '入库', 16),
    ('operate_action', 'output', '出库', 17),
    ('operate_action', 'approve', '审批', 18),
    ('operate_action', 'execute', '执行', 19),
    ('operate_action', 'start', '启动', 20),
    ('operate_action', 'stop', '停止', 21),
    ('operate_action', 'backup', '备份', 22),
    ('operate_action', 'restore', '恢复', 23),
    ('operate_action', 'migrate', '迁移', 24),
    ('operate_action', 'isolate', '隔离', 25),
    ('operate_action', 'recover', '实例恢复', 26),
    ('operate_action', 'failover', '故障切换', 27),
    ('operate_action', 'add_slave', '添加从节点', 28),
    ('operate_action', 'recover_slave', '恢复从节点', 29),
    ('operate_action', 'update_pwd', '修改密码', 30),
    ('operate_action', 'reset_pwd', '重置密码', 31),
    ('operate_action', 'send', '发送', 32),
    ('operate_action', 'intervaltime_update', '修改执行间隔', 33),
    ('operate_action', 'alarm_enable', '告警开启', 34),
    ('operate_action', 'alarm_disable', '告警关闭', 35);

-- task_obj_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('task_obj_type', 'software_image', '软件镜像', 1),
    ('task_obj_type', 'host', '主机', 2),
    ('task_obj_type', 'serv', '服务', 3),
    ('task_obj_type', 'unit', '单元', 4);

-- task_action_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('task_action_type', 'create', '创建', 1),
    ('task_action_type', 'scale_up', '扩容', 2),
    ('task_action_type', 'image_update', '镜像升级', 3),
    ('task_action_type', 'input', '入库', 4),
    ('task_action_type', 'output', '出库', 5),
    ('task_action_type', 'enable', '启用', 6),
    ('task_action_type', 'disable', '停用', 7),
    ('task_action_type', 'start', '启动', 8),
    ('task_action_type', 'stop', '停止', 9),
    ('task_action_type', 'remove', '删除', 10),
    ('task_action_type', 'rebuild', '重建', 11),
    ('task_action_type', 'redo', '重做', 12),
    ('task_action_type', 'backup', '备份', 13),
    ('task_action_type', 'restore', '恢复', 14),
    ('task_action_type', 'migrate', '迁移', 15),
    ('task_action_type', 'isolate', '隔离', 16),
    ('task_action_type', 'recover', '实例恢复', 17),
    ('task_action_type', 'add_slave', '添加从节点', 18),
    ('task_action_type', 'recover_slave', '恢复从节点', 19);

-- task_status
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('task_status', 'unknown', '未知', 1),
    ('task_status', 'create_running', '创建中', 2),
    ('task_status', 'create_success', '创建成功', 3),
    ('task_status', 'create_failure', '创建失败', 4),
    ('task_status', 'scale_up_running', '扩容中', 5),
    ('task_status', 'scale_up_success', '扩容成功', 6),
    ('task_status', 'scale_up_failure', '扩容失败', 7),
    ('task_status', 'image_update_running', '镜像升级中', 8),
    ('task_status', 'image_update_success', '镜像升级成功', 9),
    ('task_status', 'image_update_failure', '镜像升级失败', 10),
    ('task_status', 'input_running', '入库中', 11),
    ('task_status', 'input_success', '入库成功', 12),
    ('task_status', 'input_failure', '入库失败', 13),
    ('task_status', 'output_running', '出库中', 14),
    ('task_status', 'output_success', '出库成功', 15),
    ('task_status', 'output_failure', '出库失败', 16),
    ('task_status', 'enable_running', '启用中', 17),
    ('task_status', 'enable_success', '启用成功', 18),
    ('task_status', 'enable_failure', '启用失败', 19),
    ('task_status', 'disable_running', '停用中', 20),
    ('task_status', 'disable_success', '停用成功', 21),
    ('task_status', 'disable_failure', '停用失败', 22),
    ('task_status', 'start_running', '启动中', 23),
    ('task_status', 'start_success', '启动成功', 24),
    ('task_status', 'start_failure', '启动失败', 25),
    ('task_status', 'stop_running', '停止中', 26),
    ('task_status', 'stop_success', '停止成功', 27),
    ('task_status', 'stop_failure', '停止失败', 28),
    ('task_status', 'remove_running', '删除中', 29),
    ('task_status', 'remove_success', '删除成功', 30),
    ('task_status', 'remove_failure', '删除失败', 31),
    ('task_status', 'rebuild_running', '重建中', 32),
    ('task_status', 'rebuild_success', '重建成功', 33),
    ('task_status', 'rebuild_failure', '重建失败', 34),
    ('task_status', 'redo_running', '重做中', 35),
    ('task_status', 'redo_success', '重做成功', 36),
    ('task_status', 'redo_failure', '重做失败', 37),
    ('task_status', 'backup_running', '备份中', 38),
    ('task_status', 'backup_success', '备份成功', 39),
    ('task_status', 'backup_failure', '备份失败', 40),
    ('task_status', 'restore_running', '恢复中', 41),
    ('task_status', 'restore_success', '恢复成功', 42),
    ('task_status', 'restore_failure', '恢复失败', 43),
    ('task_status', 'migrate_running', '迁移中', 44),
    ('task_status', 'migrate_success', '迁移成功', 45),
    ('task_status', 'migrate_failure', '迁移失败', 46),
    ('task_status', 'isolate_running', '隔离中', 47),
    ('task_status', 'isolate_success', '隔离成功', 48),
    ('task_status', 'isolate_failure', '隔离失败', 49),
    ('task_status', 'recover_running', '实例恢复中', 50),
    ('task_status', 'recover_success', '实例恢复成功', 51),
    ('task_status', 'recover_failure', '实例恢复失败', 52),
    ('task_status', 'add_slave_running', '添加从节点中', 53),
    ('task_status', 'add_slave_success', '添加从节点成功', 54),
    ('task_status', 'add_slave_failure', '添加从节点失败', 55),
    ('task_status', 'recover_slave_running', '恢复从节点中', 56),
    ('task_status', 'recover_slave_success', '恢复从节点成功', 57),
    ('task_status', 'recover_slave_failure', '恢复从节点失败', 58);

-- sub_task_obj_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('sub_task_obj_type', 'software_image', '软件镜像', 1),
    ('sub_task_obj_type', 'host', '主机', 2),
    ('sub_task_obj_type', 'subserv', '子服务', 3),
    ('sub_task_obj_type', 'unit', '单元', 4);

-- sub_task_action_type
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('sub_task_action_type', 'create', '创建', 1),
    ('sub_task_action_type', 'rebuild', '重建', 2),
    ('sub_task_action_type', 'scale_up', '扩容', 3),
    ('sub_task_action_type', 'image_update', '镜像升级', 4),
    ('sub_task_action_type', 'input', '入库', 5),
    ('sub_task_action_type', 'output', '出库', 6),
    ('sub_task_action_type', 'enable', '启用', 7),
    ('sub_task_action_type', 'disable', '停用', 8),
    ('sub_task_action_type', 'user_create', '用户创建', 9),
    ('sub_task_action_type', 'link', '链接', 10),
    ('sub_task_action_type', 'start', '启动', 11),
    ('sub_task_action_type', 'stop', '停止', 12),
    ('sub_task_action_type', 'remove', '删除', 13),
    ('sub_task_action_type', 'backup', '备份', 14),
    ('sub_task_action_type', 'restore', '恢复', 15),
    ('sub_task_action_type', 'migrate', '迁移', 16),
    ('sub_task_action_type', 'isolate', '隔离', 17),
    ('sub_task_action_type', 'recover', '实例恢复', 18),
    ('sub_task_action_type', 'add_slave', '添加从节点', 19),
    ('sub_task_action_type', 'recover_slave', '恢复从节点', 20);

-- sub_task_status
INSERT IGNORE INTO tbl_dict (dict_type_code, code, name, `sequence`) VALUES
    ('sub_task_status', 'notRun', '未执行', 1),
    ('sub_task_status', 'running', '执行中', 2),
    ('sub_task_status', 'success', '成功', 3),
    ('sub_task_status', 'failure', '失败', 4),
    ('sub_task_status', 'unknown', '未知', 5);

-- database privileges that service users may be granted
INSERT IGNORE INTO tbl_privilege (code, description, enabled) VALUES
    ('SELECT', 'SELECT 查询', 1),
    ('INSERT', 'INSERT 插入', 1),
    ('UPDATE', 'UPDATE 更新', 1),
    ('DELETE', 'DELETE 删除', 1),
    ('CREATE', 'CREATE 创建', 1),
    ('DROP', 'DROP 删除对象', 1),
    ('ALTER', 'ALTER 修改结构', 1),
    ('INDEX', 'INDEX 索引', 1),
    ('REFERENCES', 'REFERENCES 外键引用', 1),
    ('CREATE TEMPORARY TABLES', 'CREATE TEMPORARY TABLES 创建临时表', 1),
    ('LOCK TABLES', 'LOCK TABLES 锁表', 1),
    ('EXECUTE', 'EXECUTE 执行存储过程', 1),
    ('CREATE VIEW', 'CREATE VIEW 创建视图', 1),
    ('SHOW VIEW', 'SHOW VIEW 查看视图', 1),
    ('CREATE ROUTINE', 'CREATE ROUTINE 创建存储过程', 1),
    ('ALTER ROUTINE', 'ALTER ROUTINE 修改存储过程', 1),
    ('EVENT', 'EVENT 事件', 1),
    ('TRIGGER', 'TRIGGER 触发器', 1);

-- roles: admin sees all data; tenant (the code the services test for) only its own
INSERT IGNORE INTO tbl_user_role (code, name, `level`, data_scope, description) VALUES
    ('admin', '管理员', 1, 'all', '平台管理员'),
    ('tenant', '租户', 10, 'oneself', '普通租户');

-- default user group (no area)
INSERT IGNORE INTO tbl_user_group (id, name, description, area_id) VALUES
    ('00000000000000000000000000000001', '默认用户组', '默认用户组', NULL);

-- admin user; password is the lower-case hex MD5 of the UTF-8 bytes of admin123
INSERT IGNORE INTO tbl_user (username, password, name, telephone, email, company, alternate_contact,
    alternate_contact_tel, auto_approve, auth_type, enabled, create_datetime, user_role_id, user_group_id) VALUES
    ('admin', '0192023a7bbd73250516f069df18b500', '管理员', NULL, NULL, '平台', NULL,
    NULL, 1, 'native', 1, NOW(), 'admin', '00000000000000000000000000000001');

-- hosts group seed rows: SAN vendors (the brand list of /v1.0/selections/san_vendors).
-- A SAN is registered with one of these ids as "vendor"; SanService sends the vendor's code and
-- version to the site's mgm (POST /v1.0/storage/san {"vendor": code, "version": version, ...}).
INSERT IGNORE INTO tbl_san_vendor (id, name, version, code) VALUES ('san_vendor_huawei_v3', '华为', 'V3', 'HUAWEI');
INSERT IGNORE INTO tbl_san_vendor (id, name, version, code) VALUES ('san_vendor_huawei_v5', '华为', 'V5', 'HUAWEI');
INSERT IGNORE INTO tbl_san_vendor (id, name, version, code) VALUES ('san_vendor_hitachi_vsp', '日立', 'VSP', 'HITACHI');

-- Seed rows of the service definitions (group "definition"). INSERT IGNORE with fixed keys, so the
-- file can run again. Sizes of data and log dirs are in GB (OrderCheck bounds them 1..5000),
-- memory in MB (DefinitionSubServUnitScaleCache: "cpu 2 and mem 4096"), times in ms
-- (BaseService.isTimeout adds the timeout to a Date's millis, Thread.sleep(searchFrequency)).

-- tbl_definition, backup_type: UnitService.buildBackupUnitParam and ServService.buildBackupServParam
-- turn the dict code into the mgm backup type, and BackupFileService.buildShowDto passes the mgm
-- type back through the same lookup as if it were a dict code, so code = dict code.
INSERT IGNORE INTO tbl_definition (id, dict_type_code, dict_code, code) VALUES
('def_backup_type_full', 'backup_type', 'full', 'full'),
('def_backup_type_tables', 'backup_type', 'tables', 'tables');

-- tbl_definition, serv_user_auth_type: ServUserService sends the code to the switch manager
-- (getDefinitionCodeFromCache) and maps the switch manager's AuthType back (getDictCodeFromCache).
INSERT IGNORE INTO tbl_definition (id, dict_type_code, dict_code, code) VALUES
('def_serv_user_auth_type_password', 'serv_user_auth_type', 'password', 'password'),
('def_serv_user_auth_type_dbpm', 'serv_user_auth_type', 'dbpm', 'dbpm');

-- tbl_definition, data_dir_type and log_dir_type: OrderService.buildParamForCreateSubServ sends the
-- code as the volume "type" of DAT and LOG, the mgm names its local volume drivers "local:HDD" and
-- "local:SSD" (HostService reads volume_drivers[].type). The dict codes are those of the
-- data_dir_type / log_dir_type dicts.
INSERT IGNORE INTO tbl_definition (id, dict_type_code, dict_code, code) VALUES
('def_data_dir_type_local_hdd', 'data_dir_type', 'local_hdd', 'local:HDD'),
('def_data_dir_type_local_ssd', 'data_dir_type', 'local_ssd', 'local:SSD'),
('def_data_dir_type_san', 'data_dir_type', 'san', 'san'),
('def_log_dir_type_local_hdd', 'log_dir_type', 'local_hdd', 'local:HDD'),
('def_log_dir_type_local_ssd', 'log_dir_type', 'local_ssd', 'local:SSD'),
('def_log_dir_type_san', 'log_dir_type', 'san', 'san');

-- tbl_definition_serv: SelectService.listServType (code = id, name = text), OrderService,
-- OrderCheck, UnitService, UnitCheck, MonitorComponentService and BaseService.getLinkParam compare
-- getCode(), while BaseService (isolate/recover/recover_slave, getTopology), ServService,
-- ServUserService, ServCheck and DashboardService compare getName() with the same literals, so
-- name = code.
INSERT IGNORE INTO tbl_definition_serv (code, name) VALUES
('upsql_upproxy_swm', 'upsql_upproxy_swm'),
('upredis_urproxy_sentinel', 'upredis_urproxy_sentinel');

-- tbl_definition_sub_serv of upsql_upproxy_swm: OrderService.buildSubOrders/buildServ (defaults:
-- arch, scale, dir types and sizes), buildCreateServSubTasks (compose in the url, priority order:
-- upsql before switch_manager before upproxy), buildParamForCreateSubServ (port_key in opts),
-- BaseService.listIpAndPortFromMGM (port_key of switch_manager), ServService/ServCheck/UnitCheck/
-- BackupFileService (can_backup: only upsql), DatabaseService/DatabaseCheck (type "rds": upsql
-- holds the databases), MonitorAlarmService (name_des), SelectService.listSoftware (names).
INSERT IGNORE INTO tbl_definition_sub_serv (name, definition_serv_code, name_des,
    default_definition_sub_serv_arch_id, default_definition_sub_serv_unit_scale_id,
    default_data_dir_device_type, default_data_dir_size, default_log_dir_device_type, default_log_dir_size,
    port_key, compose, priority, can_backup, type) VALUES
('upsql', 'upsql_upproxy_swm', 'UpSQL数据库', 'arch_upsql_m1_sb1', 'scale_upsql_2c4g',
    'local_hdd', 20, 'local_hdd', 5, 'mysqld::port', 'true', 1, 1, 'rds'),
('switch_manager', 'upsql_upproxy_swm', 'SwitchManager高可用管理', 'arch_switch_manager_n1', 'scale_switch_manager_1c1g',
    'local_hdd', 1, 'local_hdd', 1, 'switch_manager::port', 'true', 2, 0, NULL),
('upproxy', 'upsql_upproxy_swm', 'UpProxy代理', 'arch_upproxy_n2', 'scale_upproxy_1c2g',
    'local_hdd', 1, 'local_hdd', 1, 'upproxy::port', 'true', 3, 0, NULL);

-- tbl_definition_sub_serv of upredis_urproxy_sentinel: the same readers, UnitService.recover and
-- failover read the sentinel's port_key, upredis is the data sub-service (can_backup).
INSERT IGNORE INTO tbl_definition_sub_serv (name, definition_serv_code, name_des,
    default_definition_sub_serv_arch_id, default_definition_sub_serv_unit_scale_id,
    default_data_dir_device_type, default_data_dir_size, default_log_dir_device_type, default_log_dir_size,
    port_key, compose, priority, can_backup, type) VALUES
('upredis', 'upredis_urproxy_sentinel', 'UpRedis缓存', 'arch_upredis_m1_s1', 'scale_upredis_1c2g',
    'local_hdd', 10, 'local_hdd', 5, 'upredis::port', 'true', 1, 1, NULL),
('sentinel', 'upredis_urproxy_sentinel', 'Sentinel哨兵', 'arch_sentinel_n3', 'scale_sentinel_1c1g',
    'local_hdd', 1, 'local_hdd', 1, 'sentinel::port', 'true', 2, 0, NULL),
('urproxy', 'upredis_urproxy_sentinel', 'URProxy代理', 'arch_urproxy_n2', 'scale_urproxy_1c2g',
    'local_hdd', 1, 'local_hdd', 1, 'urproxy::port', 'true', 3, 0, NULL);

-- tbl_definition_sub_serv_arch: the default arch of each sub-service (OrderService.buildSubOrders,
-- unit_num = number of units built, code and type = architecture code and mode sent to the mgm),
-- listed by ArchService, SelectService.listArchName/listAccessPointNum and ComboService, found
-- again by DefinitionSubServArchCache.getArchFromCache(image name, code, mode) in
-- SubServService. UnitService.buildAddSlaveUnitParam asks the mgm for "M:1#SB:1#S:1" when a slave
-- is added to the two-unit upsql arch, so that arch is defined too.
INSERT IGNORE INTO tbl_definition_sub_serv_arch (id, definition_sub_serv_id, code, type, name, unit_num,
    `sequence`, high_availability, consistency, capability, defaults, has_stand_by) VALUES
('arch_upsql_m1_sb1', 'upsql', 'M:1#SB:1', 'replication', '一主一备', 2, 1, 1, 1, 0, 1, 1),
('arch_upsql_m1_sb1_s1', 'upsql', 'M:1#SB:1#S:1', 'replication', '一主一备一从', 3, 2, 1, 1, 1, 0, 1),
('arch_switch_manager_n1', 'switch_manager', 'N:1', 'clone', '单节点', 1, 1, 0, 0, 0, 1, 0),
('arch_upproxy_n2', 'upproxy', 'N:2', 'clone', '双节点', 2, 1, 1, 0, 0, 1, 0),
('arch_upredis_m1_s1', 'upredis', 'M:1#S:1', 'replication', '一主一从', 2, 1, 1, 0, 0, 1, 0),
('arch_sentinel_n3', 'sentinel', 'N:3', 'clone', '三节点', 3, 1, 1, 0, 0, 1, 0),
('arch_urproxy_n2', 'urproxy', 'N:2', 'clone', '双节点', 2, 1, 1, 0, 0, 1, 0);

-- tbl_definition_sub_serv_unit_scale: the default scale of each sub-service (OrderService:
-- ncpu / memory sent to the mgm), listed by ScaleService and SelectService.listScaleName, found
-- again by DefinitionSubServUnitScaleCache.getScaleFromCache(image name, cpu, mem) in
-- SubServService. The data sub-services have a second, larger scale for a scale_up order
-- (ServService.buildChangedOrder picks it, OrderService.buildScaleUpServSubTasks sends its ncpu / memory).
INSERT IGNORE INTO tbl_definition_sub_serv_unit_scale (id, definition_sub_serv_id, cpu_num, mem_size, name,
    `sequence`, io_weight, defaults) VALUES
('scale_upsql_2c4g', 'upsql', 2, 4096, '2C4G', 1, 500, 1),
('scale_upsql_4c8g', 'upsql', 4, 8192, '4C8G', 2, 500, 0),
('scale_switch_manager_1c1g', 'switch_manager', 1, 1024, '1C1G', 1, 500, 1),
('scale_upproxy_1c2g', 'upproxy', 1, 2048, '1C2G', 1, 500, 1),
('scale_upredis_1c2g', 'upredis', 1, 2048, '1C2G', 1, 500, 1),
('scale_upredis_2c4g', 'upredis', 2, 4096, '2C4G', 2, 500, 0),
('scale_sentinel_1c1g', 'sentinel', 1, 1024, '1C1G', 1, 500, 1),
('scale_urproxy_1c2g', 'urproxy', 1, 2048, '1C2G', 1, 500, 1);

-- tbl_definition_sub_serv_software: SoftwareService.list, SelectService.listSoftwareMajorAndMinorVersion
-- (text "major.minor"), SoftwareImageService/SoftwareImageCheck (an image belongs to one of these
-- ids, its name and versions go to the mgm and into the image file name).
INSERT IGNORE INTO tbl_definition_sub_serv_software (id, definition_sub_serv_name, major_version, minor_version) VALUES
('software_upsql_5_7', 'upsql', 5, 7),
('software_switch_manager_1_0', 'switch_manager', 1, 0),
('software_upproxy_1_0', 'upproxy', 1, 0),
('software_upredis_4_0', 'upredis', 4, 0),
('software_sentinel_4_0', 'sentinel', 4, 0),
('software_urproxy_1_0', 'urproxy', 1, 0);

-- tbl_definition_sub_serv_relation: BaseService.getLinkParam builds the "link" sub-task body of a
-- create / redo task (modes SwitchManager_Upproxy_UpSQL and Sentinel_Urproxy_Upredis): one link
-- per sub-service of the "from" name, its deps the relate ids of the "to" sub-services. The
-- manager of each type depends on the data nodes it watches and the proxies it steers.
INSERT IGNORE INTO tbl_definition_sub_serv_relation (definition_serv_code, from_definition_sub_serv_name,
    to_definition_sub_serv_names) VALUES
('upsql_upproxy_swm', 'switch_manager', '["upsql","upproxy"]'),
('upredis_urproxy_sentinel', 'sentinel', '["upredis","urproxy"]');

-- tbl_definition_sub_task_config, module subserv: OrderService.buildCreateServSubTasks (create,
-- link), buildScaleUpServSubTasks (scale_up), buildUpdateImageVersionSubTasks (image_update),
-- ServService.buildStartServSubTasks (start) and buildStopServSubTasks (stop) take the timeout,
-- BaseService.startTask polls the mgm task of each of these async POSTs every search_frequency ms
-- (getTaskInfoFromMGM retries a failed poll search_retry_cnt times, search_retry_interval_time ms
-- apart). The remove sub-task is a sync DELETE whose timeout the service computes: no row.
INSERT IGNORE INTO tbl_definition_sub_task_config (id, module, action, search_frequency, search_retry_cnt,
    search_retry_interval_time, timeout) VALUES
('stc_subserv_create', 'subserv', 'create', 1000, 3, 1000, 1800000),
('stc_subserv_link', 'subserv', 'link', 1000, 3, 1000, 600000),
('stc_subserv_scale_up', 'subserv', 'scale_up', 1000, 3, 1000, 1800000),
('stc_subserv_image_update', 'subserv', 'image_update', 1000, 3, 1000, 1800000),
('stc_subserv_start', 'subserv', 'start', 1000, 3, 1000, 600000),
('stc_subserv_stop', 'subserv', 'stop', 1000, 3, 1000, 600000);

-- tbl_definition_sub_task_config, module unit: UnitService (start, stop, backup, restore, migrate,
-- rebuild, add_slave) and ServService.buildBackupServSubTasks (backup) take the timeout,
-- BaseService.startTask polls as above. isolate, recover and recover_slave are sync sub-tasks
-- whose timeout the service computes: no row.
INSERT IGNORE INTO tbl_definition_sub_task_config (id, module, action, search_frequency, search_retry_cnt,
    search_retry_interval_time, timeout) VALUES
('stc_unit_start', 'unit', 'start', 1000, 3, 1000, 600000),
('stc_unit_stop', 'unit', 'stop', 1000, 3, 1000, 600000),
('stc_unit_backup', 'unit', 'backup', 1000, 3, 1000, 7200000),
('stc_unit_restore', 'unit', 'restore', 1000, 3, 1000, 7200000),
('stc_unit_migrate', 'unit', 'migrate', 1000, 3, 1000, 3600000),
('stc_unit_rebuild', 'unit', 'rebuild', 1000, 3, 1000, 3600000),
('stc_unit_add_slave', 'unit', 'add_slave', 1000, 3, 1000, 3600000);

-- tbl_definition_sub_task_config, module host: HostService (input sub-task of a host input task),
-- output, enable and disable are sync sub-tasks with a computed timeout: no row.
INSERT IGNORE INTO tbl_definition_sub_task_config (id, module, action, search_frequency, search_retry_cnt,
    search_retry_interval_time, timeout) VALUES
('stc_host_input', 'host', 'input', 1000, 3, 1000, 1800000);

-- tbl_definition_sub_task_config, module software_image: SoftwareImageService.buildCreateImageSubTasks
-- (send an image to the site's mgm).
INSERT IGNORE INTO tbl_definition_sub_task_config (id, module, action, search_frequency, search_retry_cnt,
    search_retry_interval_time, timeout) VALUES
('stc_software_image_create', 'software_image', 'create', 1000, 3, 1000, 1800000);

-- tbl_combo / tbl_sub_combo: ComboService.list/get and SelectService.listCombo by service code,
-- each sub-combo names an arch and a scale (ComboService reads arch.definitionSubServ.name, arch and
-- scale id and name) and the dir types (translated with the data_dir_type / log_dir_type dicts).
-- One combo per service type, built from the default arch, scale and dirs of each sub-service.
INSERT IGNORE INTO tbl_combo (id, name, description, df_serv_code) VALUES
('combo_upsql_upproxy_swm_standard', '标准型', 'upsql一主一备 2C4G，switch_manager单节点，upproxy双节点', 'upsql_upproxy_swm'),
('combo_upredis_urproxy_sentinel_standard', '标准型', 'upredis一主一从 1C2G，sentinel三节点，urproxy双节点', 'upredis_urproxy_sentinel');

INSERT IGNORE INTO tbl_sub_combo (id, combo_id, arch_id, scale_id, data_dir_device_type, data_dir_size,
    log_dir_device_type, log_dir_size, network_bandwidth, mixed, high_available) VALUES
('sub_combo_swm_std_upsql', 'combo_upsql_upproxy_swm_standard', 'arch_upsql_m1_sb1', 'scale_upsql_2c4g', 'local_hdd', 20, 'local_hdd', 5, 100, 0, 1),
('sub_combo_swm_std_switch_manager', 'combo_upsql_upproxy_swm_standard', 'arch_switch_manager_n1', 'scale_switch_manager_1c1g', 'local_hdd', 1, 'local_hdd', 1, 100, 0, 0),
('sub_combo_swm_std_upproxy', 'combo_upsql_upproxy_swm_standard', 'arch_upproxy_n2', 'scale_upproxy_1c2g', 'local_hdd', 1, 'local_hdd', 1, 100, 0, 1),
('sub_combo_sentinel_std_upredis', 'combo_upredis_urproxy_sentinel_standard', 'arch_upredis_m1_s1', 'scale_upredis_1c2g', 'local_hdd', 10, 'local_hdd', 5, 100, 0, 1),
('sub_combo_sentinel_std_sentinel', 'combo_upredis_urproxy_sentinel_standard', 'arch_sentinel_n3', 'scale_sentinel_1c1g', 'local_hdd', 1, 'local_hdd', 1, 100, 0, 1),
('sub_combo_sentinel_std_urproxy', 'combo_upredis_urproxy_sentinel_standard', 'arch_urproxy_n2', 'scale_urproxy_1c2g', 'local_hdd', 1, 'local_hdd', 1, 100, 0, 1);

-- monitor group seed rows
-- Horus-side metric codes are "<type>_<name>"; metric classes are "<type>_<group>".

-- Metric definitions, type "host" (DefinitionMetricCache.getMetric("host", ...), isExist("host", ...)):
-- cpu_usage / mem_usage: MonitorHostController and MonitorHostService (a host metric, compressed
-- metric) and MonitorHostConfigService (event, alarm and level calls), names from MetricConstants;
-- docker_plugin_status / swarm_agent_status / docker_status: MonitorComponentService
-- getHostComponentStatusFromHS (names from ComponentTypeConstants).
-- Class host_cpu = {host_cpu_usage}, host_mem = {host_mem_usage},
-- host_component = {host_docker_plugin_status, host_swarm_agent_status, host_docker_status}.
INSERT IGNORE INTO tbl_definition_metric (metric, `type`, name, description, event_show_enabled) VALUES
('host_cpu_usage', 'host', 'cpu_usage', 'CPU利用率', 1),
('host_mem_usage', 'host', 'mem_usage', '内存使用率', 1),
('host_docker_plugin_status', 'host', 'docker_plugin_status', 'docker-swarm插件可用性检测', 1),
('host_swarm_agent_status', 'host', 'swarm_agent_status', 'swarm-agent可用性检测', 1),
('host_docker_status', 'host', 'docker_status', 'docker可用性检测', 1);

-- Metric definitions, type "container" (MonitorUnitController isExist("container", ...),
-- MonitorContainerService, MonitorContainerConfigService getMetric("container", ...)): a unit's
-- container CPU and memory, names from MetricConstants.
-- Class container_cpu = {container_cpu_usage}, container_mem = {container_mem_usage}.
INSERT IGNORE INTO tbl_definition_metric (metric, `type`, name, description, event_show_enabled) VALUES
('container_cpu_usage', 'container', 'cpu_usage', 'CPU利用率', 1),
('container_mem_usage', 'container', 'mem_usage', '内存使用率', 1);

-- Metric definitions of the sub-service types (SysConstants SUBSERV_*_NAME):
-- status of every type: BaseService.getServMonitors, ServService, DashboardService,
-- MonitorSubServService (getMetric(type, "status") and every definition named "status");
-- replication_status and qps of upsql and upredis: BaseService.getServMonitors / getTopology,
-- ServService; connection of upsql, upredis, upproxy, urproxy: BaseService.getServMonitors;
-- ops_select/insert/update/delete (SQL statements) of upsql and hit of upredis: MetricConstants,
-- asked by name through MonitorUnitController / MonitorUnitService and MonitorSubServConfigService.
-- Counters (qps, hit, ops_*) are not shown in event lists (event_show_enabled 0).
-- Class <type>_status = {<type>_status, <type>_replication_status where defined},
-- <type>_performance = {the type's qps, connection, hit, ops_* metrics}.
INSERT IGNORE INTO tbl_definition_metric (metric, `type`, name, description, event_show_enabled) VALUES
('upsql_status', 'upsql', 'status', '状态', 1),
('upsql_replication_status', 'upsql', 'replication_status', '复制状态', 1),
('upsql_qps', 'upsql', 'qps', 'QPS', 0),
('upsql_connection', 'upsql', 'connection', '连接数', 1),
('upsql_ops_select', 'upsql', 'ops_select', 'SELECT', 0),
('upsql_ops_insert', 'upsql', 'ops_insert', 'INSERT', 0),
('upsql_ops_update', 'upsql', 'ops_update', 'UPDATE', 0),
('upsql_ops_delete', 'upsql', 'ops_delete', 'DELETE', 0),
('upproxy_status', 'upproxy', 'status', '状态', 1),
('upproxy_connection', 'upproxy', 'connection', '连接数', 1),
('switch_manager_status', 'switch_manager', 'status', '状态', 1),
('upredis_status', 'upredis', 'status', '状态', 1),
('upredis_replication_status', 'upredis', 'replication_status', '复制状态', 1),
('upredis_qps', 'upredis', 'qps', 'QPS', 0),
('upredis_connection', 'upredis', 'connection', '连接数', 1),
('upredis_hit', 'upredis', 'hit', '命中数', 0),
('urproxy_status', 'urproxy', 'status', '状态', 1),
('urproxy_connection', 'urproxy', 'connection', '连接数', 1),
('sentinel_status', 'sentinel', 'status', '状态', 1),
('mysql_status', 'mysql', 'status', '状态', 1);

-- Metric classes (DefinitionMetricClassCache for MonitorHostConfigService.listHostMetricClass,
-- MonitorContainerConfigService / MonitorSubServConfigService listMetricClass and
-- TemplateConfigService.getMetricClassTemplate; DefinitionMetricClassDao.get for
-- MonitorContainerConfigService.isContainerMetricClass / getMetricClassType, where type
-- "container" sends the call to the containers and any other type to the units).
-- Each class groups the metrics listed in the comments above.
INSERT IGNORE INTO tbl_definition_metric_class (metric_class, name, description, `type`) VALUES
('host_cpu', 'CPU', '主机CPU利用率', 'host'),
('host_mem', '内存', '主机内存使用率', 'host'),
('host_component', '组件', '主机docker、docker-swarm插件、swarm-agent可用性检测', 'host'),
('container_cpu', 'CPU', '容器CPU利用率', 'container'),
('container_mem', '内存', '容器内存使用率', 'container'),
('upsql_status', '状态', 'upsql状态、复制状态', 'upsql'),
('upsql_performance', '性能', 'upsql QPS、连接数、SELECT/INSERT/UPDATE/DELETE', 'upsql'),
('upproxy_status', '状态', 'upproxy状态', 'upproxy'),
('upproxy_performance', '性能', 'upproxy连接数', 'upproxy'),
('switch_manager_status', '状态', 'switch_manager状态', 'switch_manager'),
('upredis_status', '状态', 'upredis状态、复制状态', 'upredis'),
('upredis_performance', '性能', 'upredis QPS、连接数、命中数', 'upredis'),
('urproxy_status', '状态', 'urproxy状态', 'urproxy'),
('urproxy_performance', '性能', 'urproxy连接数', 'urproxy'),
('sentinel_status', '状态', 'sentinel状态', 'sentinel'),
('mysql_status', '状态', 'mysql状态', 'mysql');

-- Metric types: every type used in tbl_definition_metric ("host" and "container" from
-- MonitorCommonMap HOST_TYPE / CONTAINER_TYPE, and the sub-service types); read by
-- SelectService.listMonitorTypeName (/v1.0/selections/monitor_metric_types, whose id is the
-- "type" filter of the event and alarm lists).
INSERT IGNORE INTO tbl_definition_metric_type (`type`, type_name) VALUES
('host', '主机'),
('container', '容器'),
('upsql', 'UpSQL'),
('upproxy', 'UpProxy'),
('switch_manager', 'SwitchManager'),
('upredis', 'UpRedis'),
('urproxy', 'URProxy'),
('sentinel', 'Sentinel'),
('mysql', 'MySQL');

-- The system config row (SystemConfigDao.getSysConfig in MonitorAlarmService.sendHandleTask):
-- alarms are forwarded as UDP datagrams to alert_udp_ip:alert_udp_port, a listener on this machine.
INSERT IGNORE INTO tbl_system_config (id, alert_udp_ip, alert_udp_port) VALUES
('default', '127.0.0.1', '9162');

