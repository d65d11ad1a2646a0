/*
 * Checks a login request: the login name and password must both be non-blank, and the password is
 * hashed with EncryptionUtils.getMD5 before being looked up with the name through userDao. The
 * matched user must be enabled and have auth type native. A failed match returns 400, and a
 * matched but disabled or non-native account returns 403.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.util.EncryptionUtils;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LoginCheck extends BaseCheck {

    /**
     * 登录校验
     *
     * @param paramMap 参数Map
     *
     * @return 校验处理结果
     */
    public CheckResult checkLogin(Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();
        // 用户名
        String loginName = (String) paramMap.get("loginName");
        if (StringUtils.isBlank(loginName)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户名"));
            return chkRS;
        }
        // 密码
        String password = (String) paramMap.get("password");
        if (StringUtils.isBlank(password)) {
            chkRS.setStatus(400);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "密码"));
            return chkRS;
        }
        // The lookup below receives the hashed value, not the plain password.
        password = EncryptionUtils.getMD5(password);

        // 用户校验
        UserEntity user = userDao.getUser(loginName, password);
        if (user == null) {
            chkRS.setStatus(400);
            // An unknown name and a wrong password give the same message.
            chkRS.setErrorMsg("用户名或密码错误");
            return chkRS;
        }
        // Reached only after the credentials matched, so 403 separates an account that may not log
        // in from bad credentials.
        if (!user.getEnabled() || !"native".equals(user.getAuthType())) {
            chkRS.setStatus(403);
            chkRS.setErrorMsg("该用户无权登录");
            return chkRS;
        }

        return chkRS;
    }

}
