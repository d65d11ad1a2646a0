/*
 * Validates network segment (IP range) requests before they are saved, updated, enabled, disabled
 * or removed. Each check returns a CheckResult that carries the status and message of the first
 * rule that fails, or a fresh CheckResult with no status set when every rule passes. Save and
 * update each run a format stage that looks only at the parameter map, then a logic stage that
 * queries siteDao and networkingDao, which are inherited from BaseCheck. The logic stage runs only
 * after the format stage has passed, so it can assume the fields are present and well formed.
 * Enable, disable and remove take an entity that is already loaded and check that it exists and
 * what its enabled flag is.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.NetworkingEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.util.IpV4Utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 
  * <p>类名: NetworkingCheck</p>
  *
  * <p>功能描述: 网段检查</p>
 */
@Service
public class NetworkingCheck extends BaseCheck {

	/**
	 * 
	  * <p>方法名: checkSave</p>
	  * <p>功能描述: 保存检查</p>
	  * <p>参数 paramMap [site：所属站点<br>name：名称<br>startIp：起始IP<br>endIp：结束IP<br>gateway：网关<br>prefix：前缀<br>
	  * vlanId：vlanId<br>(description：描述)]</p>
	  * <p>返回类型: CheckResult</p>
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		// The format stage must come first because checkSaveLogic casts, compares and splits the
		// same fields without null checks, for example splitting endIp on dots.
		CheckResult chkRS = checkSaveNonLogic(paramMap);
		if (chkRS.isError()) return chkRS;
		
		chkRS = this.checkSaveLogic(paramMap);
		if (chkRS.isError()) return chkRS;
		
		return chkRS;
	}
	
	/**
	 * 
	 * <p>方法名：checkUpdate</p>
	 * <p>功能描述：更新网段检查</p>
	 * <p>参数：networkingId:网段编号
	 *      (name:名称)
	 *    	(description:描述)</p>
	 * <p>返回类型: CheckResult</p>
	 */
	public CheckResult checkUpdate(Map<String, Object> paramMap) throws APIException {
		// checkUpdateLogic calls name.equals on the new name, so it depends on this stage having
		// already rejected a name key that is present but blank.
		CheckResult chkRS = checkUpdateNonLogic(paramMap);
		if (chkRS.isError()) return chkRS;
		
		chkRS = this.checkUpdateLogic(paramMap);
		if (chkRS.isError()) return chkRS;
		
		return chkRS;
	}

	/**
	 * 
	  * <p>方法名: checkEnable</p>
	  * <p>功能描述: 启用检查</p>
	  * <p>参数 networking 网段</p>
	  * <p>返回类型: CheckResult</p>
	 */
	public CheckResult checkEnable(NetworkingEntity networking) {
		CheckResult chkRS = new CheckResult();
		
		// 1、网段是否存在
		if (networking == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "网段"));
			return chkRS;
		}
		
		// 2、是否可以启用：原状态为启用时
		if (networking.getEnabled()) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该条记录已经是启用状态");
			return chkRS;
		}
		
		
		return chkRS;
	}
	
	/**
	 * 
	  * <p>方法名: checkDisable</p>
	  * <p>功能描述: 停用检查</p>
	  * <p>参数 networking 网段</p>
	  * <p>返回类型: CheckResult</p>
	 */
	public CheckResult checkDisable(NetworkingEntity networking) {
		CheckResult chkRS = new CheckResult();
		
		// 1、网段是否存在
		if (networking == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "网段"));
			return chkRS;
		}
		
		// 2、是否可以停用：原状态为禁用时
		if (!networking.getEnabled()) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该条记录已经是停用状态");
			return chkRS;
		}
		
		
		return chkRS;
	}
	
	/**
	 * 
	  * <p>方法名: checkRemove</p>
	  * <p>功能描述: 删除检查</p>
	  * <p>参数 networking 网段</p>
	  * <p>返回类型: CheckResult</p>
	 */
	public CheckResult checkRemove(NetworkingEntity networking) throws APIException {
		CheckResult chkRS = new CheckResult();
		
		// 1、网段是否存在
		if (networking == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "网段"));
			return chkRS;
		}
		
		// 2、是否可以删除：启用状态下不能删除
		if (networking.getEnabled()) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg(MessageFormat.format("该{0}处于启用状态，无法删除", "网段"));
			return chkRS;
		}
		
		// 3、网段是否有关联数据： 该网段是否已经关联集群
		ClusterEntity cluster = networking.getCluster();
		// A cluster object with a blank id counts as no link, so only a cluster with a non-blank
		// id blocks removal.
		if (cluster != null && StringUtils.isNotBlank(cluster.getId())) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该网段已关联集群，无法删除");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * 默认参数为必填，可选参数在括号中注明
	 * <p>方法名：checkSaveNonLogic</p>
	 * <p>功能描述：保存网段数据合法性检查</p>
	 * <p>参数：paramMap [site：所属站点
	 					 name:名称
						 startIp:起始IP
						 endIp:结束IP
						 gateway:网关
					 	 prefix:前缀
						 vlanId:vlanId
						 (description:描述)]</p>
	 * <p>返回类型: CheckResult</p>
	 */
	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		
		// 所属站点
		String siteId = (String)paramMap.get("site");
		if (StringUtils.isBlank(siteId)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属站点"));
			return chkRS;
		}
		
		// 名称
		String name = (String)paramMap.get("name");
		if (StringUtils.isBlank(name)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "网段名称"));
			return chkRS;
		}
		
		// Length is measured after trimming, so a 66-character name with one leading and one
		// trailing space counts as 64 and passes.
		if (StringUtils.trim(name).length() > 64) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "网段名称", 64));
			return chkRS;
		}
		
		// 起始IP
		String startIp = (String)paramMap.get("startIp");
		if (StringUtils.isBlank(startIp)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "起始IP"));
			return chkRS;
		}

		if (!IpV4Utils.ipV4Validate(startIp)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误", "起始IP"));
			return chkRS;
		}
		
		// 结束IP
		String endIp = (String)paramMap.get("endIp");
		
		if (StringUtils.isBlank(endIp)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "结束IP"));
			return chkRS;
		}
		
		if (!IpV4Utils.ipV4Validate(endIp)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误", "结束IP"));
			return chkRS;
		}
		
		// 网关
		String gateway = (String)paramMap.get("gateway");
		if (StringUtils.isBlank(gateway)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "网关"));
			return chkRS;
		}
		
		if (!IpV4Utils.ipV4Validate(gateway)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误", "网关"));
			return chkRS;
		}
		
		// 掩码
		Integer prefix = (Integer)paramMap.get("prefix");
		if (prefix == null) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "掩码"));
			return chkRS;
		}
		
		// Both bounds are inclusive: 0 and 32 pass, while -1 and 33 fail with status 400.
		if (prefix < 0 || prefix > 32) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "掩码", 0, 32));
			return chkRS;
		}
		
		// vlanId
		Integer vlandId = (Integer)paramMap.get("vlanId");
		if (vlandId == null) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "VLAN ID"));
			return chkRS;
		}
		
		// The allowed range is 0 to 10240, with both ends inclusive.
		if (vlandId < 0 || vlandId > 10240) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "VLAN ID", 0, 10240));
			return chkRS;
		}
		
		// description is optional, and a key that is present with a null value passes because
		// StringUtils.length of null is 0.
		if (paramMap.containsKey("description")) {
			// 描述
			String description = (String)paramMap.get("description");
			if (StringUtils.length(StringUtils.trim(description)) > 256) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
				return chkRS;
			}
		}

		return chkRS;
	}
	
	/**
	 * <p>方法名：checkSaveLogic</p>
	 * <p>功能描述：保存网段数据逻辑检查</p>
	 * <p>参数：paramMap [site：所属站点
					 name:名称
					 startIp:起始IP
					 endIp:结束IP
					 gateway:网关
				 	 prefix:前缀
					 vlanId:vlanId
					 (description:描述)]</p>
	 * <p>返回类型: CheckResult</p>
	 */
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		// 1、所属站点是否存在
		String siteId = (String)paramMap.get("site");
		// siteId is known to be non-blank here, so only whether the site exists is in question.
		SiteEntity site = siteDao.get(siteId);
		if (site == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属站点"));
			return chkRS;
		}
		
		// 2、已存在检查：站点下存在相同名称的网段
		String name = (String)paramMap.get("name");
		// The duplicate lookup uses the untrimmed name, while the length rule above measured the
		// trimmed one.
		int resuult = networkingDao.countBySiteIdAndName(siteId, name);
		if (resuult > 0) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点下网段名称"));
			return chkRS;
		}
		
		// 3、起始IP校验
		// 3.1 在同一网段内
		String startIp = (String)paramMap.get("startIp");
		String endIp = (String)paramMap.get("endIp");
		if (!IpV4Utils.checkSameSegmentByDefault(startIp, endIp)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg("起始IP和结束IP必须在同一个网段内");
			return chkRS;
		}
		
		// 3.2 结束IP 必须大于起始IP
		if (IpV4Utils.compareIpV4s(startIp, endIp) != -1) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg("结束IP必须大于起始IP");
			return chkRS;
		}
		
		// 4、网关：网关的IP地址必须和起始IP同网段
		String gateway = (String)paramMap.get("gateway");
		// The gateway is compared with startIp only; endIp was tied to startIp in step 3.1.
		if (!IpV4Utils.checkSameSegmentByDefault(startIp, gateway)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg("IP地址和网关必须在同一个网段内");
			return chkRS;
		}
		
		// 5、IP范围不能和站点下其他网段的IP范围重叠
		List<NetworkingEntity> networkings = networkingDao.listStartAndEndIpBySiteId(siteId);
		for (NetworkingEntity n : networkings) {
			// 网段相同
			if (IpV4Utils.checkSameSegmentByDefault(startIp, n.getStartIp())) {
				// Overlap is judged on the fourth octet alone: ranges [a,b] and [c,d] intersect
				// when b >= c and a <= d. For example, a new range 10..20 against an existing
				// 15..30 gives 20 >= 15 and 10 <= 30, so the result is status 409. A new range
				// 31..40 gives 31 <= 30 false, so it passes.
				int newEndIpNetworkingRight = Integer.parseInt(endIp.split("\\.")[3]);
				int nStartIpNetworkingRight = Integer.parseInt(n.getStartIp().split("\\.")[3]);
				int newStartIpNetworkingRight = Integer.parseInt(startIp.split("\\.")[3]);
				int nEndIpNetworkingRight = Integer.parseInt(n.getEndIp().split("\\.")[3]);
				// 按第四位比较，两段范围相交即为冲突
				if ((newEndIpNetworkingRight >= nStartIpNetworkingRight)
						&& (newStartIpNetworkingRight <= nEndIpNetworkingRight)) {
					chkRS.setStatus(409);
					chkRS.setErrorMsg("该站点下IP地址已存在");
					return chkRS;
				}
			}
		}

		return chkRS;
	}

	/**
	 * 默认参数为必填，可选参数在括号中注明
	 * <p>方法名：checkUpdateNonLogic</p>
	 * <p>功能描述：更新网段检查</p>
	 * <p>参数：networkingId:网段编号
						(name:名称)
						(description:描述)</p>
	 * <p>返回类型: CheckResult</p>
	 */
	private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		
		// networkingId is the only required update parameter.
		String networkingId = (String)paramMap.get("networkingId");
		// 网段编号
		if (StringUtils.isBlank(networkingId)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "网段编码"));
			return chkRS;
		}

		// name is optional on update, but if the key is present the name must be non-blank and at
		// most 64 characters after trimming.
		if (paramMap.containsKey("name")) {
			// 名称
			String name = (String)paramMap.get("name");
			if (StringUtils.isBlank(name)) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "网段名称"));
				return chkRS;
			}
			if (StringUtils.trim(name).length() > 64) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "网段名称", 64));
				return chkRS;
			}
		}
		
		if (paramMap.containsKey("description")) {
			// 描述
			String description = (String)paramMap.get("description");
			if (StringUtils.length(StringUtils.trim(description)) > 256) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
				return chkRS;
			}
		}
		
		return chkRS;
	}
	
	/**
	 * <p>方法名：checkUpdateLogic</p>
	 * <p>功能描述：更新网段逻辑检查</p>
	 * <p>参数：paramMap [networkingId:网段编号
					 (name:名称)
					 (description:描述)]</p>
	 * <p>返回类型: CheckResult</p>
	 */
	private CheckResult checkUpdateLogic(Map<String, Object> paramMap) throws APIException {
		CheckResult chkRS = new CheckResult();
		String networkingId = (String)paramMap.get("networkingId");
		
		// 1、网段是否存在
		NetworkingEntity networking = networkingDao.get(networkingId);
		if (networking == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "网段"));
			return chkRS;
		}
		
		// 2、判断是否启用状态，启用状态不可编辑
		if (networking.getEnabled()) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已处于启用状态，无法编辑", "网段"));
			return chkRS;
		}
		
		// 3、修改后名称
		if (paramMap.containsKey("name")) {
			String name = (String)paramMap.get("name");
			// The uniqueness query runs only when the name changes, so resubmitting the current
			// name does not count the segment itself as a duplicate. The comparison is exact, so a
			// name that differs only by surrounding spaces is still queried.
			if (!name.equals(networking.getName())) {
				// Uniqueness is scoped to the segment's own site, which is read from the loaded
				// entity because the update parameters carry no site.
				int resuult = networkingDao.countBySiteIdAndName(networking.getSite().getId(), name);
				if (resuult > 0) {
					chkRS.setStatus(409);
					chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点下网段名称"));
					return chkRS;
				}
			}
		}
		
		return chkRS;
	}
}
