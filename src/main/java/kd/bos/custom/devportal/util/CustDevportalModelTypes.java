/*
 * Maps each PageType value to the model type names allowed under it, builds that table once in the
 * static block, and answers lookups and match checks against it. Lookups return new lists, so
 * callers can change a result without touching the shared table. commonTypes is stored under
 * PageType.Common and also drives the rule in isPageTypeMatch that compares the form id with the
 * entity id.
 */
package kd.bos.custom.devportal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.domainmodel.PageType;

/**
 * 应用元数据类型与模型类型
 */
public class CustDevportalModelTypes {

	/**
	 * Keyed by PageType value strings, and the same model name can appear under several keys.
	 */
	private static Map<String, List<String>> modelTypes = new HashMap<>(4);
	/**
	 * The same list object is stored as the Common entry of modelTypes.
	 */
	private static List<String> commonTypes = new ArrayList<>(2);

	static {
		// 实体模型
		List<String> objectTypes = new ArrayList<>(6);
		objectTypes.add("BillFormModel");
		objectTypes.add("BaseFormModel");
		objectTypes.add("LogBillFormModel");
		modelTypes.put(PageType.EntityObject.getValue(), objectTypes);
		// 页面模型
		List<String> pageTypes = new ArrayList<>(14);
		pageTypes.add("BillFormModel");
		pageTypes.add("BaseFormModel");
		pageTypes.add("UserGuideFormModel");
		pageTypes.add("CardModel");
		pageTypes.add("DynamicFormModel");
		pageTypes.add("BillListCardViewModel");
		pageTypes.add("CarEntryMenuModel");
		pageTypes.add("EarlyWarnModel");
		pageTypes.add("WarnScheduleModel");
		pageTypes.add("WidgetFormModel");
		pageTypes.add("MobileFormModel");
		pageTypes.add("MobileListModel");
		pageTypes.add("MobUserGuideFormModel");
		modelTypes.put(PageType.Page.getValue(), pageTypes);
		// 报表模型
		List<String> reportTypes = new ArrayList<>(2);
		reportTypes.add("ReportFormModel");
		modelTypes.put(PageType.Report.getValue(), reportTypes);
		// 参数配置模型
		List<String> parameterTypes = new ArrayList<>(4);
		parameterTypes.add("ParameterFormModel");
		parameterTypes.add("ParameterFormModel_public");
		parameterTypes.add("ParameterFormModel_application");
		parameterTypes.add("ParameterFormModel_bill");
		parameterTypes.add("ParameterFormModel_billtype");
		parameterTypes.add("ParameterFormModel_cloud");
		parameterTypes.add("ParameterFormModel_listoption");
		parameterTypes.add("ParameterFormModel_orgoption");
		parameterTypes.add("ParameterFormModel_option");
		parameterTypes.add("ParameterFormModel_gridoption");
		modelTypes.put(PageType.Parameter.getValue(), parameterTypes);
		// 通用模型
		commonTypes.add("BillFormModel");
		commonTypes.add("BaseFormModel");
		modelTypes.put(PageType.Common.getValue(), commonTypes);
		// 页面布局模型
		List<String> layoutTypes = new ArrayList<>(3);
		layoutTypes.add("BillFormModel");
		layoutTypes.add("BaseFormModel");
		layoutTypes.add("MobileBillFormModel");
		modelTypes.put(PageType.LayOut.getValue(), layoutTypes);
	}

	public static List<String> getModelTypesByType(String type) {
		return getModelTypesByType(type, true);
	}

	/**
	 * 根据应用元数据类型获取模型类型，includCommon：是否要将公有表单也包含到里面去。
	 */
	public static List<String> getModelTypesByType(String type, boolean includCommon) {
		// Always returns a fresh list; a blank or unknown type gives an empty list, never null.
		List<String> mTypes = new ArrayList<>(10);
		if (StringUtils.isBlank(type)) {
			return mTypes;
		}
		List<String> types = modelTypes.get(type);
		if (types == null) {
			return mTypes;
		}
		mTypes.addAll(types);
		// includCommon only matters for the page type, and every other type returns its full list
		// either way. For example, the 13 page models minus BillFormModel and BaseFormModel leave
		// 11.
		if (!includCommon) {
			// 页面类型下去掉通用模型
			if (PageType.Page.getValue().equals(type)) {
				List<String> commons = modelTypes.get(PageType.Common.getValue());
				mTypes.removeAll(commons);
			}
		}
		return mTypes;
	}

	public static List<String> getAllModelTypes() {
		List<String> mTypes = new ArrayList<>(10);
		// A name found under several keys is added once per key, so BillFormModel appears four
		// times. The order follows HashMap iteration.
		for (Map.Entry<String, List<String>> entry : modelTypes.entrySet()) {
			if (entry != null && entry.getValue() != null) {
				mTypes.addAll(entry.getValue());
			}
		}
		return mTypes;
	}

	public static boolean isPageTypeMatch(String pageType, String modelType, String formId, String entityId) {
		// An unknown pageType gives a null list, which the overload treats as no match.
		List<String> enableModelTypes = modelTypes.get(pageType);
		return isPageTypeMatch(pageType, enableModelTypes, modelType, formId, entityId);
	}

	/**
	 * 判断应用元数据类型与模型类型是否匹配。<br>
	 * 实体、页面的通用模型需比较表单ID与实体ID。<br>
	 */
	public static boolean isPageTypeMatch(String pageType, List<String> enableModelTypes, String modelType, String formId,
			String entityId) {
		// A model type outside the allowed list never matches, whatever the ids are.
		if (enableModelTypes != null && enableModelTypes.contains(modelType)) {
			// 实体类型为通用模型时，表单ID与实体ID不一样，则不匹配
			if (PageType.EntityObject.getValue().equals(pageType) && commonTypes.contains(modelType) && !formId.equals(entityId)) {
				return Boolean.FALSE;
			}
			// 页面类型为通用模型时，表单ID与实体ID一样，则不匹配
			if (PageType.Page.getValue().equals(pageType) && commonTypes.contains(modelType) && formId.equals(entityId)) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
