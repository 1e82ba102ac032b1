/*
 * Entry point for importing a conversion rule: parses the XML text, runs the header checks
 * inherited from CtRuleCompatibleAbstract, and copies any collected warning and error text into
 * the caller's JSON import result.
 */
package kd.bos.devportal.plugin.ctbotp;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.CtRuleModuleEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * @description: 转换规则导入兼容处理
 */
public class CtRuleCompatibleImport extends CtRuleCompatibleAbstract {

    private static final Log logger = LogFactory.getLog(CtRuleCompatibleImport.class);

    /**
     * The type value is only stored through setType; nothing here reads it.
     */
    public CtRuleCompatibleImport(int type) {
        setType(type);
    }


    /**
     * 解析规则Xml，校验必要节点，并将提示信息写入导入结果
     */
    public void doCompatible(String xmlContent, JSONObject importResult) {
        try {
            SAXReader reader = new SAXReader();
            // Any external entity or DTD the XML refers to resolves to empty input, so parsing
            // reads no outside resource.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = reader.read(new StringReader(xmlContent));
            Element rootElement = document.getRootElement();
            // The boolean result is ignored; the caller learns the outcome only from the messages
            // placed in importResult.
            checkXmlElementIsExist(rootElement);
            String msg = warnMsg.toString();
            if (StringUtils.isNotEmpty(msg)) {
                importResult.put("checkBaseDataWarnMsg", msg);
            }
            String errorMsg = errMsg.toString();
            if (StringUtils.isNotEmpty(errorMsg)) {
                importResult.put("ImportDataWarnMsg", errorMsg);
            }
        } catch (DocumentException e) {
            logger.error(e.getMessage());
        }
    }


    //校验字段是基础资料是否存在
    private void checkBaseDataElement(Element element) {
        //字段映射处理
        doFieldMapPolicy(element);

        //校验源单条件是否存在
        List runConditionEleList = getNodesByName(element, CtRuleModuleEnum.RUNCONDITION);
        // Only the first matching RunCondition node is checked, and the same goes for FilterPolicy
        // below.
        if (CollectionUtils.isNotEmpty(runConditionEleList)) {
            Element runConditionEle = (Element) runConditionEleList.get(0);
            doFilterStringWithCheck(runConditionEle);
        }

        //校验目标单过滤方案中过滤条件是否存在
        List filterPolicyEleList = getNodesByName(element, CtRuleModuleEnum.FILTERPOLICY);
        if (CollectionUtils.isNotEmpty(filterPolicyEleList)) {
            Element filterPolicyEle = (Element) filterPolicyEleList.get(0);
            doFilterStringWithCheck(filterPolicyEle);
        }
    }

}
