/*
 * Tests import, export and check-in of convert-rule files from the rule list, plus the import
 * checks for base data, in accounts of tenant rf. The seed saves rf1 (disabled, app a1), rf2
 * (child of rf1, app a1) and rf3 (app a2) in rf_a. Files move between accounts as zips built by
 * zip or exported to a temporary folder, and importZip feeds them through the list's import
 * dialog. Several helpers log in as a side effect (xml always as rf_a, list and check as their
 * account), so each load reads the account logged in last.
 */
package kd.bos.devportal.plugin.ctbotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.constants.CtRuleModuleEnum;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHandle;
import kd.bos.host.Host;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtMetadataDao;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.openapi.OpenApiServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Rule files of the rule list; rules rf1 (off), rf2 (child of rf1), rf3 (other app) in account rf_a. */
public class RuleFileTest {
    /**
     * A fresh folder per test for export targets, the check-in path and zip files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void seed() {
        login("rf_a");
        save("rf1", "", "a1", false);
        save("rf2", "rf1", "a1", true);
        save("rf3", "", "a2", true);
    }

    private static void login(String account) {
        Host.login("rf", account, 1L);
    }

    /**
     * devType is "0" for a root and "1" when a parent id is given.
     */
    private static void save(String id, String parent, String app, boolean enabled) {
        CtConvertRuleMetadata meta = new CtConvertRuleMetadata();
        meta.setId(id);
        meta.setParentId(parent);
        meta.setDevType(parent.isEmpty() ? "0" : "1");
        CtConvertRuleElement r = meta.getRuleElement();
        r.setName(new LocaleString("规则" + id));
        r.setSourceEntityNumber("ctbotp_test_src");
        r.setTargetEntityNumber("ctbotp_test_tgt");
        r.settBizAppId(app);
        r.setEnabled(enabled);
        CtConvertMetaServiceHelper.save(meta);
    }

    private static CtConvertRuleMetadata load(String id) {
        return CtConvertMetaServiceHelper.loadMeta(id, false);
    }

    private static FormHandle list(String account, Object... ids) {
        login(account);
        return Host.open("ct_botp_crlist", null).selectRows(ids);
    }

    /**
     * Throws when the form has no notices yet.
     */
    private static String last(FormHandle h) {
        List<String> n = h.notifications();
        return n.get(n.size() - 1);
    }

    /**
     * Logs in as rf_a, so a caller must log in again afterwards; rf4 does. Returns the first
     * deploy file of the rule.
     */
    private static String xml(String id) {
        login("rf_a");
        return CtMetadataDao.getCtConvertRuleDeployFile(id).get(0).getFileContent();
    }

    /**
     * A single UTF-8 entry. The zip is finished by closing the stream in the try, before the bytes
     * are read.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    /** Uploads the zip in the import dialog of the account's rule list: the list's last notice. */
    private static String importZip(String account, byte[] zip) {
        FormHandle h = list(account);
        h.itemClick("btnimport");
        // The bytes go to the temp file cache, and its URL is what the dialog's file panel
        // receives.
        h.child().upload("filepanel", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zip)).click("btnok");
        return last(h);
    }

    @Test
    public void rf1ExportRf2Import() throws Exception {
        FormHandle h = list("rf_a");
        h.itemClick("btnexport");
        assertEquals("tip: 请选择需要导出的规则。", last(h));
        // rf1 and rf3 export into one zip named after rf1, with a .ctcr and a .ctcrx entry for
        // each rule.
        h = list("rf_a", "rf1", "rf3");
        h.itemClick("btnexport");
        FormHandle d = h.child().click("btnok");
        assertEquals("tip: 请填写导出目录。", last(d));
        File dir = tmp.newFolder();
        d.setValue("exportpath", dir.getPath()).click("btnok");
        assertEquals("success: 导出成功。", last(h));
        File zip = new File(dir, "rf1.zip");
        TreeSet<String> names = new TreeSet<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        assertEquals("[metadata/rf1.ctcr, metadata/rf1.ctcrx, metadata/rf3.ctcr, metadata/rf3.ctcrx]", names.toString());
        assertEquals("success: 导入成功。", importZip("rf_b", Files.readAllBytes(zip.toPath())));
        // Logged in as rf_b after the import, the loads read the imported copies, which keep their
        // enabled flags.
        assertFalse(load("rf1").getRuleElement().isEnabled());
        assertTrue(load("rf3").getRuleElement().isEnabled());
        assertEquals("规则rf3", load("rf3").getName().getLocaleValue());
    }

    @Test
    public void rf2ImportRefused() throws Exception {
        // rf_c has no rf1, so importing its child rf2 is refused. An entry outside metadata/ is
        // refused as a format mismatch.
        assertEquals("error: 导入规则在当前数据中心不存在父级规则，不允许导入。", importZip("rf_c", zip("metadata/rf2.ctcr", xml("rf2"))));
        assertEquals("error: 导入与导出的文件格式必须保持一致。", importZip("rf_c", zip("rf1.ctcr", xml("rf1"))));
        assertNull(load("rf2"));
    }

    @Test
    public void importDialog() {
        login("rf_a");
        FormHandle d = Host.open("ctbotp_importfile", null).click("btnok");
        assertEquals("tip: 请先上传需要导入的规则文件(*.zip)。", last(d));
        // Of two uploads, u1 is removed, so only u2 is returned.
        d.upload("filepanel", "u1").upload("filepanel", "u2");
        ((AttachmentPanel) d.view().getControl("filepanel")).remove("u1");
        d.click("btnok");
        assertEquals("u2", d.returnedData());
    }

    @Test
    public void rf3CheckIn() throws Exception {
        // Each selection fails with the message at the same index: nothing selected, an unsaved
        // id, then rules of two apps.
        String[][] refused = {{}, {"nosuch"}, {"rf1", "rf3"}};
        String[] errors = {"请提交需要的规则“ruleIds”。", "请先保存规则。", "请分开提交，每次只能提交属于一个应用的规则。"};
        for (int i = 0; i < 3; i++) {
            FormHandle h = list("rf_a", (Object[]) refused[i]);
            h.itemClick("btncheckin");
            assertEquals("error: " + errors[i], last(h));
        }
        File svn = tmp.newFolder();
        // Checked-in files are expected under this root.
        System.setProperty("kd.bos.svn.root", svn.getPath());
        FormHandle h = list("rf_a", "rf1", "rf2");
        h.itemClick("btncheckin");
        // rf1 and rf2 share app a1, so they check in together.
        h.child().setValue("localpath", tmp.newFolder().getPath()).click("btnok");
        assertEquals("success: 签入成功。", last(h));
        assertTrue(new File(svn, "metadata/rf2.ctcr").exists());
        JSONObject msg = new JSONObject();
        msg.put("localpath", tmp.newFolder().getPath());
        // rf3 belongs to a2, so it goes through the proxy on its own with that app id, and the
        // result has no "error" key.
        assertNull(new CtBOTPFileUtilProxy().chickInRule("ctcr", msg, JSONArray.parseArray("[\"rf3\"]"), "a2").get("error"));
        assertTrue(new File(svn, "metadata/rf3.ctcrx").exists());
    }

    @Test
    public void rf4ImportRuleByZipName() throws Exception {
        File f = tmp.newFile("r.zip");
        Files.write(f.toPath(), zip("metadata/rf3.ctcr", xml("rf3")));
        login("rf_d");
        // importRule reads the zip at that path into rf_d, logged in after xml() left rf_a.
        assertTrue(new CtBOTPFileUtil("ctcr").importRule(f.getPath(), new JSONObject()));
        assertTrue(load("rf3").getRuleElement().isEnabled());
    }

    @Test
    public void rf5GetRuleFile() {
        login("rf_a");
        // The same id h1 is saved in three rule entities, so that getRuleFile finds it for the wb
        // and bur types.
        for (String entity : new String[]{"bos_designwritebackrulemeta", "bos_designbalancerulemeta", "bos_designbalancerulemetal"}) {
            row(entity, "id", "h1");
        }
        List<DeployFile> files = CtBOTPFileUtil.getRuleFile("ctcr", "rf1");
        // A ctcr rule gives the .ctcr file first and the .ctcrx second; rf1 was saved disabled. An
        // unknown type gives null.
        assertEquals("rf1.ctcrx", files.get(1).getFileName());
        assertTrue(files.get(0).getFileContent().contains("<Enabled>false</Enabled>"));
        assertEquals("h1.wb", CtBOTPFileUtil.getRuleFile("wb", "h1").get(0).getFileName());
        assertEquals("h1.burx", CtBOTPFileUtil.getRuleFile("bur", "h1").get(1).getFileName());
        assertNull(CtBOTPFileUtil.getRuleFile("x", "h1"));
    }

    /**
     * Reads values as alternating field names and values, then saves and returns the stored
     * object.
     */
    private static DynamicObject row(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{o})[0];
    }

    /** A condition on the source field sourcetenant naming that tenant, as JSON. */
    private static String condition(Object tenant) {
        // The id c1 and the tenant id appear again in the converted ConvertType2 text checked by
        // rf6.
        return "{\"id\":\"c1\",\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"sourcetenant\",\"baseDataIds\":[{\"value\":" + tenant + "}]}]}}";
    }

    /** The user's condition in a condition dialog: the path's source tenant is the given one. */
    private static void condition(FormHandle dialog, Object tenant) {
        dialog.model().createNewEntryRow("conditionentry");
        dialog.setValue("fieldname", "sourcetenant", 0).setValue("fieldvalue", String.valueOf(tenant), 0).click("btnok");
    }

    /** Runs the base data checks of the account on a rule file: the warnings. */
    private static String check(String account, Element root) {
        login(account);
        // The source and target entity types must be set before the field map and filter checks
        // can resolve fields.
        CtRuleCompatibleImport c = new CtRuleCompatibleImport(0);
        assertTrue(c.checkXmlElementIsExist(root));
        c.sourceEntityType = c.getFormMainEntityType("bos_ctbotp_tenantpath");
        c.targetEntityType = c.getFormMainEntityType("openapi_customapi");
        c.doFieldMapPolicy(root);
        c.doFilterStringWithCheck((Element) c.getNodesByName(root, CtRuleModuleEnum.RUNCONDITION).get(0));
        c.doFilterStringWithCheck((Element) c.getNodesByName(root, CtRuleModuleEnum.FILTERPOLICY).get(0));
        // Maps k1 to "70" before the second field map item is converted.
        c.baseDataInfoMap.put("k1", "70");
        c.doConvertType2((Element) c.getNodesByName(root, CtRuleModuleEnum.FIELDMAPPOLICY).get(1));
        return c.warnMsg.toString();
    }

    /**
     * A rule from tenant paths to custom APIs made in the designer of rf_a: a constant API group, a
     * group by condition (a constant case on another tenant), a run condition and a filter on a
     * tenant; exported and imported into rf_b, which lacks that base data.
     */
    @Test
    public void rf6ChecksOnExportedRule() throws Exception {
        OpenApiServer.start();
        System.setProperty("kd.bos.mastertenant", "rf");
        login("rf_a");
        DynamicObject from = row("ctsy_tenant", "tenantid", "rf", "accountid", "rf_a");
        DynamicObject to = row("ctsy_tenant", "tenantid", "rft", "accountid", "rf_t");
        row("bos_ctbotp_tenantpath", "number", "rfp", "status", "C", "sourcetenant", from, "targettenant", to);
        Object g1 = row("openapi_apigroup", "number", "g1").getPkValue(), g2 = row("openapi_apigroup", "number", "g2").getPkValue();
        Map<String, Object> p = new HashMap<>();
        p.put("sourceInfo", Collections.singletonMap("SourceBill", "bos_ctbotp_tenantpath"));
        p.put("targetInfo", Collections.singletonMap("TargetBill", "openapi_customapi"));
        p.put("tenantPathNumber", "rfp");
        FormHandle h = Host.open("ct_botp_convertrule", p);
        h.model().batchCreateNewEntryRow("fieldmappolicy", 2);
        for (int row = 0; row < 2; row++) {
            h.setValue("ftargetfield", "group", row).setValue("ftargetentitykeys", "billhead", row);
        }
        // Row 0 is type 3 with the constant g1; row 1 is type 2 with one case, k1, setting the
        // constant g2 when the target tenant matches.
        h.setValue("fconverttype", "3", 0).setValue("ffieldformula", "{\"expression\":\"" + g1 + "\"}", 0);
        h.setValue("fconverttype", "2", 1).setValue("ffieldformula", "{\"items\":[{\"id\":\"k1\",\"ifconstant\":1,\"formula\":{\"expression\":\""
                + g2 + "\"},\"ctCRCondition\":" + condition(to.getPkValue()) + "}]}", 1);
        condition(h.click("frunconditiondesc").child(), from.getPkValue());
        h.itemClick("advaddaction");
        ((EntryGrid) h.view().getControl("adv_filter")).hyperLinkClick("advfilterdesc", 0);
        condition(h.child(), from.getPkValue());
        String id = (String) h.model().getValue("fid");
        // Its id is read before saving, and that is the id the export and import use.
        h.itemClick("btnsave");
        assertEquals("success: 保存成功。", last(h));
        h.close();
        h = list("rf_a", id);
        h.itemClick("btnexport");
        File dir = tmp.newFolder();
        h.child().setValue("exportpath", dir.getPath()).click("btnok");
        File zip = new File(dir, id + ".zip");
        // The import into rf_b succeeds even though rf_b lacks the base data the rule refers to.
        assertEquals("success: 导入成功。", importZip("rf_b", Files.readAllBytes(zip.toPath())));
        Document file;
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.getEntry("metadata/" + id + ".ctcr");
            // rf_a has all that base data, so no warnings. The entry is parsed again below for
            // rf_b, which also converts it.
            assertEquals("", check("rf_a", new SAXReader().read(z.getInputStream(e)).getRootElement()));
            file = new SAXReader().read(z.getInputStream(e));
        }
        // rf_b warns once for each missing item: both API groups, then the target tenant and the
        // source tenant.
        assertEquals(String.format("基础资料【API分组】不存在id为%s数据。基础资料【API分组】不存在id为%s数据。基础资料【租户】不存在id为%s数据。"
                + "基础资料【租户】不存在id为%s数据。", g1, g2, to.getPkValue(), from.getPkValue()), check("rf_b", file.getRootElement()));
        // This text, read after the rf_b check, holds k1, c1 and the 70 that check mapped to k1.
        assertEquals("ByCondition,k1_0_c1_1_70", file.selectSingleNode("//FieldMapItem[2]/ConvertType2").getText());
        // Deploying the converted file stores 70 as the expression of case k1.
        MetadataDao.deployMetadata(file.asXML(), null, null);
        assertEquals("70", load(id).getRuleElement().getCtFieldMapPolicy().getCtFieldMapItems().get(1).getValByConditions().getItems().get(0)
                .getFormula().getExpression());
    }
}
