/*
 * Validates host operations before they run and reports the first failed rule as a CheckResult
 * carrying an HTTP-like status and a Chinese message; when every rule passes, the result is
 * returned with no status set. Single add and edit each run a format pass over the request map and
 * then a database pass that looks up cluster, host and SAN rows through DAOs inherited from
 * BaseCheck, and the second pass relies on the first having rejected blank required keys. The
 * stock-in, stock-out, enable, disable and removal checks take a loaded HostEntity and combine its
 * status string with the end time of the host's latest task, and stock-out also asks a remote
 * service for containers still on the host. Bulk upload validates every data row of a one-sheet
 * Excel map against in-memory lists of all hosts, clusters and SAN devices. Status 400 marks
 * malformed input, 410 a missing host, cluster or SAN or a disabled cluster, and 409 a state
 * conflict or a name or IP already used in an area.
 */
package com.jalderia.upm.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.SanEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.service.HostService;
import com.jalderia.upm.util.IpV4Utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 主机校验
 */
@Service
public class HostCheck extends BaseCheck {

    /**
     * Used only by checkOutput, to fetch the host's live state, including its containers, from the
     * site's management service.
     */
    @Resource
    private HostService hostService;

    /**
     * 校验主机单个添加信息
     * <p></p>
     * <ul>
     * <li>校验所有非逻辑性问题</li>
     * <li>校验所有逻辑性问题</li>
     * </ul>
     *
     * @param paramMap 主机及关联对象信息Map
     */
    public CheckResult checkSave(Map<String, Object> paramMap) {
        // The format pass runs first so the database pass can assume cluster, name and sshIp are
        // present; when it fails, no lookup query runs at all.
        CheckResult chkRS = checkSaveNonLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }

        // Reached only after the format pass succeeded; this result replaces the first one, so the
        // caller sees the database pass's outcome.
        chkRS = checkSaveLogic(paramMap);
        if (chkRS.isError()) {
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 校验主机单个修改信息
     * <p></p>
     * <ul>
     * <li>校验所有非逻辑性问题</li>
     * <li>校验所有逻辑性问题</li>
     * </ul>
     *
     * @param paramMap 主机及关联对象信息Map
     */
    public CheckResult checkUpdate(Map<String, Object> paramMap) {
        // Same two-pass order as checkSave: checkUpdateNonLogic guarantees a non-blank hostId
        // before checkUpdateLogic loads the host by it.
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
     * 校验主机最大可配置容器数
     *
     * @param paramMap 主机信息Map
     */
    public CheckResult checkUpdateMaxContainer(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        // This check stands alone for changing only the container limit and description; it does
        // not go through checkUpdateNonLogic, so it repeats the hostId, range and description
        // rules itself.
        String hostId = (String) paramMap.get("hostId");
        if (StringUtils.isBlank(hostId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "主机编码"));
            return chkRS;
        }

        // The database lookup happens inside this same pass, but only after hostId is known to be
        // non-blank.
        HostEntity host = hostDao.get(hostId);
        if (host == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "主机"));
            return chkRS;
        }

        // The limit may only be changed while the host is in 'disable' status; any other status,
        // such as 'enable' or 'input_no', yields 409.
        if (!"disable".equals(host.getStatus())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机不是'停用'状态，无法启用");
            return chkRS;
        }

        // The cast needs an Integer in the map; a Long or a String under this key throws
        // ClassCastException instead of producing a result.
        Integer maxContainer = (Integer) paramMap.get("maxContainer");
        if (maxContainer == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "容器上限"));
            return chkRS;
        }

        // The range is inclusive 1..100: 0 and 101 are rejected, 1 and 100 pass.
        if (maxContainer < 1 || maxContainer > 100) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat
                    .format("{0}介于{1}~{2}之间", "容器上限", 1, 100));
            return chkRS;
        }

        // Checked only when the key is present. StringUtils.length of a trimmed null is 0, so a
        // null description passes, and surrounding whitespace is not counted, so 256 characters
        // padded with spaces still passes.
        if (paramMap.containsKey("description")) {
            String description = (String) paramMap.get("description");
            if (StringUtils.length(StringUtils.trim(description)) > 256) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(
                        MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
                return chkRS;
            }
        }

        return chkRS;
    }

    /**
     * 校验主机入库
     *
     * @param host 主机实体
     */
    public CheckResult checkInput(HostEntity host) {
        // Stock-in is allowed only for a host in 'input_no' status with no unfinished task.
        CheckResult chkRS = new CheckResult();

        if (host == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "主机"));
            return chkRS;
        }

        if (!"input_no".equals(host.getStatus())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机不是'未入库'状态，无法入库");
            return chkRS;
        }

        // A latest task with no end time counts as still running; a host that never had a task
        // (null) passes.
        TaskEntity task = taskDao.getLatestTaskByObjId(host.getId());
        if (task != null && task.getEndDateTime() == null) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机任务尚未结束，无法入库");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 校验主机出库
     *
     * @param host 主机实体
     */
    public CheckResult checkOutput(HostEntity host) throws APIException {
        CheckResult chkRS = new CheckResult();

        if (host == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "主机"));
            return chkRS;
        }

        // Only 'enable' is rejected here, so other statuses continue. Checking this before the
        // remote call means the management service is never queried for an enabled host.
        if ("enable".equals(host.getStatus())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("启用状态，无法出库");
            return chkRS;
        }

        // Walks host, cluster, area and site to pick which site's management service to ask, and
        // passes the host's relateId to identify it there. An APIException from the remote call
        // propagates to the caller instead of becoming a CheckResult.
        String siteId = host.getCluster().getArea().getSite().getId();
        JSONObject hostJsonObj = hostService.getHostInfoFromMGM(siteId, host.getRelateId());

        JSONArray containerJsonArr = hostJsonObj.getJSONArray("containers");
        // A missing containers array counts as empty; one or more containers means resources are
        // still allocated, which blocks stock-out with 409.
        if (containerJsonArr != null && containerJsonArr.size() != 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机资源未释放，无法出库");
            return chkRS;
        }

        // The task check comes after the remote query, so a host with both remaining containers
        // and an unfinished task reports the container message.
        TaskEntity task = taskDao.getLatestTaskByObjId(host.getId());
        if (task != null && task.getEndDateTime() == null) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机任务尚未结束，无法出库");
            return chkRS;
        }
        return chkRS;
    }

    /**
     * 校验主机启用
     *
     * @param host 主机实体
     */
    public CheckResult checkEnable(HostEntity host) {
        CheckResult chkRS = new CheckResult();

        if (host == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "主机"));
            return chkRS;
        }

        // Enable and disable are mirror transitions: enable requires exactly 'disable', and
        // checkDisable requires exactly 'enable'.
        if (!"disable".equals(host.getStatus())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机不是'停用'状态，无法启用");
            return chkRS;
        }

        // Same running-task rule as checkInput: an unfinished latest task blocks the status change
        // even when the status itself allows it.
        TaskEntity task = taskDao.getLatestTaskByObjId(host.getId());
        if (task != null && task.getEndDateTime() == null) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机任务尚未结束，无法启用");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 校验主机停用
     *
     * @param host 主机实体
     */
    public CheckResult checkDisable(HostEntity host) {
        CheckResult chkRS = new CheckResult();

        if (host == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "主机"));
            return chkRS;
        }

        // Any status other than 'enable', including 'input_no', is refused with 409.
        if (!"enable".equals(host.getStatus())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机不是'启用'状态，无法停用");
            return chkRS;
        }

        TaskEntity task = taskDao.getLatestTaskByObjId(host.getId());
        if (task != null && task.getEndDateTime() == null) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机任务尚未结束，无法停用");
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 校验主机删除
     *
     * @param host 主机实体
     */
    public CheckResult checkRemove(HostEntity host) {
        // Removal looks only at status and relateId; unlike the other lifecycle checks, it does
        // not consult the latest task.
        CheckResult chkRS = new CheckResult();

        if (host == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "主机"));
            return chkRS;
        }

        // The only passing case is a host in 'input_no' status whose relateId is blank. Every
        // other combination, such as 'input_no' with a relateId still set, falls through to 409.
        if ("input_no".equals(host.getStatus()) && !StringUtils.isNotBlank(host.getRelateId())) {
            return chkRS;
        }

        chkRS.setStatus(409);
        chkRS.setErrorMsg("该主机未出库，无法注销");
        return chkRS;
    }

    /**
     * 校验批量添加主机（上传EXCEL文件）
     * <p></p>
     * <ul>
     * <li>校验所有非逻辑性问题</li>
     * <li>校验所有逻辑性问题</li>
     * </ul>
     *
     * @param excelData Excel表单数据Map
     * @param hosts 全部主机实体List
     * @param clusters 全部集群实体List
     * @param sans 全部SAN设备实体List
     */
    public CheckResult checkUpload(Map<String, Object> excelData, List<HostEntity> hosts, List<ClusterEntity> clusters,
            List<SanEntity> sans) {
        CheckResult chkRS = new CheckResult();

        // The parsed workbook maps sheet name to rows. Exactly one sheet is accepted, so zero or
        // several sheets fail before any row is read.
        if (excelData.size() != 1) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("Excel格式错误：表单数量必须为1");
            return chkRS;
        }

        // This body runs at most once, because of the size check above and the break after the row
        // loop.
        for (Entry<String, Object> entry : excelData.entrySet()) {
            @SuppressWarnings("unchecked")
            List<Object> rows = (List<Object>) entry.getValue();
            // Row 0 is the header, so fewer than two rows means there are no data rows.
            if (rows.size() < 2) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg("Excel格式错误：表单无数据");
                return chkRS;
            }

            // Starts at 1 to skip the header. Messages print i + 1 as the spreadsheet's 1-based
            // row number, so the first data row (i = 1) is reported as row 2. Each data row must
            // hold at least 14 cells (indexes 0..13), and non-null cells must be Strings, or get
            // or the cast throws.
            for (int i = 1; i < rows.size(); i++) {
                @SuppressWarnings("unchecked")
                List<Object> cells = (List<Object>) rows.get(i);

                // Column order: 0 area name, 1 cluster name, 2 host name, 3 IP, 4 login account, 5
                // password, 6 port, 7 container limit, 8 room, 9 seat, 10 HDD device, 11 SSD
                // device, 12 SAN name, 13 description. Checking stops at the first failing cell.
                if (StringUtils.isBlank((String) cells.get(0))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行所属区域不能为空");
                    return chkRS;
                }

                if (StringUtils.isBlank((String) cells.get(1))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行所属集群不能为空");
                    return chkRS;
                }

                if (StringUtils.isBlank((String) cells.get(2))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行主机名不能为空");
                    return chkRS;
                }

                // Lengths here are measured on the raw cell text, unlike the single-host checks,
                // which trim before measuring.
                if (((String) cells.get(2)).length() > 64) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行主机名长度不能大于" + 64);
                    return chkRS;
                }

                if (StringUtils.isBlank((String) cells.get(3))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行主机IP不能为空");
                    return chkRS;
                }

                if (!IpV4Utils.ipV4Validate((String) cells.get(3))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误", "主机IP"));
                    return chkRS;
                }

                if (StringUtils.isBlank((String) cells.get(4))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行登录账号不能为空");
                    return chkRS;
                }

                if (((String) cells.get(4)).length() > 64) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行登录账号长度不能大于" + 64);
                    return chkRS;
                }

                if (StringUtils.isBlank((String) cells.get(5))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行登录密码不能为空");
                    return chkRS;
                }

                if (((String) cells.get(5)).length() > 32) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行登录密码长度不能大于" + 32);
                    return chkRS;
                }

                // The port is only checked for blankness; its text is not parsed or range-checked.
                if (StringUtils.isBlank((String) cells.get(6))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行端口不能为空");
                    return chkRS;
                }

                if (StringUtils.isBlank((String) cells.get(7))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行容器限不能为空");
                    return chkRS;
                }

                // The limit is parsed from text and must lie in 1..100 inclusive. A non-numeric
                // cell such as "ten" makes Integer.parseInt throw NumberFormatException, and this
                // method does not catch it.
                if (Integer.parseInt((String) cells.get(7)) < 1 || Integer
                        .parseInt((String) cells.get(7)) > 100) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行容器上限介于0-100之间");
                    return chkRS;
                }

                if (StringUtils.isBlank((String) cells.get(8))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行机房名称不能为空");
                    return chkRS;
                }

                if (((String) cells.get(8)).length() > 64) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行机房名称长度不能大于" + 64);
                    return chkRS;
                }

                if (StringUtils.isBlank((String) cells.get(9))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行机位不能为空");
                    return chkRS;
                }

                if (((String) cells.get(9)).length() > 64) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行机位名称长度不能大于" + 64);
                    return chkRS;
                }

                // At least one of HDD device, SSD device or SAN name must be filled. The first two
                // are then length-checked only when present, and the SAN name is resolved further
                // down.
                if (StringUtils.isBlank((String) cells.get(10)) && StringUtils.isBlank((String) cells.get(11))
                        && StringUtils.isBlank((String) cells.get(12))) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行HDD设备、SSD设备和SAN存储不能全部为空");
                    return chkRS;
                }

                if (StringUtils.isNotBlank((String) cells.get(10)) && ((String) cells.get(10)).length() > 64) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行HDD设备长度不能大于" + 64);
                    return chkRS;
                }

                if (StringUtils.isNotBlank((String) cells.get(11)) && ((String) cells.get(11)).length() > 64) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行SSD设备长度不能大于" + 64);
                    return chkRS;
                }

                // A cluster matches only when both its name and its area's name equal the row's
                // values, so the same cluster name in two areas is told apart by column 0.
                boolean clusterExist = false;
                for (ClusterEntity cluster : clusters) {
                    if (cluster.getName().equals((String) cells.get(1))
                            && cluster.getArea().getName().equals((String) cells.get(0))) {
                        clusterExist = true;
                        break;
                    }
                }

                if (!clusterExist) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行所属集群不存在");
                    return chkRS;
                }

                // Compares this row only with later rows, so each pair is examined once. If rows 3
                // and 7 share a host name, the pass at i = 2 finds j = 6 and reports rows 3 and 7.
                // For each pair, the name is checked before the IP.
                for (int j = i + 1; j < rows.size(); j++) {
                    if (((String) cells.get(2)).equals(((List<?>) rows.get(j)).get(2))) {
                        chkRS.setStatus(400);
                        chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行和第" + (j + 1) + "主机名重复");
                        return chkRS;
                    }

                    if (((String) cells.get(3)).equals(((List<?>) rows.get(j)).get(3))) {
                        chkRS.setStatus(400);
                        chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行和第" + (j + 1) + "主机IP重复");
                        return chkRS;
                    }
                }

                // Existing hosts are matched on name and IP across the whole list, whatever their
                // area. This is stricter than checkSaveLogic, which counts only within the target
                // area.
                for (HostEntity host : hosts) {
                    if (host.getName().equals((String) cells.get(2))) {
                        chkRS.setStatus(400);
                        chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行主机名已存在");
                        return chkRS;
                    }
                    if (host.getSshIp().equals((String) cells.get(3))) {
                        chkRS.setStatus(400);
                        chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行主机IP已存在");
                        return chkRS;
                    }
                }
                // SAN devices are matched by name here, whereas the single-host paths take a SAN
                // id and look it up by id.
                if (StringUtils.isNotBlank((String) cells.get(12))) {
                    boolean sanExist = false;
                    for (SanEntity san : sans) {
                        if (san.getName().equals((String) cells.get(12))) {
                            sanExist = true;
                            break;
                        }
                    }
                    if (!sanExist) {
                        chkRS.setStatus(400);
                        chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行SAN设备不存在");
                        return chkRS;
                    }
                }
                // The description is optional; only a filled one longer than 256 characters fails.
                if (StringUtils.isNotBlank((String) cells.get(13)) && ((String) cells.get(13)).length() > 256) {
                    chkRS.setStatus(400);
                    chkRS.setErrorMsg("Excel格式错误：第" + (i + 1) + "行描述长度不能大于" + 256);
                    return chkRS;
                }
            }
            break;
        }

        // Reached only when every data row passed every check.
        return chkRS;
    }

    /**
     * 校验主机单个添加信息（非逻辑性）
     *
     * @param paramMap 主机信息Map
     */
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
        // Each field is checked in a fixed order and the method returns at the first failure, so a
        // request with several faults reports only the earliest.
        CheckResult chkRS = new CheckResult();

        // clusterId-所属集群_not null
        String clusterId = (String) paramMap.get("cluster");
        if (StringUtils.isBlank(clusterId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属集群"));
            return chkRS;
        }

        // name-主机名称_not null
        String name = (String) paramMap.get("name");
        if (StringUtils.isBlank(name)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "主机名称"));
            return chkRS;
        }
        // The length limit applies after trimming, so "  host01  " counts as 6 characters.
        if (StringUtils.trim(name).length() > 64) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat
                    .format("{0} 最大长度不能超过 {1} 位", "主机名称", 64));
            return chkRS;
        }

        // sshIp-主机IP_not null
        String sshIp = (String) paramMap.get("sshIp");
        if (StringUtils.isBlank(sshIp)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "主机IP"));
            return chkRS;
        }
        // The format decision is left to IpV4Utils.ipV4Validate, which receives the value
        // untrimmed.
        if (!IpV4Utils.ipV4Validate(sshIp)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误", "主机IP"));
            return chkRS;
        }

        // sshUser-SSH用户名_not null
        String sshUser = (String) paramMap.get("sshUser");
        if (StringUtils.isBlank(sshUser)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "SSH用户名"));
            return chkRS;
        }
        if (StringUtils.trim(sshUser).length() > 64) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat
                    .format("{0} 最大长度不能超过 {1} 位", "SSH用户名", 64));
            return chkRS;
        }

        // sshPassword-SSH密码_not null
        String sshPassword = (String) paramMap.get("sshPassword");
        if (StringUtils.isBlank(sshPassword)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "SSH密码"));
            return chkRS;
        }
        if (StringUtils.trim(sshPassword).length() > 32) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat
                    .format("{0} 最大长度不能超过 {1} 位", "SSH密码", 32));
            return chkRS;
        }

        // port-端口_not null
        Integer port = (Integer) paramMap.get("port");
        if (port == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "端口"));
        }

        // room-机房_not null
        String room = (String) paramMap.get("room");
        if (StringUtils.isBlank(room)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "机房"));
            return chkRS;
        }
        if (StringUtils.trim(room).length() > 64) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(
                    MessageFormat.format("{0} 最大长度不能超过 {1} 位", "机房", 64));
            return chkRS;
        }

        // seat-机位_not null
        String seat = (String) paramMap.get("seat");
        if (StringUtils.isBlank(seat)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "机位"));
            return chkRS;
        }
        if (StringUtils.trim(seat).length() > 64) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(
                    MessageFormat.format("{0} 最大长度不能超过 {1} 位", "机位", 64));
            return chkRS;
        }

        // hddDev-HDD设备，与SSD设备、SAN存储不能同时为空
        String hddDev = (String) paramMap.get("hddDev");
        // ssdDev-SSD设备
        String ssdDev = (String) paramMap.get("ssdDev");
        // san-SAN存储
        String sanId = (String) paramMap.get("san");
        // The three storage inputs are checked together: the request fails only if all three are
        // blank, so a single non-blank one is enough, for example a SAN id with no local disks.
        if (StringUtils.isBlank(hddDev) && StringUtils.isBlank(ssdDev) && StringUtils.isBlank(sanId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg("HDD设备、SSD设备和SAN存储至少输入其中一项");
            return chkRS;
        }
        if (StringUtils.isNotBlank(hddDev) && StringUtils.trim(hddDev).length() > 64) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat
                    .format("{0} 最大长度不能超过 {1} 位", "HDD设备", 64));
            return chkRS;
        }
        if (StringUtils.isNotBlank(ssdDev) && StringUtils.trim(ssdDev).length() > 64) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat
                    .format("{0} 最大长度不能超过 {1} 位", "SSD设备", 64));
            return chkRS;
        }

        // maxContainer-容器上限_not null_范围
        Integer maxContainer = (Integer) paramMap.get("maxContainer");
        if (maxContainer == null) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "容器上限"));
            return chkRS;
        }
        // Same inclusive 1..100 range as checkUpdateMaxContainer and the Excel upload.
        if (maxContainer < 1 || maxContainer > 100) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(
                    MessageFormat.format("{0}介于{1}~{2}之间", "容器上限", 1,
                            100));
            return chkRS;
        }

        // description-描述
        if (paramMap.containsKey("description")) {
            String description = (String) paramMap.get("description");
            if (StringUtils.length(StringUtils.trim(description)) > 256) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(
                        MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
                return chkRS;
            }
        }

        return chkRS;
    }

    /**
     * 校验主机单个添加信息（逻辑性）
     *
     * @param paramMap 主机信息Map
     */
    private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        // clusterId-所属集群（是否存在、是否启用）
        String clusterId = (String) paramMap.get("cluster");
        // clusterId is non-blank here because checkSaveNonLogic ran first. A missing cluster and a
        // disabled one both return 410.
        ClusterEntity cluster = clusterDao.get(clusterId);
        if (cluster == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属集群"));
            return chkRS;
        }
        if (!cluster.getEnabled()) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "所属集群"));
            return chkRS;
        }

        // 本体区域下的主机_名称唯一
        AreaEntity area = cluster.getArea();
        String name = (String) paramMap.get("name");
        if (hostDao.countByAreaIdAndName(area.getId(), name) > 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "区域下主机名称"));
            return chkRS;
        }

        // 本体区域下的主机_IP唯一
        String sshIp = (String) paramMap.get("sshIp");
        if (hostDao.countByAreaIdAndIp(area.getId(), sshIp) > 0) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "区域下主机IP"));
            return chkRS;
        }

        // sanId-SAN存储（是否存在）
        String sanId = (String) paramMap.get("san");
        // The SAN is optional: a blank value skips the lookup, and only a non-blank id that finds
        // no row fails. With a single argument, isNoneBlank behaves like isNotBlank.
        if (StringUtils.isNoneBlank(sanId) && sanDao.get(sanId) == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "SAN存储"));
            return chkRS;
        }

        return chkRS;
    }

    /**
     * 校验主机单个修改信息（非逻辑性）
     *
     * @param paramMap 主机信息Map
     */
    private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
        // Unlike the add path, every field except hostId is optional. A key absent from the map is
        // left unchecked, but a key present with a blank value is rejected, so any field that is
        // sent must be valid.
        CheckResult chkRS = new CheckResult();

        String hostId = (String) paramMap.get("hostId");
        if (StringUtils.isBlank(hostId)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "主机编码"));
            return chkRS;
        }

        if (paramMap.containsKey("clusterId")) {
            String clusterId = (String) paramMap.get("clusterId");
            if (StringUtils.isBlank(clusterId)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "集群编码"));
                return chkRS;
            }
        }

        if (paramMap.containsKey("name")) {
            String name = (String) paramMap.get("name");
            if (StringUtils.isBlank(name)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "主机名称"));
                return chkRS;
            }
            if (StringUtils.trim(name).length() > 64) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat
                        .format("{0} 最大长度不能超过 {1} 位", "主机名称", 64));
                return chkRS;
            }
        }

        if (paramMap.containsKey("sshIp")) {
            String sshIp = (String) paramMap.get("sshIp");
            if (StringUtils.isBlank(sshIp)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "主机IP"));
                return chkRS;
            }
            if (!IpV4Utils.ipV4Validate(sshIp)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误", "主机IP"));
                return chkRS;
            }
        }

        if (paramMap.containsKey("sshUser")) {
            String sshUser = (String) paramMap.get("sshUser");
            if (StringUtils.isBlank(sshUser)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "SSH用户名"));
                return chkRS;
            }
            if (StringUtils.trim(sshUser).length() > 64) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat
                        .format("{0} 最大长度不能超过 {1} 位", "SSH用户名", 64));
                return chkRS;
            }
        }

        if (paramMap.containsKey("sshPassword")) {
            String sshPassword = (String) paramMap.get("sshPassword");
            if (StringUtils.isBlank(sshPassword)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "SSH密码"));
                return chkRS;
            }
            if (StringUtils.trim(sshPassword).length() > 32) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat
                        .format("{0} 最大长度不能超过 {1} 位", "SSH密码", 32));
                return chkRS;
            }
        }

        if (paramMap.containsKey("port")) {
            Integer port = (Integer) paramMap.get("port");
            if (port == null) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "端口"));
            }
        }

        if (paramMap.containsKey("room")) {
            String room = (String) paramMap.get("room");
            if (StringUtils.isBlank(room)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "机房"));
                return chkRS;
            }
            if (StringUtils.trim(room).length() > 64) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(
                        MessageFormat.format("{0} 最大长度不能超过 {1} 位", "机房", 64));
                return chkRS;
            }
        }

        if (paramMap.containsKey("seat")) {
            String seat = (String) paramMap.get("seat");
            if (StringUtils.isBlank(seat)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "机位"));
                return chkRS;
            }
            if (StringUtils.trim(seat).length() > 64) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(
                        MessageFormat.format("{0} 最大长度不能超过 {1} 位", "机位", 64));
                return chkRS;
            }
        }

        // If any one of the three storage keys is present, all three are read from the map and the
        // at-least-one rule applies to the map's values only. Absent keys read as null, so sending
        // only a blank hddDev fails even if the host already has an SSD or SAN stored.
        if (paramMap.containsKey("hddDev") || paramMap.containsKey("ssdDev") || paramMap.containsKey("san")) {
            // hddDev-HDD设备，与SSD设备、SAN存储不能同时为空
            String hddDev = (String) paramMap.get("hddDev");
            // ssdDev-SSD设备
            String ssdDev = (String) paramMap.get("ssdDev");
            // san-SAN存储
            String sanId = (String) paramMap.get("san");
            if (StringUtils.isBlank(hddDev) && StringUtils.isBlank(ssdDev) && StringUtils.isBlank(sanId)) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg("HDD设备、SSD设备和SAN存储至少输入其中一项");
                return chkRS;
            }
            if (StringUtils.isNotBlank(hddDev) && StringUtils.trim(hddDev).length() > 64) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat
                        .format("{0} 最大长度不能超过 {1} 位", "HDD设备", 64));
                return chkRS;
            }

            if (StringUtils.isNotBlank(ssdDev) && StringUtils.trim(ssdDev).length() > 64) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat
                        .format("{0} 最大长度不能超过 {1} 位", "SSD设备", 64));
                return chkRS;
            }

        }

        // A present key with a null value is rejected, so the limit cannot be cleared through an
        // update.
        if (paramMap.containsKey("maxContainer")) {
            Integer maxContainer = (Integer) paramMap.get("maxContainer");
            if (maxContainer == null) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "容器上限"));
                return chkRS;
            }
            if (maxContainer < 1 || maxContainer > 100) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(
                        MessageFormat.format("{0}介于{1}~{2}之间", "容器上限", 1,
                                100));
                return chkRS;
            }
        }

        if (paramMap.containsKey("description")) {
            String description = (String) paramMap.get("description");
            if (StringUtils.length(StringUtils.trim(description)) > 256) {
                chkRS.setStatus(400);
                chkRS.setErrorMsg(
                        MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
                return chkRS;
            }
        }

        return chkRS;
    }

    /**
     * 校验主机单个修改信息（逻辑性）
     *
     * @param paramMap 主机信息Map
     */
    private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String hostId = (String) paramMap.get("hostId");
        // hostId is non-blank because checkUpdateNonLogic ran first.
        HostEntity host = hostDao.get(hostId);
        if (host == null) {
            chkRS.setStatus(410);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "主机"));
            return chkRS;
        }

        // Editing requires 'input_no' status and a blank relateId, the same pair checkRemove
        // accepts, and each of the two conditions gets its own message.
        if (!"input_no".equals(host.getStatus())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机未出库，无法编辑");
            return chkRS;
        }

        if (StringUtils.isNotBlank(host.getRelateId())) {
            chkRS.setStatus(409);
            chkRS.setErrorMsg("该主机未成功出库，无法编辑");
            return chkRS;
        }

        // The cluster the host belongs to now, or the one requested in paramMap once it is checked.
        ClusterEntity cluster = host.getCluster();
        if (paramMap.containsKey("cluster")) {
            // clusterId-所属集群（是否存在、启用）
            String clusterId = (String) paramMap.get("cluster");
            // A lookup happens only when the requested cluster differs from the current one, so
            // resending the host's own cluster is accepted even if that cluster has since been
            // disabled.
            if (!cluster.getId().equals(clusterId)) {
                ClusterEntity newCluster = clusterDao.get(clusterId);
                if (newCluster == null) {
                    chkRS.setStatus(410);
                    chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "集群"));
                    return chkRS;
                }
                if (!newCluster.getEnabled()) {
                    chkRS.setStatus(410);
                    chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "集群"));
                    return chkRS;
                }
                cluster = newCluster;
            }
        }

        // Name and IP uniqueness below are checked in the area of the cluster the host ends up in.
        // A host moved to another area is checked there even with its name and IP unchanged.
        String areaId = cluster.getArea().getId();
        // Comparing area ids rather than cluster ids means a move between two clusters of the same
        // area leaves areaChanged false and skips re-checking unchanged values.
        boolean areaChanged = !areaId.equals(host.getCluster().getArea().getId());
        if (paramMap.containsKey("name") || areaChanged) {
            // 本体区域下的主机_名称唯一
            String name = (String) paramMap.getOrDefault("name", host.getName());
            // An unchanged name in the same area skips the count, so the host never collides with
            // its own row.
            if ((areaChanged || !name.equals(host.getName())) && hostDao.countByAreaIdAndName(areaId, name) > 0) {
                chkRS.setStatus(409);
                chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "区域下主机名称"));
                return chkRS;
            }
        }

        if (paramMap.containsKey("sshIp") || areaChanged) {
            // 本体区域下的主机_IP唯一
            String sshIp = (String) paramMap.getOrDefault("sshIp", host.getSshIp());
            // Same rule as the name check: moving to an area where another host already uses this
            // IP fails with 409 even though the IP itself is unchanged.
            if ((areaChanged || !sshIp.equals(host.getSshIp())) && hostDao.countByAreaIdAndIp(areaId, sshIp) > 0) {
                chkRS.setStatus(409);
                chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "区域下主机IP"));
                return chkRS;
            }
        }

        // Checked only when the key is sent. A blank value passes, so an update can clear the SAN
        // as long as the format pass found HDD or SSD filled.
        if (paramMap.containsKey("san")) {
            // sanId-SAN存储（是否存在）
            String sanId = (String) paramMap.get("san");
            if (StringUtils.isNoneBlank(sanId) && sanDao.get(sanId) == null) {
                chkRS.setStatus(410);
                chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "SAN存储"));
                return chkRS;
            }
        }

        return chkRS;
    }

}
