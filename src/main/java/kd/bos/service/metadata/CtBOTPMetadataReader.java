/*
 * Reads saved versions of cross-tenant convert rules (table T_CTBOTP_CONVERTRULEVER).
 */
package kd.bos.service.metadata;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.ctbotp.CtConvertRuleVer;

public class CtBOTPMetadataReader {

    /** The rule version with this id, or null when there is none. */
    public static CtConvertRuleVer loadCtConvertRuleByFId(Long verId) {
        return DB.query(DBRoute.base, "SELECT FDATA FROM T_CTBOTP_CONVERTRULEVER WHERE FID = ?", new Object[]{verId},
                rs -> rs.next() ? new CtConvertRuleVer(rs.getString(1)) : null);
    }
}
