/*
 * Rejects any request whose session holds no "user" attribute. It writes a 401 JSON body and
 * returns false so the handler never runs.
 */
package com.jalderia.upm.interceptor;

import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.http.RespJsonFactory;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class LoginInterceptor extends HandlerInterceptorAdapter {

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response, Object handler) throws Exception {


        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");

        // getSession() creates a session if none exists, so a first request without a cookie also
        // ends up in the 401 branch.
        HttpSession session = request.getSession();
        boolean invalid = false;
        UserEntity user = (UserEntity)session.getAttribute("user");
        if(user == null) {
            invalid = true;
        }
        if(invalid) {
            response.setStatus(401);
            PrintWriter out = response.getWriter();
            // The body is a RespJson with status 401 and a message, serialized by fastjson.
            out.write(JSONObject.toJSONString(
                    RespJsonFactory.build(Integer.valueOf(401), "未授权登录")));
            out.close();

            // Returning false stops the interceptor chain and the handler after the body has been
            // written.
            return false;
        }
        return true;
    }

}
