/*
 * Lets the user pick a business template, a form design flagged as a template, and hands it to the
 * next creation step. When the form is created, the plugin remembers a cloud id in the page cache
 * and fills the entry grid from a metadata query. It also builds a tree with an "All" root and one
 * node per cloud. Clicking a tree node or running a search re-queries the grid using the cached
 * cloud and the search text. The "next" button opens a modal for the first selected row. The value
 * that modal returns is forwarded to this form's parent.
 */
package kd.bos.custom.home;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.custom.devportal.util.CustDevportalModelTypes;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.PageType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

public class CusByBizTPLCreatePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    private static final String TREEVIEW = "treeviewap";
    private static final String SEARCH_AP = "searchap";
    private static final String ID = "id";
    private static final String ENTITY_ID = "entityid";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String CLOUD = "cloud";
    private static final String MODEL_TYPE = "modeltype";
    private static final String TYPE = "type";
    private static final String BIZ_CLOUD_ID = "bizcloudid";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BIZ_APP_ID = "app";

    private static final String KEY_BIZ_EXT_APPID = "bizExtAppId";
    private static final String BIZ_UNIT_ID = "fungroup";

    private static final String MODELNUMBER = "modelnumber";
    private static final String MODELNAME = "modelname";
    private static final String IS_MODEL = "ismodel";

    private static final String PC_OR_MOBILE = "pcOrMobile";
    private static final String PAGE_TYPE = "pageType";

    private static final String BTN_NEXT = "next";

    private static final String BASE_DATA = "basedata";
    private static final String BILL = "bill";
    private static final String LOG_MODEL = "logmodel";
    private static final String DYNAMIC_FORM = "dynamicform";
    private static final String PAGE_LAYOUT = "PageLayout";
    private static final String CARD = "card";
    private static final String REPORT = "report";
    private static final String PARAMETER ="parameter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_NEXT);
        TreeView treeView = (TreeView) this.getControl(TREEVIEW);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }

        Search search = (Search) this.getControl(SEARCH_AP);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String bizCloudId = null;
        // A passed bizExtAppId pins the form to that app's cloud: the panel is hidden and only
        // that cloud is queried; with no app id the cloud stays null and every cloud is offered.
        String appId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID);
        if (StringUtils.isNotBlank(appId)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap4");
            DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByAppID(appId);
            bizCloudId = bizCloud.getString(ID);
        }

        // The cache is written before buildTree, which reads it to decide between one cloud node
        // and all clouds; storing null leaves later searches unscoped.
        this.getPageCache().put(CLOUD, bizCloudId);
        this.loadTemplate(bizCloudId, "");
        TreeNode root = this.buildTree();
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        if (treeView != null) {
            treeView.addNode(root);
            treeView.expand(root.getId());
            treeView.focusNode(root);
            treeView.addTreeNodeClickListener(this);
        }
    }

    /**
     * Replaces the whole entry grid with the templates found for the cloud and search text; every
     * caller passes the cloud it has just cached or read from the cache.
     */
    private void loadTemplate(String bizCloudId, String searchText) {
        Set<Map<String, Object>> template = getTemplate(bizCloudId, searchText);

        // The data entity is fetched before the entries are cleared, so the grid is emptied on
        // every reload, even when nothing matches.
        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        rows.clear();

        if (template.isEmpty()) {
            // With no match the grid is refreshed anyway, so the old rows don't stay visible.
            this.getView().updateView(ENTRY_ENTITY);
            return;
        }

        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(ENTRY_ENTITY);
        Iterator<Map<String, Object>> iterator = template.iterator();

        // seq numbers the rows 0, 1, 2 in the set's iteration order; i advances only with the
        // iterator.
        for(int i = 0; iterator.hasNext(); ++i) {
            DynamicObject row = new DynamicObject(entryType);
            Map<String, Object> map = iterator.next();
            row.set("seq", i);
            row.set(ID, map.get(ID));
            row.set(ENTITY_ID, map.get(ENTITY_ID));
            row.set(NAME, map.get(NAME));
            row.set(NUMBER, map.get(NUMBER));
            row.set(MODEL_TYPE, map.get(MODEL_TYPE));
            // The model type is written to both the modeltype and type fields, so either column
            // shows the same value.
            row.set(TYPE, map.get(MODEL_TYPE));
            row.set(BIZ_CLOUD_ID, map.get(BIZ_CLOUD_ID));

            String isModel = (String) map.get(IS_MODEL);
            // Model number and name are copied only when the owning cloud's ismodel column is "1";
            // otherwise those cells stay empty.
            if ("1".equals(isModel)) {
                row.set(MODELNUMBER, map.get(MODELNUMBER));
                row.set(MODELNAME, map.get(MODELNAME));
            }

            rows.add(row);
        }
        this.getView().updateView(ENTRY_ENTITY);
    }


    /**
     * Builds and runs the template query and returns a set of column maps. Because the result is a
     * set, two rows with identical values collapse into one.
     */
    private Set<Map<String, Object>> getTemplate(String cloudId, String searchText) {
        List<Object> appIdList = new ArrayList<>(10);
        // For a real cloud id the app filter joins two sources. The first is the apps found
        // through cloud entries that refer to this cloud. The second is the apps whose bizcloud is
        // this cloud.
        if (StringUtils.isNotBlank(cloudId)) {
            appIdList = this.getModelAppIdByCloudId(cloudId);
            Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                    "id, name", new QFilter[]{new QFilter("bizcloud", "=", cloudId)});
            for (DynamicObject appInfo : appMap.values()) {
                appIdList.add(appInfo.get(ID));
            }
        }
        // An empty app list for a concrete cloud returns an empty result right away. The root id
        // "0" is exempt from this check. For "0" the app list is normally empty, so the query
        // below runs without an app filter and lists templates from every cloud.
        if (StringUtils.isNotBlank(cloudId) && !"0".equals(cloudId) && appIdList.isEmpty()) {
            return new HashSet<>(0);
        }

        // 构建要查询的模型类型
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
        if (StringUtils.isBlank(pageType)) {
            pageType = PageType.EntityObject.getValue();
        }

        // Starts from the model types that CustDevportalModelTypes maps to the page type, which
        // defaults to the entity-object page type.
        List<String> modelTypes = CustDevportalModelTypes.getModelTypesByType(pageType);

        // 传入了“基础资料、单据、动态表单”等类型时，只查询对应的模型类型
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        // A recognised modelType parameter narrows the query to exactly one model type. An
        // unrecognised one maps to an empty string and leaves the default list in place.
        if (StringUtils.isNotBlank(modelType)) {
            String terminal = (String)this.getView().getFormShowParameter().getCustomParam(PC_OR_MOBILE);
            String mType = type2ModelType(modelType, terminal);
            if (StringUtils.isNotBlank(mType)) {
                modelTypes.clear();
                modelTypes.add(mType);
            }
        }

        Set<Map<String, Object>> templateArray = new LinkedHashSet<>(16);
        SqlBuilder sql = new SqlBuilder();
        // Selects each template's number, localized name, model type and inherit flag. It also
        // selects the form id and entity id, plus the owning cloud's number, name, ismodel flag
        // and id. The cloud columns come from left joins, so templates without an app or cloud
        // still appear with nulls there. Both locale parameters are fixed to zh_CN with SQL type
        // 12 (VARCHAR).
        sql.append(" select a.fnumber,b.fname,a.fmodeltype,c.fisinherit,c.fid,c.fentityid,cloud.fnumber as modelnumber,cloud_l.fname as modelname,cloud.fismodel as ismodel,cloud.fid as bizcloudid", new Object[0]).append(" from t_meta_entitydesign a ", new Object[0]).append(" inner join t_meta_entitydesign_l b on a.fnumber=b.fnumber and b.flocaleid=? ", new Object[]{new SqlParameter(":flocaleid", 12, "zh_CN")}).append(" inner join t_meta_formdesign c  on a.fnumber = c.fnumber  ", new Object[0]).append(" left join t_meta_bizapp app on a.fbizappid = app.fid ", new Object[0]).append(" left join t_meta_bizcloud cloud on app.fbizcloudid = cloud.fid ", new Object[0]).append(" left join t_meta_bizcloud_l cloud_l on app.fbizcloudid = cloud_l.fid and cloud_l.flocaleid=? ", new Object[]{new SqlParameter(":flocaleid", 12, "zh_CN")}).append(" where ", new Object[0]);
        // When the app list is empty the where clause begins directly with the template flag.
        if (!appIdList.isEmpty()) {
            sql.appendIn(" a.fbizappid ", appIdList).append(" and ", new Object[0]);
        }

        // Keeps rows flagged as templates and of the chosen model types, and drops form designs
        // whose ftype is "2".
        sql.append(" a.fistemplate=? ", new Object[]{new SqlParameter(":fistemplate", 1, "1")}).appendIn(" and a.fmodeltype ", modelTypes.toArray()).append(" and c.ftype!=? ", new Object[]{new SqlParameter(":ftype", 1, "2")});

        if (StringUtils.isNotBlank(searchText)) {
            // The text is wrapped as %text% and matched against the number or the localized name.
            // For example, "cus" finds both "abc_cus01" and a name containing "cus".
            sql.append(" and (a.fnumber like ? ", new Object[]{new SqlParameter(":fnummber", 12, "%" + searchText + "%")}).append(" or b.fname like ? ", new Object[]{new SqlParameter(":fname", 12, "%" + searchText + "%")}).append(")", new Object[0]);
        }

        sql.append(" order by a.fnumber asc", new Object[0]);
        DB.query(DBRoute.meta, sql, new ResultSetHandler<Set<Map<String, Object>>>() {
            public Set<Map<String, Object>> handle(ResultSet rs) throws KDException {
                try {
                    while(rs.next()) {
                        // Templates whose form design is not marked inheritable are skipped, since
                        // the next step creates a page by inheriting from the chosen template.
                        boolean isInherit = rs.getBoolean("fisinherit");
                        if (!isInherit) {
                            continue;
                        }

                        Map<String, Object> template = new HashMap<>(3);
                        template.put(NUMBER, rs.getString(1));
                        template.put(NAME, rs.getString(2));
                        template.put(MODEL_TYPE, rs.getString(3));
                        // Columns 5 and 6 are c.fid and c.fentityid, read by position; the cloud
                        // columns are read by their aliases.
                        template.put(ID, rs.getString(5));
                        template.put(ENTITY_ID, rs.getString(6));
                        template.put(MODELNUMBER, rs.getString(MODELNUMBER));
                        template.put(MODELNAME, rs.getString(MODELNAME));
                        template.put(IS_MODEL, rs.getString(IS_MODEL));
                        template.put(BIZ_CLOUD_ID, rs.getString(BIZ_CLOUD_ID));
                        templateArray.add(template);
                    }
                } catch (SQLException e) {
                    // SQL errors are rethrown as a KDException carrying the SQL error code and the
                    // driver message.
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("error:%s", e.getMessage())});
                }

                return templateArray;
            }
        });
        return templateArray;
    }

    /**
     * 查询某一云下的所有应用id
     */
    private List<Object> getModelAppIdByCloudId(String cloudid) {
        // Returns the apps of any cloud whose cloud-entry rows point at the given cloud through
        // frefcloudid. It does not return apps stored directly under that cloud; getTemplate adds
        // those separately.
        String sql = "select t3.fid from t_meta_bizcloudentry t1 inner join t_meta_bizapp t3 on t3.fbizcloudid  = t1.fid inner join t_meta_bizcloud t2 on t1.frefcloudid  = t2.fid  where t2.fid =? ";
        SqlParameter[] sqlParameters = {
                new SqlParameter(":ID", 12, cloudid)
        };
        return (List<Object>) DB.query(DBRoute.meta, sql, sqlParameters, rs -> {
            List<Object> list = new ArrayList<>(16);
            while(rs.next()) {
                list.add(rs.getString("FID"));
            }
            return list;
        });
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node id is the cloud id, or "0" for the "All" root; it is cached so that search and
        // "next" use the same scope.
        String nodeId = (String) evt.getNodeId();
        this.getPageCache().put(CLOUD, nodeId);

        this.loadTemplate(nodeId,"");
    }


    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        if (StringUtils.equals(SEARCH_AP, search.getKey())) {
            String searchText = evt.getText();
            // Search reuses the cloud of the last tree click, or the cloud set at creation, so the
            // text filter never widens the scope.
            String bizCloudId = this.getPageCache().get(CLOUD);
            this.loadTemplate(bizCloudId, searchText);
        }

    }
    @Override
    public void click(EventObject evt) {
        String key = ((Button)evt.getSource()).getKey();
        if ("next".equals(key)) {
            this.next();
        }

    }

    private void next() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] rows = entryGrid.getEntryState().getSelectedRows();
        // With no selection, a tip is shown and nothing opens.
        if (rows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ByTemplateCreate_4", "bos-devportal-new-plugin", new Object[0]));
            return;
        }

        // Only the first selected row is used, even if several are selected.
        int row = rows[0];
        DynamicObject data = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        String number = data.getString(NUMBER);
        String modelType = data.getString(MODEL_TYPE);
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID);
        String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_UNIT_ID);

        // The terminal type defaults to "pc" unless the opener passed pcOrMobile.
        String pageType = "pc";
        String terminalType = (String)this.getView().getFormShowParameter().getCustomParam(PC_OR_MOBILE);
        if (StringUtils.isNotBlank(terminalType)) {
            pageType = terminalType;
        }

        String bizCloudId = this.getPageCache().get(CLOUD);
        // When "All" (id "0") or no cloud is in scope, the cloud is taken from the chosen row's
        // bizcloudid. This way the next step always receives the template's own cloud.
        if (StringUtils.isBlank(bizCloudId) || "0".equals(bizCloudId)) {
            bizCloudId = (String)this.getModel().getValue(BIZ_CLOUD_ID,row);
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cdp_bybiztplcreate");
        parameter.setCustomParam("templateNumber", number);
        parameter.setCustomParam(PC_OR_MOBILE, pageType);
        parameter.setCustomParam("cloudId", bizCloudId);
        parameter.setCustomParam(BIZ_APP_ID, bizAppId);
        parameter.setCustomParam(BIZ_UNIT_ID, bizUnitId);
        parameter.setCustomParam("modeltype", modelType);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id names this modal's close; closedCallBack handles every close the same
        // way, whatever its id.
        parameter.setCloseCallBack(new CloseCallBack(this, "inheritBusiness_callBack"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // If the modal returns nothing, this form closes too. A map result has its bizUnitId,
        // bizPageId and bizAppId forwarded to the parent before closing. Any other type of result
        // leaves this form open.
        Object data = event.getReturnData();
        if (data == null) {
            this.getView().close();
        } else {
            if (!(data instanceof Map)) {
                return;
            }

            Map<String, Object> returnData = (Map)data;
            Map<String, Object> map = new HashMap<>(2);
            map.put("bizUnitId", returnData.get("bizUnitId"));
            map.put("bizPageId", returnData.get("bizPageId"));
            map.put("bizAppId", returnData.get("bizAppId"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

    }


    private TreeNode buildTree() {
        String bizCloudId = this.getPageCache().get(CLOUD);
        // The root has id "0" and an empty parent id; its "0" is the value getTemplate and next
        // treat as "all clouds".
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部", "CusByBizTPLCreatePlugin_0", "bos-custom-devportal-plugin", new Object[0]), true);
        if (StringUtils.isNotBlank(bizCloudId)) {
            // With a fixed cloud, the tree holds one child under the root. A cloud missing from
            // the cache still gets a node, labeled with an empty name.
            DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizcloud", "id, name", new QFilter[]{new QFilter(ID, "=", bizCloudId)});
            String cloudName = cloud == null ? "" : cloud.getString(NAME);
            root.addChild(new TreeNode("0", bizCloudId, cloudName));
        } else {
            // Without a fixed cloud, every cloud is added under the root, ordered by the sequence
            // field.
            Map<Object, DynamicObject> cloudsMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", "id,name,number,sequence", null, "sequence asc");
            if (StringUtils.isBlank(cloudsMap)) {
                return root;
            }

            List<TreeNode> cloudNodes = new ArrayList<>(10);

            for (DynamicObject clouds : cloudsMap.values()) {
                cloudNodes.add(new TreeNode("0", clouds.getString(ID), clouds.getString(NAME)));
            }
            root.addChildren(cloudNodes);
        }

        return root;
    }

    /**
     * 将页面类型转换为对应的模型类型，未匹配时返回空串
     */
    private String type2ModelType(String type, String terminal) {
        if (StringUtils.isBlank(type)) {
            return "";
        }

        String modelType = "";
        // Only basedata, bill, dynamicform and card are mapped. Any other value, for example
        // "report", falls through and yields the empty string.
        switch(type) {
            case BASE_DATA:
                modelType = "BaseFormModel";
                break;
            case BILL:
                modelType = "BillFormModel";
                break;
            case "dynamicform":
                // A dynamic form maps to the mobile model only when the terminal is exactly
                // "mobile"; a null or "pc" terminal gives the desktop model.
                if (StringUtils.equals(terminal, "mobile")) {
                    modelType = "MobileFormModel";
                } else {
                    modelType = "DynamicFormModel";
                }
                break;
            case CARD:
                modelType = "CardModel";
                break;
        }
        return modelType;
    }

}
