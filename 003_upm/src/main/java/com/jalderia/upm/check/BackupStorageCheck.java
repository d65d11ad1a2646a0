/*
 * Validates request parameters and entity state for creating, updating, enabling, disabling and
 * removing backup storage records. Each method returns a CheckResult whose status and message
 * describe the first rule that failed. Save and update each run a field-format pass first and stop
 * on its error. Only then do they run a second pass that queries data through DAOs and a
 * dictionary cache inherited from BaseCheck, so that pass can rely on required fields being
 * non-blank. Statuses are 400 for absent or malformed input, 409 for conflicts with existing state
 * and 410 when a referenced record does not exist. A CheckResult with no status set comes back
 * when every rule passes.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.BackupStorageEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.util.IpV4Utils;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BackupStorageCheck extends BaseCheck {
    /**
     * Both error branches and the final return hand back the latest result, so the outcome is the
     * first format error or else whatever the data pass produced.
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

    /**
     * The data pass runs only if the format pass reported no error, so it never sees a blank
     * backupStorageId.
     */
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
     * Returns 410 for a null record and 409 when it is already enabled.
     */
    public CheckResult checkEnable(BackupStorageEntity backupStorage) {
        CheckResult chkRS = new CheckResult();
        if(null == backupStorage) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份存储"));
            return chkRS;
        }

        if(backupStorage.getEnabled()) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该条记录已经是启用状态");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * Mirrors checkEnable with the flag reversed: a record that is already disabled gets 409.
     */
    public CheckResult checkDisable(BackupStorageEntity backupStorage) {
        CheckResult chkRS = new CheckResult();
        if(null == backupStorage) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份存储"));
            return chkRS;
        }

        if(! backupStorage.getEnabled()) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该条记录已经是停用状态");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * Removal has three conditions, checked in order: the record exists, it is disabled, and no
     * area references it. An enabled storage is rejected with 409 before the area count query ever
     * runs.
     */
    public CheckResult checkRemove(BackupStorageEntity backupStorage) {
        CheckResult chkRS = new CheckResult();

        if(null == backupStorage) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份存储"));
            return chkRS;
        }

        if(backupStorage.getEnabled()) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}处于启用状态，无法删除", "备份存储"));
            return chkRS;
        }

        if(areaDao.countByBackupStorageId(backupStorage.getId()) > 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该备份存储已关联区域，无法删除");
            return chkRS;
        }

        return chkRS;
    }


    /**
     * Checks fields in a fixed order and reports only the first failure. Name, dir, mountDir,
     * mountOpts and description each have a length cap, and ip must also pass IPv4 format
     * validation.
     */
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String siteId = (String) paramMap.get("site");
        if(StringUtils.isBlank(siteId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","所属站点"));
            return chkRS;
        }

        String name = (String) paramMap.get("name");
        if(StringUtils.isBlank(name)){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","备份存储名称"));
            return chkRS;
        }

        int length = 64;
        // Length is measured after trimming, so "  backup-01  " counts as 9 characters. Blank
        // values were already rejected, so trim never yields null here.
        if(StringUtils.trim(name).length() > length){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位","备份存储名称",length));
            return chkRS;
        }

        String type = (String) paramMap.get("type");
        if(StringUtils.isBlank(type)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","备份存储类型"));
            return chkRS;
        }

        String ip = (String) paramMap.get("ip");
        if(StringUtils.isBlank(ip)){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","IP地址"));
            return chkRS;
        }

        if(!IpV4Utils.ipV4Validate(ip)){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误","IP地址"));
            return chkRS;
        }

        String dir = (String) paramMap.get("dir");
        if(StringUtils.isBlank(dir)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","源目录"));
            return chkRS;
        }

        // The same length variable is reassigned for each field; dir and mountDir share the 256
        // limit, and mountOpts allows 1024.
        length = 256;
        if(StringUtils.trim(dir).length() > length){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位","源目录",length));
            return chkRS;
        }


        String mountDir = (String) paramMap.get("mountDir");
        if(StringUtils.isBlank(mountDir)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","挂载目录"));
            return chkRS;
        }

        length = 256;
        if(StringUtils.trim(mountDir).length() > length){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位","挂载目录",length));
            return chkRS;
        }


        String mountOpts = (String) paramMap.get("mountOpts");
        if(StringUtils.isBlank(mountOpts)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","挂载参数"));
            return chkRS;
        }

        length = 1024;
        if(StringUtils.trim(mountOpts).length() > length){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位","挂载参数",length));
            return chkRS;
        }

        // Description is optional. When the key is present, StringUtils.length returns 0 for a
        // null value, so a null description passes and only text longer than 256 characters after
        // trimming fails.
        if(paramMap.containsKey("description")) {
            String description = (String) paramMap.get("description");
            length = 256;
            if (StringUtils.length(StringUtils.trim(description)) > length) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", length));
                return chkRS;
            }
        }

        return chkRS;
    }

    /**
     * Runs only after checkSaveNonLogic passes, so site, name, type, ip, dir and mountDir are all
     * known to be non-blank here.
     */
    private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        /* 所属站点是否存在 */
        String siteId = (String) paramMap.get("site");
        SiteEntity site = siteDao.get(siteId);
        if(null == site) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属站点"));
            return chkRS;
        }

        /* 备份存储名称不能存在于站点下*/
        String name = (String) paramMap.get("name");
        // Names must be unique within one site; the same name under a different siteId is
        // accepted.
        if(backupStorageDao.countBySiteIdAndName(siteId, name) > 0){
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在","站点下备份存储名称"));
            return chkRS;
        }

        /* 备份存储类型是否存在*/
        String type = (String) paramMap.get("type");
        // The type must be a key in the backup_storage_type dictionary cache; a null lookup means
        // the value is not a known type.
        if(null == dictTypeCache.getDictFromCache("backup_storage_type", type)) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份存储类型"));
            return chkRS;
        }

        /* IP地址、源目录和挂载目录不能存在于站点下*/
        String ip = (String) paramMap.get("ip");
        String dir = (String) paramMap.get("dir");
        String mountDir = (String) paramMap.get("mountDir");

        // Uniqueness covers the ip, dir and mountDir combination per site. Reusing the same ip and
        // mountDir with dir /data/a versus /data/b counts as a different record and passes.
        if(backupStorageDao.countBySiteIdAndIpAndDirAndMountDir(siteId, ip, dir, mountDir) > 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点下备份存储IP地址、源目录和挂载目录"));
            return chkRS;
        }

        return chkRS;
    }


    /**
     * Update is partial. Only backupStorageId is required; name and description are checked only
     * when their keys appear, and no other fields are examined.
     */
    private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String backupStorageId = (String) paramMap.get("backupStorageId");
        if(StringUtils.isBlank(backupStorageId)){
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","备份存储编码"));
            return chkRS;
        }

        // A name key that is present must be non-blank and at most 64 characters after trimming.
        // This guarantees checkUpdateLogic can call equals on it.
        if(paramMap.containsKey("name")){
            String name = (String) paramMap.get("name");
            if(StringUtils.isBlank(name)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空","备份存储名称"));
                return chkRS;
            }

            int length = 64;
            if(StringUtils.trim(name).length() > length){
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位","备份存储名称",length));
                return chkRS;
            }
        }

        if(paramMap.containsKey("description")) {
            String description = (String) paramMap.get("description");
            int length = 256;
            if (StringUtils.length(StringUtils.trim(description)) > length) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", length));
                return chkRS;
            }
        }

        return chkRS;
    }

    /**
     * Loads the stored record and refuses edits while it is enabled. It then checks the new name
     * against names in the record's stored site, not a site taken from the request.
     */
    private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String backupStorageId = (String) paramMap.get("backupStorageId");
        BackupStorageEntity backupStorage = backupStorageDao.get(backupStorageId);
        if(null == backupStorage) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "备份存储"));
            return chkRS;
        }

        if(backupStorage.getEnabled()) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已处于启用状态，无法编辑", "备份存储"));
            return chkRS;
        }

        String siteId = backupStorage.getSite().getId();

        /* 备份存储名称是否存在 */
        if(paramMap.containsKey("name")) {
            String backupStorageName = (String) paramMap.get("name");
            // The count query runs only when the name actually changes. Without the equals guard,
            // keeping the current name would count the record itself and be rejected as a
            // duplicate.
            if (
                    !backupStorageName.equals(backupStorage.getName())
                            && backupStorageDao.countBySiteIdAndName(siteId, backupStorageName) > 0
                    ) {
                chkRS.setStatus(409);
                chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点下备份存储名称"));
                return chkRS;
            }
        }
        return chkRS;
    }
}
