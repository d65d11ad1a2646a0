/*
 * Builds bracketed log strings for task operations and table updates. formate(TaskEntity, ...)
 * resolves the module and action names through the dictTypeCache bean and passes them, with the
 * target and user names, to the private formatter. formateUpdate renders chosen fields of any
 * object as ordered JSON, reading them by reflection through getFieldValue and getDeclaredField,
 * with Date fields formatted by dateToString.
 */
package com.jalderia.upm.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalderia.upm.cache.DictTypeCache;
import com.jalderia.upm.entity.TaskEntity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class LogUtils {
	
	/**
	 * For example, user u, action a, module m, target t and sub-action s give "【[ u ] - [ a ] - [
	 * m ]( t ) - [ s ]】". The names come from the dictionary types task_obj_type and
	 * task_action_type.
	 */
	public static String formate(TaskEntity task,String subActionDescription) {
		DictTypeCache dictTypeCache = (DictTypeCache) SpringContextUtils.getBeanById("dictTypeCache");
		String moduleName = dictTypeCache.getTextFromCache("task_obj_type", task.getObjType());
		String actionName = dictTypeCache.getTextFromCache("task_action_type", task.getActionType());
		String targetName = task.getObjName();
		String username = task.getOperateLog().getCreateUserLoginName();
		
		return formate(username, actionName, moduleName, targetName, subActionDescription);
	}
	private static String formate(String username,String action,String objType,String targetName,String subAction) {
		String ret = "【[ "+username+" ] - [ "+action+" ] - [ "+objType+" ]( "+targetName+" )";
		// A null, empty or whitespace-only sub-action leaves out the last bracket.
		if(StringUtils.isNotBlank(subAction)) {
			ret+=" - [ "+subAction+" ]";
		}
		ret+="】";
		return ret;
	}
	
	public static String formateUpdate(String tableName,String[] columnNames,Object obj,String[] fieldNames) {
		// Strips a trailing 表 so the word is not doubled. For example, table 用户表 with columns [a]
		// gives "【更新用户表】-【更新用户[a]:({...})】".
		if(tableName.endsWith("表")) {
			tableName = tableName.substring(0, tableName.length()-1);
		}
		String ret= "【更新"+tableName+"表】-【更新"+tableName+Arrays.toString(columnNames)+":("+toString(obj, fieldNames)+")】";
		return ret;
	}
	
	private static String toString(Object o,String[] fieldNames) {
		// Passing true makes the JSONObject keep insertion order, so the keys follow the order of
		// fieldNames.
		JSONObject json = new JSONObject(true);
		for(String fieldName : fieldNames) {
			json.put(fieldName, getFieldValue(o, fieldName));
		}
		// WriteMapNullValue keeps entries whose value is null, including names not found on the
		// object.
		return JSONObject.toJSONString(json,SerializerFeature.WriteMapNullValue);
	}
	private static Field getDeclaredField(Object object, String fieldName) {
        @SuppressWarnings("rawtypes")
		Field field = null;

        Class clazz = object.getClass();

        // 沿继承链向上查找字段
        while (clazz != Object.class) {
            try {
            	field = clazz.getDeclaredField(fieldName);
            	return field;
            } catch (Exception e) {
            }
            clazz = clazz.getSuperclass();
        }

        return null;
    }
	private static Object getFieldValue(Object object, String fieldName){
        Field field = getDeclaredField(object, fieldName);

        if (field == null) {
            return null;
        }

        field.setAccessible(true);

        try {
        	String type = field.getType().toString();
        	// Fields whose type name ends in Date are cast to java.util.Date and formatted as
        	// yyyy-MM-dd HH:mm:ss. A null date becomes an empty string.
        	if(type.endsWith("Date")) {
        		return dateToString((Date)field.get(object));
        	}
            return field.get(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
	private static String dateToString(Date date) {
		if(date==null) {
			return "";
		}
		// A new SimpleDateFormat is created on each call, using the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		return sdf.format(date);
	}
	
}
