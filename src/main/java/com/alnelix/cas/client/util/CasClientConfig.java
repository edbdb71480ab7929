/*
 * Reads the "casclient" resource bundle once, when the class is first used, and copies selected
 * keys into public static fields that other classes read directly. If the bundle cannot be loaded,
 * the error is only logged and every field keeps its initial value. casApplicationName falls back
 * to "cas" when its key is missing.
 */
package com.alnelix.cas.client.util;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The idea here is to load the configuration properties in once from the "casclient" resource bundle.
 */
public class CasClientConfig {
	private static final Logger logger = Logger.getLogger(CasClientConfig.class);

	/**
	 * Default, replaced only when the bundle supplies a non-null casApplicationName.
	 */
	public static String casApplicationName = "cas" ;
	
	/**
	 * Fully qualified class name that the wrapper filter instantiates as its user service; null
	 * when the key is absent.
	 */
	public static String casUserServiceImpl = null;
	
	public static String remoteLoginUrl = null ;

	public static String casUrl = null ;
	
	public static String projectID = null ;
	
	static ResourceBundle resource;
	
	static {
		try {	
			resource = ResourceBundle.getBundle("casclient");	
	        if (resource != null) {
	        	String name = getParameter("casApplicationName");
	        	if (name != null)
	        		casApplicationName = name;
	        	casUserServiceImpl = getParameter("casUserServiceImpl");
	        	remoteLoginUrl = getParameter("remoteLoginUrl");
	        	projectID = getParameter("projectID");

	        }
	    } catch (Exception e) {
	        logger.error("",e);
	    }
	}
	
	/**
	 * @param parameterName  参数名
	 * @return 参数值
	 */
	public static String getParameter(String parameterName){
		try{
			// ResourceBundle.getString throws for a missing key, and a null resource from a failed
			// load throws too, so either case lands in the catch block and returns null.
			String message = resource.getString(parameterName);
			if (message==null){
				throw new Exception("property " + parameterName + " can't be found in ResourceBundle spmonitor");
			}else{
				return message;
			}
		}catch (Exception e){
			logger.error("",e);
			return null;
		}
	}

}
