/*
 * Validates work-order requests before they are acted on, returning a CheckResult whose status
 * code (400 bad input, 409 conflict, 410 not found, 422 out of range) and message describe the
 * first rule that failed. Save and update run in two stages: checks on the raw parameter map
 * first, then checks that query the DAO fields inherited from BaseCheck, and the second stage runs
 * only if the first passed. Audit, execute, clone and remove check a loaded order or an order id.
 * Audit accepts only an order whose stored status is "unapproved", and execute accepts only one
 * whose status is "approved". Every check returns at its first failure, so callers see one error
 * at a time.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.DefinitionSubServEntity;
import com.jalderia.upm.entity.OrderEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean so it can be injected, and it reads data through the DAO
 * fields it inherits from BaseCheck.
 */
@Service
public class OrderCheck extends BaseCheck {

    /**
     * The map-only stage runs before the database stage so that lookups run only on input that
     * passed the basic checks. If both stages pass, the second stage's passing result is returned.
     */
    public CheckResult checkSave(Map<String, Object> paramMap) {
        CheckResult chkRS = checkSaveNonLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }

        chkRS = checkSaveLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }

        return chkRS;

    }

    /**
     * Same two-stage order as checkSave, but here the field checks do all the work and the
     * database stage currently always passes.
     */
    public CheckResult checkUpdate(Map<String, Object> paramMap) {
        CheckResult chkRS = checkUpdateNonLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }

        chkRS = checkUpdateLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }

        return chkRS;
    }

    /**
     * Only existence is checked: a null order, meaning the caller found nothing to copy, gives
     * 410.
     */
    public CheckResult checkClone(OrderEntity order) {
        CheckResult chkRS = new CheckResult();
        if (order == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "工单"));
            return chkRS;
        }
        return chkRS;
    }

    /**
     * The order of checks matters: first the presence of status, then its value, then the
     * rejection reason, and only then the database lookup. For example, {status:"unapprove", msg:"
     * "} fails with 400 before any query, because isBlank treats a whitespace-only string as
     * blank.
     */
    public CheckResult checkAudit(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        // containsKey tests only whether the key is present, so a key mapped to null passes here
        // and fails the next check, because equals on null returns false.
        if (!paramMap.containsKey("status")) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("工单审批请求参数错误");
            return chkRS;
        }
        String status = (String) paramMap.get("status");
        if (!"approved".equals(status) && !"unapprove".equals(status)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("工单审批请求参数错误");
            return chkRS;
        }

        String msg = (String) paramMap.get("msg");
        if ("unapprove".equals(status) && StringUtils.isBlank(msg)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("审批拒绝时必须注明拒绝理由");
            return chkRS;
        }

        String orderId = (String) paramMap.get("orderId");
        OrderEntity order = orderDao.getBase(orderId);
        if (order == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "工单"));
            return chkRS;
        }
        // The request values are "approved" and "unapprove", but the pending status stored on the
        // order is "unapproved". Any other stored status gives 409, which stops an order from
        // being audited twice.
        if (!"unapproved".equals(order.getStatus())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该工单已审批，不能重复审批");
            return chkRS;
        }
        return chkRS;
    }

    /**
     * The caller loads the order. Any status other than "approved" gives 409, whether the order is
     * still pending, was rejected, or was already run.
     */
    public CheckResult checkExecute(OrderEntity order) {
        CheckResult chkRS = new CheckResult();
        if (order == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "工单"));
            return chkRS;
        }
        if (!"approved".equals(order.getStatus())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该工单未审批通过或已被执行，无法执行");
            return chkRS;
        }
        return chkRS;
    }

    /**
     * Removal is blocked by references in either direction: other orders linked to this one, and
     * services created from it. The association count is checked first, so an order with both
     * kinds of reference gets the association message.
     */
    public CheckResult checkRemove(OrderEntity order) {
        CheckResult chkRS = new CheckResult();
        if (order == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "工单"));
            return chkRS;
        }

        if (orderDao.countBeAssociate(order.getId()) > 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该工单已被其他工单关联，无法删除");
            return chkRS;
        }

        if (servDao.countByOrderId(order.getId()) > 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该工单已关联服务，无法删除");
            return chkRS;
        }

        return chkRS;
    }

    // ----------提供的私有方法-------------
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        return chkRS; // 暂无不符合逻辑的校验，所以默认为校验通过，直接返回
    }

    /**
     * Checks, in order, that the service definition code has at least one sub-service, that the
     * site exists, and that no existing order already uses the service name. For example, a
     * servName that already appears on one order gives a count of 1 and therefore 409.
     */
    private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String dfServCode = (String) paramMap.get("definitionServ");
        List<DefinitionSubServEntity> dfSubServs = definitionSubServDao.listByDefinitionServCode(dfServCode);
        // An empty list stands for an unknown definition code, and it is reported as 400 rather
        // than 410.
        if (dfSubServs.size() == 0) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("服务定义不存在");
            return chkRS;
        }

        String siteId = (String) paramMap.get("site");
        if (siteDao.get(siteId) == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属站点"));
            return chkRS;
        }

        String servName = (String) paramMap.get("servName");
        if (orderDao.countByServName(servName) > 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "服务名称"));
            return chkRS;
        }

        return chkRS;
    }

    /**
     * Required fields are checked in a fixed order and only the first failure is reported. A value
     * counts as blank if it is null, empty or whitespace only.
     */
    private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        String orderId = (String) paramMap.get("orderId");
        if (StringUtils.isBlank(orderId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "工单"));
            return chkRS;
        }

        String servBusinessCode = (String) paramMap.get("servBusinessCode");
        if (StringUtils.isBlank(servBusinessCode)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "业务代码"));
            return chkRS;
        }
        // Length is measured after trimming, so "  abc  " counts as 3. A value of 64 characters
        // passes and one of 65 gives 422.
        if (StringUtils.trim(servBusinessCode).length() > 64) {
            chkRS.setStatus(422);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "业务代码", 64));
            return chkRS;
        }

        String servBusinessName = (String) paramMap.get("servBusinessName");
        if (StringUtils.isBlank(servBusinessName)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "业务名称"));
            return chkRS;
        }
        if (StringUtils.trim(servBusinessName).length() > 64) {
            chkRS.setStatus(422);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "业务名称", 64));
            return chkRS;
        }

        String dfSubServArchId = (String) paramMap.get("definitionSubServArchId");
        if (StringUtils.isBlank(dfSubServArchId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "服务架构"));
            return chkRS;
        }

        String dfSubServUnitScaleId = (String) paramMap.get("definitionSubServUnitScaleId");
        if (StringUtils.isBlank(dfSubServUnitScaleId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "性能规模"));
            return chkRS;
        }

        String subServSoftwareImageId = (String) paramMap.get("subServSoftwareImageId");
        if (StringUtils.isBlank(subServSoftwareImageId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "软件版本"));
            return chkRS;
        }

        String networkBandwidth = (String) paramMap.get("networkBandwidth");
        if (StringUtils.isBlank(networkBandwidth)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "网络带宽"));
            return chkRS;
        }

        String dataDirDeviceType = (String) paramMap.get("dataDirDeviceType");
        if (StringUtils.isBlank(dataDirDeviceType)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "数据目录类型"));
            return chkRS;
        }

        // The map must already hold an Integer here; a String value would make the cast throw
        // ClassCastException.
        Integer dataDirSize = (Integer) paramMap.get("dataDirSize");
        if (dataDirSize == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "数据目录容量"));
            return chkRS;
        } else if (!(dataDirSize >= 1 && dataDirSize <= 5000)) {
            chkRS.setStatus(422);
            chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "数据目录容量", 1, 5000));
            return chkRS;
        }

        Integer maxBackupSpace = (Integer) paramMap.get("maxBackupSpace");
        if (maxBackupSpace == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "最大备份空间"));
            return chkRS;
        } else if (!(maxBackupSpace >= 1 && maxBackupSpace <= 5000)) {
            chkRS.setStatus(422);
            chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "最大备份空间", 1, 5000));
            return chkRS;
        }

        Integer backupFilesRetention = (Integer) paramMap.get("backupFilesRetention");
        if (backupFilesRetention == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "备份文件保留"));
            return chkRS;
        } else if (!(backupFilesRetention >= 0 && backupFilesRetention <= 365)) {
            chkRS.setStatus(422);
            chkRS.setErrorMsg("备份文件保留天数不能超过365天");
            return chkRS;
        }

        return chkRS;
    }

    private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        return chkRS; // 暂无不符合逻辑的校验，所以默认为校验通过，直接返回
    }

}
