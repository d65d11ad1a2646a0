/*
 * Validates parameters for saving, updating and removing dictionary items, each identified by a
 * dictionary type code plus an item code. Save and update run a format pass on the parameter map
 * and then, only when that passes, a lookup pass through dictTypeDao and dictDao. The type must
 * exist in both cases. On save the item code and the item name must not already be used within
 * that type; on update the item must exist and a changed name must not collide with another item.
 * Remove rejects only a null item, and 400, 409 and 410 mark bad input, a duplicate and a missing
 * record.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.DictEntity;
import com.jalderia.upm.entity.DictTypeEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Uses dictTypeDao and dictDao inherited from BaseCheck.
 */
@Service
public class DictCheck extends BaseCheck {

    /**
     * 保存字典类型项校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    public CheckResult checkSave(Map<String, Object> paramMap) {
        CheckResult chkRS;
        // 非逻辑校验
        chkRS = checkSaveNonLogic(paramMap);
        // The lookup pass hands dictTypeCode, code and name straight to the DAOs, relying on this
        // return to stop blank values first.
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
     * 修改字典类型项校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    public CheckResult checkUpdate(Map<String, Object> paramMap) {
        CheckResult chkRS;
        // 非逻辑校验
        chkRS = checkUpdateNonLogic(paramMap);
        // Same order as save; on update, code names the existing item while name and sequence are
        // optional.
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
     * 删除字典类型项校验
     *
     * @param dict 字典类型项对象
     *
     * @return 校验处理结果
     */
    public CheckResult checkRemove(DictEntity dict) {
        // Only a null item is rejected; the caller passes in whatever its own lookup found.
        CheckResult chkRS = new CheckResult();
        // 字典类型项
        if (dict == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "字典类型项"));
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 保存字典类型项非逻辑型校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        // dictTypeCode
        String dictTypeCode = (String) paramMap.get("dictTypeCode");
        if (StringUtils.isBlank(dictTypeCode)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "字典类型编码"));
            return chkRS;
        }
        // Limits apply to the trimmed value: type and item codes allow 32 characters, the name
        // 255, so " abc " counts as 3.
        if (StringUtils.trim(dictTypeCode).length() > 32) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "字典类型编码", 32));
            return chkRS;
        }
        // code
        String code = (String) paramMap.get("code");
        if (StringUtils.isBlank(code)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "字典类型项编码"));
            return chkRS;
        }
        if (StringUtils.trim(code).length() > 32) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "字典类型项编码", 32));
            return chkRS;
        }
        // name
        String name = (String) paramMap.get("name");
        if (StringUtils.isBlank(name)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "字典类型项名称"));
            return chkRS;
        }
        if (StringUtils.trim(name).length() > 255) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "字典类型项名称", 255));
            return chkRS;
        }
        // sequence
        Integer sequence = (Integer) paramMap.get("sequence");
        // A missing key gives null and 400; a value under this key that is not an Integer throws
        // ClassCastException instead.
        if (sequence == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "顺序"));
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 保存字典类型项逻辑型校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        // 校验字典类型编码是否存在
        String dictTypeCode = (String) paramMap.get("dictTypeCode");
        DictTypeEntity dictType = dictTypeDao.get(dictTypeCode);
        // A missing type returns 410 before any item query runs.
        if (dictType == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "字典类型编码"));
            return chkRS;
        }

        // 校验字典类型项编码是否已经存在
        String dictCode = (String) paramMap.get("code");
        // Uniqueness is scoped to the type: the same item code may exist under another
        // dictTypeCode.
        DictEntity dict = dictDao.getByDictTypeCodeAndDictCode(dictTypeCode, dictCode);
        if (dict != null) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "字典类型项编码"));
            return chkRS;
        }

        // 校验字典类型项名称是否已经存在
        String dictName = (String) paramMap.get("name");
        // Names are unique within a type as well, checked apart from codes so the message says
        // which field collided.
        dict = dictDao.getByDictTypeCodeAndDictName(dictTypeCode, dictName);
        if (dict != null) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "字典类型项名称"));
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 修改字典类型项非逻辑型校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        // dictTypeCode
        String dictTypeCode = (String) paramMap.get("dictTypeCode");
        if (StringUtils.isBlank(dictTypeCode)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "字典类型编码"));
            return chkRS;
        }
        // code
        String code = (String) paramMap.get("code");
        // On update, code is only checked for blankness; the logic pass confirms it matches an
        // existing item.
        if (StringUtils.isBlank(code)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "字典类型项编码"));
            return chkRS;
        }
        // name
        if (paramMap.containsKey("name")) {
            String name = (String) paramMap.get("name");
            if (StringUtils.isBlank(name)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "字典类型项名称"));
                return chkRS;
            }
            if (StringUtils.trim(name).length() > 255) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "字典类型项名称", 255));
                return chkRS;
            }
        }
        // sequence
        if (paramMap.containsKey("sequence")) {
            Integer sequence = (Integer) paramMap.get("sequence");
            if (sequence == null) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "顺序"));
                return chkRS;
            }
        }

        return chkRS;
    }

    /**
     * 修改字典类型项逻辑型校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        // 校验字典类型编码是否存在
        String dictTypeCode = (String) paramMap.get("dictTypeCode");
        DictTypeEntity dictType = dictTypeDao.get(dictTypeCode);
        if (dictType == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "字典类型编码"));
            return chkRS;
        }

        // 校验字典类型项是否存在
        String dictCode = (String) paramMap.get("code");
        DictEntity dict = dictDao.getByDictTypeCodeAndDictCode(dictTypeCode, dictCode);
        // Unlike save, the item must already exist here, since code identifies the record being
        // changed.
        if (dict == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "字典类型项"));
            return chkRS;
        }

        // 校验字典类型项名称是否已经存在
        String dictName = (String) paramMap.get("name");
        // The name query runs only when the name differs from the stored one, so resubmitting an
        // item's current name does not collide with itself. For example, renaming X to Y gives 409
        // only if another item of the same type is already named Y.
        if (!dict.getName().equals(dictName)) {
            // dict is reused for the query result; a non-null result is another item already
            // holding the new name.
            dict = dictDao.getByDictTypeCodeAndDictName(dictTypeCode, dictName);
            if (dict != null) {
                chkRS.setStatus(409);
                chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "字典类型项名称"));
                return chkRS;
            }
        }

        return chkRS;
    }

}
