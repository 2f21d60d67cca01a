/*
 * Shows the current ISV's business apps as cards in a card entry, grouped by business cloud, with
 * icon operations on each cloud group. When new data is created, the DCS flag goes into the page
 * cache first, the card view control metadata is adjusted, the apps are listed, and DCS project
 * info is loaded last. listApp buckets the apps by cloud id, fills one row per app in loadAppData,
 * and then builds the group rows in loadCloudData from the row indexes that loadAppData recorded.
 * The groups are cached as JSON and attached to every grid bind by entryGridBindData, so they must
 * be cached before updateView starts a bind.
 */
package kd.bos.custom.home;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSIconOperatePluginProxy;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.cardentry.CardGroupRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * Serves both as the form plugin and as the bind-data listener of its own card entry grid;
 * initialize registers it as that listener.
 */
public class CustomAppListPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {
   private static Log log = LogFactory.getLog(CustomAppListPlugin.class);

   private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
   /**
    * Resource project for this plugin's own localized labels; the checkup messages are loaded from
    * the devportal project above it.
    */
   protected static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";

   /**
    * Entity queried for apps and their extensions; the list entity below is the one whose page
    * permission is checked before a checkup.
    */
   private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
   private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";
   private static final String KEY_BIZCLOUDID = "bizcloudid";

   protected static final String Key_EntryEntity = "entryentity";
   protected static final String Key_CardExportFlex = "exporticonflex";

   protected static final String Key_ExportIcon = "exporticon";
   private static final String Key_CardDisabledFlex = "disableflex";
   private static final String Key_CardEnableFlex = "enableflex";
   private static final String Key_DisabledFlex = "disableiconflex";
   private static final String Key_EnableFlex = "enableiconflex";
   protected static final String Key_EnableIcon = "enableicon";
   protected static final String Key_DisableIcon = "disableicon";

   private static final String Key_CardSourceFlex = "sourceflex";

   private static final String Key_ExtLabel = "extlab";

   /**
    * Icon colours for the collected and uncollected states, read by genCollectProps.
    */
   private static final String Key_List_Color_Collected = "#FF991C";
   private static final String Key_List_Color_UnCollected = "#666";

   private static final String Key_FontClass_Collected = "kdfont kdfont-shoucang";
   private static final String Key_FontClass_UnCollected = "kdfont kdfont-shoucangxuanzhong";

   protected static final String Key_ID = "id";
   private static final String Key_Number = "number";
   private static final String Key_Name = "name";
   private static final String Key_BizCloud = "bizCloud";

   protected static final String Key_CardId = "cardid";
   protected static final String Key_CardType = "cardtype";
   protected static final String Key_CardCloudId = "cardcloudid";
   private static final String Key_CardImage = "cardimage";
   protected static final String Key_CardName = "cardname";
   protected static final String Key_CardNumber = "cardnumber";
   private static final String Key_CardIsCollected = "cardiscollected";
   /**
    * Holds the app's deploy status, where 2 marks the disabled state in every visibility branch
    * below.
    */
   private static final String Key_CardStatus = "cardstatus";
   private static final String Key_CardSourceApp = "cardsourceapp";
   private static final String Key_CardVersion = "cardversion";
   protected static final String Key_CardIsv = "cardisv";

   private static final String Key_Isv = "isv";

   /**
    * Page-cache key for the serialized CardGroupRow list; listApp removes it when there are no
    * apps, so no stale groups are bound.
    */
   private static final String Key_EntryGroupData = "entryGroupData";

   protected static final String Key_AddCloud = "addcloud";
   protected static final String Key_EditCloud = "editcloud";
   protected static final String Key_ViewCloud = "viewcloud";
   protected static final String Key_DeleteCloud = "delcloud";
   /**
    * Op ids of the code-sync icons; buildGropOp adds at most the SVN one or the two Git ones, and
    * none in DCS mode.
    */
   protected static final String Key_CLSVNCommit = "svnclcommit";
   protected static final String Key_CLGITCommit = "gitclcommit";
   protected static final String Key_CLGITPush = "gitclpush";

   //单【包】模式
   protected static final String KEY_DCS_MODE = "dcsMode";
   //dcs主分录
   protected static final String Key_EntryEntity_PROJECT = "entryentity1";
   //项目编码
   protected static final String Key_PROJECT_NUMBER = "projectnumber";
   //操作列 更新dcs回调
   protected static final String KEY_DCS_PROJECT_PULL_CALL_BACK = "dcsprojectpullCallback";
   /**
    * DCS option and callback keys, kept protected for subclasses and the DCS icon proxy.
    */
   protected static final String KEY_DCS_GIT_ACCOUNT_SET = "dcsgitaccountset";
   protected static final String KEY_DCS_GIT_ACCOUNT_SET_CALL_BACK = "dcsgitaccountsetCallback";
   protected static final String Key_DCS_APP_PULL = "dcsapppull";
   protected static final String Key_DCS_ICON = "dcsicon";

   @Override
   public void initialize() {
      super.initialize();
      EntryGrid entryGrid = this.getControl(Key_EntryEntity);
      // Without this registration entryGridBindData never runs, and the card entry is bound with
      // no group data.
      entryGrid.addDataBindListener(this);
   }

   @Override
   public void entryGridBindData(EntryGridBindDataEvent e) {
      // Runs the default bind handling before the groups are added to the same event data.
      EntryGridBindDataListener.super.entryGridBindData(e);
      String entryGroupDataStr = this.getPageCache().get(Key_EntryGroupData);
      // If nothing is cached, no "groups" key is added and the cards bind ungrouped.
      if (StringUtils.isNotBlank(entryGroupDataStr)) {
         List<CardGroupRow> groups = SerializationUtils.fromJsonStringToList(entryGroupDataStr, CardGroupRow.class);
         e.getData().put("groups", groups);
      }
   }

   @Override
   public void afterCreateNewData(EventObject e) {
      // Must come before listApp, because buildGropOp reads this cached flag while the group
      // operations are built.
      dcsMode();

      Map<String, Object> prop = new HashMap<>(1);
      // Sets the igp property on the card view control's metadata before any rows exist.
      prop.put("igp", true);
      this.getView().updateControlMetadata("cardentryviewap", prop);

      listApp();

      // Runs last and does nothing unless the cached DCS flag is "true".
      dcsProjectInfo();
   }

   private void dcsMode() {
      boolean dcsMode = DCSApiHandleUtil.checkDcsEnable();
      // Stored as "true" or "false"; readers compare against Boolean.TRUE.toString(), so a missing
      // entry counts as DCS off.
      this.getPageCache().put(KEY_DCS_MODE, String.valueOf(dcsMode));
   }

   protected void listApp() {
      List<QFilter> filters = new ArrayList<>(1);
      // Only apps whose isv field equals the current ISV id are listed.
      String isv = ISVService.getISVInfo().getId();
      filters.add(new QFilter(Key_Isv, "=", isv));
      Map<Object, DynamicObject> appData = CustomAppUtil.loadAppList(filters);
      // With no apps, existing rows are cleared, the cached groups are dropped and the no-data
      // panel replaces the grid.
      if (appData == null || appData.isEmpty()) {
         this.getModel().getDataEntity(true);
         DynamicObjectCollection rows = this.getModel().getEntryEntity(Key_EntryEntity);
         rows.clear();
         this.getPageCache().remove(Key_EntryGroupData);
         setNodataGuide(true);
         this.getView().updateView(Key_EntryEntity);
         return;
      }
      Set<String> masterIds = new HashSet<>(16);
      Map<String, List<DynamicObject>> groupData = new HashMap<>(16);
      // One pass collects the apps into buckets by cloud id and gathers the master ids of
      // extension apps; an app with a blank cloud id joins no bucket, so loadAppData fills no card
      // for it.
      appData.forEach((k, v) -> {
         if (v != null) {
            DynamicObject bizCloud = v.getDynamicObject("bizcloud");
            String bizCloudId = bizCloud == null ? "" : bizCloud.getString(Key_ID);
            if (StringUtils.isNotBlank(bizCloudId)) {
               groupData.computeIfAbsent(bizCloudId, e -> new ArrayList<>()).add(v);
            }
            String masterId = v.getString("masterid");
            if (StringUtils.isNotBlank(masterId)) {
               masterIds.add(masterId);
            }
         }
      });

      // Number of rows to create in one batch; loadAppData fills them in order from index 0.
      int count = groupData.values().stream().mapToInt(List::size).sum();

      filters.clear();
      // The filter list is reused: the ISV filter is replaced by an id-in filter, so the master
      // apps are found whatever their ISV.
      filters.add(new QFilter(Key_ID, "in", masterIds));
      Map<Object, DynamicObject> originAppData = CustomAppUtil.loadAppList(filters);

      // Maps cloud id to the row indexes of that cloud's apps; loadAppData fills it and
      // loadCloudData reads it, so this call order is required.
      Map<String, List<Integer>> idxMap = new HashMap<>(16);
      //应用分组
      loadAppData(groupData, count, originAppData, idxMap);
      //云分组
      loadCloudData(groupData, idxMap);

      // Shows the grid and hides the no-data panel before the refresh, which binds the newly
      // cached groups.
      setNodataGuide(false);
      this.getView().updateView(Key_EntryEntity);
   }

   private void loadCloudData(Map<String, List<DynamicObject>> groupData, Map<String, List<Integer>> idxMap) {
      // No clouds means no group rows are built and the cache entry is left as it was.
      if (groupData == null || groupData.isEmpty()) {
         return;
      }
      Set<String> cloudIds = groupData.keySet();
      List<DynamicObject> cloudData = CustomAppUtil.getCloudData(cloudIds);
      String isv = ISVService.getISVInfo().getId();
      // True when the current ISV passes AppUtils.isKingdeeIsv; it lets vendor clouds be deleted.
      boolean isKingdeeEnv = AppUtils.isKingdeeIsv(isv);
      List<CardGroupRow> groups = new ArrayList<>(10);
      for (DynamicObject cloud : cloudData) {
         if (cloud == null) {
            continue;
         }
         String id = cloud.getString("id");
         String name = cloud.getString("name");
         String cloudIsv = cloud.getString("isv");
         boolean isCurrentCloud = false;
         // A case-insensitive match with the current ISV makes this the editable cloud; a blank
         // cloud ISV never matches.
         if (StringUtils.isNotBlank(cloudIsv) && cloudIsv.equalsIgnoreCase(isv)) {
            isCurrentCloud = true;
         }
         boolean isKingdeeCloud = AppUtils.isKingdeeIsv(cloudIsv);
         CardGroupRow group = new CardGroupRow();
         group.setId(id);
         group.setName(name);
         group.setOps(buildGropOp(isCurrentCloud, isKingdeeCloud, isKingdeeEnv));
         // A cloud that has no recorded rows still gets a group, with no row indexes set.
         if (idxMap != null && idxMap.get(id) != null) {
            List<Integer> idxList = idxMap.get(id);
            group.setRowIdxs(idxList.toArray(new Integer[idxList.size()]));
         }
         groups.add(group);
      }
      // Serialized so that each later bind can rebuild the groups without querying again.
      this.getPageCache().put(Key_EntryGroupData, SerializationUtils.toJsonString(groups));
   }

   /**
    * Example: the current cloud with Git, DCS off and a non-vendor cloud gives gitclcommit,
    * gitclpush, editcloud, delcloud. Another ISV's vendor cloud in a non-vendor environment gives
    * viewcloud only.
    */
   private List<CardGroupRow.OpInfo> buildGropOp(boolean isCurrentCloud, boolean isKingdeeCloud, boolean isKingdeeEnv) {
      List<CardGroupRow.OpInfo> ops = new ArrayList<>();
      // Any value other than "git" or "svn" adds no sync icon; DCS mode forces "none" for the
      // current cloud.
      String codeManageType = DevportalUtil.getCodeManageType();
      if (isCurrentCloud) {
         boolean dcsMode = Boolean.TRUE.toString().equals(this.getPageCache().get(KEY_DCS_MODE));
         if (dcsMode) {
            //dcs模式 不允许使用CL同步
            codeManageType = "none";
         }
         if ("git".equals(codeManageType)) {
            ops.add(buildOp(Key_CLGITCommit, "kdfont kdfont-tijiao11", CardGroupRow.OpType.icon));
            ops.add(buildOp(Key_CLGITPush, "kdfont kdfont-tuisong", CardGroupRow.OpType.icon));
         } else if ("svn".equals(codeManageType)) {
            ops.add(buildOp(Key_CLSVNCommit, "kdfont kdfont-qianru", CardGroupRow.OpType.icon));
         }

         ops.add(buildOp(Key_EditCloud, "kdfont kdfont-bianji16", CardGroupRow.OpType.icon));
      } else {
         ops.add(buildOp(Key_ViewCloud, "kdfont kdfont-chakan8", CardGroupRow.OpType.icon));
      }

      //非原厂业务云，或当前为原厂环境时允许删除
      if (!isKingdeeCloud || isKingdeeEnv) {
         ops.add(buildOp(Key_DeleteCloud, "kdfont kdfont-shanchu18", CardGroupRow.OpType.icon));
      }
      return ops;
   }

   /**
    * The icon's font class is stored in the op's name, and its id carries the op key.
    */
   private CardGroupRow.OpInfo buildOp(String opKey, String icon, CardGroupRow.OpType type) {
      CardGroupRow.OpInfo op = new CardGroupRow.OpInfo();
      op.setId(opKey);
      op.setName(icon);
      op.setType(type);
      return op;
   }

   /**
    * Fills the rows created in advance, one app after another across all clouds, so that each
    * cloud's indexes are contiguous. Example: cloud A with two apps and then cloud B with one
    * gives A→[0,1] and B→[2]; the cloud order follows HashMap iteration.
    */
   private void loadAppData(Map<String, List<DynamicObject>> groupData, int count
         , Map<Object, DynamicObject> originAppData, Map<String, List<Integer>> idxMap) {
      if (groupData == null || groupData.isEmpty()) {
         return;
      }
      if (originAppData == null) {
         // A null master map becomes empty, so masterid lookups just miss and the source app stays
         // unset.
         originAppData = new HashMap<>(0);
      }
      // Rows must exist before the positional get below; index counts up from 0 for each app it
      // fills.
      this.getModel().batchCreateNewEntryRow(Key_EntryEntity, count);
      DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_EntryEntity);

      int index = 0;
      String domainUrl = UrlService.getDomainContextUrl();
      // Read once and used both for the collect-icon properties and for the cardiscollected flag.
      List<String> collectedIds = CustomAppUtil.getCollectedApps();
      // Fallback card version for apps whose own version is blank.
      String dbVersion = DBVersion.getVer();
      String isv = ISVService.getISVInfo().getId();

      EntryGrid entryGrid = this.getControl(Key_EntryEntity);
      for (Map.Entry<String, List<DynamicObject>> entry : groupData.entrySet()) {
         List<DynamicObject> appList = entry.getValue();
         if (appList == null) {
            continue;
         }
         String cloudId = entry.getKey();
         for (DynamicObject app : appList) {
            idxMap.computeIfAbsent(cloudId, e -> new ArrayList<>()).add(index);

            DynamicObject row = (DynamicObject) entryEntity.get(index);
            String image = app.getString("image");
            // Adds a leading slash, so the domain context URL and the path join with exactly one
            // separator; a blank image leaves only the domain URL.
            if (StringUtils.isNotBlank(image) && !image.startsWith("/")) {
               image = '/' + image;
            }
            int deployStatus = app.getInt("deploystatus");
            // Per-row custom properties that colour the collect icon; see genCollectProps.
            entryGrid.setCustomProperties(Key_EntryEntity, index, genCollectProps(collectedIds.contains(app.getString(Key_ID))));
            DynamicObject cloud = app.getDynamicObject(Key_BizCloud);
            String name = app.getString(Key_Name);
            String appVersion = app.getString("version");
            String version = dbVersion;
            if (StringUtils.isNotBlank(appVersion)) {
               version = appVersion;
            }
            String masterId = app.getString("masterid");
            // Every card starts with the original-app label; it is switched to the extension label
            // when masterid is set.
            LocaleString localeString = ResManager.getLocaleString("原厂", "CustomAppListPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN);
            // For an extension, the source app number is shown when its master was loaded, the
            // icon-flex toggles stay hidden, only the card flexes switch on deploy status, and the
            // extension label is shown.
            if (StringUtils.isNotBlank(masterId)) {
               DynamicObject originApp = originAppData.get(masterId);
               if (originApp != null) {
                  row.set(Key_CardSourceApp, originApp.getString(Key_Number));
               }
               localeString = ResManager.getLocaleString("扩展", "CustomAppListPlugin_1", BOS_CUSTOM_DEVPORTAL_PLUGIN);
               ((CardEntry) entryGrid).setChildVisible(false, index, new String[]{Key_DisabledFlex, Key_EnableFlex});
               // deploy status 2 means the app is disabled
               if (deployStatus != 2) {
                  ((CardEntry) entryGrid).setChildVisible(true, index, new String[]{Key_CardDisabledFlex});
                  ((CardEntry) entryGrid).setChildVisible(false, index, new String[]{Key_CardEnableFlex});
               } else {
                  ((CardEntry) entryGrid).setChildVisible(false, index, new String[]{Key_CardDisabledFlex});
                  ((CardEntry) entryGrid).setChildVisible(true, index, new String[]{Key_CardEnableFlex});
               }
               ((CardEntry) entryGrid).setChildVisible(true, index, new String[]{Key_ExtLabel});
            } else {
               ((CardEntry) entryGrid).setChildVisible(false, index, new String[]{Key_ExtLabel});
               // For a non-extension app the card flex and the icon flex switch together: status 2
               // shows both enable variants and any other status shows both disable variants.
               if (deployStatus != 2) {
                  ((CardEntry) entryGrid).setChildVisible(true, index, new String[]{Key_CardDisabledFlex, Key_EnableFlex});
                  ((CardEntry) entryGrid).setChildVisible(false, index, new String[]{Key_CardEnableFlex, Key_DisabledFlex});
               } else {
                  ((CardEntry) entryGrid).setChildVisible(false, index, new String[]{Key_CardDisabledFlex, Key_EnableFlex});
                  ((CardEntry) entryGrid).setChildVisible(true, index, new String[]{Key_CardEnableFlex, Key_DisabledFlex});
               }
            }
            // Whether the export flex shows is decided by isShowExport from the current ISV and
            // the app's ISV.
            String appIsv = app.getString(Key_Isv);
            ((CardEntry) entryGrid).setChildVisible(isShowExport(isv, appIsv), index, new String[]{Key_CardExportFlex});
            row.set(Key_CardType, localeString);
            row.set(Key_CardId, app.getString(Key_ID));
            // Uses the cloud's primary key, or null when the app has no cloud.
            row.set(Key_CardCloudId, cloud == null ? null : cloud.getPkValue());
            row.set(Key_CardImage, domainUrl + image);
            row.set(Key_CardName, name);
            row.set(Key_CardNumber, app.getString(Key_Number));
            row.set(Key_CardVersion, version);
            row.set(Key_CardIsv, app.getString(Key_Isv));
            // Stored as 1 or 0, matching the same collectedIds check used for the icon colour.
            row.set(Key_CardIsCollected, collectedIds.contains(app.getString(Key_ID)) ? 1 : 0);
            row.set(Key_CardStatus, deployStatus);

            // Advances once for each app filled, never once for each cloud.
            index++;
         }
      }
   }

   /**
    * Builds {collecticon: {fc, fontClass}}; for example, true gives fc "#FF991C" with the selected
    * shoucang font class, and false gives "#666" with the plain one.
    */
   protected Map<String, Object> genCollectProps(boolean isCollected) {
      String fontClass = "kdfont kdfont-shoucang";
      String fc = Key_List_Color_UnCollected;
      if (isCollected) {
         fontClass = "kdfont kdfont-shoucangxuanzhong";
         fc = Key_List_Color_Collected;
      }
      Map<String, Object> root = new HashMap<>();
      Map<String, Object> map = new HashMap<>();
      map.put("fc", fc);
      map.put("fontClass", fontClass);
      root.put("collecticon", map);
      return root;
   }

   /**
    * Opens a development checkup for the business cloud in arg, after a permission check and a
    * check that the cloud has at least one app.
    */
   private void goto_checkingPlugin(JSONObject arg) {
      // Checks page permission on the app list entity against a fixed permission item id; without
      // it only a message is shown.
      boolean isHasPermisson = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
      if (!isHasPermisson) {
         this.getView().showMessage(
               ResManager.loadKDString("无法修改“业务应用”，请先添加修改权限。", "BizAppListPlugin_61", BOS_DEVPORTAL_PLUGIN
                     , new Object[0]));
         return;
      }
      String cloudId = arg.getString(KEY_BIZCLOUDID);
      QFilter qCloudId = new QFilter("bizcloud", "=", cloudId);
      QFilter[] filters = new QFilter[]{qCloudId};
      // Checks that at least one app belongs to the cloud; otherwise a tip is shown for 3000 ms
      // and nothing opens.
      boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
      if (!exists) {
         this.getView().showTipNotification(ResManager.loadKDString("当前业务云下没有应用，请更换业务云进行体检。", "BizAppListPlugin_62", BOS_DEVPORTAL_PLUGIN,
               new Object[]{}), 3000);
         return;
      }
      // The page id comes from the parent page id, so each parent page has at most one checkup
      // tab, which is then reused.
      String checkPluginId = "checkplugin" + this.getView().getParentView().getPageId();
      IFormView checkPluginView = this.getView().getView(checkPluginId);
      // On first use a new tab opens in the parent's "tabap" container, and sendFormAction pushes
      // the queued actions to the parent.
      if (checkPluginView == null) {
         IFormView view = this.getView();
         IFormView parentView = view.getParentView();

         FormShowParameter parameter = new FormShowParameter();
         parameter.getOpenStyle().setTargetKey("tabap");
         parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
         parameter.setFormId("bos_devp_metadatacheck");
         parameter.setCaption(ResManager.loadKDString("开发体检", "BizAppListPlugin_63", BOS_DEVPORTAL_PLUGIN, new Object[]{}));
         parameter.setPageId(checkPluginId);
         parameter.setCustomParam(KEY_BIZCLOUDID, cloudId);
         parentView.showForm(parameter);
         parentView.activate();
         view.sendFormAction(parentView);
      } else {
         // An existing tab gets the new cloud id as a custom parameter and is refreshed, so it
         // checks the newly chosen cloud.
         FormShowParameter parameter = checkPluginView.getFormShowParameter();
         parameter.setCustomParam(KEY_BIZCLOUDID, cloudId);
         checkPluginView.activate();
         checkPluginView.updateView();
         this.getView().sendFormAction(checkPluginView);
      }
   }

   /**
    * Sets cardstatus to current on the focused row's app and on every app that names it as master.
    * Example: current = 2 sets status 2 on those rows and switches the grid to the enable flexes.
    */
   protected void renderEnableStyle(int current) {
      // Index of the focused card row, whose app id selects the rows to update.
      int index = this.getModel().getEntryCurrentRowIndex(Key_EntryEntity);
      DynamicObjectCollection rows = this.getModel().getEntryEntity(Key_EntryEntity);
      DynamicObject currentRow = (DynamicObject) rows.get(index);
      String currentAppId = currentRow.getString(Key_CardId);
      List<String> extendAppIds = getExtendAppIds(currentAppId);
      // The focused app is added to its own extension list, so its row matches in the loop.
      extendAppIds.add(currentAppId);

      if (rows == null || rows.isEmpty()) {
         return;
      }
      for (int i = 0; i < rows.size(); i++) {
         DynamicObject row = (DynamicObject) rows.get(i);
         String appId = row.getString(Key_CardId);
         if (extendAppIds == null || !extendAppIds.contains(appId)) {
            continue;
         }
         // The status is written through the model at row i, so the change shows on each matching
         // card.
         this.getModel().setValue(Key_CardStatus, current, i);
         EntryGrid entryGrid = this.getControl(Key_EntryEntity);
         if (current != 2) {
            ((CardEntry) entryGrid).setChildVisible(true, index, new String[]{Key_CardDisabledFlex, Key_EnableFlex});
            ((CardEntry) entryGrid).setChildVisible(false, index, new String[]{Key_CardEnableFlex, Key_DisabledFlex});
            ((CardEntry) entryGrid).setChildVisible(true, i, new String[]{Key_CardDisabledFlex});
            ((CardEntry) entryGrid).setChildVisible(false, i, new String[]{Key_CardEnableFlex});
         } else {
            ((CardEntry) entryGrid).setChildVisible(false, index, new String[]{Key_CardDisabledFlex, Key_EnableFlex});
            ((CardEntry) entryGrid).setChildVisible(true, index, new String[]{Key_CardEnableFlex, Key_DisabledFlex});
            ((CardEntry) entryGrid).setChildVisible(false, i, new String[]{Key_CardDisabledFlex});
            ((CardEntry) entryGrid).setChildVisible(true, i, new String[]{Key_CardEnableFlex});
         }
      }
   }

   /**
    * True only when neither ISV passes AppUtils.isKingdeeIsv and both are equal, compared with
    * case. For example, "a" and "a" give true and "a" and "b" give false.
    */
   private boolean isShowExport(String isv, String appIsv) {
      if (AppUtils.isKingdeeIsv(isv)) {
         return false;
      }
      if (AppUtils.isKingdeeIsv(appIsv)) {
         return false;
      }
      if (isv.equals(appIsv)) {
         return true;
      }
      return false;
   }

   /**
    * Returns the ids of the apps whose masterid equals bizAppId; the list is mutable and may be
    * empty, but is never null, and blank ids are skipped.
    */
   private List<String> getExtendAppIds(String bizAppId) {
      String selectFields = "id";
      QFilter[] filters = new QFilter[]{
            new QFilter("masterid", "=", bizAppId)
      };
      DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP, selectFields, filters);
      List<String> extendAppIds = new ArrayList<>();
      if (dynamicObjects != null && dynamicObjects.size() > 0) {
         for (DynamicObject dynamicObject : dynamicObjects) {
            String id = dynamicObject.getString("id");
            if (StringUtils.isNotBlank(id)) {
               extendAppIds.add(id);
            }
         }
      }
      return extendAppIds;
   }

   /**
    * Switches between the card grid and "nodatapanel", so exactly one of them is visible.
    */
   private void setNodataGuide(boolean isNodata) {
      if (isNodata) {
         this.getView().setVisible(Boolean.FALSE, new String[]{Key_EntryEntity});
         this.getView().setVisible(Boolean.TRUE, new String[]{"nodatapanel"});
      } else {
         this.getView().setVisible(Boolean.TRUE, new String[]{Key_EntryEntity});
         this.getView().setVisible(Boolean.FALSE, new String[]{"nodatapanel"});
      }
   }

   protected void dcsProjectInfo() {
      if (Boolean.TRUE.toString().equals(this.getPageCache().get(KEY_DCS_MODE))) {
         // Loads the DCS project info through the icon operate proxy built on this plugin.
         DCSIconOperatePluginProxy.proxy(this).loadDcsProjectInfo();
      }
   }

}
