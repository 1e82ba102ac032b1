/*
 * Deploy files of cross-tenant convert rules and their deployment. "<id>.ctcr" is
 * DeployMetadata/DesignMetas/DesignCtConvertRuleMeta with the header (Id, BizappId,
 * SourceEntityNumber, TargetEntityNumber, DevType, ParentId, Enabled) and DataXml holding the
 * rule's XML against its parent as elements; "<id>.ctcrx" holds one DesignCtConvertRuleMetaL row
 * (Id, LocaleId, Name, SourceEntityName, TargetEntityName) per language.
 */
package kd.bos.metadata.ctbotp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds no state: all methods are static and each call works only on what it loads, saves or is
 * given.
 */
public class CtMetadataDao {
    /**
     * Each header row and each language row is written and read back under these element names, so
     * the two methods must keep using the same names.
     */
    private static final String HEAD = "DesignCtConvertRuleMeta";
    private static final String LANG = "DesignCtConvertRuleMetaL";

    /** The rule's .ctcr and .ctcrx files; none for an unknown rule. */
    public static List<DeployFile> getCtConvertRuleDeployFile(String ruleId) {
        List<DeployFile> files = new ArrayList<>(2);
        CtConvertRuleMetadata meta = CtConvertMetaServiceHelper.loadMeta(ruleId, false);
        if (meta == null) {
            return files;
        }
        // The parent is read from the store, so the DataXml only holds what differs from the
        // stored parent; a blank parentId gives a null parent and the whole rule.
        DesignCtConvertRuleMeta designMeta = DesignCtConvertRuleMeta.of(meta, loadParent(meta.getParentId()));
        Element metas = DocumentHelper.createElement("DesignMetas");
        Element head = metas.addElement(HEAD);
        add(head, "Id", designMeta.getId());
        add(head, "BizappId", designMeta.getBizappId());
        add(head, "SourceEntityNumber", designMeta.getSourceEntityNumber());
        add(head, "TargetEntityNumber", designMeta.getTargetEntityNumber());
        add(head, "DevType", designMeta.getDevType());
        add(head, "ParentId", designMeta.getParentId());
        // Written as the text "true" or "false", which deploy reads back with
        // Boolean.parseBoolean; any other text there reads as false.
        add(head, "Enabled", String.valueOf(designMeta.isEnabled()));
        // The XML string is parsed and its root detached so it can sit under DataXml as a child
        // element rather than as escaped text; deploy takes that first child back out as XML.
        head.addElement("DataXml").add(CtConvertRuleTemplate.parse(designMeta.getDataXml()).getRootElement().detach());
        files.add(new DeployFile(ruleId + ".ctcr", document(metas)));

        CtConvertRuleElement rule = meta.getRuleElement();
        Element langs = DocumentHelper.createElement("DesignMetas");
        // The languages are the union of the keys of the three names, in insertion order, so a
        // language that only has, for example, a target entity name still gets a row; the missing
        // values become empty elements.
        Set<String> localeIds = new LinkedHashSet<>(rule.getName().keySet());
        localeIds.addAll(rule.getSourceEntityName().keySet());
        localeIds.addAll(rule.getTargetEntityName().keySet());
        for (String localeId : localeIds) {
            Element row = langs.addElement(LANG);
            add(row, "Id", ruleId);
            add(row, "LocaleId", localeId);
            add(row, "Name", rule.getName().get(localeId));
            add(row, "SourceEntityName", rule.getSourceEntityName().get(localeId));
            add(row, "TargetEntityName", rule.getTargetEntityName().get(localeId));
        }
        files.add(new DeployFile(ruleId + ".ctcrx", document(langs)));
        return files;
    }

    /**
     * Stores the rules of a deploy file: a .ctcr rule is read over its stored parent and saved
     * with its header's enabled flag; .ctcrx rows set the names of stored rules. Returns the ids.
     */
    public static List<String> deploy(String xml) {
        // Expects the layout that document builds: a DeployMetadata root with one DesignMetas
        // child holding header rows and language rows.
        Element metas = CtConvertRuleTemplate.parse(xml).getRootElement().element("DesignMetas");
        List<String> ids = new ArrayList<>();
        for (Element head : metas.elements(HEAD)) {
            DesignCtConvertRuleMeta designMeta = new DesignCtConvertRuleMeta();
            designMeta.setId(head.elementText("Id"));
            designMeta.setDevType(head.elementText("DevType"));
            designMeta.setParentId(head.elementText("ParentId"));
            String ruleXml = head.element("DataXml").elements().get(0).asXML();
            // The parent is loaded from the store, not from this file, so a parent rule must
            // already be stored before the header of its child is handled.
            CtConvertRuleMetadata meta = new CtConvertRuleTemplate().getMetadata(ruleXml, loadParent(designMeta.getParentId()));
            meta.convertFromDesignMeta(designMeta);
            // Without an Enabled element the flag stays as it came from the rule XML and the
            // design header.
            if (head.element("Enabled") != null) {
                meta.getRuleElement().setEnabled(Boolean.parseBoolean(head.elementText("Enabled")));
            }
            CtConvertMetaServiceHelper.save(meta);
            ids.add(meta.getId());
        }
        // Keyed by rule id in row order, so the rows of several languages for one rule change a
        // single loaded rule, which is saved once at the end.
        Map<String, CtConvertRuleMetadata> changed = new LinkedHashMap<>();
        for (Element row : metas.elements(LANG)) {
            String id = row.elementText("Id");
            // A rule already changed by an earlier row is reused rather than reloaded, so that
            // row's edits are kept.
            CtConvertRuleMetadata meta = changed.containsKey(id) ? changed.get(id) : CtConvertMetaServiceHelper.loadMeta(id, false);
            if (meta == null) {
                continue;
            }
            CtConvertRuleElement rule = meta.getRuleElement();
            String localeId = row.elementText("LocaleId");
            // The non-short-circuit | runs all three setters; with || a changed name would skip
            // the source and target names.
            if (setItem(rule.getName(), localeId, row.elementText("Name"))
                    | setItem(rule.getSourceEntityName(), localeId, row.elementText("SourceEntityName"))
                    | setItem(rule.getTargetEntityName(), localeId, row.elementText("TargetEntityName"))) {
                changed.put(id, meta);
            }
            // Rules touched only by language rows are reported too, even when no name changed;
            // rows of rules that are not stored were skipped above.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        changed.values().forEach(CtConvertMetaServiceHelper::save);
        return ids;
    }

    private static CtConvertRuleMetadata loadParent(String parentId) {
        return StringUtils.isBlank(parentId) ? null : CtConvertMetaServiceHelper.loadMeta(parentId, false);
    }

    /**
     * Reports a change only for a non-blank value that differs from the stored text of that
     * locale, so a blank value never clears a name.
     */
    private static boolean setItem(LocaleString text, String localeId, String value) {
        if (StringUtils.isBlank(value) || value.equals(text.get(localeId))) {
            return false;
        }
        text.setItem(localeId, value);
        return true;
    }

    private static void add(Element parent, String name, String text) {
        // A null value becomes an empty element, so every field is present in the file.
        parent.addElement(name).setText(text == null ? "" : text);
    }

    /**
     * Wraps the rows in the DeployMetadata root that deploy looks for.
     */
    private static String document(Element metas) {
        Element root = DocumentHelper.createElement("DeployMetadata");
        root.add(metas);
        return DocumentHelper.createDocument(root).asXML();
    }
}
