/*
 * Validates requests to create, edit, enable, disable and remove areas, and returns a CheckResult
 * whose status and message describe the first rule broken. Save and update each run two passes. A
 * non-logic pass checks the raw parameter map for presence, blankness and trimmed length. Only if
 * that passes does a logic pass run, querying the DAOs inherited from BaseCheck. Status 400 marks
 * malformed input, 410 a missing or disabled referenced record, and 409 a conflict with current
 * state. When every check passes, a fresh CheckResult with no status or message set is returned.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.BackupStorageEntity;
import com.jalderia.upm.entity.SiteEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 区域检查
 * 
 */
@Service
public class AreaCheck extends BaseCheck
{
    /**
     * 保存检查
     * 
     * @param paramMap 参数
     * @return 检查结果
     */
    public CheckResult checkSave(Map<String, Object> paramMap)
    {
        // The non-logic pass must run first so the logic pass can assume site, name and
        // backupStorage are non-blank before using them; for example, siteId.equals in
        // checkSaveLogic would throw on a null siteId.
        CheckResult chkRS = checkSaveNonLogic(paramMap);
        if(chkRS.isError())
        {
            return chkRS;
        }
        chkRS = checkSaveLogic(paramMap);
        if(chkRS.isError())
        {
            return chkRS;
        }
        // Reaching here means the logic pass result is returned as is, so both the error branch
        // above and this line return the same object.
        return chkRS;
    }
    
    /**
     * 编辑检查
     * 
     * @param paramMap 参数
     * @return 检查结果
     */
    public CheckResult checkUpdate(Map<String, Object> paramMap)
    {
        CheckResult chkRS = checkUpdateNonLogic(paramMap);
        if(chkRS.isError())
        {
            return chkRS;
        }
        // checkUpdateLogic calls equals on areaId-derived and submitted values, so it depends on
        // this pass having rejected a blank areaId and any present-but-blank name or
        // backupStorage.
        chkRS = checkUpdateLogic(paramMap);
        if(chkRS.isError())
        {
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 启用检查
     * 
     * @param area 区域
     * @return 检查结果
     */
    public CheckResult checkEnable(AreaEntity area)
    {
        // The status stays unset when the area exists and is currently disabled, which is the only
        // passing case.
        CheckResult chkRS = new CheckResult();
        // 检查是否存在
        if(area == null)
        {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "区域"));
            return chkRS;
        }
        // 检查是否已经是启用
        if(area.getEnabled())
        {
            // Enabling an already enabled area is a conflict (409), kept distinct from a missing
            // area (410).
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该条记录已经是启用状态");
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 停用检查
     * 
     * @param area 区域
     * @return 检查结果
     */
    public CheckResult checkDisable(AreaEntity area)
    {
        CheckResult chkRS = new CheckResult();
        // 检查是否存在
        if(area == null)
        {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "区域"));
            return chkRS;
        }
        // 检查是否已经是停用
        if(!area.getEnabled())
        {
            // This mirrors checkEnable: disabling an already disabled area is reported as a 409
            // conflict.
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该条记录已经是停用状态");
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 删除检查
     * 
     * @param area 区域
     * @return 检查结果
     */
    public CheckResult checkRemove(AreaEntity area)
    {
        CheckResult chkRS = new CheckResult();
        // 检查是否存在
        if(area == null)
        {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "区域"));
            return chkRS;
        }
        // 检查是否处于启用状态
        if(area.getEnabled())
        {
            // Removal requires the area to be disabled first, then to have no clusters and then no
            // user groups referencing its id. The checks run in that order, so the first failure
            // decides the message.
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}处于启用状态，无法删除", "区域"));
            return chkRS;
        }
        // 检查是否已关联集群
        if(clusterDao.countByAreaId(area.getId()) > 0)
        {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该区域已关联集群，无法删除");
            return chkRS;
        }
        // 检查是否已关联用户组
        if(userGroupDao.countByAreaId(area.getId()) > 0)
        {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该区域已关联用户组，无法删除");
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 保存非逻辑检查
     * 
     * @param paramMap 参数
     * @return 检查结果
     */
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap)
    {
        CheckResult chkRS = new CheckResult();
        // 检查所属站点
        String siteId = (String)paramMap.get("site");
        if(StringUtils.isBlank(siteId))
        {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属站点"));
            return chkRS;
        }
        // 检查区域名称
        String name = (String)paramMap.get("name");
        if(StringUtils.isBlank(name))
        {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "区域名称"));
            return chkRS;
        }
        // Length is measured after trimming, so "  abc  " counts as 3. A 64-character name passes
        // and a 65-character one fails, and the map still holds the untrimmed value.
        if(StringUtils.trim(name).length() > 64)
        {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位",
                "区域名称",
                64));
            return chkRS;
        }
        // 检查描述
        if(paramMap.containsKey("description"))
        {
            String description = (String)paramMap.get("description");
            if(StringUtils.length(StringUtils.trim(description)) > 256)
            {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位",
                    "描述",
                    256));
                return chkRS;
            }
        }
        // 检查备份存储
        String backupStorageId = (String)paramMap.get("backupStorage");
        if(StringUtils.isBlank(backupStorageId))
        {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "备份存储"));
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 保存逻辑检查
     * 
     * @param paramMap 参数
     * @return 检查结果
     */
    private CheckResult checkSaveLogic(Map<String, Object> paramMap)
    {
        CheckResult chkRS = new CheckResult();
        // 检查所属站点
        String siteId = (String)paramMap.get("site");
        SiteEntity site = siteDao.get(siteId);
        if(site == null)
        {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属站点"));
            return chkRS;
        }
        // 检查区域名称
        String name = (String)paramMap.get("name");
        // The duplicate lookup uses the name exactly as submitted, untrimmed, even though the
        // length check above trimmed it.
        if(areaDao.countBySiteIdAndName(siteId, name) > 0)
        {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点下区域名称"));
            return chkRS;
        }
        // 检查备份存储是否存在且是否停用
        String backupStorageId = (String)paramMap.get("backupStorage");
        BackupStorageEntity backupStorage = backupStorageDao.get(backupStorageId);
        // A backup storage belonging to a different site is reported as not existing (410), so an
        // area and its backup storage must share the same site.
        if(backupStorage == null || !siteId.equals(backupStorage.getSite().getId()))
        {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "站点下备份存储"));
            return chkRS;
        }
        // A disabled storage is reported with 410 as well, the same status as a missing one.
        if(!backupStorage.getEnabled())
        {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "备份存储"));
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 编辑非逻辑检查
     * 
     * @param paramMap 参数
     * @return 检查结果
     */
    private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap)
    {
        CheckResult chkRS = new CheckResult();
        // 检查区域编码
        String areaId = (String)paramMap.get("areaId");
        if(StringUtils.isBlank(areaId))
        {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "区域编码"));
            return chkRS;
        }
        // 检查区域名称
        if(paramMap.containsKey("name"))
        {
            String name = (String)paramMap.get("name");
            if(StringUtils.isBlank(name))
            {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "区域名称"));
                return chkRS;
            }
            if(StringUtils.trim(name).length() > 64)
            {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位",
                    "区域名称",
                    64));
                return chkRS;
            }
        }
        // 检查描述
        if(paramMap.containsKey("description"))
        {
            String description = (String)paramMap.get("description");
            if(StringUtils.length(StringUtils.trim(description)) > 256)
            {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位",
                    "描述",
                    256));
                return chkRS;
            }
        }
        // 检查备份存储
        if(paramMap.containsKey("backupStorage"))
        {
            String backupStorageId = (String)paramMap.get("backupStorage");
            if(StringUtils.isBlank(backupStorageId))
            {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "备份存储"));
                return chkRS;
            }
        }
        return chkRS;
    }

    /**
     * 编辑逻辑检查
     * 
     * @param paramMap 参数
     * @return 检查结果
     */
    private CheckResult checkUpdateLogic(Map<String, Object> paramMap)
    {
        CheckResult chkRS = new CheckResult();
        // 检查区域是否存在
        String areaId = (String)paramMap.get("areaId");
        AreaEntity area = areaDao.get(areaId);
        if(area == null)
        {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "区域"));
            return chkRS;
        }
        // Only disabled areas may be edited; an enabled area yields 409 before any field is
        // examined.
        if(area.getEnabled())
        {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已处于启用状态，无法编辑", "区域"));
            return chkRS;
        }
        // 检查区域名称是否重复
        String siteId = area.getSite().getId();
        if(paramMap.containsKey("name"))
        {
            String areaName = (String)paramMap.get("name");
            // Resubmitting the current name skips the duplicate query. Renaming to a name already
            // used by another area in the same site gives 409.
            if(!areaName.equals(area.getName()) && areaDao.countBySiteIdAndName(siteId, areaName) > 0)
            {
                chkRS.setStatus(409);
                chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点下区域名称"));
                return chkRS;
            }
        }
        // 检查备份储存是否存在且是否启用
        if(paramMap.containsKey("backupStorage"))
        {
            String backupStorageId = (String)paramMap.get("backupStorage");
            // Host and storage checks run only when the storage actually changes. Resubmitting the
            // current storage id passes even if that storage has since been disabled.
            if(!backupStorageId.equals(area.getBackupStorage().getId()))
            {
                // 检查该区域是否已关联主机
                if(hostDao.countInputByAreaId(areaId) > 0)
                {
                    chkRS.setStatus(409);
                    chkRS.setErrorMsg("该备份存储已关联主机，不能修改");
                    return chkRS;
                }
                BackupStorageEntity backupStorage = backupStorageDao.get(backupStorageId);
                if(backupStorage == null || !siteId.equals(backupStorage.getSite().getId()))
                {
                    chkRS.setStatus(410);
                    chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "站点下备份存储"));
                    return chkRS;
                }
                if(!backupStorage.getEnabled())
                {
                    chkRS.setStatus(410);
                    chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "备份存储"));
                    return chkRS;
                }
            }
        }
        return chkRS;
    }
}
