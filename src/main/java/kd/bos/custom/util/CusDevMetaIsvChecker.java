/*
 * Runs the inherited metadata checks of MetaIsvCheck on a changed form and its previous version,
 * for the current ISV only. checkMeta returns an empty list early unless isThirdIsv holds, public
 * parameters are cached, the designer_isv_check switch is not off and startWithNumber rejects the
 * ISV id. It then converts both metadata maps and runs the entity-key, entity and control checks.
 * It merges their findings into one list.
 */
package kd.bos.custom.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.newdevportal.form.designer.MetaIsvCheck;
import kd.bos.param.ParameterReader;

public class CusDevMetaIsvChecker extends MetaIsvCheck {


    public static List<IsvCheckResult> checkMeta(Map<String, Object> newMetaMap, Map<String, Object> originMetaMap) {
        if(!isThirdIsv()) {
            return Collections.emptyList();
        }
        String isv = ISVService.getISVInfo().getId();
        //开关判断 忽略参数
        Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
        // A null or empty parameter cache skips every check, even though a missing switch alone
        // would leave checking on.
        if(null == cache || cache.isEmpty())
            return Collections.emptyList();
        Object needIsvCheck = cache.get("designer_isv_check");
        // A missing switch counts as on; any other value is on only when its text equals true
        // ignoring case, so "false", "1" or "yes" all turn checking off.
        boolean isvCheck = needIsvCheck == null || Boolean.parseBoolean(String.valueOf(needIsvCheck));
        if(!isvCheck)
            return Collections.emptyList();
        //isv以数字开头时也忽略
        if(startWithNumber(isv))
            return Collections.emptyList();
        //转化元数据
        IMetadataConverter converter = new FormMetadataConverter();
        // Both maps go through the same converter so the checks compare like with like.
        AbstractMetadata originMeta = converter.convertTo(originMetaMap);
        AbstractMetadata newMeta = converter.convertTo(newMetaMap);
        //DB标识校验
        Map<String, IsvCheckResult> checkResultMap = new HashMap<>();
        entityKeyCheck(isv, MetaType.Form, newMeta, originMeta, checkResultMap);
        entityCheck(isv, MetaType.Form, newMeta, originMeta, checkResultMap);
        //控件校验
        Map<String, IsvCheckResult> formCheckResultMap = new HashMap<>();
        // Control findings go into their own map, so a key shared with an entity finding cannot
        // overwrite it.
        checkControl(isv, MetaType.Form, (FormMetadata) newMeta, (FormMetadata) originMeta,formCheckResultMap);

        // The list holds entity findings first, then control findings, each in hash-map order.
        List<IsvCheckResult> result = new ArrayList<>(checkResultMap.values());
        if(!formCheckResultMap.isEmpty()) {
            result.addAll(formCheckResultMap.values());
        }
        return result;
    }

    public static boolean isThirdIsv(){
        String isv = ISVService.getISVInfo().getId();
        // An ISV counts as third-party when its id is not blank and ISVService reports no standard
        // rule for it.
        return StringUtils.isNotBlank(isv) && !ISVService.hasStandardRule(isv);
    }
}
