/*
 * Caches every sub-service architecture definition under "dfArchCache" and finds one by
 * sub-service name, code and type. The lookup goes through the Spring proxy so the cached list is
 * reused. It scans the list and returns the first entry matching all three values, or null.
 */
package com.jalderia.upm.cache;

import com.jalderia.upm.dao.DefinitionSubServArchDao;
import com.jalderia.upm.entity.DefinitionSubServArchEntity;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.aop.framework.AopContext;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DefinitionSubServArchCache {
	
	@Resource
	protected DefinitionSubServArchDao definitionSubServArchDao;
	
	@Cacheable("dfArchCache")
	public List<DefinitionSubServArchEntity> listArchFromCache(){
		return definitionSubServArchDao.list(null);
	}
	
	/**
	 * Each entry needs a linked sub-service, since its name is read before code and type are
	 * compared.
	 */
	public DefinitionSubServArchEntity getArchFromCache(String dfSubServName, String code, String type) {
		DefinitionSubServArchCache dfArchCache = (DefinitionSubServArchCache) AopContext.currentProxy();
		List<DefinitionSubServArchEntity> dfArchs = dfArchCache.listArchFromCache();
		for(DefinitionSubServArchEntity dfArch: dfArchs) {
			if(dfArch.getDefinitionSubServ().getName().equals(dfSubServName) && dfArch.getCode().equals(code) && dfArch.getType().equals(type)) {
				return dfArch;
			}
			
		}
		return null;
	}

}
