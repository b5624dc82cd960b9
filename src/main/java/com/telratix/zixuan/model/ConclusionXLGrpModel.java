/*
 * Flattens a JSON array of numbered conclusion groups into one flat list of display rows, each
 * tagged by ikind: 0 for a group header carrying the "Seq" text, 1 for a conclusion with text, and
 * 2 for a merged keyword row. SetConcXL walks three nested levels (group, sub-group, entry) and
 * appends rows in reading order, so a header always precedes its own rows. Rows build up in the
 * shared conclusionsxl list, which getConclusions returns directly, and each later SetConcXL call
 * appends to it rather than replacing it.
 */
package com.telratix.zixuan.model;

import android.content.Context;

import com.telratix.zixuan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConclusionXLGrpModel {

	private String seq;
	/**
	 * Never cleared here, so calling SetConcXL twice on one instance repeats the headers and rows.
	 */
	private List<ConclusionXLModel> conclusionsxl = new ArrayList<ConclusionXLModel>();
	private ConclusionXLModel oitem;
	public int iXLCidFrom = 0;
	

	public List<ConclusionXLModel> getConclusions() {
		return conclusionsxl;
	}

	/**
	 * Parse errors are caught per level: a bad entry ends only its sub-group's inner loop, and a
	 * bad group ends the outer loop, so the rows already added stay in the list.
	 */
	public void SetConcXL(JSONArray jConcXL, Context context){
		try {
			boolean bFollow = false ;
			for(int i=0,iSize=jConcXL.length();i<iSize;i++)
			{
				JSONObject jp = jConcXL.getJSONObject(i);
				String seq = jp.getString("Seq");
				JSONArray jarray = jp.getJSONArray("conclusions");
				
				oitem = new ConclusionXLModel();
				oitem.ikind= 0;
				oitem.cid = "0";
				oitem.ctext = seq;
				conclusionsxl.add(oitem);
				
				try {
					for (int j = 0, jSize = jarray.length(); j < jSize; j++) {
						jp = jarray.getJSONObject(j);
						JSONArray jconcs = jp.getJSONArray("conclusions");
						try {
							for(int k=0,kSize=jconcs.length();k<kSize;k++){
								JSONObject jp2 = jconcs.getJSONObject(k);
								String cid = jp2.getString("cid");
								String ctext = jp2.getString("ctext");
								// An entry with an empty ctext and an empty keyword adds no row at
								// all.
								if(ctext.length() > 0){ 
									ConclusionXLModel citem = new ConclusionXLModel();
									citem.ikind = 1;
									citem.cid = cid;
									citem.ctext = ctext;
									conclusionsxl.add(citem);		
								}else{
									String ckeyword = jp2.getString("keyword");
									if(ckeyword.length() != 0){
										// bFollow marks an open keyword row; keywords cid 3 "a"
										// and cid 5 "b" in one sub-group give one row with cid "3,
										// 5" and ctext "<keyword label>:a, b".
										if(!bFollow){
											oitem = new ConclusionXLModel();
											oitem.ikind= 2 ;
											bFollow = true ;
											oitem.cid = cid ;
											oitem.ctext = context.getString( R.string.keyword) +":"+ ckeyword;
										}else{// further keywords are appended to the same entry
											oitem.cid +=  ", " + cid;
											oitem.ctext += ", " + ckeyword;
										}
									}
								} 
							}
						} catch (JSONException ex2) {
							ex2.printStackTrace();
						}
						// This runs once per sub-group even after a parse error, so each sub-group
						// gets at most one keyword row, placed after its text conclusions.
						if(bFollow){
							conclusionsxl.add(oitem);
							bFollow = false ;
						}
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
}
