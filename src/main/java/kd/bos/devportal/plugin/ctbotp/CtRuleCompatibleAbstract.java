/*
 * Checks a conversion-rule XML document against current metadata before import.
 * checkXmlElementIsExist reads the DesignCtConvertRuleMeta header, stores devType, and rejects
 * rules that lack a source, target, dev type or an existing parent rule. The field-map,
 * run-condition and filter-policy helpers then walk the XML, parse embedded JSON or delimited
 * strings, and pass each referenced base data id to getBaseDataId, which resolves the field to its
 * base data entity type and looks the record up. Problems collect in the shared warnMsg and errMsg
 * buffers instead of being thrown. checkXmlElementIsExist must run first, because
 * getTargetFieldKey depends on devType, and sourceEntityType and targetEntityType must be set
 * before any lookup.
 */
package kd.bos.devportal.plugin.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.ctbotp.CtCRValByCondition;
import kd.bos.entity.ctbotp.CtCRValByConditions;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtRuleBaseDataItem;
import kd.bos.entity.ctbotp.apiparam.CtMainEntityTypeReq;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.CtRuleModuleEnum;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Element;
import org.dom4j.Node;

public class CtRuleCompatibleAbstract {

    private static final Log logger = LogFactory.getLog(CtRuleCompatibleAbstract.class);
    /**
     * Dereferenced without null checks by doValByCondiionsString, doFilterStringWithCheck and
     * getBasedataEntityType, so it must be assigned before those run.
     */
    public MainEntityType sourceEntityType;
    public MainEntityType targetEntityType;
    /**
     * Filled by checkXmlElementIsExist from the DevType node; while it is still null,
     * getTargetFieldKey takes the "oid" attribute branch.
     */
    public String devType;
    public String xmlContent;
    public Map<String, CtRuleBaseDataItem> ruleBaseDataItemMap = new HashMap<>(10);
    /**
     * Looked up by doConvertType2 with the first "_" segment of a condition, giving the id that
     * replaces the fifth segment.
     */
    public Map<String, String> baseDataInfoMap = new HashMap<>(10);
    public List<CtRuleBaseDataItem> ruleBaseDataItemList = new ArrayList<>(10);
    private int type;
    /**
     * Warnings are appended with no separator, and collectWarnMsg drops exact repeats;
     * doCompatible copies the final text into the import result.
     */
    public StringBuilder warnMsg = new StringBuilder();
    public StringBuilder errMsg = new StringBuilder();
    public static final String BOS_BOTP_PLUGIN = "bos-botp-formplugin";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 兼容获取目标标识
     */
    public String getTargetFieldKey(Element element) {
        // When devType is "0", the key is the text of a TargetFieldKey child element, and null if
        // that child is missing; any other value, null included, reads the element's "oid"
        // attribute.
        if (element == null) return null;
        String targetFieldKey = null;
        if ("0".equals(devType)) {
            Element ele = element.element("TargetFieldKey");
            if (ele == null) return null;
            targetFieldKey = ele.getStringValue();
        } else {
            targetFieldKey = element.attributeValue("oid");
        }
        return targetFieldKey;
    }

    //校验节点必要元素是否存在：转换规则未绑定源单据、转换规则未绑定目标单据
    public boolean checkXmlElementIsExist(Element rootElement) {
        // Returns false with no message when the DesignMetas/DesignCtConvertRuleMeta path is
        // absent; the later child lookups assume the SourceEntityNumber, TargetEntityNumber,
        // DevType and ParentId elements exist.
        if (rootElement.element("DesignMetas") != null && rootElement.element("DesignMetas").element("DesignCtConvertRuleMeta") != null) {
            String sourceEntityNumber = rootElement.element("DesignMetas").element("DesignCtConvertRuleMeta").element("SourceEntityNumber").getText();
            if (StringUtils.isEmpty(sourceEntityNumber)) {
                warnMsg.append(ResManager.loadKDString("转换规则未绑定源单据。", "BOTPFileUtil_14", BOS_BOTP_PLUGIN));
                return false;
            }
            String targetEntityNumber = rootElement.element("DesignMetas").element("DesignCtConvertRuleMeta").element("TargetEntityNumber").getText();
            if (StringUtils.isEmpty(targetEntityNumber)) {
                warnMsg.append(ResManager.loadKDString("转换规则未绑定目标单据。", "BOTPFileUtil_13", BOS_BOTP_PLUGIN));
                return false;
            }
            String devType = rootElement.element("DesignMetas").element("DesignCtConvertRuleMeta").element("DevType").getText();
            if (StringUtils.isEmpty(devType)) {
                warnMsg.append(ResManager.loadKDString("转换规则未绑定目标单据。", "BOTPFileUtil_13", BOS_BOTP_PLUGIN));
                return false;
            }
            // Stored only after all three header values pass, so a rejected rule leaves the
            // previous devType in place.
            this.devType = devType;
            String parentId = rootElement.element("DesignMetas").element("DesignCtConvertRuleMeta").element("ParentId").getText();
            // A parent id is optional, but a non-blank one must load from the current data center;
            // otherwise the rule is blocked through errMsg rather than warnMsg.
            if (StringUtils.isNotBlank(parentId)) {
                CtConvertRuleMetadata ctConvertRuleMetadata = CtConvertMetaServiceHelper.loadMeta(parentId, false);
                if (ctConvertRuleMetadata == null) {
                    errMsg.append(ResManager.loadKDString("导入规则在当前数据中心不存在父级规则，不允许导入。", "CtBOTPFileUtil_21", "bos-ctbotp-formplugin"));
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }


    //根据模块名称获取相应节点
    public List getNodesByName(Element elem, CtRuleModuleEnum ruleModuleEnum) {
        // Each path begins with "//", so XPath searches the whole document that contains elem, not
        // only its subtree; a module with no case here yields null.
        switch (ruleModuleEnum) {
            case RUNCONDITION:
                return elem.selectNodes("//RunCondition");
            case FILTERPOLICY:
                return elem.selectNodes("//FilterPolicy");
            case BIZRULEPOLICY:
                return elem.selectNodes("//CRBizRuleElement");
            case FIELDMAPPOLICY:
                return elem.selectNodes("//FieldMapItem");
        }
        return null;
    }


    //根据单据编码，获取当前单据对象的相关属性
    public MainEntityType getFormMainEntityType(String entityNumber) {
        // Any exception from the metadata cache, such as an unknown entity number, is swallowed
        // and reported to the caller as null.
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception exception) {
            return null;
        }
    }

    private MainEntityTypeDto getMainEntityType(String tenant, String accountId, String entityNumber) {
        // Sends a request built from the entity number and the current request language to the
        // remote API, parses the JSON reply, and re-serializes its "data" member into a
        // MainEntityTypeDto.
        String localeId = RequestContext.get().getLang().toString();
        CtMainEntityTypeReq mainEntityTypeReq = new CtMainEntityTypeReq(entityNumber, false, false, localeId);
        String result = CtBotpApiUtils.post(tenant, accountId, CtApiUrlEnum.GETMAINENTITYINFO, SerializationUtils.toJsonString(mainEntityTypeReq));
        Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), MainEntityTypeDto.class);
    }


    //检查字段ValByCondiionsString节点中的基础资料
    public void doValByCondiionsString(Element elem) {
        Element byConditionElement = elem.element("ValByCondiionsString");
        if (byConditionElement == null) return;
        String targetFieldKey = getTargetFieldKey(elem);
        if (StringUtils.isEmpty(targetFieldKey)) return;
        String valByConditions = byConditionElement.getStringValue();
        if (StringUtils.isNotEmpty(valByConditions)) {
            // The element text is a JSON CtCRValByConditions; a null result or an empty item list
            // ends the method.
            CtCRValByConditions crValByConditions = SerializationUtils.fromJsonString(valByConditions, CtCRValByConditions.class);
            if (crValByConditions == null || CollectionUtils.isEmpty(crValByConditions.getItems())) return;
            for (CtCRValByCondition crValByCondition : crValByConditions.getItems()) {
                if (crValByCondition == null) continue;
                // Only constant items (ifconstant 1) with a formula expression and an item id are
                // checked; the expression is replaced only if getBaseDataId returns a non-empty
                // id.
                if (crValByCondition.getIfconstant() == 1) {
                    CRFormula crFormula = crValByCondition.getFormula();
                    if (crFormula == null) continue;
                    String baseDataId = crFormula.getExpression();
                    if (StringUtils.isEmpty(baseDataId)) continue;
                    String labelId = crValByCondition.getId();
                    if (StringUtils.isEmpty(labelId)) continue;
                    String baseId = getBaseDataId(targetFieldKey, targetEntityType, baseDataId);
                    if (StringUtils.isNotEmpty(baseId)) {
                        crFormula.setExpression(baseId);
                    }
                }
                if (crValByCondition.getCtCRCondition() != null && crValByCondition.getCtCRCondition().getFilterCondition() != null && !CollectionUtils.isEmpty(crValByCondition.getCtCRCondition().getFilterCondition().getFilterRow())) {
                    List<SimpleFilterRow> simpleFilterRows = crValByCondition.getCtCRCondition().getFilterCondition().getFilterRow();
                    for (SimpleFilterRow simpleFilterRow : simpleFilterRows) {
                        if (CollectionUtils.isNotEmpty(simpleFilterRow.getBaseDataIds()) && !StringUtils.isEmpty(simpleFilterRow.getFieldName())) {
                            // Only the part before the first dot is used, so for "a.b" only a must
                            // be a base data property of the source entity; each filter value is
                            // then checked against that field.
                            String fieldName = simpleFilterRow.getFieldName().split("\\.")[0];
                            DynamicProperty property = sourceEntityType.getProperty(fieldName);
                            if (!(property instanceof BasedataProp)) continue;
                            // 当前主实体字段是基础资料，处理基础资料过滤条件
                            for (FilterValue filterValue : simpleFilterRow.getBaseDataIds()) {
                                if (filterValue == null || filterValue.getValue() == null) continue;
                                getBaseDataId(fieldName, sourceEntityType, String.valueOf(filterValue.getValue()));
                            }
                        }
                    }
                }
            }
        }
    }


    //字段映射规则转换类型2 按条件映射时 替换常量条件中的基础资料标识
    public void doConvertType2(Element elem) {
        Element convertType2Element = elem.element("ConvertType2");
        if (convertType2Element == null) return;
        if (StringUtils.isNotBlank(convertType2Element.getText())) {
            String text = convertType2Element.getText();
            // The text has the form "type,conditions", where conditions are ";"-separated and each
            // condition is "_"-separated; only the ByCondition type is rewritten.
            String[] strs = StringUtils.split(text, ",");
            String fldConvType = strs[0];
            if (StringUtils.equalsIgnoreCase(fldConvType, CtFieldConvertType.ByCondition.toString())) {
                String content = strs[1];
                if (StringUtils.isNotBlank(content)) {
                    String[] conditions = content.split(";");
                    for (int i = 0; i < conditions.length; i++) {
                        String[] items = conditions[i].split("_");
                        String ifconstant = items[3];
                        // Example: with "k1" mapped to "900", "k1_x_y_1_100" becomes
                        // "k1_x_y_1_900". A condition whose fourth segment is not "1" is left as
                        // it is, and so is one whose key has no mapping.
                        if ("1".equals(ifconstant)) {
                            String realId = baseDataInfoMap.get(items[0]);
                            if (StringUtils.isNotBlank(realId)) {
                                items[4] = realId;
                            }
                            conditions[i] = StringUtils.join(items, "_");
                        }
                    }
                    // The conditions and the outer pair are joined back with the same separators,
                    // so the other conditions and the type prefix are kept.
                    content = StringUtils.join(conditions, ";");
                    strs[1] = content;
                    String byCondition = StringUtils.join(strs, ",");
                    convertType2Element.setText(byCondition);
                }
            }
        }
    }

    //字段映射中常量及按条件取值的基础资料校验
    public void doFieldMapPolicy(Element element) {
        // Only ConvertType values CONSTANT and ByCondition are handled; field-map items without a
        // ConvertType child are skipped.
        List fieldMapPolicyNodeLists = getNodesByName(element, CtRuleModuleEnum.FIELDMAPPOLICY);
        for (Iterator iterator = fieldMapPolicyNodeLists.iterator(); iterator.hasNext(); ) {
            Element elem = (Element) iterator.next();
            Element convertTypeElement = elem.element("ConvertType");
            if (convertTypeElement == null) continue;
            String convertType = convertTypeElement.getText();
            if ("CONSTANT".equals(convertType)) {//常量
                doConstant(elem);
            } else if ("ByCondition".equals(convertType)) {//按条件取值
                doValByCondiionsString(elem);
            }
        }
    }


    public void doConstant(Element elem) {
        String targetFieldKey = getTargetFieldKey(elem);
        // Takes the first CRFormula anywhere below the item and checks its Expression text as an
        // id of the target field's base data in the target entity.
        Node formulaNode = elem.selectSingleNode(".//CRFormula");
        if (formulaNode == null) return;
        Element formulaEle = (Element) formulaNode;
        Element element = formulaEle.element("Expression");
        if (element == null) return;
        getBaseDataId(targetFieldKey, targetEntityType, String.valueOf(element.getText()));
    }


    public String getBaseDataId(String fieldKey, MainEntityType entityType, String baseDataId) {
        // Resolves the field to its base data entity type, builds an id filter typed to match its
        // primary key, and loads the record from cache; a missing type or a missing record adds a
        // deduplicated warning.
        if (StringUtils.isEmpty(fieldKey)) return null;
        BasedataEntityType bdType = getBasedataEntityType(fieldKey, entityType);
        if (bdType != null) {
            String bdName = bdType.getName();
            bdType.getNumberProperty();
            // The warning names the type by its localized display name, and by its entity name
            // when there is none.
            String displayName = bdType.getDisplayName() == null ? bdName : bdType.getDisplayName().getLocaleValue();
            String id = String.valueOf(baseDataId);
            QFilter[] filter = new QFilter[2];
            // A LongProp key needs a numeric id: text such as "abc" is warned of as a missing record.
            if (bdType.getPrimaryKey() instanceof LongProp) {
                try {
                    filter[0] = new QFilter("id", "=", Long.parseLong(id));
                } catch (NumberFormatException e) {
                    collectWarnMsg(String.format(ResManager.loadKDString("基础资料【%1$s】不存在id为%2$s数据。", "BOTPFileUtil_20", BOS_BOTP_PLUGIN), displayName, id));
                    return null;
                }
            } else {
                filter[0] = new QFilter("id", "=", id);
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bdName, filter);
            if (dynamicObject == null) {
                collectWarnMsg(String.format(ResManager.loadKDString("基础资料【%1$s】不存在id为%2$s数据。", "BOTPFileUtil_20", BOS_BOTP_PLUGIN), displayName, id));
                return null;
            }
        } else {
            collectWarnMsg(String.format(ResManager.loadKDString("标识为%s基础资料不存在。", "BOTPFileUtil_17", BOS_BOTP_PLUGIN), fieldKey));
        }
        return null;
    }

    private BasedataEntityType getBasedataEntityType(String fieldKey, MainEntityType entityType) {
        // A plain key must be a base data property of entityType. For a dotted key such as
        // "a.b.c", the loop visits only "a" and "b": "a" is looked up in entityType and "b" in a's
        // base data type, so b's type is returned and the last segment is not read.
        String[] fieldNames = fieldKey.split("\\.");
        BasedataEntityType bdType = null;
        if (fieldNames.length == 1) {
            IDataEntityProperty property = entityType.findProperty(fieldKey);
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                bdType = (BasedataEntityType) bdProp.getComplexType();
                return bdType;
            }
            return null;
        } else {
            for (int i = 0; i < fieldNames.length && i != fieldNames.length - 1; i++) {
                IDataEntityProperty property = null;
                if (i == 0) {
                    property = entityType.findProperty(fieldNames[0]);
                } else {
                    // Once a segment is not base data, the chain is broken and null is returned.
                    if (bdType == null) return bdType;
                    property = bdType.findProperty(fieldNames[i]);
                }
                if (property instanceof BasedataProp) {
                    BasedataProp bdProp = (BasedataProp) property;
                    bdType = (BasedataEntityType) bdProp.getComplexType();
                } else {
                    bdType = null;
                }
            }
        }
        return bdType;
    }


    private void collectWarnMsg(String msg) {
        // The check runs against the whole buffer text, so the same message is recorded only once
        // however many fields produce it.
        if (warnMsg.toString().contains(msg)) return;
        warnMsg.append(msg);
    }

    public void doFilterStringWithCheck(Element element) {
        Node filterPolicyStringNode = element.selectSingleNode(".//FilterString");
        if (filterPolicyStringNode == null) return;
        // FilterString holds a JSON FilterCondition; every value in each row's base data id list
        // is checked against the row's full field name in the source entity, so dotted names go
        // through the nested lookup.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterPolicyStringNode.getText(), FilterCondition.class);
        List<SimpleFilterRow> fpSimpleFilterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow simpleFilterRow : fpSimpleFilterRows) {
            if (CollectionUtils.isNotEmpty(simpleFilterRow.getBaseDataIds())) {
                String fieldName = simpleFilterRow.getFieldName();
                for (FilterValue filterValue : simpleFilterRow.getBaseDataIds()) {
                    getBaseDataId(fieldName, sourceEntityType, String.valueOf(filterValue.getValue()));
                }
            }
        }
    }
}
