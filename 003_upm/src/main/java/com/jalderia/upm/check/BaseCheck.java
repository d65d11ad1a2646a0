package com.jalderia.upm.check;

import com.jalderia.upm.cache.DictTypeCache;
import com.jalderia.upm.dao.AreaDao;
import com.jalderia.upm.dao.BackupStorageDao;
import com.jalderia.upm.dao.BackupStrategyDao;
import com.jalderia.upm.dao.BusinessSubSystemDao;
import com.jalderia.upm.dao.BusinessSystemDao;
import com.jalderia.upm.dao.ClusterDao;
import com.jalderia.upm.dao.DefinitionSubServDao;
import com.jalderia.upm.dao.DefinitionSubServSoftwareDao;
import com.jalderia.upm.dao.DefinitionSubServUnitScaleDao;
import com.jalderia.upm.dao.DictDao;
import com.jalderia.upm.dao.DictTypeDao;
import com.jalderia.upm.dao.HostDao;
import com.jalderia.upm.dao.NetworkingDao;
import com.jalderia.upm.dao.OrderDao;
import com.jalderia.upm.dao.PortDao;
import com.jalderia.upm.dao.PrivilegeDao;
import com.jalderia.upm.dao.SanDao;
import com.jalderia.upm.dao.SanVendorDao;
import com.jalderia.upm.dao.ServDao;
import com.jalderia.upm.dao.SiteDao;
import com.jalderia.upm.dao.SubOrderDao;
import com.jalderia.upm.dao.SubServSoftwareImageDao;
import com.jalderia.upm.dao.TaskDao;
import com.jalderia.upm.dao.UnitDao;
import com.jalderia.upm.dao.UserDao;
import com.jalderia.upm.dao.UserGroupDao;
import com.jalderia.upm.dao.UserRoleDao;
import com.jalderia.upm.entity.UserEntity;

import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 检查基础类（包括Dao、Cache及公共校验方法）
 * 
 */
public abstract class BaseCheck
{
    /**
     * Mainland mobile number: 11 digits, "1" followed by 3-9, then 9 more digits (13800138000).
     * No country code, spaces or dashes.
     */
    private static final Pattern MOBILE_NO_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * E-mail address: a local part of letters, digits and . _ % + -, one "@", then a domain of
     * dot separated labels (letters, digits, -) ending in a top-level label of at least 2 letters
     * (user.name@example.com).
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
        "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    @Resource
    protected UserDao userDao;

    @Resource
    protected UserRoleDao userRoleDao;

    @Resource
    protected UserGroupDao userGroupDao;

    @Resource
    protected PrivilegeDao privilegeDao;

    @Resource
    protected DictTypeDao dictTypeDao;

    @Resource
    protected DictDao dictDao;

    @Resource
    protected SiteDao siteDao;

    @Resource
    protected AreaDao areaDao;

    @Resource
    protected ClusterDao clusterDao;

    @Resource
    protected HostDao hostDao;

    @Resource
    protected NetworkingDao networkingDao;

    @Resource
    protected PortDao portDao;

    @Resource
    protected SanDao sanDao;

    @Resource
    protected SanVendorDao sanVendorDao;

    @Resource
    protected BackupStorageDao backupStorageDao;

    @Resource
    protected BackupStrategyDao backupStrategyDao;

    @Resource
    protected BusinessSystemDao businessSystemDao;

    @Resource
    protected BusinessSubSystemDao businessSubSystemDao;

    @Resource
    protected DefinitionSubServDao definitionSubServDao;

    @Resource
    protected DefinitionSubServSoftwareDao definitionSubServSoftwareDao;

    @Resource
    protected DefinitionSubServUnitScaleDao definitionSubServUnitScaleDao;

    @Resource
    protected SubServSoftwareImageDao subServSoftwareImageDao;

    @Resource
    protected OrderDao orderDao;

    @Resource
    protected SubOrderDao subOrderDao;

    @Resource
    protected ServDao servDao;

    @Resource
    protected UnitDao unitDao;

    @Resource
    protected TaskDao taskDao;

    @Resource
    protected DictTypeCache dictTypeCache;

    @Autowired
    protected HttpSession session;

    /**
     * The logger is created from getClass(), so entries carry the concrete check's name.
     */
    protected Logger logger = Logger.getLogger(this.getClass());

    /**
     * 获取登录用户信息
     * 
     * @return the user kept in the session under "user" at login; null when there is none
     */
    public UserEntity getUser()
    {
        return (UserEntity)session.getAttribute("user");
    }

    /**
     * 校验手机号
     * 
     * @param mobileNO 手机号（调用方已去除首尾空格）
     * @return true for an 11-digit mobile number starting with 13 to 19; false for null
     */
    public boolean isValidMobileNO(String mobileNO)
    {
        if(mobileNO == null)
        {
            return false;
        }
        return MOBILE_NO_PATTERN.matcher(mobileNO).matches();
    }

    /**
     * 校验电子邮件
     * 
     * @param email 电子邮件（调用方已去除首尾空格）
     * @return true for an address of the form local@domain.tld; false for null
     */
    public boolean isVaildEmail(String email)
    {
        if(email == null)
        {
            return false;
        }
        return EMAIL_PATTERN.matcher(email).matches();
    }
}
