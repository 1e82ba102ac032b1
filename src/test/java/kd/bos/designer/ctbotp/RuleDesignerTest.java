/*
 * Drives the convert-rule designer page on master tenant rdm through the path rdm1, with rules
 * seeded once for the whole class. The open helper records every page in PAGES, and closePages
 * closes them after each test, because an open page holds the network lock on its source|target
 * pair. The helpers v, tree, node and items read the page model, the rule tree rebuilt from the
 * "Rules" page cache, and combo contents. The tests cover locking, switching and copying rules,
 * deletion rules, the XML dialog, save checks, syncing to tenant rdt, the grids and dialogs, and a
 * full rule round trip through the view.
 */
package kd.bos.designer.ctbotp;

import static kd.bos.designer.ctbotp.ConvertPathTest.SRC;
import static kd.bos.designer.ctbotp.ConvertPathTest.TGT;
import static kd.bos.designer.ctbotp.ConvertPathTest.last;
import static kd.bos.designer.ctbotp.ConvertPathTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.util.CtRuleNetWorkCtrlUtil;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.*;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormHandle;
import kd.bos.host.Host;
import kd.bos.log.api.ILogServiceImpl;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/** The designer of the master tenant "rdm" (account rdma); path rdm1 leads to "rdt" (rdta). */
public class RuleDesignerTest {
    /**
     * A target entity with no seeded rules, so opening a pair on it starts from a rule the
     * designer creates itself.
     */
    private static final String THIRD = "ctbotp_test_third";
    /**
     * Shared by every test, and emptied only by closePages.
     */
    private static final List<FormHandle> PAGES = new ArrayList<>();
    /**
     * Ids of the seeded rules on the SRC→TGT pair: a from ConvertPathTest.seed, b with no ISV, and
     * preset with ISV "kd".
     */
    private static String a, b, preset;

    @BeforeClass
    public static void seed() throws Exception {
        // Only the first id returned by the shared seed is used here.
        a = ConvertPathTest.seed("rdm", "rdt")[0];
        b = rule("B", null);
        preset = rule("P", "kd");
    }

    /**
     * Saves a rule for SRC→TGT on tenant path rdm1 and returns its id. A non-null isv is what the
     * later tests treat as a preset rule.
     */
    private static String rule(String name, String isv) {
        CtConvertRuleMetadata meta = new CtConvertRuleMetadata();
        meta.getRuleElement().setName(new LocaleString(name));
        meta.getRuleElement().setSourceEntityNumber(SRC);
        meta.getRuleElement().setTargetEntityNumber(TGT);
        meta.getRuleElement().setTenantPath("rdm1");
        meta.setIsv(isv);
        CtConvertMetaServiceHelper.save(meta);
        return meta.getId();
    }

    @Before
    public void master() {
        // Tests switch user and tenant along the way, so each one starts as user 1 of rdm.
        login("rdm", 1L);
    }

    /** Pages left open by a failed test would keep the pair locked. */
    @After
    public void closePages() {
        // A test may end logged in as another user or tenant, so the master login comes first,
        // before its pages are closed.
        login("rdm", 1L);
        PAGES.forEach(FormHandle::close);
        PAGES.clear();
    }

    /**
     * Builds the designer's custom parameters. With a null ruleId, rd1 shows that the designer
     * binds a rule of its own.
     */
    private static FormHandle open(String src, String tgt, String ruleId) {
        Map<String, Object> p = new HashMap<>();
        p.put("sourceInfo", map("SourceBill", src, "SourceBillName", "源单"));
        p.put("targetInfo", map("TargetBill", tgt, "TargetBillName", "目标单"));
        p.put("tenantPathNumber", "rdm1");
        p.put("ruleId", ruleId);
        // last(PAGES) is the page just added.
        PAGES.add(Host.open("ct_botp_convertrule", p));
        return last(PAGES);
    }

    /**
     * Reads its arguments as alternating key and value pairs. An odd count fails on kv[i + 1].
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Object v(FormHandle h, String key) {
        return h.model().getValue(key);
    }

    private static TreeView tree(FormHandle h) {
        return h.view().getControl("tv_rules");
    }

    /**
     * Parses the tree from the page cache on every call, so it reflects the latest cache write,
     * and returns the node of the rule currently bound to fid.
     */
    private static CtRuleTreeNode node(FormHandle h) {
        CtRuleTreeNode root = SerializationUtils.fromJsonString(h.view().getPageCache().get("Rules"), CtRuleTreeNode.class);
        return root.searchRule((String) v(h, "fid"));
    }

    /**
     * For example, three items All, Others and 3 give "All,Others,3".
     */
    private static String items(FormHandle h, String combo) {
        return ((ComboEdit) h.view().getControl(combo)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(","));
    }

    private static String lastTip(FormHandle h) {
        return last(h.notifications());
    }

    @Test
    public void rd1OpenLocksLoadsAndBinds() {
        // SRC→THIRD has no rules, so opening it saves exactly one blank rule and binds it, with
        // rdt as the target tenant.
        FormHandle h = open(SRC, THIRD, null);
        List<CtConvertRuleMetadata> saved = CtConvertMetaServiceHelper.loadMetas(SRC, THIRD);
        assertEquals(1, saved.size());
        assertEquals(saved.get(0).getId(), v(h, "fid"));
        assertEquals("rdt", v(h, "ftargettenant"));
        // Page h stays open under user 1, so that user still holds the SRC|TGT lock when user 2
        // tries the same pair below.
        login("rdm", 2L);
        h = open(SRC, TGT, b);
        assertEquals(b, v(h, "fid"));
        // Three roots: a, b and preset, all saved on this pair.
        assertEquals(3, tree(h).getRoots().size());
        assertEquals(TGT + ",tentry", ((ComboEdit) h.view().getControl("ftargetentrykey")).getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.joining(",")));
        login("rdm", 1L);
        // User 1 again, while user 2's page holds the pair: the open is refused with an error tip
        // and no rule is bound.
        FormHandle other = open(SRC, TGT, null);
        assertEquals("error: 数据协同规则路线" + SRC + "|" + TGT + "申请网络互斥失败，张三正在处理，请稍后再试", lastTip(other));
        assertEquals("", v(other, "fid"));
    }

    @Test
    public void rd14CloseReleasesLock() {
        FormHandle h = open(SRC, TGT, a);
        // The lock key is the form id plus "SRC|TGT". It exists while the page is open and is gone
        // after close, so a second open-close cycle also works.
        assertTrue(CtRuleNetWorkCtrlUtil.getLockInfo("ct_botp_convertrule", SRC + "|" + TGT) != null);
        h.close();
        assertNull(CtRuleNetWorkCtrlUtil.getLockInfo("ct_botp_convertrule", SRC + "|" + TGT));
        open(SRC, TGT, a).close();
    }

    @Test
    public void rd2To5SwitchCopyInheritNew() {
        FormHandle h = open(SRC, TGT, a);
        // The rename is not saved. Switching away to b and back shows that each rule keeps its
        // unsaved edits.
        h.setValue("fname", "改名");
        tree(h).treeNodeClick("0", b);
        assertEquals("B", v(h, "fname"));
        tree(h).treeNodeClick("0", a);
        assertEquals("改名", v(h, "fname"));
        // A copy gets the "_复制" suffix, starts disabled and is marked as new in the tree.
        h.itemClick("tbncopy");
        assertEquals("改名_复制", v(h, "fname"));
        assertFalse((Boolean) v(h, "fenabled"));
        assertTrue(node(h).isNewed());
        String copy = (String) v(h, "fid");
        // Inheriting from the copy gives devType "1", with the copy as parent both in the rule
        // node and in the tree view.
        h.itemClick("btninherit");
        assertEquals("改名_复制_继承", v(h, "fname"));
        assertEquals(copy, node(h).getParentId());
        assertEquals("1", node(h).getDevType());
        assertEquals(copy, tree(h).getNode((String) v(h, "fid")).getParentid());
        h.itemClick("btnnewrule");
        assertEquals("新转换规则", v(h, "fname"));
        // Five roots: the three seeded rules, the copy and the new rule. The inherited rule hangs
        // under the copy.
        assertEquals(5, tree(h).getRoots().size());
        assertEquals(tree(h).getFocusNodeId(), v(h, "fid"));
    }

    @Test
    public void rd6SecondExtensionRefused() {
        FormHandle h = open(THIRD, SRC, null);
        String base = (String) v(h, "fid");
        // An extension has devType "2" and the base rule as parent. A second extension of the same
        // base is refused, and the selection stays on the base.
        h.itemClick("btnext");
        assertEquals("2", node(h).getDevType());
        assertEquals(base, node(h).getParentId());
        tree(h).treeNodeClick("0", base);
        h.itemClick("btnext");
        assertEquals("tip: 您所选的规则，已经存在了扩展，不允许扩展多次。", lastTip(h));
        assertEquals(base, v(h, "fid"));
    }

    @Test
    public void rd7DeleteRefusesEnabledAndPreset() {
        FormHandle h = open(SRC, TGT, b);
        // b is enabled as seeded, so deletion is refused until fenabled is cleared. After that its
        // node goes away and another rule is bound.
        h.itemClick("btndelete");
        assertEquals("tip: 已启用的规则，不允许删除。", lastTip(h));
        h.setValue("fenabled", false).itemClick("btndelete");
        assertNull(tree(h).getNode(b));
        assertFalse(b.equals(v(h, "fid")));
        tree(h).treeNodeClick("0", preset);
        // Even once disabled, the preset rule is refused.
        h.setValue("fenabled", false).itemClick("btndelete");
        assertEquals("tip: 您所选的是预置规则，不允许被删除。", lastTip(h));
        h = open(THIRD, TGT, null);
        String parent = (String) v(h, "fid");
        // The inherited child is saved before its parent is deleted.
        h.itemClick("btninherit").itemClick("btnsave");
        tree(h).treeNodeClick("0", parent);
        h.setValue("fenabled", false).itemClick("btndelete");
        // After the parent's deletion no rule is bound, yet the fid field stays shown. A plugin
        // row typed afterwards is still serialized into f_pl_plugin.
        assertNull(v(h, "fid"));
        assertTrue(h.isShown("fid"));
        h.model().createNewEntryRow("pluginpolicy");
        h.setValue("f_pl_classname", "x.P", 0).itemClick("btnsave");
        assertTrue(h.model().getValue("f_pl_plugin", 0).toString().contains("x.P"));
        // Nothing for THIRD→TGT is stored on the master tenant, nor on rdt after switching login.
        assertTrue(CtConvertMetaServiceHelper.loadMetas(THIRD, TGT).isEmpty());
        login("rdt", 1L);
        assertTrue(CtConvertMetaServiceHelper.loadMetas(THIRD, TGT).isEmpty());
    }

    @Test
    public void rd8XmlShownAndApplied() {
        FormHandle h = open(SRC, TGT, a);
        h.itemClick("btnxml");
        String xml = (String) last(h.shownForms()).getCustomParam("xml");
        assertTrue(xml.contains("<MirrorSync>false</MirrorSync>"));
        FormHandle dialog = h.child();
        assertEquals(xml, dialog.model().getValue("xml"));
        dialog.setValue("xml", xml.replace("<MirrorSync>false</MirrorSync>", "<MirrorSync>true</MirrorSync>")).click("btnok");
        assertTrue((Boolean) v(h, "fmirrorsync"));
        assertTrue(node(h).isChanged());
    }

    @Test
    public void rd9SaveChecksWritesDeletesAndSyncs() {
        FormHandle h = open(TGT, THIRD, null);
        String blank = (String) v(h, "fid");
        // Syncs first, then disables the blank rule and adds a new one, which is later the only
        // rule saved.
        h.itemClick("btnsyncconvertrule").setValue("fenabled", false).itemClick("btnnewrule");
        String added = (String) v(h, "fid");
        h.setValue("fname", "新规则");
        h.model().createNewEntryRow("fieldmappolicy");
        // A mapping only on the sub-entry (billhead|tentry|sub) is refused, while one that
        // includes its parent entry, billhead|tentry, passes.
        h.setValue("ftargetfield", "tqty", 0).setValue("ftargetentitykeys", "billhead|tentry|sub", 0).itemClick("btnsave");
        assertEquals("error: 不支持只配置子单据体字段映射，请配置改子单据体的上级单据体字段映射。", lastTip(h));
        h.setValue("ftargetentitykeys", "billhead|tentry", 0);
        tree(h).treeNodeClick("0", blank);
        // The blank rule is deleted, so the save writes only the added rule and logs the blank
        // rule's deletion.
        h.itemClick("btndelete").itemClick("btnsave");
        assertEquals("success: 保存成功。", lastTip(h));
        List<CtConvertRuleMetadata> saved = CtConvertMetaServiceHelper.loadMetas(TGT, THIRD);
        assertEquals(1, saved.size());
        assertEquals("新规则", saved.get(0).getName().getLocaleValue());
        assertEquals(added, saved.get(0).getId());
        assertTrue(last(ILogServiceImpl.LOGS).getOpDescription().endsWith("(" + blank + ")，删除成功"));
        h.setValue("fname", "改过").itemClick("btnsave");
        assertEquals("改过", CtConvertMetaServiceHelper.loadMeta(added, false).getName().getLocaleValue());
        // An empty source bill blocks saving.
        h.setValue("fsourcebill", "").itemClick("btnsave");
        assertEquals("error: 当前规则没有确定源单，不允许保存。", lastTip(h));
        h.setValue("fsourcebill", TGT).close();
        // After closing, tenant rdt holds exactly the added rule.
        login("rdt", 1L);
        saved = CtConvertMetaServiceHelper.loadMetas(TGT, THIRD);
        assertEquals(added, saved.get(0).getId());
        assertEquals(1, saved.size());
    }

    @Test
    public void rd10SyncSendsTree() {
        FormHandle h = open(SRC, TGT, a);
        // A sync of the opened tree succeeds, and afterwards rule a can be loaded on rdt.
        h.itemClick("btnsyncconvertrule");
        assertEquals("success: 同步成功。", lastTip(h));
        h.close();
        login("rdt", 1L);
        assertTrue(CtConvertMetaServiceHelper.loadMeta(a, false) != null);
    }

    @Test
    public void rd11AutoMatchFillsFieldMap() {
        FormHandle h = open(SRC, TGT, a);
        h.model().batchCreateNewEntryRow("fieldmappolicy", 2);
        // billno finds a source field of the same key on billhead, typed TextProp. tqty finds
        // none, so its source stays empty but its entity keys resolve to billhead|tentry.
        h.setValue("ftargetfield", "billno", 0).setValue("ftargetfield", "tqty", 1).itemClick("btnautomatchfield");
        assertEquals("billno|billhead|TextProp", h.model().getValue("fsourcefield", 0) + "|"
                + h.model().getValue("ftargetentitykeys", 0) + "|" + h.model().getValue("ftargetfieldtype", 0));
        assertEquals("|billhead|tentry", h.model().getValue("fsourcefield", 1) + "|" + h.model().getValue("ftargetentitykeys", 1));
    }

    @Test
    public void rd12GridsAndRoundTrip() {
        FormHandle h = open(SRC, TGT, a);
        // Two bill-type rows, the second set to Spec. Moving it up puts Spec in row 0, and the
        // delete leaves one row.
        h.itemClick("bar_billtype_newentry").itemClick("bar_billtype_newentry").setValue("pushtype", "Spec", 1);
        h.itemClick("bar_billtype_upentry");
        assertEquals("Spec", h.model().getValue("pushtype", 0));
        h.itemClick("bar_billtype_delentry");
        assertEquals(1, h.model().getEntryRowCount("billtypemappolicy"));
        h.itemClick("btnaddplug").setValue("f_pl_classname", "x.P", 0);
        // The class name typed in the grid is written into the JSON held by f_pl_plugin.
        assertTrue(h.model().getValue("f_pl_plugin", 0).toString().contains("\"className\":\"x.P\""));
        // Two group rows added and one deleted leave one; advaddaction adds filter row 0 used
        // below.
        h.click("g_billadd").click("g_billadd").click("g_billdel").click("advaddaction");
        assertEquals(1, h.model().getEntryRowCount("g_billentry"));
        ((EntryGrid) h.view().getControl("adv_filter")).hyperLinkClick("advfilterdesc", 0);
        FormHandle d = h.child();
        d.model().createNewEntryRow("conditionentry");
        // OK in the filter dialog writes the readable description back into the filter row.
        d.setValue("fieldname", "qty", 0).setValue("fieldvalue", "5", 0).click("btnok");
        assertEquals("qty 属于 5", h.model().getValue("advfilterdesc", 0).toString());
        d = h.click("frunconditiondesc").child();
        d.model().createNewEntryRow("conditionentry");
        // The run-condition dialog first requires both field and value, then checks that the field
        // exists on the source bill, and shows each tip in the dialog.
        d.setValue("fieldname", "nosuch", 0).click("btnok");
        assertEquals("tip: 请填写条件的字段和值。", last(d.notifications()));
        d.setValue("fieldvalue", "M1,M2", 0).click("btnok");
        assertEquals("tip: 源单没有字段nosuch。", last(d.notifications()));
        d.setValue("fieldname", "material", 0).click("btnok");
        assertEquals("material 属于 M1,M2", v(h, "frunconditiondesc"));
        // The stored run condition keeps the comma-separated values as base data ids in order, so
        // M2 is the second one.
        CtCRCondition run = SerializationUtils.fromJsonString((String) v(h, "fruncondition"), CtCRCondition.class);
        assertEquals("M2", run.getFilterCondition().getFilterRow().get(0).getBaseDataIds().get(1).getValue());
        // Reopening the dialog shows the stored values again.
        assertEquals("M1,M2", h.click("frunconditiondesc").child().model().getValue("fieldvalue", 0));
        // Source bill-type items and target bill-type items are listed separately, joined with
        // "|".
        assertEquals("All,Others,3|5", items(h, "sourcebilltype") + "|" + items(h, "targetbilltype"));
        tree(h).treeNodeClick("0", b);
        // On rule b, deleting a plugin and a filter action leaves no plugin rows.
        h.itemClick("btndelplug").itemClick("advdelaction");
        assertEquals(0, h.model().getEntryRowCount("pluginpolicy"));

        // Builds a rule that fills every policy with one item, to check that CtSetRuleHelper and
        // CtGetRuleHelper are inverse through the view.
        CtConvertRuleElement rule = new CtConvertRuleElement();
        rule.setId("9");
        rule.setName(new LocaleString("R"));
        rule.setSourceEntityNumber(SRC);
        rule.setTargetEntityNumber(TGT);
        rule.setTenantPath("rdm1");
        CtRuleCacheHelper.setTenantInfo(rule);
        rule.setCtCRCondition(new CtCRCondition());
        CtBillTypeMapItem bt = new CtBillTypeMapItem();
        bt.setSeq(1);
        bt.setSourceType("All");
        bt.setPushType("Spec");
        bt.setTargetBillTypeId(5);
        bt.setTargetBillTypeNumber("T5");
        rule.getCtBillTypeMapPolicy().getItems().add(bt);
        CtFieldMapItem f = new CtFieldMapItem();
        f.setTargetFieldKey("amount");
        f.setTargetEntityKeys("billhead");
        f.setCtFieldConvertType(CtFieldConvertType.Formula);
        f.setFormula(new CRFormula());
        f.getFormula().setExpression("qty*2");
        rule.getCtFieldMapPolicy().getCtFieldMapItems().add(f);
        CtAttachmentPanelMapItem ap = new CtAttachmentPanelMapItem();
        ap.setSeq(1);
        ap.setSourceAttachmentPanel("s");
        rule.getCtAttachmentPanelMapPolicy().getItems().add(ap);
        rule.getCtGroupByPolicy().setGroupByMode(CtGroupByMode.ByField);
        rule.getCtGroupByPolicy().setGroupByField("billno,qty");
        rule.getCtGroupByPolicy().setGroupByField2("material");
        rule.getCtGroupByPolicy().setGroupByField3("x");
        CtCRCondition c = new CtCRCondition();
        c.setSeq(1);
        c.getDescription().setLocaleValue("D");
        rule.getCtFilterPolicy().getConditionList().add(c);
        CRPlugin p = new CRPlugin();
        p.setSeq(1);
        p.setClassName("x.P");
        rule.getCtPlugInPolicy().getPlugins().add(p);
        rule.getCtLinkEntityPolicy().setTargetEntryKey("tentry");
        rule.getCtOptionPolicy().setBatchPush(true);
        new CtSetRuleHelper(h.view(), null).setRule(rule);
        // back only has id, source and target set, so every other field in the JSON comparison
        // must come from the view.
        CtConvertRuleElement back = new CtConvertRuleElement();
        back.setSourceEntityNumber(SRC);
        back.setTargetEntityNumber(TGT);
        back.setId("9");
        new CtGetRuleHelper(h.view(), null).getRule(back);
        // The comparison is of the whole serialized rule, so any field that setRule writes and
        // getRule does not read makes it fail.
        assertEquals(SerializationUtils.toJsonString(rule), SerializationUtils.toJsonString(back));
    }

    @Test
    public void rd13PresetLockedAndOffMasterDisabled() {
        FormHandle h = open(SRC, TGT, preset);
        // A preset rule locks the field map and plugin toolbar, shows the ISV label and leaves
        // only the enable switch editable.
        assertFalse(h.isEnabled("fieldmappolicy") || h.isEnabled("tbar_plugin"));
        assertTrue(h.isVisible("lblisv") && h.isEnabled("fenabled"));
        // The inherited child is editable and has no ISV label.
        h.itemClick("btninherit");
        assertTrue(h.isEnabled("fieldmappolicy") && !h.isVisible("lblisv"));
        h.close();
        // Naming another master tenant makes rdm a non-master: rule a's grids stay enabled, but
        // saving and new rules are disabled and the ISV label is hidden.
        System.setProperty("kd.bos.mastertenant", "x");
        h = open(SRC, TGT, a);
        assertTrue(h.isEnabled("fieldmappolicy"));
        assertFalse(h.isVisible("lblisv") || h.isEnabled("btnsave") || h.isEnabled("btnnewrule"));
    }
}
