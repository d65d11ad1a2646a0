/*
 * Groups a list of SlowLogDetailDto entries with querySum, uniqueQuerySum and size totals, each
 * set independently.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class SlowLogDto {
    private Long querySum;
    private Long uniqueQuerySum;
    private Long size;
    /**
     * The setter keeps the given list itself. querySum and uniqueQuerySum are not recomputed from
     * it, so they can disagree with its contents.
     */
    private List<SlowLogDetailDto> slowLogDetails;

    public Long getQuerySum() {
        return querySum;
    }

    public void setQuerySum(Long querySum) {
        this.querySum = querySum;
    }

    public Long getUniqueQuerySum() {
        return uniqueQuerySum;
    }

    public void setUniqueQuerySum(Long uniqueQuerySum) {
        this.uniqueQuerySum = uniqueQuerySum;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public List<SlowLogDetailDto> getSlowLogDetails() {
        return slowLogDetails;
    }

    public void setSlowLogDetails(List<SlowLogDetailDto> slowLogDetails) {
        this.slowLogDetails = slowLogDetails;
    }
}
