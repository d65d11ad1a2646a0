/*
 * Holds one entry's statistics: a checkSum, the querySql text, a count, and avg, max, min and
 * total values. It also holds the databse, host and user strings and the firstSceen and lastSceen
 * values. Every field is a plain property with no computation.
 */
package com.jalderia.upm.dto;

public class SlowLogDetailDto {
    private String checkSum;
    private String querySql;
    private Long count;
    /**
     * avg is stored, not computed, so nothing keeps it equal to total divided by count. For
     * example, total 12.0 with count 4 gives avg 3.0 only if whoever fills the object sets it that
     * way.
     */
    private Double avg;
    private Double max;
    private Double min;
    private Double total;
    /**
     * The accessors follow this field's spelling, getDatabse and setDatabse, so code that reads it
     * by bean property must use databse.
     */
    private String databse;
    private String host;
    private String user;
    /**
     * firstSceen and lastSceen are Strings, and no ordering between them is checked.
     */
    private String firstSceen;
    private String lastSceen;

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public String getQuerySql() {
        return querySql;
    }

    public void setQuerySql(String querySql) {
        this.querySql = querySql;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Double getAvg() {
        return avg;
    }

    public void setAvg(Double avg) {
        this.avg = avg;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public String getDatabse() {
        return databse;
    }

    public void setDatabse(String databse) {
        this.databse = databse;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFirstSceen() {
        return firstSceen;
    }

    public void setFirstSceen(String firstSceen) {
        this.firstSceen = firstSceen;
    }

    public String getLastSceen() {
        return lastSceen;
    }

    public void setLastSceen(String lastSceen) {
        this.lastSceen = lastSceen;
    }
}
