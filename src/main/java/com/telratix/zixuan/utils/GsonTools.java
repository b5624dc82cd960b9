/*
 * Turns JSON text into the app's result models: each Gson method parses the whole string into one
 * model type, while getConclusionXL reads a named array out of a JSON object and passes it with a
 * Context to a new group model. The Gson methods return null when parsing throws.
 */
package com.telratix.zixuan.utils;

import android.content.Context;

import com.telratix.zixuan.model.ConclusionResult;
import com.telratix.zixuan.model.ConclusionXLGrpModel;
import com.telratix.zixuan.model.FriendResult;
import com.telratix.zixuan.model.PointLogResult;
import com.telratix.zixuan.model.StarResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

public class GsonTools {

	public static StarResult getStars(String jsonString){
		Gson gson=new Gson();
		StarResult resultBean = null;
		try {
			// Any parse exception is caught and printed, so a malformed string yields null rather
			// than an error.
			resultBean = gson.fromJson(jsonString, new TypeToken<StarResult>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBean;

	}
	public static FriendResult getFriends(String jsonString){
		Gson gson=new Gson();
		FriendResult resultBean = null;
		try {
			resultBean = gson.fromJson(jsonString, new TypeToken<FriendResult>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBean;

	}
	public static PointLogResult getPointLog(String jsonString){
		Gson gson=new Gson();
		PointLogResult resultBean = null;
		try {
			resultBean = gson.fromJson(jsonString, new TypeToken<PointLogResult>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBean;
	}
	public static ConclusionResult getConclusionResult(String jsonString){
		
		Gson gson=new Gson();
		ConclusionResult resultBean = null;
		try {
			resultBean = gson.fromJson(jsonString, new TypeToken<ConclusionResult>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBean;
	}
	public static ConclusionXLGrpModel getConclusionXL(String jsonString, String strtype,  Context context){
		
		ConclusionXLGrpModel cxl = new ConclusionXLGrpModel();
		try {
			
			JSONObject jobj = new JSONObject(jsonString);
			// getJSONArray throws if strtype is missing or not an array, which skips SetConcXL and
			// falls to the catch.
			JSONArray jarr = jobj.getJSONArray(strtype);	
			cxl.SetConcXL(jarr, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Never null: on bad input the caller gets the freshly constructed model without SetConcXL
		// applied.
		return cxl;
	}
}
