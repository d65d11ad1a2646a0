/*
 * Manages work orders and their sub-orders: listing, fetching, creating, cloning, updating,
 * approving, executing and removing them, and turning executed orders into services and tasks.
 * Create, clone and execute open their own transaction through txManager, save the order or
 * service rows and an operate log, then save a task with prioritized sub-tasks, commit, and only
 * then call startTask. Update, approve and remove use declarative @Transactional instead. A
 * service is built from an order's sub-orders, taking one unused site port per sub-order and one
 * unit per architecture unit. Sub-task parameters are fastjson strings describing image,
 * architecture, resources, volumes, clusters, networkings and port options.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.OrderCheck;
import com.jalderia.upm.dto.OrderDto;
import com.jalderia.upm.dto.SubOrderDto;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.BusinessSubSystemEntity;
import com.jalderia.upm.entity.BusinessSystemEntity;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.DefinitionServEntity;
import com.jalderia.upm.entity.DefinitionSubServArchEntity;
import com.jalderia.upm.entity.DefinitionSubServEntity;
import com.jalderia.upm.entity.DefinitionSubServUnitScaleEntity;
import com.jalderia.upm.entity.DefinitionSubTaskConfigEntity;
import com.jalderia.upm.entity.NetworkingEntity;
import com.jalderia.upm.entity.OperateLogEntity;
import com.jalderia.upm.entity.OrderEntity;
import com.jalderia.upm.entity.PortEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubOrderEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.SubServSoftwareImageEntity;
import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.BeanUtils;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The only field declared here is the injected validator; the DAOs, caches, txManager, logger and
 * helpers such as getUser, saveOperateLog, getServName and startTask come from BaseService.
 */
@Service
public class OrderService extends BaseService {

    /**
     * Validator consulted by clone, save, approve, execute and remove; whenever it reports an
     * error, its status and message are returned unchanged as the response, and no rows are
     * written.
     */
    @Resource
    private OrderCheck orderCheck;

    /**
     * 工单查询
     */
    public RespJson list(Map<String, Object> paramMap) throws APIException {
        // Any exception, including a bad cast of a filter value, is logged and rethrown as an
        // APIException carrying the original message.
        try {
            // Every order that survives the filters is added as an OrderDto; an empty array is
            // returned when nothing matches.
            JSONArray retJsonArray = new JSONArray();
            // The status and type filters below run in memory on top of whatever filtering
            // orderDao.list already applied to paramMap.
            List<OrderEntity> orders = orderDao.list(paramMap);
            if (orders != null) {
                for (OrderEntity order : orders) {
                    // A blank or missing status disables this filter; otherwise the order's status
                    // must equal it exactly.
                    if (paramMap.containsKey("status")) {
                        String status = (String) paramMap.get("status");
                        if (StringUtils.isNotBlank(status) && !order.getStatus().equals(status)) {
                            continue;
                        }
                    }
                    if (paramMap.containsKey("type")) {
                        String type = (String) paramMap.get("type");
                        if (StringUtils.isNotBlank(type)) {
                            // Type may hold several comma-separated values; for example
                            // "create,scale_up" keeps orders whose type is either create or
                            // scale_up, and any other type is skipped.
                            List<String> types = Arrays.asList(type.split(","));
                            if (!types.contains(order.getType())) {
                                continue;
                            }
                        }
                    }

                    OrderDto orderDto = buildShowDto(order, false);
                    // The associate is searched in the full DAO result, not the filtered one, so
                    // an associate excluded by the status or type filter is still attached; one
                    // outside the DAO result is not attached at all.
                    OrderEntity associateOrder = getAssociateOrder(orders, order);
                    if (associateOrder != null) {
                        OrderDto associateOrderDto = buildShowDto(associateOrder, false);
                        orderDto.setAssociateOrder(associateOrderDto);
                    }
                    retJsonArray.add(orderDto);
                }
            }
            return RespJsonFactory.buildOK(retJsonArray);
        } catch (Exception e) {
            logger.error("工单查询异常", e);
            throw new APIException("工单查询异常:" + e.getMessage());
        }
    }

    /**
     * 工单查询明细
     */
    public RespJson get(String orderId) throws APIException {
        try {
            // Unlike list, the associate order here is loaded from the database by id, so it is
            // attached whenever it exists.
            OrderEntity order = orderDao.get(orderId);

            if (order == null) {
                logger.warn("该工单不存在");
                // A missing order yields status 410 with a message instead of an exception.
                return RespJsonFactory.build(410, "该工单不存在");
            }

            OrderDto orderDto = buildShowDto(order, true);
            if (StringUtils.isNotBlank(order.getAssociateOrderId())) {
                OrderEntity associateOrder = orderDao.get(order.getAssociateOrderId());
                if (associateOrder != null) {
                    OrderDto associateOrderDto = buildShowDto(associateOrder, true);
                    orderDto.setAssociateOrder(associateOrderDto);
                }
            }

            return RespJsonFactory.buildOK(orderDto);
        } catch (Exception e) {
            logger.error("工单获取异常", e);
            throw new APIException("工单获取异常:" + e.getMessage());
        }
    }

    /**
     * 工单克隆
     */
    public RespJson clone(String orderId, Integer cnt) throws APIException {

        // The transaction is handled by hand so that it can be committed before startTask runs on
        // the saved tasks.
        DefaultTransactionDefinition def = null;
        TransactionStatus txStatus = null;
        String operateAcion = "clone";
        // The dictionary text is used only to build log and exception messages.
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);

        try {

            def = new DefaultTransactionDefinition();
            // REQUIRES_NEW suspends any caller transaction, so the commit below is independent of
            // it.
            def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            txStatus = txManager.getTransaction(def);

            // 参数检验、获取基本参数
            OrderEntity order = orderDao.get(orderId);

            // The check runs inside the open transaction, so the error branch must roll it back
            // before returning.
            CheckResult chkRS = orderCheck.checkClone(order);
            if (chkRS.isError()) {
                logger.warn(chkRS.getErrorMsg());
                txManager.rollback(txStatus);
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            // Clone numbers continue after the highest existing number for the same site and
            // service name; with maxNo 3 and cnt 2, the clones get numbers 4 and 5.
            int maxNo = orderDao.getMaxNoBySiteIdAndServName(order.getArea().getSite().getId(), order.getServName());
            // One database time is shared by every clone and by the operate log.
            Date date = systemDao.getCurrentDateTime();
            UserEntity user = getUser();
            String username = user.getUsername();

            // With a cnt of zero no orders are created, yet the operate log is still written and
            // the transaction committed.
            List<OrderEntity> newOrders = new ArrayList<>();
            // 组装实体
            for (int i = 0; i < cnt; i++) {

                // 从原工单对象深度克隆
                OrderEntity newOrder = (OrderEntity) BeanUtils.clone(order);
                // Each clone is a fresh, unapproved create order, with no link to any earlier
                // order, owned in creation terms by the current user.
                newOrder.setId(PrimaryKeyUtils.uniqueId());
                newOrder.setType("create");
                newOrder.setStatus("unapproved");
                newOrder.setNo(maxNo + i + 1);
                newOrder.setAssociateOrderId(null);
                newOrder.setCreateDateTime(date);
                newOrder.setCreateUserLoginName(username);

                // Sub-orders get new ids, and their back-reference and associate sub-order link
                // are cleared, so that they do not point at the source order's rows.
                List<SubOrderEntity> newSubOrders = newOrder.getSubOrders();
                for (SubOrderEntity newSubOrder : newSubOrders) {
                    newSubOrder.setId(PrimaryKeyUtils.uniqueId());
                    newSubOrder.setOrder(null);
                    newSubOrder.setAssociateSubOrderId(null);
                }

                newOrders.add(newOrder);

                // 工单数据库操作
                saveOrderDetail(newOrder);
            }

            // 操作日志
            String operateName = getServName(order.getServName(), order.getNo());
            OperateLogEntity operateLog = saveOperateLog("order", operateAcion, order.getId(), operateName, date);

            boolean autoApprove = isAutoApprove();
            // Without auto-approve the clones stay unapproved and no service or task is created.
            if (!autoApprove) {
                txManager.commit(txStatus);
                return RespJsonFactory.buildCreated();
            } else {
                List<TaskEntity> tasks = new ArrayList<>();
                for (OrderEntity newOrder : newOrders) {
                    // With auto-approve each clone is marked executed and gets its own service and
                    // create task.
                    newOrder.setStatus("executed");
                    orderDao.updateStatusAndMsg(newOrder);
                    ServEntity serv = buildServ(newOrder, newOrder.getCreateDateTime());
                    // saveServDetail marks this service's ports as used before the next clone's
                    // buildServ lists unused ports.
                    saveServDetail(serv);

                    // 服务任务组装
                    TaskEntity task = buildCreateServTask(serv, operateLog);
                    tasks.add(task);
                    saveTask(task);
                }
                // Tasks are started only after commit, so their rows exist when startTask runs; an
                // exception after commit skips the rollback because the status is already
                // completed.
                txManager.commit(txStatus);

                for (TaskEntity task : tasks) {
                    startTask(task);
                }

                return RespJsonFactory.buildCreated();
            }

        } catch (Exception e) {
            // The rollback runs only when the transaction is still open, as a commit or earlier
            // rollback completes it.
            if (txStatus != null && !txStatus.isCompleted()) {
                txManager.rollback(txStatus);
            }
            logger.error("工单" + operateAcionText + "异常", e);
            throw new APIException("工单" + operateAcionText + "异常" + e.getMessage());
        }
    }

    /**
     * 工单提交
     */
    public RespJson save(Map<String, Object> paramMap) throws APIException {

        DefaultTransactionDefinition def = null;
        TransactionStatus txStatus = null;
        String operateAcion = "add";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);

        try {

            // 参数检验
            CheckResult chkRS = orderCheck.checkSave(paramMap);
            if (chkRS.isError()) {
                logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            def = new DefaultTransactionDefinition();
            def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            txStatus = txManager.getTransaction(def);

            // 工单实体组装
            OrderEntity order = buildOrder(paramMap);

            // 工单数据库操作
            saveOrderDetail(order);

            // 操作日志
            String operateName = getServName(order.getServName(), order.getNo());
            // The log time equals the order's creation time and later becomes the task's start
            // time.
            OperateLogEntity operateLog = saveOperateLog("order", operateAcion, order.getId(), operateName, order.getCreateDateTime());

            boolean autoApprove = isAutoApprove();
            if (!autoApprove) {
                txManager.commit(txStatus);
                return RespJsonFactory.buildCreated();
            } else {
                // The order is reloaded because buildOrder leaves the definition, architecture,
                // scale and image as id- or code-only objects, while buildServ and the task
                // builders need their full fields, such as unit count and compose.
                order = orderDao.get(order.getId());
                order.setStatus("executed");
                orderDao.updateStatusAndMsg(order);
                ServEntity serv = buildServ(order, order.getCreateDateTime());
                saveServDetail(serv);

                // 服务任务组装
                TaskEntity task = buildCreateServTask(serv, operateLog);
                saveTask(task);
                // Commit precedes startTask so the task and its sub-tasks are stored before they
                // run.
                txManager.commit(txStatus);

                startTask(task);

                return RespJsonFactory.buildCreated();
            }

        } catch (Exception e) {
            if (txStatus != null && !txStatus.isCompleted()) {
                txManager.rollback(txStatus);
            }
            logger.error("工单" + operateAcionText + "异常", e);
            throw new APIException("工单" + operateAcionText + "异常" + e.getMessage());
        }
    }

    /**
     * 工单更新
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson update(Map<String, Object> paramMap) throws APIException {
        String operateAcion = "update";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);

        try {
            // buildOrderToUpdate may throw IllegalStateException when a new site has no area; the
            // catch turns it into an APIException, which triggers the rollback.
            OrderEntity order = buildOrderToUpdate(paramMap);
            updateOrderDetail(order);

            // 操作日志
            String operateName = getServName(order.getServName(), order.getNo());
            // This overload takes no explicit date, unlike the one used by clone, save and
            // execute.
            saveOperateLog("order", operateAcion, order.getId(), operateName);
            return RespJsonFactory.buildOK();
        } catch (Exception e) {
            logger.error("工单" + operateAcionText + "异常", e);
            throw new APIException("工单" + operateAcionText + "异常" + e.getMessage());
        }
    }

    /**
     * 工单审批
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson approve(Map<String, Object> paramMap) throws APIException {
        String operateAcion = "approve";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);

        try {
            // 参数检验、获取基本参数
            String orderId = (String) paramMap.get("orderId");
            // The order is loaded before validation, but the check itself works only on paramMap.
            OrderEntity order = orderDao.get(orderId);

            CheckResult chkRS = orderCheck.checkAudit(paramMap);
            if (chkRS.isError()) {
                logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            // 更新入参封装
            order.setStatus((String) paramMap.get("status"));
            order.setMsg((String) paramMap.get("msg"));

            // 工单更新
            orderDao.updateStatusAndMsg(order);

            // 操作日志
            String operateName = getServName(order.getServName(), order.getNo());
            saveOperateLog("order", operateAcion, order.getId(), operateName);

            return RespJsonFactory.buildOK();
        } catch (Exception e) {
            logger.error("工单" + operateAcionText + "异常", e);
            throw new APIException("工单" + operateAcionText + "异常" + e.getMessage());
        }
    }

    /**
     * 工单执行
     */
    public RespJson execute(Map<String, Object> paramMap) throws APIException {

        DefaultTransactionDefinition def = null;
        TransactionStatus txStatus = null;
        String operateAcion = "execute";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);

        try {
            // 参数检验、获取基本参数
            String orderId = (String) paramMap.get("orderId");
            // The order is validated before any transaction is opened, so the error branch needs
            // no rollback.
            OrderEntity order = orderDao.get(orderId);

            // 工单信息校验
            CheckResult chkRS = orderCheck.checkExecute(order);
            if (chkRS.isError()) {
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            String modelName = "order";
            Date nowDate = systemDao.getCurrentDateTime();
            ServEntity serv = null;
            TaskEntity task = null;

            // The transaction starts after validation; everything below, including the operate
            // log, is rolled back together on failure.
            def = new DefaultTransactionDefinition();
            def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            txStatus = txManager.getTransaction(def);

            // 操作日志
            String operateName = getServName(order.getServName(), order.getNo());
            // The log is saved before the type switch, and its creation time becomes the task's
            // start time.
            OperateLogEntity operateLog = saveOperateLog(modelName, operateAcion, order.getId(), operateName, nowDate);

            // The branch is chosen by the stored order type: create builds a new service, while
            // scale_up and image_update change the service of the associated order.
            switch (order.getType()) {
                case "create":
                    modelName = "order";
                    // 更新入参封装
                    order = buildOrderToUpdate(paramMap);
                    updateOrderDetail(order);
                    order.setStatus("executed");
                    orderDao.updateStatusAndMsg(order);
                    serv = buildServ(order, nowDate);
                    saveServDetail(serv);

                    // 服务任务组装
                    task = buildCreateServTask(serv, operateLog);
                    break;

                case "scale_up":
                    order.setStatus("executed");
                    orderDao.updateStatusAndMsg(order);
                    // 原服务变更后体现在新工单上
                    serv = buildChangedServ(order);
                    updateServDetail(serv);

                    // 服务任务组装
                    task = buildScaleUpServTask(serv, operateLog);
                    break;

                case "image_update":
                    order.setStatus("executed");
                    orderDao.updateStatusAndMsg(order);
                    // Image updates reuse the same re-pointing as scale-up; only the task built
                    // afterwards differs.
                    serv = buildChangedServ(order);
                    updateServDetail(serv);

                    task = buildUpdateImageVersionTask(serv, operateLog);
                    break;
                default:
                    break;
            }

            // Commit happens before startTask so the task rows exist when execution begins.
            saveTask(task);
            txManager.commit(txStatus);

            startTask(task);

            return RespJsonFactory.buildOK();
        } catch (Exception e) {
            if (txStatus != null && !txStatus.isCompleted()) {
                txManager.rollback(txStatus);
            }
            logger.error("工单" + operateAcionText + "异常", e);
            throw new APIException("工单" + operateAcionText + "异常" + e.getMessage());
        }
    }

    /**
     * 原服务变更后体现在新工单上
     */
    public ServEntity buildChangedServ(OrderEntity changedOrder) {
        // The service is found through the associated order, that is, the order whose execution
        // created it.
        ServEntity serv = servDao.getByOrderId(changedOrder.getAssociateOrderId());
        serv.setOrder(changedOrder);

        // 子服务关联变更后的子工单
        List<SubServEntity> subServs = serv.getSubServs();
        List<SubOrderEntity> changedSubOrders = changedOrder.getSubOrders();
        // Each sub-service is moved to the changed sub-order whose associate sub-order id matches
        // its current sub-order; for example, a sub-service on sub-order A moves to the changed
        // sub-order carrying associateSubOrderId A. Sub-services with no match keep their old
        // sub-order.
        for (SubServEntity subServ : subServs) {
            for (SubOrderEntity changedSubOrder : changedSubOrders) {
                if (subServ.getSubOrder().getId().equals(changedSubOrder.getAssociateSubOrderId())) {
                    subServ.setSubOrder(changedSubOrder);
                    break;
                }
            }
        }
        return serv;
    }

    /**
     * 工单删除
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson remove(String id) throws APIException {
        String operateAcion = "remove";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);

        try {
            // Only the base order is loaded, and its business sub-system decides whether that
            // relationship row is deleted.
            OrderEntity order = orderDao.getBase(id);

            CheckResult chkRS = orderCheck.checkRemove(order);
            if (chkRS.isError()) {
                logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }

            // Rows are removed before the log is written; the log still reads the name and number
            // from the in-memory order.
            deleteOrderDetail(order);

            // 操作日志
            String operateName = getServName(order.getServName(), order.getNo());
            saveOperateLog("order", operateAcion, order.getId(), operateName);
            // A successful removal answers 204 No Content.
            return RespJsonFactory.buildNoContent();
        } catch (Exception e) {
            logger.error("工单" + operateAcionText + "异常", e);
            throw new APIException("工单" + operateAcionText + "异常" + e.getMessage());
        }
    }

    public boolean isAutoApprove() {
        // The user is reloaded by username instead of reading the flag from getUser(), so the
        // stored auto-approve setting decides.
        UserEntity user = userDao.getUser(getUser().getUsername(), null);
        boolean autoApprove = user.getAutoApprove();
        return autoApprove;
    }

    /**
     * 工单数据库保存
     */
    public void saveOrderDetail(OrderEntity order) {
        // The order row is written first, then its sub-orders, and the business sub-system link
        // only when one is set.
        orderDao.save(order);
        orderDao.saveRelativeSubOrder(order);
        if (order.getBusinessSubSystem() != null) {
            orderDao.saveRelationshipWithBusinessSubSystem(order);
        }
    }

    public void updateServDetail(ServEntity serv) {

        // Each sub-service is updated, then the service itself; no sub-service rows are inserted
        // or deleted here.
        List<SubServEntity> subServs = serv.getSubServs();
        for (SubServEntity subServ : subServs) {
            subServDao.update(subServ);
        }
        servDao.update(serv);
    }

    /**
     * 获取区域
     */
    private AreaEntity getDefaultArea(String siteId) {
        // The caller's group area is kept only when it exists, is enabled and belongs to the
        // requested site.
        AreaEntity area = getUser().getUserGroup().getArea();
        if (area == null || !area.getEnabled() || !area.getSite().getId().equals(siteId)) {
            // Otherwise an area from areaDao.listName(siteId, true) is picked at random; null is
            // returned when that list is empty, and callers turn null into an error.
            List<AreaEntity> areas = areaDao.listName(siteId, true);
            if (areas.size() == 0) {
                return null;
            } else {
                Collections.shuffle(areas);
                area = areas.get(0);
            }
        }
        return area;
    }

    /**
     * 工单数据库更新
     */
    private void updateOrderDetail(OrderEntity order) {
        // Only existing rows are updated; sub-orders are neither added nor removed.
        orderDao.update(order);// 更新工单
        List<SubOrderEntity> subOrders = order.getSubOrders();
        for (SubOrderEntity subOrder : subOrders) {
            subOrderDao.update(subOrder);// 更新子工单
        }
    }

    /**
     * 工单数据库删除
     */
    private void deleteOrderDetail(OrderEntity order) {
        // The order row, its sub-order rows and, when present, the business sub-system link are
        // deleted by order id.
        orderDao.remove(order.getId());// 删除工单
        orderDao.removeRelativeSubOrder(order.getId());
        if (order.getBusinessSubSystem() != null) {
            orderDao.removeRelationshipWithBusinessSubSystem(order.getId());
        }
    }

    /**
     * 服务数据库保存
     */
    private void saveServDetail(ServEntity serv) {
        // The service row is written first, then its sub-services and their units.
        servDao.save(serv);
        servDao.saveRelativeSubServ(serv);
        servDao.saveRelativeSubServUnit(serv);

        // 更新相关子服务端口为已使用
        List<SubServEntity> subServs = serv.getSubServs();
        for (SubServEntity subServ : subServs) {
            // A new PortEntity carrying only id, owning sub-service and used flag is passed, so
            // updatePortToUsed receives just what it needs to claim the port for this sub-service.
            PortEntity port = new PortEntity();
            port.setId(subServ.getPort().getId());
            port.setSubServ(subServ);
            port.setUsed(true);
            portDao.updatePortToUsed(port);
        }
    }

    /**
     * 生成显示DTO对象
     */
    private OrderDto buildShowDto(OrderEntity order, boolean showDetail) {
        // Flattens the order, its definition, area, site and optional business system into an
        // OrderDto with one SubOrderDto per sub-order.
        OrderDto orderDto = new OrderDto();
        orderDto.setId(order.getId());
        DefinitionServEntity dfServ = order.getDefinitionServ();
        orderDto.setServTypeName(dfServ.getName());
        AreaEntity area = order.getArea();
        orderDto.setAreaId(area.getId());
        orderDto.setAreaName(area.getName());
        SiteEntity site = area.getSite();

        orderDto.setSiteId(site.getId());
        orderDto.setSiteName(site.getName());
        BusinessSubSystemEntity subSystem = order.getBusinessSubSystem();
        // Business sub-system and system fields stay unset when the order has no sub-system.
        if (subSystem != null) {
            orderDto.setBusinessSubSystemId(subSystem.getId());
            orderDto.setBusinessSubSystemName(subSystem.getName());

            BusinessSystemEntity system = subSystem.getBusinessSystem();
            orderDto.setBusinessSystemId(system.getId());
            orderDto.setBusinessSystemName(system.getName());
        }
        String servName = getServName(order.getServName(), order.getNo());
        orderDto.setServName(servName);
        orderDto.setOwner(order.getOwner());
        orderDto.setSharding(order.getSharding());
        orderDto.setType(order.getType());
        orderDto.setStatus(order.getStatus());
        // Status and directory type codes are shown with their dictionary text next to the raw
        // code.
        orderDto.setStatusText(dictTypeCache.getTextFromCache("order_status", order.getStatus()));
        orderDto.setCreateDateTime(DateUtils.dateTimeToString(order.getCreateDateTime()));
        orderDto.setCreateLoginUserName(order.getCreateUserLoginName());

        List<SubOrderEntity> subOrders = order.getSubOrders();
        // The list is attached to the DTO before it is filled, so each SubOrderDto added below
        // appears in it.
        List<SubOrderDto> subOrderDtos = new ArrayList<>(subOrders.size());
        orderDto.setSubOrders(subOrderDtos);
        for (SubOrderEntity subOrder : subOrders) {
            SubOrderDto subOrderDto = new SubOrderDto();
            subOrderDtos.add(subOrderDto);
            subOrderDto.setId(subOrder.getId());
            DefinitionSubServEntity dfSubServ = subOrder.getDefinitionSubServ();
            subOrderDto.setType(dfSubServ.getName());
            DefinitionSubServArchEntity arch = subOrder.getDefinitionSubServArch();
            subOrderDto.setArchId(arch.getId());
            subOrderDto.setArchName(arch.getName());
            DefinitionSubServUnitScaleEntity scale = subOrder.getDefinitionSubServUnitScale();
            subOrderDto.setScaleId(scale.getId());
            subOrderDto.setScaleName(scale.getName());
            SubServSoftwareImageEntity image = subOrder.getSubServSoftwareImage();
            String imageName = getSoftwareImageNameAndVersion(image);
            // Tenant users see the image name cut at its last dot; for example "x.1.2" becomes
            // "x.1".
            if ("tenant".equals(getUser().getUserRole().getCode())) {
                imageName = imageName.substring(0, imageName.lastIndexOf("."));
            }
            subOrderDto.setSoftwareImageId(image.getId());
            subOrderDto.setSoftwareImageName(imageName);
            subOrderDto.setNetworkBandwidth(subOrder.getNetworkBandwidth());
            subOrderDto.setDataDirType(subOrder.getDataDirDeviceType());
            subOrderDto.setDataDirTypeText(dictTypeCache.getTextFromCache("data_dir_type", subOrder.getDataDirDeviceType()));
            subOrderDto.setDataDirSize(subOrder.getDataDirSize());
            subOrderDto.setLogDirType(subOrder.getLogDirDeviceType());
            subOrderDto.setLogDirTypeText(dictTypeCache.getTextFromCache("log_dir_type", subOrder.getLogDirDeviceType()));
            subOrderDto.setLogDirSize(subOrder.getLogDirSize());
            subOrderDto.setMixed(subOrder.getMixed());
            subOrderDto.setHighAvailable(subOrder.getHighAvailable());
        }
        return orderDto;
    }

    /**
     * 在工单列表中查找关联工单，找不到返回null
     */
    private OrderEntity getAssociateOrder(List<OrderEntity> orders, OrderEntity order) {
        for (OrderEntity o : orders) {
            // A blank associate id always gives null; otherwise the first order whose id equals it
            // is returned.
            if (StringUtils.isNotBlank(order.getAssociateOrderId()) && order.getAssociateOrderId().equals(o.getId())) {
                return o;
            }
        }
        return null;
    }

    /***
     * build order实体
     * */
    private OrderEntity buildOrder(Map<String, Object> paramMap) throws APIException {

        // Builds an unsaved create order from request values; definition and sub-order references
        // carry only ids or codes.
        OrderEntity order = new OrderEntity();
        order.setId(PrimaryKeyUtils.uniqueId());
        DefinitionServEntity dfServ = new DefinitionServEntity();
        dfServ.setCode((String) paramMap.get("definitionServ"));
        order.setDefinitionServ(dfServ);
        String siteId = (String) paramMap.get("site");
        // The area comes from getDefaultArea and is required; without it the order cannot be
        // placed.
        AreaEntity area = getDefaultArea(siteId);
        order.setArea(area);
        if (area == null) {
            throw new APIException("无可用区域");
        }

        // The tag value is a business sub-system id; the sub-system is loaded and linked only when
        // the tag is not blank.
        if (paramMap.containsKey("tag") && StringUtils.isNotBlank((String) paramMap.get("tag"))) {
            String businessSubSystemId = (String) paramMap.get("tag");
            BusinessSubSystemEntity businessSubSystem = businessSubSystemDao.get(businessSubSystemId);
            order.setBusinessSubSystem(businessSubSystem);
        }
        order.setServName(StringUtils.trim((String) paramMap.get("servName")));
        // A new order always starts at number 1, unapproved, with owner and creator both set to
        // the current user.
        order.setNo(1);
        order.setType("create");
        order.setStatus("unapproved");
        boolean sharding = false;
        // Sharding defaults to false when the request omits it or sends null.
        if (paramMap.get("sharding") != null) {
            sharding = (Boolean) paramMap.get("sharding");
        }
        order.setSharding(sharding);
        UserEntity user = getUser();
        String username = user.getUsername();
        order.setOwner(username);
        order.setCreateDateTime(systemDao.getCurrentDateTime());
        order.setCreateUserLoginName(username);

        // 子工单实体组装
        List<SubOrderEntity> subOrders = buildSubOrders(paramMap);
        order.setSubOrders(subOrders);
        return order;
    }

    /**
     * 组装子工单实体
     */
    private List<SubOrderEntity> buildSubOrders(Map<String, Object> paramMap) throws APIException {

        String dfServCode = (String) paramMap.get("definitionServ");
        // The allowed sub-service definitions for the service code are loaded once and matched by
        // name against each requested entry.
        List<DefinitionSubServEntity> dfSubServs = definitionSubServDao.listByDefinitionServCode(dfServCode);

        List<Map<String, Object>> dfSubServs_input = (List<Map<String, Object>>) paramMap.get("definitionSubServs");
        List<SubOrderEntity> subOrders = new ArrayList<>(dfSubServs_input.size());
        // Requested entries whose name matches no definition are skipped, so the result may be
        // shorter than the input; the first matching definition wins.
        for (Map<String, Object> map : dfSubServs_input) {
            for (DefinitionSubServEntity dfSubServ : dfSubServs) {
                if (dfSubServ.getName().equals(map.get("name"))) {
                    SubOrderEntity subOrder = new SubOrderEntity();
                    subOrders.add(subOrder);
                    subOrder.setId(PrimaryKeyUtils.uniqueId());
                    subOrder.setDefinitionSubServ(dfSubServ);
                    // Architecture and scale default to the definition's defaults and are replaced
                    // only when the request names them.
                    DefinitionSubServArchEntity dfSubServArch = dfSubServ.getDefaultDefinitionSubServArch();
                    DefinitionSubServUnitScaleEntity dfSubServUnitScale = dfSubServ.getDefaultDefinitionSubServUnitScale();

                    // 查询可用子服务软件镜像
                    SubServSoftwareImageEntity subServSoftwareImage = null;
                    String siteId = (String) paramMap.get("site");
                    // The image list is queried and required to be non-empty even when the request
                    // supplies its own image id; its first entry is the default image.
                    List<SubServSoftwareImageEntity> subServSoftwareImages = subServSoftwareImageDao.listSubServSoftwareImageVersion(siteId, dfSubServ.getName(), true);

                    if (subServSoftwareImages.size() == 0) {
                        throw new APIException(dfSubServ.getName() + "无可用镜像版本");
                    }

                    subServSoftwareImage = subServSoftwareImages.get(0);

                    // Bandwidth defaults to 0, directory types and sizes to the definition's
                    // defaults, and mixed and high availability to false.
                    Integer networkBandWidth = 0;
                    String dataDirDeviceType = dfSubServ.getDefaultDataDirDeviceType();
                    Long dataDirSize = dfSubServ.getDefaultDataDirSize();
                    String logDirDeviceType = dfSubServ.getDefaultLogDirDeviceType();
                    Long logDirSize = dfSubServ.getDefaultLogDirSize();
                    Boolean mixed = false;
                    Boolean highAvailable = false;

                    if (map.containsKey("arch")) {
                        // A requested architecture, scale or image is stored as an object holding
                        // only the id; save later reloads the order to get full fields.
                        dfSubServArch = new DefinitionSubServArchEntity();
                        dfSubServArch.setId((String) map.get("arch"));
                    }
                    if (map.containsKey("scale")) {
                        dfSubServUnitScale = new DefinitionSubServUnitScaleEntity();
                        dfSubServUnitScale.setId((String) map.get("scale"));
                    }
                    if (map.containsKey("softwareImage")) {
                        String subServSoftwareImageId = (String) map.get("softwareImage");
                        subServSoftwareImage = new SubServSoftwareImageEntity();
                        subServSoftwareImage.setId(subServSoftwareImageId);
                    }
                    if (map.containsKey("networkBandwidth")) {
                        networkBandWidth = (Integer) map.get("networkBandwidth");
                    }
                    if (map.containsKey("dataDirDeviceType")) {
                        dataDirDeviceType = (String) map.get("dataDirDeviceType");
                    }
                    if (map.containsKey("dataDirSize")) {
                        // Sizes are read through Number, so both integer and long JSON values are
                        // accepted and widened to long.
                        dataDirSize = ((Number) map.get("dataDirSize")).longValue();
                    }
                    if (map.containsKey("logDirDeviceType")) {
                        logDirDeviceType = (String) map.get("logDirDeviceType");
                    }
                    if (map.containsKey("logDirSize")) {
                        logDirSize = ((Number) map.get("logDirSize")).longValue();
                    }
                    if (map.containsKey("mixed")) {
                        mixed = (Boolean) map.get("mixed");
                    }
                    if (map.containsKey("highAvailable")) {
                        highAvailable = (Boolean) map.get("highAvailable");
                    }
                    subOrder.setDefinitionSubServArch(dfSubServArch);
                    subOrder.setDefinitionSubServUnitScale(dfSubServUnitScale);
                    subOrder.setSubServSoftwareImage(subServSoftwareImage);
                    subOrder.setNetworkBandwidth(networkBandWidth);
                    subOrder.setDataDirDeviceType(dataDirDeviceType);
                    subOrder.setDataDirSize(dataDirSize);
                    subOrder.setLogDirDeviceType(logDirDeviceType);
                    subOrder.setLogDirSize(logDirSize);
                    subOrder.setMixed(mixed);
                    subOrder.setHighAvailable(highAvailable);
                    break;
                }
            }
        }
        return subOrders;
    }

    /**
     * 更新入参封装
     */
    private OrderEntity buildOrderToUpdate(Map<String, Object> paramMap) {
        // Loads the stored order and applies only the keys present in the request; the result is
        // not saved here.
        String orderId = (String) paramMap.get("orderId");
        OrderEntity order = orderDao.get(orderId);

        if (paramMap.containsKey("site")) {
            String siteId = (String) paramMap.get("site");
            // When the site changes, a default area for the new site is chosen; if none exists, an
            // IllegalStateException is thrown.
            if (!order.getArea().getSite().getId().equals(siteId)) {
                AreaEntity area = getDefaultArea(siteId);
                if (area == null) {
                    throw new IllegalStateException("无可用区域");
                }
                order.setArea(area);
            }
        }

        // An explicit area is applied after the site step, so it wins over the area chosen from
        // the site.
        if (paramMap.containsKey("area")) {
            String areaId = (String) paramMap.get("area");
            if (!order.getArea().getId().equals(areaId)) {
                AreaEntity area = areaDao.get(areaId);
                order.setArea(area);
            }
        }

        if (paramMap.containsKey("sharding")) {
            order.setSharding((Boolean) paramMap.get("sharding"));
        }

        // Requested sub-services are matched to existing sub-orders by definition name; unmatched
        // names are ignored, and only the first matching sub-order is changed.
        List<Map<String, Object>> dfSubServs = (List<Map<String, Object>>) paramMap.get("definitionSubServs");
        if (dfSubServs != null) {
            List<SubOrderEntity> subOrders = order.getSubOrders();
            for (Map<String, Object> map : dfSubServs) {
                for (SubOrderEntity subOrder : subOrders) {
                    DefinitionSubServEntity dfSubServ = subOrder.getDefinitionSubServ();
                    if (dfSubServ.getName().equals(map.get("name"))) {

                        if (map.containsKey("arch")) {
                            // Unlike buildSubOrders, architecture, scale and image are loaded in
                            // full from their DAOs here.
                            DefinitionSubServArchEntity dfSubServArch = definitionSubServArchDao.get((String) map.get("arch"));
                            subOrder.setDefinitionSubServArch(dfSubServArch);
                        }
                        if (map.containsKey("scale")) {
                            DefinitionSubServUnitScaleEntity dfSubServUnitScale = definitionSubServUnitScaleDao.get((String) map.get("scale"));
                            subOrder.setDefinitionSubServUnitScale(dfSubServUnitScale);
                        }
                        if (map.containsKey("softwareImage")) {
                            SubServSoftwareImageEntity subServSoftwareImage = subServSoftwareImageDao.get((String) map.get("softwareImage"));
                            subOrder.setSubServSoftwareImage(subServSoftwareImage);
                        }
                        if (map.containsKey("networkBandwidth")) {
                            Integer networkBandWidth = (Integer) map.get("networkBandwidth");
                            subOrder.setNetworkBandwidth(networkBandWidth);
                        }
                        if (map.containsKey("dataDirDeviceType")) {
                            subOrder.setDataDirDeviceType((String) map.get("dataDirDeviceType"));
                        }
                        if (map.containsKey("dataDirSize")) {
                            subOrder.setDataDirSize(((Number) map.get("dataDirSize")).longValue());
                        }
                        if (map.containsKey("logDirDeviceType")) {
                            subOrder.setLogDirDeviceType((String) map.get("logDirDeviceType"));
                        }
                        if (map.containsKey("logDirSize")) {
                            subOrder.setLogDirSize(((Number) map.get("logDirSize")).longValue());
                        }
                        if (map.containsKey("mixed")) {
                            subOrder.setMixed((Boolean) map.get("mixed"));
                        }
                        if (map.containsKey("highAvailable")) {
                            subOrder.setHighAvailable((Boolean) map.get("highAvailable"));
                        }
                        break;
                    }
                }
            }
        }
        return order;
    }

    private ServEntity buildServ(OrderEntity order, Date nowDate) throws APIException {
        // Builds an unsaved service for the order, marked not yet created successfully, with one
        // sub-service per sub-order.
        ServEntity serv = new ServEntity();
        serv.setId(PrimaryKeyUtils.uniqueId());
        serv.setOrder(order);
        serv.setServName(getServName(order.getServName(), order.getNo()));
        serv.setCreateSuccessFlg(false);
        // 服务的创建时间使用传入的创建时间
        serv.setCreateDateTime(nowDate);
        UserEntity user = getUser();
        String username = user.getUsername();
        serv.setCreateUserLoginName(username);

        // 子服务实体组装
        List<PortEntity> unusedPorts = portDao.listUnused(order.getArea().getSite().getId());
        List<SubOrderEntity> subOrders = order.getSubOrders();
        if (unusedPorts.size() < subOrders.size()) {
            throw new APIException("端口不足");
        }
        List<SubServEntity> subServs = new ArrayList<>(subOrders.size());

        for (int i = 0; i < subOrders.size(); i++) {
            SubOrderEntity subOrder = subOrders.get(i);

            SubServEntity subServ = new SubServEntity();
            subServ.setId(PrimaryKeyUtils.uniqueId());
            subServ.setSubOrder(subOrder);
            // Ports are paired with sub-orders by position: sub-order i takes the i-th unused
            // port.
            PortEntity unusedPort = unusedPorts.get(i);
            subServ.setPort(unusedPort);

            // 子服务单元实体组装
            int unitNum = subOrder.getDefinitionSubServArch().getUnitNum();
            List<UnitEntity> units = new ArrayList<UnitEntity>(unitNum);
            for (int j = 0; j < unitNum; j++) {
                UnitEntity unit = new UnitEntity();
                unit.setId(PrimaryKeyUtils.uniqueId());
                units.add(unit);
            }
            subServ.setUnits(units);
            subServs.add(subServ);
        }
        serv.setSubServs(subServs);
        return serv;
    }

    private TaskEntity buildCreateServTask(ServEntity serv, OperateLogEntity operateLog) {
        // The create task targets the service, starts in create_running at the operate log's time,
        // and lists the owner of the order while recording the current user as creator.
        TaskEntity task = new TaskEntity();
        task.setId(PrimaryKeyUtils.uniqueId());
        task.setSite(serv.getOrder().getArea().getSite());
        task.setObjType("serv");
        task.setObjId(serv.getId());
        task.setObjName(serv.getServName());
        task.setObj(serv);
        task.setActionType("create");
        task.setOperateLog(operateLog);
        UserEntity user = getUser();
        String username = user.getUsername();
        task.setOwner(serv.getOrder().getOwner());
        task.setCreateUserLoginName(username);
        task.setStatus("create_running");
        task.setStartDateTime(operateLog.getCreateDateTime());

        // 子任务实体组装
        List<SubTaskEntity> subTasks = buildCreateServSubTasks(serv, task.getStartDateTime());
        task.setSubTasks(subTasks);
        return task;
    }

    /**
     * 创建服务子任务组装
     */
    private List<SubTaskEntity> buildCreateServSubTasks(ServEntity serv, Date date) {
        // Create sub-tasks numbered from priority 1, so the first one starts as running.
        return buildCreateServSubTasks(serv, date, 1);
    }

    /**
     * 子任务组装
     */
    public List<SubTaskEntity> buildCreateServSubTasks(ServEntity serv, Date date, int startPriority) {
        // Priorities are consecutive from startPriority in the order left by sortByPriorityASC;
        // only a sub-task whose priority is 1 starts running with the start date, all others are
        // notRun.
        List<SubServEntity> subServs = serv.getSubServs();
        List<SubTaskEntity> subTasks = new ArrayList<>();
        sortByPriorityASC(subServs);

        for (SubServEntity subServ : subServs) {
            SubTaskEntity subTask = new SubTaskEntity();
            subTasks.add(subTask);
            subTask.setId(PrimaryKeyUtils.uniqueId());
            subTask.setObjType("subserv");
            subTask.setObjId(subServ.getId());
            subTask.setObjName(subServ.getSubOrder().getDefinitionSubServ().getName());
            subTask.setObj(subServ);
            subTask.setActionType("create");
            subTask.setAsync(true);
            // A sub-task without a cached configuration for its type and action gets a timeout of
            // 0.
            DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
            if (dfSubTaskConfig == null) {
                subTask.setTimeout(0);
            } else {
                subTask.setTimeout(dfSubTaskConfig.getTimeout());
            }
            if (startPriority == 1) {
                subTask.setStatus("running");
                subTask.setStartDateTime(date);
            } else {
                subTask.setStatus("notRun");
            }
            // The compose value of the sub-service definition selects the create endpoint.
            String url = "/v1.0/services?compose=" + subServ.getSubOrder().getDefinitionSubServ().getCompose();
            subTask.setUrl(url);
            subTask.setMethodType("POST");
            String subTaskParam = buildParamForCreateSubServ(subServ, serv);
            subTask.setParam(subTaskParam);
            subTask.setPriority(startPriority);
            startPriority++;
        }

        // 根据服务定义，拼装link子任务
        String defitionServCode = serv.getOrder().getDefinitionServ().getCode();
        // Only these two service codes get an extra link sub-task after all create sub-tasks; with
        // two sub-services and startPriority 1, the link gets priority 3 and starts as notRun.
        if ("upsql_upproxy_swm".equals(defitionServCode)
            || "upredis_urproxy_sentinel".equals(defitionServCode)) {
            SubTaskEntity subTask_link = new SubTaskEntity();
            subTasks.add(subTask_link);
            subTask_link.setId(PrimaryKeyUtils.uniqueId());
            subTask_link.setObjType("subserv");
            // The link sub-task points at the whole service, carries no object, and has "dynamic"
            // as its parameter.
            subTask_link.setObjId(serv.getId());
            subTask_link.setObjName(serv.getServName());
            subTask_link.setObj(null);
            subTask_link.setActionType("link");
            subTask_link.setAsync(true);
            DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache("subserv", "link");
            if (dfSubTaskConfig == null) {
                subTask_link.setTimeout(0);
            } else {
                subTask_link.setTimeout(dfSubTaskConfig.getTimeout());
            }
            if (startPriority == 1) {
                subTask_link.setStatus("running");
                subTask_link.setStartDateTime(date);
            } else {
                subTask_link.setStatus("notRun");
            }
            String url = "/v1.0/services/link";
            subTask_link.setUrl(url);
            subTask_link.setMethodType("POST");
            subTask_link.setParam("dynamic");
            subTask_link.setPriority(startPriority);
            startPriority++;
        }
        return subTasks;
    }

    /**
     * 扩容服务任务组装
     */
    public TaskEntity buildScaleUpServTask(ServEntity serv, OperateLogEntity operateLog) {
        // Same shape as the create task, but with scale_up action and status and scale-up
        // sub-tasks.
        TaskEntity task = new TaskEntity();
        task.setId(PrimaryKeyUtils.uniqueId());
        task.setSite(serv.getOrder().getArea().getSite());
        task.setObjType("serv");
        task.setObjId(serv.getId());
        task.setObjName(serv.getServName());
        task.setObj(serv);
        task.setActionType("scale_up");
        task.setOperateLog(operateLog);
        UserEntity user = getUser();
        String username = user.getUsername();
        task.setOwner(serv.getOrder().getOwner());
        task.setCreateUserLoginName(username);
        task.setStatus("scale_up_running");
        task.setStartDateTime(operateLog.getCreateDateTime());

        // 子任务实体组装
        List<SubTaskEntity> subTasks = buildScaleUpServSubTasks(serv, task.getStartDateTime());
        task.setSubTasks(subTasks);
        return task;
    }

    /**
     * 子任务组装
     */
    public List<SubTaskEntity> buildScaleUpServSubTasks(ServEntity serv, Date date) {
        List<SubServEntity> subServs = serv.getSubServs();
        List<SubTaskEntity> subTasks = new ArrayList<>();
        sortByPriorityASC(subServs);
        // Priorities restart at 1 for each call, so exactly the first sub-service's sub-task
        // starts running.
        int priority = 1;
        for (SubServEntity subServ : subServs) {
            String subServType = subServ.getSubOrder().getDefinitionSubServ().getName();
            SubTaskEntity subTask = new SubTaskEntity();
            subTasks.add(subTask);
            subTask.setId(PrimaryKeyUtils.uniqueId());
            subTask.setObjType("subserv");
            subTask.setObjId(subServ.getId());
            subTask.setObjName(subServType);
            subTask.setObj(subServ);
            subTask.setActionType("scale_up");
            subTask.setAsync(true);
            DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
            if (dfSubTaskConfig == null) {
                subTask.setTimeout(0);
            } else {
                subTask.setTimeout(dfSubTaskConfig.getTimeout());
            }
            if (priority == 1) {
                subTask.setStatus("running");
                subTask.setStartDateTime(date);
            } else {
                subTask.setStatus("notRun");
            }
            // The update endpoint is addressed by the sub-service's relate id.
            String url = "/v1.0/services/" + subServ.getRelateId() + "/update";
            subTask.setUrl(url);
            subTask.setMethodType("POST");

            String subTaskParam = buildScaleUpSubServParam(subServ);
            subTask.setParam(subTaskParam);
            subTask.setPriority(priority);
            priority++;
        }
        return subTasks;
    }

    private String buildScaleUpSubServParam(SubServEntity subServ) {
        // Sends CPU and memory from the sub-order's scale, only the DAT volume size, and the
        // network bandwidth; an unset bandwidth fails when it is unboxed to int.
        JSONObject paramInfo = new JSONObject();
        DefinitionSubServUnitScaleEntity scale = subServ.getSubOrder().getDefinitionSubServUnitScale();

        JSONObject requireInfo = new JSONObject();
        paramInfo.put("require", requireInfo);
        requireInfo.put("ncpu", scale.getCpuNum());
        requireInfo.put("memory", scale.getMemSize());

        JSONArray volumesInfo = new JSONArray();
        paramInfo.put("volumes", volumesInfo);

        JSONObject volume_dataInfo = new JSONObject();
        volumesInfo.add(volume_dataInfo);
        volume_dataInfo.put("name", "DAT");
        volume_dataInfo.put("size", subServ.getSubOrder().getDataDirSize());
        JSONArray networksInfo = new JSONArray();
        paramInfo.put("networks", networksInfo);
        JSONObject networkInfo = new JSONObject();
        int bandwidth = subServ.getSubOrder().getNetworkBandwidth();
        networkInfo.put("bandwidth", bandwidth);

        networksInfo.add(networkInfo);
        return paramInfo.toJSONString();
    }

    /**
     * 镜像升级任务组装
     */
    public TaskEntity buildUpdateImageVersionTask(ServEntity serv, OperateLogEntity operateLog) {
        // Same shape as the create task, but with image_update action and status and image-update
        // sub-tasks.
        TaskEntity task = new TaskEntity();
        task.setId(PrimaryKeyUtils.uniqueId());
        task.setSite(serv.getOrder().getArea().getSite());
        task.setObjType("serv");
        task.setObjId(serv.getId());
        task.setObjName(serv.getServName());
        task.setObj(serv);
        task.setActionType("image_update");
        task.setOperateLog(operateLog);
        UserEntity user = getUser();
        String username = user.getUsername();
        task.setOwner(serv.getOrder().getOwner());
        task.setCreateUserLoginName(username);
        task.setStatus("image_update_running");
        task.setStartDateTime(operateLog.getCreateDateTime());

        // 子任务实体组装
        List<SubTaskEntity> subTasks = buildUpdateImageVersionSubTasks(serv, task.getStartDateTime());
        task.setSubTasks(subTasks);
        return task;
    }

    /**
     * 镜像升级子任务组装
     */
    public List<SubTaskEntity> buildUpdateImageVersionSubTasks(ServEntity serv, Date date) {
        List<SubServEntity> subServs = serv.getSubServs();
        List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>();
        sortByPriorityASC(subServs);
        // As in scale-up, numbering starts at 1 and only the first sub-task is running.
        int priority = 1;
        for (SubServEntity subServ : subServs) {
            String subServType = subServ.getSubOrder().getDefinitionSubServ().getName();
            SubTaskEntity subTask = new SubTaskEntity();
            subTasks.add(subTask);
            subTask.setId(PrimaryKeyUtils.uniqueId());
            subTask.setObjType("subserv");
            subTask.setObjId(subServ.getId());
            subTask.setObjName(subServType);
            subTask.setObj(subServ);
            subTask.setActionType("image_update");
            subTask.setAsync(true);
            DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
            if (dfSubTaskConfig == null) {
                subTask.setTimeout(0);
            } else {
                subTask.setTimeout(dfSubTaskConfig.getTimeout());
            }
            if (priority == 1) {
                subTask.setStatus("running");
                subTask.setStartDateTime(date);
            } else {
                subTask.setStatus("notRun");
            }
            // The target image is passed in the query by its relate id, so the sub-task carries no
            // body.
            String url = "/v1.0/services/" + subServ.getRelateId() + "/image/update?image=" + subServ.getSubOrder().getSubServSoftwareImage().getRelateId();
            subTask.setUrl(url);
            subTask.setMethodType("POST");
            subTask.setParam(null);
            subTask.setPriority(priority);
            priority++;
        }
        return subTasks;
    }

    private String buildParamForCreateSubServ(SubServEntity subServ, ServEntity serv) {

        JSONObject paramJson = new JSONObject();

        SubOrderEntity subOrder = subServ.getSubOrder();
        DefinitionSubServEntity dfSubServ = subOrder.getDefinitionSubServ();

        // The request name is the sub-service id and the tag is the service name.
        paramJson.put("name", subServ.getId());
        paramJson.put("high_available", subServ.getSubOrder().getHighAvailable());

        JSONObject imageJson = new JSONObject();
        paramJson.put("image", imageJson);
        imageJson.put("id", subOrder.getSubServSoftwareImage().getRelateId());

        DefinitionSubServArchEntity dfSubServArch = subOrder.getDefinitionSubServArch();
        DefinitionSubServUnitScaleEntity dfSubServUnitScale = subOrder.getDefinitionSubServUnitScale();

        paramJson.put("tag", serv.getServName());

        JSONObject architectureJson = new JSONObject();
        paramJson.put("architecture", architectureJson);
        // Architecture mode, code and unit count come from the sub-order's architecture
        // definition.
        architectureJson.put("mode", dfSubServArch.getType());
        architectureJson.put("code", dfSubServArch.getCode());
        architectureJson.put("unit_num", dfSubServArch.getUnitNum());

        JSONObject unitRequireJson = new JSONObject();
        paramJson.put("unit_require", unitRequireJson);

        JSONObject requireJson = new JSONObject();
        unitRequireJson.put("require", requireJson);
        requireJson.put("ncpu", dfSubServUnitScale.getCpuNum());
        requireJson.put("memory", dfSubServUnitScale.getMemSize());

        JSONArray volumesJsonArray = new JSONArray();
        unitRequireJson.put("volumes", volumesJsonArray);

        JSONObject volumeJson_data = new JSONObject();
        volumesJsonArray.add(volumeJson_data);
        volumeJson_data.put("name", "DAT");
        // DAT and LOG volume types are mapped from dictionary codes through definitionCache; the
        // NFS volume carries only its type.
        volumeJson_data.put("type", definitionCache.getDefinitionCodeFromCache("data_dir_type", subOrder.getDataDirDeviceType()));
        volumeJson_data.put("size", subOrder.getDataDirSize());

        JSONObject volumeJson_log = new JSONObject();
        volumesJsonArray.add(volumeJson_log);
        volumeJson_log.put("name", "LOG");
        volumeJson_log.put("type", definitionCache.getDefinitionCodeFromCache("log_dir_type", subOrder.getLogDirDeviceType()));
        volumeJson_log.put("size", subOrder.getLogDirSize());

        JSONObject volumeJson_nfs = new JSONObject();
        volumeJson_nfs.put("type", "NFS");
        volumesJsonArray.add(volumeJson_nfs);

        JSONArray networksJsonArray = new JSONArray();
        unitRequireJson.put("networks", networksJsonArray);

        JSONObject networkJson = new JSONObject();
        int bandwidth = subOrder.getNetworkBandwidth();
        networkJson.put("bandwidth", bandwidth);
        networksJsonArray.add(networkJson);

        // 获取cluster
        String areaId = serv.getOrder().getArea().getId();
        // Candidate clusters are those of the order's area with the sub-order's mixed flag and
        // enabled, kept only when their comma-separated names include this sub-service name
        // exactly; for example "a,b" matches "b" but not "ab".
        List<ClusterEntity> areaClusters = clusterDao.listByAreaIdAndMixedAndEnabled(areaId, subServ.getSubOrder().getMixed(), true);
        List<ClusterEntity> clusters = new ArrayList<>();
        for (ClusterEntity cluster : areaClusters) {
            String definitionSubServNames = cluster.getDefinitionSubServNames();
            String[] dfSubServNameArr = definitionSubServNames.split(",");
            for (String dfSubServName : dfSubServNameArr) {
                if (dfSubServName.equals(dfSubServ.getName())) {
                    clusters.add(cluster);
                    break;
                }
            }
        }
        // cluster_id lists each kept cluster's relate id, and networking maps that relate id to
        // the ids of its networkings.
        String[] clusterIdArr = new String[clusters.size()];
        Map<String, String[]> networkingMap = new HashMap<>();
        for (int i = 0; i < clusters.size(); i++) {
            ClusterEntity cluster = clusters.get(i);
            clusterIdArr[i] = cluster.getRelateId();

            List<NetworkingEntity> networkings = cluster.getNetworkings();
            String[] networkingIdArr = new String[networkings.size()];
            for (int j = 0; j < networkings.size(); j++) {
                NetworkingEntity networking = networkings.get(j);
                networkingIdArr[j] = networking.getId();
            }
            networkingMap.put(cluster.getRelateId(), networkingIdArr);
        }

        paramJson.put("cluster_id", clusterIdArr);
        paramJson.put("networking", networkingMap);

        JSONObject optsJson = new JSONObject();
        paramJson.put("opts", optsJson);
        // Options hold a fixed character-set setting plus the sub-service's port, keyed by its
        // definition's port key.
        optsJson.put("mysqld::character_set_server", "utf8");
        optsJson.put(dfSubServ.getPortKey(), subServ.getPort().getPortValue());

        return paramJson.toJSONString();
    }
}
