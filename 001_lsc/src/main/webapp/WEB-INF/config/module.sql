# Device makers, models, OS, monitoring modules and items, and their standard settings (module.data inside module.info). One statement per line.
CREATE TABLE IF NOT EXISTS DEVICE_MAKER (device_maker_id INTEGER PRIMARY KEY, maker_oid VARCHAR(256), maker_name VARCHAR(256), last_update VARCHAR(19))
CREATE TABLE IF NOT EXISTS DEVICE_CODE (device_code_id INTEGER PRIMARY KEY, device_maker_id INTEGER, device_oid VARCHAR(256), device_name VARCHAR(256), last_update VARCHAR(19))
CREATE TABLE IF NOT EXISTS DEVICE_OS (device_os_id INTEGER PRIMARY KEY, device_maker_id INTEGER, device_code_id INTEGER, os_oid VARCHAR(256), os_name VARCHAR(256), os_type_name VARCHAR(256), last_update VARCHAR(19))
CREATE TABLE IF NOT EXISTS MON_MODULE (id_mon_module VARCHAR(64) PRIMARY KEY, collect_type VARCHAR(8), mon_mod_param TEXT, timeout VARCHAR(16), analysis_type VARCHAR(16), version VARCHAR(32), last_update VARCHAR(19))
CREATE TABLE IF NOT EXISTS MON_ITEM (id_mon_item VARCHAR(64) PRIMARY KEY, id_mon_module VARCHAR(64), collect_type VARCHAR(8), collect_name VARCHAR(256), collect_disp_name VARCHAR(256), collect_disp_name_en VARCHAR(256), mon_item_param TEXT, last_update VARCHAR(19))
CREATE TABLE IF NOT EXISTS MON_SETTING (device_maker_id INTEGER NOT NULL, device_code_id INTEGER NOT NULL, id_mon_item VARCHAR(64) NOT NULL, mon_ana_param TEXT, last_update VARCHAR(19), PRIMARY KEY (device_maker_id, device_code_id, id_mon_item))
CREATE TABLE IF NOT EXISTS COLLECT_SETTING (collect_type VARCHAR(8) PRIMARY KEY, monitor_interval INTEGER, last_update VARCHAR(19))
