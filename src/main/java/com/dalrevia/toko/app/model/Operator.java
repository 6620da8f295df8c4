/*
 * One operator record mapped by Gson, held in the operators lists of AppConfig and
 * OperatorListResponse; each field takes the JSON key named in its annotation.
 */
package com.dalrevia.toko.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Operator {
	@SerializedName("id")
	public long id;
	
	@SerializedName("name")
	public String name;
	
	@SerializedName("nomor")
	public List<String> nomor;
	
	@SerializedName("backgroundTopColor")
	public long backgroundTopColor;
	
	@SerializedName("backgroundBottomColor")
	public long backgroundBottomColor;
	
	@SerializedName("textColor")
	public long textColor;
	
	@SerializedName("textOutlineColor")
	public long textOutlineColor;
	
}
