/*
 * Caches all sub-task configurations under "definitionSubTaskConfigCache" and looks one up by
 * module and action. The lookup fetches the list through the Spring proxy, so the cached list is
 * reused. It returns the first configuration whose module and action both equal the arguments, or
 * null.
 */
package com.jalderia.upm.cache;

import com.jalderia.upm.dao.DefinitionSubTaskConfigDao;
import com.jalderia.upm.entity.DefinitionSubTaskConfigEntity;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.aop.framework.AopContext;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DefinitionSubTaskConfigCache {
	@Resource
	private DefinitionSubTaskConfigDao definitionSubTaskConfigDao;
	
	@Cacheable("definitionSubTaskConfigCache")
	public List<DefinitionSubTaskConfigEntity> listDfSubTaskConfigFromCache(){
		return definitionSubTaskConfigDao.list(null);
	}
	
	/**
	 * Calls equals on the stored values, so each stored configuration needs a non-null module and
	 * action; a null argument never matches.
	 */
	public DefinitionSubTaskConfigEntity getDfSubTaskConfigFromCache(String module, String action) {
		DefinitionSubTaskConfigCache subTaskconfigCache = (DefinitionSubTaskConfigCache)AopContext.currentProxy();;
		List<DefinitionSubTaskConfigEntity> dfSubTaskConfigs = subTaskconfigCache.listDfSubTaskConfigFromCache();
		for(DefinitionSubTaskConfigEntity dfSubTaskConfig : dfSubTaskConfigs) {
			if(dfSubTaskConfig.getModule().equals(module) && dfSubTaskConfig.getAction().equals(action)) {
				return dfSubTaskConfig;
			}
		}
		return null;
	}
}
