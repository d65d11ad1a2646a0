/*
 * Enforces role lists declared with @Auth on a handler's class or method by checking them against
 * the role code of the user stored in the session. A mismatch ends the request with a 403 JSON
 * body and stops further dispatch.
 */
package com.jalderia.upm.interceptor;

import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.http.RespJsonFactory;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AuthInterceptor extends HandlerInterceptorAdapter {

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response, Object handler) throws Exception {


        // These headers are set before any branch, so a 403 body written below is sent as UTF-8
        // JSON.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        // Handlers that are not controller methods skip the role check entirely.
        if(handler instanceof HandlerMethod) {
            String[] auths = null;
            Method method = ((HandlerMethod)handler).getMethod();
            Auth auth = method.getDeclaringClass().getAnnotation(Auth.class);
            if(auth != null) {
                auths = auth.value();
            }
            // a method-level annotation overrides the class-level one
            auth = method.getAnnotation(Auth.class);
            // An empty method-level list still counts as non-null, so it rejects every logged-in
            // user.
            if(auth != null) {
                auths = auth.value();
            }
            if(auths != null) {
                // A request with no "user" attribute passes this check; requiring a login is
                // LoginInterceptor's job.
                UserEntity user = (UserEntity)request.getSession().getAttribute("user");
                if(user != null && !Arrays.asList(auths).contains(user.getUserRole().getCode())) {
                    response.setStatus(403);
                    PrintWriter out = response.getWriter();
                    out.write(JSONObject.toJSONString(
                            RespJsonFactory.build(Integer.valueOf(403), "没有权限访问")));
                    // Closing the writer commits the response, and returning false keeps the
                    // controller from running.
                    out.close();

                    return false;
                }
            }
        }

        return true;
    }
}
