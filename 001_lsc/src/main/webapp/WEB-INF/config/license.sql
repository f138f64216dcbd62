# NSS licence state and first target files (perm.data). One statement per line.
CREATE TABLE IF NOT EXISTS NSS_LICENSE (customer_id VARCHAR(64) NOT NULL, lsc_id VARCHAR(64) NOT NULL, idx_flg INTEGER DEFAULT 0, sync_flg INTEGER DEFAULT 0, subsist_flg INTEGER DEFAULT 1, PRIMARY KEY (customer_id, lsc_id))
CREATE TABLE IF NOT EXISTS FIRST_TARGET_FILE (customer_id VARCHAR(64) NOT NULL, lsc_id VARCHAR(64) NOT NULL, device_id INTEGER, collect_id INTEGER NOT NULL, std_date VARCHAR(19), file_path VARCHAR(1024), prc_flg INTEGER DEFAULT 0, PRIMARY KEY (customer_id, lsc_id, collect_id))
