/*
 * Manages host records for a site. It reads them from the local database and merges in live data
 * from the MGM HTTP interface, and it writes changes either directly or by queuing tasks. Each
 * public method first runs a HostCheck validation and, when the check fails, returns the check's
 * own status and message. Every other exception is wrapped in an APIException, so methods declared
 * with rollbackFor roll back. The input, output, enable and disable actions save an operate log
 * plus a task with its subtasks in a new transaction, commit it, and only then start the task.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.HostCheck;
import com.jalderia.upm.dto.HostDto;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.DefinitionSubTaskConfigEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.OperateLogEntity;
import com.jalderia.upm.entity.SanEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.excel.ExcelUtil;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.HttpClientUtils;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>Description: 主机Service</p>
 */
@Service
public class HostService extends BaseService
{
    /**
     * Validator called before every write and by the Excel upload. Its CheckResult decides whether
     * a method stops early, returning that result's status code and message instead of throwing.
     */
    @Resource
    private HostCheck hostCheck;


    /**
     * 主机列表
     *
     * @param paramMap
     * @return
     * @throws APIException
     */
    public RespJson list(Map<String, Object> paramMap) throws APIException
    {
        try
        {
            JSONArray results = new JSONArray();
            // When no host matches, the list stays empty and MGM is not queried at all.
            List<HostEntity> hosts = hostDao.list(paramMap);
            if (hosts.size() > 0)
            {
                String siteId = (String) paramMap.get("siteId");
                // One MGM call fetches every host of the site, and each local host is then matched
                // in memory, rather than sending one request per host. A non-200 MGM answer
                // throws, so the whole listing fails and no partial list is returned.
                JSONArray mgmHostInfos = this.listHostInfoFromMGM(siteId);

                for (HostEntity host : hosts)
                {
                    // Null when the host has no MGM id yet or MGM does not report it. buildShowDto
                    // then leaves all MGM-derived fields unset for that host.
                    JSONObject mgmHostInfo = this.findHostInfoFromMgm(mgmHostInfos, host.getRelateId());

                    // Passing false skips the per-container unit lookup, so each list entry gets
                    // only a container count and an empty units list.
                    HostDto hostDto = this.buildShowDto(host, false, mgmHostInfo);
                    results.add(hostDto);
                }
            }

            return RespJsonFactory.buildOK(results);
        } catch (Exception e)
        {
            logger.error("主机查询异常", e);

            throw new APIException("主机查询异常:" + e.getMessage());
        }
    }


    /**
     * 主机详情
     *
     * @param hostId
     * @return
     * @throws APIException
     */
    public RespJson get(String hostId) throws APIException
    {
        try
        {
            HostEntity host = hostDao.get(hostId);
            // A missing host returns status 410 with a message instead of throwing, so it is
            // logged as a warning rather than an error.
            if (host == null)
            {
                logger.warn("该主机不存在");

                return RespJsonFactory.build(410, "该主机不存在");
            }

            JSONObject mgmHostInfo = null;
            // Only hosts already registered with MGM carry a relate id. Hosts without one are
            // shown from local data alone, with no MGM request.
            if (StringUtils.isNotBlank(host.getRelateId()))
            {
                // The site id for the MGM call is reached through the host's cluster, then its
                // area, then its site.
                String siteId = host.getCluster().getArea().getSite().getId();
                mgmHostInfo = this.getHostInfoFromMGM(siteId, host.getRelateId());
            }

            // Passing true makes buildShowDto resolve each reported container to its unit, service
            // and owner.
            HostDto hostDto = this.buildShowDto(host, true, mgmHostInfo);
            return RespJsonFactory.buildOK(hostDto);
        } catch (Exception e)
        {
            logger.error("主机获取异常", e);

            throw new APIException("主机获取异常:" + e.getMessage());
        }
    }


    /**
     * 主机登记
     *
     * @param paramMap
     * @return
     * @throws APIException
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson save(Map<String, Object> paramMap) throws APIException
    {
        String operateAcion = "register";
        // The action code is what the operate log stores. Its dictionary text only feeds the log
        // and error messages below.
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try
        {
            // A failed check returns before anything is written, so the transaction has nothing to
            // roll back.
            CheckResult chkRS = hostCheck.checkSave(paramMap);
            if (chkRS.isError())
            {
                logger.warn(chkRS.getErrorMsg());

                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            // The new host gets a fresh id and the status input_no. It is not sent to MGM here;
            // registration with MGM happens later through input.
            HostEntity host = this.buildHost(paramMap);
            hostDao.save(host);

            // Logged with the host's own creation time, so the log entry and the record carry the
            // same timestamp.
            this.saveOperateLog("host", operateAcion, host.getId(), host.getName(), host.getCreateDateTime());

            return RespJsonFactory.buildCreated();
        } catch (Exception e)
        {
            logger.error("主机" + operateAcionText + "异常", e);

            // Rethrowing as APIException matches rollbackFor, so the saved host is rolled back if
            // writing the operate log fails.
            throw new APIException("主机" + operateAcionText + "异常" + e.getMessage());
        }
    }


    /**
     * 修改主机信息
     *
     * @param paramMap
     * @return
     * @throws APIException
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson update(Map<String, Object> paramMap) throws APIException
    {
        String operateAcion = "update";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try
        {
            CheckResult chkRS = hostCheck.checkUpdate(paramMap);
            if (chkRS.isError())
            {
                logger.warn(chkRS.getErrorMsg());

                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            // Loads the stored host and overwrites only the keys present in the request. No MGM
            // request is made, unlike updateMgmHost.
            HostEntity host = this.buildHostToUpdate(paramMap);
            hostDao.update(host);

            this.saveOperateLog("host", operateAcion, host.getId(), host.getName());

            return RespJsonFactory.buildOK();
        } catch (Exception e)
        {
            logger.error("主机" + operateAcionText + "异常", e);

            throw new APIException("主机" + operateAcionText + "异常" + e.getMessage());
        }
    }


    /**
     * 修改主机容器上限
     *
     * @param paramMap
     * @return
     * @throws APIException
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson updateMgmHost(Map<String, Object> paramMap) throws APIException
    {
        String operateAcion = "update";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try
        {
            CheckResult chkRS = hostCheck.checkUpdateMaxContainer(paramMap);
            if (chkRS.isError())
            {
                logger.warn(chkRS.getErrorMsg());

                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            String hostId = (String) paramMap.get("hostId");
            HostEntity host = hostDao.get(hostId);

            String siteId = host.getCluster().getArea().getSite().getId();
            // MGM is updated before the local row. If MGM answers non-200, an APIException is
            // thrown before any local change. If the later local update fails, only the database
            // side rolls back and the MGM change stays.
            this.updateHostFromMGM(siteId, host.getRelateId(), paramMap);

            // The value just sent to MGM is also stored locally, so both sides hold the same
            // maximum.
            Integer maxContainer = (Integer) paramMap.get("maxContainer");
            host.setMaxContainer(maxContainer);

            // The description is kept only locally; updateHostFromMGM forwards nothing but
            // maxContainer.
            if (paramMap.containsKey("description"))
            {
                host.setDescription((String) paramMap.get("description"));
            }

            hostDao.update(host);

            this.saveOperateLog("host", operateAcion, host.getId(), host.getName());

            return RespJsonFactory.buildOK();
        } catch (Exception e)
        {
            logger.error("主机" + operateAcionText + "异常", e);

            throw new APIException("主机" + operateAcionText + "异常" + e.getMessage());
        }
    }


    /**
     * 主机注册
     *
     * @param hostId
     * @return
     * @throws APIException
     */
    public RespJson input(String hostId) throws APIException
    {
        DefaultTransactionDefinition def = null;
        // Declared outside the try so the catch can roll back a transaction that was opened but
        // not yet committed.
        TransactionStatus txStatus = null;

        String operateAcion = "input";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try
        {
            HostEntity host = hostDao.get(hostId);

            // The host is handed to checkInput exactly as loaded, and that check decides whether
            // registration may go ahead.
            CheckResult chkRS = hostCheck.checkInput(host);
            if (chkRS.isError())
            {
                logger.warn(chkRS.getErrorMsg());

                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            def = new DefaultTransactionDefinition();
            // REQUIRES_NEW gives the operate log and the task their own transaction, which is
            // committed before the task is started.
            def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            txStatus = txManager.getTransaction(def);

            OperateLogEntity operateLog = this.saveOperateLog("host", operateAcion, host.getId(), host.getName());
            TaskEntity task = this.buildInputHostTask(host, operateLog);
            this.saveTask(task);

            // Committing first means the task and its subtasks are already stored when execution
            // begins.
            txManager.commit(txStatus);

            // If startTask throws, txStatus is already completed, so the catch skips the rollback
            // and the saved log and task remain.
            this.startTask(task);

            return RespJsonFactory.buildOK();
        } catch (Exception e)
        {
            // Rolls back only when the failure came between opening and committing the
            // transaction. Failures in the check or in startTask leave nothing open.
            if (txStatus != null && !txStatus.isCompleted()) txManager.rollback(txStatus);

            logger.error("主机" + operateAcionText + "异常", e);
            throw new APIException("主机" + operateAcionText + "异常" + e.getMessage());
        }
    }


    /**
     * 主机注销
     *
     * @param paramMap
     * @return
     * @throws APIException
     */
    public RespJson output(Map<String, Object> paramMap) throws APIException
    {
        DefaultTransactionDefinition def = null;
        TransactionStatus txStatus = null;

        String operateAcion = "output";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try
        {
            // The same request map also carries the SSH user and password that
            // buildOutputHostSubTasks puts into the DELETE url.
            String hostId = (String) paramMap.get("id");
            HostEntity host = hostDao.get(hostId);

            CheckResult chkRS = hostCheck.checkOutput(host);
            if (chkRS.isError())
            {
                logger.warn(chkRS.getErrorMsg());

                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            def = new DefaultTransactionDefinition();
            def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            txStatus = txManager.getTransaction(def);

            OperateLogEntity operateLog = this.saveOperateLog("host", operateAcion, host.getId(), host.getName());
            // Unlike input, the builder receives the request map so the credentials come from the
            // caller rather than from the stored host.
            TaskEntity task = this.buildOutputHostTask(host, operateLog, paramMap);
            this.saveTask(task);

            txManager.commit(txStatus);

            this.startTask(task);

            return RespJsonFactory.buildOK();
        } catch (Exception e)
        {
            if (txStatus != null && !txStatus.isCompleted()) txManager.rollback(txStatus);

            logger.error("主机" + operateAcionText + "异常", e);

            throw new APIException("主机" + operateAcionText + "异常" + e.getMessage());
        }
    }


    /**
     * 启用或禁用主机
     *
     * @param id
     * @param enable
     * @return
     * @throws APIException
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson enable(String id, boolean enable) throws APIException
    {
        DefaultTransactionDefinition def = null;
        TransactionStatus txStatus = null;

        // The one flag picks the action code, the check and the task builder together, so all
        // three always agree.
        String operateAcion = "disable";
        if (enable)
        {
            operateAcion = "enable";
        }

        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try
        {
            HostEntity host = hostDao.get(id);

            CheckResult chkRS = null;
            if (enable)
            {
                // Enable and disable use separate checks, so the states each one accepts can
                // differ.
                chkRS = hostCheck.checkEnable(host);
            } else
            {
                chkRS = hostCheck.checkDisable(host);
            }

            if (chkRS.isError())
            {
                logger.warn(chkRS.getErrorMsg());

                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            def = new DefaultTransactionDefinition();
            def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            // This method is itself @Transactional, so REQUIRES_NEW suspends the outer
            // transaction. The log and task commit on their own and stay even if the outer
            // transaction later rolls back.
            txStatus = txManager.getTransaction(def);

            OperateLogEntity operateLog = this.saveOperateLog("host", operateAcion, host.getId(), host.getName());

            TaskEntity task = null;
            if (enable)
            {
                task = this.buildEnableHostTask(host, operateLog);
            } else
            {
                task = this.buildDisableHostTask(host, operateLog);
            }
            this.saveTask(task);

            txManager.commit(txStatus);

            // Started only after the commit, as in input and output, so the task row exists when
            // it runs.
            this.startTask(task);

            return RespJsonFactory.buildOK();
        } catch (Exception e)
        {
            if (txStatus != null && !txStatus.isCompleted()) txManager.rollback(txStatus);

            logger.error("主机" + operateAcionText + "异常", e);
            throw new APIException("主机" + operateAcionText + "异常" + e.getMessage());
        }
    }


    /**
     * 主机注销
     *
     * @param id
     * @return
     * @throws APIException
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson remove(String id) throws APIException
    {
        String operateAcion = "deregister";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try
        {
            // Removal is local only: the row is deleted directly, with no MGM request and no task,
            // unlike output.
            HostEntity host = hostDao.get(id);

            CheckResult chkRS = hostCheck.checkRemove(host);
            if (chkRS.isError())
            {
                logger.warn(chkRS.getErrorMsg());

                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            hostDao.remove(id);

            // Uses the id argument and the name read before deletion, because the host row is gone
            // at this point.
            this.saveOperateLog("host", operateAcion, id, host.getName());

            return RespJsonFactory.buildNoContent();
        } catch (Exception e)
        {
            logger.error("主机" + operateAcionText + "异常", e);

            throw new APIException("主机" + operateAcionText + "异常" + e.getMessage());
        }
    }


    /**
     * 主机批量注册
     *
     * @param siteId
     * @param file
     * @return
     * @throws APIException
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson upload(String siteId, MultipartFile file) throws APIException
    {
        String operateAcion = "register";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try
        {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("siteId", siteId);
            // The site's hosts, clusters and SANs are loaded once and reused both by the check and
            // to resolve names in every row.
            List<HostEntity> hosts = hostDao.list(paramMap);
            List<ClusterEntity> clusters = clusterDao.list(paramMap);
            List<SanEntity> sans = sanDao.list(paramMap);

            //EXCEL读取
            Map<String, Object> excelData = ExcelUtil.read(file.getInputStream(), file.getOriginalFilename());

            //检查
            try
            {
                // Any exception thrown by the check itself is reported as an Excel format error.
                // That APIException is then caught by the outer catch and wrapped again with the
                // action text.
                CheckResult chkRS = hostCheck.checkUpload(excelData, hosts, clusters, sans);
                if (chkRS.isError())
                {
                    logger.warn(chkRS.getErrorMsg());

                    return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
                }
            } catch (Exception e)
            {
                logger.error("主机" + operateAcionText + "异常", e);
                throw new APIException("Excel格式错误");
            }

            // One timestamp is shared by every host created in this upload.
            Date date = systemDao.getCurrentDateTime();
            // 只处理第一个工作表
            Iterator it = excelData.entrySet().iterator();
            if (it.hasNext())
            {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();

                // Each row is a list of cell values. Index 0 is the header row, so data starts at
                // i = 1, and a sheet with only a header saves no host.
                List<Object> rows = (List<Object>) entry.getValue();
                for (int i = 1; i < rows.size(); i++)
                {
                    // Column layout: 0 area name, 1 cluster name, 2 host name, 3 SSH IP, 4 SSH
                    // user, 5 SSH password, 6 port, 7 max containers, 8 room, 9 seat, 10 HDD
                    // devices, 11 SSD devices, 12 SAN name, 13 description.
                    List<Object> cells = (List<Object>) rows.get(i);
                    HostEntity host = new HostEntity();

                    for (ClusterEntity cluster : clusters)
                    {
                        // A cluster matches only when both its own name and its area's name equal
                        // the row's values, since cluster names alone can repeat across areas.
                        // With no match, the host's cluster stays null.
                        if (cluster.getName().equals(cells.get(1)) && (cluster.getArea().getName().equals(cells.get(0))))
                        {
                            host.setCluster(cluster);
                            break;
                        }
                    }

                    host.setId(PrimaryKeyUtils.uniqueId());
                    host.setName((String) cells.get(2));
                    host.setSshIp((String) cells.get(3));
                    host.setSshUser((String) cells.get(4));
                    host.setSshPassword((String) cells.get(5));
                    // Port and max containers arrive as text and are parsed here. A non-numeric
                    // value throws, and because all rows run in one transaction, hosts already
                    // saved in this upload roll back too.
                    host.setPort(Integer.parseInt((String)cells.get(6)));
                    host.setMaxContainer(Integer.parseInt((String)cells.get(7)));
                    host.setRoom((String) cells.get(8));
                    host.setSeat((String) cells.get(9));

                    // Columns 10 to 13 are optional, and a null cell leaves the matching field
                    // unset.
                    if (cells.get(10) != null)
                    {
                        host.setHddDev((String)cells.get(10));
                    }

                    if (cells.get(11) != null)
                    {
                        host.setSsdDev((String)cells.get(11));
                    }

                    if (cells.get(12) != null)
                    {
                        // The SAN is matched by name only, among the site's SANs. An unknown name
                        // leaves the host without a SAN.
                        for (SanEntity san : sans)
                        {
                            if (san.getName().equals(cells.get(12)))
                            {
                                host.setSan(san);
                                break;
                            }
                        }
                    }

                    if (cells.get(13) != null)
                    {
                        host.setDescription((String)cells.get(13));
                    }

                    //设置默认状态
                    host.setStatus("input_no");
                    host.setCreateDateTime(date);

                    UserEntity user = this.getUser();
                    String username = user.getUsername();
                    // Records the uploading user as the creator of each row.
                    host.setCreateUserLoginName(username);

                    hostDao.save(host);
                }
            }

            // One operate log covers the whole batch, with fixed text in place of a host id and
            // name.
            this.saveOperateLog("host", operateAcion, "批量注册", "批量注册");

            return RespJsonFactory.buildCreated();
        } catch (Exception e)
        {
            logger.error("主机" + operateAcionText + "异常", e);

            throw new APIException("主机" + operateAcionText + "异常" + e.getMessage());
        }
    }


    /**
     * 主机下载
     *
     * @return
     * @throws APIException
     */
    public Workbook download(String filePath, String siteId) throws APIException
    {
        try
        {
            // The file is a template: its first sheet is filled in memory and the workbook is
            // returned to the caller.
            Workbook workbook = ExcelUtil.getWorkbook(new File(filePath));
            Sheet sheet = workbook.getSheetAt(0);
            int titleCnt = 1;
            // Row 0 holds the titles. Row 1 is the first data row and also the base row used for
            // any row the template lacks. Host i goes to row 1 + i, so the third host lands in row
            // 3.
            Row baseRow = sheet.getRow(titleCnt);

            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("siteId", siteId);
            List<HostEntity> hosts = hostDao.list(paramMap);

            if (hosts.size() > 0)
            {
                // As in list, one MGM call serves every host of the site, and a failing call
                // aborts the whole download.
                JSONArray mgmHostInfos = this.listHostInfoFromMGM(siteId);

                for (int i = 0; i < hosts.size(); i++)
                {
                    HostEntity host = hosts.get(i);

                    JSONObject mgmHostInfo = this.findHostInfoFromMgm(mgmHostInfos, host.getRelateId());
                    // An empty object makes the MGM getters below return null. Null strings give
                    // empty cells, and the engine and volume blocks are skipped.
                    if (mgmHostInfo == null) mgmHostInfo = new JSONObject();

                    Row row = sheet.getRow(titleCnt + i);

                    if (row == null)
                    {
                        // Rows past the template's last row are created and passed to
                        // ExcelUtil.copyRow with the base row before getCell is used on them.
                        row = sheet.createRow(titleCnt + i);
                        ExcelUtil.copyRow(workbook, baseRow, row);
                    }

                    //cell:0 - 2
                    row.getCell(0).setCellValue(host.getName());
                    row.getCell(1).setCellValue(host.getCluster().getArea().getName());
                    row.getCell(2).setCellValue(host.getCluster().getName());

                    //cell:3 - 6
                    row.getCell(3).setCellValue(host.getSshIp());
                    row.getCell(4).setCellValue(host.getPort());
                    row.getCell(5).setCellValue(host.getMaxContainer());
                    row.getCell(6).setCellValue(host.getRoom());

                    //cell:7 - 9
                    row.getCell(7).setCellValue(host.getSeat());
                    row.getCell(8).setCellValue(DateUtils.dateTimeToString(host.getCreateDateTime()));
                    // The status code is shown as its dictionary text rather than the raw code.
                    row.getCell(9).setCellValue(dictTypeCache.getTextFromCache("host_status", host.getStatus()));

                    //cell:10 - 12
                    row.getCell(10).setCellValue(host.getDescription());
                    row.getCell(11).setCellValue(mgmHostInfo.getString("register_at"));
                    row.getCell(12).setCellValue(mgmHostInfo.getString("id"));

                    //cell:13 - 18
                    JSONObject engine = mgmHostInfo.getJSONObject("Engine");
                    if (engine != null)
                    {
                        row.getCell(13).setCellValue(engine.getString("id"));
                        row.getCell(14).setCellValue(engine.getString("is_healthy"));
                        row.getCell(15).setCellValue(engine.getIntValue("cpus"));
                        // Used CPUs are total minus free. For example, cpus 16 and free_cpus 10
                        // give 6.
                        row.getCell(16).setCellValue(engine.getIntValue("cpus") - engine.getIntValue("free_cpus"));
                        // Divided by 1024 three times with integer division. So 17179869184
                        // becomes 16, and any value below 1073741824 becomes 0.
                        row.getCell(17).setCellValue(engine.getLongValue("memory") / 1024 / 1024 / 1024);
                        row.getCell(18).setCellValue((engine.getLongValue("memory") - engine.getLongValue("free_memory")) / 1024 / 1024 / 1024);
                    }

                    //cell:19 - 22
                    JSONArray volumeDriverJsonArr = mgmHostInfo.getJSONArray("volume_drivers");
                    if (volumeDriverJsonArr != null)
                    {
                        for (int j = 0; j < volumeDriverJsonArr.size(); j++)
                        {
                            JSONObject volumeDriverInfo = volumeDriverJsonArr.getJSONObject(j);
                            // Columns 19 and 20 take the local:HDD driver, and 21 and 22 take
                            // local:SSD. The loop ends at the first local:HDD entry, so an SSD
                            // entry listed after it is not written.
                            if (volumeDriverInfo.getString("type").equals("local:HDD"))
                            {
                                row.getCell(19).setCellValue(volumeDriverInfo.getLongValue("total") / 1024 / 1024 / 1024);
                                row.getCell(20).setCellValue((volumeDriverInfo.getLongValue("total") - volumeDriverInfo.getLongValue("free")) / 1024 / 1024 / 1024);
                                break;
                            } else if (volumeDriverInfo.getString("type").equals("local:SSD"))
                            {
                                row.getCell(21).setCellValue(volumeDriverInfo.getLongValue("total") / 1024 / 1024 / 1024);
                                row.getCell(22).setCellValue((volumeDriverInfo.getLongValue("total") - volumeDriverInfo.getLongValue("free")) / 1024 / 1024 / 1024);
                            }
                        }
                    }
                }
            }

            // Sized after all rows are written, so the column widths fit the filled values.
            ExcelUtil.autoSizeColumn(sheet);

            return workbook;
        } catch (Exception e)
        {
            logger.error("主机下载异常", e);

            throw new APIException("主机下载异常" + e.getMessage());
        }
    }


    /**
     * 从MGM获取所有主机
     *
     * @param siteId
     * @return
     * @throws APIException
     */
    private JSONArray listHostInfoFromMGM(String siteId) throws APIException
    {
        //MGM获取
        String urlPattern = "/{0}/hosts";
        // MessageFormat fills {0} with v1.0, giving /v1.0/hosts.
        String url = MessageFormat.format(urlPattern, "v1.0");

        // Sent to the MGM interface configured for this site. Any status other than 200 becomes an
        // APIException carrying the response message.
        RespJson httpRespJson = this.sendHttpGet(siteId, "interface_type_mgm", url);
        if (httpRespJson.getStatus() == HttpStatus.SC_OK)
        {
            return (JSONArray) httpRespJson.getData();
        } else
        {
            throw new APIException(httpRespJson.getMsg());
        }
    }


    /**
     * 从主机列表中查找匹配主机
     *
     * @param mgmHostInfos
     * @param mgmHostId
     * @return
     */
    private JSONObject findHostInfoFromMgm(JSONArray mgmHostInfos, String mgmHostId)
    {
        // A null list gives null, the same result as finding no match.
        if (mgmHostInfos == null) return null;

        for (int i = 0; i < mgmHostInfos.size(); i++)
        {
            JSONObject mgmHostInfo = mgmHostInfos.getJSONObject(i);
            // The MGM record's id is the receiver of equals, so a null mgmHostId matches nothing
            // and the method returns null.
            if (mgmHostInfo.getString("id").equals(mgmHostId))
            {
                return mgmHostInfo;
            }
        }

        return null;
    }


    /**
     * 从MGM获取主机
     *
     * @param siteId
     * @param mgmHostId
     * @return
     * @throws APIException
     */
    public JSONObject getHostInfoFromMGM(String siteId, String mgmHostId) throws APIException
    {
        //MGM获取
        String urlPattern = "/{0}/hosts/{1}";
        // With the MGM host id abc, this builds /v1.0/hosts/abc.
        String url = MessageFormat.format(urlPattern, "v1.0", mgmHostId);

        // Same contract as listHostInfoFromMGM: a 200 response yields the data as one JSON object,
        // and anything else throws.
        RespJson httpRespJson = this.sendHttpGet(siteId, "interface_type_mgm", url);
        if (httpRespJson.getStatus() == HttpStatus.SC_OK)
        {
            return (JSONObject) httpRespJson.getData();
        } else
        {
            throw new APIException(httpRespJson.getMsg());
        }
    }


    /**
     * 查看主机信息
     *
     * @param host
     * @return
     */
    private HostDto buildShowDto(HostEntity host, boolean showDetail, JSONObject mgmHostInfo)
    {
        HostDto hostDto = new HostDto();

        // Requires the host to have a cluster with an area and a site, because every DTO is filled
        // from that chain.
        ClusterEntity cluster = host.getCluster();
        AreaEntity area = cluster.getArea();
        SiteEntity site = area.getSite();

        hostDto.setSiteId(site.getId());
        hostDto.setSiteName(site.getName());
        hostDto.setClusterId(cluster.getId());
        hostDto.setClusterName(cluster.getName());
        hostDto.setAreaId(area.getId());
        hostDto.setAreaName(area.getName());

        hostDto.setId(host.getId());
        hostDto.setName(host.getName());
        hostDto.setSshIp(host.getSshIp());
        hostDto.setSshUser(host.getSshUser());
        // The stored password is not copied into the DTO; a fixed mask is shown in its place.
        hostDto.setSshPassword("******");
        hostDto.setPort(host.getPort());

        hostDto.setMaxContainer(host.getMaxContainer());
        hostDto.setRoom(host.getRoom());
        hostDto.setSeat(host.getSeat());
        hostDto.setHddDev(host.getHddDev());
        hostDto.setSsdDev(host.getSsdDev());
        if (host.getSan() != null)
        {
            hostDto.setSanId(host.getSan().getId());
            hostDto.setSanName(host.getSan().getName());
        }

        hostDto.setStatus(host.getStatus());
        hostDto.setStatusText(dictTypeCache.getTextFromCache("host_status", hostDto.getStatus()));
        hostDto.setDescription(host.getDescription());

        // Only the first task in the host's task list is shown, so which task appears depends on
        // the order of that loaded list.
        List<TaskEntity> tasks = host.getTasks();
        if (tasks != null && tasks.size() > 0)
        {
            hostDto.setTaskId(tasks.get(0).getId());
            hostDto.setTaskStatus(tasks.get(0).getStatus());
            hostDto.setTaskStatusText(dictTypeCache.getTextFromCache("task_status", hostDto.getTaskStatus()));
        }

        hostDto.setRelateId(host.getRelateId());
        hostDto.setCreateDateTime(DateUtils.dateTimeToString(host.getCreateDateTime()));
        hostDto.setCreateLoginUserName(host.getCreateUserLoginName());

        List<Map<String, Object>> unitMaps = new ArrayList<Map<String, Object>>();
        // The units list is always set, so callers get an empty list rather than null when there
        // is no MGM data or showDetail is false.
        hostDto.setUnits(unitMaps);
        if (mgmHostInfo != null)
        {
            int unitCnt = 0;
            JSONArray containerJsonArr = mgmHostInfo.getJSONArray("containers");
            if (containerJsonArr != null)
            {
                // The count is the number of containers MGM reports, whether or not each one
                // matches a local unit.
                unitCnt = containerJsonArr.size();
                if (unitCnt > 0 && showDetail)
                {
                    // Every unit of the site is loaded once, and each container is then matched by
                    // scanning that list.
                    List<UnitEntity> units = unitDao.listBySiteId(site.getId());

                    for (int i = 0; i < unitCnt; i++)
                    {
                        JSONObject containerInfo = containerJsonArr.getJSONObject(i);

                        JSONObject labelsInfo = containerInfo.getJSONObject("labels");
                        for (UnitEntity unit : units)
                        {
                            // A container matches the unit whose relate id equals its mgm.unit.id
                            // label, and the first match wins. Containers with no match add no
                            // entry, so units can be shorter than unitCnt.
                            if (StringUtils.isNotBlank(unit.getRelateId()) && unit.getRelateId().equals(labelsInfo.getString("mgm.unit.id")))
                            {
                                Map<String, Object> unitMap = new HashMap<String, Object>();
                                unitMaps.add(unitMap);

                                // Reading the service, order owner and definition name walks the
                                // unit's sub-service chain, so each of those links must be present
                                // on a matched unit.
                                unitMap.put("servName", unit.getSubServ().getServ().getServName());
                                unitMap.put("owner", unit.getSubServ().getServ().getOrder().getOwner());
                                unitMap.put("unitType", unit.getSubServ().getSubOrder().getDefinitionSubServ().getName());
                                unitMap.put("unitName", unit.getRelateName());

                                break;
                            }
                        }
                    }
                }
            }

            hostDto.setUnitCnt(unitCnt);

            hostDto.setInputDateTime(mgmHostInfo.getString("register_at"));

            JSONObject engineInfo = mgmHostInfo.getJSONObject("Engine");
            if (engineInfo != null)
            {
                hostDto.setCpuCnt(engineInfo.getIntValue("cpus"));
                hostDto.setUsedCpuCnt(engineInfo.getIntValue("cpus") - engineInfo.getIntValue("free_cpus"));
                // Memory, HDD and SSD amounts are passed on raw here, unlike download, which
                // divides them by 1024 three times.
                hostDto.setMemCnt(engineInfo.getLongValue("memory"));
                hostDto.setUsedMemCnt(engineInfo.getLongValue("memory") - engineInfo.getLongValue("free_memory"));
                hostDto.setBandwidth(engineInfo.getIntValue("bandwidth"));
                // Used bandwidth is bandwidth minus idle_bandwidth. fastjson's getIntValue returns
                // 0 for a missing key, so missing fields count as zero.
                hostDto.setUsedBandwidth(engineInfo.getIntValue("bandwidth") - engineInfo.getIntValue("idle_bandwidth"));

                hostDto.setKernelVersion(engineInfo.getString("kernel_version"));
                hostDto.setOs(engineInfo.getString("os"));
                hostDto.setOsType(engineInfo.getString("os_type"));
                hostDto.setArchitecture(engineInfo.getString("architecture"));
            }

            JSONArray volumeDriverJsonArr = mgmHostInfo.getJSONArray("volume_drivers");
            if (volumeDriverJsonArr != null)
            {
                for (int i = 0; i < volumeDriverJsonArr.size(); i++)
                {
                    JSONObject volumeDriverInfo = volumeDriverJsonArr.getJSONObject(i);
                    // This loop does not stop at the HDD entry, so both kinds get filled. A later
                    // entry of the same type overwrites an earlier one.
                    if (volumeDriverInfo.getString("type").equals("local:HDD"))
                    {
                        hostDto.setHddCnt(volumeDriverInfo.getLongValue("total"));
                        hostDto.setUsedHddCnt(volumeDriverInfo.getLongValue("total") - volumeDriverInfo.getLongValue("free"));
                    } else if (volumeDriverInfo.getString("type").equals("local:SSD"))
                    {
                        hostDto.setSsdCnt(volumeDriverInfo.getLongValue("total"));
                        hostDto.setUsedSsdCnt(volumeDriverInfo.getLongValue("total") - volumeDriverInfo.getLongValue("free"));
                    }
                }
            }
        }

        return hostDto;
    }


    /**
     * 构造主机
     *
     * @param paramMap
     * @return
     */
    private HostEntity buildHost(Map<String, Object> paramMap)
    {
        HostEntity host = new HostEntity();
        host.setId(PrimaryKeyUtils.uniqueId());

        // The cluster is attached as a new ClusterEntity holding only the id from the request's
        // cluster key.
        ClusterEntity cluster = new ClusterEntity();
        cluster.setId((String) paramMap.get("cluster"));
        host.setCluster(cluster);

        // Text fields are trimmed. StringUtils.trim returns null for null, so absent keys become
        // null fields.
        host.setName(StringUtils.trim((String) paramMap.get("name")));
        host.setSshIp(StringUtils.trim((String) paramMap.get("sshIp")));
        host.setSshUser(StringUtils.trim((String) paramMap.get("sshUser")));
        host.setSshPassword(StringUtils.trim((String) paramMap.get("sshPassword")));
        // The port and maxContainer values must already be Integer objects in the map; any other
        // type fails the cast.
        host.setPort((Integer) paramMap.get("port"));
        host.setRoom(StringUtils.trim((String) paramMap.get("room")));
        host.setSeat(StringUtils.trim((String) paramMap.get("seat")));
        host.setHddDev(StringUtils.trim((String) paramMap.get("hddDev")));
        host.setSsdDev(StringUtils.trim((String) paramMap.get("ssdDev")));

        // A SAN reference is attached only for a non-blank san id. A blank or missing id leaves
        // the host without one.
        if (StringUtils.isNotBlank((String) paramMap.get("san")))
        {
            SanEntity san = new SanEntity();
            san.setId((String) paramMap.get("san"));
            host.setSan(san);
        }

        host.setMaxContainer((Integer) paramMap.get("maxContainer"));

        //设置默认状态
        host.setStatus("input_no");

        if (paramMap.containsKey("description"))
        {
            host.setDescription(StringUtils.trim((String) paramMap.get("description")));
        }

        // The creation time is taken from systemDao rather than from new Date().
        host.setCreateDateTime(systemDao.getCurrentDateTime());

        UserEntity user = this.getUser();
        String username = user.getUsername();
        host.setCreateUserLoginName(username);

        return host;
    }


    /**
     * 构造待修改主机
     *
     * @param paramMap
     * @return
     */
    private HostEntity buildHostToUpdate(Map<String, Object> paramMap)
    {
        // Starts from the stored entity, so fields the request leaves out keep their current
        // values.
        HostEntity host = hostDao.get((String) paramMap.get("hostId"));

        if (paramMap.containsKey("cluster"))
        {
            String clusterId = (String) paramMap.get("cluster");
            // A cluster key that is present but blank is ignored, keeping the current cluster.
            if (StringUtils.isNotBlank(clusterId))
            {
                ClusterEntity cluster = new ClusterEntity();
                cluster.setId(clusterId);
                host.setCluster(cluster);
            }
        }

        if (paramMap.containsKey("name"))
        {
            host.setName(StringUtils.trim((String) paramMap.get("name")));
        }

        if (paramMap.containsKey("sshIp"))
        {
            host.setSshIp(StringUtils.trim((String) paramMap.get("sshIp")));
        }

        if (paramMap.containsKey("sshUser"))
        {
            host.setSshUser(StringUtils.trim((String) paramMap.get("sshUser")));
        }

        if (paramMap.containsKey("sshPassword"))
        {
            host.setSshPassword(StringUtils.trim((String) paramMap.get("sshPassword")));
        }

        if (paramMap.containsKey("port"))
        {
            host.setPort((Integer) paramMap.get("port"));
        }

        if (paramMap.containsKey("room"))
        {
            host.setRoom(StringUtils.trim((String) paramMap.get("room")));
        }

        if (paramMap.containsKey("seat"))
        {
            host.setSeat(StringUtils.trim((String) paramMap.get("seat")));
        }

        if (paramMap.containsKey("hddDev"))
        {
            host.setHddDev(StringUtils.trim((String) paramMap.get("hddDev")));
        }

        if (paramMap.containsKey("ssdDev"))
        {
            host.setSsdDev(StringUtils.trim((String) paramMap.get("ssdDev")));
        }

        // Unlike cluster, any san key that is present replaces the SAN, even when its value is
        // blank or null.
        if (paramMap.containsKey("san"))
        {
            SanEntity san = new SanEntity();
            san.setId((String) paramMap.get("san"));
            host.setSan(san);
        }

        if (paramMap.containsKey("maxContainer"))
        {
            host.setMaxContainer((Integer) paramMap.get("maxContainer"));
        }

        if (paramMap.containsKey("description"))
        {
            host.setDescription(StringUtils.trim((String) paramMap.get("description")));
        }

        return host;
    }


    /**
     * 构造注册主机任务
     *
     * @param host
     * @param operateLog
     * @return
     */
    private TaskEntity buildInputHostTask(HostEntity host, OperateLogEntity operateLog)
    {
        TaskEntity task = new TaskEntity();

        task.setId(PrimaryKeyUtils.uniqueId());
        // The task is tied to the host's site, reached through its cluster and area.
        task.setSite(host.getCluster().getArea().getSite());
        task.setObjType("host");
        task.setObjId(host.getId());
        task.setObjName(host.getName());
        task.setObj(host);
        task.setActionType("input");
        task.setOperateLog(operateLog);

        UserEntity user = this.getUser();
        String username = user.getUsername();
        task.setOwner(username);
        task.setCreateUserLoginName(username);

        // The task status names the action as running. Each subtask's own status is set by the
        // subtask builder.
        task.setStatus("input_running");
        // The start time is the operate log's creation time. The same date is passed on to any
        // subtask that starts running now.
        task.setStartDateTime(operateLog.getCreateDateTime());

        List<SubTaskEntity> subTasks = this.buildInputHostSubTasks(host, task.getStartDateTime());
        task.setSubTasks(subTasks);

        return task;
    }


    /**
     * 构造注册主机子任务列表
     *
     * @param host
     * @param date
     * @return
     */
    private List<SubTaskEntity> buildInputHostSubTasks(HostEntity host, Date date)
    {
        List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>();
        // The priority counter advances once per added subtask, and its value afterwards also
        // shows whether a DELETE step came first.
        int priority = 1;

        // A host that already has an MGM id is first removed from MGM by a synchronous DELETE,
        // then registered again by the POST below.
        if (StringUtils.isNotBlank(host.getRelateId()))
        {
            SubTaskEntity subTask_output = new SubTaskEntity();
            subTasks.add(subTask_output);

            subTask_output.setId(PrimaryKeyUtils.uniqueId());
            subTask_output.setObjType("host");
            subTask_output.setObjId(host.getId());
            subTask_output.setObjName(host.getName());
            subTask_output.setObj(host);
            subTask_output.setActionType("output");
            subTask_output.setAsync(false);

            String socketTimeout = HttpClientUtils.resource.getString("http.delete.socket.timeout");
            // The timeout is the configured DELETE socket timeout plus 10000, so a setting of
            // 60000 gives 70000.
            subTask_output.setTimeout(Integer.parseInt(socketTimeout) + 10000);
            subTask_output.setStatus("running");
            subTask_output.setStartDateTime(date);

            String url = null;
            String relateId = host.getRelateId();
            if (relateId != null)
            {
                String sshUser = this.encodeQueryValue(host.getSshUser());
                String sshPassword = this.encodeQueryValue(host.getSshPassword());
                // The stored SSH user and password are URL-encoded into the query along with the
                // stored port. Relate id h1, user root, password a b and port 22 give
                // /v1.0/hosts/h1?username=root&password=a+b&port=22.
                url = new StringBuilder().append("/v1.0/hosts/").append(relateId).append("?username=").append(sshUser).append("&password=").append(sshPassword).append("&port=").append(host.getPort()).toString();
            }
            subTask_output.setUrl(url);

            subTask_output.setMethodType("DELETE");
            subTask_output.setParam(null);
            // The DELETE takes priority 1 and leaves the counter at 2 for the POST.
            subTask_output.setPriority(priority++);
        }

        SubTaskEntity subTask_input = new SubTaskEntity();
        subTasks.add(subTask_input);

        subTask_input.setId(PrimaryKeyUtils.uniqueId());
        subTask_input.setObjType("host");
        subTask_input.setObjId(host.getId());
        subTask_input.setObjName(host.getName());
        subTask_input.setObj(host);
        subTask_input.setActionType("input");
        subTask_input.setAsync(true);

        // The registration step is asynchronous, and its timeout comes from the cached subtask
        // configuration for host and input.
        DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache(subTask_input.getObjType(), subTask_input.getActionType());
        subTask_input.setTimeout(dfSubTaskConfig.getTimeout());

        // The counter is still 1 only when no DELETE was added; then the POST is the first step
        // and starts running now. Otherwise it waits as notRun at priority 2 behind the DELETE.
        if (priority == 1)
        {
            subTask_input.setStatus("running");
            subTask_input.setStartDateTime(date);
        } else
        {
            subTask_input.setStatus("notRun");
        }

        String url = "/v1.0/hosts";
        subTask_input.setUrl(url);

        subTask_input.setMethodType("POST");

        String param = this.buildInputHostParam(host);
        subTask_input.setParam(param);

        subTask_input.setPriority(priority);

        return subTasks;
    }


    /**
     * 构造注册主机参数
     *
     * @param host
     * @return
     */
    private String buildInputHostParam(HostEntity host)
    {
        JSONObject jsonParam = new JSONObject();

        // The cluster_id field carries the cluster's MGM relate id, not the local cluster id.
        jsonParam.put("cluster_id", host.getCluster().getRelateId());
        jsonParam.put("addr", host.getSshIp());
        jsonParam.put("username", host.getSshUser());
        jsonParam.put("password", host.getSshPassword());
        jsonParam.put("port", host.getPort());
        if (StringUtils.isNotBlank(host.getHddDev()))
        {
            // Comma-separated device lists become JSON arrays, so sdb,sdc becomes an array of sdb
            // and sdc. Blank lists are left out of the body.
            jsonParam.put("hdd", host.getHddDev().split(","));
        }
        if (StringUtils.isNotBlank(host.getSsdDev()))
        {
            jsonParam.put("ssd", host.getSsdDev().split(","));
        }
        jsonParam.put("max_container", host.getMaxContainer());
        jsonParam.put("room", host.getRoom());
        jsonParam.put("seat", host.getSeat());

        // The area is loaded again through areaDao to read its backup storage, whose NFS settings
        // go into the body.
        AreaEntity areaDetail = areaDao.get(host.getCluster().getArea().getId());

        jsonParam.put("nfs_ip", areaDetail.getBackupStorage().getIp());
        jsonParam.put("nfs_dir", areaDetail.getBackupStorage().getDir());
        jsonParam.put("nfs_mount_dir", areaDetail.getBackupStorage().getMountDir());
        jsonParam.put("nfs_mount_opts", areaDetail.getBackupStorage().getMountOpts());

        if (host.getSan() != null)
        {
            // The storage field is sent only when a SAN is attached, and holds that SAN's relate
            // id.
            jsonParam.put("storage", host.getSan().getRelateId());
        }

        return jsonParam.toJSONString();
    }


    /**
     * 构造注销主机任务
     *
     * @param host
     * @param operateLog
     * @return
     */
    private TaskEntity buildOutputHostTask(HostEntity host, OperateLogEntity operateLog, Map<String, Object> paramMap)
    {
        // Same layout as buildInputHostTask, with action output and status output_running. The
        // request map is passed through for the SSH credentials.
        TaskEntity task = new TaskEntity();

        task.setId(PrimaryKeyUtils.uniqueId());
        task.setSite(host.getCluster().getArea().getSite());
        task.setObjType("host");
        task.setObjId(host.getId());
        task.setObjName(host.getName());
        task.setObj(host);
        task.setActionType("output");
        task.setOperateLog(operateLog);

        UserEntity user = this.getUser();
        String username = user.getUsername();
        task.setOwner(username);
        task.setCreateUserLoginName(username);

        task.setStatus("output_running");
        task.setStartDateTime(operateLog.getCreateDateTime());

        List<SubTaskEntity> subTasks = this.buildOutputHostSubTasks(host, task.getStartDateTime(), paramMap);
        task.setSubTasks(subTasks);

        return task;
    }


    /**
     * 构造注销主机子任务列表
     *
     * @param host
     * @param date
     * @param paramMap
     * @return
     */
    private List<SubTaskEntity> buildOutputHostSubTasks(HostEntity host, Date date, Map<String, Object> paramMap)
    {
        // Always exactly one subtask: a synchronous DELETE at priority 1 that is running from the
        // start.
        List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

        SubTaskEntity subTask_output = new SubTaskEntity();
        subTasks.add(subTask_output);

        subTask_output.setId(PrimaryKeyUtils.uniqueId());
        subTask_output.setObjType("host");
        subTask_output.setObjId(host.getId());
        subTask_output.setObjName(host.getName());
        subTask_output.setObj(host);
        subTask_output.setActionType("output");
        subTask_output.setAsync(false);

        String socketTimeout = HttpClientUtils.resource.getString("http.delete.socket.timeout");
        subTask_output.setTimeout(Integer.parseInt(socketTimeout) + 10000);
        subTask_output.setStatus("running");
        subTask_output.setStartDateTime(date);

        // The url stays null when the host has no relate id.
        String url = null;
        String relateId = host.getRelateId();
        if (relateId != null)
        {
            // Unlike the DELETE step built for input, the credentials here come from the request
            // rather than from the stored host. The port is still the stored one.
            String sshUser = this.encodeQueryValue((String) paramMap.get("sshUser"));
            String sshPassword = this.encodeQueryValue((String) paramMap.get("sshPassword"));
            url = new StringBuilder().append("/v1.0/hosts/").append(relateId).append("?username=").append(sshUser).append("&password=").append(sshPassword).append("&port=").append(host.getPort()).toString();
        }
        subTask_output.setUrl(url);

        subTask_output.setMethodType("DELETE");
        subTask_output.setParam(null);
        subTask_output.setPriority(1);

        return subTasks;
    }


    /**
     * 构造启用主机任务
     *
     * @param host
     * @param operateLog
     * @return
     */
    private TaskEntity buildEnableHostTask(HostEntity host, OperateLogEntity operateLog)
    {
        // Same layout as the other task builders, with action enable and status enable_running.
        TaskEntity task = new TaskEntity();

        task.setId(PrimaryKeyUtils.uniqueId());
        task.setSite(host.getCluster().getArea().getSite());
        task.setObjType("host");
        task.setObjId(host.getId());
        task.setObjName(host.getName());
        task.setObj(host);
        task.setActionType("enable");
        task.setOperateLog(operateLog);

        UserEntity user = this.getUser();
        String username = user.getUsername();
        task.setOwner(username);
        task.setCreateUserLoginName(username);

        task.setStatus("enable_running");
        task.setStartDateTime(operateLog.getCreateDateTime());

        List<SubTaskEntity> subTasks = this.buildEnableHostSubTasks(host, task.getStartDateTime());
        task.setSubTasks(subTasks);

        return task;
    }


    /**
     * 构造启用主机子任务列表
     *
     * @param host
     * @param date
     * @return
     */
    private List<SubTaskEntity> buildEnableHostSubTasks(HostEntity host, Date date)
    {
        List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

        SubTaskEntity subTask_enable = new SubTaskEntity();
        subTasks.add(subTask_enable);

        subTask_enable.setId(PrimaryKeyUtils.uniqueId());
        subTask_enable.setObjType("host");
        subTask_enable.setObjId(host.getId());
        subTask_enable.setObjName(host.getName());
        subTask_enable.setObj(host);
        subTask_enable.setActionType("enable");
        subTask_enable.setAsync(false);

        // Uses the general socket timeout, not the DELETE one, plus 10000.
        String socketTimeout = HttpClientUtils.resource.getString("http.socket.timeout");
        subTask_enable.setTimeout(Integer.parseInt(socketTimeout) + 10000);
        subTask_enable.setStatus("running");
        subTask_enable.setStartDateTime(date);

        String url = null;
        String relateId = host.getRelateId();
        if (relateId != null)
        {
            // Builds PUT /v1.0/hosts/{relateId}/enable with no body. The url is null when the host
            // has no relate id.
            url = new StringBuilder().append("/v1.0/hosts/").append(relateId).append("/enable").toString();
        }

        subTask_enable.setUrl(url);

        subTask_enable.setMethodType("PUT");
        subTask_enable.setParam(null);
        subTask_enable.setPriority(1);

        return subTasks;
    }


    /**
     * 构造禁用主机任务
     *
     * @param host
     * @param operateLog
     * @return
     */
    private TaskEntity buildDisableHostTask(HostEntity host, OperateLogEntity operateLog)
    {
        // Same layout as buildEnableHostTask, with action disable and status disable_running.
        TaskEntity task = new TaskEntity();

        task.setId(PrimaryKeyUtils.uniqueId());
        task.setSite(host.getCluster().getArea().getSite());
        task.setObjType("host");
        task.setObjId(host.getId());
        task.setObjName(host.getName());
        task.setObj(host);
        task.setActionType("disable");
        task.setOperateLog(operateLog);

        UserEntity user = this.getUser();
        String username = user.getUsername();
        task.setOwner(username);
        task.setCreateUserLoginName(username);

        task.setStatus("disable_running");
        task.setStartDateTime(operateLog.getCreateDateTime());

        List<SubTaskEntity> subTasks = this.buildDisableHostSubTasks(host, task.getStartDateTime());
        task.setSubTasks(subTasks);

        return task;
    }


    /**
     * 构造禁用主机子任务列表
     *
     * @param host
     * @param date
     * @return
     */
    private List<SubTaskEntity> buildDisableHostSubTasks(HostEntity host, Date date)
    {
        List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

        SubTaskEntity subTask_disable = new SubTaskEntity();
        subTasks.add(subTask_disable);

        subTask_disable.setId(PrimaryKeyUtils.uniqueId());
        subTask_disable.setObjType("host");
        subTask_disable.setObjId(host.getId());
        subTask_disable.setObjName(host.getName());
        subTask_disable.setObj(host);
        subTask_disable.setActionType("disable");
        subTask_disable.setAsync(false);

        String socketTimeout = HttpClientUtils.resource.getString("http.socket.timeout");
        subTask_disable.setTimeout(Integer.parseInt(socketTimeout) + 10000);
        subTask_disable.setStatus("running");
        subTask_disable.setStartDateTime(date);

        String url = null;
        String relateId = host.getRelateId();
        if (relateId != null)
        {
            // Builds PUT /v1.0/hosts/{relateId}/disable with no body, using the same timeout rule
            // as enable.
            url = new StringBuilder().append("/v1.0/hosts/").append(relateId).append("/disable").toString();
        }

        subTask_disable.setUrl(url);

        subTask_disable.setMethodType("PUT");
        subTask_disable.setParam(null);
        subTask_disable.setPriority(1);

        return subTasks;
    }


    /**
     * URL查询参数编码
     *
     * @param value
     * @return
     */
    private String encodeQueryValue(String value)
    {
        // A null value is returned as null without encoding.
        if (value == null) return null;

        try
        {
            // Form encoding turns spaces into + and reserved characters into percent escapes, so
            // p@ss word becomes p%40ss+word.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }


    /**
     * 修改MGM主机
     *
     * @param siteId
     * @param mgmHostId
     * @param paramMap
     * @throws APIException
     */
    private void updateHostFromMGM(String siteId, String mgmHostId, Map<String, Object> paramMap) throws APIException
    {
        //请求参数
        JSONObject paramJson = new JSONObject();
        // Only maxContainer is forwarded to MGM, under the name max_container.
        if (paramMap.containsKey("maxContainer"))
        {
            paramJson.put("max_container", (Integer) paramMap.get("maxContainer"));
        }

        // With no field to change, no request is sent and the method returns normally.
        if (!paramJson.isEmpty())
        {
            //MGM修改
            String urlPattern = "/{0}/hosts/{1}";
            String url = MessageFormat.format(urlPattern, "v1.0", mgmHostId);

            RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_mgm", url, paramJson.toJSONString());
            // Any status other than 200 throws with MGM's message, which stops updateMgmHost
            // before any local change.
            if (httpRespJson.getStatus() != HttpStatus.SC_OK)
            {
                throw new APIException(httpRespJson.getMsg());
            }
        }
    }

}
