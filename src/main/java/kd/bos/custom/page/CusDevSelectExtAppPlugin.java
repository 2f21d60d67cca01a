/*
 * Shows a dialog for picking one extension app. When new data is created, it reads a list of app
 * IDs from the show parameter, loads the matching bos_devportal_bizapp records from cache and
 * writes one entry row per record. When OK is clicked, it packs the first selected row into a map,
 * returns that map to the parent view under "selectApp" and closes the dialog. The rows must be
 * filled by afterCreateNewData before any selection can be made.
 */
package kd.bos.custom.page;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 提供一个选择界面选取扩展应用
 */
public class CusDevSelectExtAppPlugin extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String OK          = "ok";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ISV = "isv";
    private static final String CLOUD = "cloud";
    private static final String APP_ID = "appid";
    private static final String ID = "id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener( e );
        addClickListeners(OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData( e );

        // 根据传入的扩展应用ID加载应用信息并填充分录
        List<String> extAppIds = (List<String>) this.getView( ).getFormShowParameter( ).getCustomParam( "extAppIds" );
        // A null or empty ID list skips the query entirely and leaves the entry grid without rows.
        if (extAppIds != null && extAppIds.size() > 0) {
        	QFilter filter = new  QFilter( ID ,  "in" , extAppIds );
        	
        	Map<Object, DynamicObject> dynamicObjectMap =
        	BusinessDataServiceHelper.loadFromCache( "bos_devportal_bizapp" , new QFilter[]{ filter } );
        	if (dynamicObjectMap != null && dynamicObjectMap.size() > 0) {
                // All rows are created before the loop so that index i always addresses an
                // existing row; the row count equals the number of loaded records, so i never
                // passes the last row. Row order follows the iteration order of the map's values.
                this.getModel( ).batchCreateNewEntryRow( ENTRY_ENTITY , dynamicObjectMap.size( ) );
                int i = 0;
                for ( DynamicObject dynamicObject : dynamicObjectMap.values() ) {
                    this.getModel( ).setValue( NUMBER , dynamicObject.getString( NUMBER ) , i );
                    this.getModel( ).setValue( NAME , dynamicObject.getString( NAME ) , i );
                    this.getModel( ).setValue( ISV , dynamicObject.getString( ISV ) , i );
                    // The cloud column takes the name of the related bizcloud object, not a plain
                    // string field of the app record.
                    this.getModel( ).setValue( CLOUD , ((DynamicObject)dynamicObject.get( "bizcloud" )).get( "name" ).toString() , i );
                    // The record id is stored in the appid column, and getSelectApp later returns
                    // it under the key "id".
                    this.getModel( ).setValue( APP_ID , dynamicObject.getString( ID ) , i );
                    i ++;
                }
            }
		}
    }

    /**
     *  监听点击事件
     * @param evt 事件参数
     */
    @Override
    public void click(EventObject evt) {
        // OK is the only control given a click listener, so any other key falls through without
        // effect.
        String key = ((Control) evt.getSource()).getKey();
        if(OK.equals(key)){
            Map<String, Object> data = getSelectApp();
            if (data.isEmpty()) {
                return;
            }
            Map<String,Object> returnData = new HashMap<>( 1 );

            returnData.put( "selectApp" , data );
            this.getView( ).returnDataToParent( returnData );
            this.getView( ).close();
        }
    }

    /**
     * Only the first selected row is used; for example, selected rows {2, 5} return the name,
     * number and app ID of row 2.
     */
    private Map<String, Object> getSelectApp() {
        Map<String, Object> appInfo = new HashMap<>( 3 );
        EntryGrid entryGrid = (EntryGrid) this.getView( ).getControl( ENTRY_ENTITY );
        int[] rowIndex = entryGrid.getEntryState().getSelectedRows();
        if(rowIndex.length>0) {
            appInfo.put("name" , getModel().getValue("name" , rowIndex[0]).toString());
            appInfo.put("number" , getModel().getValue("number" , rowIndex[0]).toString());
            appInfo.put("id" , getModel().getValue("appid" , rowIndex[0]).toString());
        }else{
            getView().showTipNotification(ResManager.getKDString( "CusDevSelectExtAppPlugin_0" ,
                    "bos-custom-devportal-plugin",new Object[0] ));
        }
        return appInfo;
    }

}
