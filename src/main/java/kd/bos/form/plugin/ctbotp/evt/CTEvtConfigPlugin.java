/*
 * Drives a dialog that picks a tenant path, a target bill and a conversion rule for an event
 * conversion, and then hands the choice back to the form that opened it. The dialog opens with the
 * JSON "config" custom parameter already read into the config map, and any earlier choices there
 * take priority over defaults. The three combos cascade in this order: tenant path, then bill,
 * then rule. buildTenantItems caches the loaded tenant data in the page cache, and getCurrCtTenant
 * reads that cache back for every later bill or rule refill. A change to the path, the bill or the
 * sync type refills the combos below it, and OK returns all four values to the parent.
 */
package kd.bos.form.plugin.ctbotp.evt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtConvertBill;
import kd.bos.entity.ctbotp.CtDataCenter;
import kd.bos.entity.ctbotp.CtTenantData;
import kd.bos.entity.ctbotp.runtime.CtConvertOpRule;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 转换任务 事件转换配置插件
 *
 */
public class CTEvtConfigPlugin extends AbstractFormPlugin {
	private static final String BOS_CTBOTP_FORMPLUGIN = "bos-ctbotp-formplugin";
	private static Log log= LogFactory.getLog(CTEvtConfigPlugin.class);
	private static final String KEY_OK="btnok";
	private static final String KEY_TENANT_PATH="tenantpath";
	private static final String KEY_BILL="targetbill";
	private static final String KEY_RULE ="convertrule";
	private static final String KEY_TYPE="syntype";

	/**
	 * Page cache key for the serialized tenant list, written by buildTenantItems and read back by
	 * getCurrCtTenant so later refills don't reload the tenant data.
	 */
	private static final String BOTP_TENANTDATA = "ct_botp_tenantdata";


	/**
	 * Selections saved earlier, keyed by the same field keys that click returns. The map stays
	 * empty when no config is passed, and each fill method then falls back to the first combo
	 * item.
	 */
	private Map<String,String> config=new HashMap<>();

	@Override
	public void initialize() {
		super.initialize();
		// Registers the OK button so click receives its events.
		addClickListeners(KEY_OK);
	}

	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);

		//配置参数
		String configStr= Objects.toString(getView().getFormShowParameter().getCustomParam("config"), null);
		if(StringUtils.isNotBlank(configStr)){
			config= JSONObject.parseObject(configStr,Map.class);
		}
		// The order matters: the bill fill reads the tenant path value and the cache written here,
		// and the rule fill reads the chosen bill.
		fillTenantPathCombo();
		fillBillCombo();
		fillRuleCombo();
	}
    /**
     * 填充分级路径
     */
	private void fillTenantPathCombo() {
		String entityNumber=getCustomParam("entityNumber");
		List<ComboItem> tenantItems=buildTenantItems(entityNumber);
		// On a null or empty list the path stays unset, so the following fills find no current
		// tenant and clear their combos.
		if(CollectionUtils.isEmpty(tenantItems)){
			return;
		}
		ComboEdit tenantEditor=getView().getControl(KEY_TENANT_PATH);
		tenantEditor.setComboItems(tenantItems);
		// A saved path is applied as is; otherwise the first loaded path is chosen.
		String tenant= config.get(KEY_TENANT_PATH);
		if(StringUtils.isNotBlank(tenant)){
			getModel().setValue(KEY_TENANT_PATH, tenant);
		}else {
         	// 默认选中第一个分级路径
			getModel().setValue(KEY_TENANT_PATH, tenantItems.get(0).getValue());
		}
	}
	/**
	 * 填充单据
	 */
	private void fillBillCombo() {
		CtTenantData currTenant=getCurrCtTenant();
		if(currTenant==null){
			cleanComboEdit(KEY_BILL);
			return;
		}
		Object tenantPath =getModel().getValue(KEY_TENANT_PATH);
		if(StringUtils.isBlank(tenantPath)){
			cleanComboEdit(KEY_BILL);
			return;
		}
		// The path number is looked up in the tenant's path map. A miss returns without touching
		// the bill combo.
		CtDataCenter dataCenter=currTenant.getTenantPath().get(tenantPath);
		if(dataCenter==null){
			return;
		}
		List<ComboItem> billItems = new ArrayList<>(10);
		for (CtConvertBill bill : dataCenter.getBills().values()) {
			ComboItem billItem = new ComboItem();
			billItem.setValue(bill.getEntityNumber());
			// The caption is the bill's entity name, tagged with the default language.
			billItem.setCaption(new LocaleString(Lang.defaultLang().toString(), bill.getEntityName()));
			billItems.add(billItem);
		}
		if(billItems.isEmpty()){
			cleanComboEdit(KEY_BILL);
			return;
		}
		ComboEdit billEditor=getView().getControl(KEY_BILL);
		billEditor.setComboItems(billItems);
		String bill= config.get(KEY_BILL);
		if(StringUtils.isNotBlank(bill)){
			getModel().setValue(KEY_BILL, bill);
		}else {
			getModel().setValue(KEY_BILL, billItems.get(0).getValue());
		}
	}

	/**
	 * 填充规则方案
	 */
	private void fillRuleCombo(){
		// The saved sync type is applied first because the rule filter below reads KEY_TYPE from
		// the model.
		String type=config.get(KEY_TYPE);
		if(StringUtils.isNotBlank(type)){
			getModel().setValue(KEY_TYPE, type);
		}
		CtTenantData currTenant=getCurrCtTenant();
		Object tenantPath =getModel().getValue(KEY_TENANT_PATH);
		if(StringUtils.isBlank(tenantPath)){
			cleanComboEdit(KEY_RULE);
			return;
		}
		if(currTenant==null){
			log.error("currTenant is null");
			return;
		}
		CtDataCenter dataCenter=currTenant.getTenantPath().get(tenantPath);
		Object billNumber=getModel().getValue(KEY_BILL);
		if(StringUtils.isBlank(billNumber)){
			cleanComboEdit(KEY_RULE);
			return;
		}
		CtConvertBill bill=dataCenter.getBills().get(billNumber);
		List<ComboItem> ruleItems=new ArrayList<>();
		// Only rules whose sync type equals the selected one are kept; with syntype "1", a rule
		// whose getSyncType is "2" is skipped.
		String syncType=getModel().getValue(KEY_TYPE).toString();
		// An unknown bill number leaves the list empty, so the rule combo is cleared below.
		if(bill!=null){
			for (CtConvertOpRule rule : bill.getRules()) {
				if (!syncType.equals(rule.getSyncType())) {
					continue;
				}
				ComboItem ruleItem = new ComboItem();
				ruleItem.setValue(rule.getRuleId());
				ruleItem.setCaption(new LocaleString(rule.getRuleName()));
				ruleItems.add(ruleItem);
			}
		}
		if (ruleItems.isEmpty()) {
			cleanComboEdit(KEY_RULE);
			return;
		}
		ComboEdit ruleEditor=getView().getControl(KEY_RULE);
		ruleEditor.setComboItems(ruleItems);
		String rule=config.get(KEY_RULE);
		if(StringUtils.isNotBlank(rule)){
			getModel().setValue(KEY_RULE, rule);
		}else {
			getModel().setValue(KEY_RULE, ruleItems.get(0).getValue());
		}
	}
	/**
	 * 构建租户分级路径选项
	 *
	 * @param entityNumber
	 * @return
	 */
	private List<ComboItem> buildTenantItems(String entityNumber) {
		// Tenant data is loaded for the current request's tenant and account, narrowed by the
		// entity number passed to the dialog.
		List<CtTenantData> tenantDatas = CtConvertMetaServiceHelper.loadTenantDatas(RequestContext.get().getTenantId(),
				RequestContext.get().getAccountId(), entityNumber);
		if (CollectionUtils.isEmpty(tenantDatas)) {
			return null;
		}
		// The cache is written before any items are built, so getCurrCtTenant can resolve the
		// tenant as soon as a path is selected.
		getView().getPageCache().put(BOTP_TENANTDATA, SerializationUtils.toJsonString(tenantDatas));
		List<ComboItem> tenantItems = new ArrayList<>(10);
		for (CtTenantData tenantData : tenantDatas) {
			for (CtDataCenter dataCenter : tenantData.getDataCenter().values()) {
				// Data centers whose tenant path record can't be resolved are skipped, and the
				// caption comes from that record's "name" field.
				DynamicObject dynamicObject=CtTenantPathUtils.getTenantPath(dataCenter.getTenantPathNumber());
				if(dynamicObject==null){
					continue;
				}
				ComboItem tenantItem = new ComboItem();
				tenantItem.setValue(dataCenter.getTenantPathNumber());
				tenantItem.setCaption(new LocaleString(Lang.defaultLang().toString(),
						dynamicObject.get("name")));
				tenantItems.add(tenantItem);
			}
		}
		return  tenantItems;
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		// Keys match without regard to case. A path change refills bills and then rules, while a
		// bill or sync type change refills rules only.
		String key=e.getProperty().getName();
		if(key.equalsIgnoreCase(KEY_TENANT_PATH)){
			fillBillCombo() ;
			fillRuleCombo();
		}else if(key.equalsIgnoreCase(KEY_BILL)){
			fillRuleCombo();
		}else if(key.equalsIgnoreCase(KEY_TYPE)){
			fillRuleCombo();
		}
	}

	/**
	 * Empties the items and sets the value to "", so the blank checks in the fill methods treat
	 * the field as unselected.
	 */
	private void cleanComboEdit(String key){
		List<ComboItem> items = new ArrayList<>();
		ComboEdit comboEdit=getView().getControl(key);
		comboEdit.setComboItems(items);
		getModel().setValue(key,"");
	}

	/**
	 * 获取自定义参数
	 * @param param
	 * @return
	 */
	private String getCustomParam(String param) {
		return (String) getView().getFormShowParameter().getCustomParam(param);
	}
	/**
	 *  获取当前分级路径所属的租户数据
	 * @return
	 */
	private CtTenantData getCurrCtTenant(){
		try{
			// The cached list is deserialized on every call, and the first tenant owning a data
			// center with the selected path number wins. Any exception, such as a missing cache
			// entry or an unset path, is logged and gives null.
			List<CtTenantData> tenantDatas= SerializationUtils.fromJsonStringToList(getView().getPageCache().get(BOTP_TENANTDATA),CtTenantData.class);
			String tenantPath=getModel().getValue(KEY_TENANT_PATH).toString();
			for (CtTenantData tenantData:tenantDatas){
				for (CtDataCenter ctDataCenter:tenantData.getDataCenter().values()){
					if(tenantPath.equals(ctDataCenter.getTenantPathNumber())){
						return tenantData;
					}
				}
			}
		}catch (Exception e){
			log.error(e);
		}
		return null;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control srcCtrl = (Control) evt.getSource();
		if (KEY_OK.equalsIgnoreCase(srcCtrl.getKey())){
			// The four values go back under the same keys that afterCreateNewData reads from
			// config, so reopening the dialog with this object restores the selection.
			JSONObject obj=new JSONObject();
			obj.put(KEY_TENANT_PATH,getModel().getValue(KEY_TENANT_PATH));
			obj.put(KEY_BILL,getModel().getValue(KEY_BILL));
			obj.put(KEY_RULE,getModel().getValue(KEY_RULE));
			obj.put(KEY_TYPE,getModel().getValue(KEY_TYPE));
			getView().returnDataToParent(obj);
			getView().close();
		}
	}
}
