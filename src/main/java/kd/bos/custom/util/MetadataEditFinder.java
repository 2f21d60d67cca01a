/*
 * Turns a metadata XML string into a map from section name to oid to the tag names that each
 * element marked action="edit" changed. parseMetadata parses the text with DOCTYPE and external
 * entities turned off, then dispatches on type. For "form" it fills "form" from the root while
 * skipping ListMeta, MobMeta and MobListMeta subtrees, and for the three bill, base and log form
 * models it also fills "list", "mob" and "moblist" from the first element of each tag. For
 * "entity" it fills "entityfield" from the whole tree. Both walks collect edit elements
 * depth-first and keep only oids with at least one reported tag.
 */
package kd.bos.custom.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MetadataEditFinder {

    private static final Log LOG = LogFactory.getLog(MetadataEditFinder.class);

    // 排除的属性列表
    private static final Set<String> EXCLUDE_ATTRIBUTES = new HashSet<>(Arrays.asList(
            "Id", "Index", "FieldType", "JsPlugins", "EntityId", "ParentId"
    ));

    // 主要入口函数
    public static Map<String, Map<String, List<String>>> parseMetadata(String metadataXml, String modelType, String type) {
        // This map is returned for every outcome, including null or empty input, an unknown type
        // and parse errors. Sections with no edits are never added, so an empty map means nothing
        // edited was found.
        Map<String, Map<String, List<String>>> result = new HashMap<>(16);

        try {
            if (metadataXml == null || metadataXml.isEmpty()) {
                return result;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any input that declares a DOCTYPE fails to parse, ends in the catch block and yields
            // an empty map.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(metadataXml)));

            doc.getDocumentElement().normalize();

            // Type is matched case-sensitively; any other value, null included, leaves the result
            // empty.
            if ("form".equals(type)) {
                parseFormMetadata(doc, result, modelType);
            } else if ("entity".equals(type)) {
                parseEntityMetadata(doc, result);
            }

        } catch (Exception e) {
            // The error is only logged; the caller still gets the map as filled up to the failure.
            LOG.error("parseMetadata is error", e);
        }

        return result;
    }

    // 表单元数据主函数
    private static void parseFormMetadata(Document doc, Map<String, Map<String, List<String>>> result, String modelType) {
        // 获取根节点
        Element root = doc.getDocumentElement();
        if (root == null) {
            return;
        }

        // 解析自身 form（无论什么模型都需要）
        Map<String, List<String>> formMap = new HashMap<>(16);
        // The walk skips the three special subtrees, so their edits never appear under "form". For
        // other model types those edits are not reported at all.
        parseFormEditItems(root, formMap);
        if (!formMap.isEmpty()) {
            result.put("form", formMap);
        }

        // 根据modelType判断是否需要解析list, mob, moblist
        if (StringUtils.equalsIgnoreCase("BillFormModel", modelType) ||
                StringUtils.equalsIgnoreCase("BaseFormModel", modelType) ||
                StringUtils.equalsIgnoreCase("LogBillFormModel", modelType)) {

            // 解析list
            NodeList listMetaNodes = doc.getElementsByTagName("ListMeta");
            // Only the first ListMeta in document order is read, wherever it sits. The model type
            // check above ignores case, so "billformmodel" also qualifies.
            if (listMetaNodes.getLength() > 0) {
                Map<String, List<String>> listMap = new HashMap<>(16);
                // Unlike the form walk, parseEditItems excludes no subtree, so every edit element
                // anywhere under this ListMeta counts.
                parseEditItems(listMetaNodes.item(0), listMap);
                if (!listMap.isEmpty()) {
                    result.put("list", listMap);
                }
            }

            // 解析mob
            NodeList mobMetaNodes = doc.getElementsByTagName("MobMeta");
            // Same pattern for the first MobMeta: an absent tag, or one without reportable edits,
            // leaves no "mob" key.
            if (mobMetaNodes.getLength() > 0) {
                Map<String, List<String>> mobMap = new HashMap<>(16);
                parseEditItems(mobMetaNodes.item(0), mobMap);
                if (!mobMap.isEmpty()) {
                    result.put("mob", mobMap);
                }
            }

            // 解析moblist
            NodeList mobListMetaNodes = doc.getElementsByTagName("MobListMeta");
            // Same pattern for the first MobListMeta, stored under "moblist".
            if (mobListMetaNodes.getLength() > 0) {
                Map<String, List<String>> mobListMap = new HashMap<>(16);
                parseEditItems(mobListMetaNodes.item(0), mobListMap);
                if (!mobListMap.isEmpty()) {
                    result.put("moblist", mobListMap);
                }
            }
        }
    }

    // 表单元数据子函数（专门处理表单，排除ListMeta/MobMeta/MobListMeta子树）
    private static void parseFormEditItems(Node parentNode, Map<String, List<String>> resultMap) {
        // This does the same extraction as parseEditItems, but the oid test uses isNotBlank. A
        // whitespace-only oid is skipped here, while parseEditItems keeps it.
        if (parentNode == null) {
            return;
        }

        NodeList editNodes = findEditNodesExcludingSpecial(parentNode);
        for (int i = 0; i < editNodes.getLength(); i++) {
            Node editNode = editNodes.item(i);
            if (editNode.getNodeType() == Node.ELEMENT_NODE) {
                Element editElement = (Element) editNode;
                // getAttribute yields an empty string when oid is absent, which the blank test
                // rejects.
                String oid = editElement.getAttribute("oid");

                if (StringUtils.isNotBlank(oid)) {
                    List<String> properties = new ArrayList<>();
                    NodeList childNodes = editElement.getChildNodes();

                    // Only direct element children count, not text or deeper descendants. For
                    // example, <Field oid="a" action="edit"><Id/><Name/></Field> yields ["Name"],
                    // because Id is excluded.
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node childNode = childNodes.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            String tagName = childNode.getNodeName();
                            if (!EXCLUDE_ATTRIBUTES.contains(tagName)) {
                                properties.add(tagName);
                            }
                        }
                    }

                    // An edit that changed only excluded tags, such as Id or Index, leaves no
                    // entry for its oid.
                    if (!properties.isEmpty()) {
                        // A later edit element with the same oid replaces the earlier list rather
                        // than merging with it.
                        resultMap.put(oid, properties);
                    }
                }
            }
        }
    }

    // 专门查找edit节点的方法，排除ListMeta/MobMeta/MobListMeta子树
    private static NodeList findEditNodesExcludingSpecial(Node parentNode) {
        List<Node> editNodes = new ArrayList<>();
        // The walk starts at the given node itself, so the root element is collected too if it
        // carries action="edit".
        findEditNodesExcludingSpecialRecursive(parentNode, editNodes, true);

        // The collected list is wrapped in a NodeList so callers can loop over it like a DOM
        // result. The list is not changed after the walk, so the view stays fixed.
        return new NodeList() {
            @Override
            public Node item(int index) {
                return editNodes.get(index);
            }

            @Override
            public int getLength() {
                return editNodes.size();
            }
        };
    }

    // 递归查找方法，isRootLevel标记是否是根节点
    private static void findEditNodesExcludingSpecialRecursive(Node node, List<Node> editNodes, boolean isRootLevel) {
        // Text and other non-element nodes are not tested but still recursed into, which finds
        // nothing since they have no children.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            String tagName = element.getTagName();

            // 如果是ListMeta/MobMeta/MobListMeta，直接跳过整个子树
            if ("ListMeta".equals(tagName) || "MobMeta".equals(tagName) ||
                    "MobListMeta".equals(tagName)) {
                // Returning here prunes the whole subtree, so edit elements at any depth below
                // these tags are skipped. The tag match is case-sensitive.
                return; // 跳过整个子树
            }

            // An element without an action attribute gives an empty string here, so it is only
            // descended into.
            String action = element.getAttribute("action");
            if ("edit".equals(action)) {
                // Elements are added before their children, so the list follows document order
                // with outer edits first. A nested edit still gets its own entry.
                editNodes.add(node);
            }
        }

        // 递归遍历所有子节点
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            findEditNodesExcludingSpecialRecursive(childNodes.item(i), editNodes, false);
        }
    }

    // 实体元数据主函数
    private static void parseEntityMetadata(Document doc, Map<String, Map<String, List<String>>> result) {
        // 处理根节点下的所有edit节点
        Map<String, List<String>> entityFieldMap = new HashMap<>(16);
        // Entity metadata has no section split: every edit element in the document goes into one
        // "entityfield" map, including any under ListMeta-named tags.
        parseEditItems(doc.getDocumentElement(), entityFieldMap);
        if (!entityFieldMap.isEmpty()) {
            result.put("entityfield", entityFieldMap);
        }
    }

    // 解析edit节点的子方法（通用）
    private static void parseEditItems(Node parentNode, Map<String, List<String>> resultMap) {
        if (parentNode == null) {
            return;
        }

        // 查找所有action="edit"的节点（包括子树）
        NodeList editNodes = findEditNodes(parentNode);

        for (int i = 0; i < editNodes.getLength(); i++) {
            Node editNode = editNodes.item(i);
            if (editNode.getNodeType() == Node.ELEMENT_NODE) {
                Element editElement = (Element) editNode;
                String oid = editElement.getAttribute("oid");

                // Only a missing or empty oid is rejected; an oid made only of whitespace passes
                // and becomes a key.
                if (!oid.isEmpty()) {
                    List<String> properties = new ArrayList<>();
                    NodeList childNodes = editElement.getChildNodes();

                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node childNode = childNodes.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            String tagName = childNode.getNodeName();
                            if (!EXCLUDE_ATTRIBUTES.contains(tagName)) {
                                properties.add(tagName);
                            }
                        }
                    }

                    if (!properties.isEmpty()) {
                        resultMap.put(oid, properties);
                    }
                }
            }
        }
    }

    // 通用的查找edit节点的方法（包括子树）
    private static NodeList findEditNodes(Node parentNode) {
        // Unlike findEditNodesExcludingSpecial, this walk prunes nothing.
        List<Node> editNodes = new ArrayList<>();
        findEditNodesRecursive(parentNode, editNodes);

        return new NodeList() {
            @Override
            public Node item(int index) {
                return editNodes.get(index);
            }

            @Override
            public int getLength() {
                return editNodes.size();
            }
        };
    }

    // 递归查找所有action="edit"的节点
    private static void findEditNodesRecursive(Node node, List<Node> editNodes) {
        // This is a pre-order walk: every element whose action is exactly "edit" is collected,
        // nested ones included, in document order.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            String action = element.getAttribute("action");
            if ("edit".equals(action)) {
                editNodes.add(node);
            }
        }

        // 递归遍历所有子节点
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            findEditNodesRecursive(childNodes.item(i), editNodes);
        }
    }
}
