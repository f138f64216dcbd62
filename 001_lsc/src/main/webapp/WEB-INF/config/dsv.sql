# Network map layouts and resource panel items (dsv.data). One statement per line.
CREATE TABLE IF NOT EXISTS DSV (DATA TEXT, CREATE_USER VARCHAR(64), CREATE_DATE VARCHAR(19), LASTUPDATE_USER VARCHAR(64), LAST_UPDATE VARCHAR(19))
CREATE INDEX IF NOT EXISTS DSV_USER_IDX ON DSV (CREATE_USER)
CREATE TABLE IF NOT EXISTS DSV_UPDATE (UPDATE_KEY VARCHAR(32) PRIMARY KEY, UPDATE_TIME VARCHAR(19))
CREATE TABLE IF NOT EXISTS DSV_RESOURCE_ITEM (user_id VARCHAR(64) NOT NULL, item_id VARCHAR(256) NOT NULL, item_type VARCHAR(16), item_name VARCHAR(512), graph_type VARCHAR(16), display_flg VARCHAR(1), order_no INTEGER, PRIMARY KEY (user_id, item_id))
CREATE TABLE IF NOT EXISTS DSV_RESOURCE_ITEM_DEFAULT (item_id VARCHAR(256) PRIMARY KEY, item_type VARCHAR(16), item_name VARCHAR(512), graph_type VARCHAR(16), display_flg VARCHAR(1), order_no INTEGER)
INSERT OR IGNORE INTO DSV_RESOURCE_ITEM_DEFAULT (item_id, item_type, item_name, graph_type, display_flg, order_no) VALUES ('cpu', 'CPU', 'lsc.title.cpu_usage_ratio', 'line', '1', 1)
INSERT OR IGNORE INTO DSV_RESOURCE_ITEM_DEFAULT (item_id, item_type, item_name, graph_type, display_flg, order_no) VALUES ('mem', 'MEM', 'lsc.title.mem_usage_ratio', 'line', '1', 2)
INSERT OR IGNORE INTO DSV_RESOURCE_ITEM_DEFAULT (item_id, item_type, item_name, graph_type, display_flg, order_no) VALUES ('disk', 'DISK', 'lsc.title.hdd_usage_ratio', 'column', '1', 3)
