# Saved contents of URL monitoring (urlcont.data). One statement per line.
CREATE TABLE IF NOT EXISTS URL_CONT_INFO (url_cont_info_id INTEGER PRIMARY KEY AUTOINCREMENT, collect_id INTEGER NOT NULL, url_content TEXT, url_content_size INTEGER DEFAULT 0, url_header TEXT, url_header_size INTEGER DEFAULT 0, original_flg INTEGER DEFAULT 0, create_date VARCHAR(19))
CREATE INDEX IF NOT EXISTS URL_CONT_INFO_IDX ON URL_CONT_INFO (collect_id, original_flg)
