/*
 * Integration tests that run the whole push against a live host. setUp starts the open API server
 * and seeds both accounts with one tenant path and a set of rules, so a push from the source
 * account reaches the target account through its open API. Each test makes source bills with
 * bill(), pushes them directly with ctPush or through the event handler and the log, track and
 * look-up forms, then checks the target side inside at(), which logs in as tt/at and restores the
 * caller's context afterwards. Options are toggled by system properties under PARAM, and tearDown
 * clears them all and logs back into the source account so no test leaks state into the next.
 */
package kd.bos.ctbotp;

import static org.junit.Assert.*;

import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.*;
import kd.bos.dataentity.entity.*;
import kd.bos.db.*;
import kd.bos.entity.botp.*;
import kd.bos.entity.ctbotp.*;
import kd.bos.entity.ctbotp.look.LookCreateUrlArg;
import kd.bos.entity.ctbotp.runtime.*;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.*;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.ctbotp.evt.ExecuteDataConvertHandler;
import kd.bos.form.plugin.ctbotp.test.CtBillTypeTestDemoPlugin;
import kd.bos.host.*;
import kd.bos.list.*;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.OpenApiServer;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.look.LookUrlService;
import kd.bos.service.ctbotp.look.LookUrlSignService;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.*;

/** Push, sync log and look-up jobs between a source account (ts/as) and a target account (tt/at). */
public class CtPushTest {
    /**
     * Rule ids. setUp saves RULE, BAD, STRICT, GROUP and SUBMIT in both accounts and LATE and OFF
     * only in the source; TEXT is saved only by the test that uses it. BAD's amount formula is
     * nosuch, which pu2 expects to fail every bill, and STRICT takes amount from billno, so only
     * numeric bill numbers convert.
     */
    static final String SRC = "ctbotp_test_src", TGT = "ctbotp_test_tgt", RULE = "9001", BAD = "9002", LATE = "9003",
            GROUP = "9004", STRICT = "9005", SUBMIT = "9006", OFF = "9007", TEXT = "9008";
    static final String PARAM = "kd.bos.sysparam.";

    @BeforeClass
    public static void setUp() throws Exception {
        OpenApiServer.start();
        // Both accounts get the same path and rules; at is logged into first, so the loop ends in
        // the source account, where LATE and OFF below are saved.
        for (String account : new String[]{"at", "as"}) {
            Host.login(account.equals("at") ? "tt" : "ts", account, 7L);
            DynamicObject path = BusinessDataServiceHelper.newDynamicObject("bos_ctbotp_tenantpath");
            path.set("number", "P1");
            path.set("name", "路线1");
            path.set("sourcetenant", tenant("ts", "as"));
            path.set("targettenant", tenant("tt", "at"));
            SaveServiceHelper.save(new DynamicObject[]{path});
            CtConvertMetaServiceHelper.save(rule(RULE, "qty", true));
            CtConvertMetaServiceHelper.save(rule(BAD, "nosuch", true));
            CtConvertMetaServiceHelper.save(rule(STRICT, "billno", true));
            CtConvertRuleMetadata group = rule(GROUP, "qty", true);
            // GROUP merges the pushed bills into one target bill and runs save, submit and audit
            // on it.
            group.getRuleElement().getCtGroupByPolicy().setGroupByMode(CtGroupByMode.All);
            group.getRuleElement().getCtOptionPolicy().setTargetBillOp("audit");
            CtConvertMetaServiceHelper.save(group);
            // SUBMIT doubles qty into amount (5 becomes 10 in pu2) and stops at submit; the third
            // mapping from rule(), tentry's tmaterial, is replaced to write material + '@' +
            // billno, e.g. M1@A1.
            CtConvertRuleMetadata submit = rule(SUBMIT, "qty * 2", true);
            submit.getRuleElement().getCtOptionPolicy().setTargetBillOp("submit");
            submit.getRuleElement().getCtFieldMapPolicy().getCtFieldMapItems()
                    .set(2, item("tmaterial", "billhead|tentry", CtFieldConvertType.Formula, "material + '@' + billno"));
            CtConvertMetaServiceHelper.save(submit);
        }
        CtConvertMetaServiceHelper.save(rule(LATE, "qty", true));
        CtConvertMetaServiceHelper.save(rule(OFF, "qty", false));
    }

    @After
    public void tearDown() {
        // Removes every system property starting with PARAM, not only those a test set; pu2 also
        // calls this mid-test.
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith(PARAM)).forEach(System::clearProperty);
        Host.login("ts", "as", 7L);
    }

    @Test
    public void pu1EventConfigCascades() {
        // choice() joins path, target bill and rule with spaces, so a trailing space means no rule
        // and "  " means all three are empty; syntype 2 leaves the rule blank, and switching to 1
        // fills RULE.
        FormHandle h = Host.open("ct_botp_evtconfig", map("entityNumber", SRC, "config", "{\"syntype\":\"2\"}"));
        assertEquals("P1 " + TGT + " ", choice(h));
        h.setValue("syntype", "1");
        assertEquals("P1 " + TGT + " " + RULE, choice(h));
        // Clearing the path clears the target bill and rule chosen under it.
        h.setValue("tenantpath", "");
        assertEquals("  ", choice(h));
        h.setValue("tenantpath", "P1").click("btnok");
        assertEquals(RULE, ((JSONObject) h.returnedData()).getString("convertrule"));
        // Opening again with no config passed shows the same three values.
        assertEquals("P1 " + TGT + " " + RULE, choice(Host.open("ct_botp_evtconfig", map("entityNumber", SRC))));
    }

    @Test
    public void pu2HandlerPushesPlainBatchedAsyncAndFails() throws Exception {
        // A1 (M1) and A2 (M2) pass the rule's material filter and A3 (M9) does not; only A1 gets
        // an attachment in spanel.
        Long a = bill("A1", "M1"), b = bill("A2", "M2"), c = bill("A3", "M9");
        AttachmentServiceHelper.upload(SRC, a, "spanel", Collections.singletonList(map("name", "a.txt", "url", "http://127.0.0.1/a.txt", "size", 3L)));
        new ExecuteDataConvertHandler().execute(new EntityEvent(SRC, Arrays.asList(a + "", b + "", c + "")), config(SUBMIT));
        DynamicObject ta = target(log(a).getLong("tbillid")), ra = ta.getDynamicObjectCollection("tentry").get(0);
        DynamicObject rb = target(log(b).getLong("tbillid")).getDynamicObjectCollection("tentry").get(0);
        // Worked values: amount is qty 5 times 2 = 10; status B comes from stopping at submit;
        // A1's M1 row takes eqty 3 while A2's M2 row falls to the constant 0; and tmaterial is
        // M1@A1.
        assertEquals("A1 10 B M1@A1 3 0", ta.getString("billno") + " " + ta.getBigDecimal("amount").intValue() + " " + ta.getString("billstatus")
                + " " + ra.getString("tmaterial") + " " + ra.getBigDecimal("tqty").intValue() + " " + rb.getBigDecimal("tqty").intValue());
        assertEquals("F 源单不满足转换规则的条件：material属于[M1, M2]", log(c).getString("status") + " " + log(c).getString("desc_tag"));
        Long tId = log(a).getLong("tbillid"), logId = log(a).getLong("id");
        // One tracker row links the target bill, the source log reads S, and the attachment
        // arrives in the target's tpanel as mapped from spanel.
        assertEquals("1 S a.txt", at(() -> DB.query(DBRoute.base, "SELECT COUNT(*) FROM T_CTBOTP_TEST_TGT_TC WHERE FTBILLID = ?",
                new Object[]{tId}, rs -> rs.next() ? rs.getInt(1) : 0) + " " + TSyncLogService.create().getSSyncLogsById(logId).getStatus()
                + " " + AttachmentServiceHelper.getAttachments(TGT, tId, "tpanel").get(0).get("name")));
        // In batches of one bill, the grouping rule's bills no longer share a target bill.
        System.setProperty(PARAM + "KEY_CTBOTP_CTPUSH_BATCH_SIZE", "1");
        System.setProperty(PARAM + "KEY_CTBOTP_CTPUSH_BATCH_ENABLE", "true");
        // Without batching, GROUP would merge these two into one target, as
        // pushMergesGroupedBillsIntoOneAuditedTarget shows.
        Long g1 = bill("A4", "M1"), g2 = bill("A5", "M1");
        new ExecuteDataConvertHandler().execute(new EntityEvent(SRC, Arrays.asList(g1 + "", g2 + "")), config(GROUP));
        assertNotEquals(log(g1).getLong("tbillid"), log(g2).getLong("tbillid"));
        // Drops the batch properties and logs back into the source before the BAD pushes.
        tearDown();
        try {
            // A synchronous push in which every bill fails throws, with the all-failed text in its
            // message.
            new ExecuteDataConvertHandler().execute(new EntityEvent(SRC, Collections.singletonList(bill("A6", "M1") + "")), config(BAD));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("全部失败"));
        }
        // An asynchronous push returns at once and its failures are only logged.
        System.setProperty(PARAM + "KEY_CTBOTP_CTPUSH_JOB_ASYNC_ENABLE", "true");
        Long late = bill("A7", "M1");
        new ExecuteDataConvertHandler().execute(new EntityEvent(SRC, Collections.singletonList(late + "")), config(BAD));
        // Polls up to 50 times at 100 ms, about five seconds, for the background job to write the
        // log; log() returns null until then.
        for (int i = 0; i < 50 && log(late) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("F", log(late).getString("status"));
    }

    @Test
    public void pu3ReportShowsRowsOpensTargetsAndReleases() {
        FormHandle list = Host.open("bos_ctbotp_synclog_s", null);
        // retry() pushes R1 and R2, forces their logs to F and retries them; row 1's pushstatus 1
        // and the label count of two successes show both went through.
        FormHandle report = retry(list, RULE, bill("R1", "M1"), bill("R2", "M1"));
        assertEquals("1", report.model().getValue("pushstatus", 1));
        assertTrue(((Label) report.view().getControl("lblreport")).getText().contains("成功 2 张"));
        // With two target bills the look button shows a form carrying link nodes, and closing the
        // report clears the list's cached operation result.
        report.click("looktargetbill");
        assertNotNull(last(report.shownForms()).getCustomParam("ctbotplinknodes"));
        report.close();
        assertNull(list.view().getPageCache().get("CtConvertOperationResult"));
        // A single retried bill is opened through a signed URL instead.
        assertTrue(last(retry(list, RULE, bill("R3", "M1")).click("looktargetbill").openedUrls()).contains("&sign="));
        // Under BAD every bill fails: pushstatus 0, the all-failed label, and the look button
        // finds no linked data.
        report = retry(list, BAD, bill("R4", "M1")).click("looktargetbill");
        assertEquals("0", report.model().getValue("pushstatus", 0));
        assertTrue(((Label) report.view().getControl("lblreport")).getText().contains("全部失败"));
        assertEquals("tip: 没有关联数据。", last(report.notifications()));
    }

    @Test
    public void pu4PlugInSetsBillTypeFromNumericBillNo() {
        // 12345 gives billtype 12345, while 12.5 keeps the 7 that the rule maps for all source
        // bill types.
        CtConvertOperationResult r = push(RULE, bill("12345", "M1"), bill("12.5", "M1"));
        assertEquals(12345L, target(r.getsSyncLogs().get(0).getTbillId()).getLong("billtype"));
        assertEquals(7L, target(r.getsSyncLogs().get(1).getTbillId()).getLong("billtype"));
    }

    @Test
    public void pushMergesGroupedBillsIntoOneAuditedTarget() {
        // G1 and G2 differ in material yet GROUP merges them: one target numbered G1 with two
        // tentry rows, status C after audit, and both source ids counted as submitted and audited
        // in push order.
        Long g1 = bill("G1", "M1"), g2 = bill("G2", "M2");
        CtConvertOperationResult r = push(GROUP, g1, g2);
        List<SyncLog> logs = r.getsSyncLogs();
        assertEquals(logs.get(0).getTbillId(), logs.get(1).getTbillId());
        assertEquals("G1 2 C", at(() -> {
            DynamicObject t = BusinessDataServiceHelper.loadSingle(logs.get(0).getTbillId(), TGT);
            return t.getString("billno") + " " + t.getDynamicObjectCollection("tentry").size() + " " + t.getString("billstatus");
        }));
        assertEquals(Arrays.asList(g1, g2), new ArrayList<>(r.getReporter().getAuditSuccessIds()));
        assertEquals(r.getReporter().getAuditSuccessIds(), r.getReporter().getSubmitSuccessIds());
    }

    @Test
    public void pushConvertsOnlyRowsMeetingConditionsOfAnEnabledRule() {
        // c1 has rows M1 and M9, c3 and c4 have no rows, and c2 and c4 get qty 6 below, so they
        // miss the rule's qty-in-[5] condition.
        Long c1 = bill("C1", "M1", "M9"), c2 = bill("C2", "M1"), c3 = bill("C3"), c4 = bill("C4");
        for (Long id : new Long[]{c2, c4}) {
            DynamicObject six = BusinessDataServiceHelper.loadSingle(id, SRC);
            six.set("qty", 6);
            SaveServiceHelper.save(new DynamicObject[]{six});
        }
        CtPushArgs args = args(RULE, c1, c2, c3, c4);
        // Non-strict, so each bill's outcome stands alone.
        args.getCustomParams().put("ctbotp_isstrict", "false");
        CtConvertOperationResult r = CtConvertServiceHelper.ctPush(args);
        // S F S F: c1 converts with only its M1 row because the filter drops M9, c3 converts with
        // no rows, and c2 and c4 fail with the same condition message.
        assertEquals("S F S F", statuses(r));
        assertEquals(1, target(r.getsSyncLogs().get(0).getTbillId()).getDynamicObjectCollection("tentry").size());
        assertEquals("源单不满足转换规则的条件：qty属于[5]", r.getsSyncLogs().get(1).getMessage());
        assertEquals(r.getsSyncLogs().get(1).getMessage(), r.getsSyncLogs().get(3).getMessage());
        // OFF is disabled, so c1 pushed under it fails with the not-enabled message.
        assertEquals("转换规则规则" + OFF + "未启用。", push(OFF, c1).getsSyncLogs().get(0).getMessage());
        // A text field is compared as text: "007" is not 7.
        CtConvertRuleMetadata text = rule(TEXT, "qty", true);
        text.getRuleElement().setCtCRCondition(condition("billno", "7"));
        CtConvertMetaServiceHelper.save(text);
        assertEquals("源单不满足转换规则的条件：billno属于[7]", push(TEXT, bill("007", "M1")).getsSyncLogs().get(0).getMessage());
    }

    @Test
    public void strictPushRollsBackAtTargetWhenOneBillFails() {
        // Bill 56 converts its billno to an amount and S7 fails; strict rolls both back at the
        // target, so no target bill 56 exists, and the same args pushed again non-strict give S F.
        CtPushArgs args = args(STRICT, bill("56", "M1"), bill("S7", "M1"));
        assertEquals("F F", statuses(CtConvertServiceHelper.ctPush(args)));
        assertTrue(at(() -> QueryServiceHelper.query(TGT, "id", new QFilter[]{new QFilter("billno", "=", "56")})).isEmpty());
        args.getCustomParams().put("ctbotp_isstrict", "false");
        assertEquals("S F", statuses(CtConvertServiceHelper.ctPush(args)));
    }

    @Test
    public void sl1BillNoLinkOpensTargetByFormOrUrl() {
        CtConvertOperationResult r = push(RULE, bill("L1", "M1"));
        Long logId = r.getsSyncLogs().get(0).getId(), tId = r.getsSyncLogs().get(0).getTbillId();
        FormHandle h = Host.open("bos_ctbotp_trackdown", null);
        BillList list = h.view().getControl("billlistap");
        // With the custom-form option on, clicking the target bill number opens a child form whose
        // iframe loads the signed look-up URL; in the target account the sign's cached value is
        // entity:id.
        System.setProperty(PARAM + "KEY_CTBOTP_LOOK_USE_CUSFORM", "true");
        list.hyperLinkClick("tbillno", logId);
        String src = ((IFrame) h.child().view().getControl("iframeap")).getSrc();
        assertTrue(src.contains("billId=" + tId + "&sign="));
        assertEquals(TGT + ":" + tId, at(() -> LookUrlSignService.getCacheVal(src.split("&sign=")[1])));
        System.clearProperty(PARAM + "KEY_CTBOTP_LOOK_USE_CUSFORM");
        // Without the option, the same click opens the URL directly.
        list.hyperLinkClick("tbillno", logId);
        assertTrue(last(h.openedUrls()).contains("billId=" + tId + "&sign="));
        at(() -> DeleteServiceHelper.delete(TGT, new QFilter[]{new QFilter("id", "=", tId)}));
        // Once the target bill is deleted, the click shows the not-exists tip.
        list.hyperLinkClick("tbillno", logId);
        assertEquals("tip: 数据在系统中不存在，可能已经被删除。", last(h.notifications()));
        // The rest runs in the target account, whose track-up list opens the source bill from a
        // target log.
        Host.login("tt", "at", 7L);
        DynamicObject tLog = QueryServiceHelper.queryOne("bos_ctbotp_synclog_t", "id", new QFilter[]{new QFilter("tbillid", "=", tId)});
        h = Host.open("bos_ctbotp_trackup", null);
        System.setProperty(PARAM + "KEY_CTBOTP_LOOK_USE_CUSFORM", "true");
        ((BillList) h.view().getControl("billlistap")).hyperLinkClick("sbillno", tLog.getLong("id"));
        assertEquals(r.getsSyncLogs().get(0).getSbillId(), last(h.shownForms()).getCustomParam("billId"));
    }

    @Test
    public void sl2ViewOpensRowBillWithTips() {
        // The call-source params map list row ids to target bill ids, tenants and accounts; row
        // 2's target id 0 marks a failed sync.
        FormHandle h = Host.open("bos_ctbotp_trackdown", map("bos_call_source_type", "ct_botp_track_down",
                "Track_Down_TarBillIds", map(1L, 55L, 2L, 0L), "Track_Down_TarTenantCodes", map(1L, "tt", 2L, "tt"),
                "Track_Down_TarAccountIds", map(1L, "at", 2L, "at"), "Track_Down_TarEntityNumber", TGT));
        // Clicks with nothing selected, with rows 1 and 2, and with row 2 alone, giving the three
        // tips in order.
        h.itemClick("bar_view").selectRows(1L, 2L).itemClick("bar_view").selectRows(2L).itemClick("bar_view");
        assertEquals(Arrays.asList("tip: 请先选择需要查看的转换记录。", "tip: 仅支持勾选单条查看。", "tip: 同步转换失败，未生成目标单。"), h.notifications());
        h.selectRows(1L).itemClick("bar_view");
        assertEquals(55L, last(h.shownForms()).<Object>getCustomParam("billId"));
    }

    @Test
    public void sl3UpdateStatusAsksTarget() {
        Long logId = push(RULE, bill("U1", "M1")).getsSyncLogs().get(0).getId();
        FormHandle h = Host.open("bos_ctbotp_synclog_s", null);
        // A successful log needs no update; after its status is forced to F, updatestatus asks the
        // target and sets it back to S.
        h.selectRows(logId).itemClick("updatestatus");
        assertEquals("tip: 状态为同步成功的记录不需要再更新状态。", last(h.notifications()));
        SSyncLogService.create().updateLogStatus(new Long[]{logId}, "F");
        h.itemClick("updatestatus");
        assertEquals("S", SSyncLogService.create().getSSyncLogsById(logId).getStatus());
    }

    @Test
    public void sl4RetryPushesFailedLogsAgain() {
        // LATE exists only in the source account here, so the target rejects these pushes and
        // leaves failed logs; T1 and T2 share one root job id from args(), while T3 gets its own.
        CtPushArgs args = args(LATE, bill("T1", "M1"), bill("T2", "M1"));
        List<Long> ids = new ArrayList<>();
        CtConvertServiceHelper.ctPush(args).getsSyncLogs().forEach(l -> ids.add(l.getId()));
        Long other = push(LATE, bill("T3", "M1")).getsSyncLogs().get(0).getId();
        // Saves LATE in the target account so the later retry finds a rule there.
        at(() -> {
            CtConvertMetaServiceHelper.save(rule(LATE, "qty", false));
            return null;
        });
        Long done = push(RULE, bill("T4", "M1")).getsSyncLogs().get(0).getId();
        FormHandle h = Host.open("bos_ctbotp_synclog_s", null);
        // Four clicks: nothing selected, a missing id -1, logs from two job ids, and a successful
        // log, each refused with its tip in order.
        h.itemClick("try").selectRows(-1L).itemClick("try").selectRows(ids.get(0), other).itemClick("try").selectRows(done).itemClick("try");
        assertEquals(Arrays.asList("tip: 请选择要要重试的记录。", "tip: 选择的数据在数据库中不存在。", "tip: 请选择同一任务标识的记录进行重试。",
                "tip: 只有同步失败的记录才能重试。"), h.notifications());
        // Retrying the two failed logs of one job opens the report with row 1 pushed.
        h.selectRows(ids.toArray()).itemClick("try");
        assertEquals("1", h.child().model().getValue("pushstatus", 1));
    }

    @Test
    public void sl5StatusDialogUpdatesLogs() {
        Long logId = push(RULE, bill("D1", "M1")).getsSyncLogs().get(0).getId();
        FormHandle h = Host.open("bos_ctbotp_trackdown", null);
        h.selectRows(logId).itemClick("upstatusfinalrst");
        // The status dialog refuses OK without a status, then sets F on the selected log, which
        // the list row then shows.
        FormHandle d = h.child().click("btnok");
        assertEquals("tip: 请选择状态。", last(d.notifications()));
        d.setValue("updatestatus", "F").click("btnok");
        assertEquals("success: 更新成功。", last(h.notifications()));
        assertEquals("F", ((ListView) h.view()).getRows().stream().filter(r -> logId.equals(r.getPkValue())).findFirst().get().getString("status"));
    }

    @Test
    public void lk1SignedUrlOpensBillOnce() {
        CtConvertOperationResult r = push(RULE, bill("K1", "M1"), bill("K2", "M1"));
        Long t1 = r.getsSyncLogs().get(0).getTbillId(), t2 = r.getsSyncLogs().get(1).getTbillId();
        // Each url() call makes a fresh signed link, so one and two don't share url's sign, which
        // its first open uses up.
        Map<String, Object> url = url(t1), one = url(t1), two = url(t1);
        one.putAll(map("lookBill", true, "entityKey", TGT, "ids", Collections.singletonList(t1)));
        two.putAll(map("lookBill", true, "entityKey", TGT, "ids", Arrays.asList(t1, t2)));
        Host.login("tt", "at", 7L);
        // A plain link opens the bill in tabbills, reopening the same link is refused as expired,
        // and lookBill opens one id in contentpanel and two ids as a list linked to both.
        FormShowParameter p = last(Host.open("bos_ctbotp_lookuptracker", url).shownForms());
        assertEquals(t1, ((BillShowParameter) p).getPkId());
        assertEquals("tabbills", p.getOpenStyle().getTargetKey());
        assertEquals("error: 链接已经失效。", last(Host.open("bos_ctbotp_lookuptracker", url).notifications()));
        assertEquals("contentpanel", last(Host.open("bos_ctbotp_lookuptracker", one).shownForms()).getOpenStyle().getTargetKey());
        assertEquals(2, ((ListShowParameter) last(Host.open("bos_ctbotp_lookuptracker", two).shownForms())).getLinkQueryPkIds().size());
    }

    @Test
    public void lk2MirrorRuleLocksMappedFields() {
        Long t = push(RULE, bill("F1", "M1")).getsSyncLogs().get(0).getTbillId();
        Host.login("tt", "at", 7L);
        FormHandle h = Host.open(show(t));
        // Fields the mirror rule maps (billno, amount, tqty and panel tpanel) are locked on the
        // target bill while unmapped remark stays editable; turning the lock parameter off, or
        // saving billstatus C, unlocks billno.
        assertFalse(h.isEnabled("billno") || h.isEnabled("amount") || h.isEnabled("tqty") || h.isEnabled("tpanel"));
        assertTrue(h.isEnabled("remark"));
        System.setProperty(PARAM + "CTBOTP_BILLFORMLOCK_CUSTOM_PARAM_KEY", "false");
        assertTrue(Host.open(show(t)).isEnabled("billno"));
        System.clearProperty(PARAM + "CTBOTP_BILLFORMLOCK_CUSTOM_PARAM_KEY");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(t, TGT);
        bill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertTrue(Host.open(show(t)).isEnabled("billno"));
    }

    static String statuses(CtConvertOperationResult r) {
        // Log statuses in push order joined by spaces, e.g. "S F".
        return r.getsSyncLogs().stream().map(SyncLog::getStatus).collect(Collectors.joining(" "));
    }

    /** Pushes the bills, marks their logs failed and retries them from the log list: the report it opens. */
    static FormHandle retry(FormHandle list, String rule, Long... ids) {
        // Pushes the bills, forces their logs to F, selects them in the list and clicks try.
        Long[] logIds = push(rule, ids).getsSyncLogs().stream().map(SyncLog::getId).toArray(Long[]::new);
        SSyncLogService.create().updateLogStatus(logIds, "F");
        return list.selectRows((Object[]) logIds).itemClick("try").child();
    }

    static String choice(FormHandle h) {
        // Path, target bill and rule joined by spaces, blanks included.
        return h.model().getValue("tenantpath") + " " + h.model().getValue("targetbill") + " " + h.model().getValue("convertrule");
    }

    static BillShowParameter show(Long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(TGT);
        p.setPkId(pk);
        return p;
    }

    static Map<String, Object> url(Long tId) {
        Map<String, Object> params = new HashMap<>();
        // Splits the look-up URL's query string after ? into key/value pairs, used as the params
        // that open bos_ctbotp_lookuptracker.
        for (String kv : LookUrlService.getLookUrl(new LookCreateUrlArg("tt", "at", TGT, tId)).split("\\?")[1].split("&")) {
            params.put(kv.split("=")[0], kv.split("=")[1]);
        }
        return params;
    }

    /**
     * Builds a mirror rule from ts/as to tt/at: billno copied, amount from the given formula,
     * tentry material copied and tqty set by condition, only source bills with qty 5 accepted,
     * rows filtered to M1 or M2, all source bill types mapped to 7, spanel copied to tpanel, and
     * the bill-type demo plug-in attached.
     */
    static CtConvertRuleMetadata rule(String id, String amount, boolean enabled) {
        CtConvertRuleMetadata meta = new CtConvertRuleMetadata();
        meta.setId(id);
        CtConvertRuleElement r = meta.getRuleElement();
        r.setName(new LocaleString("规则" + id));
        r.setEnabled(enabled);
        r.setMirrorSync(true);
        r.setTenantPath("P1");
        r.setSourceEntityNumber(SRC);
        r.setTargetEntityNumber(TGT);
        r.setSourceTenant("ts");
        r.setSourceDataCenter("as");
        r.setTargetTenant("tt");
        r.setTargetDataCenter("at");
        r.getCtLinkEntityPolicy().setSourceEntryKey("entryentity");
        List<CtFieldMapItem> items = r.getCtFieldMapPolicy().getCtFieldMapItems();
        items.add(item("billno", "billhead", CtFieldConvertType.SourceField, "billno"));
        items.add(item("amount", "billhead", CtFieldConvertType.Formula, amount));
        items.add(item("tmaterial", "billhead|tentry", CtFieldConvertType.SourceField, "material"));
        CtFieldMapItem qty = item("tqty", "billhead|tentry", CtFieldConvertType.ByCondition, null);
        qty.setValByConditions(new CtCRValByConditions());
        // Two values for tqty, tried in order: eqty when material is M1, otherwise the constant 0
        // under a condition with no field.
        for (String value : new String[]{"eqty", "0"}) {
            CtCRValByCondition val = new CtCRValByCondition();
            val.setFormula(formula(value));
            val.setIfconstant(value.equals("0") ? 1 : 0);
            val.setCtCRCondition(value.equals("0") ? condition(null) : condition("material", "M1"));
            qty.getValByConditions().getItems().add(val);
        }
        items.add(qty);
        r.setCtCRCondition(condition("qty", "5"));
        r.getCtFilterPolicy().getConditionList().add(condition("material", "M1", "M2"));
        // The second filter, material none, is added and then disabled, so only the M1/M2 filter
        // applies.
        r.getCtFilterPolicy().getConditionList().add(condition("material", "none"));
        r.getCtFilterPolicy().getConditionList().get(1).setEnabled(false);
        CtBillTypeMapItem type = new CtBillTypeMapItem();
        type.setSourceType("All");
        type.setTargetBillTypeId(7L);
        r.getCtBillTypeMapPolicy().getItems().add(type);
        CtAttachmentPanelMapItem panel = new CtAttachmentPanelMapItem();
        panel.setSourceAttachmentPanel("spanel");
        panel.setTargetAttachmentPanel("tpanel");
        r.getCtAttachmentPanelMapPolicy().getItems().add(panel);
        CRPlugin plugIn = new CRPlugin();
        plugIn.setClassName(CtBillTypeTestDemoPlugin.class.getName());
        r.getCtPlugInPolicy().getPlugins().add(plugIn);
        return meta;
    }

    /** The field's value is one of the values (no field: always). */
    static CtCRCondition condition(String field, String... values) {
        CtCRCondition c = new CtCRCondition();
        c.setFilterCondition(new FilterCondition());
        if (field != null) {
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName(field);
            for (String value : values) {
                row.getBaseDataIds().add(new FilterValue());
                row.getBaseDataIds().get(row.getBaseDataIds().size() - 1).setValue(value);
            }
            c.getFilterCondition().getFilterRow().add(row);
            // The description is what failure messages quote, e.g. qty属于[5] after the condition
            // prefix.
            c.setDescription(new LocaleString(field + "属于" + Arrays.toString(values)));
        }
        return c;
    }

    static CtFieldMapItem item(String target, String entity, CtFieldConvertType type, String source) {
        CtFieldMapItem item = new CtFieldMapItem();
        item.setTargetFieldKey(target);
        item.setTargetEntityKeys(entity);
        item.setCtFieldConvertType(type);
        item.setSourceFieldKey(source);
        // Only Formula items get the expression as formula and only CONSTANT ones as constant; the
        // other types keep just the source field key.
        item.setFormula(type == CtFieldConvertType.Formula ? formula(source) : null);
        item.setConstant(type == CtFieldConvertType.CONSTANT ? formula(source) : null);
        return item;
    }

    static CRFormula formula(String exp) {
        CRFormula f = new CRFormula();
        f.setExpression(exp);
        return f;
    }

    static DynamicObject tenant(String tenantId, String accountId) {
        // Saved with only tenant and account ids set; the saved object returned is what the path
        // references.
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        t.set("tenantid", tenantId);
        t.set("accountid", accountId);
        return SaveServiceHelper.save(new DynamicObject[]{t})[0];
    }

    static Long bill(String no, String... materials) {
        // Every bill has qty 5, which passes the rules' qty condition, and each material adds an
        // entry row with eqty 3; with no materials there are no rows.
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(SRC);
        b.set("billno", no);
        b.set("qty", 5);
        for (String material : materials) {
            DynamicObject row = b.getDynamicObjectCollection("entryentity").addNew();
            row.set("material", material);
            row.set("eqty", 3);
        }
        SaveServiceHelper.save(new DynamicObject[]{b});
        return (Long) b.getPkValue();
    }

    static CtConvertOperationResult push(String rule, Long... ids) {
        return CtConvertServiceHelper.ctPush(args(rule, ids));
    }

    static CtPushArgs args(String rule, Long... ids) {
        CtPushArgs a = new CtPushArgs();
        a.setRuleId(rule);
        a.setSourceEntityNumber(SRC);
        a.setTargetEntityNumber(TGT);
        a.settTenantCode("tt");
        a.settAccountId("at");
        a.setSyncType("1");
        // A new root job id per call, so separate pushes count as separate jobs when retried.
        a.setRootJobId(DB.genGlobalLongId());
        for (Long id : ids) {
            a.getSelectedRows().add(new ListSelectedRow(id));
        }
        return a;
    }

    static String config(String rule) {
        // Event config JSON choosing path P1, the target entity, the given rule and syntype 1.
        return "{\"tenantpath\":\"P1\",\"targetbill\":\"" + TGT + "\",\"convertrule\":\"" + rule + "\",\"syntype\":\"1\"}";
    }

    static DynamicObject log(Long sBillId) {
        // The source log of a bill in the current account, or null when none exists yet.
        return QueryServiceHelper.queryOne("bos_ctbotp_synclog_s", "id,tbillid,status,desc_tag", new QFilter[]{new QFilter("sbillid", "=", sBillId)});
    }

    static DynamicObject target(Long tId) {
        // Target bills live in the target account, so they are loaded through at().
        return at(() -> BusinessDataServiceHelper.loadSingle(tId, TGT));
    }

    static <T> T at(Supplier<T> work) {
        // Runs work logged into tt/at and puts the caller's RequestContext back in finally, even
        // when work throws.
        RequestContext caller = RequestContext.get();
        Host.login("tt", "at", 7L);
        try {
            return work.get();
        } finally {
            RequestContext.set(caller);
        }
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @SuppressWarnings("unchecked")
    static <K> Map<K, Object> map(Object... kv) {
        // Takes alternating key and value arguments; K lets callers use Long or String keys.
        Map<K, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((K) kv[i], kv[i + 1]);
        }
        return m;
    }
}
