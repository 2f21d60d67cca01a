/*
 * Stand-in for the platform's OpLogAppInfo: one entry of the operation log, as its builder fills
 * it. The host writes no operation log; the entry only holds what was set.
 */
package kd.bos.log.api;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setUserID(long userId) {
        values.put("userId", userId);
    }

    public void setBizAppID(String bizAppId) {
        values.put("bizAppId", bizAppId);
    }

    public void setBizObjID(String bizObjId) {
        values.put("bizObjId", bizObjId);
    }

    public void setOrgID(long orgId) {
        values.put("orgId", orgId);
    }

    public void setOpTime(Date opTime) {
        values.put("opTime", opTime);
    }

    public void setClientType(String clientType) {
        values.put("clientType", clientType);
    }

    public void setClientIP(String clientIp) {
        values.put("clientIp", clientIp);
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        values.put("opKey", opKey);
        values.put("opName", opName);
    }

    public void setStatus(String status) {
        values.put("status", status);
    }

    public void setKeyWord(String keyWord) {
        values.put("keyWord", keyWord);
    }

    public void setOpDesc(MultiLangEnumBridge opDesc, String[] args) {
        values.put("opDesc", opDesc);
        values.put("opDescArgs", Arrays.asList(args));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
