package com.jalderia.upm.check;

/**
 * 检查结果
 * 
 */
public class CheckResult
{
    /**
     * HTTP status of the failed check (400, 409, 410 ...). It stays null while the check passes.
     */
    private Integer status;

    /**
     * 错误信息
     */
    private String errorMsg;

    public Integer getStatus()
    {
        return status;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }

    /**
     * 是否检查失败
     * 
     * @return true when a status has been set; a result with no status set counts as passing
     */
    public boolean isError()
    {
        return status != null;
    }
}
