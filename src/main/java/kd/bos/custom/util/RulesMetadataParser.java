/*
 * Collects rule identifiers from a form rules XML into two sets: the Id text of rules and actions
 * not marked as edited, and the oid of those marked edit. parseRuleIds parses the text and walks
 * the direct element children of the first Items element. For each child it takes the first Rules
 * descendant and every descendant with the requested rule tag. For each such rule it also takes
 * the element children of its first FalseActions and TrueActions. Rules and actions are each
 * classified by their own action attribute.
 */
package kd.bos.custom.util;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 规则元数据XML解析工具类。
 *
 * <p>用于解析动态表单（dynamic form）规则元数据XML，
 * 从指定的规则类型中提取出oid和id，
 * 并按照 action 属性是否为"edit"分类为 {@code new}（新条目）和 {@code edit}（已编辑条目）两个集合。</p>
 *
 */
public final class RulesMetadataParser {

  private static final String ACTION_EDIT = "edit";
  private static final String RULES_TAG = "Rules";
  private static final String FORM_RULE_TAG = "FormRule";
  private static final String BIZ_RULE_TAG = "BizRule";
  private static final String FALSE_ACTIONS_TAG = "FalseActions";
  private static final String TRUE_ACTIONS_TAG = "TrueActions";
  private static final String OID_ATTRIBUTE = "oid";
  private static final String ID_TAG = "Id";

  // 返回Map的键值
  private static final String NEW_KEY = "new";
  private static final String EDIT_KEY = "edit";

  private static final Log LOG = LogFactory.getLog(RulesMetadataParser.class);


  // 私有构造函数，防止实例化
  private RulesMetadataParser() {
  }

  /**
   * 解析XML字符串中的规则ID。
   *
   * @param xmlString XML格式的字符串，为null或空白时返回空结果
   * @param ruleType  规则元素的标签名
   * @return 不可修改的Map，包含两个键：
   *     <ul>
   *       <li>{@code new}：属性 action 不等于 "edit" 的Id集合</li>
   *       <li>{@code edit}：属性 action 等于 "edit" 的oid集合</li>
   *     </ul>
   *     如果解析失败或元素不存在，返回的Map键对应的集合为空集合。
   */
  public static Map<String, Set<String>> parseRuleIds(String xmlString, String ruleType) {
    // 使用HashSet收集，最后返回时转换为不可修改的Set
    Set<String> newIds = new HashSet<>();
    Set<String> editIds = new HashSet<>();

    // 空字符串直接返回空结果
    if (xmlString == null || xmlString.trim().isEmpty()) {
      return createResultMap(newIds, editIds);
    }

    // Any failure in this block, such as malformed XML or a DOCTYPE declaration, is caught, so the
    // caller always receives both keys.
    try {
      // 使用安全配置的DocumentBuilderFactory
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // 安全配置：防止XXE攻击
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      DocumentBuilder builder = factory.newDocumentBuilder();
      // Because DOCTYPE is rejected above, inputs that declare one fail here and are only logged.
      Document document = builder.parse(new InputSource(new StringReader(xmlString)));

      // 按照业务逻辑解析XML元素
      Element rootElement = document.getDocumentElement();
      parseRulesElements(rootElement, newIds, editIds, ruleType);

    } catch (Exception e) {
      // Ids gathered before the failure stay in the sets, so a failure midway can return partial
      // results.
      LOG.error("解析XML时发生错误: ", e);
    }

    return createResultMap(newIds, editIds);
  }

  /**
   * 创建结果Map，将可变的Set转换为不可变的Set。
   */
  private static Map<String, Set<String>> createResultMap(Set<String> newIds, Set<String> editIds) {
    Map<String, Set<String>> result = new HashMap<>();
    // Copying before wrapping means later changes to the working sets cannot show through the
    // returned views.
    result.put(NEW_KEY, Collections.unmodifiableSet(new HashSet<>(newIds)));
    result.put(EDIT_KEY, Collections.unmodifiableSet(new HashSet<>(editIds)));
    return Collections.unmodifiableMap(result);
  }

  /**
   * 解析根元素下第一个Items元素的所有子元素。
   */
  private static void parseRulesElements(Element rootElement, Set<String> newIds,
      Set<String> editIds, String ruleType) {
    // Items is searched among all descendants of the root, not only its direct children.
    NodeList itemsList = rootElement.getElementsByTagName("Items");
    if (itemsList.getLength() == 0) {
      return;
    }
    // Only the first Items element in document order is read; any later ones are ignored.
    final Element itemsElement = (Element) itemsList.item(0);
    final NodeList childNodes = itemsElement.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node node = childNodes.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element element = (Element) node;
      // Each direct child is handled on its own. An id found under several children is stored
      // once, because the results are sets.
      processElement(element, newIds, editIds, ruleType);
    }
  }

  /**
   * 处理单个表单控件元素中的规则。
   */
  private static void processElement(Element element, Set<String> newIds,
      Set<String> editIds, String ruleType) {
    // 查找Rules子元素
    NodeList rulesList = element.getElementsByTagName(RULES_TAG);
    // The search is deep, so a Rules element nested further inside the child is found too; only
    // the first one is used.
    if (rulesList.getLength() == 0) {
      return;
    }

    Element rulesElement = (Element) rulesList.item(0);
    // 根据规则类型查找对应的子元素
    processRuleElements(rulesElement, ruleType, newIds, editIds);
  }

  /**
   * 处理指定标签名的规则元素。
   */
  private static void processRuleElements(Element parentElement, String ruleTag,
      Set<String> newIds, Set<String> editIds) {
    // All descendants with the requested tag are taken, not only direct children. A tag that
    // matches nothing adds nothing for this element.
    NodeList ruleList = parentElement.getElementsByTagName(ruleTag);
    for (int i = 0; i < ruleList.getLength(); i++) {
      Element ruleElement = (Element) ruleList.item(i);
      processSingleRule(ruleElement, newIds, editIds);
    }
  }

  /**
   * 处理单个规则元素。
   */
  private static void processSingleRule(Element ruleElement, Set<String> newIds,
      Set<String> editIds) {
    String ruleOid = ruleElement.getAttribute(OID_ATTRIBUTE);
    // This reads the first Id descendant in document order, which may lie below the rule's own
    // direct children.
    String ruleId = getElementTextContent(ruleElement, ID_TAG);

    // An edited rule is recorded only by oid, and any other rule only by Id text. For example,
    // action="edit" oid="r1" adds r1 to edit, while a rule without that action whose Id text is x
    // adds x to new.
    if (ACTION_EDIT.equals(ruleElement.getAttribute("action"))) {
      // An edited rule with an empty oid is added to neither set.
      if (ruleOid != null && !ruleOid.isEmpty()) {
        editIds.add(ruleOid);
      }
    } else if (ruleId != null && !ruleId.isEmpty()) {
      newIds.add(ruleId);
    }

    // 处理FalseActions和TrueActions中的规则
    processActions(ruleElement, FALSE_ACTIONS_TAG, newIds, editIds);
    // Actions are scanned whatever the rule's own class, so an edited rule can still add new
    // action ids.
    processActions(ruleElement, TRUE_ACTIONS_TAG, newIds, editIds);
  }

  /**
   * 处理FalseActions或TrueActions中的规则。
   */
  private static void processActions(Element parentElement, String actionsTag,
      Set<String> newIds, Set<String> editIds) {
    NodeList actionsList = parentElement.getElementsByTagName(actionsTag);
    if (actionsList.getLength() == 0) {
      return;
    }

    // Only the first element with this tag below the rule is used, and it is searched at any
    // depth.
    Element actionsElement = (Element) actionsList.item(0);
    // Only direct element children of the actions block are classified; text between them is
    // skipped.
    NodeList actionNodes = actionsElement.getChildNodes();
    for (int i = 0; i < actionNodes.getLength(); i++) {
      Node node = actionNodes.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element actionElement = (Element) node;
      processActionElement(actionElement, newIds, editIds);
    }
  }

  /**
   * 处理单个动作元素。
   */
  private static void processActionElement(Element actionElement, Set<String> newIds,
      Set<String> editIds) {
    String actionOid = actionElement.getAttribute(OID_ATTRIBUTE);
    String actionId = getElementTextContent(actionElement, ID_TAG);

    // Actions follow the same rule as rules, edit by oid and otherwise by Id text. Actions nested
    // inside an action are not visited on their own.
    if (ACTION_EDIT.equals(actionElement.getAttribute("action"))) {
      if (actionOid != null && !actionOid.isEmpty()) {
        editIds.add(actionOid);
      }
    } else if (actionId != null && !actionId.isEmpty()) {
      newIds.add(actionId);
    }
  }

  /**
   * 获取元素的子元素文本内容。
   */
  private static String getElementTextContent(Element parentElement, String tagName) {
    NodeList nodeList = parentElement.getElementsByTagName(tagName);
    if (nodeList.getLength() > 0) {
      Element element = (Element) nodeList.item(0);
      // getTextContent joins all text below the Id element without trimming, so Id text that is
      // only whitespace still counts as a new id.
      return element.getTextContent();
    }
    // null means there is no Id element; callers treat it like empty text and add nothing.
    return null;
  }

}
