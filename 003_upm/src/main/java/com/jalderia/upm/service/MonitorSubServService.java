/*
 * Reads sub-service monitoring data from the base class's getNohistoryWithTime and uses
 * DefinitionMetricCache to turn a generic metric name into the name used for a sub-service type.
 * listMetricsByServId goes through a service's sub-services of one definition type and collects
 * each result of listMetricsBySubServIdWithTime. That method labels each returned entry with the
 * related name of its matching unit. The status methods query the "status" metric, for one type or
 * for each cached definition named "status", and return maps keyed by related id. Times are in
 * epoch seconds, and methods without a time range use the last 120 seconds.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.DefinitionMetricCache;
import com.jalderia.upm.entity.DefinitionMetricEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorSubServService extends BaseService{
    @Resource
    private DefinitionMetricCache definitionMetricCache;
    @Resource
    private SubServService subServService;
    
    public final static String MONITOR_STATUS="status";
    
    /**
     * Returns a JSON array with one element for each sub-service whose definition name equals
     * subServType, which must not be null because equals is called on it. A missing service gives
     * status 410, and a null sub-service list gives an empty array.
     */
    public RespJson listMetricsByServId(String servId,String metric,String subServType) throws APIException {
        ServEntity servEntity=servDao.get(servId);
        if(servEntity==null)
        {
            return RespJsonFactory.build(410, "该服务不存在");
        }
        List<SubServEntity> subServs=servEntity.getSubServs();
        if(subServs==null)
        {
            return RespJsonFactory.buildOK(new JSONArray());
        }
        JSONArray resp = new JSONArray();
        // end is in seconds, so start is two minutes earlier: with end 1700 the window runs from
        // 1580 to 1700.
        long end=System.currentTimeMillis()/1000;
        long start=end-120;
        for(SubServEntity subServ:subServs){
            String dfSubServName=subServ.getSubOrder().getDefinitionSubServ().getName();
            if(subServType.equals(dfSubServName))
                resp.add(this.listMetricsBySubServIdWithTime(subServ.getId(), metric, start, end).getData());
        }
        return RespJsonFactory.buildOK(resp);
    }

    /**
     * Looks up the sub-service, maps the metric for its definition type, and fetches data for the
     * sub-service's related id within [start, end]. It then adds relate_name to each entry. A
     * missing sub-service or metric mapping gives 410, and a missing related id or empty data
     * gives an empty array.
     */
    public RespJson listMetricsBySubServIdWithTime(String subservId,String metric,long start,long end) throws APIException {
        SubServEntity subserv = subServDao.get(subservId);
        if(subserv == null)
        {
            return RespJsonFactory.build(410, "该子服务不存在");
        }
        String siteId=subserv.getServ().getOrder().getArea().getSite().getId();
        String relatesubServId = subserv.getRelateId();
        if(subserv.getRelateId()==null){
            return RespJsonFactory.buildOK(new JSONArray());
        }
        String type=subserv.getSubOrder().getDefinitionSubServ().getName();
        String relateMetric = definitionMetricCache.getMetric(type, metric);
        if(relateMetric==null)
        {
            return RespJsonFactory.build(410, "该子服务未有该监控项");
        }
        Map<String,JSONArray > maps=getNohistoryWithTime(siteId,relateMetric,relatesubServId,start,end);
        if(maps.isEmpty())
        {
           return RespJsonFactory.buildOK(new JSONArray());
        }
        // The result map is keyed by related id, so this sub-service's entry is read with
        // relatesubServId, not subservId.
        JSONArray response = maps.get(relatesubServId);
        //添加unit name
        List<UnitEntity> units = unitDao.listBySubServId(subservId);
        if(units == null){
            logger.warn(subservId+": listMetricsBySubServId dont't find relate unit");
            return RespJsonFactory.buildOK(response);
        }

        JSONArray resp = new JSONArray();
        for(Object tmp:response){
            JSONObject unitobj = (JSONObject)tmp;
            // An entry named "d1" takes the relate name of the unit whose relateId is "d1", and
            // the first matching unit wins.
            for(UnitEntity unit:units)
            {
                if(unitobj.getString("name")!=null &&unitobj.getString("name").equals(unit.getRelateId()))
                {
                    unitobj.put("relate_name", unit.getRelateName());
                    break;
                }
            }
            // A named entry with no matching unit falls back to its own name, so each named entry
            // carries relate_name and an unnamed one gets none.
            if(unitobj.containsKey("name")&&!unitobj.containsKey("relate_name"))
            {
                unitobj.put("relate_name", unitobj.getString("name"));
            }
            resp.add(unitobj);
        }
        return RespJsonFactory.buildOK(resp);
    }
    
    public Map<String,JSONArray> getAllSubServStatusByTypeWithTime(String siteId, String type,long start,long end)throws APIException  {
        String metric= this.definitionMetricCache.getMetric(type,"status") ;
        // Passes null as the sub-service id instead of one sub-service's related id.
        Map<String,JSONArray> maps=getNohistoryWithTime(siteId,metric,null,start,end);
        return maps;
    }
    
    public Map<String,JSONArray> getAllSubServStatusByType(String siteId, String type)throws APIException  {
        String metric= this.definitionMetricCache.getMetric(type,"status") ;
        Map<String,JSONArray> maps=getNohistory(siteId,metric,null);
        return maps;
    }
    
    public Map<String,JSONArray> getAllUnitMonitorStatusJsonArrMapWithTime(String siteId,long start,long end) throws APIException {
        Map<String,JSONArray> maps=new HashMap<String,JSONArray>();
        List<DefinitionMetricEntity> definitions=definitionMetricCache.listDfMetricFromCache();
        // Several definitions can be named "status", and putAll merges their maps, so a key seen
        // twice keeps the array from the later definition.
        for(DefinitionMetricEntity df:definitions)
        {
            if(df.getName().equals("status"))
            {
                Map<String,JSONArray> tmpMap=getNohistoryWithTime(siteId, df.getMetric(), null, start, end);
                maps.putAll(tmpMap);
            }
        }
        return maps;
    }
    
    public Map<String,JSONArray> getAllUnitMonitorStatusJsonArrMap(String siteId) throws APIException {
        Map<String,JSONArray> maps=new HashMap<String,JSONArray>();
        List<DefinitionMetricEntity> definitions=definitionMetricCache.listDfMetricFromCache();
        // Same loop as the WithTime variant, with the window fixed to the last 120 seconds.
        long end=System.currentTimeMillis()/1000;
        long start=end-120;
        for(DefinitionMetricEntity df:definitions)
        {
            if(df.getName().equals("status"))
            {
                Map<String,JSONArray> tmpMap=getNohistoryWithTime(siteId, df.getMetric(), null, start, end);
                maps.putAll(tmpMap);
            }
        }
        return maps;
    }


}
