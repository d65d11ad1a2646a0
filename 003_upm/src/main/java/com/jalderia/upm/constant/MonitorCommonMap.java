/*
 * Defines the monitored object types and the event level codes. A static map, filled when the
 * class loads, turns each level code into its Chinese display name.
 */
package com.jalderia.upm.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 监控公用常量类
 */
public class MonitorCommonMap {
    public static final String CONTAINER_TYPE = "container";
    public static final String HOST_TYPE = "host";

    public static final String EVENT_LEVEL_INFO = "info";

    public static final String EVENT_LEVEL_NORMAL = "normal";

    public static final String EVENT_LEVEL_WARNING = "warning";

    public static final String EVENT_LEVEL_CRITICAL = "critical";

    private static final Map<String, String> levelMap = new HashMap<String, String>();

    static {
        levelMap.put(EVENT_LEVEL_INFO,"信息");
        levelMap.put(EVENT_LEVEL_NORMAL,"良好");
        levelMap.put(EVENT_LEVEL_WARNING,"警告");
        levelMap.put(EVENT_LEVEL_CRITICAL,"严重");
    }

    /**
     * Returns null for any key that is not one of the four level codes, including a null key,
     * since none was stored.
     */
    public static String getLevelName(String key){
        return levelMap.get(key);
    }
}
