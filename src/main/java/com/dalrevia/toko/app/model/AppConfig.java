/*
 * Gson mapping of the home API JSON; SplashActivity reads the version fields, HomeDataManager the
 * lists and contact text.
 */
package com.dalrevia.toko.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppConfig {
	@SerializedName("minimalSupportedAppVersion")
	public long minimalSupportedAppVersion;
	
	/**
	 * Absent from the JSON it stays 0, and SplashActivity then shows no upgrade dialog.
	 */
	@SerializedName("appLatestVersion")
	public long appLatestVersion;
	
	@SerializedName("operators")
	public List<Operator> operators;
	
	@SerializedName("categories")
	public List<Category> categories;
	
	@SerializedName("contactInfo")
	public String contactInfo;
    
	public static class Category {
		@SerializedName("id")
		public long id;
		
		@SerializedName("name")
		public String name;
		
	}
}
