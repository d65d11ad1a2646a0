/*
 * Holds one record's number, total and free amounts, a lunNum value, and an enabled flag with its
 * display text. It is a mutable bean whose getters and setters do no checks.
 */
package com.jalderia.upm.dto;

public class RgDto {
    private String number;
    private Long total;
    /**
     * No check ties free to total, so a free value larger than total, or a null in either field,
     * is stored as given.
     */
    private Long free;
    private Integer lunNum;
    private Boolean enabled;
    private String enabledText;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getFree() {
        return free;
    }

    public void setFree(Long free) {
        this.free = free;
    }

    public Integer getLunNum() {
        return lunNum;
    }

    public void setLunNum(Integer lunNum) {
        this.lunNum = lunNum;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getEnabledText() {
        return enabledText;
    }

    public void setEnabledText(String enabledText) {
        this.enabledText = enabledText;
    }
}
