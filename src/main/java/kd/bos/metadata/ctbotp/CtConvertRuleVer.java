/*
 * One saved version of a convert rule: the rule element as it was saved, in the JSON of the
 * CtConvertRuleElementDcBinder serializer.
 */
package kd.bos.metadata.ctbotp;

public class CtConvertRuleVer {
    private final String data;

    public CtConvertRuleVer(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
