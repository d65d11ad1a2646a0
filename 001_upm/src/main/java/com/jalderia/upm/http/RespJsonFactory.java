/*
 * Static helpers that create RespJson response wrappers, each in one call. Every builder delegates
 * to buildInfo, fixing an HTTP-style status (200, 201 or 204) or taking the caller's, and leaving
 * unused fields null.
 */
package com.jalderia.upm.http;

/**
 * Descri : 封装请求返回结果的简便操作
 */
public class RespJsonFactory {

    /**
     * 生成OK的包装Json对象
     */
    public static RespJson buildOK() {
        return buildInfo(200, null, null, null);
    }

    /**
     * 生成OK的包装Json对象
     */
    public static RespJson buildOK(Object data) {
        return buildInfo(200, null, data, null);
    }

    /**
     * 生成资源创建成功的包装Json对象
     */
    public static RespJson buildCreated() {
        return buildInfo(201, null, null, null);
    }

    /**
     * 生成资源创建成功的包装Json对象
     */
    public static RespJson buildCreated(Object data) {
        return buildInfo(201, null, data, null);
    }

    /**
     * 生成无返回结果的包装Json对象
     */
    public static RespJson buildNoContent() {
        return buildInfo(204, null, null, null);
    }

    /**
     * 生成符合接口文档中约定的包装Json对象，Properties不含有时，均为空
     */
    public static RespJson build(Integer status, String msg) {
        // Any status is accepted as given; data and code stay null.
        return buildInfo(status, msg, null, null);
    }

    /**
     * The single construction point, creating a new RespJson on each call and setting status, msg,
     * data and code; every other builder here passes a null code.
     */
    public static RespJson buildInfo(Integer status, String msg, Object data, Integer code) {
        RespJson respJson = new RespJson();
        respJson.setStatus(status);
        respJson.setMsg(msg);
        respJson.setData(data);
        respJson.setCode(code);
        return respJson;
    }
}
