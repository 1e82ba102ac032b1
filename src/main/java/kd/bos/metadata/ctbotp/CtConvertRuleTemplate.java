/*
 * Makes blank rules and turns a rule into its XML and back. The XML is the rule's JSON written as
 * elements, named as the import checks (CtRuleCompatibleAbstract) read them: a key is written
 * capitalized, and renamed where NAMES says, so the run condition is RunCondition, the filter policy
 * FilterPolicy, a field map item's convert type ConvertType and its constant CRFormula. A condition's
 * filter and a field map item's values by condition are JSON text (FilterString,
 * ValByCondiionsString). Each field map item is a FieldMapItem with its target field in oid; a
 * ByCondition one also gets ConvertType2, "ByCondition,<id>_<index>_<condition id>_1_<constant>;..."
 * for its constant cases, and reading takes those constants from it. CtConvertRuleMetadata holds the
 * metadata fields and RuleElement/CtConvertRuleElement the element's fields. A list gets t="a" (its
 * items are "Item" elements), an empty object t="o", a removed value t="n", and a key that is no XML
 * name or starts with a capital becomes <e k="key">. Against a parent rule only the element fields
 * that differ from the parent's are written, and reading lays them over the parent.
 */
package kd.bos.metadata.ctbotp;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CtConvertRuleTemplate {
    private static final String ROOT = "CtConvertRuleMetadata";
    private static final String RULE = "RuleElement";
    private static final String ELEMENT = "CtConvertRuleElement";
    private static final String RULE_KEY = "ruleElement";
    private static final String FIELD_MAP_ITEM = "FieldMapItem";
    private static final String CONVERT_TYPE2 = "ConvertType2";
    private static final String BY_CONDITION = "ByCondition";
    private static final List<String> JSON_TEXT = Arrays.asList("FilterString", "ValByCondiionsString");
    /** Key -> element name where the name is not the capitalized key; KEYS the reverse. */
    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        String[] pairs = {"ctCRCondition", "RunCondition", "ctFilterPolicy", "FilterPolicy", "filterCondition", "FilterString",
                "ctFieldConvertType", "ConvertType", "constant", "CRFormula", "valByConditions", "ValByCondiionsString"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMES.put(pairs[i], pairs[i + 1]);
            KEYS.put(pairs[i + 1], pairs[i]);
        }
    }

    public CtConvertRuleMetadata CreateBlankRule() {
        CtConvertRuleMetadata meta = new CtConvertRuleMetadata();
        meta.setId(String.valueOf(DB.genGlobalLongId()));
        meta.getName().setLocaleValue(ResManager.loadKDString("新转换规则", "CtConvertRuleTemplate_0", "bos-ctbotp-metadata"));
        meta.setCreateDate(new Date());
        return meta;
    }

    /** The rule's XML; with a parent (and not full) its element holds only what differs from the parent. */
    public String buildDiffXml(CtConvertRuleMetadata meta, CtConvertRuleMetadata parent, boolean full) {
        JSONObject json = toJson(meta);
        JSONObject rule = (JSONObject) json.remove(RULE_KEY);
        JSONObject base = full || parent == null ? new JSONObject() : toJson(parent).getJSONObject(RULE_KEY);
        Element root = DocumentHelper.createElement(ROOT);
        json.forEach((key, value) -> write(root, key, value));
        Element element = root.addElement(RULE).addElement(ELEMENT);
        base.keySet().stream().filter(key -> !rule.containsKey(key)).forEach(key -> write(element, key, null));
        rule.forEach((key, value) -> {
            if (!value.equals(base.get(key))) {
                write(element, key, value);
            }
        });
        return root.asXML();
    }

    /** Reads a rule from its XML, laying the element's fields over the parent's. */
    public CtConvertRuleMetadata getMetadata(String xml, CtConvertRuleMetadata parent) {
        JSONObject json = new JSONObject(true);
        JSONObject rule = parent == null ? new JSONObject(true) : toJson(parent).getJSONObject(RULE_KEY);
        for (Element child : parse(xml).getRootElement().elements()) {
            if (!RULE.equals(child.getName())) {
                json.put(key(child), read(child));
                continue;
            }
            for (Element field : child.element(ELEMENT).elements()) {
                Object value = read(field);
                if (value == null) {
                    rule.remove(key(field));
                } else {
                    rule.put(key(field), value);
                }
            }
        }
        json.put(RULE_KEY, rule);
        return SerializationUtils.fromJsonString(json.toJSONString(), CtConvertRuleMetadata.class);
    }

    /** Parses XML with external entities and DTDs turned off. */
    static Document parse(String xml) {
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(new StringReader(xml));
        } catch (DocumentException | org.xml.sax.SAXException e) {
            throw new IllegalArgumentException("bad rule xml: " + e.getMessage(), e);
        }
    }

    private static JSONObject toJson(CtConvertRuleMetadata meta) {
        return JSON.parseObject(SerializationUtils.toJsonString(meta), Feature.OrderedField);
    }

    private static void write(Element parent, String key, Object value) {
        fill(key.matches("[a-z_][\\w.-]*") ? parent.addElement(NAMES.getOrDefault(key, StringUtils.capitalize(key)))
                : parent.addElement("e").addAttribute("k", key), key, value);
    }

    private static void fill(Element e, String key, Object value) {
        if (value == null) {
            e.addAttribute("t", "n");
        } else if (JSON_TEXT.contains(e.getName())) {
            e.setText(JSON.toJSONString(value));
        } else if (value instanceof JSONArray) {
            e.addAttribute("t", "a");
            String name = "ctFieldMapItems".equals(key) ? FIELD_MAP_ITEM : "Item";
            ((JSONArray) value).forEach(item -> fill(e.addElement(name), "item", item));
        } else if (value instanceof Map) {
            if (((Map<?, ?>) value).isEmpty()) {
                e.addAttribute("t", "o");
            }
            ((Map<?, ?>) value).forEach((k, v) -> write(e, String.valueOf(k), v));
            if (FIELD_MAP_ITEM.equals(e.getName())) {
                writeFieldMapItem(e, (JSONObject) value);
            }
        } else {
            e.setText(value.toString());
        }
    }

    /** A field map item's oid and, for its constant cases by condition, ConvertType2. */
    private static void writeFieldMapItem(Element e, JSONObject item) {
        e.addAttribute("oid", item.getString("targetFieldKey"));
        Object items = JSONPath.eval(item, "$.valByConditions.items");
        if (!BY_CONDITION.equals(item.getString("ctFieldConvertType")) || !(items instanceof JSONArray)) {
            return;
        }
        StringJoiner types = new StringJoiner(";", BY_CONDITION + ",", "");
        for (int i = 0; i < ((JSONArray) items).size(); i++) {
            JSONObject c = ((JSONArray) items).getJSONObject(i);
            Object constant = JSONPath.eval(c, "$.formula.expression");
            if (c.getIntValue("ifconstant") == 1 && StringUtils.isNotBlank(constant)) {
                types.add(Objects.toString(c.get("id"), "") + "_" + i + "_" + Objects.toString(JSONPath.eval(c, "$.ctCRCondition.id"), "")
                        + "_1_" + constant);
            }
        }
        if (types.length() > BY_CONDITION.length() + 1) {
            e.addElement(CONVERT_TYPE2).setText(types.toString());
        }
    }

    private static Object read(Element e) {
        String type = e.attributeValue("t");
        if ("n".equals(type)) {
            return null;
        }
        if (JSON_TEXT.contains(e.getName())) {
            return JSON.parse(e.getText(), Feature.OrderedField);
        }
        if ("a".equals(type)) {
            JSONArray array = new JSONArray();
            e.elements().forEach(item -> array.add(read(item)));
            return array;
        }
        if ("o".equals(type) || !e.elements().isEmpty()) {
            JSONObject object = new JSONObject(true);
            e.elements().stream().filter(child -> !CONVERT_TYPE2.equals(child.getName())).forEach(child -> object.put(key(child), read(child)));
            readConvertType2(e.elementText(CONVERT_TYPE2), object);
            return object;
        }
        return e.getText();
    }

    /** Lays the constants of ConvertType2 over the cases it names by index. */
    private static void readConvertType2(String types, JSONObject item) {
        if (types == null || !types.startsWith(BY_CONDITION + ",")) {
            return;
        }
        for (String condition : types.substring(BY_CONDITION.length() + 1).split(";")) {
            String[] parts = condition.split("_");
            String path = parts.length == 5 && parts[1].matches("\\d+") ? "$.valByConditions.items[" + parts[1] + "].formula.expression" : null;
            if (path != null && JSONPath.contains(item, path)) {
                JSONPath.set(item, path, parts[4]);
            }
        }
    }

    private static String key(Element e) {
        String key = e.attributeValue("k");
        return key == null ? KEYS.getOrDefault(e.getName(), StringUtils.uncapitalize(e.getName())) : key;
    }
}
