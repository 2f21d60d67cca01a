-- Seed of the stand-in's database. The setting host.seed names another file to start on other data.

-- An admin who holds the permission items that the portal checks, and a user who holds none.
INSERT INTO t_sec_user (fid, fnumber, fname, favatar, fisadmin, ftheme) VALUES
  (1001, 'admin', '管理员', '/images/pc/emotion/admin_82_82.png', '1', '1'),
  (1002, 'guest', '访客', NULL, '0', NULL);
INSERT INTO t_perm_userperm (fuserid, fentitytypeid, fpermitemid) VALUES
  (1001, 'bos_devportal_bizapplist', '47150e89000000ac'),
  (1001, 'bos_devportal_bizapplist', '47156aff000000ac'),
  (1001, 'bos_devportal_bizapplist', '4715a0df000000ac'),
  (1001, 'bos_devportal_bizapplist', '4715e1f1000000ac'),
  (1001, 'pc_devportal_main', '47150e89000000ac'),
  (1001, 'bos_app_isolation', '47150e89000000ac');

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
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, fmasterid, fversion, fdeploystatus, fimage, fsequence) VALUES
  ('DEMOAPP01', 'demo_app', 'DEMOCLOUD01', 'demoisv', NULL, '1.0', 1, 'images/app/demo_app.png', 1),
  ('DEMOAPP01EXT', 'demo_app_ext', 'DEMOCLOUD01', 'demoisv', 'DEMOAPP01', NULL, 1, '', 2),
  ('DEMOREPORT01', 'demo_report', 'OTHERCLOUD01', 'demoisv', NULL, '2.0', 2, '', 3),
  ('OTHERAPP01', 'other_app', 'OTHERCLOUD01', 'otherisv', NULL, '1.0', 1, '', 4);
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES
  ('DEMOAPP01', 'zh_CN', '示例应用'), ('DEMOAPP01', 'en_US', 'Demo app'),
  ('DEMOAPP01EXT', 'zh_CN', '示例应用扩展'), ('DEMOAPP01EXT', 'en_US', 'Demo app extension'),
  ('DEMOREPORT01', 'zh_CN', '示例报表'), ('DEMOREPORT01', 'en_US', 'Demo reports'),
  ('OTHERAPP01', 'zh_CN', '合作应用'), ('OTHERAPP01', 'en_US', 'Partner app');

-- The admin's favourite app.
INSERT INTO t_meta_shortcut (fid, fuserid, fbizcloudid, fbizappid, fbizpageid) VALUES
  ('SHORTCUT01', 1001, 'DEMOCLOUD01', 'DEMOAPP01', ' ');
