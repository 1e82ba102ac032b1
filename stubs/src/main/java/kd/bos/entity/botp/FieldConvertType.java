// Stand-in for the host platform: how a convert rule fills a target field.
package kd.bos.entity.botp;

public enum FieldConvertType {
    Formula, ByCondition
}
