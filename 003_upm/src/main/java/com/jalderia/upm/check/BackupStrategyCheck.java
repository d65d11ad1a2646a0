/*
 * Validates request parameters and entity state for backup strategy records before they are
 * created, updated, enabled, disabled or removed. Each method returns a CheckResult carrying the
 * first failed rule as a status and message. Save and update each run a field-format pass and,
 * only if it passes, a data pass. That pass looks up the owning service, the stored strategy and
 * the backup_type dictionary through members inherited from BaseCheck. A type of "tables"
 * additionally demands a database name and a non-empty list of table names. Statuses are 400 for
 * absent or malformed input, 409 for state conflicts and 410 for absent records.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.BackupStrategyEntity;
import com.jalderia.upm.entity.ServEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BackupStrategyCheck extends BaseCheck {
    /**
     * Data checks run only if the format checks pass, so the service lookup never sees a blank
     * servId.
     */
    public CheckResult checkSave(Map<String, Object> paramMap) {
        CheckResult chkRS = checkSaveNonLogic(paramMap);

        if(chkRS.isError()) {
            return chkRS;
        }

        chkRS = checkSaveLogic(paramMap);

        if(chkRS.isError()) {
            return chkRS;
        }

        return chkRS;
    }

    public CheckResult checkUpdate(Map<String, Object> paramMap) {
        CheckResult chkRS = checkUpdateNonLogic(paramMap);

        if(chkRS.isError()) {
            return chkRS;
        }

        chkRS = checkUpdateLogic(paramMap);

        if(chkRS.isError()) {
            return chkRS;
        }

        return chkRS;
    }

    /**
     * Returns 410 for a null strategy and 409 when it is already enabled.
     */
    public CheckResult checkEnable(BackupStrategyEntity backupStrategy) {
        CheckResult chkRS = new CheckResult();
        if(null == backupStrategy) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份策略"));
            return chkRS;
        }

        if(backupStrategy.getEnabled()) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该条记录已经是启用状态");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * Mirrors checkEnable: a strategy that is already disabled gets 409.
     */
    public CheckResult checkDisable(BackupStrategyEntity backupStrategy) {
        CheckResult chkRS = new CheckResult();
        if(null == backupStrategy) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份策略"));
            return chkRS;
        }

        if(! backupStrategy.getEnabled()) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该条记录已经是停用状态");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * Only the enabled flag blocks removal here; a disabled strategy passes without any reference
     * count being queried.
     */
    public CheckResult checkRemove(BackupStrategyEntity backupStrategy) {
        CheckResult chkRS = new CheckResult();

        if(null == backupStrategy) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份策略"));
            return chkRS;
        }

        if(backupStrategy.getEnabled()) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}处于启用状态，无法删除", "备份策略"));
            return chkRS;
        }

        return chkRS;
    }


    /**
     * On save, servId, type, cronExpression and retention are required. dbName and tableNames are
     * required only for the tables type.
     */
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String servId = (String) paramMap.get("servId");
        if(StringUtils.isBlank(servId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","所属服务"));
            return chkRS;
        }

        String type = (String) paramMap.get("type");
        if(StringUtils.isBlank(type)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","备份类型"));
            return chkRS;
        }

        // Only the exact type "tables" triggers these checks; other types ignore dbName and
        // tableNames. A tableNames list of size 0 is rejected the same as an absent one.
        if("tables".equals(type)) {
            String dbName = (String) paramMap.get("dbName");
            if(StringUtils.isBlank(dbName)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","库名"));
                return chkRS;
            }

            List<String> tableNames = (List<String>) paramMap.get("tableNames");
            if(null == tableNames || tableNames.size() == 0) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","表名"));
                return chkRS;
            }
        }


        String cronExpression = (String) paramMap.get("cronExpression");
        if(StringUtils.isBlank(cronExpression)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","备份策略"));
            return chkRS;
        }

        // The schedule must split on single spaces into exactly five parts. "0 2 * * *" gives 5
        // and passes, while "0 0 2 * * ?" gives 6 and fails. A doubled space, as in "0  2 * * *",
        // yields an empty token and also gives 6.
        String[] arr = cronExpression.split(" ");
        if(arr.length != 5) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("备份策略格式错误");
            return chkRS;
        }


        // Only presence is checked, so any Integer passes, including zero or a negative value.
        Integer retention = (Integer) paramMap.get("retention");
        if(null == retention){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","备份文件保留天数"));
            return chkRS;
        }

        return chkRS;
    }

    /**
     * servDao.getBase must return a service for servId, and the type must be a key in the
     * backup_type dictionary cache.
     */
    private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        /* 所属服务是否存在 */
        String servId = (String) paramMap.get("servId");
        ServEntity serv = servDao.getBase(servId);
        if(null == serv) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属服务"));
            return chkRS;
        }

        /* 备份类型是否存在*/
        String type = (String) paramMap.get("type");
        if(null == dictTypeCache.getDictFromCache("backup_type", type)) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份类型"));
            return chkRS;
        }

        return chkRS;
    }


    /**
     * Every field is optional on update. A key that is present must hold a non-blank value, and a
     * schedule must follow the same five-part rule as on save.
     */
    private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        if(paramMap.containsKey("type")) {
            String type = (String) paramMap.get("type");
            if (StringUtils.isBlank(type)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "备份类型"));
                return chkRS;
            }
        }

        if(paramMap.containsKey("cronExpression")) {
            String cronExpression = (String) paramMap.get("cronExpression");
            if (StringUtils.isBlank(cronExpression)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "备份策略"));
                return chkRS;
            }

            String[] arr = cronExpression.split(" ");
            if (arr.length != 5) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg("备份策略格式错误");
                return chkRS;
            }
        }

        if(paramMap.containsKey("retention")) {
            Integer retention = (Integer) paramMap.get("retention");
            if (null == retention) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "备份文件保留天数"));
                return chkRS;
            }
        }

        return chkRS;
    }

    /**
     * Loads the stored strategy first. Unlike the storage update, an enabled strategy is not
     * blocked from editing.
     */
    private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String backupStrategyId = (String) paramMap.get("backupStrategyId");
        BackupStrategyEntity backupStrategy = backupStrategyDao.get(backupStrategyId);
        if(null == backupStrategy) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份策略"));
            return chkRS;
        }

        /* 备份类型是否存在 */
        String type = (String) paramMap.get("type");
        // The type is null when its key is absent, which skips the dictionary check. When the key
        // is present, the format pass has already ensured the value is non-blank.
        if(null != type && null == dictTypeCache.getDictFromCache("backup_type", type)) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份类型"));
            return chkRS;
        }

        // The tables checks apply only when the request itself sets type to "tables" and includes
        // a dbName key. Updating a strategy that is already of that type, without a type key,
        // skips them.
        if("tables".equals(type) && paramMap.containsKey("dbName")) {
            String dbName = (String) paramMap.get("dbName");
            if(StringUtils.isBlank(dbName)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","库名"));
                return chkRS;
            }

            List<String> tableNames = (List<String>) paramMap.get("tableNames");
            if(null == tableNames || tableNames.size() == 0) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","表名"));
                return chkRS;
            }
        }

        return chkRS;
    }
}
