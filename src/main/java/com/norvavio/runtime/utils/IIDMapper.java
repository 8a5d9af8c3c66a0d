/*
 * The @IID classes are found by a classpath scan. All get overloads end in the String overload,
 * which lower-cases its key, so matching ignores case; an unknown IID yields null.
 */
package com.norvavio.runtime.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IID-string-to-interface lookup over the com.norvavio.api.tree package. It is built once at class
 * load.
 */
public class IIDMapper {
	private static Map<String,Class<?>> iidMap=new HashMap<>();
	private static Logger logger=LoggerFactory.getLogger(IIDMapper.class);
	static{
		Reflections reflections=new Reflections("com.norvavio.api.tree");
		  Set<Class<?>> allClasses = 
		  reflections.getTypesAnnotatedWith(com4j.IID.class);
		  for(Class<?> c:allClasses){
			  com4j.IID iid=c.getAnnotation(com4j.IID.class);
			  logger.debug("{}:{}",c.getName(),iid.value());
			  // If two classes declare the same IID value, the one put last overwrites the other,
			  // and that order follows the set's iteration.
			  iidMap.put(iid.value().toLowerCase(), c);
		  }
	}
	public static Class<?> get(com4j.IID iid){
		return get(iid.value());
	}
	public static Class<?> get(com4j.GUID iid){
		// Matches only when GUID.toString produces the same text as the annotation values, apart
		// from case.
		return get(iid.toString());
	}
	public static Class<?> get(String iid){
		return iidMap.get(iid.toLowerCase());
	}
}
