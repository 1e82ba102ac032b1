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
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.constants.CtRuleModuleEnum;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.FormHandle;
import kd.bos.host.Host;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtMetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** RF1-RF6: rule files of the rule list; rules rf1 (off), rf2 (child of rf1), rf3 (other app) in account rf_a. */
public class RuleFileTest {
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

    private static String last(FormHandle h) {
        List<String> n = h.notifications();
        return n.get(n.size() - 1);
    }

    private static String xml(String id) {
        login("rf_a");
        return CtMetadataDao.getCtConvertRuleDeployFile(id).get(0).getFileContent();
    }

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
        h.child().upload("filepanel", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zip)).click("btnok");
        return last(h);
    }

    @Test
    public void rf1ExportRf2Import() throws Exception {
        FormHandle h = list("rf_a");
        h.itemClick("btnexport");
        assertEquals("tip: 请选择需要导出的规则。", last(h));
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
        assertFalse(load("rf1").getRuleElement().isEnabled());
        assertTrue(load("rf3").getRuleElement().isEnabled());
        assertEquals("规则rf3", load("rf3").getName().getLocaleValue());
    }

    @Test
    public void rf2ImportRefused() throws Exception {
        assertEquals("error: 导入规则在当前数据中心不存在父级规则，不允许导入。", importZip("rf_c", zip("metadata/rf2.ctcr", xml("rf2"))));
        assertEquals("error: 导入与导出的文件格式必须保持一致。", importZip("rf_c", zip("rf1.ctcr", xml("rf1"))));
        assertNull(load("rf2"));
    }

    @Test
    public void importDialog() {
        login("rf_a");
        FormHandle d = Host.open("ctbotp_importfile", null).click("btnok");
        assertEquals("tip: 请先上传需要导入的规则文件(*.zip)。", last(d));
        d.upload("filepanel", "u1").upload("filepanel", "u2");
        ((AttachmentPanel) d.view().getControl("filepanel")).remove("u1");
        d.click("btnok");
        assertEquals("u2", d.returnedData());
    }

    @Test
    public void rf3CheckIn() throws Exception {
        String[][] refused = {{}, {"nosuch"}, {"rf1", "rf3"}};
        String[] errors = {"请提交需要的规则“ruleIds”。", "请先保存规则。", "请分开提交，每次只能提交属于一个应用的规则。"};
        for (int i = 0; i < 3; i++) {
            FormHandle h = list("rf_a", (Object[]) refused[i]);
            h.itemClick("btncheckin");
            assertEquals("error: " + errors[i], last(h));
        }
        File svn = tmp.newFolder();
        System.setProperty("kd.bos.svn.root", svn.getPath());
        FormHandle h = list("rf_a", "rf1", "rf2");
        h.itemClick("btncheckin");
        JSONObject msg = new JSONObject();
        msg.put("localpath", tmp.newFolder().getPath());
        h.child().view().returnDataToParent(msg);
        h.child().close();
        assertEquals("success: 签入成功。", last(h));
        assertTrue(new File(svn, "metadata/rf2.ctcr").exists());
        msg.put("localpath", tmp.newFolder().getPath());
        assertNull(new CtBOTPFileUtilProxy().chickInRule("ctcr", msg, JSONArray.parseArray("[\"rf3\"]"), "a2").get("error"));
        assertTrue(new File(svn, "metadata/rf3.ctcrx").exists());
    }

    @Test
    public void rf4ImportRuleByZipName() throws Exception {
        File f = tmp.newFile("r.zip");
        Files.write(f.toPath(), zip("metadata/rf3.ctcr", xml("rf3")));
        login("rf_d");
        assertTrue(new CtBOTPFileUtil("ctcr").importRule(f.getPath(), new JSONObject()));
        assertTrue(load("rf3").getRuleElement().isEnabled());
    }

    @Test
    public void rf5GetRuleFile() {
        login("rf_a");
        for (String entity : new String[]{"bos_designconvertrulemeta", "bos_designwritebackrulemeta", "bos_designbalancerulemeta",
                "bos_designbalancerulemetal"}) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
            o.set("id", "h1");
            SaveServiceHelper.save(new DynamicObject[]{o});
        }
        assertEquals("h1.cr", CtBOTPFileUtil.getRuleFile("ctcr", "h1").get(0).getFileName());
        assertEquals("h1.wb", CtBOTPFileUtil.getRuleFile("wb", "h1").get(0).getFileName());
        assertEquals("h1.burx", CtBOTPFileUtil.getRuleFile("bur", "h1").get(1).getFileName());
        assertNull(CtBOTPFileUtil.getRuleFile("x", "h1"));
    }

    @Test
    public void rf6BaseDataChecks() throws Exception {
        login("rf_a");
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        SaveServiceHelper.save(new DynamicObject[]{t});
        String item = "<FieldMapItem oid=\"sourcetenant\"><ConvertType>CONSTANT</ConvertType><CRFormula><Expression>%s</Expression>"
                + "</CRFormula><ConvertType2>ByCondition,k1_a_b_1_7;k2_a_b_0_8</ConvertType2></FieldMapItem>";
        Element root = DocumentHelper.parseText("<r>" + String.format(item, 9) + String.format(item, t.getPkValue())
                + "<FieldMapItem oid=\"sourcetenant\"><ConvertType>ByCondition</ConvertType><ValByCondiionsString>"
                + "{\"items\":[{\"ifconstant\":1,\"id\":\"k1\",\"formula\":{\"expression\":\"9\"}}]}</ValByCondiionsString></FieldMapItem>"
                + "<RunCondition><FilterString>{\"filterRow\":[{\"fieldName\":\"targettenant\",\"baseDataIds\":[{\"value\":8}]}]}"
                + "</FilterString></RunCondition></r>").getRootElement();
        CtRuleCompatibleImport c = new CtRuleCompatibleImport(0);
        c.sourceEntityType = c.targetEntityType = EntityMetadataCache.getDataEntityType("bos_ctbotp_tenantpath");
        c.doFieleMappolicy(root);
        c.doFilterStringWitchCheck((Element) c.getNodesByName(root, CtRuleModuleEnum.RUNCONDITION).get(0));
        assertEquals("基础资料【租户】不存在id为9数据。基础资料【租户】不存在id为8数据。", c.warnMsg.toString());
        c.baseDataInfoMap.put("k1", "70");
        Element first = root.element("FieldMapItem");
        c.doConvertType2(first);
        assertEquals("ByCondition,k1_a_b_1_70;k2_a_b_0_8", first.elementText("ConvertType2"));
    }
}
