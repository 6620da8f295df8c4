package com.dalrevia.toko.app.model;

import com.google.gson.Gson;
import com.dalrevia.toko.app.network.AppUtil;
import com.dalrevia.toko.app.network.Logger;
import com.dalrevia.toko.app.network.PrefUtil;

import java.util.List;

/**
 * Lazily created singleton caching the parsed home config, falling back to the JSON string saved
 * in preferences.
 */
public class HomeDataManager {
	private static final String logTag = HomeDataManager.class.getSimpleName();
	private static HomeDataManager instance;
	
	private AppConfig homeData;
	
	public static HomeDataManager getInstance() {
		if(instance == null){
			instance = new HomeDataManager();
		}
		return instance;
	}

	private HomeDataManager() {
		Logger.logDebug(logTag, logTag + " constructor is called !!");
	}
	
	/**
	 * The raw string is stored before parsing, so the preference copy exists even if parsing
	 * fails. On failure the cache keeps its previous value.
	 */
	public void saveHomeData(String homeJsonData) {
		//save to pref
		PrefUtil.putString(AppUtil.getAppContext(), 
				"STRING_HOME_DATA", 
				homeJsonData);
		
		//save to cache
		if(homeJsonData != null){
			try{
				Gson gson = new Gson();
				homeData = gson.fromJson(homeJsonData, AppConfig.class);
			}catch(Exception x){
				x.printStackTrace();
			}
		}
	}
	
	/**
	 * Data with an empty operator list counts as empty, so it is re-read from preferences on every
	 * getter call.
	 */
	private void loadHomeDataIfEmpty(){
		//if homeData is null or homeData.operators is null or homeData.operators.size < 1
		//try to get home data from shared pref
		if(homeData == null || homeData.operators == null || homeData.operators.size() < 1){
			//homeData null, load from shared pref
			String homeDataJson = PrefUtil.getString(AppUtil.getAppContext(), 
					"STRING_HOME_DATA");
			// getString gives "" rather than null when the key is missing. Gson turns "" into
			// null, leaving homeData null, as does a stored string that doesn't parse.
			if(homeDataJson != null){
				try{
					Gson gson = new Gson();
					this.homeData = gson.fromJson(homeDataJson, AppConfig.class);
				}catch(Exception x){
					x.printStackTrace();
				}
			}
		}
	}

	public List<Operator> getOperators(){
		loadHomeDataIfEmpty();
		return homeData == null ? null : homeData.operators;
	}
	
	public List<AppConfig.Category> getCategories(){
		loadHomeDataIfEmpty();
		return homeData == null ? null : homeData.categories;
	}
	
	public String getContactInfo(){
		loadHomeDataIfEmpty();
		return homeData == null ? null : homeData.contactInfo;
	}
}
