-- Tables of the platform stand-in's database. The project's SQL and the ORM helpers
-- (data/entities.properties) read the same tables; a table's _l table holds its texts per language.

-- Users; fisadmin '1' marks an admin user.
CREATE TABLE t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), favatar VARCHAR(200),
  fisadmin CHAR(1) DEFAULT '0', ftheme VARCHAR(50));
-- Permission items granted to users, per entity (and per app where fappid is set).
CREATE TABLE t_perm_userperm (fuserid BIGINT, fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36), fappid VARCHAR(36));
-- Clouds and apps granted to users by the developer portal's isolation.
CREATE TABLE t_devp_isolation (fuserid BIGINT, fbizcloudid VARCHAR(36), fbizappid VARCHAR(36));
-- The developer (ISV) identity of this tenant: one row, or none when it cannot be read.
CREATE TABLE t_bas_isv (fid VARCHAR(50), fname VARCHAR(100), ftype CHAR(1));

-- Business clouds and apps; an extension app names its master in fmasterid; deploy status 2 is disabled.
CREATE TABLE t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fisv VARCHAR(50), fsequence INT DEFAULT 0);
CREATE TABLE t_meta_bizcloud_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100), fdescription VARCHAR(500));
CREATE TABLE t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fbizcloudid VARCHAR(36), fisv VARCHAR(50),
  fmasterid VARCHAR(36), fparentid VARCHAR(36), findustry VARCHAR(36), fversion VARCHAR(20), fdeploystatus INT DEFAULT 0,
  fmodifierid BIGINT, fmodifydate TIMESTAMP, fimage VARCHAR(200), ftype CHAR(1) DEFAULT '0', finheritpath VARCHAR(500),
  fsequence INT DEFAULT 0);
CREATE TABLE t_meta_bizapp_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100), fdescription VARCHAR(500));
-- Favourites: a whole app has fbizpageid ' '.
CREATE TABLE t_meta_shortcut (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, fbizcloudid VARCHAR(36), fbizappid VARCHAR(36),
  fbizpageid VARCHAR(36));
