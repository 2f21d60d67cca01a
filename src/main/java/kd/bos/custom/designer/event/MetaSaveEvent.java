/*
 * Carries the metadata content being saved and gathers ErrorInfo entries added by handlers; the
 * save counts as cancelled as soon as any error has been added.
 */
package kd.bos.custom.designer.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.exception.ErrorInfo;

/**
 * 元数据保存事件
 */
public class MetaSaveEvent {

	private Map<String, Object> metaContent;
	/**
	 * getInfos hands out this same list, so anything added or removed through it also changes what
	 * isCancel reports.
	 */
	private List<ErrorInfo> infos = new ArrayList<>(10);

	public MetaSaveEvent(Map<String, Object> metaContent) {
		this.metaContent = metaContent;
	}

	public Map<String, Object> getMetaContent() {
		return this.metaContent;
	}

	public List<ErrorInfo> getInfos() {
		return this.infos;
	}

	public void addErrorInfo(ErrorInfo info) {
		infos.add(info);
	}

	public void addErrorInfos(List<ErrorInfo> info) {
		infos.addAll(info);
	}

	public boolean isCancel() {
		return !infos.isEmpty();
	}

}
