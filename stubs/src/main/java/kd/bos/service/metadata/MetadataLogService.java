// Stand-in for the host platform: metadata change log (rows of entity bos_metadata_log, table T_META_LOG).
package kd.bos.service.metadata;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataLogService {

    /** The ids among these that have log rows. */
    public List<String> queryMetaIds(List<String> metaIds) {
        List<String> logged = new ArrayList<>(metaIds.size());
        for (String metaId : metaIds) {
            Boolean found = DB.query(DBRoute.base, "SELECT FID FROM T_META_LOG WHERE FMETAID = ?", new Object[]{metaId}, ResultSet::next);
            if (found) {
                logged.add(metaId);
            }
        }
        return logged;
    }

    public void addBotpMetaLog(String metaId, String metaNumber, String data, int type, long logId, String bizAppId, String remark) {
        DB.update(DBRoute.base, "INSERT INTO T_META_LOG (FID, FMETAID, FMETANUMBER, FDATA, FTYPE, FBIZAPPID, FREMARK, FCREATETIME) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{logId, metaId, metaNumber, data, type, bizAppId, remark, new Timestamp(System.currentTimeMillis())});
    }
}
