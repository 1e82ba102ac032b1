/*
 * Moves rule metadata between storage and files. It writes a rule's deploy files as UTF-8 XML
 * under a "metadata" folder, then zips them for download or commits them to SVN, and it deploys
 * XML read back from an unzipped folder or an uploaded zip. Each instance is bound to one rule
 * type, whose text forms the file suffixes: ".type" for rule XML and ".typex" for the paired file.
 * Export and check-in share exportRulesFile, which fills a caller list with written paths and
 * reports failure through a JSON "error" entry. Status travels back through JSON objects rather
 * than exceptions, except when zipping.
 */
package kd.bos.devportal.plugin.ctbotp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMetaL;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.ctbotp.CtConvertRuleMetaDaoPlugin;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtMetadataDao;
import kd.bos.metadata.ctbotp.DesignCtConvertRuleMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CtBOTPFileUtil {

    private static final Log logger = LogFactory.getLog(CtBOTPFileUtil.class);

    /**
     * 子路径名
     */
    private static final String SUBPATH_METADATA = "metadata";

    /**
     * Rule-type codes compared with ruleType; only "ctcr" leads to files being written in
     * exportRuleFile.
     */
    public static final String Type_ConvertRule = "ctcr";
    public static final String Type_WriteBackRule = "wb";
    public static final String Type_BalanceUpdateRule = "bur";
    /**
     * 错误消息
     */
    private static final String KEY_ERROR = "error";

    private static final String BOS_CTBOTP_FORMPLUGIN = "bos-ctbotp-formplugin";


    /**
     * Set once in the constructor; decides the file suffixes, which design metadata class is
     * loaded for check-in, and whether exportRuleFile writes anything.
     */
    private String ruleType;

    private MainEntityType targetMainEntityType;

    private MainEntityType sourceMainEntityType;

    public CtBOTPFileUtil(String ruleType) {
        this.ruleType = ruleType;
    }


    /**
     * Only the form id "botp_exportpath" and the modal style are set; no rule data is passed to
     * the dialog.
     */
    public FormShowParameter buildExportShowParameter() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_exportpath");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;

    }

    /**
     * 导出规则
     *
     * @param exportPath   导出路径
     * @param ruleIds      规则id
     * @param exportResult 导出结果
     * @return 成功导出的文件
     */
    public String exportRule(String exportPath, String[] ruleIds, JSONObject exportResult) {

        // Written paths are collected, but only the error flag is used here; the zip is built from
        // the folder contents instead.
        List<String> exportFiles = new ArrayList<>();
        exportRulesFile(exportPath, ruleIds, exportFiles, exportResult);
        // A single failed file aborts the whole export before zipping, so no partial archive is
        // made.
        if (exportResult.get(KEY_ERROR) != null) {
            return "";
        }
        // The archive is named after the first rule id only. For example, ids {"r1","r2"} give
        // "r1.zip" inside exportPath, holding both rules' files.
        zipFiles(ruleIds[0], exportPath);
        AppUtils.deleteFiles(exportPath);
        exportResult.put("success", ResManager.loadKDString("导出成功。", "CtBOTPFileUtil_19", BOS_CTBOTP_FORMPLUGIN));
        // The path is returned only when the zip is present after the cleanup call; otherwise the
        // caller gets an empty string even though "success" was already put.
        File zipFile = new File(DevportalUtil.checkFilePath(exportPath + File.separator + ruleIds[0] + ".zip"));

        if (zipFile.exists()) {
            return zipFile.getPath();
        }
        return "";
    }

    /**
     * Same pattern as export: a modal "ctbotp_importfile" form with no custom parameters.
     */
    public FormShowParameter buildImportShowParameter() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ctbotp_importfile");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;

    }

    /**
     * 导入
     *
     * @param zipFileName  导入的规则文件名称
     * @param importResult 导入结果
     * @return 导入结果
     */
    public boolean importRule(String zipFileName, JSONObject importResult) {

        // Unpacks the named zip and returns its local folder. A failure is reported through
        // importResult's error key and stops the import before any deploy.
        String localPath = DevportalUtil.unZipSingleFile(zipFileName, importResult);
        if (importResult.get(KEY_ERROR) != null) {
            return false;
        }

        // With ruleType "ctcr" the accepted suffixes are ".ctcr" and ".ctcrx"; all other files in
        // the folder are skipped.
        String xmlFileSuffix = "." + ruleType;
        String langFileSuffix = "." + ruleType + "x";

        String MetadataFilePath = localPath + File.separator + SUBPATH_METADATA;
        String checkMetadataFilePath = DevportalUtil.checkFilePath(MetadataFilePath);
        File MetadataFile = new File(checkMetadataFilePath);
        // list() gives bare names, so each is re-joined with the checked folder path below; a zip
        // without the folder is reported as a failed import.
        String[] MetadataFileList = MetadataFile.list();
        if (MetadataFileList == null) {
            AppUtils.deleteFiles(localPath);
            importResult.put(KEY_ERROR, String.format(ResManager.loadKDString("%s格式文件导入出错。", "CtBOTPFileUtil_11", BOS_CTBOTP_FORMPLUGIN), ruleType));
            return false;
        }

        for (int i = 0; i < MetadataFileList.length; i++) {
            String fileName = MetadataFileList[i];
            if (fileName.endsWith(xmlFileSuffix) || fileName.endsWith(langFileSuffix)) {
                // 导入前的所有规则的xml文件读取
                String fullFileName = checkMetadataFilePath + File.separator + fileName;
                File file = new File(fullFileName);
                if (file.exists()) {
                    //获取字节输入流对象
                    Path filePath = Paths.get(DevportalUtil.checkFilePath(fullFileName));
                    try (InputStream in = Files.newInputStream(filePath)) {
                        // The buffer is sized to the whole file, so a file is normally read in one
                        // call; each read deploys the buffer as one XML string.
                        byte[] b = new byte[(int) file.length()];
                        int count = 0;
                        String content;
                        while ((count = in.read(b)) > 0) {
                            content = new String(b, StandardCharsets.UTF_8);
                            // 发布表单元模型
                            MetadataDao.deployMetadata(content, null, null);
                        }
                    } catch (IOException e) {
                        // The error is recorded, but the loop goes on with the next file and the
                        // method still puts "success" and returns true, so callers must check the
                        // error key as well.
                        importResult.put(KEY_ERROR, String.format(ResManager.loadKDString("%s格式文件导入出错。", "CtBOTPFileUtil_11", BOS_CTBOTP_FORMPLUGIN), ruleType));
                    }
                }
            }
        }

        // The unpacked folder is removed after all files are handled, whether or not a failure was
        // recorded.
        AppUtils.deleteFiles(localPath);
        importResult.put("success", ResManager.loadKDString("导入成功。", "CtBOTPFileUtil_10", BOS_CTBOTP_FORMPLUGIN));
        return true;
    }


    /**
     * 上传规则
     *
     * @param fileUrl      上传地址
     * @param importResult 导入结果
     * @return 是否导入成功
     */
    public boolean uploadRule(String fileUrl, JSONObject importResult) {

        String xmlFileSuffix = "." + ruleType;
        String langFileSuffix = "." + ruleType + "x";

        TempFileCacheDownloadable down = CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content;
        // Limit of 5 MB (5 * 1024 * 1024 = 5,242,880 bytes) per zip entry; the byte buffer below
        // is allocated at this size for every file entry.
        int limitSize = 1024 * 1024 * 5;

        try {
            Map<String, String> downloadFileParams = new HashMap<>();
            // The file URL must carry a query with "configKey" and "id" parameters; for example
            // "...?configKey=k&id=42" gives the key pair used to fetch the cached upload. Each
            // parameter is split on "=" into name and value.
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            content = down.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        } catch (MalformedURLException exp) {
            // A malformed URL ends the upload before any entry is read, with the exception object
            // stored under "ERROR".
            importResult.put("ERROR", exp);
            return false;
        }

        try (InputStream inStream = content.getInputStream();
             ZipInputStream zipIn = new ZipInputStream(inStream);) {
            // Entries are handled in archive order and each is deployed at once, so an error on a
            // later entry leaves earlier rules already deployed.
            for (ZipEntry zipEntry = null; (zipEntry = zipIn.getNextEntry()) != null; ) {
                if (!zipEntry.isDirectory()) {
                    String metaName = zipEntry.getName();
                    // Because && binds tighter than ||, an entry is rejected when its name does
                    // not start with "metadata" or ends with neither the type nor the type plus
                    // "x". One bad entry aborts the whole upload.
                    if (!metaName.startsWith(SUBPATH_METADATA) || !metaName.endsWith(ruleType) && !metaName.endsWith(ruleType + "x")) {
                        importResult.put("ERROR", ResManager.loadKDString("导入与导出的文件格式必须保持一致。", "CtBOTPFileUtil_12", BOS_CTBOTP_FORMPLUGIN));
                        return false;
                    }
                    int nextByte = 0, len = 0;
                    byte[] buf = new byte[limitSize];
                    if (metaName.endsWith(xmlFileSuffix) || metaName.endsWith(langFileSuffix)) {
                        // Reads one byte at a time until the current entry ends. An entry larger
                        // than the 5 MB buffer makes the array write throw, which the outer catch
                        // records under "ERROR".
                        while ((nextByte = zipIn.read()) != -1) {
                            buf[len] = (byte) nextByte;
                            len += 1;
                        }
                        String xmlContent = new String(buf, 0, len, "UTF-8");
                        // With ruleType "ctcr", "metadata/a.ctcr" ends with "cr" and gets the
                        // compatibility pass, while "metadata/a.ctcrx" ends with "rx" and is
                        // deployed as it is.
                        if (metaName.endsWith("cr")) {
                            // 导入兼容处理
                            CtRuleCompatibleImport ruleCompatibleImport = new CtRuleCompatibleImport(0);
                            ruleCompatibleImport.doCompatible(xmlContent, importResult);
                        }
                        // The compatibility pass may leave a warning message in importResult; if
                        // it does, the upload stops before this entry is deployed.
                        if (importResult.get("ImportDataWarnMsg") != null) {
                            return false;
                        }
                        // Deploying returns the ids of the rules it wrote. For convert rules these
                        // ids are reloaded so the enabled flag from the XML can be applied and
                        // saved.
                        List<String> ruleIdList = MetadataDao.deployMetadata(xmlContent, null, null);
                        if (metaName.endsWith("cr")) {
                            List<CtConvertRuleMetadata> ruleMetadataList = CtConvertMetaServiceHelper.batchLoadMeta(ruleIdList.toArray(new String[0]), false);
                            // The flag is read once from the entry's own XML and applied to every
                            // rule deployed from it.
                            boolean enabled = this.tryGetEnabled(xmlContent);
                            for (CtConvertRuleMetadata ruleMetadata : ruleMetadataList) {
                                CtConvertRuleElement ruleElement = ruleMetadata.getRuleElement();
                                ruleElement.setEnabled(enabled);
                                CtConvertMetaServiceHelper.save(ruleMetadata);
                                // Tenant info is saved after the metadata save, for each rule in
                                // turn.
                                CtConvertRuleMetaDaoPlugin.saveTenantInfo(ruleMetadata);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure while reading or deploying, including one thrown by the service helpers,
            // is stored as the exception under "ERROR" and returns false.
            importResult.put("ERROR", e);
            return false;
        }
        importResult.put("SUCCESS", ResManager.loadKDString("导入成功。", "CtBOTPFileUtil_10", BOS_CTBOTP_FORMPLUGIN));
        return true;
    }

    /**
     * Reads a convert rule's enabled flag from its design-meta XML. It first looks for an
     * "Enabled" child of DesignCtConvertRuleMeta, then for the "nabled" element under
     * DataXml/CtConvertRuleMetadata/RuleElement/CtConvertRuleElement; the text "true" in any
     * letter case gives true, any other text gives false. If neither element exists, it copies the
     * flag from the rule named by ParentId, and stays true when ParentId is blank. A parse error
     * or a missing step in the element chain throws, is logged, and leaves the default true.
     */
    private boolean tryGetEnabled(String xmlContent) {
        boolean enabled = true;
        try {
            // 禁止加载外部实体
            SAXReader reader = new SAXReader();
            // These features turn off external general entities, external parameter entities and
            // external DTD loading, so the uploaded XML is parsed without fetching outside
            // content.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(new StringReader(xmlContent));
            Element designCtConvertRuleMetaElement = document.getRootElement().element("DesignMetas").element("DesignCtConvertRuleMeta");
            Element enabledElement = designCtConvertRuleMetaElement.element("Enabled");
            Element nabledElement = designCtConvertRuleMetaElement.element("DataXml").element("CtConvertRuleMetadata").element("RuleElement").element("CtConvertRuleElement").element("nabled");

            // "Enabled" wins when both elements are present, because it is tested first.
            if (enabledElement == null && nabledElement == null) {
                String parentId = designCtConvertRuleMetaElement.element("ParentId").getText();
                if (StringUtils.isNotBlank(parentId)) {
                    // Loads the parent rule's stored metadata; its current enabled state becomes
                    // this rule's state.
                    CtConvertRuleMetadata parentRuleMetadata = CtConvertMetaServiceHelper.loadMeta(parentId, false);
                    enabled = parentRuleMetadata.getRuleElement().isEnabled();
                }
            } else if (enabledElement != null) {
                enabled = "true".equalsIgnoreCase(enabledElement.getText());
            } else {
                enabled = "true".equalsIgnoreCase(nabledElement.getText());

            }
        } catch (Exception e) {
            logger.error(e);
        }
        return enabled;
    }


    /**
     * Checks a check-in request and builds the SVN login dialog parameters. It loads the design
     * metas of ruleType for the given ids, then keeps the ids that were found and their distinct
     * non-blank app ids, and requires exactly one app. If any check fails, it puts a message under
     * the error key and returns null, so the caller must test for null. For example, two saved
     * rules of the same app give "ruleids" as a JSON array of both ids and "bizappid" as that app.
     */
    public FormShowParameter buildCheckInShowParameter(String[] ruleIds, JSONObject buildResult) {

        if (ruleIds == null || ruleIds.length == 0) {

            buildResult.put(KEY_ERROR, ResManager.loadKDString("请提交需要的规则“ruleIds”。", "CtBOTPFileUtil_1", BOS_CTBOTP_FORMPLUGIN));

            return null;
        }

        FormShowParameter showParameter = new FormShowParameter();

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_devportal_svn_login");

        showParameter.setCustomParam("type", ruleType);
        showParameter.setCustomParam("issave", false);

        Class<?> designMetaClass = null;
        // ruleType is compared with the exact constants, so "ctcr" selects DesignCtConvertRuleMeta, the class
        // the rules are stored as; any other text leaves the class null and fails below.
        if (ruleType.equals(Type_ConvertRule)) {
            designMetaClass = DesignCtConvertRuleMeta.class;
        } else if (ruleType.equals(Type_WriteBackRule)) {
            designMetaClass = DesignWriteBackRuleMeta.class;
        } else if (ruleType.equals(Type_BalanceUpdateRule)) {
            designMetaClass = DesignBalanceRuleMeta.class;
        }

        if (designMetaClass == null) {
            buildResult.put(KEY_ERROR, ResManager.loadKDString("ruleType只能支持cr, wb, bur", "CtBOTPFileUtil_2", BOS_CTBOTP_FORMPLUGIN));
            return null;
        }

        // Only ids found in storage come back, so unsaved ids drop out; a request with only
        // unsaved ids ends with the "save first" message.
        Object[] designMetas = BusinessDataReader.load(ruleIds, OrmUtils.getDataEntityType(designMetaClass));

        JSONArray idsArray = new JSONArray();
        HashSet<String> bizAppIds = new HashSet<>();
        for (Object designMeta : designMetas) {
            String ruleId = ((DesignMeta) designMeta).getId();
            String bizAppId = ((DesignMeta) designMeta).getBizappId();
            idsArray.add(ruleId);
            // Blank app ids are ignored, and the set keeps each app once, so the size checks below
            // can tell zero, one or several apps apart.
            if (StringUtils.isNotBlank(bizAppId) && !bizAppIds.contains(bizAppId)) {
                bizAppIds.add(bizAppId);
            }
        }
        if (idsArray.size() == 0) {
            buildResult.put(KEY_ERROR, ResManager.loadKDString("请先保存规则。", "CtBOTPFileUtil_3", BOS_CTBOTP_FORMPLUGIN));
            return null;
        }
        if (bizAppIds.size() == 0) {
            buildResult.put(KEY_ERROR, String.format(ResManager.loadKDString("无法提交，找不到需要提交的%s路径，原因是未明确规则所属的应用。", "CtBOTPFileUtil_4", BOS_CTBOTP_FORMPLUGIN), "svn"));
            return null;
        }
        if (bizAppIds.size() > 1) {
            buildResult.put(KEY_ERROR, ResManager.loadKDString("请分开提交，每次只能提交属于一个应用的规则。", "CtBOTPFileUtil_5", BOS_CTBOTP_FORMPLUGIN));
            return null;
        }

        showParameter.setCustomParam("ruleids", idsArray.toJSONString());
        // The set is known here to hold exactly one element, which becomes the app id.
        showParameter.setCustomParam("bizappid", bizAppIds.iterator().next());
        return showParameter;

    }

    /**
     * 规则签入
     *
     * @param svnMsg   svn信息
     * @param idsArray 规则id
     * @param bizAppId 应用id
     * @return 状态
     */
    public JSONObject chickInRule(JSONObject svnMsg, JSONArray idsArray, String bizAppId) {

        String property = System.getProperty("user.home");
        String filePath = property + File.separator + SUBPATH_METADATA;

        // The "localpath" entry names the working folder; rule files are written under its
        // "metadata" subfolder.
        String localPath = svnMsg.getString("localpath");

        String checkLocalPath = DevportalUtil.checkFilePath(localPath);

        // Deletion is requested once, then again if the folder still exists, before the checkout
        // runs.
        AppUtils.deleteFile(localPath);
        File file = new File(checkLocalPath);
        if (file.exists()) {
            AppUtils.deleteFile(localPath);
        }

        HashSet<String> ruleIds = new HashSet<>();
        // Blank ids and repeats are dropped; for example ["r1","","r1","r2"] becomes {r1, r2}. The
        // set does not keep the input order.
        for (int i = 0; i < idsArray.size(); i++) {
            String ruleId = idsArray.getString(i);
            if (StringUtils.isNotBlank(ruleId) && !ruleIds.contains(ruleId)) {
                ruleIds.add(ruleId);
            }
        }

        // svnMsg is replaced by the object the checkout returns, so its error entry is what gets
        // tested next.
        svnMsg = SVNUtil.checkOutFiles(svnMsg);
        if (svnMsg.get(KEY_ERROR) != null) {
            return svnMsg;
        }

        List<String> exportFiles = new ArrayList<>();
        // Export errors go into the same svnMsg, so a failed file stops the method before any
        // commit.
        exportRulesFile(localPath, ruleIds.toArray(new String[ruleIds.size()]), exportFiles, svnMsg);
        if (svnMsg.get(KEY_ERROR) != null) {
            return svnMsg;
        }

        if (exportFiles.size() > 0) {
            svnMsg = SVNUtil.commitToSVN(exportFiles, svnMsg);
        } else {
            svnMsg.put(KEY_ERROR, ResManager.loadKDString("签入文件为空", "CtBOTPFileUtil_8", BOS_CTBOTP_FORMPLUGIN));
        }

        return svnMsg;
    }


    /**
     * 多个规则文件的导出
     *
     * @param exportPath  导出路径
     * @param ruleIds     规则id列表
     * @param exportFiles 导出文件
     * @param checkInMsg  错误信息
     */
    public void exportRulesFile(String exportPath, String[] ruleIds, List<String> exportFiles, JSONObject checkInMsg) {
        // Rules are exported in array order. A failure on one rule is recorded but does not stop
        // the next one, and a later error message overwrites an earlier one.
        for (String ruleId : ruleIds) {
            exportRuleFile(exportPath, ruleId, exportFiles, checkInMsg);
        }
    }


    /**
     * 单个规则文件的导出
     *
     * @param exportPath  导出路径
     * @param ruleId      规则id
     * @param exportFiles 导出文件
     * @param checkInMsg  错误信息
     */
    public void exportRuleFile(String exportPath, String ruleId, List<String> exportFiles, JSONObject checkInMsg) {

        List<DeployFile> list = null;

        // Only convert rules ("ctcr") produce files here; for any other rule type nothing is
        // written and exportFiles stays unchanged.
        if (ruleType.equals(Type_ConvertRule)) {

            // A rule may yield several deploy files, each written separately under its own file
            // name.
            list = CtMetadataDao.getCtConvertRuleDeployFile(ruleId);

            for (DeployFile deployFile : list) {
                String fileName = deployFile.getFileName();
                String fileContent = deployFile.getFileContent();
                String exportFile = saveMetaXmlFile(exportPath, fileName, fileContent, checkInMsg);

                // A blank result means the file was not written, so it is left out of the list and
                // no later commit includes it.
                if (StringUtils.isNotBlank(exportFile)) {
                    exportFiles.add(exportFile);
                }
            }
        }
    }


    /**
     * Picks the deploy-file loader by the end of the type text: "ctcr" uses the program's own
     * convert-rule loader (the files export writes), "wb" the write-back loader, and "bur" a
     * generic loader given the balance-rule design type, its language type and the "bur" suffix.
     * Any other type returns null.
     */
    public static List<DeployFile> getRuleFile(String ruleType, String ruleId) {

        List<DeployFile> list = null;
        if (ruleType.endsWith(Type_ConvertRule)) {
            list = CtMetadataDao.getCtConvertRuleDeployFile(ruleId);
        } else if (ruleType.endsWith(Type_WriteBackRule)) {
            list = MetadataDao.getWriteBackRuleDeployFile(ruleId);
        } else if (ruleType.endsWith(Type_BalanceUpdateRule)) {
            IDataEntityType designMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
            IDataEntityType designMetaType_Lang = OrmUtils.getDataEntityType(DesignBalanceRuleMetaL.class);
            list = MetadataDao.getCustMetadataDeployFile(ruleId, designMetaType, designMetaType_Lang, Type_BalanceUpdateRule);
        }
        return list;
    }


    /**
     * 导出规则xml文件
     *
     * @param exportPath  导出路径
     * @param fileName    文件名
     * @param fileContent 文件内容
     * @param checkInMsg  错误信息
     * @return 生成的文件路径，失败时为空串
     */
    private String saveMetaXmlFile(String exportPath, String fileName, String fileContent, JSONObject checkInMsg) {

        try {
            String fullPath = getMetaXmlPath(exportPath, fileName);
            // Splitting on the file name leaves the parent folder; for example
            // "/out/metadata/r1.ctcr" split on "r1.ctcr" gives "/out/metadata/". The name is used
            // as a regular expression here.
            String[] abovePath = fullPath.split(fileName);

            File fileAbovePath = new File(DevportalUtil.checkFilePath(abovePath[0]));
            if (!fileAbovePath.exists()) {
                // Missing parent folders are created so createNewFile below has a place to write.
                fileAbovePath.mkdirs();
            }

            File file = new File(DevportalUtil.checkFilePath(fullPath));
            // An existing file of the same name is removed first, so the content is written fresh.
            if (file.exists()) {
                boolean deleteFile = file.delete();
                if (deleteFile) {
                    logger.info(file + "delete:" + deleteFile);
                }
            }
            boolean createFileFlag = file.createNewFile();
            // If the file cannot be created, no error is recorded; the blank result only keeps it
            // out of the export list.
            if (!createFileFlag) {
                return "";
            }

            Path customFilePath = Paths.get(DevportalUtil.checkFilePath(fullPath));
            // Content is written as UTF-8, matching the UTF-8 decoding used on import.
            try (OutputStream outputStream = Files.newOutputStream(customFilePath)) {
                try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                    writer.write(fileContent);
                }
            }

            return fullPath;
        } catch (IOException e) {
            // Only I/O failures are reported, with the file name in the message, through the error
            // entry shared with the caller's other steps.
            checkInMsg.put(KEY_ERROR, String.format(ResManager.loadKDString("生成文件：%s出错", "CtBOTPFileUtil_9", BOS_CTBOTP_FORMPLUGIN), fileName));
            return "";
        }

    }

    private String getMetaXmlPath(String exportPath, String filename) {

        // Always uses "/" as the separator; for example ("/out", "a.ctcr") gives
        // "/out/metadata/a.ctcr".
        return String.format("%s/%s/%s", exportPath, SUBPATH_METADATA, filename);
    }


    /**
     * 压缩文件
     *
     * @param zipName 压缩后文件的名称
     * @param zipPath 需要压缩的文件夹路径
     */
    private void zipFiles(String zipName, String zipPath) {
        // Zips the export folder into "<zipName>.zip", placed inside that same folder. A missing
        // folder leaves the list empty, which gives an archive with no entries; an I/O failure is
        // rethrown unchecked.
        JSONArray files = new JSONArray();

        String zipCheckPath = DevportalUtil.checkFilePath(zipPath);
        File file = new File(DevportalUtil.checkFilePath(zipCheckPath));

        if (file.exists()) {
            files.add(zipCheckPath);
        }

        String zipFilePath = zipCheckPath + File.separator + zipName + ".zip";
        Path customZipPath = Paths.get(zipFilePath);

        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            zipFile(files, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param files 需要压缩的文件列表
     * @param out   ZipOutputStream类型
     * @Description 递归压缩文件列表
     */
    private void zipFile(JSONArray files, ZipOutputStream out) {
        // Walks the list depth first: a folder is replaced by its children's canonical paths and
        // handled by a recursive call, while a file becomes one entry.
        for (int i = 0; i < files.size(); i++) {
            File file = new File(DevportalUtil.checkFilePath((String) files.get(i)));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                // listFiles returns null for a folder that cannot be read, and such a folder then
                // adds nothing.
                if (listFiles != null) {
                    for (File tempFile : listFiles) {
                        try {
                            tempFiles.add(tempFile.getCanonicalPath());
                        } catch (IOException e) {
                            logger.error(e);
                        }
                    }
                }
                zipFile(tempFiles, out);
            } else {
                String path = null;
                try {
                    // A file whose canonical path cannot be resolved is logged and skipped.
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.error(e);
                }
                if (path != null) {
                    Path zipPath = Paths.get(DevportalUtil.checkFilePath(path));
                    int metadataIndex = -1;
                    if (path.contains(SUBPATH_METADATA)) {
                        metadataIndex = path.indexOf(SUBPATH_METADATA);
                    }
                    // Files whose path lacks "metadata" get no entry. This also covers the archive
                    // being written, as long as the export path does not contain that word.
                    if (metadataIndex != -1) {
                        // 此处取得的路径中包含设置好的本地压缩包生成路径
                        // 此时path的结构为metadata/*****/****,已经不包含压缩包的上层路径
                        path = path.substring(metadataIndex);
                        if (path.contains("\\")) {
                            path = path.replace('\\', '/');
                        }
                        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
                            ZipEntry entry = new ZipEntry(path);
                            entry.setMethod(ZipEntry.DEFLATED);
                            out.putNextEntry(entry);
                            int n = 0;
                            byte[] buf = new byte[1024];
                            // Copies the file in 1 KB chunks until end of stream.
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            out.closeEntry();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }


}
