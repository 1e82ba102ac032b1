/*
 * After a bill conversion, walks every converted target entity in the extended data set and, when
 * the entity's first source bill has an all-digit bill number, uses that number as the target bill
 * type id. Entities with no source list, an empty source list or a non-numeric bill number keep
 * their existing bill type.
 */
package kd.bos.form.plugin.ctbotp.test;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.billtype.BillTypeInfo;
import kd.bos.entity.ctbotp.plugin.convert.ICtConvertPlugIn;
import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class CtBillTypeTestDemoPlugin implements ICtConvertPlugIn, ICtSavePlugIn {

    @Override
    public void ctAfterConvert(CtAfterConvertEventArgs ctAfterConvertEventArgs) {
        CtExtendedDataEntitySet ctExtendedDataEntitySet = ctAfterConvertEventArgs.getCtExtendedDataEntitySet();
        // Entities are grouped in lists under string keys. Every list is visited, so each target
        // entity is checked on its own.
        Map<String, List<CtExtendedDataEntity>> extDataEntityMap = ctExtendedDataEntitySet.getExtDataEntityMap();
        for (Map.Entry<String, List<CtExtendedDataEntity>> entry : extDataEntityMap.entrySet()) {
            List<CtExtendedDataEntity> value = entry.getValue();
            for (CtExtendedDataEntity ctExtendedDataEntity : value) {
                //-----------------------------------------根据源单取值设置目标单据类型信息-----------------------------------------
                //获取转换来源（源单数据）
                Object convertSource = ctExtendedDataEntity.getValue("ConvertSource");
                //判断转换来源是否为空
                if (!(convertSource instanceof List) || CollectionUtils.isEmpty((List) convertSource)) {
                    // ConvertSource must be a non-empty List. Anything else, including null, skips
                    // this entity.
                    continue;
                }
                // Only the first source bill is read, even when the list holds several.
                DynamicObject srcBill = ((List<DynamicObject>) convertSource).get(0);
                 String billno = srcBill.getString("billno");//获取源单号
                //判断单号是否为数字
                if (!NumberUtils.isDigits(billno)) {
                    // isDigits accepts only an unsigned run of 0-9 characters, so null, empty,
                    // "-5" or "12A" skip the entity.
                    continue;
                }
                //获取CtDataEntity
                CtDataEntity ctDataEntity = ctExtendedDataEntity.getCtDataEntity();
                ctDataEntity.getSrcBillId();
                // Worked example: source billno "1024" sets the bill type id to 1024L on this
                // entity's own BillTypeInfo, changing it in place.
                BillTypeInfo billTypeInfo = ctDataEntity.getBillTypeInfo();
                //调整目标单据类型，以源单号作为目标单据类型id
                billTypeInfo.settBillTypeId(Long.parseLong(billno));
            }
        }
    }
    @Override
    public void beforeFieldMapping(BeforeFieldMappingEventArgs e) {
    }
}
