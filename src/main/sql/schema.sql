CREATE TABLE IF NOT EXISTS filelist (downloadTime INTEGER, hashcode INTEGER, filename TEXT);
