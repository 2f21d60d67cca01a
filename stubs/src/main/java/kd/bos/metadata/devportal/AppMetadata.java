/*
 * Stand-in for the platform's AppMetadata: an app (a row of t_meta_bizapp with its name) and its
 * groups (function packets, rows of t_meta_bizunit). AppWriter saves it; whoever reads an app
 * fills it through the setters.
 */
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;

public class AppMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private String bizCloudID;
    private String isv;
    private String devType = "0";
    private String masterId;
    private String parentId;
    private String inheritPath;
    private String version;
    private String image;
    private int deployStatus;
    private final List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizCloudID() {
        return bizCloudID;
    }

    public void setBizCloudID(String bizCloudID) {
        this.bizCloudID = bizCloudID;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    /** "0": an original app, "2": an extension app (its ftype). */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getDeployStatus() {
        return deployStatus;
    }

    public void setDeployStatus(int deployStatus) {
        this.deployStatus = deployStatus;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }
}
