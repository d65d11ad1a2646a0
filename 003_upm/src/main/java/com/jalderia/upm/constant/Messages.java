package com.jalderia.upm.constant;

/**
 * 消息提示语常量类
 */
public class Messages {

    /**
     * 不能为空提示语
     */
    public static final String NULL_NOT_ALLOWED = "{0} 不能为空";

    /**
     * 长度错误提示语
     */
    public static final String MAXLENGTH_NOT_ALLOWED = "{0} 最大长度不能超过 {1} 位";


    /**
     * 格式错误提示语
     */
    public static final String FORMAT_NOT_ALLOWED = "{0} 格式错误";

    /**
     * 已存在提示语
     */
    public static final String  EXIST = "该{0}已经存在";

    /**
     * 不存在提示语
     */
    public static final String  NOT_EXIST = "该{0}不存在";

    /**
     * 启用提示语
     */
    public static final String  ENABLED_ALREADY = "该条记录已经是启用状态";

    /**
     * 停用提示语
     */
    public static final String  DISABLED_ALREADY = "该条记录已经是停用状态";

    /**
     * 启用状态不可编辑提示语
     */
    public static final String  ENABLED_NOT_UPDATE = "该{0}已处于启用状态，无法编辑";

    /**
     * 启用状态不可删除提示语
     */
    public static final String  ENABLED_NOT_DELETE = "该{0}处于启用状态，无法删除";

    /**
     * 停用状态不可选中提示语
     */
    public static final String  DISABLED_NOT_SELECT = "该{0}已停用";

    /**
     * 数字范围提示语
     */
    public static final String  BETWEEN_MIN_AND_MAX = "{0}介于{1}~{2}之间";

}
