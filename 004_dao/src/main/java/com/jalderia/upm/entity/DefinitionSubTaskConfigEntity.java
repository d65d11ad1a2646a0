/*
 * Holds timing settings for one module and action pair as a serializable bean: a search frequency,
 * a retry count, a retry interval and a timeout. Each is a boxed number, with no unit or range
 * enforced here.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DefinitionSubTaskConfigEntity implements Serializable {
    private String id;
    private String module;
    private String action;
    /**
     * A boxed Long, while the retry and timeout values are boxed Integers, so mixing them in
     * arithmetic widens the result to long. Any of them may be null.
     */
    private Long searchFrequency;
    /**
     * No lower bound is kept, so zero or negative counts reach callers unchanged.
     */
    private Integer searchRetryCnt;
    private Integer searchRetryIntervalTime;
    private Integer timeout;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Long getSearchFrequency() {
        return searchFrequency;
    }

    public void setSearchFrequency(Long searchFrequency) {
        this.searchFrequency = searchFrequency;
    }

    public Integer getSearchRetryCnt() {
        return searchRetryCnt;
    }

    public void setSearchRetryCnt(Integer searchRetryCnt) {
        this.searchRetryCnt = searchRetryCnt;
    }

    public Integer getSearchRetryIntervalTime() {
        return searchRetryIntervalTime;
    }

    public void setSearchRetryIntervalTime(Integer searchRetryIntervalTime) {
        this.searchRetryIntervalTime = searchRetryIntervalTime;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
