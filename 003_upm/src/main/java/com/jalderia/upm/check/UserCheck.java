/*
 * Validates user-management input and stored user records before save, update, password change,
 * password reset, enable and disable, and reports the first rule that fails as a CheckResult with
 * an HTTP status code and a Chinese message. Save and update run in two stages. The first checks
 * presence, trimmed length and phone or email shape using only the parameter map. The second
 * queries userDao and userRoleDao for duplicates or existence. checkSave and checkUpdate run the
 * second stage only when the first reports no error, and the DAOs and the phone and email
 * validators are inherited from BaseCheck.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.util.EncryptionUtils;

import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * A Spring-managed bean that declares no fields, so concurrent calls share only what BaseCheck
 * supplies, such as the DAOs.
 */
@Service
public class UserCheck extends BaseCheck{
    
    /**
     * 新增信息校验
     * @param paramMap 请求参数
     * @return 结果对象
     */
    public CheckResult checkSave(Map<String, Object> paramMap){
        
        // Format checks come first so that blank or oversized values are rejected before any DAO
        // count query runs.
        CheckResult chkRS = this.checkSaveNonLogic(paramMap);
        if (chkRS.isError())
            return chkRS;
        
        // Reached only when the format stage did not report an error. Its result replaces the
        // first and is returned whether or not it holds an error.
        chkRS = this.checkSaveLogic(paramMap);
        if (chkRS.isError())
            return chkRS;
        
        return chkRS;
    }
    
    /**
     * 更新信息校验
     * @param paramMap 请求参数
     * @return 结果对象
     */
    public CheckResult checkUpdate(Map<String, Object> paramMap){
        
        // Update treats most fields as optional, so this stage validates only the keys present in
        // the map. Username is the exception, because the logic stage looks the user up by it.
        CheckResult chkRS = this.checkUpdateNonLogic(paramMap);
        if (chkRS.isError())
            return chkRS;
        
        // Checks existence and uniqueness against stored data and relies on the previous stage
        // having rejected a blank username.
        chkRS = this.checkUpdateLogic(paramMap);
        if (chkRS.isError())
            return chkRS;
        
        return chkRS;
    }
    
    /**
     * 更新密码校验
     * @param paramMap 请求参数
     * @return 结果对象
     */
    public CheckResult checkUpdatePwd(Map<String, Object> paramMap){
        
        // One result object is used throughout. Each rule sets status and message and returns at
        // once, so at most one failure is reported. The order is: non-blank fields, old password
        // differs from new, user exists, auth type is native, old password matches, account
        // enabled.
        CheckResult chkRS = new CheckResult();
        
        //非空逻辑校验
        String username = (String)paramMap.get("username");
        if (StringUtils.isBlank(username)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            // MessageFormat fills {0} with the field label, giving "用户名 不能为空". The same pattern is
            // reused for every required field in this class.
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户名"));
            return chkRS;
        }
        
        String oldPassword = (String)paramMap.get("oldPassword");
        if (StringUtils.isBlank(oldPassword)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "原密码"));
            return chkRS;
        }
        
        //非空逻辑校验
        String newPassword = (String)paramMap.get("newPassword");
        if (StringUtils.isBlank(newPassword)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "新密码"));
            return chkRS;
        }
        
        //校验逻辑
        if (oldPassword.equals(newPassword)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg("原密码和新密码不能为相同");
            return chkRS;
        }
        
        // The first lookup passes null as the second argument. A null result here is reported as
        // 410 Gone, which keeps an unknown username apart from the wrong-password case further
        // down.
        UserEntity user = this.userDao.getUser(username, null);
        
        if (user == null){
            chkRS.setStatus(HttpServletResponse.SC_GONE);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "用户"));
            return chkRS;
        } else 
            if (!user.getAuthType().equals("native")){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg("非平台用户不能更改密码");
                return chkRS;
            }
            
        // The second lookup passes the MD5 digest of the old password, so a match depends on the
        // stored value being in that same digest form. A null result here is reported as a wrong
        // old password.
        user = this.userDao.getUser(username, EncryptionUtils.getMD5(oldPassword));
        if (user == null){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg("原密码错误");
            return chkRS;
        }
        
        // Checked after the password lookup, so a disabled account is reported only to a caller
        // who supplied the right old password.
        if (user.getEnabled() == false){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg("用户已被停用");
            return chkRS;
        }
        
        // Every rule passed, and the result object was never modified.
        return chkRS;
    }

    /**
     * 重置密码校验
     * @param user 用户对象
     * @return 校验结果
     */
    public CheckResult checkResetPwd(UserEntity user){
        // Unlike checkUpdatePwd, the caller supplies the already-loaded user. Null maps to 410 and
        // a non-native user maps to 400.
        CheckResult chkRS = new CheckResult();
        
        if (user == null){
            chkRS.setStatus(HttpServletResponse.SC_GONE);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "用户"));
            return chkRS;
            
        } else
            if (!user.getAuthType().equals("native")){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg("非平台用户不能重置密码");
                return chkRS;
            }
        
        return chkRS;
    }
    
    /**
     * 启用状态校验
     * @param user 用户对象
     * @return 校验结果
     */
    public CheckResult checkEnable(UserEntity user){
        // An already enabled user gets 409 Conflict, so enabling twice is treated as a conflict
        // rather than a no-op. This branch falls through to the final return instead of returning
        // early, with the same effect.
        CheckResult chkRS = new CheckResult();
        
        if (user == null){
            chkRS.setStatus(HttpServletResponse.SC_GONE);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "用户"));
            return chkRS;
            
        } else if (user.getEnabled() == true){
            chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
            chkRS.setErrorMsg("该条记录已经是启用状态");
        }
        
        return chkRS;
    }
    
    /**
     * 停用状态校验
     * @param user 用户对象
     * @return 校验结果
     */
    public CheckResult checkDisable(UserEntity user){
        // Mirror of checkEnable: null gives 410, and an already disabled user gives 409 Conflict.
        CheckResult chkRS = new CheckResult();
        
        if (user == null){
            chkRS.setStatus(HttpServletResponse.SC_GONE);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "用户"));
            return chkRS;
            
        } else if (user.getEnabled() == false){
            chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
            chkRS.setErrorMsg("该条记录已经是停用状态");
        }
        
        return chkRS;
    }
    
    /**
     * 新增时非逻辑校验
     * @param paramMap 请求参数
     * @return 结果对象
     */
    private CheckResult checkSaveNonLogic(Map<String, Object> paramMap){
        
        // Fields are checked in a fixed order and the first failure wins, so this order decides
        // which message a request with several bad fields receives.
        CheckResult chkRS = new CheckResult();
    
        //非空逻辑校验
        String username = (String)paramMap.get("username");
        if (StringUtils.isBlank(username)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户名"));
            return chkRS;
        }
        
        //校验逻辑
        if (StringUtils.trim(username).length() > 32){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            // MessageFormat formats the integer argument as "32". A limit of 1000 or more would
            // appear with grouping separators, such as "1,000".
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "用户名", 32));
            return chkRS;
        }

        //非空逻辑校验
        String password = (String)paramMap.get("password");
        // The password is checked only for blankness; no length or format rule applies to it here.
        if (StringUtils.isBlank(password)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "密码"));
            return chkRS;
        }
        
        //非空逻辑校验
        String name = (String)paramMap.get("name");
        if (StringUtils.isBlank(name)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户姓名"));
            return chkRS;
        }
        
        if (StringUtils.trim(name).length() > 32){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "用户姓名", 32));
            return chkRS;
        }
        
        //非空逻辑校验
        String telephone = (String)paramMap.get("telephone");
        if (StringUtils.isBlank(telephone)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "手机号"));
            return chkRS;
        }
        
        //校验逻辑
        if (!isValidMobileNO(StringUtils.trim(telephone))){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg("非有效的手机号");
            return chkRS;
        }
        
        //非空逻辑校验
        String email = (String)paramMap.get("email");
        if (StringUtils.isBlank(email)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "电子邮件"));
            return chkRS;
        }
        
        //校验逻辑
        if (StringUtils.trim(email).length() > 32){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "电子邮件", 32));
            return chkRS;
        }
        
        //校验逻辑
        if (!isVaildEmail(StringUtils.trim(email))){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg("非有效的电子邮件");
            return chkRS;
        }
        
        //非空逻辑校验
        String company = (String)paramMap.get("company");
        if (StringUtils.isBlank(company)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属单位"));
            return chkRS;
        }
        
        //校验逻辑
        if (StringUtils.trim(company).length() > 255){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "所属单位", 255));
            return chkRS;
        }
        
        //长度校验（可为空）
        String alternateContact = (String)paramMap.get("alternateContact");
        // StringUtils.trim and StringUtils.length both accept null, and a null gives length 0, so
        // an absent alternate contact passes. Only a value longer than 32 trimmed characters
        // fails.
        if (StringUtils.length(StringUtils.trim(alternateContact)) > 32){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "备用联系人", 32));
            return chkRS;
        }
        
        //格式校验（可为空）
        String alternateContactTel = (String)paramMap.get("alternateContactTel");
        
        // A blank alternate phone is allowed. A non-blank one must pass the same mobile-number
        // rule as telephone and gets the same message.
        if (StringUtils.isNotBlank(alternateContactTel) && !isValidMobileNO(StringUtils.trim(alternateContactTel))){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg("非有效的手机号");
            return chkRS;
        }
        
        //非空逻辑校验
        Boolean autoApprove = (Boolean)paramMap.get("autoApprove");
        // The value is cast to Boolean, so the map must hold a Boolean object here; a string such
        // as "true" would make the cast throw ClassCastException.
        if (autoApprove == null){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "自动审批"));
        }
        
        //非空逻辑校验
        String groupId = (String)paramMap.get("group");
        // The group id is read from the key "group" and the role code from the key "role".
        if (StringUtils.isBlank(groupId)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户组"));
            return chkRS;
        }
        
        //非空逻辑校验
        String roleCode = (String)paramMap.get("role");
        if (StringUtils.isBlank(roleCode)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户角色"));
            return chkRS;
        }
        
        return chkRS;
    }
    
    /**
     * 新增时逻辑校验
     * @param paramMap 请求参数
     * @return 结果对象
     */
    private CheckResult checkSaveLogic(Map<String, Object> paramMap){
        
        // Runs one count query per unique field, in the order username, telephone, email, and
        // stops at the first count above zero with 409 Conflict.
        CheckResult chkRS = new CheckResult();
        
        //用户名是否重复校验
        String username = (String)paramMap.get("username");
        int counts = userDao.countByUsername(username);
        if (counts > 0){
            chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
            chkRS.setErrorMsg("该用户名已被注册");
            return chkRS;
        }
        
        //电话号码是否重复校验
        String telephone = (String)paramMap.get("telephone");
        counts = userDao.countByTelephone(telephone);
        if (counts > 0){
            chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
            chkRS.setErrorMsg("该手机号已被注册");
            return chkRS;
        }
        
        //邮箱是否重复校验
        String email = (String)paramMap.get("email");
        counts = userDao.countByEmail(email);
        if (counts > 0){
            chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
            chkRS.setErrorMsg("该电子邮件已被注册");
            return chkRS;
        }
        
        return chkRS;
    }
    
    /**
     * 编辑时非逻辑校验
     * @param paramMap 请求参数
     * @return 结果对象
     */
    private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap){
        
        // Username must always be present because it identifies the record. Every other field is
        // checked only when its key is in the map: an omitted key leaves that field unchecked,
        // while a key that is present with a blank value fails.
        CheckResult chkRS = new CheckResult();
        
        //非空逻辑校验
        String username = (String)paramMap.get("username");
        if (StringUtils.isBlank(username)){
            chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户名"));
            return chkRS;
        }

        // containsKey tells an absent key apart from one mapped to null. A "name" key present with
        // null fails as blank.
        if (paramMap.containsKey("name")){
            //非空逻辑校验
            String name = (String)paramMap.get("name");
            if (StringUtils.isBlank(name)){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户姓名"));
                return chkRS;
            }
            
            if (StringUtils.trim(name).length() > 32){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "用户姓名", 32));
                return chkRS;
            }
        }

        if (paramMap.containsKey("telephone")){
            //非空逻辑校验
            String telephone = (String)paramMap.get("telephone");
            if (StringUtils.isBlank(telephone)){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "手机号"));
                return chkRS;
            }
            
            //校验逻辑
            if (!isValidMobileNO(StringUtils.trim(telephone))){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg("非有效的手机号");
                return chkRS;
            }
        }
        
        if (paramMap.containsKey("email")){
            //非空逻辑校验
            String email = (String)paramMap.get("email");
            if (StringUtils.isBlank(email)){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "电子邮件"));
                return chkRS;
            }
            
            //校验逻辑
            if (StringUtils.trim(email).length() > 32){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "电子邮件", 32));
                return chkRS;
            }
            
            //校验逻辑
            if (!isVaildEmail(StringUtils.trim(email))){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg("非有效的电子邮件");
                return chkRS;
            }
        }

        if (paramMap.containsKey("company")){
            //非空逻辑校验
            String company = (String)paramMap.get("company");
            if (StringUtils.isBlank(company)){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属单位"));
                return chkRS;
            }
            
            //校验逻辑
            if (StringUtils.trim(company).length() > 255){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "所属单位", 255));
                return chkRS;
            }
        }
        
        // alternateContact and alternateContactTel may be cleared, since a key that is present
        // with a blank or null value passes.
        if (paramMap.containsKey("alternateContact")){
            //长度校验（可为空）
            String alternateContact = (String)paramMap.get("alternateContact");
            if (StringUtils.length(StringUtils.trim(alternateContact)) > 32){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "备用联系人", 32));
                return chkRS;
            }
        }
        
        if (paramMap.containsKey("alternateContactTel")){
            //格式校验（可为空）
            String alternateContactTel = (String)paramMap.get("alternateContactTel");
            if (StringUtils.isNotBlank(alternateContactTel) && !isValidMobileNO(StringUtils.trim(alternateContactTel))){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg("非有效的手机号");
                return chkRS;
            }
        }

        // Here autoApprove is read as Object, so only a non-null value is required, of any type,
        // unlike the Boolean cast in checkSaveNonLogic.
        if (paramMap.containsKey("autoApprove")){
            //非空逻辑校验
            Object autoApprove = paramMap.get("autoApprove");
            if (autoApprove == null){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "自动审批"));
                return chkRS;
            }
        }
        
        if (paramMap.containsKey("group")){
            //非空逻辑校验
            String groupId = (String)paramMap.get("group");
            if (StringUtils.isBlank(groupId)){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户组"));
                return chkRS;
            }
        }
        
        if (paramMap.containsKey("role")){
            //非空逻辑校验
            String roleCode = (String)paramMap.get("role");
            if (StringUtils.isBlank(roleCode)){
                chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "角色"));
                return chkRS;
            }
        }
        
        return chkRS;
    }
    
    /**
     * 编辑时逻辑校验
     * @param paramMap 请求参数
     * @return 结果对象
     */
    private CheckResult checkUpdateLogic(Map<String, Object> paramMap){
        
        CheckResult chkRS = new CheckResult();

        //用户是否已存在
        String username = (String)paramMap.get("username");
        // The stored record is needed to tell a user who keeps their own phone or email apart from
        // one who takes a value belonging to another user.
        UserEntity user = userDao.getUser(username, null);

        if (user == null){
            chkRS.setStatus(HttpServletResponse.SC_GONE);
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "用户"));
            return chkRS;
        }
        
        //电话号码是否重复校验
        if (paramMap.containsKey("telephone")){
            String telephone = (String)paramMap.get("telephone");
            // The count query is skipped when the sent phone equals the stored one, so
            // resubmitting an unchanged number does not conflict with the user's own record. When
            // the stored phone is null, any non-null value sent goes on to the count.
            if ((user.getTelephone() == null || !user.getTelephone().equals(telephone)) && 
                userDao.countByTelephone(telephone) > 0){
                chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
                chkRS.setErrorMsg("该手机号已被注册");
                return chkRS;
            }
        }
        
        //邮箱是否重复校验
        if (paramMap.containsKey("email")){
            String email = (String)paramMap.get("email");
            if ((user.getEmail() == null || !user.getEmail().equals(email)) && 
                userDao.countByEmail(email) > 0){
                chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
                chkRS.setErrorMsg("该电子邮件已被注册");
                return chkRS;
            }
        }
        
        if (paramMap.containsKey("role")){
            //角色是否存在校验
            String roleCode = (String)paramMap.get("role");
            // When a role is supplied, its code is checked through userRoleDao. A count of zero
            // yields 410 Gone.
            int counts = userRoleDao.countByCode(roleCode);
            if (counts == 0){
                chkRS.setStatus(HttpServletResponse.SC_GONE);
                chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "用户角色"));
                return chkRS;
            }
        }
        
        // Reached only when every present field has passed its existence and uniqueness checks.
        return chkRS;
    }
    
}
