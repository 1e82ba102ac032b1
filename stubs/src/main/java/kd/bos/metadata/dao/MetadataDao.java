// Stand-in for the host platform: design metadata storage (deploy files out and in).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.ctbotp.CtMetadataDao;
import kd.bos.metadata.deploy.DeployFile;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MetadataDao {

    /**
     * Deploys a metadata file as it is written (app and ISV come from the file): the
     * cross-tenant convert rules in it are stored through the program's rule storage. Returns the
     * ids stored.
     */
    public static List<String> deployMetadata(String xml, String bizAppId, String isv) {
        return CtMetadataDao.deploy(xml);
    }

    public static List<DeployFile> getWriteBackRuleDeployFile(String id) {
        return getCustMetadataDeployFile(id, OrmUtils.getDataEntityType(DesignWriteBackRuleMeta.class), null, "wb");
    }

    /** The "<id>.<suffix>" file of the design row and, with a language type, the "<id>.<suffix>x" file. */
    public static List<DeployFile> getCustMetadataDeployFile(String id, IDataEntityType designType, IDataEntityType langType, String suffix) {
        List<DeployFile> files = new ArrayList<>(2);
        addFile(files, id, designType, "." + suffix);
        if (langType != null) {
            addFile(files, id, langType, "." + suffix + "x");
        }
        return files;
    }

    private static void addFile(List<DeployFile> files, String id, IDataEntityType type, String extension) {
        for (Object row : BusinessDataReader.load(new Object[]{id}, type)) {
            Document document = DocumentHelper.createDocument();
            Element head = document.addElement("DeployMetadata").addElement("DesignMetas").addElement(row.getClass().getSimpleName());
            ((JSONObject) JSON.toJSON(row)).forEach((key, value) ->
                    head.addElement(StringUtils.capitalize(key)).setText(value == null ? "" : value.toString()));
            files.add(new DeployFile(id + extension, document.asXML()));
        }
    }
}
