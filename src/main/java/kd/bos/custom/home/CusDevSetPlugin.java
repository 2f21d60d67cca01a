/*
 * Edits the source-control settings stored as one app parameter set. When the form opens, it loads
 * the stored parameters for a fixed app id, the root parameter org and a fixed view type, and
 * copies them into the model. It then shows either the git panels or the svn panel, depending on
 * the chosen management type, and changing the type re-runs that panel switch. Pressing OK writes
 * all five fields back under the same key, hands them to the parent view and closes.
 */
package kd.bos.custom.home;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class CusDevSetPlugin  extends AbstractFormPlugin {

    /**
     * These are control and field keys. The field keys also serve as the keys of the stored
     * parameter map, so loading and saving use the same names.
     */
    private static final String CANCEL = "btncancel";
    private static final String OK = "btnok";
    private static final String GIT_URL = "git_url";
    private static final String SVN_URL = "svn_url";
    private static final String COMBO_MNG_TYPE = "combo_mng_type";
    private static final String GIT_BRANCH = "git_branch";
    private static final String GIT_MULTIPARALLEL = "git_multiparallel";
    private static final String SVNPANEL = "svnpanel";
    private static final String GITPANEL = "gitpanel";
    private static final String BRANCHPANEL = "branchpanel";
    private static final String GITBRANCHPANEL = "gitbranchpanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the two buttons go through click. The type combo reaches propertyChanged instead.
        this.addClickListeners(OK,CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        // The parameter set is keyed by app id, root org and view type. click builds the identical
        // key, so a change here must be mirrored there or saves and loads would point at different
        // sets.
        long rootOrgId = ((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId();
        param.setOrgId(rootOrgId);
        param.setViewType("15");
        Map<String,Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
        // When nothing is stored, the fields keep their defaults and only the panel visibility is
        // applied.
        if(params != null){
            String mngType = (String)params.get(COMBO_MNG_TYPE);
            getModel().setValue(COMBO_MNG_TYPE,mngType);

            String git_url = (String)params.get(GIT_URL);
            String git_branch = (String)params.get(GIT_BRANCH);
            String svn_url = (String)params.get(SVN_URL);
            boolean git_multiparallel = (Boolean)params.get(GIT_MULTIPARALLEL);

            getModel().setValue(GIT_URL,git_url);
            getModel().setValue(GIT_BRANCH,git_branch);
            getModel().setValue(GIT_MULTIPARALLEL,git_multiparallel);

            getModel().setValue(SVN_URL,svn_url);
        }
        // This runs after the values are set, so visibility follows the loaded type rather than a
        // blank one.
        setGitType();
    }

    /**
     * Any type other than the exact string git, including blank, shows the svn panel and hides the
     * three git panels.
     */
    private void setGitType() {
        String mngType = (String)getModel().getValue(COMBO_MNG_TYPE);
        if("git".equals(mngType)){
            getView().setVisible(Boolean.TRUE,GITPANEL,BRANCHPANEL,GITBRANCHPANEL);
            getView().setVisible(Boolean.FALSE,SVNPANEL);
        }else{
            getView().setVisible(Boolean.FALSE,GITPANEL,BRANCHPANEL,GITBRANCHPANEL);
            getView().setVisible(Boolean.TRUE,SVNPANEL);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case OK:
                String mngType = (String)getModel().getValue(COMBO_MNG_TYPE);
                // A blank type stops the save with a tip and leaves the form open.
                if(StringUtils.isBlank(mngType)){
                    getView().showTipNotification(ResManager.loadKDString("请选择类型。", "CusDevSetPlugin_0", "bos-custom-devportal-plugin"));
                    return;
                }
                AppParam param = new AppParam();
                param.setAppId("83bfebc800003dac");
                long rootOrgId = ((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId();
                param.setOrgId(rootOrgId);
                param.setViewType("15");
                // The map takes every field from the model, including those on the hidden panel,
                // so switching type does not erase the other tool's stored settings.
                Map<String, Object> params = new HashMap<>(16);
                params.put(COMBO_MNG_TYPE, mngType);

                params.put(GIT_URL, getModel().getValue(GIT_URL));
                params.put(GIT_BRANCH, getModel().getValue(GIT_BRANCH));
                params.put(SVN_URL, getModel().getValue(SVN_URL));
                params.put(GIT_MULTIPARALLEL, getModel().getValue(GIT_MULTIPARALLEL));
                SystemParamServiceHelper.saveAppParameter(param, params);
                getView().showTipNotification(ResManager.loadKDString("保存成功。", "CusDevSetPlugin_1", "bos-custom-devportal-plugin"));
                // The saved map goes to the parent before the view closes.
                getView().returnDataToParent(params);
                getView().close();
                break;
            case CANCEL:
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the type field changes the layout; edits to other fields need no reaction.
        if (COMBO_MNG_TYPE.equals(name)) {
            setGitType();
        }
    }
}
