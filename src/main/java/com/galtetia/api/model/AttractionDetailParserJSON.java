/*
 * Turns one attraction-detail JSON string into an AttractionJSON. The constructor parses the
 * string and creates an empty item, parseAttractionDetailJSON fills it, and getAttractionJSON
 * returns it, so parsing must run before the getter. If the string is malformed, root and the item
 * stay null and the getter returns null. Fields are copied in order only when present; the first
 * JSONException ends the copying but keeps the fields already set. The nested arrays and objects
 * are built into MediasJSON, PanoramaJSON, RatesJSON and SchedulesJSON.
 */
package com.galtetia.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttractionDetailParserJSON {

	private JSONObject root = null;
	private AttractionJSON attItem = null;
	private String lang = null;
	
	public AttractionDetailParserJSON(String attDetail, String lang){
		try{
		   // If this throws, attItem and lang stay null as well.
		   root = new JSONObject(attDetail);
		   attItem = new AttractionJSON();
		   this.lang = lang;
		}catch(JSONException je){
			je.printStackTrace();
		}
	}
	
	public void parseAttractionDetailJSON(){
		if(root != null){
			getAttractionElement(attItem, root);
		}
	}

	private void getAttractionElement(AttractionJSON attItem, JSONObject attObj){
		try{
			if(attItem != null && attObj != null){
				
				// isNull is true for a missing key and for JSON null alike, so absent fields keep
				// the AttractionJSON defaults.
				if(!attObj.isNull(Tags.TAG_ID)){
				   attItem.setId(attObj.getInt(Tags.TAG_ID));
				}
				
				if(!attObj.isNull(Tags.TAG_NAME)){
					attItem.setName(attObj.getString(Tags.TAG_NAME));
				}
				
				if(!attObj.isNull(Tags.TAG_URI)){
					attItem.setUri(attObj.getString(Tags.TAG_URI));
				}
				
				if(!attObj.isNull(Tags.TAG_CATEGORIES)){
					attItem.setCategories(attObj.getString(Tags.TAG_CATEGORIES));
				}
				
				if(!attObj.isNull(Tags.TAG_ICON_URL)){
					attItem.setIconUrl(attObj.getString(Tags.TAG_ICON_URL));
				}
				
				if(!attObj.isNull(Tags.TAG_NEGATIVE_VOTES)){
					attItem.setNegativeVotes(attObj.getInt(Tags.TAG_NEGATIVE_VOTES));
				}
				
				if(!attObj.isNull(Tags.TAG_POSITIVE_VOTES)){
					attItem.setPositiveVotes(attObj.getInt(Tags.TAG_POSITIVE_VOTES));
				}
				
				if(!attObj.isNull(Tags.TAG_URL)){
					attItem.setUrl(attObj.getString(Tags.TAG_URL));
				}
				
				if(!attObj.isNull(Tags.TAG_ADDRESS)){
					attItem.setAddress(attObj.getString(Tags.TAG_ADDRESS));
				}
				
				if(!attObj.isNull(Tags.TAG_DESCRIPTION)){
					attItem.setDescription(attObj.getString(Tags.TAG_DESCRIPTION));
				}
				
				if(!attObj.isNull(Tags.TAG_LATITUDE)){
					attItem.setLatitude(attObj.getDouble(Tags.TAG_LATITUDE));
				}
				
				if(!attObj.isNull(Tags.TAG_LONGITUDE)){
					attItem.setLongitude(attObj.getDouble(Tags.TAG_LONGITUDE));
				}
				
				if(!attObj.isNull(Tags.TAG_FEATURED)){
					attItem.setFeatured(attObj.getBoolean(Tags.TAG_FEATURED));
				}
				
				if(!attObj.isNull(Tags.TAG_PHONE)){
					attItem.setPhone(attObj.getString(Tags.TAG_PHONE));
				}
				
				if(!attObj.isNull(Tags.TAG_EMAIL)){
					attItem.setEmail(attObj.getString(Tags.TAG_EMAIL));
				}
				
				if(!attObj.isNull(Tags.TAG_VIDEO_URL)){
					attItem.setVideoUrl(attObj.getString(Tags.TAG_VIDEO_URL));
				}

				if(!attObj.isNull(Tags.TAG_IMAGES)){
					// A value that is not an array throws here, which skips panorama, rates and
					// schedules too.
					JSONArray imgArray = attObj.getJSONArray(Tags.TAG_IMAGES);
					MediasJSON medias = new MediasJSON();
					
					for(int i = 0; i < imgArray.length(); i++){
						// Entries containing "_icon_" are skipped; for example ["a_icon_.png",
						// "b.jpg"] leaves only "b.jpg" in medias.
						if(!imgArray.getString(i).contains("_icon_")){
							medias.addMediaItem(imgArray.getString(i));
						}
					}
					
					attItem.setMedias(medias);
				}
				
				if(!attObj.isNull(Tags.TAG_PANORAMA)){
					JSONObject pano = attObj.getJSONObject(Tags.TAG_PANORAMA);
					PanoramaJSON panoramas = new PanoramaJSON();
					
					if(!pano.isNull(Tags.TAG_PANORAMA_BOTTOM)){
						panoramas.setUrlBottom(pano.getString(Tags.TAG_PANORAMA_BOTTOM));
					}
					
					if(!pano.isNull(Tags.TAG_PANORAMA_TOP)){
						panoramas.setUrlTop(pano.getString(Tags.TAG_PANORAMA_TOP));
					}
					
					if(!pano.isNull(Tags.TAG_PANORAMA_BACK)){
						panoramas.setUrlBack(pano.getString(Tags.TAG_PANORAMA_BACK));
					}
					
					if(!pano.isNull(Tags.TAG_PANORAMA_FRONT)){
						panoramas.setUrlFront(pano.getString(Tags.TAG_PANORAMA_FRONT));
					}
					
					if(!pano.isNull(Tags.TAG_PANORAMA_LEFT)){
						panoramas.setUrlLeft(pano.getString(Tags.TAG_PANORAMA_LEFT));
					}
					
					if(!pano.isNull(Tags.TAG_PANORAMA_RIGHT)){
						panoramas.setUrlRight(pano.getString(Tags.TAG_PANORAMA_RIGHT));
					}
					
					attItem.setPanorama(panoramas);
				}
				
				if(!attObj.isNull(Tags.TAG_RATES)){
					JSONArray ratesArray = attObj.getJSONArray(Tags.TAG_RATES);
					RatesJSON rates = new RatesJSON();
					
					for(int i = 0; i < ratesArray.length(); i++){
						RateJSON rate = new RateJSON();
						
						// The description key feeds setAdmission, and the admission number feeds
						// setPrice, narrowed to float.
						if(!ratesArray.getJSONObject(i).isNull(Tags.TAG_DESCRIPTION)){
							rate.setAdmission(ratesArray.getJSONObject(i).getString(Tags.TAG_DESCRIPTION));
						}
						
						if(!ratesArray.getJSONObject(i).isNull(Tags.TAG_ADMISSION)){
							rate.setPrice((float)ratesArray.getJSONObject(i).getDouble(Tags.TAG_ADMISSION));
						}
						
						rates.addRateItem(rate);
					}
					
					attItem.setRates(rates);
				}
				
				if(!attObj.isNull(Tags.TAG_SCHEDULES)){
					JSONArray schArray = attObj.getJSONArray(Tags.TAG_SCHEDULES);
					// Sized to the number of schedule lines and given lang.
					SchedulesJSON scheds = new SchedulesJSON(schArray.length(), lang);
					
					for(int i = 0; i < schArray.length(); i++){
						ScheduleJSON sched = new ScheduleJSON();
						JSONObject schline = schArray.getJSONObject(i);
						
						// The dates go on the shared scheds object, so each line overwrites the
						// last and the final line's dates remain.
						if(!schline.isNull(Tags.TAG_START_DATE)){
							scheds.setStartDate(schline.getString(Tags.TAG_START_DATE));
						}
						
						if(!schline.isNull(Tags.TAG_END_DATE)){
							scheds.setEndDate(schline.getString(Tags.TAG_END_DATE));
						}

						// Seven flags, Monday to Sunday, each 1 or 0; for example a line with only
						// monday and friday true gives 1,0,0,0,1,0,0.
						sched.setDate(scheds.getDayTimes(isDaySelected(Tags.TAG_MONDAY,schline),
								isDaySelected(Tags.TAG_TUESDAY, schline),
								isDaySelected(Tags.TAG_WEDNESDAY, schline),
								isDaySelected(Tags.TAG_THURSDAY, schline),
								isDaySelected(Tags.TAG_FRIDAY, schline),
								isDaySelected(Tags.TAG_SATURDAY, schline),
								isDaySelected(Tags.TAG_SUNDAY, schline)));
						
						// A time is set only when both the start hour and the end hour are
						// present.
						if(!schline.isNull(Tags.TAG_START_HOUR) && 
						   !schline.isNull(Tags.TAG_END_HOUR)){
						   sched.setTime(scheds.getTime(schline.getString(Tags.TAG_START_HOUR), 
								 schline.getString(Tags.TAG_END_HOUR)));
						}
						
						scheds.addScheduleJSON(sched);
					}
					
					attItem.setSchedules(scheds);
				}
			}
		}catch(JSONException je){
			je.printStackTrace();
		}
			
	}
	
	public AttractionJSON getAttractionJSON(){
		return attItem;
	}
	
	/**
	 * Returns 1 only for a present true value; a missing, null or false value, or one that is not
	 * a boolean (its JSONException is caught), gives 0.
	 */
	private int isDaySelected(String tag, JSONObject scheduleObj){
		try{
			if(tag != null && scheduleObj != null){
				if(!scheduleObj.isNull(tag)){
					if(scheduleObj.getBoolean(tag)){
						return 1;
					}
				}
			}
		}catch(JSONException je){
			je.printStackTrace();
		}
		
		return 0;
	}
}
