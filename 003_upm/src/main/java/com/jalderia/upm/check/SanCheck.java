/*
 * Validates a request to save a SAN, given as a parameter map, and checks that a SAN exists before
 * removal, reporting the outcome as a CheckResult with an HTTP status code and a Chinese error
 * message. Saving runs two stages in order: field format checks that need no storage, then lookups
 * through the inherited siteDao, sanDao and sanVendorDao fields. Each check returns on the first
 * failure, so the caller sees only one error at a time.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.SanEntity;
import com.jalderia.upm.entity.SanVendorEntity;
import com.jalderia.upm.entity.SiteEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class SanCheck extends BaseCheck {

    /**
     * Returns the first failing stage's result, or the logic stage's result when both pass. The
     * format stage must run first because the logic stage passes the site id and vendor straight
     * to DAO lookups without checking for blanks.
     */
    public CheckResult checkSave(final Map<String, Object> paramMap) {

        CheckResult chkRS = this.checkSaveNonLogic(paramMap);
        if (chkRS.isError()) { return chkRS; }

        chkRS = this.checkSaveLogic(paramMap);
        if (chkRS.isError()) { return chkRS; }

        return chkRS;
    }

    /**
     * A null entity yields 410 GONE. Any other entity returns a fresh CheckResult untouched, so no
     * further rule blocks removal here.
     */
    public CheckResult checkRemove(final SanEntity san) {
        CheckResult chkRS = new CheckResult();

        if (san == null) {
            chkRS.setStatus(HttpStatus.GONE.value());
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "SAN"));
            return chkRS;
        }

        return chkRS;
    }

    /**
     * Failures here all use 400 BAD_REQUEST. Fields are checked in a fixed order (site, name,
     * vendor, domain, LUN range, host LUN range, description), so a request with several bad
     * fields reports only the first one.
     */
    private CheckResult checkSaveNonLogic(final Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String siteId = (String) paramMap.get("site");
        if (StringUtils.isBlank(siteId)) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属站点"));
            return chkRS;
        }

        String name = (String) paramMap.get("name");
        if (StringUtils.isBlank(name)) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "SAN名称"));
            return chkRS;
        }
        // Length is measured after trimming, so "  abc  " counts as 3 characters. Blank names were
        // already rejected above, so trim cannot return null here.
        if (StringUtils.trim(name).length() > 64) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "SAN名称", 64));
            return chkRS;
        }

        String vendor = (String) paramMap.get("vendor");
        if (StringUtils.isBlank(vendor)) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "品牌"));
            return chkRS;
        }

        String domain = (String) paramMap.get("domain");
        if (StringUtils.isBlank(domain)) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "管理域名"));
            return chkRS;
        }
        if (StringUtils.trim(domain).length() > 64) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "管理域名", 64));
            return chkRS;
        }

        // The cast requires an Integer instance in the map. A value of another numeric type such
        // as Long throws ClassCastException instead of producing a 400 result. The same holds for
        // the three LUN values below.
        Integer lunStart = (Integer) paramMap.get("lunStart");
        if (lunStart == null) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "起始LUN ID"));
            return chkRS;
        }
        // Both bounds are inclusive: 0 and 10240 pass, while -1 and 10241 fail.
        if (lunStart < 0 || lunStart > 10240) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "起始LUN ID", 0, 10240));
            return chkRS;
        }

        Integer lunEnd = (Integer) paramMap.get("lunEnd");
        if (lunEnd == null) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "结束LUN ID"));
            return chkRS;
        }
        if (lunEnd < 0 || lunEnd > 10240) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "结束LUN ID", 0, 10240));
            return chkRS;
        }
        // Equal bounds form a one-LUN range and pass. For example, start 10 with end 5 is
        // rejected, while 5 with 5 is accepted.
        if (lunStart > lunEnd) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg("起始LUN ID 不能大于 结束LUN ID");
            return chkRS;
        }

        Integer hostLunStart = (Integer) paramMap.get("hostLunStart");
        if (hostLunStart == null) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "起始主机LUN ID"));
            return chkRS;
        }
        if (hostLunStart < 0 || hostLunStart > 10240) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "起始主机LUN ID", 0, 10240));
            return chkRS;
        }

        Integer hostLunEnd = (Integer) paramMap.get("hostLunEnd");
        if (hostLunEnd == null) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "结束主机LUN ID"));
            return chkRS;
        }
        if (hostLunEnd < 0 || hostLunEnd > 10240) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "结束主机LUN ID", 0, 10240));
            return chkRS;
        }
        // The host LUN range is checked on its own and is not compared with the LUN range above.
        if (hostLunStart > hostLunEnd) {
            chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
            chkRS.setErrorMsg("起始主机LUN ID 不能大于 结束主机LUN ID");
            return chkRS;
        }

        // Description is optional. A missing key skips the check, and a null value also passes,
        // because StringUtils.length returns 0 for the null that trim returns.
        if (paramMap.containsKey("description")) {
            final String description = (String) paramMap.get("description");
            if (StringUtils.length(StringUtils.trim(description)) > 256) {
                chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
                chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
                return chkRS;
            }
        }

        return chkRS;
    }

    /**
     * Failures here use 410 GONE when a referenced site or vendor record is not found, and 409
     * CONFLICT when the name is already taken.
     */
    private CheckResult checkSaveLogic(final Map<String, Object> paramMap) {
        CheckResult chkRS = new CheckResult();

        String siteId = (String) paramMap.get("site");
        SiteEntity site = this.siteDao.get(siteId);
        if (site == null) {
            chkRS.setStatus(HttpStatus.GONE.value());
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属站点"));
            return chkRS;
        }

        String name = (String) paramMap.get("name");
        // Names must be unique only within a site, so the same name under another site passes. Any
        // count above zero is treated as a conflict.
        if (this.sanDao.countBySiteIdAndName(siteId, name) > 0) {
            chkRS.setStatus(HttpStatus.CONFLICT.value());
            chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点下SAN名称"));
            return chkRS;
        }

        String vendor = (String) paramMap.get("vendor");
        // The vendor string is used directly as the key for the vendor lookup.
        SanVendorEntity sanVendor = this.sanVendorDao.get(vendor);
        if (sanVendor == null) {
            chkRS.setStatus(HttpStatus.GONE.value());
            chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "品牌"));
            return chkRS;
        }

        return chkRS;
    }
}
