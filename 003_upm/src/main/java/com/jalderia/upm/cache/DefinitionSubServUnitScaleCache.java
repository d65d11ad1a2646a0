/*
 * Caches all unit-scale definitions under "dfScaleCache" and finds the one for a sub-service name
 * with a given CPU count and memory size. The lookup reads the list through the Spring proxy, so
 * the cached copy is used.
 */
package com.jalderia.upm.cache;

import com.jalderia.upm.dao.DefinitionSubServUnitScaleDao;
import com.jalderia.upm.entity.DefinitionSubServUnitScaleEntity;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.aop.framework.AopContext;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DefinitionSubServUnitScaleCache {
	
	@Resource
	protected DefinitionSubServUnitScaleDao definitionSubServUnitScaleDao;
	

	@Cacheable("dfScaleCache")
	public List<DefinitionSubServUnitScaleEntity> listScaleFromCache(){
		return definitionSubServUnitScaleDao.list(null);
	}
	

	

	
	/**
	 * CPU and memory are compared with ==, so the match is exact: cpu 4 with mem 8192 finds only a
	 * row with exactly those values, not the nearest larger scale. Returns the first such row or
	 * null.
	 */
	public DefinitionSubServUnitScaleEntity getScaleFromCache(String dfSubServName, int cpu, long mem) {
		DefinitionSubServUnitScaleCache dfScaleCache = (DefinitionSubServUnitScaleCache) AopContext.currentProxy();
		List<DefinitionSubServUnitScaleEntity> dfScales = dfScaleCache.listScaleFromCache();
		for(DefinitionSubServUnitScaleEntity dfScale: dfScales) {
			if(dfScale.getDefinitionSubServ().getName().equals(dfSubServName) && dfScale.getCpuNum() == cpu && dfScale.getMemSize() == mem) {
				return dfScale;
			}
			
		}
		return null;
	}
}
