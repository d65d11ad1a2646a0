/*
 * Validates request parameters for creating, updating and removing a database that belongs to a
 * service, and returns a CheckResult holding a status code and message. Save and update first run
 * a format pass over the parameter map and, only if that passes, a lookup pass. The lookup pass
 * confirms the character set is in the cached character_set dictionary, the service exists through
 * servDao, and one of its sub-services is of type rds. Remove takes an already loaded service and
 * repeats only the existence and rds checks. Every pass stops at the first failure, so a caller
 * sees one message.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Uses dictTypeCache and servDao inherited from BaseCheck and declares no fields of its own.
 */
@Service
public class DatabaseCheck extends BaseCheck {

    /**
     * 保存数据库校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    public CheckResult checkSave(Map<String, Object> paramMap) {
        CheckResult chkRS;
        // 非逻辑校验
        chkRS = checkSaveNonLogic(paramMap);
        // The logic pass reads servId and characterSet again without checking for blanks, so it
        // relies on this early return for any error from the format pass.
        if (chkRS.isError()) {
            return chkRS;
        }
        // 逻辑校验
        chkRS = checkSaveLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 修改数据库校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    public CheckResult checkUpdate(Map<String, Object> paramMap) {
        // Same two-step order as save; here the format pass treats name and characterSet as
        // optional keys.
        CheckResult chkRS;
        // 非逻辑校验
        chkRS = checkUpdateNonLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }
        // 逻辑校验
        chkRS = checkUpdateLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 删除数据库校验
     *
     * @param serv 服务实体对象
     *
     * @return 校验处理结果
     */
    public CheckResult checkRemove(ServEntity serv) {
        // Begins as the default result, which is returned unchanged when the service exists and
        // has an rds sub-service.
        CheckResult chkRS = new CheckResult();
        // 服务
        if (serv == null) {
            // Across these checks, 410 marks a referenced record that was not found and 400 marks
            // bad input.
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "服务"));
            return chkRS;
        }
        // 类型是否含有数据库
        List<SubServEntity> subServs = serv.getSubServs();
        // canSave turns true at the first sub-service whose definition type is rds, and the loop
        // then stops. An empty sub-service list leaves it false and gives 400; a list with another
        // type followed by rds passes on the second element.
        boolean canSave = false;
        for (SubServEntity subServ : subServs) {
            // With the literal on the left of equals, a null type just fails to match.
            if ("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())) {
                canSave = true;
                break;
            }
        }
        if (!canSave) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("该类型服务无数据库");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 保存数据库非逻辑型校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        // servId
        String servId = (String) paramMap.get("servId");
        if (StringUtils.isBlank(servId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "服务编码"));
            return chkRS;
        }
        // name
        String name = (String) paramMap.get("name");
        if (StringUtils.isBlank(name)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "数据库名"));
            return chkRS;
        }
        // Length is measured after trimming, so "  mydb  " counts as 4; 32 characters pass and 33
        // give 400.
        if (StringUtils.trim(name).length() > 32) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "数据库名", 32));
            return chkRS;
        }
        // characterSet
        String characterSet = (String) paramMap.get("characterSet");
        // Only presence is checked here; whether the value is a known character set is left to the
        // logic pass.
        if (StringUtils.isBlank(characterSet)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "字符集"));
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 保存数据库逻辑型校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        // 校验字符集是否存在
        String characterSet = (String) paramMap.get("characterSet");
        // A null from the cache means the value is not an entry of the character_set dictionary
        // type.
        if (dictTypeCache.getDictFromCache("character_set", characterSet) == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "字符集"));
            return chkRS;
        }
        // 服务
        String servId = (String) paramMap.get("servId");
        // The sub-services of the loaded service are what the rds scan below walks.
        ServEntity serv = servDao.getBase(servId);
        if (serv == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "服务"));
            return chkRS;
        }
        // 类型是否含有数据库
        List<SubServEntity> subServs = serv.getSubServs();
        // Same rds scan as in checkRemove and checkUpdateLogic; keep all three in step if the
        // accepted type changes.
        boolean canSave = false;
        for (SubServEntity subServ : subServs) {
            if ("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())) {
                canSave = true;
                break;
            }
        }
        if (!canSave) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("该类型服务无数据库");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 修改数据库非逻辑型校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        // servId
        String servId = (String) paramMap.get("servId");
        if (StringUtils.isBlank(servId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "服务编码"));
            return chkRS;
        }
        // name
        if (paramMap.containsKey("name")) {
            String name = (String) paramMap.get("name");
            if (StringUtils.isBlank(name)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "数据库名"));
                return chkRS;
            }
        }
        // characterSet
        if (paramMap.containsKey("characterSet")) {
            String characterSet = (String) paramMap.get("characterSet");
            if (StringUtils.isBlank(characterSet)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "字符集"));
                return chkRS;
            }
        }
        return chkRS;
    }

    /**
     * 修改数据库逻辑型校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        // 校验字符集是否存在
        String characterSet = (String) paramMap.get("characterSet");
        // Same character_set dictionary lookup as on save, giving 410 when the value is not found.
        if (dictTypeCache.getDictFromCache("character_set", characterSet) == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "字符集"));
            return chkRS;
        }
        // 服务
        String servId = (String) paramMap.get("servId");
        // The service must exist before its sub-services can be scanned for rds.
        ServEntity serv = servDao.getBase(servId);
        if (serv == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "服务"));
            return chkRS;
        }
        // 类型是否含有数据库
        List<SubServEntity> subServs = serv.getSubServs();
        boolean canSave = false;
        for (SubServEntity subServ : subServs) {
            if ("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())) {
                canSave = true;
                break;
            }
        }
        if (!canSave) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("该类型服务无数据库");
            return chkRS;
        }
        return chkRS;
    }

}
