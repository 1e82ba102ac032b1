/*
 * Makes blank rules and turns a rule into its XML and back. The XML is the rule's JSON written as
 * elements: CtConvertRuleMetadata holds the metadata fields and RuleElement/CtConvertRuleElement the
 * element's fields. A list gets t="a" (its items are "item" elements), an empty object t="o", a
 * removed value t="n", and a key that is no XML name becomes <e k="key">. Against a parent rule only
 * the element fields that differ from the parent's are written, and reading lays them over the
 * parent.
 */
package kd.bos.metadata.ctbotp;

import java.io.StringReader;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
        Element e = key.matches("[A-Za-z_][\\w.-]*") ? parent.addElement(key) : parent.addElement("e").addAttribute("k", key);
        if (value == null) {
            e.addAttribute("t", "n");
        } else if (value instanceof JSONArray) {
            e.addAttribute("t", "a");
            ((JSONArray) value).forEach(item -> write(e, "item", item));
        } else if (value instanceof Map) {
            if (((Map<?, ?>) value).isEmpty()) {
                e.addAttribute("t", "o");
            }
            ((Map<?, ?>) value).forEach((k, v) -> write(e, String.valueOf(k), v));
        } else {
            e.setText(value.toString());
        }
    }

    private static Object read(Element e) {
        String type = e.attributeValue("t");
        if ("n".equals(type)) {
            return null;
        }
        if ("a".equals(type)) {
            JSONArray array = new JSONArray();
            e.elements().forEach(item -> array.add(read(item)));
            return array;
        }
        if ("o".equals(type) || !e.elements().isEmpty()) {
            JSONObject object = new JSONObject(true);
            e.elements().forEach(child -> object.put(key(child), read(child)));
            return object;
        }
        return e.getText();
    }

    private static String key(Element e) {
        String key = e.attributeValue("k");
        return key == null ? e.getName() : key;
    }
}
