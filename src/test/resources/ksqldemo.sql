CREATE TABLE t_mal_ksqldemo (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(30) NOT NULL, fname VARCHAR(100),
  fcontent CLOB, famount DECIMAL(23,10), fqty BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE t_mal_ksqldemo_a (fid BIGINT NOT NULL PRIMARY KEY, fremark VARCHAR(255));
CREATE TABLE t_mal_ksqldemo_l (fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(100));
CREATE UNIQUE INDEX idx_mal_ksqldemo_l ON t_mal_ksqldemo_l (fid, flocaleid);
CREATE TABLE t_mal_ksqldemo_tags (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fbasedataid BIGINT NOT NULL);
CREATE TABLE t_mal_ksqldemoentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fseq INT, fgoodsname VARCHAR(100), fprice DECIMAL(23,10));
CREATE TABLE t_mal_ksqldemosubentry (fdetailid BIGINT NOT NULL PRIMARY KEY, fentryid BIGINT NOT NULL, fseq INT, fnote VARCHAR(100));
INSERT INTO t_mal_ksqldemo VALUES (101, 'KD-001', '办公用品包', 'short text', 12.5, 3, TIMESTAMP '2026-12-01 09:30:00');
INSERT INTO t_mal_ksqldemo VALUES (102, 'KD-002', 'It''s a pack', REPEAT('长', 1200), 0, 0, TIMESTAMP '2026-12-02 10:00:00');
INSERT INTO t_mal_ksqldemo VALUES (103, 'KD-003', '未选', 'not chosen', 1, 1, TIMESTAMP '2026-12-03 11:00:00');
INSERT INTO t_mal_ksqldemo_a VALUES (101, '备注一');
INSERT INTO t_mal_ksqldemo_l VALUES ('l101', 101, 'zh_CN', '办公用品包');
INSERT INTO t_mal_ksqldemo_tags VALUES (901, 101, 5001);
INSERT INTO t_mal_ksqldemoentry VALUES (201, 101, 1, 'A4纸', 25);
INSERT INTO t_mal_ksqldemoentry VALUES (202, 102, 1, '签字笔', 3);
INSERT INTO t_mal_ksqldemoentry VALUES (203, 103, 1, '订书机', 15);
INSERT INTO t_mal_ksqldemosubentry VALUES (301, 201, 1, '整箱');
INSERT INTO t_mal_ksqldemosubentry VALUES (302, 203, 1, '单个');
