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
-- fismodel '1' marks a cloud of business templates (models).
CREATE TABLE t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fisv VARCHAR(50), fsequence INT DEFAULT 0,
  fismodel CHAR(1) DEFAULT '0');
CREATE TABLE t_meta_bizcloud_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100));
-- Clouds that a cloud refers to (frefcloudid): the apps of the cloud fid serve as models of the referred cloud.
CREATE TABLE t_meta_bizcloudentry (fentryid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), frefcloudid VARCHAR(36));
CREATE TABLE t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fbizcloudid VARCHAR(36), fisv VARCHAR(50),
  fmasterid VARCHAR(36), fparentid VARCHAR(36), fversion VARCHAR(20), fdeploystatus INT DEFAULT 0,
  fmodifierid BIGINT, fmodifydate TIMESTAMP, fimage VARCHAR(200), ftype CHAR(1) DEFAULT '0', finheritpath VARCHAR(500),
  fsequence INT DEFAULT 0);
CREATE TABLE t_meta_bizapp_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100));
-- Groups of an app (its function packets, entity bos_devportal_bizunit); a subgroup names its group in fparentid.
CREATE TABLE t_meta_bizunit (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fbizappid VARCHAR(36), fparentid VARCHAR(36),
  fsequence INT DEFAULT 0);
CREATE TABLE t_meta_bizunit_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100));
-- Pages of a group (entity bos_devportal_unitrelform): the form fformid lies in the group fbizunitid of the app fbizappid.
CREATE TABLE t_meta_bizunitrelform (fid VARCHAR(36) PRIMARY KEY, fbizappid VARCHAR(36), fbizunitid VARCHAR(36),
  fformid VARCHAR(36));
-- Favourites: a whole app has fbizpageid ' '.
CREATE TABLE t_meta_shortcut (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, fbizcloudid VARCHAR(36), fbizappid VARCHAR(36),
  fbizpageid VARCHAR(36));

-- Business extension cases of a form (fobjecttype: the form's number; fbizappid: the app of the plugins
-- bound to it) and generic extension points.
CREATE TABLE t_meta_bizextcase (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fobjecttype VARCHAR(50),
  fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, fbizappid VARCHAR(36));
CREATE TABLE t_meta_bizextcase_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100));
-- Plugins bound to a business extension case (fparentid), in their order (the entry of bos_bizextpluginbind).
CREATE TABLE t_meta_bizextplugin (fid VARCHAR(36) PRIMARY KEY, fparentid VARCHAR(36), fseq INT DEFAULT 0,
  fpluginclass VARCHAR(200));
CREATE TABLE t_meta_genextcase (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), finterface VARCHAR(200),
  flifeevent VARCHAR(200), fdef_open CHAR(1) DEFAULT '0', ftemplate_tag VARCHAR(100000), fdesc_tag VARCHAR(100000));
CREATE TABLE t_meta_genextcase_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100));
-- Operation types of the domain model; a type served by a class (fopserviceclass) works on the entity's data.
CREATE TABLE t_meta_operationtype (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fsettingformid VARCHAR(100),
  fopserviceclass VARCHAR(200), fsequence INT DEFAULT 0);
-- Plugin scripts, by class name, in a group of an app; unit test details, by the number of the page they test.
CREATE TABLE t_ide_pluginscript (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fclassname VARCHAR(200),
  fbizappid VARCHAR(36), fbizunitid VARCHAR(36), fisv VARCHAR(50));
CREATE TABLE t_ide_pluginscript_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100));
CREATE TABLE t_ide_unittestdetail (fid VARCHAR(36) PRIMARY KEY, ftxt_object_id VARCHAR(100));
-- Permission items and permission control types (a type's business object is an entity, fbizobjectid).
CREATE TABLE t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE t_perm_permitem_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100));
CREATE TABLE t_perm_ctrltype (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fbizobjectid VARCHAR(36));
CREATE TABLE t_perm_ctrltype_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(100));
-- App parameters (SystemParamServiceHelper): the saved map, as JSON, per app, org and view type.
CREATE TABLE t_bas_appparam (fappid VARCHAR(36), forgid BIGINT, fviewtype VARCHAR(20), fdata VARCHAR(100000));
-- Network locks (DataMutex): an object of an entity held by a user for a group of operations.
CREATE TABLE t_bas_datamutex (fentitykey VARCHAR(100), fobjid VARCHAR(100), fgroupid VARCHAR(100), fuserid BIGINT);
-- Pages locked for editing in the developer portal, by form number, with the user who holds the lock.
CREATE TABLE t_devp_formlock (fnumber VARCHAR(100), fuserid BIGINT);

-- Metadata design tables (the metadata stand-in's block: kd.bos.metadata.dao reads and writes them).
-- One row per form / entity metadata: fdata holds the designer's map as JSON (the one stored form of
-- metadata: Id, Key, Name, ModelType, Isv, DevType, ParentId, MasterId, BizappId, EntityId, InheritPath,
-- ExtElements, Items: the root element first, under the metadata's own Id); the other columns are
-- derived from it on save and win over it on reading.
-- ftype is the dev type: '0' original, '1' inherited, '2' extension (stored whole, beside its parent
-- fparentid and its master fmasterid); fdataxml holds an extension's changes to its parent (designer
-- data XML). Flags are '1'/'0'. A form's entity is fentityid (ORM property basedatafield); the names are
-- in the _l tables per language (t_meta_entitydesign_l also holds fnumber, which the template SQL joins on).
CREATE TABLE t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fmodeltype VARCHAR(50),
  ftype CHAR(1) DEFAULT '0', fisv VARCHAR(50), fentityid VARCHAR(36), fbizappid VARCHAR(36), fparentid VARCHAR(36),
  fmasterid VARCHAR(36), finheritpath VARCHAR(1000), fisextended CHAR(1) DEFAULT '1', fisinherit CHAR(1) DEFAULT '1',
  fistemplate CHAR(1) DEFAULT '0', fenabled CHAR(1) DEFAULT '1', fversion BIGINT DEFAULT 0, fcreatedate TIMESTAMP,
  fmodifydate TIMESTAMP, fmodifierid BIGINT, fdata VARCHAR(1000000000), fdataxml VARCHAR(1000000000));
CREATE TABLE t_meta_formdesign_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fmodeltype VARCHAR(50),
  ftype CHAR(1) DEFAULT '0', fisv VARCHAR(50), fbizappid VARCHAR(36), fparentid VARCHAR(36), fmasterid VARCHAR(36),
  finheritpath VARCHAR(1000), fisextended CHAR(1) DEFAULT '1', fisinherit CHAR(1) DEFAULT '1', fistemplate CHAR(1) DEFAULT '0',
  fenabled CHAR(1) DEFAULT '1', fversion BIGINT DEFAULT 0, fcreatedate TIMESTAMP, fmodifydate TIMESTAMP, fmodifierid BIGINT,
  fdata VARCHAR(1000000000), fdataxml VARCHAR(1000000000));
CREATE TABLE t_meta_entitydesign_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200), fnumber VARCHAR(100));
