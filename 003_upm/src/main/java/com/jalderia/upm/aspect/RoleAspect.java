package com.jalderia.upm.aspect;

import com.jalderia.upm.entity.UserEntity;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class RoleAspect {
	
	protected Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Matches every public method named list, with any arguments, on classes directly in
	 * com.jalderia.upm.service (not in subpackages).
	 */
	@Pointcut("execution(public * com.jalderia.upm.service.*.list(..)) ")
	public void pointcut(){}
	
	// Restricts list queries to the current user's own data when the role's data scope is "oneself"
	@Around("pointcut()")
	public Object doAround(ProceedingJoinPoint pjp) throws Throwable {
	    // Only works on a thread bound to a web request, with a logged-in "user" in the session.
	    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
	    HttpSession session = request.getSession();
	    UserEntity user = (UserEntity) session.getAttribute("user");
	    
		Object[] args = pjp.getArgs();
		if(args != null) {
			for(Object arg : args) {
				// Only Map arguments get the filter, and any existing "owner" entry is
				// overwritten.
				if(arg instanceof Map) {
					if("oneself".equals(user.getUserRole().getDataScope())) {
						((Map<String,String>)arg).put("owner", user.getUsername());
					}
				}
			}
		}
		// The Map was changed in place, so the same args array carries the owner filter into the
		// target.
		return pjp.proceed(args);
	}

}
