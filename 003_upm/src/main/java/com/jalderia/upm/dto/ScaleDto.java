/*
 * Holds one record's id, name, sequence, cpuNum, memSize, ioWeight and defaults flag. Its getters
 * and setters accept any value, including null, without checks.
 */
package com.jalderia.upm.dto;

public class ScaleDto {
    private String id;
    private String name;
    private Integer sequence;
    private Integer cpuNum;
    /**
     * memSize is a boxed Long, while the counts are Integer. This class fixes no unit.
     */
    private Long memSize;
    private Integer ioWeight;
    /**
     * This is one flag per object. Nothing here ensures that only one record among many has
     * defaults set to true.
     */
    private Boolean defaults;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Integer getCpuNum() {
        return cpuNum;
    }

    public void setCpuNum(Integer cpuNum) {
        this.cpuNum = cpuNum;
    }

    public Long getMemSize() {
        return memSize;
    }

    public void setMemSize(Long memSize) {
        this.memSize = memSize;
    }

    public Integer getIoWeight() {
        return ioWeight;
    }

    public void setIoWeight(Integer ioWeight) {
        this.ioWeight = ioWeight;
    }

    public Boolean getDefaults() {
        return defaults;
    }

    public void setDefaults(Boolean defaults) {
        this.defaults = defaults;
    }
}
