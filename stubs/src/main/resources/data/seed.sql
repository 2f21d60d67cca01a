-- Seed of the stand-in's database. The setting host.seed names another file to start on other data.

-- An admin who holds the permission items that the portal and the app detail (page add, modify, delete,
-- and the app detail's items of group editing, page deleting, git/svn and DCS operations) check, a user who holds none, and another developer's user who made that developer's pages.
INSERT INTO t_sec_user (fid, fnumber, fname, favatar, fisadmin, ftheme) VALUES
  (1001, 'admin', '管理员', '/images/pc/emotion/admin_82_82.png', '1', '1'),
  (1002, 'guest', '访客', NULL, '0', NULL),
  (1003, 'otherdev', '合作开发者', NULL, '0', NULL);
INSERT INTO t_perm_userperm (fuserid, fentitytypeid, fpermitemid) VALUES
  (1001, 'bos_devportal_bizapplist', '47150e89000000ac'),
  (1001, 'bos_devportal_bizapplist', '47156aff000000ac'),
  (1001, 'bos_devportal_bizapplist', '4715a0df000000ac'),
  (1001, 'bos_devportal_bizapplist', '4715e1f1000000ac'),
  (1001, 'pc_devportal_main', '47150e89000000ac'),
  (1001, 'bos_app_isolation', '47150e89000000ac'),
  (1001, 'bos_devportal_bizpagelist', '47156aff000000ac'),
  (1001, 'bos_devportal_bizpagelist', '4715a0df000000ac'),
  (1001, 'bos_devportal_bizpagelist', '4715e1f1000000ac'),
  (1001, 'bos_devportal_bizpagelist', 'addnewunit'),
  (1001, 'bos_devportal_bizpagelist', 'deletepage'),
  (1001, 'bos_devportal_bizpagelist', 'gitoperate'),
  (1001, 'bos_devportal_bizpagelist', 'dcsoperate');

-- This tenant's developer.
INSERT INTO t_bas_isv (fid, fname, ftype) VALUES ('demoisv', '示例开发商', '1');

-- The developer's cloud and another developer's cloud.
INSERT INTO t_meta_bizcloud (fid, fnumber, fisv, fsequence) VALUES
  ('DEMOCLOUD01', 'demo_cloud', 'demoisv', 1),
  ('OTHERCLOUD01', 'other_cloud', 'otherisv', 2);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES
  ('DEMOCLOUD01', 'zh_CN', '示例云'), ('DEMOCLOUD01', 'en_US', 'Demo cloud'),
  ('OTHERCLOUD01', 'zh_CN', '合作云'), ('OTHERCLOUD01', 'en_US', 'Partner cloud');

-- The developer's original app, its extension and a disabled app in the other cloud, beside the other developer's app.
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, fmasterid, ftype, fversion, fdeploystatus, fimage, fsequence) VALUES
  ('DEMOAPP01', 'demo_app', 'DEMOCLOUD01', 'demoisv', NULL, '0', '1.0', 1, 'images/app/demo_app.png', 1),
  ('DEMOAPP01EXT', 'demo_app_ext', 'DEMOCLOUD01', 'demoisv', 'DEMOAPP01', '2', NULL, 1, '', 2),
  ('DEMOREPORT01', 'demo_report', 'OTHERCLOUD01', 'demoisv', NULL, '0', '2.0', 2, '', 3),
  ('OTHERAPP01', 'other_app', 'OTHERCLOUD01', 'otherisv', NULL, '0', '1.0', 1, '', 4);
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES
  ('DEMOAPP01', 'zh_CN', '示例应用'), ('DEMOAPP01', 'en_US', 'Demo app'),
  ('DEMOAPP01EXT', 'zh_CN', '示例应用扩展'), ('DEMOAPP01EXT', 'en_US', 'Demo app extension'),
  ('DEMOREPORT01', 'zh_CN', '示例报表'), ('DEMOREPORT01', 'en_US', 'Demo reports'),
  ('OTHERAPP01', 'zh_CN', '合作应用'), ('OTHERAPP01', 'en_US', 'Partner app');

-- The platform's standard developer (setting isv.standard) with its cloud and app; the developer's extension
-- apps of the standard app and of the other developer's app; another app of the other developer, which the
-- developer has not extended.
INSERT INTO t_meta_bizcloud (fid, fnumber, fisv, fsequence) VALUES ('STDCLOUD01', 'std_cloud', 'stdisv', 3);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES
  ('STDCLOUD01', 'zh_CN', '标准云'), ('STDCLOUD01', 'en_US', 'Standard cloud');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, fmasterid, fparentid, finheritpath, ftype, fversion, fdeploystatus,
  fimage, fsequence) VALUES
  ('STDAPP01', 'std_app', 'STDCLOUD01', 'stdisv', NULL, NULL, NULL, '0', '1.0', 1, '', 5),
  ('STDAPP01EXT', 'std_app_ext', 'STDCLOUD01', 'demoisv', 'STDAPP01', 'STDAPP01', 'STDAPP01', '2', NULL, 1, '', 6),
  ('OTHERAPP01EXT', 'other_app_ext', 'OTHERCLOUD01', 'demoisv', 'OTHERAPP01', 'OTHERAPP01', 'OTHERAPP01', '2', NULL, 1, '', 7),
  ('OTHERAPP02', 'other_app2', 'OTHERCLOUD01', 'otherisv', NULL, NULL, NULL, '0', '1.0', 1, '', 8);
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES
  ('STDAPP01', 'zh_CN', '标准应用'), ('STDAPP01', 'en_US', 'Standard app'),
  ('STDAPP01EXT', 'zh_CN', '标准应用扩展'), ('STDAPP01EXT', 'en_US', 'Standard app extension'),
  ('OTHERAPP01EXT', 'zh_CN', '合作应用扩展'), ('OTHERAPP01EXT', 'en_US', 'Partner app extension'),
  ('OTHERAPP02', 'zh_CN', '合作应用二'), ('OTHERAPP02', 'en_US', 'Partner app 2');

-- Groups of the apps: the developer's app has its main pages, basic data, bills (with a subgroup of
-- purchase bills), reports and an empty group; every other app has one group of main pages.
INSERT INTO t_meta_bizunit (fid, fnumber, fbizappid, fparentid, fsequence) VALUES
  ('DEMOUNITMAIN', 'MainPage', 'DEMOAPP01', NULL, 1),
  ('DEMOUNITBASE', 'demo_basedata', 'DEMOAPP01', NULL, 2),
  ('DEMOUNITBILL', 'demo_bill', 'DEMOAPP01', NULL, 3),
  ('DEMOUNITPURBILL', 'demo_purbill', 'DEMOAPP01', 'DEMOUNITBILL', 4),
  ('DEMOUNITREPORT', 'demo_report', 'DEMOAPP01', NULL, 5),
  ('DEMOUNITEMPTY', 'demo_empty', 'DEMOAPP01', NULL, 6),
  ('DEMOEXTUNITMAIN', 'MainPage', 'DEMOAPP01EXT', NULL, 1),
  ('OTHERUNITMAIN', 'MainPage', 'OTHERAPP01', NULL, 1),
  ('OTHEREXTUNITMAIN', 'MainPage', 'OTHERAPP01EXT', NULL, 1),
  ('OTHER2UNITMAIN', 'MainPage', 'OTHERAPP02', NULL, 1),
  ('STDUNITMAIN', 'MainPage', 'STDAPP01', NULL, 1),
  ('STDEXTUNITMAIN', 'MainPage', 'STDAPP01EXT', NULL, 1);
INSERT INTO t_meta_bizunit_l (fid, flocaleid, fname) VALUES
  ('DEMOUNITMAIN', 'zh_CN', '主页面'), ('DEMOUNITMAIN', 'en_US', 'Main pages'),
  ('DEMOUNITBASE', 'zh_CN', '基础资料'), ('DEMOUNITBASE', 'en_US', 'Basic data'),
  ('DEMOUNITBILL', 'zh_CN', '业务单据'), ('DEMOUNITBILL', 'en_US', 'Business bills'),
  ('DEMOUNITPURBILL', 'zh_CN', '采购单据'), ('DEMOUNITPURBILL', 'en_US', 'Purchase bills'),
  ('DEMOUNITREPORT', 'zh_CN', '报表'), ('DEMOUNITREPORT', 'en_US', 'Reports'),
  ('DEMOUNITEMPTY', 'zh_CN', '待整理'), ('DEMOUNITEMPTY', 'en_US', 'To sort'),
  ('DEMOEXTUNITMAIN', 'zh_CN', '主页面'), ('DEMOEXTUNITMAIN', 'en_US', 'Main pages'),
  ('OTHERUNITMAIN', 'zh_CN', '主页面'), ('OTHERUNITMAIN', 'en_US', 'Main pages'),
  ('OTHEREXTUNITMAIN', 'zh_CN', '主页面'), ('OTHEREXTUNITMAIN', 'en_US', 'Main pages'),
  ('OTHER2UNITMAIN', 'zh_CN', '主页面'), ('OTHER2UNITMAIN', 'en_US', 'Main pages'),
  ('STDUNITMAIN', 'zh_CN', '主页面'), ('STDUNITMAIN', 'en_US', 'Main pages'),
  ('STDEXTUNITMAIN', 'zh_CN', '主页面'), ('STDEXTUNITMAIN', 'en_US', 'Main pages');

-- Pages: form and entity metadata (a layout has only its form, bound to its bill's entity), fdata read
-- from data/meta/<number>.form.json / .entity.json; the columns match the JSON. Extensions ('2') are
-- stored whole, their changes to their parent in fdataxml.
INSERT INTO t_meta_formdesign (fid, fnumber, fmodeltype, ftype, fisv, fentityid, fbizappid, fparentid, fmasterid, finheritpath,
  fisextended, fisinherit, fenabled, fversion, fcreatedate, fmodifydate, fmodifierid, fdata, fdataxml) VALUES
  ('DEMOMATERIAL01', 'demo_material', 'BaseFormModel', '0', 'demoisv', 'DEMOMATERIAL01', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_material.form.json', 'UTF-8'), NULL),
  ('DEMOPURORDER01', 'demo_purorder', 'BillFormModel', '0', 'demoisv', 'DEMOPURORDER01', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_purorder.form.json', 'UTF-8'), NULL),
  ('DEMOPURLAYOUT01', 'demo_purorder_layout', 'BillFormModel', '0', 'demoisv', 'DEMOPURORDER01', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_purorder_layout.form.json', 'UTF-8'), NULL),
  ('DEMODYNFORM01', 'demo_dynform', 'DynamicFormModel', '0', 'demoisv', 'DEMODYNFORM01', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_dynform.form.json', 'UTF-8'), NULL),
  ('DEMOSALERPT01', 'demo_salereport', 'ReportFormModel', '0', 'demoisv', 'DEMOSALERPT01', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_salereport.form.json', 'UTF-8'), NULL),
  ('DEMOPARAM01', 'demo_param', 'ParameterFormModel', '0', 'demoisv', 'DEMOPARAM01', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_param.form.json', 'UTF-8'), NULL),
  ('DEMOMATEXT01', 'demo_material_ext', 'BaseFormModel', '2', 'demoisv', 'DEMOMATEXT01', 'DEMOAPP01EXT', 'DEMOMATERIAL01', 'DEMOMATERIAL01', 'DEMOMATERIAL01', '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_material_ext.form.json', 'UTF-8'), 
    '<FormMetadata><Items><BasedataFormAp action="edit" oid="DEMOMATERIAL01"><Key>demo_material_ext</Key><Name>物料扩展</Name></BasedataFormAp><FieldAp><Id>matext_brand_ap</Id><Key>brand</Key><Name>品牌</Name><ParentId>DEMOMATERIAL01</ParentId><FieldId>matext_brand</FieldId></FieldAp></Items></FormMetadata>'),
  ('OTHERBILL01', 'other_bill', 'BillFormModel', '0', 'otherisv', 'OTHERBILL01', 'OTHERAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/other_bill.form.json', 'UTF-8'), NULL),
  ('OTHERNOEXT01', 'other_noext', 'BillFormModel', '0', 'otherisv', 'OTHERNOEXT01', 'OTHERAPP01', NULL, NULL, NULL, '0', '0', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/other_noext.form.json', 'UTF-8'), NULL),
  ('OTHERMATERIAL01', 'other_material', 'BaseFormModel', '0', 'otherisv', 'OTHERMATERIAL01', 'OTHERAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/other_material.form.json', 'UTF-8'), NULL),
  ('OTHERMATEXT01', 'demoisv_other_material_ext', 'BaseFormModel', '2', 'demoisv', 'OTHERMATEXT01', 'OTHERAPP01EXT', 'OTHERMATERIAL01', 'OTHERMATERIAL01', 'OTHERMATERIAL01', '1', '1', '0', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demoisv_other_material_ext.form.json', 'UTF-8'), 
    '<FormMetadata><Items><BasedataFormAp action="edit" oid="OTHERMATERIAL01"><Key>demoisv_other_material_ext</Key><Name>合作物料扩展</Name></BasedataFormAp><FieldAp><Id>omext_origin_ap</Id><Key>demoisv_origin</Key><Name>产地</Name><ParentId>OTHERMATERIAL01</ParentId><FieldId>omext_origin</FieldId></FieldAp></Items></FormMetadata>'),
  ('OTHERBILL02', 'other_bill2', 'BillFormModel', '0', 'otherisv', 'OTHERBILL02', 'OTHERAPP02', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/other_bill2.form.json', 'UTF-8'), NULL),
  ('STDBILL01', 'std_bill', 'BillFormModel', '0', 'stdisv', 'STDBILL01', 'STDAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/std_bill.form.json', 'UTF-8'), NULL),
  ('STDBILLEXT01', 'demoisv_std_bill_ext', 'BillFormModel', '2', 'demoisv', 'STDBILLEXT01', 'STDAPP01EXT', 'STDBILL01', 'STDBILL01', 'STDBILL01', '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demoisv_std_bill_ext.form.json', 'UTF-8'), 
    '<FormMetadata><Items><BillFormAp action="edit" oid="STDBILL01"><Key>demoisv_std_bill_ext</Key><Name>标准单据扩展</Name><Rules><FormRule action="edit" oid="std_frule_lock"><Description>已审核时锁定金额和备注</Description></FormRule><FormRule><Id>stdext_frule_remark</Id><Description>已关闭时隐藏备注</Description><PreCondition>isclosed = true</PreCondition><PreDescription>已关闭</PreDescription><Enabled>true</Enabled><IsvFlag>demoisv</IsvFlag><TrueActions><TrueAction><Id>stdext_fact_hide</Id><ActionType>hide</ActionType><Description>隐藏备注</Description><Fields><Field>demoisv_remark</Field></Fields></TrueAction></TrueActions><FalseActions></FalseActions></FormRule></Rules></BillFormAp><FieldAp><Id>stdext_remark_ap</Id><Key>demoisv_remark</Key><Name>备注</Name><ParentId>STDBILL01</ParentId><FieldId>stdext_remark</FieldId></FieldAp></Items></FormMetadata>');
INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype, ftype, fisv, fbizappid, fparentid, fmasterid, finheritpath,
  fisextended, fisinherit, fenabled, fversion, fcreatedate, fmodifydate, fmodifierid, fdata, fdataxml) VALUES
  ('DEMOMATERIAL01', 'demo_material', 'BaseFormModel', '0', 'demoisv', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_material.entity.json', 'UTF-8'), NULL),
  ('DEMOPURORDER01', 'demo_purorder', 'BillFormModel', '0', 'demoisv', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_purorder.entity.json', 'UTF-8'), NULL),
  ('DEMODYNFORM01', 'demo_dynform', 'DynamicFormModel', '0', 'demoisv', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_dynform.entity.json', 'UTF-8'), NULL),
  ('DEMOSALERPT01', 'demo_salereport', 'ReportFormModel', '0', 'demoisv', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_salereport.entity.json', 'UTF-8'), NULL),
  ('DEMOPARAM01', 'demo_param', 'ParameterFormModel', '0', 'demoisv', 'DEMOAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_param.entity.json', 'UTF-8'), NULL),
  ('DEMOMATEXT01', 'demo_material_ext', 'BaseFormModel', '2', 'demoisv', 'DEMOAPP01EXT', 'DEMOMATERIAL01', 'DEMOMATERIAL01', 'DEMOMATERIAL01', '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demo_material_ext.entity.json', 'UTF-8'), 
    '<EntityMetadata><Items><BaseEntity action="edit" oid="DEMOMATERIAL01"><Key>demo_material_ext</Key><Name>物料扩展</Name></BaseEntity><TextField><Id>matext_brand</Id><Key>brand</Key><Name>品牌</Name><ParentId>DEMOMATERIAL01</ParentId><FieldName>fbrand</FieldName></TextField></Items></EntityMetadata>'),
  ('OTHERBILL01', 'other_bill', 'BillFormModel', '0', 'otherisv', 'OTHERAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/other_bill.entity.json', 'UTF-8'), NULL),
  ('OTHERNOEXT01', 'other_noext', 'BillFormModel', '0', 'otherisv', 'OTHERAPP01', NULL, NULL, NULL, '0', '0', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/other_noext.entity.json', 'UTF-8'), NULL),
  ('OTHERMATERIAL01', 'other_material', 'BaseFormModel', '0', 'otherisv', 'OTHERAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/other_material.entity.json', 'UTF-8'), NULL),
  ('OTHERMATEXT01', 'demoisv_other_material_ext', 'BaseFormModel', '2', 'demoisv', 'OTHERAPP01EXT', 'OTHERMATERIAL01', 'OTHERMATERIAL01', 'OTHERMATERIAL01', '1', '1', '0', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demoisv_other_material_ext.entity.json', 'UTF-8'), 
    '<EntityMetadata><Items><BaseEntity action="edit" oid="OTHERMATERIAL01"><Key>demoisv_other_material_ext</Key><Name>合作物料扩展</Name></BaseEntity><TextField><Id>omext_origin</Id><Key>demoisv_origin</Key><Name>产地</Name><ParentId>OTHERMATERIAL01</ParentId><FieldName>fdemoisv_origin</FieldName></TextField></Items></EntityMetadata>'),
  ('OTHERBILL02', 'other_bill2', 'BillFormModel', '0', 'otherisv', 'OTHERAPP02', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/other_bill2.entity.json', 'UTF-8'), NULL),
  ('STDBILL01', 'std_bill', 'BillFormModel', '0', 'stdisv', 'STDAPP01', NULL, NULL, NULL, '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/std_bill.entity.json', 'UTF-8'), NULL),
  ('STDBILLEXT01', 'demoisv_std_bill_ext', 'BillFormModel', '2', 'demoisv', 'STDAPP01EXT', 'STDBILL01', 'STDBILL01', 'STDBILL01', '1', '1', '1', 1, TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demoisv_std_bill_ext.entity.json', 'UTF-8'), 
    '<EntityMetadata><Items><BillEntity action="edit" oid="STDBILL01"><Key>demoisv_std_bill_ext</Key><Name>标准单据扩展</Name><Operations><Operation action="edit" oid="std_op_save"><Validations><Validation><Id>demoisv_val_amount</Id><Description>金额大于零</Description><Enabled>true</Enabled><IsvFlag>demoisv</IsvFlag></Validation></Validations></Operation><Operation action="edit" oid="std_op_audit"><LogEnable>true</LogEnable></Operation><Operation><Id>demoisv_op_close</Id><Key>demoisv_close</Key><Name>关闭</Name><OperationType>donothing</OperationType><IsvFlag>demoisv</IsvFlag></Operation></Operations><Rules><BizRule action="edit" oid="std_rule_currency"><Description>关闭后清空币别和备注</Description><TrueActions><FormulaAction><Id>stdext_act_remark</Id><ActionType>FormulaAction</ActionType><Description>备注 = 空</Description><Expression>demoisv_remark = null</Expression><RET>0</RET><IsvFlag>demoisv</IsvFlag></FormulaAction></TrueActions></BizRule><BizRule><Id>stdext_rule_remark</Id><Description>有金额时写备注</Description><PreCondition>amount &gt; 0</PreCondition><PreDescription>金额 &gt; 0</PreDescription><Enabled>true</Enabled><IsvFlag>demoisv</IsvFlag><TrueActions><FormulaAction><Id>stdext_act_remarkset</Id><ActionType>FormulaAction</ActionType><Description>备注 = 有金额</Description><Expression>demoisv_remark = ''有金额''</Expression><RET>0</RET><IsvFlag>demoisv</IsvFlag></FormulaAction></TrueActions><FalseActions></FalseActions></BizRule></Rules><NetworkControl><NetCtrlOperation><Id>std_op_submit</Id><GroupId>default_netctrl</GroupId><OperationKey>submit</OperationKey><Key>submit</Key></NetCtrlOperation></NetworkControl><PermissionItems><PermissionItem><Id>PERMITEMCLOSE01</Id><ItemId>PERMITEMCLOSE01</ItemId><Index>1</Index><IsvFlag>demoisv</IsvFlag></PermissionItem><PermissionItem action="edit" oid="4715a0df000000ac"><Index>2</Index></PermissionItem></PermissionItems><PermissionDimension><PublishApps>[&quot;STDAPP01&quot;,&quot;STDAPP01EXT&quot;]</PublishApps></PermissionDimension></BillEntity><TextField><Id>stdext_remark</Id><Key>demoisv_remark</Key><Name>备注</Name><ParentId>STDBILL01</ParentId><FieldName>fdemoisv_remark</FieldName><IsvFlag>demoisv</IsvFlag></TextField></Items></EntityMetadata>');
INSERT INTO t_meta_formdesign_l (fid, flocaleid, fname) VALUES
  ('DEMOMATERIAL01', 'zh_CN', '物料'), ('DEMOMATERIAL01', 'en_US', 'Material'),
  ('DEMOPURORDER01', 'zh_CN', '采购订单'), ('DEMOPURORDER01', 'en_US', 'Purchase order'),
  ('DEMOPURLAYOUT01', 'zh_CN', '采购订单简易布局'), ('DEMOPURLAYOUT01', 'en_US', 'Purchase order simple layout'),
  ('DEMODYNFORM01', 'zh_CN', '动态表单'), ('DEMODYNFORM01', 'en_US', 'Dynamic form'),
  ('DEMOSALERPT01', 'zh_CN', '销售报表'), ('DEMOSALERPT01', 'en_US', 'Sales report'),
  ('DEMOPARAM01', 'zh_CN', '应用参数'), ('DEMOPARAM01', 'en_US', 'App parameters'),
  ('DEMOMATEXT01', 'zh_CN', '物料扩展'), ('DEMOMATEXT01', 'en_US', 'Material extension'),
  ('OTHERBILL01', 'zh_CN', '合作单据'), ('OTHERBILL01', 'en_US', 'Partner bill'),
  ('OTHERNOEXT01', 'zh_CN', '封闭单据'), ('OTHERNOEXT01', 'en_US', 'Closed bill'),
  ('OTHERMATERIAL01', 'zh_CN', '合作物料'), ('OTHERMATERIAL01', 'en_US', 'Partner material'),
  ('OTHERMATEXT01', 'zh_CN', '合作物料扩展'), ('OTHERMATEXT01', 'en_US', 'Partner material extension'),
  ('OTHERBILL02', 'zh_CN', '合作单据二'), ('OTHERBILL02', 'en_US', 'Partner bill 2'),
  ('STDBILL01', 'zh_CN', '标准单据'), ('STDBILL01', 'en_US', 'Standard bill'),
  ('STDBILLEXT01', 'zh_CN', '标准单据扩展'), ('STDBILLEXT01', 'en_US', 'Standard bill extension');
INSERT INTO t_meta_entitydesign_l (fid, flocaleid, fname, fnumber) VALUES
  ('DEMOMATERIAL01', 'zh_CN', '物料', 'demo_material'), ('DEMOMATERIAL01', 'en_US', 'Material', 'demo_material'),
  ('DEMOPURORDER01', 'zh_CN', '采购订单', 'demo_purorder'), ('DEMOPURORDER01', 'en_US', 'Purchase order', 'demo_purorder'),
  ('DEMODYNFORM01', 'zh_CN', '动态表单', 'demo_dynform'), ('DEMODYNFORM01', 'en_US', 'Dynamic form', 'demo_dynform'),
  ('DEMOSALERPT01', 'zh_CN', '销售报表', 'demo_salereport'), ('DEMOSALERPT01', 'en_US', 'Sales report', 'demo_salereport'),
  ('DEMOPARAM01', 'zh_CN', '应用参数', 'demo_param'), ('DEMOPARAM01', 'en_US', 'App parameters', 'demo_param'),
  ('DEMOMATEXT01', 'zh_CN', '物料扩展', 'demo_material_ext'), ('DEMOMATEXT01', 'en_US', 'Material extension', 'demo_material_ext'),
  ('OTHERBILL01', 'zh_CN', '合作单据', 'other_bill'), ('OTHERBILL01', 'en_US', 'Partner bill', 'other_bill'),
  ('OTHERNOEXT01', 'zh_CN', '封闭单据', 'other_noext'), ('OTHERNOEXT01', 'en_US', 'Closed bill', 'other_noext'),
  ('OTHERMATERIAL01', 'zh_CN', '合作物料', 'other_material'), ('OTHERMATERIAL01', 'en_US', 'Partner material', 'other_material'),
  ('OTHERMATEXT01', 'zh_CN', '合作物料扩展', 'demoisv_other_material_ext'), ('OTHERMATEXT01', 'en_US', 'Partner material extension', 'demoisv_other_material_ext'),
  ('OTHERBILL02', 'zh_CN', '合作单据二', 'other_bill2'), ('OTHERBILL02', 'en_US', 'Partner bill 2', 'other_bill2'),
  ('STDBILL01', 'zh_CN', '标准单据', 'std_bill'), ('STDBILL01', 'en_US', 'Standard bill', 'std_bill'),
  ('STDBILLEXT01', 'zh_CN', '标准单据扩展', 'demoisv_std_bill_ext'), ('STDBILLEXT01', 'en_US', 'Standard bill extension', 'demoisv_std_bill_ext');
-- The pages in their groups.
INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fbizunitid, fformid) VALUES
  ('RELDEMOMATERIAL01', 'DEMOAPP01', 'DEMOUNITBASE', 'DEMOMATERIAL01'),
  ('RELDEMOPURORDER01', 'DEMOAPP01', 'DEMOUNITPURBILL', 'DEMOPURORDER01'),
  ('RELDEMOPURLAYOUT01', 'DEMOAPP01', 'DEMOUNITPURBILL', 'DEMOPURLAYOUT01'),
  ('RELDEMODYNFORM01', 'DEMOAPP01', 'DEMOUNITMAIN', 'DEMODYNFORM01'),
  ('RELDEMOSALERPT01', 'DEMOAPP01', 'DEMOUNITREPORT', 'DEMOSALERPT01'),
  ('RELDEMOPARAM01', 'DEMOAPP01', 'DEMOUNITMAIN', 'DEMOPARAM01'),
  ('RELDEMOMATEXT01', 'DEMOAPP01EXT', 'DEMOEXTUNITMAIN', 'DEMOMATEXT01'),
  ('RELOTHERBILL01', 'OTHERAPP01', 'OTHERUNITMAIN', 'OTHERBILL01'),
  ('RELOTHERNOEXT01', 'OTHERAPP01', 'OTHERUNITMAIN', 'OTHERNOEXT01'),
  ('RELOTHERMATERIAL01', 'OTHERAPP01', 'OTHERUNITMAIN', 'OTHERMATERIAL01'),
  ('RELOTHERMATEXT01', 'OTHERAPP01EXT', 'OTHEREXTUNITMAIN', 'OTHERMATEXT01'),
  ('RELOTHERBILL02', 'OTHERAPP02', 'OTHER2UNITMAIN', 'OTHERBILL02'),
  ('RELSTDBILL01', 'STDAPP01', 'STDUNITMAIN', 'STDBILL01'),
  ('RELSTDBILLEXT01', 'STDAPP01EXT', 'STDEXTUNITMAIN', 'STDBILLEXT01');
-- The dynamic form is being edited by the other developer's user.
INSERT INTO t_devp_formlock (fnumber, fuserid) VALUES ('demo_dynform', 1003);

-- The code management settings of the developer portal app (83bfebc800003dac, root organisation, view
-- type 15), as the settings form saves them.
INSERT INTO t_bas_appparam (fappid, forgid, fviewtype, fdata) VALUES ('83bfebc800003dac', 100000, '15',
  '{"combo_mng_type":"git","git_url":"http://localhost:3000/demo/custom.git","git_branch":"master","git_multiparallel":false,"svn_url":"http://localhost:3690/svn/custom"}');

-- The admin's favourite app, and favourite pages: the developer's purchase order and the other developer's bill.
INSERT INTO t_meta_shortcut (fid, fuserid, fbizcloudid, fbizappid, fbizpageid) VALUES
  ('SHORTCUT01', 1001, 'DEMOCLOUD01', 'DEMOAPP01', ' '),
  ('SHORTCUTPURORDER', 1001, 'DEMOCLOUD01', 'DEMOAPP01', 'DEMOPURORDER01'),
  ('SHORTCUTOTHERBILL', 1001, 'OTHERCLOUD01', 'OTHERAPP01', 'OTHERBILL01');

-- Related layouts of the standard bill: the standard developer's layout, the developer's layout, and the
-- developer's extension of the standard layout (a child of it in the designer's layout tree); a layout of the
-- other developer's bill in the app that the developer has not extended.
INSERT INTO t_meta_formdesign (fid, fnumber, fmodeltype, ftype, fisv, fentityid, fbizappid, fparentid, fmasterid, finheritpath,
  fcreatedate, fmodifydate, fmodifierid, fdata, fdataxml) VALUES
  ('STDBILLLAYOUT01', 'std_bill_layout', 'BillFormModel', '0', 'stdisv', 'STDBILL01', 'STDAPP01', NULL, NULL, NULL,
    TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003, FILE_READ('classpath:data/meta/std_bill_layout.form.json', 'UTF-8'), NULL),
  ('DEMOSTDLAYOUT01', 'demoisv_std_bill_layout', 'BillFormModel', '0', 'demoisv', 'STDBILL01', 'STDAPP01EXT', NULL, NULL, NULL,
    TIMESTAMP '2024-03-02 09:00:00', TIMESTAMP '2024-03-02 09:00:00', 1001, FILE_READ('classpath:data/meta/demoisv_std_bill_layout.form.json', 'UTF-8'), NULL),
  ('DEMOSTDLAYEXT01', 'demoisv_std_bill_layout_ext', 'BillFormModel', '2', 'demoisv', 'STDBILL01', 'STDAPP01EXT', 'STDBILLLAYOUT01',
    'STDBILLLAYOUT01', 'STDBILLLAYOUT01', TIMESTAMP '2024-03-02 09:00:00', TIMESTAMP '2024-03-02 09:00:00', 1001,
    FILE_READ('classpath:data/meta/demoisv_std_bill_layout_ext.form.json', 'UTF-8'),
    '<FormMetadata><Items><BillFormAp action="edit" oid="STDBILLLAYOUT01"><Key>demoisv_std_bill_layout_ext</Key><Name>标准单据简易布局扩展</Name></BillFormAp></Items></FormMetadata>'),
  ('OTHERBILL2LAYOUT01', 'other_bill2_layout', 'BillFormModel', '0', 'otherisv', 'OTHERBILL02', 'OTHERAPP02', NULL, NULL, NULL,
    TIMESTAMP '2024-03-01 09:00:00', TIMESTAMP '2024-03-01 09:00:00', 1003, FILE_READ('classpath:data/meta/other_bill2_layout.form.json', 'UTF-8'), NULL);
INSERT INTO t_meta_formdesign_l (fid, flocaleid, fname) VALUES
  ('STDBILLLAYOUT01', 'zh_CN', '标准单据简易布局'), ('STDBILLLAYOUT01', 'en_US', 'Standard bill simple layout'),
  ('DEMOSTDLAYOUT01', 'zh_CN', '标准单据开发商布局'), ('DEMOSTDLAYOUT01', 'en_US', 'Standard bill developer layout'),
  ('DEMOSTDLAYEXT01', 'zh_CN', '标准单据简易布局扩展'), ('DEMOSTDLAYEXT01', 'en_US', 'Standard bill simple layout extension'),
  ('OTHERBILL2LAYOUT01', 'zh_CN', '合作单据二简易布局'), ('OTHERBILL2LAYOUT01', 'en_US', 'Partner bill 2 simple layout');
INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fbizunitid, fformid) VALUES
  ('RELSTDBILLLAYOUT01', 'STDAPP01', 'STDUNITMAIN', 'STDBILLLAYOUT01'),
  ('RELDEMOSTDLAYOUT01', 'STDAPP01EXT', 'STDEXTUNITMAIN', 'DEMOSTDLAYOUT01'),
  ('RELDEMOSTDLAYEXT01', 'STDAPP01EXT', 'STDEXTUNITMAIN', 'DEMOSTDLAYEXT01'),
  ('RELOTHERBILL2LAYOUT01', 'OTHERAPP02', 'OTHER2UNITMAIN', 'OTHERBILL2LAYOUT01');

-- Templates (fistemplate '1'), each with its form and entity metadata in data/meta: the public templates
-- of the page creation, one per model type, belong to no app; the business templates belong to the apps
-- of a cloud: the standard app, and the app of a model cloud (fismodel '1') whose apps serve the
-- developer's cloud as models (t_meta_bizcloudentry). One model may not be inherited.
INSERT INTO t_meta_bizcloud (fid, fnumber, fisv, fsequence, fismodel) VALUES ('MODELCLOUD01', 'model_cloud', 'stdisv', 4, '1');
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES
  ('MODELCLOUD01', 'zh_CN', '行业模型云'), ('MODELCLOUD01', 'en_US', 'Industry model cloud');
INSERT INTO t_meta_bizcloudentry (fentryid, fid, frefcloudid) VALUES ('MODELCLOUDREFDEMO', 'MODELCLOUD01', 'DEMOCLOUD01');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, ftype, fversion, fdeploystatus, fimage, fsequence) VALUES
  ('MODELAPP01', 'model_app', 'MODELCLOUD01', 'stdisv', '0', '1.0', 1, '', 9);
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES
  ('MODELAPP01', 'zh_CN', '行业模型应用'), ('MODELAPP01', 'en_US', 'Industry model app');
INSERT INTO t_meta_formdesign (fid, fnumber, fmodeltype, ftype, fisv, fentityid, fbizappid, fisinherit, fistemplate, fversion, fcreatedate,
  fmodifydate, fmodifierid, fdata) VALUES
  ('PUBTPLBILL01', 'pub_billtpl', 'BillFormModel', '0', 'stdisv', 'PUBTPLBILL01', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_billtpl.form.json', 'UTF-8')),
  ('PUBTPLBASE01', 'pub_basetpl', 'BaseFormModel', '0', 'stdisv', 'PUBTPLBASE01', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_basetpl.form.json', 'UTF-8')),
  ('PUBTPLDYN01', 'pub_dynformtpl', 'DynamicFormModel', '0', 'stdisv', 'PUBTPLDYN01', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_dynformtpl.form.json', 'UTF-8')),
  ('PUBTPLMOB01', 'pub_mobformtpl', 'MobileFormModel', '0', 'stdisv', 'PUBTPLMOB01', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_mobformtpl.form.json', 'UTF-8')),
  ('PUBTPLCARD01', 'pub_cardtpl', 'CardModel', '0', 'stdisv', 'PUBTPLCARD01', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_cardtpl.form.json', 'UTF-8')),
  ('PUBTPLRPT01', 'pub_reporttpl', 'ReportFormModel', '0', 'stdisv', 'PUBTPLRPT01', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_reporttpl.form.json', 'UTF-8')),
  ('PUBTPLPARAM01', 'pub_paramtpl', 'ParameterFormModel', '0', 'stdisv', 'PUBTPLPARAM01', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_paramtpl.form.json', 'UTF-8')),
  ('MODELPURBILL01', 'mdl_purbill', 'BillFormModel', '0', 'stdisv', 'MODELPURBILL01', 'MODELAPP01', '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/mdl_purbill.form.json', 'UTF-8')),
  ('MODELMATERIAL01', 'mdl_material', 'BaseFormModel', '0', 'stdisv', 'MODELMATERIAL01', 'MODELAPP01', '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/mdl_material.form.json', 'UTF-8')),
  ('MODELOLDBILL01', 'mdl_oldbill', 'BillFormModel', '0', 'stdisv', 'MODELOLDBILL01', 'MODELAPP01', '0', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/mdl_oldbill.form.json', 'UTF-8')),
  ('STDBILLTPL01', 'std_billtpl', 'BillFormModel', '0', 'stdisv', 'STDBILLTPL01', 'STDAPP01', '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/std_billtpl.form.json', 'UTF-8'));
INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype, ftype, fisv, fbizappid, fisinherit, fistemplate, fversion, fcreatedate,
  fmodifydate, fmodifierid, fdata) VALUES
  ('PUBTPLBILL01', 'pub_billtpl', 'BillFormModel', '0', 'stdisv', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_billtpl.entity.json', 'UTF-8')),
  ('PUBTPLBASE01', 'pub_basetpl', 'BaseFormModel', '0', 'stdisv', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_basetpl.entity.json', 'UTF-8')),
  ('PUBTPLDYN01', 'pub_dynformtpl', 'DynamicFormModel', '0', 'stdisv', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_dynformtpl.entity.json', 'UTF-8')),
  ('PUBTPLMOB01', 'pub_mobformtpl', 'MobileFormModel', '0', 'stdisv', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_mobformtpl.entity.json', 'UTF-8')),
  ('PUBTPLCARD01', 'pub_cardtpl', 'CardModel', '0', 'stdisv', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_cardtpl.entity.json', 'UTF-8')),
  ('PUBTPLRPT01', 'pub_reporttpl', 'ReportFormModel', '0', 'stdisv', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_reporttpl.entity.json', 'UTF-8')),
  ('PUBTPLPARAM01', 'pub_paramtpl', 'ParameterFormModel', '0', 'stdisv', NULL, '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/pub_paramtpl.entity.json', 'UTF-8')),
  ('MODELPURBILL01', 'mdl_purbill', 'BillFormModel', '0', 'stdisv', 'MODELAPP01', '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/mdl_purbill.entity.json', 'UTF-8')),
  ('MODELMATERIAL01', 'mdl_material', 'BaseFormModel', '0', 'stdisv', 'MODELAPP01', '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/mdl_material.entity.json', 'UTF-8')),
  ('MODELOLDBILL01', 'mdl_oldbill', 'BillFormModel', '0', 'stdisv', 'MODELAPP01', '0', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/mdl_oldbill.entity.json', 'UTF-8')),
  ('STDBILLTPL01', 'std_billtpl', 'BillFormModel', '0', 'stdisv', 'STDAPP01', '1', '1', 1, TIMESTAMP '2024-01-01 09:00:00', TIMESTAMP '2024-01-01 09:00:00', 1003,
    FILE_READ('classpath:data/meta/std_billtpl.entity.json', 'UTF-8'));
INSERT INTO t_meta_formdesign_l (fid, flocaleid, fname) VALUES
  ('PUBTPLBILL01', 'zh_CN', '单据模板'), ('PUBTPLBILL01', 'en_US', 'Bill template'),
  ('PUBTPLBASE01', 'zh_CN', '基础资料模板'), ('PUBTPLBASE01', 'en_US', 'Basic data template'),
  ('PUBTPLDYN01', 'zh_CN', '动态表单模板'), ('PUBTPLDYN01', 'en_US', 'Dynamic form template'),
  ('PUBTPLMOB01', 'zh_CN', '移动表单模板'), ('PUBTPLMOB01', 'en_US', 'Mobile form template'),
  ('PUBTPLCARD01', 'zh_CN', '卡片模板'), ('PUBTPLCARD01', 'en_US', 'Card template'),
  ('PUBTPLRPT01', 'zh_CN', '报表模板'), ('PUBTPLRPT01', 'en_US', 'Report template'),
  ('PUBTPLPARAM01', 'zh_CN', '参数模板'), ('PUBTPLPARAM01', 'en_US', 'Parameter template'),
  ('MODELPURBILL01', 'zh_CN', '采购单模型'), ('MODELPURBILL01', 'en_US', 'Purchase bill model'),
  ('MODELMATERIAL01', 'zh_CN', '物料模型'), ('MODELMATERIAL01', 'en_US', 'Material model'),
  ('MODELOLDBILL01', 'zh_CN', '旧单据模型'), ('MODELOLDBILL01', 'en_US', 'Old bill model'),
  ('STDBILLTPL01', 'zh_CN', '标准单据模型'), ('STDBILLTPL01', 'en_US', 'Standard bill model');
INSERT INTO t_meta_entitydesign_l (fid, flocaleid, fname, fnumber) VALUES
  ('PUBTPLBILL01', 'zh_CN', '单据模板', 'pub_billtpl'), ('PUBTPLBILL01', 'en_US', 'Bill template', 'pub_billtpl'),
  ('PUBTPLBASE01', 'zh_CN', '基础资料模板', 'pub_basetpl'), ('PUBTPLBASE01', 'en_US', 'Basic data template', 'pub_basetpl'),
  ('PUBTPLDYN01', 'zh_CN', '动态表单模板', 'pub_dynformtpl'), ('PUBTPLDYN01', 'en_US', 'Dynamic form template', 'pub_dynformtpl'),
  ('PUBTPLMOB01', 'zh_CN', '移动表单模板', 'pub_mobformtpl'), ('PUBTPLMOB01', 'en_US', 'Mobile form template', 'pub_mobformtpl'),
  ('PUBTPLCARD01', 'zh_CN', '卡片模板', 'pub_cardtpl'), ('PUBTPLCARD01', 'en_US', 'Card template', 'pub_cardtpl'),
  ('PUBTPLRPT01', 'zh_CN', '报表模板', 'pub_reporttpl'), ('PUBTPLRPT01', 'en_US', 'Report template', 'pub_reporttpl'),
  ('PUBTPLPARAM01', 'zh_CN', '参数模板', 'pub_paramtpl'), ('PUBTPLPARAM01', 'en_US', 'Parameter template', 'pub_paramtpl'),
  ('MODELPURBILL01', 'zh_CN', '采购单模型', 'mdl_purbill'), ('MODELPURBILL01', 'en_US', 'Purchase bill model', 'mdl_purbill'),
  ('MODELMATERIAL01', 'zh_CN', '物料模型', 'mdl_material'), ('MODELMATERIAL01', 'en_US', 'Material model', 'mdl_material'),
  ('MODELOLDBILL01', 'zh_CN', '旧单据模型', 'mdl_oldbill'), ('MODELOLDBILL01', 'en_US', 'Old bill model', 'mdl_oldbill'),
  ('STDBILLTPL01', 'zh_CN', '标准单据模型', 'std_billtpl'), ('STDBILLTPL01', 'en_US', 'Standard bill model', 'std_billtpl');

-- Operation types: those served by a class work on the entity's data (new and donothing do not).
INSERT INTO t_meta_operationtype (fid, fnumber, fsettingformid, fopserviceclass, fsequence) VALUES
  ('OPTYPE_NEW', 'new', NULL, NULL, 1),
  ('OPTYPE_SAVE', 'save', NULL, 'kd.bos.business.operate.Save', 2),
  ('OPTYPE_SUBMIT', 'submit', NULL, 'kd.bos.business.operate.Submit', 3),
  ('OPTYPE_AUDIT', 'audit', NULL, 'kd.bos.business.operate.Audit', 4),
  ('OPTYPE_UNAUDIT', 'unaudit', NULL, 'kd.bos.business.operate.UnAudit', 5),
  ('OPTYPE_DELETE', 'delete', NULL, 'kd.bos.business.operate.Delete', 6),
  ('OPTYPE_DONOTHING', 'donothing', NULL, NULL, 7);

-- Business extension cases of the standard bill (the save check made first) and of another page, with
-- the plugins bound to them; the other developer's user edits the price case (a network lock of
-- bos_bizextpluginbind's modify).
INSERT INTO t_meta_bizextcase (fid, fnumber, fobjecttype, fcreatetime, fbizappid) VALUES
  ('BIZEXTCASE_STD_PRICE', 'std_bill_price', 'std_bill', TIMESTAMP '2024-03-01 10:00:00', 'STDAPP01'),
  ('BIZEXTCASE_STD_SAVE', 'std_bill_savecheck', 'std_bill', TIMESTAMP '2024-03-01 09:30:00', 'STDAPP01EXT'),
  ('BIZEXTCASE_OTHER_BILL', 'other_bill_check', 'other_bill', TIMESTAMP '2024-03-01 09:00:00', 'OTHERAPP01');
INSERT INTO t_meta_bizextcase_l (fid, flocaleid, fname) VALUES
  ('BIZEXTCASE_STD_PRICE', 'zh_CN', '单价取数'), ('BIZEXTCASE_STD_PRICE', 'en_US', 'Price fetch'),
  ('BIZEXTCASE_STD_SAVE', 'zh_CN', '保存校验'), ('BIZEXTCASE_STD_SAVE', 'en_US', 'Save check'),
  ('BIZEXTCASE_OTHER_BILL', 'zh_CN', '合作单据校验'), ('BIZEXTCASE_OTHER_BILL', 'en_US', 'Partner bill check');
INSERT INTO t_meta_bizextplugin (fid, fparentid, fseq, fpluginclass) VALUES
  ('BIZEXTPLUGIN_SAVE_DEMO', 'BIZEXTCASE_STD_SAVE', 0, 'demoisv.bizext.SaveCheckPlugin'),
  ('BIZEXTPLUGIN_SAVE_STD', 'BIZEXTCASE_STD_SAVE', 1, 'stdisv.bizext.SaveCheckPlugin'),
  ('BIZEXTPLUGIN_PRICE_STD', 'BIZEXTCASE_STD_PRICE', 0, 'stdisv.bizext.PricePlugin');
INSERT INTO t_bas_datamutex (fentitykey, fobjid, fgroupid, fuserid) VALUES
  ('bos_bizextpluginbind', 'BIZEXTCASE_STD_PRICE', 'modify', 1003);

-- Generic extension points of operations: the check before an operation is open by default, the notice
-- after it is not. The standard bill locks the check on delete and opens the notice on audit (its
-- ExtElements); its save has a plugin of the standard developer, and the developer's extension adds one.
INSERT INTO t_meta_genextcase (fid, fnumber, finterface, flifeevent, fdef_open, ftemplate_tag, fdesc_tag) VALUES
  ('GENEXTCASE_BEFOREOP', 'beforeop_check', 'IOperationCheckExt', 'beforeExecuteOperationTransaction', '1',
    '{"KEY_SAMPLE_TEXT":"```\nexport class CheckPlugin implements IOperationCheckExt {\n}\n```"}',
    '{"KEY_SAMPLE_TEXT":"# 操作前校验\n操作执行前校验数据。"}'),
  ('GENEXTCASE_AFTEROP', 'afterop_notify', 'IOperationNotifyExt', 'afterExecuteOperationTransaction', '0', NULL,
    '{"KEY_SAMPLE_TEXT":"# 操作后通知\n操作执行后发出通知。"}');
INSERT INTO t_meta_genextcase_l (fid, flocaleid, fname) VALUES
  ('GENEXTCASE_BEFOREOP', 'zh_CN', '操作前校验'), ('GENEXTCASE_BEFOREOP', 'en_US', 'Check before operation'),
  ('GENEXTCASE_AFTEROP', 'zh_CN', '操作后通知'), ('GENEXTCASE_AFTEROP', 'en_US', 'Notice after operation');
-- The developer's scripts of its generic and business plugins (the standard developer's have none here).
INSERT INTO t_ide_pluginscript (fid, fnumber, fclassname, fbizappid, fbizunitid, fisv) VALUES
  ('PLUGINSCRIPT_GENSAVE', 'demoisv_gensavecheck', 'demoisv.genext.SaveCheck', 'STDAPP01EXT', 'STDEXTUNITMAIN', 'demoisv'),
  ('PLUGINSCRIPT_BIZSAVE', 'demoisv_bizsavecheck', 'demoisv.bizext.SaveCheckPlugin', 'STDAPP01EXT', 'STDEXTUNITMAIN', 'demoisv');
INSERT INTO t_ide_pluginscript_l (fid, flocaleid, fname) VALUES
  ('PLUGINSCRIPT_GENSAVE', 'zh_CN', '示例保存校验'), ('PLUGINSCRIPT_BIZSAVE', 'zh_CN', '示例保存业务插件');

-- Permission items (the platform's view, add, modify and delete, and the developer's close item) and the
-- permission control types (by the main organisation, by material, whose business object is the developer's
-- material, or none).
INSERT INTO t_perm_permitem (fid, fnumber) VALUES
  ('47150e89000000ac', 'view'), ('47156aff000000ac', 'addnew'), ('4715a0df000000ac', 'modify'),
  ('4715e1f1000000ac', 'delete'), ('PERMITEMCLOSE01', 'demoisv_close');
INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES
  ('47150e89000000ac', 'zh_CN', '查看'), ('47150e89000000ac', 'en_US', 'View'),
  ('47156aff000000ac', 'zh_CN', '新增'), ('47156aff000000ac', 'en_US', 'Add'),
  ('4715a0df000000ac', 'zh_CN', '修改'), ('4715a0df000000ac', 'en_US', 'Modify'),
  ('4715e1f1000000ac', 'zh_CN', '删除'), ('4715e1f1000000ac', 'en_US', 'Delete'),
  ('PERMITEMCLOSE01', 'zh_CN', '关闭'), ('PERMITEMCLOSE01', 'en_US', 'Close');
INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid) VALUES
  ('PERMCTRLORG', 'DIM_ORG', NULL), ('PERMCTRLMATERIAL', 'DIM_MATERIAL', 'DEMOMATERIAL01'), ('PERMCTRLNULL', 'DIM_NULL', NULL);
INSERT INTO t_perm_ctrltype_l (fid, flocaleid, fname) VALUES
  ('PERMCTRLORG', 'zh_CN', '主业务组织'), ('PERMCTRLORG', 'en_US', 'Main business organisation'),
  ('PERMCTRLMATERIAL', 'zh_CN', '物料'), ('PERMCTRLMATERIAL', 'en_US', 'Material'),
  ('PERMCTRLNULL', 'zh_CN', '不控制'), ('PERMCTRLNULL', 'en_US', 'None');
