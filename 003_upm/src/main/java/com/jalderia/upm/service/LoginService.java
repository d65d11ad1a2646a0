/*
 * Logs a user in by validating the parameter map, loading the user by login name and hashed
 * password, recording an operate log, storing the user in the session under "user" and returning a
 * user DTO with its role. Logout invalidates the session, discarding that attribute. The DAOs,
 * session and logger used here are inherited from the base service.
 */
package com.jalderia.upm.service;

import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.LoginCheck;
import com.jalderia.upm.dto.UserDto;
import com.jalderia.upm.dto.UserRoleDto;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.entity.UserRoleEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.EncryptionUtils;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LoginService extends BaseService {

	@Resource
	private UserService userService;
	
	@Resource
	private UserRoleService userRoleService;
	
	@Resource
	private LoginCheck loginCheck;

	@Transactional(rollbackFor = APIException.class)
	public RespJson login(Map<String, Object> paramMap) throws APIException {
		try {
			CheckResult chkRS = loginCheck.checkLogin(paramMap);
			if (chkRS.isError()) {//验证错误返回错误信息
				logger.warn(chkRS.getErrorMsg());
				// A failed check is returned as a response rather than thrown, so nothing is
				// rolled back.
				return RespJsonFactory.build(chkRS.getStatus(),
						chkRS.getErrorMsg());
			}
			
			String loginName = (String) paramMap.get("loginName");
			String password = (String) paramMap.get("password");
			// The lookup compares this hash, so stored passwords must be hashed the same way.
			password = EncryptionUtils.getMD5(password);

			//验证通过后获取用户信息
			UserEntity user = userDao.getUser(loginName, password);

			//记录登录日志
			saveOperateLog("login",
					"login",
					user.getUsername(), user.getName(), user.getUsername(),
					systemDao.getCurrentDateTime());
			
			//将user保存到session中去
			session.setAttribute("user", user);
			
			//构建用户基础信息返回
			UserDto userDto = userService.buildUserBaseDto(user);

			//将用户角色信息加入dto中
			UserRoleEntity role = user.getUserRole();
			// A user without a role gets a DTO with no role set.
			if (role != null) {
				UserRoleDto roleDto = userRoleService.buildRoleBaseDto(role);
				userDto.setRole(roleDto);
			}

			return RespJsonFactory.buildOK(userDto);
			
		} catch (Exception e) {
			logger.error("账号密码验证异常", e);
			throw new APIException("账号密码验证异常:" + e.getMessage());
		}

	}

	public void logout(HttpServletRequest request) throws APIException {
		request.getSession().invalidate();
	}
}
