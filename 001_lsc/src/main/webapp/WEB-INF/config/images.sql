# Images of the custom device view designer (images.data). One statement per line.
CREATE TABLE IF NOT EXISTS CMM_FILE (cmm_file_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name VARCHAR(256), mime_type VARCHAR(128), file_size INTEGER, file_cont BLOB, reg_date VARCHAR(19))
