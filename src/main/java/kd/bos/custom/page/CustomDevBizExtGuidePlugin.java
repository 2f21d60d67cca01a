/*
 * Drives a guide page where the user picks a business form under an extension app to extend.
 * refreshEntryGrid receives a set of flat maps; buildTree links them into a TreeNode forest by
 * parent ID, and buildTreeEntryData writes that forest depth-first into the tree entry grid and
 * expands every row. Clicking next checks the current row: it must be selectable, extendable
 * according to bos_formmeta, not a system template, and without an existing parallel extension. If
 * all checks pass, bos_cusdev_extobj opens as a modal form. closedCallBack then returns the
 * created unit, page and app IDs to the parent, or closes the guide on cancel.
 */
package kd.bos.custom.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 扩展应用下业务单元扩展引导页
 */
public class CustomDevBizExtGuidePlugin extends AbstractCusDevGuidePlugin {

    private static final String ID = "id";
    private static final String PID = "pid";
    private static final String APP = "app";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String NEXT = "next";
    private static final String NUMBER = "number";
    private static final String ISV = "isv";

    // 行是否可选，不可选的不能用于扩展
    private static final String CANSELECTROW = "canselectrow";

    // FORM_ID 存放的是实体ID(entityid)
    private static final String FORM_ID = "formid";
    /**
     * Keys read from each incoming map in buildTree and buildTreeEntryData.
     */
    private static final String KEY_BIZ_APP_ID       = "bizappid";
    private static final String KEY_SUCCESS          = "success";
    private static final String KEY_MESSAGE          = "message";
    private static final String KEY_PARENT_ID        = "parentid";
    private static final String KEY_MODEL_TYPE       = "modeltype";
    private static final String KEY_BIZ_EXT_APP_ID   = "bizExtAppId";
    private static final String KEY_TREEE_ENTRYENTITY = "treeentryentity";

    private static final String BOS_FORM_META = "bos_formmeta";

    /**
     * Action ID that ties the modal form opened in next to the branch in closedCallBack.
     */
    private static final String EXTEND_BUSINESS_OBJECT = "extendBusinessObject_callBack";

    /**
     * Resource project passed to ResManager for every tip text on this page.
     */
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";


    @Override
    public void initialize() {
        super.initialize( );
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener( e );
        // Row clicks on the tree grid and clicks on the next button are both routed to this
        // plugin.
        EntryGrid grid = this.getView( ).getControl( KEY_TREEE_ENTRYENTITY );
        grid.addRowClickListener( this );
        addClickListeners(NEXT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData( e );
    }


    /**
     * 刷新树形分录
     *
     * @param set 如果集合有数据进行渲染，否则不进行渲染
     */
    @Override
    protected void refreshEntryGrid(Set<Map<String , Object>> set) {
        super.refreshEntryGrid( set );

        // 对entry进行清理
        this.getModel( ).deleteEntryData( KEY_TREEE_ENTRYENTITY );
        if (set != null && !set.isEmpty( )) {
            List<TreeNode> treeNodes = buildTree(set);
            buildTreeEntryData(treeNodes , set);
        }else {
            // With nothing to render, only a repaint is needed to show the cleared grid; the other
            // branch repaints inside buildTreeEntryData.
            this.getView( ).updateView( KEY_TREEE_ENTRYENTITY );
        }
    }

    /**
     * 构建树结构
     */
    private List<TreeNode> buildTree(Set<Map<String , Object>> set) {
        // nodes keeps the input order, and idAndTreeNodeMap indexes the nodes by ID; when two maps
        // share an ID, the later node replaces the earlier one in the index.
        List<TreeNode>  nodes     = new ArrayList<>( set.size() );
        Map<String , TreeNode> idAndTreeNodeMap = new HashMap<>( set.size() );
        List<TreeNode> roots = new ArrayList<>( 10 );
        Set<String>  pidSet = new HashSet<>( 10 );

        for (Map<String , Object> map : set) {
            // Each node's data copies selected fields, renames bizappid to app and entityid to
            // formid, and adds a terminal value derived from the model type.
            Map<String,Object> nodeData = new HashMap<>( 10 );
            nodeData.put(NUMBER, map.get( NUMBER ));
            nodeData.put(NAME, map.get( NAME ));
            nodeData.put(TYPE, map.get(TYPE));
            nodeData.put( KEY_MODEL_TYPE, map.get( KEY_MODEL_TYPE ));
            nodeData.put(APP, map.get(KEY_BIZ_APP_ID));
            nodeData.put(FORM_ID, map.get("entityid"));
            nodeData.put(ISV, map.get(ISV));
            nodeData.put("terminal" , this.getTerminalByModelType((String)map.get(KEY_MODEL_TYPE)));
            nodeData.put("bizappinfo",map.get("bizappinfo"));

            String id =  (String)map.get(ID);

            // 将realid记录到data 数据当中
            nodeData.put( "realid", id );

            TreeNode node = new TreeNode( (String)map.get( KEY_PARENT_ID ) , id ,
                    (String)map.get( NUMBER ) , nodeData );

            nodes.add( node );
            idAndTreeNodeMap.put(id , node );
        }

        // A node becomes a child only if its parent ID is non-blank, that parent is in the set,
        // and its own type is "2". For example, A without a parent and B with pid A and type "2"
        // give root A with child B; if B had type "1", B would become a second root.
        for (TreeNode node : nodes) {
            // 已挂到父节点下的节点跳过；
            // 父节点为空、父节点不存在或当前节点类型不是2的作为根节点
            if(pidSet.contains( node.getId( ) ) ){
                continue;
            }

            if(StringUtils.isBlank( node.getParentid( ) )
                    || !idAndTreeNodeMap.containsKey( node.getParentid( ) )
                    || !"2".equals( ((Map<String,Object>) node.getData()).get(TYPE))){
                roots.add( node );
            } else {
                TreeNode parentNode = idAndTreeNodeMap.get( node.getParentid( ) );

                if(parentNode.getChildren( ) == null){
                    // The singleton list is wrapped in an ArrayList because later siblings are
                    // appended with add, which an immutable list would reject.
                    parentNode.setChildren(
                            new ArrayList<>( Collections.singletonList( node) )
                    ) ;
                }else{
                    parentNode.getChildren( ).add(node);
                }
                pidSet.add(node.getId());
            }
        }
        // Only roots are returned; children are reached through getChildren.
        return roots;
    }


    /**
     * 根据TreeNode 数解析
     * @param roots 树根节点
     * @param set 原始数据
     */
    private void buildTreeEntryData(List<TreeNode> roots , Set<Map<String , Object>> set) {
        // One row is created per input map before rendering; renderTreeRow then fills these rows
        // by position through the shared sequence counter.
        this.getModel( ).batchCreateNewEntryRow( KEY_TREEE_ENTRYENTITY , set.size( ) );
        DynamicObjectCollection dynamicObjectCollection = this.getModel( )
                .getEntryEntity( KEY_TREEE_ENTRYENTITY );

        // Distinct non-blank app IDs are gathered so that every app record is fetched with one
        // cached load.
        Set<String> bizAppIds = new HashSet<>( 10 );

        for (Map<String , Object> map : set) {
            if(StringUtils.isNotBlank( (String)map.get(KEY_BIZ_APP_ID) )){
                bizAppIds.add( (String)map.get(KEY_BIZ_APP_ID) );
            }
        }

        Map<Object, DynamicObject> appIdAndInfo = BusinessDataServiceHelper.loadFromCache(
                bizAppIds.toArray(),
                "bos_devportal_bizapp" );

        // The current ISV ID is compared with each leaf's isv to decide whether that row may be
        // selected.
        String isv = ISVService.getISVInfo( ).getId( );

        // The counter is shared across the recursion and always points at the row being filled.
        // For example, roots R1 (children C1, C2) and R2 fill row 0 with R1, row 1 with C1 and row
        // 2 with C2. The counter then moves to 3, and R2 takes row 3.
        AtomicInteger seqAtomic = new AtomicInteger(0);
        for (TreeNode root : roots) {
            renderTreeRow(root , dynamicObjectCollection , seqAtomic , 0 , appIdAndInfo , isv );
            seqAtomic.incrementAndGet( );
        }

        this.getView( ).updateView( KEY_TREEE_ENTRYENTITY );
        TreeEntryGrid treeEntryGrid = this.getView( ).getControl( KEY_TREEE_ENTRYENTITY );
        // Every row index is collected so that the whole tree is shown expanded.
        int[] expendRows = new int[dynamicObjectCollection.size( )];
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            expendRows[i] = i;
        }

        treeEntryGrid.expand( expendRows );
    }

    /**
     * @param node 这一行的数据
     * @param rows 分录行
     * @param seq 序号
     * @param parentId 父节点ID
     * @param appIdAndInfo 业务应用和业务应用信息
     * @param isv 当前isv
     */
    private void renderTreeRow(TreeNode node, DynamicObjectCollection rows, AtomicInteger seq,
                               long parentId, Map<Object, DynamicObject> appIdAndInfo,
                               String isv) {
        // The caller must have moved seq onto a fresh row before this call, because the row at seq
        // is overwritten.
        DynamicObject row = rows.get( seq.get() );
        Map<String, Object> data = (Map<String, Object>) node.getData();

        // Roots get pid 0; children get the id column of their parent's row, and the tree grid
        // uses this to nest rows.
        row.set(PID, parentId);
        row.set("number", data.get("number"));
        row.set("name", data.get("name"));

        // 单据表单或基础资料表单中，实体ID与当前ID不同的（布局页面）类型显示为PCLayout
        String modelType = (String)data.get( KEY_MODEL_TYPE );
        // A bill or base form whose entity ID differs from its own ID is shown as PCLayout. For
        // example, formid E1 with realid L1 becomes PCLayout, while formid E1 with realid E1 stays
        // BillFormModel.
        if("BillFormModel".equals( modelType ) || "BaseFormModel".equals(modelType) ){

            if(!StringUtils.equals( (String)data.get(FORM_ID) , (String)data.get(
                    "realid") )){
                modelType = "PCLayout";
            }

        }
        row.set("type", modelType );

        row.set("app", data.get("app"));
        // appname receives the loaded bizapp object for this app ID, or null if the app was not
        // among the loaded records.
        row.set("appname", appIdAndInfo.get(data.get("app")));
        row.set("formid", data.get("formid"));
        row.set("isv", data.get("isv") );
        row.set("terminal", data.get("terminal"));

        // 记录 真实的关联关系
        row.set("realid", node.getId() );

        // 子节点渲染
        if(node.getChildren() != null){
            // The counter advances before each child, so nested children take consecutive rows in
            // depth-first preorder.
            for (TreeNode child : node.getChildren()) {
                seq.incrementAndGet();
                TreeNode curNode = child;
                DynamicObject curRow = row;
                renderTreeRow(curNode, rows, seq, curRow.getLong( ID ), appIdAndInfo, isv);
            }
        }else {
            // 叶子节点判断不是当前isv的可选中
            if(!StringUtils.equals( isv , (String)data.get( ISV ) )){
                row.set( CANSELECTROW , true );
            }
        }
    }

    /**
     * A blank model type gives an empty string, the four mobile model types give "mobile", and
     * every other type gives "pc".
     */
    private String getTerminalByModelType(String modelType) {
        String terminal = "";
        if(StringUtils.isBlank( modelType )){
            return terminal;
        }

        if("MobileFormModel".equals(modelType)
                || "MobileBillFormModel".equals(modelType)
                || "MobUserGuideFormModel".equals(modelType)
                || "MobileListModel".equals(modelType) ){
            terminal = "mobile";
        }else {
            terminal = "pc";
        }
        return terminal;
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if(NEXT.equals(key)){
            next();
        }
    }

    private void next() {
        int rowCount = this.getModel( ).getEntryRowCount( KEY_TREEE_ENTRYENTITY );
        EntryGrid entryGrid = this.getView( ).getControl( KEY_TREEE_ENTRYENTITY );
        int[] selRows = entryGrid.getSelectRows();

        // The guide stops with a tip when the grid is empty or no row is selected.
        if(rowCount == 0 || selRows == null || selRows.length < 1){
            this.getView( ).showTipNotification( ResManager.getKDString("CustomDevBizExtGuidePlugin_0",
                    BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]) );
            return;
        }

        // The fields are read from the entry's current row index, not from selRows.
        int rowIndex = this.getModel( ).getEntryCurrentRowIndex( KEY_TREEE_ENTRYENTITY );
        // 读取当前行的实体ID、应用、编码、名称
        String entityId                   = ( String ) this.getModel( ).getValue( FORM_ID , rowIndex );
        String bizAppId                   = ( String ) this.getModel( ).getValue( APP , rowIndex );
        String number                     = ( String ) this.getModel( ).getValue( NUMBER , rowIndex );
        String name                       = ( String ) this.getModel( ).getValue( NAME , rowIndex );

        String id = (String)this.getModel( ).getValue( "realid",rowIndex );

        String currentIsv = ISVService.getISVInfo( ).getId( );
        String isv = ( String ) this.getModel( ).getValue( ISV , rowIndex );

        boolean canSelectRow = ( Boolean ) this.getModel( ).getValue( CANSELECTROW , rowIndex );
        // A row blocks only when it is not marked selectable and belongs to the current ISV; rows
        // of another ISV that lack the mark pass this check.
        if ( !canSelectRow && StringUtils.equals( currentIsv , isv )) {
            String msg = ResManager.getKDString( "CustomDevBizExtGuidePlugin_4",
                    BOS_CUSTOM_DEVPORTAL_PLUGIN,new Object[0] );
            this.getView( ).showTipNotification( msg );
            return;
        }

        // 不可扩展的表单不允许扩展
        DynamicObject oriForm = BusinessDataServiceHelper.loadSingleFromCache(
                id,
                BOS_FORM_META,
                "isextended,modeltype");

        // 元数据找不到时放行
        boolean isExtended = oriForm == null || oriForm.getBoolean("isextended");
        if (!isExtended) {
            this.getView( ).showTipNotification( ResManager.getKDString( "CustomDevBizExtGuidePlugin_1",
                    BOS_CUSTOM_DEVPORTAL_PLUGIN,new Object[0] ));
            return;
        }

        // 系统模板直接返回
        if(DevportalUtil.isSystemTemplate( this.getView( ) , number )){
            return;
        }

        String count = DevportalUtil.getParallelExtCountExcludeLightExt(id);

        // The count is compared as the string "0"; any other value, including null, leads to the
        // tip in the else branch.
        if("0".equals( count )){
            // 不存在其它扩展时打开扩展对象界面
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_cusdev_extobj");
            showParameter.getOpenStyle().setShowType( ShowType.Modal);
            showParameter.setCustomParam("formid" , entityId);
            showParameter.setCustomParam("app" , bizAppId);
            showParameter.setCustomParam("number" , number);
            showParameter.setCustomParam("name" , name);
            showParameter.setCustomParam("type" , oriForm == null ? "" :   oriForm.getString("modeltype"));
            showParameter.setCustomParam( "entityId", entityId );
            showParameter.setCustomParam( "parentId" , id);

            // bizExtAppId is passed through unchanged from this guide's own show parameter to the
            // child form.
            showParameter.setCustomParam(KEY_BIZ_EXT_APP_ID, this.getView( ).getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APP_ID));

            CloseCallBack closeCallBack = new CloseCallBack(this, EXTEND_BUSINESS_OBJECT);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView( ).showForm(showParameter);
        }else{
            // 已存在扩展，不允许重复扩展
            this.getView( ).showTipNotification(
                    ResManager.getKDString( "CustomDevBizExtGuidePlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0] ));
        }
    }

    /**
     * 关闭扩展子表单调用的回调函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        // Three cases are handled: a Map returned under the matching action ID is processed, null
        // return data closes the guide as a cancel, and any other type is ignored.
        Object data = event.getReturnData();
        if (data instanceof Map) {
            String actionId = event.getActionId();
            if (EXTEND_BUSINESS_OBJECT.equals(actionId)) {

                Map<String, Object> map;
                map = (Map<String, Object>) event.getReturnData();
                // If the success key is missing, nothing happens and the guide stays open.
                if (map != null && map.get(KEY_SUCCESS) != null) {
                    if ((Boolean) map.get(KEY_SUCCESS)) {

                        String formId = (String) map.get("bizpageid");
                        String bizUnitId       = (String) map.get( "bizunitid" );
                        String bizAppId        = (String) map.get( "bizappid" );

                        // The parent receives bizUnitId, bizPageId and bizAppId, plus isExtend set
                        // to "yes".
                        Map<String,Object> returnData = new HashMap<>(3);

                        returnData.put("bizUnitId" ,bizUnitId);
                        returnData.put("bizPageId" , formId);
                        returnData.put("bizAppId" , bizAppId);
                        returnData.put("isExtend" , "yes");

                        this.getView( ).returnDataToParent( returnData );
                        this.getView( ).close();
                    } else {
                        // On failure, the child's message is shown and the guide stays open so
                        // another row can be chosen.
                        this.getView( ).showErrorNotification(map.get(KEY_MESSAGE).toString());
                    }
                }
            }
        } else if (data == null) {
            // 取消
            this.getView( ).close();
        } 
    }
}
