/*
 * Exercises service backups through MockMvc on a site built once by OrderTest.setUpSite, while
 * each test gets a fresh running service from service(). Backups by hand and cancels go through
 * the servs and tasks endpoints. Files are checked through backupfiles and through the mgm's own
 * records. Strategies are saved by saveStrategy, which finds the new row again by its cron
 * expression. The scheduled test calls BackupStrategyMonitorTask.doBackup directly and sets its
 * cron fields to the current minute. Task state is read back through backupTasks, which keeps only
 * tasks whose status starts with backup_.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.task.BackupStrategyMonitorTask;

import java.time.LocalDateTime;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Service backup, backup files (list, remove), cancel of a backup task, backup strategies and their scheduled run. */
class BackupTest extends UpmTestBase {

    /** The site of this class's services (its 20 ports serve 6 services of 3 sub-services). */
    private static String site;

    /**
     * The scheduled test calls doBackup to run one pass at a moment it chooses.
     */
    @Resource
    private BackupStrategyMonitorTask backupStrategyMonitorTask;

    // ------------------------------------------------------------------ set-up

    /** A new running upsql service on this class's site. */
    private String service(MockHttpSession admin) throws Exception {
        // The static site is made on first use and then shared. Every call still makes a new
        // service, so each test sees only its own backups and files.
        if (site == null) {
            site = OrderTest.setUpSite(this, admin, 2);
        }
        return OrderTest.runningService(this, admin, site, "upsql_upproxy_swm");
    }

    /** The service's backup tasks, newest first. */
    private JSONArray backupTasks(MockHttpSession admin, String servId) throws Exception {
        // A new array, so a service without a backup task answers an empty one, and
        // getJSONObject(0) on it fails.
        JSONArray backups = new JSONArray();
        for (Object task : call(get("/v1.0/tasks?obj_id=" + servId).session(admin)).getJSONArray("data")) {
            // The status prefix drops the service's other tasks and keeps those such as
            // backup_success and backup_failure.
            if (((JSONObject) task).getString("status").startsWith("backup_")) {
                backups.add(task);
            }
        }
        return backups;
    }

    /**
     * The query is appended as given; callers filter by serv, subserv or site.
     */
    private JSONArray files(MockHttpSession admin, String query) throws Exception {
        return call(get("/v1.0/backupfiles?" + query).session(admin)).getJSONArray("data");
    }

    /**
     * The id is taken from the service's list by matching cronExpression. Two strategies of one
     * service with the same expression would be confused, so callers keep their expressions
     * distinct.
     */
    private String saveStrategy(MockHttpSession admin, String servId, String body) throws Exception {
        mvc.perform(json(post("/v1.0/servs/" + servId + "/backup_strategys"), admin, body)).andExpect(status().isCreated());
        return find(call(get("/v1.0/servs/" + servId + "/backup_strategys").session(admin)).getJSONArray("data"), "cronExpression",
                JSONObject.parseObject(body).getString("cronExpression")).getString("id");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void backupByHandListAndRemoveFile() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = service(admin);
        // Requests a full backup with retention 3, then waits until the newest backup task reports
        // backup_success.
        mvc.perform(json(put("/v1.0/servs/" + servId + "/backup"), admin, "{\"type\":\"full\",\"retention\":3}")).andExpect(status().isOk());
        await(() -> "backup_success".equals(backupTasks(admin, servId).getJSONObject(0).getString("status")));

        JSONArray files = files(admin, "serv=" + servId);
        // The service is new, so its one backup by hand is the only file.
        assertEquals(1, files.size());
        JSONObject file = files.getJSONObject(0);
        // The remark and type labels are the texts given to a full backup made by hand, and the
        // owner is the logged-in admin.
        assertEquals("手动备份", file.getString("remark"));
        assertEquals("全量备份", file.getString("backupType"));
        assertEquals("admin", file.getString("owner"));
        JSONObject serv = call(get("/v1.0/servs/" + servId).session(admin)).getJSONObject("data");
        String upsql = subServ(serv, "upsql").getString("id");
        // Listing by the upsql sub-service id answers the same file.
        assertEquals(file.getString("id"), files(admin, "subserv=" + upsql).getJSONObject(0).getString("id"));
        // a full backup runs on the standby: the second unit, as the switch manager stand-in ranks them
        String standby = mgm("GET", "/v1.0/services/" + subServ(serv, "upsql").getString("relateId"), null).getJSONArray("units")
                .getJSONObject(1).getJSONObject("unit").getString("name");
        // The mgm's record of the file names the unit the backup ran on, which must be that second
        // unit.
        assertEquals(standby, mgm("GET", "/v1.0/backupfiles/" + file.getString("id"), null).getString("unit_name"));
        // The row listed by site equals the row listed by service, field for field.
        assertEquals(file, find(files(admin, "site=" + site), "id", file.getString("id")));

        // Removing answers 204 and empties the service's list.
        mvc.perform(delete("/v1.0/backupfiles/" + file.getString("id") + "?site=" + site).session(admin)).andExpect(status().isNoContent());
        assertEquals(0, files(admin, "serv=" + servId).size());
        // Removing a file that is already gone answers 500.
        mvc.perform(delete("/v1.0/backupfiles/" + file.getString("id") + "?site=" + site).session(admin)).andExpect(status().isInternalServerError());
    }

    @Test
    void cancelRunningBackup() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = service(admin);
        // A backup without a body is accepted, and a second request while it runs answers 409.
        mvc.perform(put("/v1.0/servs/" + servId + "/backup").session(admin)).andExpect(status().isOk());
        mvc.perform(put("/v1.0/servs/" + servId + "/backup").session(admin)).andExpect(status().isConflict());
        Thread.sleep(1000); // the sub-task reaches the mgm asynchronously; the mgm's backup task then runs 5 s
        // The newest backup task, which must still be running for the cancel to apply.
        String taskId = backupTasks(admin, servId).getJSONObject(0).getString("id");

        mvc.perform(put("/v1.0/tasks/" + taskId + "/cancel").session(admin)).andExpect(status().isOk());
        JSONObject task = backupTasks(admin, servId).getJSONObject(0);
        // Cancelling marks the task backup_failure and sets its msg to the cancel text.
        assertEquals("backup_failure", task.getString("status"));
        assertEquals("任务取消", task.getString("msg"));
        // A task already ended by a cancel cannot be cancelled again, so the call answers 400.
        mvc.perform(put("/v1.0/tasks/" + taskId + "/cancel").session(admin)).andExpect(status().isBadRequest());
    }

    @Test
    void saveUpdateEnableDisableAndRemoveStrategy() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = service(admin);
        String url = "/v1.0/servs/" + servId + "/backup_strategys/";
        // A tables strategy: its tableNames array is stored joined by commas and read back as
        // "a,b", and a new strategy starts enabled.
        String id = saveStrategy(admin, servId, "{\"type\":\"tables\",\"dbName\":\"db\",\"tableNames\":[\"a\",\"b\"],\"cronExpression\":\"30 2 * * 1\",\"retention\":5}");
        JSONObject got = call(get(url + id).session(admin)).getJSONObject("data");
        assertEquals("a,b", got.getString("tableNames"));
        assertEquals(true, got.getBoolean("enabled"));

        // Changing the type to full clears tableNames. The next update sends retention alone and
        // leaves the other fields as they were.
        mvc.perform(json(put(url + id), admin, "{\"type\":\"full\",\"cronExpression\":\"0 3 * * *\",\"retention\":2}")).andExpect(status().isOk());
        got = call(get(url + id).session(admin)).getJSONObject("data");
        assertEquals("0 3 * * *", got.getString("cronExpression"));
        assertNull(got.getString("tableNames"));
        mvc.perform(json(put(url + id), admin, "{\"retention\":3}")).andExpect(status().isOk());
        assertEquals(3, call(get(url + id).session(admin)).getJSONObject("data").getIntValue("retention"));

        // An enabled strategy cannot be removed (409). After disable, enable and disable again,
        // removal answers 204, and a later read answers 410.
        mvc.perform(delete(url + id).session(admin)).andExpect(status().isConflict());
        mvc.perform(put(url + id + "/disable").session(admin)).andExpect(status().isOk());
        mvc.perform(put(url + id + "/enable").session(admin)).andExpect(status().isOk());
        mvc.perform(put(url + id + "/disable").session(admin)).andExpect(status().isOk());
        mvc.perform(delete(url + id).session(admin)).andExpect(status().isNoContent());
        mvc.perform(get(url + id).session(admin)).andExpect(status().isGone());
    }

    /**
     * The scheduled run backs up a strategy due this minute on today's weekday (a crontab weekday,
     * alone or in a list, becomes Quartz's, Sunday 0 to 1), but not one of tomorrow's weekday, an
     * expired one or a disabled one.
     */
    @Test
    void scheduledRunBacksUpDueStrategiesOnly() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = service(admin);
        String url = "/v1.0/servs/" + servId + "/backup_strategys/";
        LocalDateTime now = LocalDateTime.now();
        // Near the end of a minute the test waits into the next one, so all its strategies and
        // runs fall in the same minute. At second 50 it sleeps 61 - 50 = 11 s and lands at about
        // second 1.
        if (now.getSecond() > 45) {
            Thread.sleep((61 - now.getSecond()) * 1000L);
            now = LocalDateTime.now();
        }
        // The minute and hour of now, followed by wildcards for day of month and month; each
        // strategy appends its weekday. For example, 14:07 gives "7 14 * * ".
        String minute = now.getMinute() + " " + now.getHour() + " * * ";
        // DayOfWeek numbers Monday as 1 through Sunday as 7. The % 7 turns Sunday into 0, as
        // crontab counts, while Monday to Saturday keep 1 to 6.
        int weekday = now.getDayOfWeek().getValue() % 7;

        // Tomorrow's weekday wraps around: Saturday 6 gives (6 + 1) % 7 = 0, Sunday.
        String tomorrow = saveStrategy(admin, servId, "{\"type\":\"full\",\"cronExpression\":\"" + minute + (weekday + 1) % 7 + "\",\"retention\":1}");
        // Due on every weekday, but with expireDatetime one minute in the past, in epoch
        // milliseconds.
        String expired = saveStrategy(admin, servId, "{\"type\":\"full\",\"cronExpression\":\"" + minute + "*\",\"retention\":1,"
                + "\"expireDatetime\":" + (System.currentTimeMillis() - 60_000L) + "}");
        backupStrategyMonitorTask.doBackup();
        // Neither strategy may start a backup.
        assertEquals(0, backupTasks(admin, servId).size());
        // Disabling both leaves the today strategy as the only enabled one for the runs that
        // follow.
        mvc.perform(put(url + tomorrow + "/disable").session(admin)).andExpect(status().isOk());
        mvc.perform(put(url + expired + "/disable").session(admin)).andExpect(status().isOk());

        // A list of today and three days later; for example, Friday 5 gives "5,1". This checks
        // that a weekday inside a list is matched too.
        String today = saveStrategy(admin, servId, "{\"type\":\"full\",\"cronExpression\":\"" + minute + weekday + "," + (weekday + 3) % 7
                + "\",\"retention\":1}");
        backupStrategyMonitorTask.doBackup();
        // Exactly one task, and it succeeded.
        await(() -> backupTasks(admin, servId).size() == 1 && "backup_success".equals(backupTasks(admin, servId).getJSONObject(0).getString("status")));
        assertEquals("自动备份", files(admin, "serv=" + servId).getJSONObject(0).getString("remark"));

        mvc.perform(put(url + today + "/disable").session(admin)).andExpect(status().isOk());
        // Still the same minute, but the strategy is disabled, so the count stays at one.
        backupStrategyMonitorTask.doBackup();
        assertEquals(1, backupTasks(admin, servId).size());
    }

    // ------------------------------------------------------------------ rules

    @Test
    void strategyCheckRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = service(admin);
        String url = "/v1.0/servs/" + servId + "/backup_strategys";
        // Refused with 400: a cron of four fields, a missing retention, and a tables type without
        // tableNames.
        mvc.perform(json(post(url), admin, "{\"type\":\"full\",\"cronExpression\":\"0 2 * *\",\"retention\":5}")).andExpect(status().isBadRequest());
        mvc.perform(json(post(url), admin, "{\"type\":\"full\",\"cronExpression\":\"0 2 * * *\"}")).andExpect(status().isBadRequest());
        mvc.perform(json(post(url), admin, "{\"type\":\"tables\",\"dbName\":\"db\",\"cronExpression\":\"0 2 * * *\",\"retention\":5}"))
                .andExpect(status().isBadRequest());
        // An unknown type and an unknown service both answer 410.
        mvc.perform(json(post(url), admin, "{\"type\":\"nosuch\",\"cronExpression\":\"0 2 * * *\",\"retention\":5}")).andExpect(status().isGone());
        mvc.perform(json(post("/v1.0/servs/" + unique("none") + "/backup_strategys"), admin, "{\"type\":\"full\",\"cronExpression\":\"0 2 * * *\",\"retention\":5}"))
                .andExpect(status().isGone());

        String id = saveStrategy(admin, servId, "{\"type\":\"full\",\"cronExpression\":\"0 2 * * *\",\"retention\":5}");
        // The six-field form with ? is refused; strategies take the five-field crontab form.
        mvc.perform(json(put(url + "/" + id), admin, "{\"type\":\"full\",\"cronExpression\":\"0 0 2 * * ?\"}")).andExpect(status().isBadRequest());
        mvc.perform(json(put(url + "/" + unique("none")), admin, "{\"type\":\"full\"}")).andExpect(status().isGone());
        // A new strategy is already enabled, so enable answers 409, as does a second disable.
        mvc.perform(put(url + "/" + id + "/enable").session(admin)).andExpect(status().isConflict());
        mvc.perform(put(url + "/" + id + "/disable").session(admin)).andExpect(status().isOk());
        mvc.perform(put(url + "/" + id + "/disable").session(admin)).andExpect(status().isConflict());
        // Removing an unknown id answers 410.
        mvc.perform(delete(url + "/" + unique("none")).session(admin)).andExpect(status().isGone());
    }
}
