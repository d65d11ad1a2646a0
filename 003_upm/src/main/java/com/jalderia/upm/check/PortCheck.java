/*
 * Validates requests to create a port range for a site and to enable, disable or remove existing
 * ports, reporting a status code and message through CheckResult. Save runs two stages: first the
 * shape of the range in the parameter map, then the site's existence and a count of ports already
 * stored for that site and range. Enable, disable and remove take an already loaded list of ports.
 * An empty list gives 410. Disable rejects any used port, remove rejects any enabled or used port,
 * and in both cases the message names the first offending port.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.PortEntity;
import com.jalderia.upm.entity.SiteEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PortCheck extends BaseCheck {

    /**
     * The database stage runs only after the parameter stage has confirmed that site, startPort
     * and endPort are present and within range.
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
     * The only rule is that the list is not empty; the flags of individual ports are not
     * inspected.
     */
    public CheckResult checkEnable(List<PortEntity> ports) {
        CheckResult chkRS = new CheckResult();
        if (ports.size() == 0) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg("端口不存在");
        }

        return chkRS;
    }

    /**
     * The loop stops at the first used port, so only that port is named. For example, with 10001
     * unused and 10002 and 10003 used, the message cites 10002. For an empty list the loop body
     * never runs and the 410 stays.
     */
    public CheckResult checkDisable(List<PortEntity> ports) {
        CheckResult chkRS = new CheckResult();
        if (ports.size() == 0) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg("端口不存在");
        }

        for (PortEntity port : ports) {
            if (port.isUsed()) {
                chkRS.setStatus(409);
                chkRS.setErrorMsg("端口：" + port.getPortValue() + "已被使用，无法停用");
                break;
            }
        }

        return chkRS;
    }

    /**
     * For each port, the enabled flag is checked before the used flag, so a port that is both
     * enabled and used reports the enabled message. A port must therefore be disabled and unused
     * before it can be removed.
     */
    public CheckResult checkRemove(List<PortEntity> ports) {
        CheckResult chkRS = new CheckResult();
        if (ports.size() == 0) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg("端口不存在");
        }

        for (PortEntity port : ports) {
            if (port.getEnabled()) {
                chkRS.setStatus(409);
                chkRS.setErrorMsg("端口：" + port.getPortValue() + "是启用状态，无法删除");
                break;
            }
            if (port.isUsed()) {
                chkRS.setStatus(409);
                chkRS.setErrorMsg("端口：" + port.getPortValue() + "已被使用，无法删除");
                break;
            }
        }

        return chkRS;
    }

    // ----------提供的私有方法-------------
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
        // The site id must not be blank, and both ports must lie in 10000..65535 inclusive with
        // start no greater than end. Equal values form a one-port range, while start 20000 with
        // end 19999 gives 400.
        CheckResult chkRS = new CheckResult();

        String siteId = (String) paramMap.get("site");
        if (StringUtils.isBlank(siteId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属站点"));
            return chkRS;
        }

        Integer startPort = (Integer) paramMap.get("startPort");
        if (startPort == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "起始端口"));
            return chkRS;
        } else if (!(startPort >= 10000 && startPort <= 65535)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "起始端口", 10000, 65535));
            return chkRS;
        }

        Integer endPort = (Integer) paramMap.get("endPort");
        if (endPort == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "结束端口"));
            return chkRS;
        } else if (!(endPort >= 10000 && endPort <= 65535)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "结束端口", 10000, 65535));
            return chkRS;
        }

        // Both values have passed the null and range checks by this point, so the comparison
        // unboxes without error.
        if (endPort < startPort) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("起始端口不能大于结束端口");
            return chkRS;
        }

        return chkRS;
    }

    private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        // Site and ports are read from the map again, which relies on the earlier stage having
        // already validated them.
        String siteId = (String) paramMap.get("site");
        SiteEntity site = siteDao.get(siteId);
        if (site == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属站点"));
            return chkRS;
        }

        Integer startPort = (Integer) paramMap.get("startPort");
        Integer endPort = (Integer) paramMap.get("endPort");
        // Any nonzero count that portDao.countPort returns for this site and range rejects the
        // whole request with 409.
        int portCount = portDao.countPort(siteId, startPort, endPort);
        if (portCount > 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点下端口范围"));
            return chkRS;
        }

        return chkRS;
    }

}
