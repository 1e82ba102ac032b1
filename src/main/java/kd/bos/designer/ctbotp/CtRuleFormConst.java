/*
 * Holds only string constants: keys for a conversion-rule form's toolbars, buttons, tabs, entities
 * and fields, plus parameter names, sync-log column names, a cache key and form ids. The comment
 * above each block names the group it belongs to. Because the interface has no methods, its fields
 * are implicitly public static final, and any class that implements it can use the names
 * unqualified. As compile-time constants, the values are copied into each class that reads them,
 * so a changed value only takes effect once those classes are rebuilt.
 */
package kd.bos.designer.ctbotp;

public interface CtRuleFormConst {

	// 工具条
	public static final String BarMain = "tbar_main";
	/**
	 * Only the string value matters to callers. Renaming a Java field is harmless, but editing a
	 * value changes the key that every user of that constant passes on.
	 */
	public static final String BarTreeView = "tbar_treeview";

	/**
	 * The tab toolbar keys all start with tbar_. Only Bar_BizRule puts an underscore in its Java
	 * name, so search by value rather than by name pattern.
	 */
	public static final String BarBillTypeMap = "tbar_billtypemap";
	public static final String BarFieldMap = "tbar_fieldmap";
	public static final String Bar_BizRule = "tbar_bizrule";
	public static final String BarPlugIn = "tbar_plugin";

	// 菜单
	public static final String btnSave = "btnsave";
	/**
	 * The button keys mostly start with btn. btnNew maps to "btnnewrule", not "btnnew", so the
	 * value can't be rebuilt from the field name.
	 */
	public static final String btnSyncConvertRule = "btnsyncconvertrule";
	public static final String btnNew = "btnnewrule";
	public static final String btnExt = "btnext";
	public static final String btnXML = "btnxml";
	/**
	 * btnCopy holds "tbncopy", spelled tb-n rather than btn. Anything that builds or matches this
	 * key must use that exact spelling.
	 */
	public static final String btnCopy = "tbncopy";
	public static final String btnInherit = "btninherit";
	public static final String btnDel = "btndelete";

	// 树
	public static final String tvRules = "tv_rules";

	// 实体编码
	// 镜像表体与来源表体关联关系
	public static final String Entity_MirrorLink = "mirrorlinkpolicy";
	// 单据类型映射
	public static final String Entity_BillTypeMap = "billtypemappolicy";
	// 字段映射
	public static final String Entity_FieldMap = "fieldmappolicy";
	// 转换插件
	public static final String Entity_Plugin = "pluginpolicy";

	/**
	 * 附件面板映射
	 */
	public static final String Entity_AttachmentPanelMap = "attachmentpanelmappolicy";

	// 设置规则页
	// 业务系统名称(源)
	public static final String FSbizAppName = "fsbizappname";
	// 单据编码(源)
	public static final String FSourceBill = "fsourcebill";
	// 单据名称(源)
	public static final String FSourceBillName = "fsourceentityname";
	// 租户编码(源)
	public static final String FSourceTenant = "fsourcetenant";
	// 账套编码(源)
	public static final String FSourceAccountNumber = "fsourceaccountnumber";
	// 业务系统名称(目标)
	public static final String FTbizAppName = "ftbizappname";
	// 单据编码(目标)
	public static final String FTargetBill = "ftargetbill";
	// 单据名称(目标)
	public static final String FTargetBillName = "ftargetentityname";
	// 租户编码(目标)
	public static final String FTargetTenant = "ftargettenant";
	// 账套编码(目标)
	public static final String FTargetAccountNumber = "ftargetaccountnumber";
	// 内部id
	public static final String FId = "fid";
	// 当前版本
	public static final String FCurrentVerId = "fcurrentverid";
	// 扩展版本
	public static final String FExtVersion = "fextversion";
	// 名称
	public static final String FName = "fname";
	// 运行条件
	public static final String FRunCondition = "fruncondition";
	// 运行条件描述
	public static final String FRunConditionDesc = "frunconditiondesc";
	// 启用
	public static final String FEnabled = "fenabled";
	/**
	 * From FSyncType to FMultiEntityMap the values mix styles. Two of them keep the leading f used
	 * by the block above and three drop it, so the f in a field name says nothing about the value.
	 */
	public static final String FSyncType = "synctype";
	public static final String FSysStatus = "sysstatus";
	public static final String LableIsv = "lblisv";
	public static final String FMirrorSync = "fmirrorsync";
	public static final String FMultiEntityMap = "fmultientitymap";
	// 镜像保持更新
	public static final String FMirrorUpdate = "fmirrorupdate";
	public static final String FSyncStatus = "syncstatus";
	public static final String FTenantPath = "tenantpath";
	/**
	 * ParamKey_TenantPath ("TenantPath") and FTenantPath ("tenantpath") differ only in case. Java
	 * string equality is case-sensitive, so the two are distinct keys and can't stand in for each
	 * other.
	 */
	public static final String ParamKey_TenantPath = "TenantPath";

	// 单据类型映射的Tab页
	public static final String Tab_BillType = "tabpage_billtype";
	// 单据类型映射工具条按钮
	public static final String BTN_BT_AddEntry = "bar_billtype_newentry";
	/**
	 * The delete, up, down and test buttons share the bar_billtype_ stem with the add button,
	 * whose value ends in newentry rather than addentry.
	 */
	public static final String BTN_BT_DelEntry = "bar_billtype_delentry";
	public static final String BTN_BT_UpEntry = "bar_billtype_upentry";
	public static final String BTN_BT_DownEntry = "bar_billtype_downentry";
	public static final String BTN_BT_Test = "bar_billtype_test";

	// 单据类型映射实体字段
	// 单据类型映射分录内码
	public static final String F_BT_BillTypeMapItemId = "billtypemapitemid";
	// 源单据类型
	public static final String F_BT_SourceBillType = "sourcebilltype";
	// 推送类型
	public static final String F_BT_PushType = "pushtype";
	// 目标单据类型
	public static final String F_BT_TargetBillType = "targetbilltype";

	// 单据类型映射分录描述字段
	// 单据类型映射分录描述
	public static final String F_BT_BillTypeMapDesc = "billtypemapitemdesc";

	/**
	 * 附件面板映射页
	 */
	public static final String Tab_AttachmentPanel = "tabpageap";

	// 附件面板分录内码字段
	public static final String F_BT_AttachmentPanelMapItemId = "attachmentpanelmapitemid";

	// 源附件面板
	public static final String F_BT_SourceAttachmentPanel = "sourceattachmentpanel";

	// 合并方式
	public static final String F_BT_AttachmentPanelMergeType = "attachmentmergetype";

	// 目标附件面板
	public static final String F_BT_TargetAttachmentPanel = "targetattachmentpanel";

	// 镜像实体
	// 对应分录(源)
	public static final String F_LK_TargetEntryKey = "ftargetentrykey";
	// 所选分录(源)
	public static final String F_LK_TargetLkEntityKeys = "ftargetlkentitykeys";
	// 所选分录(源)
	public static final String F_LK_TargetSubEntryKey = "ftargetsubentrykey";

	// 来源表体(源)
	public static final String F_LK_SourceEntryKey = "fsourceentrykey";
	// 所选分录(源)
	public static final String F_LK_SourceLkEntityKeys = "fsourcelkentitykeys";
	// 所选分录(源)
	public static final String F_LK_SourceSubEntryKey = "fsourcesubentrykey";

	// 对应分录(目标)
	public static final String F_LK_MirrorSourceEntryKey = "mirrorsourceentrykey";
	// 来源分录(目标)
	public static final String F_LK_MirrorTargetEntryKey = "mirrortargetentrykey";
	// 来源单据(目标)
	public static final String F_LK_MirrorTargetEntryName = "mirrortargetentryname";
	// 对应目标单据关联字段(目标)
	public static final String F_LK_MirrorLinkEntity = "mirrorlinkentity";

	// 自动匹配
	public static final String btn_FM_AutoMatchField = "btnautomatchfield";

	// 目标字段
	public static final String F_FM_TargetField = "ftargetfield";
	/**
	 * These are companion keys of F_FM_TargetField that reuse its ftarget stem. Only
	 * F_FM_TFieldBaseDataNumber breaks the pattern, with the value "ftbasedataentitytype".
	 */
	public static final String F_FM_TargetEntitykeys = "ftargetentitykeys";
	public static final String F_FM_TargetFieldType = "ftargetfieldtype";
	// 值为基础资料时，目标基础资料的实体类型，如（org.org）
	public static final String F_FM_TFieldBaseDataNumber = "ftbasedataentitytype";
	public static final String F_FM_TargetFieldName = "ftargetfieldname";

	// 转换方式
	public static final String F_FM_ConvertType = "fconverttype";
	// 汇总方式
	public static final String F_FM_SumType = "fsumtype";

	// 源字段
	public static final String F_FM_SourceField = "fsourcefield";
	/**
	 * F_FM_SourceFieldName pairs with F_FM_SourceField in the same way that ftargetfieldname pairs
	 * with ftargetfield.
	 */
	public static final String F_FM_SourceFieldName = "fsourcefieldname";
	// 字段公式
	public static final String F_FM_FieldFormula = "ffieldformula";
	// 公式描述
	public static final String F_FM_FieldFormulaDesc = "ffieldformuladesc";
	// 清空源单字段值
	public static final String F_FM_ClearSourceField = "fclearsourcefield";

	// 源单据
	public static final String GBillCombo = "g_billcombo";
	/**
	 * The source-bill group has six keys: combo, entry grid, add, delete, name and key. The entry
	 * and sub-entry groups below repeat this layout with the stems g_entry and g_subentry, except
	 * that the bill entry grid itself is "g_billentry".
	 */
	public static final String GBillEntry = "g_billentry";
	public static final String GBillAdd = "g_billadd";
	public static final String GBillDel = "g_billdel";
	public static final String GBillName = "g_billentryname";
	public static final String GBillKey = "g_billentrykey";

	// 单据表体
	public static final String GEntryCombo = "g_entrycombo";
	/**
	 * The value here is "g_entry". The name and key columns use "g_entryname" and "g_entrykey",
	 * mirroring "g_billentryname" and "g_billentrykey" above.
	 */
	public static final String GEntry = "g_entry";
	public static final String GEntryAdd = "g_entryadd";
	public static final String GEntryDel = "g_entrydel";
	public static final String GEntryName = "g_entryname";
	public static final String GEntryKey = "g_entrykey";

	// 子单据体
	public static final String GSubEntryCombo = "g_subentrycombo";
	/**
	 * The sub-entry keys start with g_subentry, so a string check for the prefix "g_entry" does
	 * not match them.
	 */
	public static final String GSubEntry = "g_subentry";
	public static final String GSubEntryAdd = "g_subentryadd";
	public static final String GSubEntryDel = "g_subentrydel";
	public static final String GSubEntryName = "g_subentryname";
	public static final String GSubEntryKey = "g_subentrykey";

	// 过滤条件
	public static final String FT_ID = "ft_id"; // 页签
	public static final String FS_FILTER = "fs_filter"; // 公式过滤条件
	public static final String FS_ADVFILTER = "fs_advfilter"; // 高级过滤条件

	/**
	 * The advanced-filter action keys follow the pattern adv plus add, del, up or down plus
	 * action. The data keys follow with an advfilter stem.
	 */
	public static final String Advanced_ADD = "advaddaction";
	public static final String Advanced_DEL = "advdelaction";
	public static final String Advanced_UP = "advupaction";
	public static final String Advanced_DOWN = "advdownaction";
	public static final String Advanced_Filter_JSON = "advfilterjson";
	/**
	 * Advanced_Filter_Desc has the same value, "advfilterdesc", as Advanced_FilterDesc further
	 * down. Both names resolve to one key, and editing only one of them would split it into two.
	 */
	public static final String Advanced_Filter_Desc = "advfilterdesc";
	/**
	 * Advanced_Filter_Expr_Desc is "filterexprdesc" without the adv prefix, so it is not part of
	 * the advfilter key family.
	 */
	public static final String Advanced_Filter_Expr_Desc = "filterexprdesc";

	public static final String btn_Advanced_Conditions = "advanced_conditions";
	public static final String Advanced_Filter_Enable = "advfilterenable";
	public static final String Advanced_Filter = "adv_filter";
	/**
	 * This is the second constant with the value "advfilterdesc". It compares equal to
	 * Advanced_Filter_Desc.
	 */
	public static final String Advanced_FilterDesc = "advfilterdesc";

	// 过滤条件分录
	public static final String Tab_DataRange = "tbpage_filter"; // 页签
	/**
	 * The data-range keys live on the "tbpage_filter" tab. Note that page keys in this interface
	 * use both the tabpage_ and tbpage_ prefixes.
	 */
	public static final String FilterGrid = "filtergrid";
	public static final String F_FT_FilterDesc = "filterdesc";
	public static final String F_FT_DataRangeMode = "datarangemode";

	/**
	 * 扩展插件页
	 */
	public static final String Tab_ExtendPlugin = "tbpage_plugin";

	// 工具条按钮
	public static final String btn_PL_AddPlug = "btnaddplug";
	/**
	 * The plug-in toolbar keys follow the pattern btn plus an action plus plug. The JS variant
	 * inserts "js" before "plug".
	 */
	public static final String btn_PL_AddJSPlug = "btnaddjsplug";
	public static final String btn_PL_ModifyPlug = "btnmodifyplug";
	public static final String btn_PL_DelPlug = "btndelplug";
	public static final String btn_PL_UpPlug = "btnupplug";
	public static final String btn_PL_DownPlug = "btndownplug";

	// 插件实体的字段
	// 启用
	public static final String F_PL_Enabled = "f_pl_enabled";
	// 程序集名
	public static final String F_PL_ClassName = "f_pl_classname";
	// 标识
	public static final String F_PL_DisplayName = "f_pl_displayname";
	// 描述
	public static final String F_PL_Description = "f_pl_description";
	// 插件类型
	public static final String F_PL_Type = "f_pl_type";
	// Plugin
	public static final String F_PL_Plugin = "f_pl_plugin";

	/**
	 * 转换选项页
	 */
	public static final String Tab_Option = "tbpage_option";
	/**
	 * The option keys on the "tbpage_option" tab carry no f prefix and no tab stem. The two
	 * target-bill combos end in "combo", while the three right checks begin with "check".
	 */
	public static final String F_OP_BATCH_PUSH = "batchpush";
	public static final String F_OP_PUSH_ONETIME = "pushonetime";
	public static final String F_OP_TARGETBILL_OP = "targetbillopcombo";
	public static final String F_OP_TARGETBILL_USER = "targetbillusercombo";
	public static final String F_OP_CHECK_NEW_RIGHT = "checknewright";
	public static final String F_OP_CHECK_SUBMIT_RIGHT = "checksubmitright";
	public static final String F_OP_CHECK_AUDIT_RIGHT = "checkauditright";

	// 帮助
	public static final String FHelp_Base = "fhelp_base";
	/**
	 * Every help key starts with fhelp_. Its suffix is not always the Java name: FHelp_LinkEntity
	 * is "fhelp_link" and FHelp_Plug is "fhelp_plug".
	 */
	public static final String FHelp_LinkEntity = "fhelp_link";
	public static final String FHelp_BillTypeMap = "fhelp_billtypemap";
	public static final String FHelp_FieldMap = "fhelp_fieldmap";
	public static final String FHelp_GroupBy = "fhelp_groupby";
	public static final String FHelp_Filter = "fhelp_filter";
	public static final String FHelp_BizRule = "fhelp_bizrule";
	public static final String FHelp_Plug = "fhelp_plug";

	// 参数Key
	// 源单对象
	public static final String ParamKey_SourceInfo = "sourceInfo";
	// 目标单对象
	public static final String ParamKey_TargetInfo = "targetInfo";

	// 单据清单信息参数
	public static final String ParamKey_SourceAppId = "SourceAppId";
	/**
	 * The source parameter names are PascalCase with a Source prefix. The target block below uses
	 * the same suffixes with Target, so each source key has a target twin.
	 */
	public static final String ParamKey_SourceAppName = "SourceAppName";
	public static final String ParamKey_SourceBill = "SourceBill";
	public static final String ParamKey_SourceBillName = "SourceBillName";
	public static final String ParamKey_SourceTenant = "SourceTenant";
	public static final String ParamKey_SourceDataCenter = "SourceDataCenter";
	public static final String ParamKey_SourceAccountNumber = "SourceAccountNumber";
	/**
	 * 目标业务单元信息参数
	 */
	public static final String ParamKey_TargetAppId = "TargetAppId";
	/**
	 * The target parameter set matches the source set one for one: AppId, AppName, Bill, BillName,
	 * Tenant, DataCenter and AccountNumber.
	 */
	public static final String ParamKey_TargetAppName = "TargetAppName";
	public static final String ParamKey_TargetBill = "TargetBill";
	public static final String ParamKey_TargetBillName = "TargetBillName";
	public static final String ParamKey_TargetTenant = "TargetTenant";
	public static final String ParamKey_TargetDataCenter = "TargetDataCenter";
	public static final String ParamKey_TargetAccountNumber = "TargetAccountNumber";

	/**
	 * The DTO and tenant-info parameter names keep PascalCase, unlike the camelCase "sourceInfo"
	 * and "targetInfo" above.
	 */
	public static final String ParamKey_SourceBillDto = "SourceBillDto";
	public static final String ParamKey_TargetBillDto = "TargetBillDto";
	public static final String ParamKey_TargetTenantInfo = "TargetTenantInfo";

	/**
	 * ParamKey_RuleId is "ruleId" in camelCase, while SYNC_LOG_RULEID below is "ruleid". They are
	 * different strings and are not interchangeable.
	 */
	public static final String ParamKey_RuleId = "ruleId";

	// 同步日志需要的字段
	// 源租户编码
	public static final String SYNC_LOG_STENANTCODE = "sourcetenant";
	// 源数据中心编码
	public static final String SYNC_LOG_SDATACENTER = "sourcedatacenter";
	// 源单据编码
	public static final String SYNC_LOG_SOURCENUMBER = "sourcenumber";
	// 目标租户编码
	public static final String SYNC_LOG_TTENANTCODE = "targettenant";
	// 目标数据中心编码
	public static final String SYNC_LOG_TDATACENTER = "targetdatacenter";
	// 目标单据编码
	public static final String SYNC_LOG_TARGETNUMBER = "targetnumber";
	// 源单据状态
	public static final String SYNC_LOG_SOURCESTATUS = "sourcestatus";
	// 目标单据状态
	public static final String SYNC_LOG_TARGETSTATUS = "targetstatus";
	// 规则id
	public static final String SYNC_LOG_RULEID = "ruleid";
	/**
	 * The sync-log column names are all lowercase, without the f prefix used by the rule form
	 * fields. For example, SYNC_LOG_STENANTCODE is "sourcetenant", whereas FSourceTenant is
	 * "fsourcetenant".
	 */
	public static final String SYNC_LOG_SYNCCONTENT_TAG = "synccontent_tag";
	public static final String SYNC_LOG_CREATETIME = "createtime";
	public static final String SYNC_LOG_UPDATETIME = "updatetime";
	public static final String SYNC_LOG_CREATER = "creater";
	public static final String SYNC_LOG_MODIFIER = "modifier";
	/**
	 * SYNC_LOG_SUCCESS and SYNC_LOG_FAILED are one-letter values rather than column names. The
	 * pair is told apart only by "S" versus "F".
	 */
	public static final String SYNC_LOG_SUCCESS = "S";
	public static final String SYNC_LOG_FAILED = "F";

	/**
	 * This cache key is PascalCase and shares no prefix with the other key groups.
	 */
	public static final String CACHEKEY_SOURCE_BILL_TREENODE = "SourceBillTreeNode";

	/**
	 * 弹出页id
	 */
	public static final String FORMID_CT_BOTP_FILTERADV = "ct_botp_filteradv";
	/**
	 * Both pop-up form ids start with ct_botp_. The two further form ids defined at the end of the
	 * interface share that prefix.
	 */
	public static final String FORMID_CT_BOTP_CONDITION = "ct_botp_condition";
	/**
	 * 与前端参数对应
	 */
	public static final String KEY_DTOLIST = "dtoList";
	/**
	 * The keys that correspond to front-end parameters are lowercase, except KEY_DTOLIST, which is
	 * "dtoList".
	 */
	public static final String KEY_TENANTCODE = "tenantcode";
	public static final String KEY_ACCOUNTNUMBER = "accountnumber";
	/**
	 * KEY_ACCCOUNTID has the value "acccountid", with three c's. Any caller must send or read that
	 * exact spelling.
	 */
	public static final String KEY_ACCCOUNTID = "acccountid";
	public static final String KEY_BILLNUMBER = "billnumber";
	public static final String KEY_HASDISTRIBUTIONSCHEME = "hasdistributionscheme";
	public static final String KEY_ENTITYNAME = "entityname";
	public static final String KEY_ENTITYID = "entityid";
	public static final String KEY_BILLNAME = "billname";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_NAME = "name";
	public static final String KEY_CREATEDATE = "createdate";

	/**
	 * Two of these form ids use the ct_botp_ prefix, while FORMID_BOS_BILLMAINENTITY uses bos_.
	 */
	public static final String FORMID_CT_BOTP_BILLINFOS = "ct_botp_billinfos";
	public static final String FORMID_CT_BOTP_SCHEME_REC = "ct_botp_scheme_rec";
	public static final String FORMID_BOS_BILLMAINENTITY = "bos_billmainentity";
	/**
	 * KEY_FTENANTPATHNUMBER is "tenantPathNumber" in camelCase, with no f despite the F in its
	 * name. It is a separate key from FTenantPath ("tenantpath") and ParamKey_TenantPath
	 * ("TenantPath").
	 */
	public static final String KEY_FTENANTPATHNUMBER = "tenantPathNumber";
}
