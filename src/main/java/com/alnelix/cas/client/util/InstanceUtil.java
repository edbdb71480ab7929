/*
 * Instantiates a class by name through its no-argument constructor and wraps any failure as
 * IllegalArgumentException.
 */
package com.alnelix.cas.client.util;

/**
 * 按类名创建实例
 */
public class InstanceUtil {

	public static Object instance(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("无法创建类的实例: " + className, e);
		}
	}
}
