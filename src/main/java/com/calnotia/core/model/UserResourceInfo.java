/*
 * Holds one resource name; UserProfileInfo lists these under its search_resource key.
 */
package com.calnotia.core.model;

import java.io.Serializable;

/**
 * 用户资源
 * 
 */
public class UserResourceInfo implements Serializable{

	private static final long serialVersionUID = 2574260359404443028L;
	
	public String name;
}
