/*
 * Reads the convert-rule designer form and copies its values into a CtConvertRuleElement, one
 * policy at a time: base info, link entities, bill type map, field map, attachment panel map,
 * group-by, filter, plugin and option policies. getRule sets the order. Base info comes first
 * because it fills the sync type, mirror flag and tenant info that later steps read. Under a
 * REVERSE sync type, most list policies are cleared and left empty, and the options get fixed
 * values. Entity metadata from the remote tenant comes through CtBotpApiUtils and is kept as JSON
 * in the page cache. Other public methods call the same remote API for field properties, captions
 * and entity keys.
 */
package kd.bos.designer.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.CtAttachmentPanelMapItem;
import kd.bos.entity.ctbotp.CtAttachmentPanelMapPolicy;
import kd.bos.entity.ctbotp.CtBillTypeMapItem;
import kd.bos.entity.ctbotp.CtBillTypeMapPolicy;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.CtCRValByConditions;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldMapPolicy;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.entity.ctbotp.CtFilterPolicy;
import kd.bos.entity.ctbotp.CtGroupByMode;
import kd.bos.entity.ctbotp.CtGroupByPolicy;
import kd.bos.entity.ctbotp.CtLinkEntityPolicy;
import kd.bos.entity.ctbotp.CtPlugInPolicy;
import kd.bos.entity.ctbotp.apiparam.CtAutoMatchFieldsReq;
import kd.bos.entity.ctbotp.apiparam.CtFieldCaptionReq;
import kd.bos.entity.ctbotp.apiparam.CtMainEntityTypeReq;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.dto.CtBillTypeDto;
import kd.bos.entity.ctbotp.dto.DynamicPropertyDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

public class CtGetRuleHelper {
	/**
	 * Resource group passed to ResManager when the missing-tenant-route message is loaded.
	 */
	private static final String BOS_CTBOTP_PLUGIN ="bos-ctbotp-formplugin";

	/**
	 * Every model value and page-cache entry this helper reads is reached through this view.
	 */
	private IFormView view;
	
	private AbstractFormPlugin plugin;
	
    public CtGetRuleHelper(IFormView view, AbstractFormPlugin plugin){
		this.view =view;
		this.plugin = plugin;
	}

	private IFormView getView() {
		return view;
	}
	
	private IDataModel getModel(){
		return view.getModel();
	}

	private IPageCache getPageCache() {
		return view.getPageCache();
	}
	
	/**
	 * Fills crEle in place and returns the same object. getBaseInfo must run first: the
	 * blank-number check and every later step depend on what it sets. getBillTypeMapPolicy runs
	 * before getFieldMapPolicy, so a source metadata request made on a cache miss lists the source
	 * field keys the element held before this call.
	 */
	public CtConvertRuleElement getRule(CtConvertRuleElement crEle){
		// Asks the model for its data entity with the true flag before any value is read; the
		// returned object is not used.
		getModel().getDataEntity(true);
		
		getBaseInfo(crEle);
		// With no source or target entity number, only base info is refreshed; the policies keep
		// whatever they held before.
		if(StringUtils.isBlank(crEle.getSourceEntityNumber()) || StringUtils.isBlank(crEle.getTargetEntityNumber())) {
			return crEle;
		}
		
		getLinkEntryPolicy(crEle);
		
		getBillTypeMapPolicy(crEle);
		
		getFieldMapPolicy(crEle);
		
		getAttachmentPanelMapPolicy(crEle);
		
		getGroupByPolicy(crEle);
		
		getFilterPolicy(crEle);
		
		getPluginPolicy(crEle);
		
		getOptionPolicy(crEle);
		
		// 已经将获得到的信息放到crEle中
		return crEle;
	}
	
	/**
	 * Localized names are written only for the current request language, so text already stored
	 * for other locales is kept. Only the name is created when missing; the other LocaleString
	 * getters are expected to return objects.
	 */
	private void getBaseInfo(CtConvertRuleElement crEle) {
		String localeId = RequestContext.get().getLang().toString();
		
		if (crEle.getName() == null) {
			crEle.setName(new LocaleString());
		}
		crEle.getName().setItem(localeId, (String) getModel().getValue("fname"));
		crEle.getsBizAppName().setItem(localeId, (String) getModel().getValue("fsbizappname"));
		crEle.getSourceEntityName().setItem(localeId, (String) getModel().getValue("fsourceentityname"));
		crEle.gettBizAppName().setItem(localeId, (String) getModel().getValue("ftbizappname"));
		crEle.getTargetEntityName().setItem(localeId, (String) getModel().getValue("ftargetentityname"));
		// Casting and unboxing checkbox values to boolean needs them to be non-null in the model.
		crEle.setEnabled((Boolean) getModel().getValue("fenabled"));
		crEle.setSyncType((String) getModel().getValue("synctype"));
		boolean mirrorsync=(Boolean) getModel().getValue("fmirrorsync");
		// A REVERSE rule never mirror-syncs, whatever the checkbox says.
		if (SyncTypeEnum.REVERSE.getValue().equals(crEle.getSyncType())){
			mirrorsync =false;
		}
		crEle.setMirrorSync(mirrorsync);
		// Mirror update and multi-entity map only keep their form values while mirror sync is on.
		// For example, REVERSE with fmirrorsync ticked and fmirrorupdate ticked gives mirrorSync,
		// mirrorUpdate and multiEntityMap all false.
		if(!mirrorsync) {
			crEle.setMirrorUpdate(false);
			crEle.setMultiEntityMap(false);
		}else {
			crEle.setMirrorUpdate((Boolean) getModel().getValue("fmirrorupdate")); 
			crEle.setMultiEntityMap((Boolean) getModel().getValue("fmultientitymap"));
		}
		DynamicObject tenantPath = (DynamicObject) getModel().getValue("tenantpath");
		// A rule with no tenant route cannot be built; the error message names the rule by its id.
		if(tenantPath == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("标识为:%s的规则未绑定租户路线。", "CtConvertRuleEdit_59", BOS_CTBOTP_PLUGIN),crEle.getId()));
		}
		crEle.setTenantPath(tenantPath.getString("number"));
		//获取 触发条件
		String runConditionJson =(String)getModel().getValue("fruncondition");
		// A blank trigger-condition field removes any condition the element held.
		if (StringUtils.isBlank(runConditionJson)) {
			crEle.setCtCRCondition(null);
		} else {
			crEle.setCtCRCondition(SerializationUtils.fromJsonString(runConditionJson, CtCRCondition.class));
		}
		
		// 缓存租户信息，方便后面使用
		CtRuleCacheHelper.setTenantInfo(crEle);
	}

	
	/**
	 * Both modes copy entry and entity keys for source and target. Only the non-mirror branch
	 * writes the sub-entry keys, so in mirror mode the policy keeps its earlier sub-entry values.
	 */
	private void getLinkEntryPolicy(CtConvertRuleElement crEle) {
		CtLinkEntityPolicy ctLinkEntityPolicy = crEle.getCtLinkEntityPolicy();
		if(crEle.isMirrorSync()) {
			String targetLinkEntry = (String) getModel().getValue("ftargetentrykey");
			String targetLinkEntityKeys = (String) getModel().getValue("ftargetlkentitykeys");
			String sourceLinkEntityKeys = (String) getModel().getValue("fsourcelkentitykeys");
			String sourceLinkEntry =(String)getModel().getValue("fsourceentrykey");
			
			ctLinkEntityPolicy.setTargetEntryKey(targetLinkEntry);
			ctLinkEntityPolicy.setTargetEntityKeys(targetLinkEntityKeys);
			ctLinkEntityPolicy.setSourceEntryKey(sourceLinkEntry);
			ctLinkEntityPolicy.setSourceEntityKeys(sourceLinkEntityKeys);
		}else {
			String targetLinkEntry = (String) getModel().getValue("ftargetentrykey");
			String targetLinkEntityKeys = (String) getModel().getValue("ftargetlkentitykeys");
			String targetLinkSubEntry = (String) getModel().getValue("ftargetsubentrykey");
			
			String sourceLinkEntry =(String)getModel().getValue("fsourceentrykey");
			String sourceLinkEntityKeys =(String)getModel().getValue("fsourcelkentitykeys");
			String sourceLinkSubEntry = (String)getModel().getValue("fsourcesubentrykey");
			
			ctLinkEntityPolicy.setTargetEntryKey(targetLinkEntry);
			ctLinkEntityPolicy.setTargetEntityKeys(targetLinkEntityKeys);
			ctLinkEntityPolicy.setTargetSubEntryKey(targetLinkSubEntry);
						
			ctLinkEntityPolicy.setSourceEntryKey(sourceLinkEntry);
			ctLinkEntityPolicy.setSourceEntityKeys(sourceLinkEntityKeys);
			ctLinkEntityPolicy.setSourceSubEntryKey(sourceLinkSubEntry);
		}	
	}

	/**
	 * Rebuilds the bill type items from the billtypemappolicy entry. Items are cleared first, so
	 * repeated calls do not pile up rows, and a REVERSE rule ends with none.
	 */
	public void getBillTypeMapPolicy(CtConvertRuleElement crEle) {
		CtBillTypeMapPolicy policy = crEle.getCtBillTypeMapPolicy();
		
		policy.getItems().clear();

		if (SyncTypeEnum.REVERSE.getValue().equals(crEle.getSyncType())){
			return ;
		}
		// 源单据类型 目标单据类型 选择后，需要设置number，在缓存中获取dto来读取。
		MainEntityTypeDto sourceDto = getMainEntityType(crEle.getSourceTenant(), crEle.getSourceDataCenter(),
				crEle.getSourceEntityNumber(), false, crEle);
		MainEntityTypeDto targetDto = getMainEntityType(crEle.getTargetTenant(), crEle.getTargetDataCenter(),
				crEle.getTargetEntityNumber(), true, crEle);

		// 单据类型映射
		DynamicObjectCollection billTypeMapPolicyEntry = getModel().getEntryEntity("billtypemappolicy");

		// Seq is 1-based and follows row order, with no gaps, because every row becomes an item.
		int seq = 1;
		for (DynamicObject dy : billTypeMapPolicyEntry) {

			CtBillTypeMapItem item = new CtBillTypeMapItem();

			String id = dy.getString("billtypemapitemid");
			item.setId(id);
			item.setSeq(seq);

			String sourceType = dy.getString("sourcebilltype");
			// All and Others are matched without case, saved in one canonical spelling and carry
			// bill type id 0.
			if (StringUtils.equalsIgnoreCase(sourceType, "All")) {
				item.setSourceType("All");
				item.setSourceBillTypeId(0L);
			} else if (StringUtils.equalsIgnoreCase(sourceType, "Others")) {
				item.setSourceType("Others");
				item.setSourceBillTypeId(0L);
			} else if (StringUtils.isNotBlank(sourceType)) {
				// Any other non-blank value must be a numeric id. For example, "123" gives Spec,
				// id 123, and the number from billTypes.get("123") when the source DTO knows that
				// type; otherwise the number stays unset.
				item.setSourceType("Spec");
				item.setSourceBillTypeId(Long.parseLong(sourceType));
				
				Map<String, CtBillTypeDto> sbillTypes = sourceDto.getBillTypes();
				if( sbillTypes != null && sbillTypes.get(sourceType) != null) {
					item.setSourceBillTypeNumber(sbillTypes.get(sourceType).getNumber());
				}
			} else {
				//当下拉列表没有选择时
				item.setSourceType("Spec");
				// A row with nothing selected is still saved as Spec, with id 0.
				item.setSourceBillTypeId(0L);
			}

			String pushType = dy.getString("pushtype");
			String targetBillTypeId = dy.getString("targetbilltype");

			item.setPushType(pushType);
			// The target id is only parsed and looked up for Spec or NoSpec push types. For any
			// other push type it is stored as 0, even when a target bill type is chosen.
			if (StringUtils.isBlank(targetBillTypeId)) {
				item.setTargetBillTypeId(0L);
			} else if (StringUtils.equalsIgnoreCase(pushType, "Spec")
					|| StringUtils.equalsIgnoreCase(pushType, "NoSpec")) {
				item.setTargetBillTypeId(Long.parseLong(targetBillTypeId));
				Map<String, CtBillTypeDto> tbillTypes = targetDto.getBillTypes();
				if( tbillTypes != null && tbillTypes.get(targetBillTypeId) != null) {
					item.setTargetBillTypeNumber(tbillTypes.get(targetBillTypeId).getNumber());
				}
			} else {
				item.setTargetBillTypeId(0L);
			}

			policy.getItems().add(item);
			seq++;
		}
	}

	/**
	 * Copies the attachment panel rows as they are, with a 1-based seq in row order. Items are
	 * cleared first, and a REVERSE rule ends with none.
	 */
	public void getAttachmentPanelMapPolicy(CtConvertRuleElement crEle) {
		CtAttachmentPanelMapPolicy policy = crEle.getCtAttachmentPanelMapPolicy();
		
		policy.getItems().clear();

		if (SyncTypeEnum.REVERSE.getValue().equals(crEle.getSyncType())){
			return ;
		}
		// 附件面板映射
		DynamicObjectCollection attachmentPanelMapPolicyEntry = getModel().getEntryEntity("attachmentpanelmappolicy");

		int seq = 1;
		for (DynamicObject dy : attachmentPanelMapPolicyEntry) {

			CtAttachmentPanelMapItem item = new CtAttachmentPanelMapItem();

			String id = dy.getString("attachmentpanelmapitemid");
			item.setId(id);
			item.setSeq(seq);
			
			String sourceAttachmentPanel = dy.getString("sourceattachmentpanel");
			item.setSourceAttachmentPanel(sourceAttachmentPanel);
			
			String targetAttachmentPanel = dy.getString("targetattachmentpanel");
			item.setTargetAttachmentPanel(targetAttachmentPanel);
			
			String attachmentPanelMergeType = dy.getString("attachmentmergetype");
			item.setAttachmentPanelMergeType(attachmentPanelMergeType);
			

			policy.getItems().add(item);
			seq++;
		}
	}
	
	/**
	 * Rebuilds the field map items from the fieldmappolicy entry. Unlike the other lists, this one
	 * is filled for REVERSE rules too.
	 */
	private void getFieldMapPolicy(CtConvertRuleElement crEle) {

		String localeId = RequestContext.get().getLang().toString();

		CtFieldMapPolicy policy = crEle.getCtFieldMapPolicy();
		
		// 清空状态
		policy.getCtFieldMapItems().clear();
		
		// 字段映射
		DynamicObjectCollection fieldMapPolEntry = getModel().getEntryEntity("fieldmappolicy");

		for (DynamicObject dy : fieldMapPolEntry) {

			CtFieldMapItem item = new CtFieldMapItem();

			// 必填
			String targetFieldKey = dy.getString("ftargetfield");
			String targetentitykeys = dy.getString("ftargetentitykeys");
			String targetFieldType = dy.getString("ftargetfieldtype");
			
			//目标字段不填，不进行保存。
			if (StringUtils.isBlank(targetFieldKey)) {
				continue;
			}
			
			String tFieldBaseDataNumber = dy.getString("ftbasedataentitytype");

			item.setTargetFieldKey(targetFieldKey);
			item.setTargetEntityKeys(targetentitykeys);
			item.setTargetFieldType(targetFieldType);
			item.setTargetFieldBaseDataNumber(tFieldBaseDataNumber);

			String convertTypeFldValue = dy.getString("fconverttype");
			// A blank convert type counts as SourceField. A value matching none of the four
			// branches below leaves the item's convert type as constructed, with no source key or
			// formula.
			int convertType = StringUtils.isBlank(convertTypeFldValue) ? CtFieldConvertType.SourceField.getValue() : Integer.parseInt(convertTypeFldValue);
			// 字段转换
			String sourceFieldKey = dy.getString("fsourcefield");
			// The single ffieldformula column holds a different JSON shape per convert type:
			// CRFormula for Formula and CONSTANT, CtCRValByConditions for ByCondition. A blank
			// column leaves that part unset.
			String formula = dy.getString("ffieldformula");
			if (CtFieldConvertType.SourceField.getValue() == convertType) {
				item.setCtFieldConvertType(CtFieldConvertType.SourceField);

				// 来源字段
				item.setSourceFieldKey(sourceFieldKey);
			} else if (CtFieldConvertType.Formula.getValue() == convertType) {
				item.setCtFieldConvertType(CtFieldConvertType.Formula);

				if (StringUtils.isNotBlank(formula)) {
					CRFormula ele = SerializationUtils.fromJsonString(formula, CRFormula.class);
					item.setFormula(ele);
				}
			} else if (CtFieldConvertType.ByCondition.getValue() == convertType) {
				item.setCtFieldConvertType(CtFieldConvertType.ByCondition);

				if (StringUtils.isNotBlank(formula)) {
					CtCRValByConditions ele = SerializationUtils.fromJsonString(formula, CtCRValByConditions.class);
					item.setValByConditions(ele);
				}
			} else if (CtFieldConvertType.CONSTANT.getValue() == convertType) {
				item.setCtFieldConvertType(CtFieldConvertType.CONSTANT);

				if (StringUtils.isNotBlank(formula)) {
					CRFormula ele = SerializationUtils.fromJsonString(formula, CRFormula.class);
					item.setConstant(ele);
				}
			}

			// 汇总方式
			String sumTypeFldValue = dy.getString("fsumtype");
			// A blank sum type counts as First. A non-blank value must parse as an int for
			// CtFieldSumType.valueOf.
			int sumType = StringUtils.isBlank(sumTypeFldValue) ? CtFieldSumType.First.getValue() : Integer.parseInt(sumTypeFldValue);
			
			item.setCtFieldSumType(CtFieldSumType.valueOf(sumType));

			policy.getCtFieldMapItems().add(item);
		}

	}

	/**
	 * Reads the bill, entry and sub-entry group-by levels. Each combo must hold a numeric string,
	 * because parseInt takes the raw value.
	 */
	private void getGroupByPolicy(CtConvertRuleElement crEle) {
		// 拆分汇总策略
		CtGroupByPolicy policy = crEle.getCtGroupByPolicy();

		int comboInt = Integer.parseInt((String) getModel().getValue("g_billcombo"));
		policy.setGroupByMode(CtGroupByMode.valueOf(comboInt));

		// entry字段值
		int comboInt2 = Integer.parseInt((String) getModel().getValue("g_entrycombo"));
		policy.setCtGroupByMode2(CtGroupByMode.valueOf(comboInt2));

		int comboInt3 = Integer.parseInt((String) getModel().getValue("g_subentrycombo"));
		policy.setCtGroupByMode3(CtGroupByMode.valueOf(comboInt3));

		// Each level's group-by fields come from its own entry grid, joined into one
		// comma-separated string.
		String groupByField = getGroupByField("g_billentry", "g_billentrykey");
		String groupByField2 = getGroupByField("g_entry", "g_entrykey");
		String groupByField3 = getGroupByField("g_subentry", "g_subentrykey");
		policy.setGroupByField(groupByField);
		policy.setGroupByField2(groupByField2);
		policy.setGroupByField3(groupByField3);
	}

	
	/**
	 * Reads column key from every row of entryKey in row order and joins the values with commas.
	 * For example, rows holding "org" and "currency" give "org,currency".
	 */
	public String getGroupByField(String entryKey,String key){
		List<String> list =new ArrayList<>(10);
		int count = getModel().getEntryRowCount(entryKey);
		for (int i = 0; i < count; i++) {
			String fieldKey =(String) getModel().getValue(key, i);
			list.add(fieldKey);
		}
		return StringUtils.join(list.toArray(), ",");
	}
	
	
	private void getFilterPolicy(CtConvertRuleElement crEle) {

		CtFilterPolicy filterPolicy = crEle.getCtFilterPolicy();

		// For REVERSE, the conditions are cleared and the data range mode is left unchanged.
		if (SyncTypeEnum.REVERSE.getValue().equals(crEle.getSyncType())){
			// 先清空
			filterPolicy.getConditionList().clear();
			
			return ;
		}

		if(filterPolicy == null) {
			filterPolicy =new CtFilterPolicy();
		}
		String localeId = RequestContext.get().getLang().toString();		
		// 筛选策略
		// 先清空
		filterPolicy.getConditionList().clear();
		
		int rowCount = getModel().getEntryRowCount("adv_filter");
		for (int row = 0; row < rowCount; row++) {
			CtCRCondition ele =null;
			// 获取对象 条件满足对象
			String runConditionJson = (String) getModel().getValue("advfilterjson", row);
			// Rows with blank JSON are skipped, but seq still uses the row index, so gaps can
			// appear. For example, filled rows 0 and 2 get seq 1 and 3.
			if (StringUtils.isBlank(runConditionJson)) {
				continue;
			}
			ele = SerializationUtils.fromJsonString(runConditionJson, CtCRCondition.class);
			// Enabled flag, id and description come from the grid columns and replace whatever the
			// stored JSON held.
			ele.setEnabled((Boolean) getModel().getValue("advfilterenable", row));
			ele.setSeq(row +1);
			ele.setId((String) getModel().getValue("ft_id", row));
			// The description cell is read as an OrmLocaleValue, and only its current-locale text
			// is copied into the condition.
			ele.getDescription().setItem(localeId, ((OrmLocaleValue) getModel().getValue("advfilterdesc", row))
					.getLocaleValue());
			filterPolicy.getConditionList().add(ele);
		}
		// The data range mode is taken once per rule, after the conditions, and is not tied to any
		// row.
		String dataRangeMode =(String)getModel().getValue("datarangemode");
		filterPolicy.setDataRangeMode(dataRangeMode);
	}
	

	private void getPluginPolicy(CtConvertRuleElement crEle) {
		// 插件运行策略
		// 遍历插件分录
		String entityKey ="pluginpolicy";
		// The row count is read before the REVERSE check, but the rows are only read for
		// non-REVERSE rules.
		int rowCount = getModel().getEntryRowCount(entityKey);
		CtPlugInPolicy policy = crEle.getCtPlugInPolicy();
		
		// Cleared first so repeated calls do not duplicate plugins; a REVERSE rule ends with none.
		policy.getPlugins().clear();

		if (SyncTypeEnum.REVERSE.getValue().equals(crEle.getSyncType())){
			return ;
		}
		for (int row = 0; row < rowCount; row++) {
			String crplugJson = (String) getModel().getValue("f_pl_plugin", row);
			if (StringUtils.isBlank(crplugJson)) {
				continue;
			}
			CRPlugin ele = SerializationUtils.fromJsonString(crplugJson, CRPlugin.class);
			// Seq follows the grid row, so skipped blank rows leave gaps, as in the filter policy.
			ele.setSeq(row+1);
			// 获取是否开启
			ele.setEnabled((Boolean) getModel().getValue("f_pl_enabled", row));
			policy.getPlugins().add(ele);
		}
	}
	
	/**
	 * Copies the push options from the form. A REVERSE rule ignores the form and gets fixed
	 * values: no batch or one-time push, target operation save, no right checks, and autoUser as
	 * target bill user.
	 */
	private void getOptionPolicy(CtConvertRuleElement rule) {
		if (SyncTypeEnum.REVERSE.getValue().equals(rule.getSyncType())){
			rule.getCtOptionPolicy().setBatchPush(false);
			rule.getCtOptionPolicy().setPushOneTime(false);
			
			rule.getCtOptionPolicy().setTargetBillOp("save");
			rule.getCtOptionPolicy().setChecknewright(false);
			rule.getCtOptionPolicy().setChecksubmitright(false);
			rule.getCtOptionPolicy().setCheckauditright(false);
			rule.getCtOptionPolicy().setTargetBillUser("autoUser");
			
			return ;
		}
		
		rule.getCtOptionPolicy().setBatchPush((Boolean)getModel().getValue("batchpush"));
		rule.getCtOptionPolicy().setPushOneTime((Boolean)getModel().getValue("pushonetime"));
		
		rule.getCtOptionPolicy().setTargetBillOp((String)getModel().getValue("targetbillopcombo"));
		rule.getCtOptionPolicy().setChecknewright((Boolean)getModel().getValue("checknewright"));
		rule.getCtOptionPolicy().setChecksubmitright((Boolean)getModel().getValue("checksubmitright"));
		rule.getCtOptionPolicy().setCheckauditright((Boolean)getModel().getValue("checkauditright"));
		rule.getCtOptionPolicy().setTargetBillUser((String)getModel().getValue("targetbillusercombo"));
		
	}
	
	/**
	 * Collects the target entity number plus the linked entry and sub-entry keys. The sub-entry is
	 * only considered when the entry key was added. For example, entity "a", entry "e" and
	 * sub-entry "s" give {a, e, s}. A blank entry, or an entry equal to "a", gives just {a} even
	 * when a sub-entry is set.
	 */
	public HashSet<String> getTargetLinkEntitys(){
		HashSet<String> linkEntitys =new HashSet<String>(); 
		String entityNumber = CtRuleCacheHelper.getTargetEntityNumber(getView());
		linkEntitys.add(entityNumber);
		
		String linkEntry = (String)getModel().getValue("ftargetentrykey");
		String linkSubEntry = (String)getModel().getValue("ftargetsubentrykey");
		if(StringUtils.isNotBlank(linkEntry) && (!linkEntitys.contains(linkEntry))) {
			linkEntitys.add(linkEntry);
			if(StringUtils.isNotBlank(linkSubEntry) && (!linkEntitys.contains(linkSubEntry))) {
				linkEntitys.add(linkSubEntry);
			}
		}
		return linkEntitys;
	}
	
	/**
	 * Source-side twin of getTargetLinkEntitys, with the same nesting rule: the sub-entry key is
	 * only added along with a new entry key.
	 */
	public HashSet<String> getSourceLinkEntitys(){
		HashSet<String> linkEntitys =new HashSet<String>(); 
		
		String entityNumber = CtRuleCacheHelper.getSourceEntityNumber(getView());
		linkEntitys.add(entityNumber);
		String linkEntry = (String)getModel().getValue("fsourceentrykey");
		String linkSubEntry = (String)getModel().getValue("fsourcesubentrykey");
		if(StringUtils.isNotBlank(linkEntry)&& (!linkEntitys.contains(linkEntry))) {
			linkEntitys.add(linkEntry);
			if(StringUtils.isNotBlank(linkSubEntry) && (!linkEntitys.contains(linkSubEntry))) {
				linkEntitys.add(linkSubEntry);
			}
		}
		return linkEntitys;
	}
	public MainEntityTypeDto getMainEntityType(String tenant, String accountId, String entityNumber,
			Boolean isTargetBill,CtConvertRuleElement ruleElement) {
		// 先在缓存中获取源或者目标单据的数据信息。
		
		MainEntityTypeDto mainEntityTypeDto =null;
		// The cache key covers tenant, account, entity and side only. A cached DTO is therefore
		// reused even after the field map changes, until clearMainEntityTypeCache removes it.
		String key = getKey(tenant, accountId, entityNumber, isTargetBill);
		String mainEntityTypeJson =getPageCache().get(key);
		if(StringUtils.isBlank(mainEntityTypeJson)) {
			String localeId =RequestContext.get().getLang().toString();
			// 调用服务获取信息
			CtMainEntityTypeReq mainEntityTypeReq =new CtMainEntityTypeReq(entityNumber, isTargetBill,ruleElement.isMirrorSync(), localeId);
			
			// For the source side, the request also lists the source field keys of SourceField
			// items with a non-blank key. Formula and condition items add none.
			if(!isTargetBill) {
				CtFieldMapPolicy p = ruleElement.getCtFieldMapPolicy();
				List<String> sourceFieldKeyList =new ArrayList<>(16);
				for (CtFieldMapItem item : p.getCtFieldMapItems()) {
					String sourceFieldKey = item.getSourceFieldKey();
					if(item.getCtFieldConvertType() == CtFieldConvertType.SourceField 
							&& StringUtils.isNotBlank(sourceFieldKey)){
						sourceFieldKeyList.add(sourceFieldKey);
					}
				}
				mainEntityTypeReq.setSourceFieldKeys(sourceFieldKeyList);
			}
			
			String result =CtBotpApiUtils.post(tenant, accountId, CtApiUrlEnum.GETMAINENTITYINFO, SerializationUtils.toJsonString(mainEntityTypeReq));
			Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
			// Only the response's data part is cached, as JSON. The DTO is read back from that
			// same JSON, so a fresh fetch and a later cache hit give the same result.
			getPageCache().put(key, SerializationUtils.toJsonString(openApiResult.get("data")));
			mainEntityTypeDto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), MainEntityTypeDto.class);
		}else {
			mainEntityTypeDto = SerializationUtils.fromJsonString(mainEntityTypeJson, MainEntityTypeDto.class);
		}
		return mainEntityTypeDto;
	}
	
	/**
	 * 只在页面缓存中获取单据信息，缓存中没有时返回null
	 */
	public MainEntityTypeDto getMainEntityTypeFromCache(String tenant, String accountId, String entityNumber,
			Boolean isTargetBill) {
		// 先在缓存中获取源或者目标单据的数据信息。
		MainEntityTypeDto mainEntityTypeDto =null;
		// Uses the same key scheme as getMainEntityType, so there is only a hit after that method
		// stored this tenant, account, entity and side.
		String key = getKey(tenant, accountId, entityNumber, isTargetBill);
		String mainEntityTypeJson =getPageCache().get(key);
		if(StringUtils.isNotBlank(mainEntityTypeJson)) {
			mainEntityTypeDto = SerializationUtils.fromJsonString(mainEntityTypeJson, MainEntityTypeDto.class);
		}
		return mainEntityTypeDto;
	}
	
	
	
	/**
	 * Builds tenant_account_entity_ManinDto plus _T for the target side or _S for the source. For
	 * example, "t", "a", "e", target gives "t_a_e_ManinDto_T". The Boolean is unboxed, so it must
	 * not be null.
	 */
	private String getKey(String tenant, String accountId, String entityNumber, Boolean isTargetBill) {
		String key =tenant+"_"+accountId+"_"+entityNumber+"_ManinDto";
		if(isTargetBill) {
			key +="_T";
		}else {
			key +="_S";
		}
		return key;
	}
	
	/**
	 * Removes one cached DTO so the next getMainEntityType call for the same key fetches it again.
	 */
	public void clearMainEntityTypeCache(String tenant, String accountId, String entityNumber,
			Boolean isTargetBill) {
		String key = getKey(tenant, accountId, entityNumber, isTargetBill);
		getPageCache().remove(key);
	}
	// 获得字段属性
	public Map<String, DynamicPropertyDto> autoMatchFieldsProperty(String tenant, String accountId,String entityNumber,List<String> fields) {
		// Stays an empty map unless the response status is true. The response must contain a
		// status entry, because it is read with toString.
		Map<String, DynamicPropertyDto> targetField = new HashMap<>(16);
		CtAutoMatchFieldsReq req =new CtAutoMatchFieldsReq();
		req.setEntityNumber(entityNumber);
		req.setFieldKeys(fields);
		String result =CtBotpApiUtils.post(tenant, accountId, CtApiUrlEnum.GETAUTOMATCHFIELDS, SerializationUtils.toJsonString(req));
		Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
		boolean status =Boolean.parseBoolean(openApiResult.get("status").toString());
		if(status){
			targetField =SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), Map.class);
		}
		return targetField;
	}
	
	/**
	 * Asks the remote side for a field caption in the current request language. A blank response
	 * gives an empty string. Otherwise the data entry is passed through String.valueOf, so a
	 * response without data gives the text "null".
	 */
	public String getFieldCaption(String tenant, String accountId, String sourceEntityNumber,String fieldPropName) {
		CtFieldCaptionReq param =new CtFieldCaptionReq();
		param.setSourceEntityNumber(sourceEntityNumber);
		param.setFieldPropName(fieldPropName);
		param.setLocalId(RequestContext.get().getLang().toString());
		String result =CtBotpApiUtils.post(tenant, accountId, CtApiUrlEnum.GETFIELDCAPTION, SerializationUtils.toJsonString(param));
		if(StringUtils.isNotBlank(result)){
			Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
			return String.valueOf(openApiResult.get("data"));
		}
		return "";
	}
	
	/**
	 * Sends entity number and entry entity as GET parameters. Data is returned only when status is
	 * true and errorCode is the string "0"; every other outcome, including a blank response, gives
	 * an empty string.
	 */
	public String buildEntityKeys(String tenant, String accountId, String entityNumber,String entryEntity) {
		Map<String, Object> param =new HashMap<>(2);
		param.put("entityNumber", entityNumber);
		param.put("entryEntity", entryEntity);
		String result =CtBotpApiUtils.get(tenant, accountId, CtApiUrlEnum.BUILDENTITYKEYS,param);
		if(StringUtils.isNotBlank(result)) {
			Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
			boolean status =Boolean.parseBoolean(openApiResult.get("status").toString());
			if(status && openApiResult.get("errorCode").equals("0")) {
				return openApiResult.get("data").toString();
			}
		}
		return "";
	}

}
