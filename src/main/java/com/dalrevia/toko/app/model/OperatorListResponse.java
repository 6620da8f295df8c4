/*
 * Gson mapping of an operator list response: an error number, a total count and Operator entries.
 */
package com.dalrevia.toko.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OperatorListResponse {
	@SerializedName("errNo")
	public long errNo;
	
	@SerializedName("totalNomor")
	public long totalNomor;
	
	@SerializedName("operators")
	public List<Operator> operators;
	
}
