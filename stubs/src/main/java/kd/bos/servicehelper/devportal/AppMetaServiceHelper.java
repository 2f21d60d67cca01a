/*
 * Stand-in for the platform's AppMetaServiceHelper: an app's metadata (AppMetadata) read from its
 * row of t_meta_bizapp (bos_devportal_bizapp) and its groups (function packets) from
 * t_meta_bizunit (bos_devportal_bizunit), in their order; and a group found or deleted. The host
 * keeps no cache: every load reads the database. AppWriter saves what this reads.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.host.Orm;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AppMetaServiceHelper {
    private static final String APP = "bos_devportal_bizapp";
    private static final String UNIT = "bos_devportal_bizunit";

    /** The app's metadata, or null when there is no such app; reload does not matter here. */
    public static AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean reload) {
        return loadAppMetadataById(bizAppId, reload);
    }

    public static AppMetadata loadAppMetadataById(String bizAppId, boolean reload) {
        DynamicObject app = QueryServiceHelper.queryOne(APP, "*", new QFilter[] {new QFilter("id", "=", bizAppId)});
        return app == null ? null : getAppMetadata(app);
    }

    /** The metadata of an app row (its references as rows or ids), with the groups kept under its id. */
    public static AppMetadata getAppMetadata(DynamicObject app) {
        AppMetadata meta = new AppMetadata();
        meta.setId(app.getString("id"));
        meta.setNumber(app.getString("number"));
        meta.setName(new LocaleString(app.getString("name")));
        meta.setBizCloudID(app.getString("bizcloud"));
        meta.setIsv(app.getString("isv"));
        meta.setDevType(app.getString("type") == null || app.getString("type").trim().isEmpty() ? "0" : app.getString("type"));
        meta.setMasterId(app.getString("masterid"));
        meta.setParentId(app.getString("parentid"));
        meta.setInheritPath(app.getString("inheritpath"));
        meta.setVersion(app.getString("version"));
        meta.setImage(app.getString("image"));
        meta.setDeployStatus(app.getInt("deploystatus"));
        for (DynamicObject unit : Orm.query(UNIT, "id,number,name,parentid", new QFilter[] {new QFilter("bizapp", "=", meta.getId())},
                "sequence asc", false)) {
            meta.getAppFunctionPackets().add(packet(unit));
        }
        return meta;
    }

    /** A group of an app, or null; reload does not matter here. */
    public static AppFunctionPacketElement getFunctionPacketById(String bizUnitId, String bizAppId, boolean reload) {
        DynamicObject unit = QueryServiceHelper.queryOne(UNIT, "id,number,name,parentid",
                new QFilter[] {new QFilter("id", "=", bizUnitId), new QFilter("bizapp", "=", bizAppId)});
        return unit == null ? null : packet(unit);
    }

    /** Deletes a group of an app (its pages and subgroups stay as they are). */
    public static void deleteFunctionPacketById(String bizUnitId, String bizAppId) {
        DeleteServiceHelper.delete(UNIT, new QFilter[] {new QFilter("id", "=", bizUnitId), new QFilter("bizapp", "=", bizAppId)});
    }

    private static AppFunctionPacketElement packet(DynamicObject unit) {
        AppFunctionPacketElement packet = new AppFunctionPacketElement();
        packet.setId(unit.getString("id"));
        packet.setNumber(unit.getString("number"));
        packet.setName(new LocaleString(unit.getString("name")));
        packet.setParentId(unit.getString("parentid"));
        return packet;
    }
}
