/*
 * Handles admin operations under /v1.0/softwares: listing the software catalogue, and managing
 * images. Image management covers listing, fetching, creating, enabling or disabling, sending,
 * deleting, and reading or replacing an image's config-template key sets. Catalogue listing goes
 * to SoftwareService, and all image operations go to SoftwareImageService. Each handler copies the
 * RespJson status onto the HTTP response, and on APIException answers 500 with the exception
 * message.
 */
package com.jalderia.upm.controller;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.SoftwareImageService;
import com.jalderia.upm.service.SoftwareService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The annotation sits on the class instead of on single methods, so it marks every handler below,
 * the read-only GETs included.
 */
@Auth(value = "admin")
@Controller
@RequestMapping("/v1.0/softwares")
public class SoftwareController {

	@Resource
	private SoftwareService softwareService;
	
	@Resource
	private SoftwareImageService softwareImageService;
	
    @RequestMapping(method = RequestMethod.GET)
	@ResponseBody
    public RespJson listSoftware(HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = softwareService.list();
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}

        return respJson;
    }
    
    @RequestMapping(value = "/images", method = RequestMethod.GET)
	@ResponseBody
    public RespJson listSoftwareImage(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			Map<String, Object>  searchParamMap = new HashMap<>();
			// The public query name site is translated into the key siteId that the service
			// expects, and every other query parameter is dropped. For example, ?site=s1&x=y
			// yields the map {siteId: s1}, and a request with no site yields an empty map.
			if (paramMap.containsKey("site"))
				searchParamMap.put("siteId", paramMap.get("site"));
			
			respJson = softwareImageService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/images/{image}", method = RequestMethod.GET)
	@ResponseBody
    public RespJson getSoftwareImage(@PathVariable(value = "image") String imageId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = softwareImageService.get(imageId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/images", method = RequestMethod.POST)
	@ResponseBody
    public RespJson saveSoftwareImage(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = softwareImageService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/images/{image}/enable", method = RequestMethod.PUT)
	@ResponseBody
    public RespJson enableSoftwareImage(@PathVariable(value = "image") String imageId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Enable and disable share one service method; this handler passes true and the
			// disable handler passes false.
			respJson = softwareImageService.enable(imageId, true);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/images/{image}/disable", method = RequestMethod.PUT)
	@ResponseBody
    public RespJson disableSoftwareImage(@PathVariable(value = "image") String imageId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = softwareImageService.enable(imageId, false);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/images/{image}/send", method = RequestMethod.PUT)
	@ResponseBody
    public RespJson sendSoftwareImage(@PathVariable(value = "image") String imageId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The send action is a PUT on the image's send sub-path, and only the image id is
			// passed to the service.
			respJson = softwareImageService.send(imageId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/images/{image}", method = RequestMethod.DELETE)
	@ResponseBody
    public RespJson removeSoftwareImage(@PathVariable(value = "image") String imageId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = softwareImageService.remove(imageId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    /**
     * In this path the image id comes after config-template, whereas the other image paths end
     * with the id. The PUT handler below uses the same path.
     */
    @RequestMapping(value = "/images/config-template/{image}", method = RequestMethod.GET)
	@ResponseBody
    public RespJson getSoftwareImageKeySets(@PathVariable(value = "image") String imageId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = softwareImageService.getTemplateKeySets(imageId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/images/config-template/{image}", method = RequestMethod.PUT)
	@ResponseBody
    public RespJson updateSoftwareImageKeySets(@PathVariable(value = "image") String imageId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The body must hold a key_sets list. If it is absent, l_keysets is null and the loop
			// throws NullPointerException; a non-list value throws ClassCastException. Neither one
			// is an APIException, so both escape this catch.
			List l_keysets = (List)paramMap.get("key_sets");
			
			// Each element is copied as it was deserialized (a map, string or number) into the
			// fastjson JSONArray type that the service method takes.
			JSONArray keysetJsonArr = new JSONArray();
			for (Object o: l_keysets)
				keysetJsonArr.add(o);
			
			respJson = softwareImageService.updateTemplateKeysets(imageId, keysetJsonArr);
			response.setStatus(respJson.getStatus());
			// This handler returns inside the try, so the return after the catch is reached only
			// from the error branch.
			return respJson;
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
        return respJson;
    }
}
