/*
 * Guards the saving of data collaboration rule routes with a network mutex, and reports who holds
 * it. startNetworkCtrl asks for one strict lock per source bill id through requirePushMutex. It
 * returns the ids it acquired and copies each failed result into the caller's fails map.
 * showErrorMessage later turns one of those failed entries into a user message, naming the holder
 * when a user id is present. releasePushMutex frees locks with the same group, entity and
 * operation keys. getLockInfo reads the current holder on its own.
 */
package kd.bos.designer.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtRuleNetWorkCtrlUtil {

    private static final String BOS_CTBOTP_PLUGIN = "bos-ctbotp-formplugin";
    /**
     * Key of the Boolean flag stored in every per-id result map.
     */
    private static final String DATA_MUTEX_KEY_SUCCESS = "success";
    /**
     * The group and operation keys are shared by acquisition, release and lock lookup, so all
     * three address the same locks.
     */
    private static final String DATA_MUTEX_GROUPID = "ctbotp_convertrule";
    private static final String DATA_OPERATION_KEY = "ctbotpSaveAll";

    public CtRuleNetWorkCtrlUtil() {
    }

    public static Set<String> startNetworkCtrl(String entityNumber, Set<String> srcBillIds,
            Map<String, Map<String, Object>> fails) {
        // An empty id set returns an empty set without contacting the mutex service.
        if (srcBillIds.isEmpty()) {
            return new HashSet<String>();
        }

        boolean strict = true;
        Map<String, Map<String, Object>> mutexResult = CtRuleNetWorkCtrlUtil.requirePushMutex(entityNumber, srcBillIds,
                strict);

        final Set<String> successIds = new HashSet<String>();
        for (String srcBillId : srcBillIds) {
            // An id with no entry in the mutex result counts as acquired. This covers every id
            // when entityNumber is blank, because requirePushMutex then returns an empty map.
            Map<String, Object> ret = mutexResult.get(srcBillId);
            if (ret == null) {
                successIds.add(srcBillId);
                continue;
            }
            Boolean success = (Boolean) ret.get(CtRuleNetWorkCtrlUtil.DATA_MUTEX_KEY_SUCCESS);
            if (success != null && success.booleanValue()) {
                successIds.add(srcBillId);
                continue;
            }
            // The failed entry holds success=false plus any lock info, which is where
            // showErrorMessage looks for "userid".
            fails.put(srcBillId, ret);
        }
        return successIds;
    }

    private static Map<String, Map<String, Object>> requirePushMutex(final String entityNumber,
            final Set<String> srcBillIds, final boolean isStrict) {
        if (srcBillIds == null || srcBillIds.isEmpty()) {
            return new HashMap<String, Map<String, Object>>(0);
        }
        // A blank entity number returns an empty map without requesting anything.
        if (StringUtils.isBlank(entityNumber)) {
            return new HashMap<String, Map<String, Object>>(0);
        }
        // 构建批量申请互斥参数列表
        final List<Map<String, Object>> mutexRequireList = new ArrayList<Map<String, Object>>(srcBillIds.size());
        // Builds one request per id. It holds the bill id, the fixed group and operation keys, the
        // entity and the strict flag.
        for (String srcBillId : srcBillIds) {
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId", srcBillId);
            requireParam.put("groupId", CtRuleNetWorkCtrlUtil.DATA_MUTEX_GROUPID);
            requireParam.put("entityKey", entityNumber);
            requireParam.put("operationKey", CtRuleNetWorkCtrlUtil.DATA_OPERATION_KEY);
            requireParam.put("isStrict", isStrict);
            mutexRequireList.add(requireParam);
        }

        final Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>(srcBillIds.size());
        // A single map instance is stored for every acquired id, so callers should treat those
        // entries as read-only.
        final Map<String, Object> success = new HashMap<String, Object>(1);
        success.put(CtRuleNetWorkCtrlUtil.DATA_MUTEX_KEY_SUCCESS, Boolean.TRUE);
        try {
            // Try-with-resources closes the mutex handle. An IOException from creating or closing
            // it is rethrown below as a KDException with code MUTEX_REQUIRE_ERROR.
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    final String srcBillId = mutexItem.getKey();
                    final Boolean ret = mutexItem.getValue();
                    if (ret) {
                        result.put(srcBillId, success);
                        continue;
                    }
                    Map<String, Object> failed = new HashMap<String, Object>(4);
                    failed.put(CtRuleNetWorkCtrlUtil.DATA_MUTEX_KEY_SUCCESS, Boolean.FALSE);
                    // On failure the current holder's lock info is merged into the entry when
                    // available. A null result leaves just the success=false flag.
                    Map<String, String> lockInfo = dataMutex.getLockInfo(srcBillId,
                            CtRuleNetWorkCtrlUtil.DATA_MUTEX_GROUPID, entityNumber);
                    if (lockInfo != null) {
                        failed.putAll(lockInfo);
                    }
                    result.put(srcBillId, failed);
                }
            }
        } catch (IOException ex) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(
                    // 申请互斥锁出错;err:%s
                    ResManager.loadKDString("申请互斥锁出错;err:%s", "CtRuleNetWorkCtrlUtil_1", BOS_CTBOTP_PLUGIN),
                    ex.getMessage()));
            throw new KDException(ex, ec);
        }

        return result;
    }

    /**
     * Looks up the holder of one bill's lock in the same group and entity. It may return null, and
     * it wraps an IOException the same way as acquisition.
     */
    public static Map<String, String> getLockInfo(String entityNumber, String billKey) {
        Map<String, String> lockInfo = null;
        try (DataMutex dataMutex = DataMutex.create()) {
            lockInfo = dataMutex.getLockInfo(billKey, DATA_MUTEX_GROUPID, entityNumber);
        } catch (IOException ex) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(
                    // 申请互斥锁出错;err:%s
                    ResManager.loadKDString("申请互斥锁出错;err:%s", "CtRuleNetWorkCtrlUtil_1", BOS_CTBOTP_PLUGIN),
                    ex.getMessage()));
            throw new KDException(ex, ec);
        }
        return lockInfo;
    }

    public static Map<String, Boolean> releasePushMutex(String entityNumber, Set<String> srcBillIds) {
        if (srcBillIds == null || srcBillIds.isEmpty()) {
            return new HashMap<String, Boolean>(0);
        }
        // With a blank entity number, every id is reported as not released, and the mutex service
        // is never called.
        if (StringUtils.isBlank(entityNumber)) {
            Map<String, Boolean> result = new HashMap<String, Boolean>(srcBillIds.size());
            for (String srcBillId : srcBillIds) {
                result.put(srcBillId, Boolean.FALSE);
            }
            return result;
        }
        // 构建批量释放互斥参数列表
        final List<Map<String, Object>> mutexReleaseList = new ArrayList<Map<String, Object>>(srcBillIds.size());
        // Mirrors the acquisition parameters except isStrict, which the release request leaves
        // out.
        for (String billId : srcBillIds) {
            Map<String, Object> releaseParam = new HashMap<>();
            releaseParam.put("dataObjId", billId);
            releaseParam.put("groupId", CtRuleNetWorkCtrlUtil.DATA_MUTEX_GROUPID);
            releaseParam.put("entityKey", entityNumber);
            releaseParam.put("operationKey", CtRuleNetWorkCtrlUtil.DATA_OPERATION_KEY);
            mutexReleaseList.add(releaseParam);
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            return dataMutex.batchRelease(mutexReleaseList);
        } catch (IOException ex) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(
                    // 释放互斥锁出错;err:%s
                    ResManager.loadKDString("释放互斥锁出错;err:%s", "CtRuleNetWorkCtrlUtil_0", BOS_CTBOTP_PLUGIN),
                    ex.getMessage()));
            throw new KDException(ex, ec);
        }
    }

    public static String showErrorMessage(Map<String, Map<String, Object>> fails, String billKey) {
        // Defaults to a message saying route billKey could not get the network mutex because
        // someone else is processing it.
        String failMessage = String.format(
                ResManager.loadKDString("数据协同规则路线%s申请网络互斥失败，其他人正在处理，请稍后再试", "CtRuleNetWorkCtrlUtil_2",
                        BOS_CTBOTP_PLUGIN),
                billKey);
        Map<String, Object> failMap = fails.get(billKey);
        // The holder's name is used only when "userid" is non-blank and parses as a long. A user
        // record must also be found in the cache. Otherwise the generic message stays.
        if (failMap != null && failMap.get("userid") != null
                && StringUtils.isNotBlank(failMap.get("userid").toString())) {
            DynamicObject userObj = BusinessDataServiceHelper
                    .loadSingleFromCache(Long.parseLong(failMap.get("userid").toString()), "bos_user", "name");
            if (userObj != null) {
                // 已知持锁用户时，提示中带出用户名称
                failMessage = String.format(
                        ResManager.loadKDString("数据协同规则路线%1$s申请网络互斥失败，%2$s正在处理，请稍后再试",
                                "CtRuleNetWorkCtrlUtil_3", BOS_CTBOTP_PLUGIN),
                        billKey, userObj.getString("name"));
            }
        }
        return failMessage;
    }
}
