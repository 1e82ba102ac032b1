/*
 * Handles a business event by pushing the event's bills into a target bill of another tenant and
 * account. The target tenant, bill and rule come from the JSON configuration, whose keys match
 * what CTEvtConfigPlugin returns, plus targettenant and targetdatacenter. Events that aren't
 * entity events are ignored and return null. Custom parameters choose whether the push is
 * asynchronous and whether it runs in batches through batchPush. A synchronous push in which no
 * bill succeeds raises KDBizException.
 */
package kd.bos.form.plugin.ctbotp.evt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventHandler;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.ctbotp.batch.CtConverBatchFactory;
import kd.bos.ctbotp.batch.ICtConvertBatchService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.SourceOperateEnum;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.CtConvertServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.CtCustomParamsUtil;
import kd.bos.workflow.service.EvtTraceType;

public class ExecuteDataConvertHandler implements IEventHandler {
	// 转换事件配置处理器类型
	public static final String TYPE = "event-execute-tenantConvertService-duyi";

	private static Log log = LogFactory.getLog(ExecuteDataConvertHandler.class);
	@Override
	public Object execute(KDBizEvent job, String configuration) {
		if (job instanceof EntityEvent) {
			// A failure to read the root job id is only logged and leaves it null, which then
			// aborts the handler, so a push never runs without a root job.
			Long rootJobId =null;
			try{
				rootJobId = EvtTraceType.getOrCreate().getEvtTraceJobInfo().getRootJobId();
			}catch (Exception e){
				log.error(e);
			}

			if(rootJobId==null){
				throw new KDBizException("Event rootJobId is null");
			}
			EntityEvent entityEvent = (EntityEvent) job;
			JSONObject jsonObject = JSON.parseObject(configuration);
			// 数据源
			String srcBill = entityEvent.getEntityNumber();
			// 规则方案
			String convertRule = jsonObject.getString("convertrule");
			// 目标单据
			String targetBill = jsonObject.getString("targetbill");
			// 目标租户编码
			String tTenantCode = jsonObject.getString("targettenant");
			// 目标账套ID
			String tAccountId = jsonObject.getString("targetdatacenter");
			// When a tenant path is configured, the target tenant on its record overrides
			// targettenant and targetdatacenter. If that record has no target tenant, the
			// configured values stay.
			String tenantPath =jsonObject.getString("tenantpath");
			if(StringUtils.isNotBlank(tenantPath)){
				DynamicObject tenantPathObj= CtTenantPathUtils.getTenantPath(tenantPath);
				DynamicObject targetTenant=(DynamicObject)tenantPathObj.get("targettenant");
				if(targetTenant!=null){
					tTenantCode=targetTenant.getString("tenantid");
					tAccountId=targetTenant.getString("accountid");
				}
			}
			// 同步类型
			String syntype = jsonObject.getString("syntype");
			// 业务主表主键列表
			List<String> businessKeys = entityEvent.getBusinesskeys();
			CtPushArgs ctPushArgs = new CtPushArgs();
			//规则方案
			ctPushArgs.setRuleId(convertRule);
			//同步类型
			ctPushArgs.setSyncType(syntype);
			//目标单据
			ctPushArgs.setTargetEntityNumber(targetBill);
			//源单据
			ctPushArgs.setSourceEntityNumber(srcBill);
			//目标租户
			ctPushArgs.settTenantCode(tTenantCode);
			//目标数据中心
			ctPushArgs.settAccountId(tAccountId);
			ctPushArgs.setCheckPushAgain(false);
			ctPushArgs.setSourceOperate(SourceOperateEnum.EVENT.getValue());
			//设置根任务信息
			ctPushArgs.setRootJobId(rootJobId);
			// 关闭严格模式
			ctPushArgs.getCustomParams().put("ctbotp_isstrict", "false");

			// When this switch is true the push is asynchronous, and the handler returns null
			// below without looking at the result.
			boolean asyncEnabled = CtCustomParamsUtil.getCustomParamsByKey("KEY_CTBOTP_CTPUSH_JOB_ASYNC_ENABLE");
			ctPushArgs.setAsync(asyncEnabled);
			List<ListSelectedRow> listSelectedRows = new ArrayList<>(16);
			for (String id : businessKeys) {
				ListSelectedRow listSelectedRow = new ListSelectedRow();
				// Each business key must parse as a long; a non-numeric key throws
				// NumberFormatException before anything is pushed.
				listSelectedRow.setPrimaryKeyValue(Long.parseLong(id));
				listSelectedRows.add(listSelectedRow);
			}
			ctPushArgs.setSelectedRows(listSelectedRows);

			CtConvertOperationResult convertResult = null;
			boolean isBatch = CtCustomParamsUtil.getCustomParamsByKey("KEY_CTBOTP_CTPUSH_BATCH_ENABLE");
			if (isBatch) {
				convertResult = batchPush(ctPushArgs);
			} else {
				convertResult = CtConvertServiceHelper.ctPush(ctPushArgs);
			}

			// 是否异步
			if (ctPushArgs.isAsync()) {
				return null;
			}

			// 全部下推失败时抛出异常
			if (convertResult.getReporter() != null && CollectionUtils.isEmpty(convertResult.getReporter().getSuccessIds())) {
				String tips = String.format(ResManager.loadKDString("选择了 %1$s 张单据下推，全部失败%2$s；共耗时 %3$s 秒",
						"ConvertReportEdit_5", "bos-botp-formplugin"), convertResult.getReporter().getsBillCounts(),
						"", convertResult.getRunSecond());
				throw new KDBizException(tips);
			}
		}
		return null;
	}

	/**
	 * The batch service splits the selected rows into lists. Each list is pushed with a copy of
	 * args holding only that list, and the per-batch results are merged into one result and one
	 * report.
	 */
	private  CtConvertOperationResult batchPush(CtPushArgs args){
		ICtConvertBatchService batchService= CtConverBatchFactory.getCtConvertBatchService(args);
		//先获取批次数据
		List<List<ListSelectedRow>> batchData = batchService.batch();
		//各批次的下推结果
		List<CtConvertOperationResult> ctConvertOperationResults=new ArrayList<>(16);
		// The row total is used only for the log line.
		int  sum =0;
		for(List<ListSelectedRow> selectedRows:batchData){
			if(CollectionUtils.isNotEmpty(selectedRows)){
				int size =selectedRows.size();
				log.info("该批次单据数量:"+size);
				sum+=selectedRows.size();
			}
			//构造生成对象
			CtPushArgs ctPushArgs =CtPushArgs.copyAndSet(args,selectedRows);
			//下推单据
			CtConvertOperationResult ctConvertOperationResult =CtConvertServiceHelper.ctPush(ctPushArgs);
			ctConvertOperationResults.add(ctConvertOperationResult);
		}
		log.info("所有批次总数量:"+sum);
		//合并所有报告
		CtConvertOperationResult ctConvertOperationResult=new CtConvertOperationResult();
		// index is 1-based: the start time comes from the first batch and the finished time from
		// the last; with three batches, from batch 1 and batch 3. Target and source fields are
		// overwritten on each pass, so the last batch's values remain.
		int index=1;
		CtReportManager ctReportManager=new CtReportManager();
		for(CtConvertOperationResult item:ctConvertOperationResults){
			ctConvertOperationResult.setSourceEntityNumber(item.getSourceEntityNumber());
			ctConvertOperationResult.setTargetTenantCode(item.getTargetTenantCode());
			ctConvertOperationResult.setTargetAccountId(item.getTargetAccountId());
			ctConvertOperationResult.setTargetEntityNumber(item.getTargetEntityNumber());
			ctConvertOperationResult.getBillReports().addAll(item.getBillReports());
			if(index==1){
				ctConvertOperationResult.setStartTime(item.getStartTime());
			}
			if(index==ctConvertOperationResults.size()){
				ctConvertOperationResult.setFinishedTime(item.getFinishedTime());
			}
			ctConvertOperationResult.getTargetCtDataObjects().addAll(item.getTargetCtDataObjects());
			if(item.getReporter()!=null){
				// Id lists are concatenated, and failIds are merged with putAll, so a key repeated
				// in a later batch keeps the later entry. Bill counts add up, so batches of 100
				// and 50 give 150.
				ctReportManager.getSuccessIds().addAll(item.getReporter().getSuccessIds());
				ctReportManager.getFailIds().putAll(item.getReporter().getFailIds());
				ctReportManager.getAuditSuccessIds().addAll(item.getReporter().getAuditSuccessIds());
				ctReportManager.getSubmitSuccessIds().addAll(item.getReporter().getSubmitSuccessIds());
				ctReportManager.setsBillCounts(ctReportManager.getsBillCounts()+item.getReporter().getsBillCounts());
			}
			ctConvertOperationResult.getTargetBillIds().addAll(item.getTargetBillIds());
			ctConvertOperationResult.setTargetTenantCode(item.getTargetTenantCode());
			ctConvertOperationResult.setTargetAccountId(item.getTargetAccountId());
			index++;
		}
		// The merged result succeeds when any batch produced a success id. An empty batch list
		// gives a failed result with no start or finish time.
		if(org.apache.commons.collections.CollectionUtils.isEmpty(ctReportManager.getSuccessIds())){
			ctReportManager.setSuccess(false);
			ctConvertOperationResult.setSuccess(false);
		}else{
			ctReportManager.setSuccess(true);
			ctConvertOperationResult.setSuccess(true);
		}
		ctConvertOperationResult.setReporter(ctReportManager);
		return  ctConvertOperationResult;
	}
}
