/*
 * Exposes host management as a REST resource under /v1.0/hosts, turning each HTTP request into one
 * call on HostService and returning that call's RespJson as the response body. Path ids and query
 * or body maps are reshaped into the keys the service expects before the call. Every JSON endpoint
 * follows the same pattern: it copies the result's status onto the HTTP response, and on
 * APIException it answers 500 with the exception message. The download endpoint instead streams an
 * Excel workbook built by the service from a template file and releases the stream and workbook
 * itself.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.HostService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Auth({"admin"})
@Controller
@RequestMapping("/v1.0/hosts")
public class HostController {

    // Injected by name through @Resource; every endpoint delegates its work to this single service
    // instance.
    @Resource
    private HostService hostService;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public RespJson listHost(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Only "site" is forwarded, renamed to "siteId"; any other query parameter is dropped,
            // and with no "site" the service gets an empty map.
            Map<String, Object> searchParamMap = new HashMap<String, Object>();
            if (paramMap.containsKey("site")) {
                searchParamMap.put("siteId", paramMap.get("site"));
            }

            respJson = hostService.list(searchParamMap);

            // The status is copied only when it is not 200, so a successful list keeps the
            // container's default status.
            if (respJson.getStatus() != 200) {
                response.setStatus(respJson.getStatus());
            }
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{host}", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getHost(@PathVariable("host")String hostId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = hostService.get(hostId);
            // Unlike listHost, the status is copied unconditionally, so a not-found or error
            // status from the service reaches the client as-is.
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public RespJson registerHost(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = hostService.save(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{host}", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson updateHost(@PathVariable("host")String hostId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Put after the body is bound, so the path id overrides any "hostId" the client sent
            // in the body.
            paramMap.put("hostId", hostId);
            respJson = hostService.update(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{host}/mgm", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson updateMgmHost(@PathVariable("host")String hostId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Same override as updateHost: the path id wins over a body "hostId" before the
            // service updates the management settings.
            paramMap.put("hostId", hostId);
            respJson = hostService.updateMgmHost(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{host}/input", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson inputHost(@PathVariable("host")String hostId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = hostService.input(hostId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{host}/output", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson outputHost(@PathVariable("host")String hostId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // This endpoint passes the path id under the key "id", not "hostId" as the update
            // endpoints do, so the service's output method reads that key.
            paramMap.put("id", hostId);
            respJson = hostService.output(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{host}/enable", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson enableHost(@PathVariable("host")String hostId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Enable and disable share one service method; the boolean selects the target state,
            // true here and false in disableHost.
            respJson = hostService.enable(hostId, true);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{host}/disable", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson disableHost(@PathVariable("host")String hostId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = hostService.enable(hostId, false);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{host}", method = RequestMethod.DELETE)
    @ResponseBody
    public RespJson deRegisterHost(@PathVariable("host")String hostId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = hostService.remove(hostId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    // No method is given, so this mapping matches any HTTP method; a missing "site" parameter
    // makes Spring reject the request before the method runs.
    @RequestMapping(value = "/upload")
    @ResponseBody
    public RespJson upload(@RequestParam(value = "site", required = true) String siteId, @RequestParam("file") MultipartFile file, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = hostService.upload(siteId, file);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/download")
    public void download(@RequestParam(value = "site", required = true) String siteId, HttpServletRequest request, HttpServletResponse response){
        OutputStream os = null;
        Workbook wb = null;
        try {
            // Resolves the template's absolute path on disk from the web application's
            // WEB-INF/file directory, which the service reads to build the workbook.
            String filePath = request.getSession().getServletContext().getRealPath("WEB-INF/file/")+File.separator+"host_download_template.xls";
            // The fixed download name is percent-encoded as UTF-8 so its non-ASCII characters
            // survive inside the Content-Disposition header.
            String fileName = URLEncoder.encode("主机信息", "UTF-8");
            // Headers are set before the stream is opened and written, because once body bytes are
            // committed the headers can no longer change.
            response.setContentType("application/vnd.ms-excel");
            response.addHeader("Content-Disposition", "attachment;filename=" + fileName + ".xls");
            os = response.getOutputStream();
            wb = hostService.download(filePath, siteId);
            wb.write(os);
        } catch (Exception e) {
            e.printStackTrace();
            // A reset and a 500 are possible only if nothing has been sent yet; if part of the
            // file has already gone out, the client keeps the truncated download.
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(500);
            }
        } finally {
            // Cleanup runs on both success and failure: the stream is flushed and closed first,
            // then the workbook, each guarded separately so one IOException does not skip the
            // other.
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
