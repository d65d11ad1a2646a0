package com.jalderia.upm.constant;

/**
 * 操作日志字典类型表
 */
public class OperateDictTypeConstants {

    /**
     * 操作模型
     */
    public static final String OPERATE_MODEL = "operate_model";

    /**
     * 操作动作
     */
    public static final String OPERATE_ACTION = "operate_action";
}
