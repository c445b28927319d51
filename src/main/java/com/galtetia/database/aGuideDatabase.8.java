package com.galtetia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.MediasJSON;
import com.galtetia.api.model.PanoramaJSON;
import com.galtetia.api.model.RatesJSON;
import com.galtetia.api.model.SchedulesJSON;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.ImageList;
import com.galtetia.model.MapList;
import java.util.Vector;

/**
 * Database helper. Reads attraction, category, localized and schedule data
 * from the local SQLite database and updates the last-updated timestamps.
 */
public class aGuideDatabase extends SQLiteOpenHelper{
	
	/**
	 * Static, so it is shared by every instance and every method. Each method uses it only after
	 * getReadable() or getWritetable() returns true. The lastUpdated getters, both update methods,
	 * getAttractionJSONDataMacroFromNM and onlyOneCategoryDetailItem close it when done; the exist
	 * and count methods leave it open.
	 */
	private static SQLiteDatabase sqliteDb;
    /**
     * query and resultSet are shared by all methods of an instance and are set and closed within
     * one call, so calls on the same instance must not overlap.
     */
    private String query; 
    private Cursor resultSet;
    
	/**
     * Gets the id of Attractions featured
     * returns Vector<Integer>
     * @param idioma
     */
    public Vector<Integer> getIDAttractionsFeatured(String idioma){
		// Only attractions that are both featured and visible and have a name in idioma, ordered
		// by that name. An empty Vector, never null, is returned when nothing matches or the
		// database can't be read.
		Vector<Integer> attractionList = new Vector<Integer>();
    	if(getReadable()){
    		query = "SELECT attraction._id FROM attraction, localized_attraction, language WHERE attraction.featured=1 AND attraction.visible=1 AND localized_attraction.fk_attraction=attraction._id AND localized_attraction.fk_language=language._id AND language.designator=? ORDER BY localized_attraction.name";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {
    			attractionList.add(resultSet.getInt(0));
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
    		return attractionList;
    	}
    	return attractionList;
    }
    
    /**
     * Logs the featured Attractions in Attractions table
     */
    public void showAttractionsFeatured(String idioma){
    	if(getReadable()){
    		// Same selection and order as getIDAttractionsFeatured, written to the log under the
    		// tag "Cache".
    		query = "SELECT attraction._id, localized_attraction.name FROM attraction, localized_attraction, language WHERE attraction.featured=1 AND attraction.visible=1 AND localized_attraction.fk_attraction=attraction._id AND localized_attraction.fk_language=language._id AND language.designator=? ORDER BY localized_attraction.name";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {
    			Log.v("Cache", "featAttraction_id: "+resultSet.getInt(0));
    			Log.v("Cache", "featAttraction_name: "+ resultSet.getString(1));
        		resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
    	}
    }
    
    /**
     * Comprobar si existe el id en la base de datos de una atraccion
     * @param idAttraction
     * @return boolean
     */
    public boolean existAttraction(int idAttraction){
		// True when at least one row has this id; false also when the database can't be read.
		boolean existAttraction = false;
    	if(getReadable()){
    		query = "SELECT  attraction._id FROM attraction WHERE attraction._id='" + idAttraction + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existAttraction = true;
    		}
    		query = null;
    		resultSet.close();
    	}
		return existAttraction;	
    }
    
    /**
     * Obtiene el campo att_count de la categoria con el id catId
     * @param catId
     * @return int
     */
    public int getAttractionCountFromCategory(int catId){
    	// Stays 0 when no category has this id or the database can't be read; with several rows
    	// the last one wins.
    	int attCount = 0;
    	if(getReadable()){
    		query = "SELECT category.att_count FROM category WHERE category._id='" + catId + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {
    			attCount = resultSet.getInt(0);
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
    		return attCount;
    	}
    	return attCount;
    }
    
    /**
     * Actualiza el campo lastUpdatedPTR de la tabla pasada por parámetro
     * @param table
     * @param atribute
     * @param time
     */
    public void updateLastUpdatedPTRFromTable (String table, String atribute, long time){
    	if(getWritetable()){
    		// Without an ID every row of table gets the new time. table and atribute go into the
    		// SQL text as given, so they must be existing table and column names.
    		insertData("UPDATE '"+table+"' SET " + atribute + "=" + time);
    		sqliteDb.close();
    	}
    }
    
    /**
     * Actualiza el campo lastUpdatedPTR de la tabla pasada por parámetro
     * @param table
     * @param atribute
     * @param time
     * @param ID
     */
    public void updateLastUpdatedPTRFromTable (String table, String atribute, long time, int ID){
    	if(getWritetable()){
    		// Only the row whose _id equals ID is changed; an ID with no row changes nothing.
    		insertData("UPDATE '"+table+"' SET " + atribute + "=" + time + " WHERE _id=" + ID);
    		sqliteDb.close();
    	}
    }
    
    /**
     * Gets the value from the guide.lastUpdatedFeatured field in the database
     * @return long
     */
    public long getLastUpdatedFeatured(){
    	// The loop keeps the value from the last row of guide. 0 is returned when guide has no row
    	// or the database can't be read.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT guide.lastUpdatedFeatured FROM guide";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the guide.lastUpdatedCategory field in the database
     * @return long
     */
    public long getLastUpdatedCategory(){
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT guide.lastUpdatedCategory FROM guide";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the category.lastUpdatedCatDet field in the database for the category with the id catID
     * @param catID
     * @return long
     */
    public long getLastUpdatedCatDet(int catID){
    	// Reads the row for catID only; 0 when no category has that id or the database can't be
    	// read.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT category.lastUpdatedCatDet FROM category WHERE category._id='" + catID + "'";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the guide.lastUpdatedCatDetAll field in the database
     * @return long
     */
    public long getLastUpdatedCatDetAll(){
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT guide.lastUpdatedCatDetAll FROM guide";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the attraction.lastUpdatedAttDet field in the database for the attraction with the id attID
     * @param attID
     * @return long
     */
    public long getLastUpdatedAttDet(int attID){
    	// Reads the row for attID only; 0 when no attraction has that id or the database can't be
    	// read.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT attraction.lastUpdatedAttDet FROM attraction WHERE attraction._id='" + attID + "'";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the guide.lastUpdatedAbout field in the database
     * @return long
     */
    public long getLastUpdatedAbout(){
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT guide.lastUpdatedAbout FROM guide";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Obtiene los datos de la atracción con los datos del idioma = idioma
     * @param "id"		id de la atracción
     * @param "idioma" 	designator
     * @return AttractionJSON
     */
    public AttractionJSON getAttractionJSONDataMacroFromNM(int id, String idioma) {
    	// Returned unfilled when the database can't be read. Id, name, icon and categories are set
    	// only from rows for this id in idioma, so an attraction without a localized row keeps its
    	// defaults for them.
    	AttractionJSON atraccion = new AttractionJSON();
    	if(getReadable()){
    		
    		query = "SELECT localized_attraction.fk_attraction, localized_attraction.name FROM attraction, localized_attraction, language WHERE attraction._id=" + id + " AND attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_language=language._id AND language.designator=? ORDER BY localized_attraction.name";
        	
	    	resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
	    		
				int pos = resultSet.getInt(0); 
				String queryImgs = "SELECT image.external_url FROM attraction, image WHERE attraction._id=" + pos + " AND attraction._id=image.fk_attraction AND image.is_icon=1";
				Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
    			
    			if(resultSetImgs.getCount()>0){ // the attraction has its own icon image, otherwise the category icon is used
    				
    				ImageList imgList = new ImageList();
    				resultSetImgs.moveToFirst();
    				while (!resultSetImgs.isAfterLast()) {
	    				
    					// setIcono overwrites, so with several is_icon images the last row
    					// returned becomes the icon.
    					imgList.setIcono(resultSetImgs.getString(0));
						resultSetImgs.moveToNext();
    				}
        			resultSetImgs.close();
    				
    				queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, localized_category, language WHERE attraction._id=" + pos + " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND category._id=localized_category.fk_category AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id AND language.designator=? ORDER BY category_attraction.category_rank";
        			resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[]{String.valueOf(idioma)});
        			resultSetImgs.moveToFirst();
    				
        			String cats = "";
    				String separator = ", ";
    				while(!resultSetImgs.isAfterLast()) {
	    				
        				cats += resultSetImgs.getString(0);
        				cats += separator;
						resultSetImgs.moveToNext();
    				}
				
    				if(!cats.equals("")){
    					// Drops the trailing separator. With categories "Museums" and "Parks" the
    					// loop builds "Museums, Parks, " (16 chars), and keeping 16 - 2 = 14 gives
    					// "Museums, Parks". The check skips this when the attraction has no
    					// category in this language, so cats stays "".
    					cats = cats.substring(0, cats.length() - separator.length());
    				}
    				
					atraccion.setId(resultSet.getInt(0));
					atraccion.setName(resultSet.getString(1));
					atraccion.setIconUrl(imgList.getIcono());
					atraccion.setCategories(cats);
    				
					// Both branches advance the outer cursor here, which is what ends the while
					// loop. If the attraction has several names in this language, the last row's
					// values win.
					resultSet.moveToNext();
					resultSetImgs.close();
    			}
    			else{
    				// Falls back to the icon of the category with the lowest category_rank. LIMIT
    				// 1 keeps at most one row, and with no category the icon stays unset.
    				queryImgs = "SELECT category.icon_url FROM attraction, category_attraction, category WHERE attraction._id=" + pos + " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id ORDER BY category_attraction.category_rank LIMIT 1";
    				resultSetImgs.close();
        			resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
    				
    				ImageList imgList = new ImageList();
    				resultSetImgs.moveToFirst();
    				while (!resultSetImgs.isAfterLast()) {
	    				
    					imgList.addImageItem(resultSetImgs.getString(0));
    					imgList.setIcono(resultSetImgs.getString(0));
            			resultSetImgs.moveToNext();
    				}
        			resultSetImgs.close();
    				
    				queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, localized_category, language WHERE attraction._id=" + pos + " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND category._id=localized_category.fk_category AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id AND language.designator=? ORDER BY category_attraction.category_rank";
        			resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[]{String.valueOf(idioma)});
        			resultSetImgs.moveToFirst();
        			
        			String cats = "";
    				String separator = ", ";
    				while (!resultSetImgs.isAfterLast()) {
	    				
        				cats += resultSetImgs.getString(0);
        				cats += separator;
						resultSetImgs.moveToNext();
    				}
				
    				if(!cats.equals("")){
    					cats = cats.substring(0, cats.length() - separator.length());
    				}
    					        			
					atraccion.setId(resultSet.getInt(0));
					atraccion.setName(resultSet.getString(1));
					atraccion.setIconUrl(imgList.getIcono());
					atraccion.setCategories(cats);
    				
					resultSet.moveToNext();
					resultSetImgs.close();
    			}
    		}
			query =  null;
    		resultSet.close();
    		
    		query =  "SELECT localized_attraction.description, attraction.address, attraction.url, attraction.phone, attraction.show_icon, attraction.mail, attraction.video_url FROM attraction, localized_attraction, language WHERE attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_attraction=" + id + " AND localized_attraction.fk_language=language._id AND language.designator=? ORDER BY localized_attraction.name";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
	    		
				int pos = id;
				String queryImgs = "SELECT image._id, image.url, image.is_icon, image.external_url FROM attraction, image WHERE attraction._id="+pos+" AND attraction._id=image.fk_attraction ORDER BY image.rank";

				Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
    			MediasJSON medias = new MediasJSON();
    			if(resultSetImgs.getCount()>0){
    				
    				resultSetImgs.moveToFirst();
    				while (!resultSetImgs.isAfterLast()) {
	    				
    					// Column 2 is is_icon. Icon images are left out of the gallery, and medias
    					// becomes null when every image was an icon.
    					if(resultSetImgs.getInt(2)!=1){ // el id=2 es el campo is_icon por lo que no se muestra en la galeria de imagenes
        					medias.addMediaItem(resultSetImgs.getString(3));
    					}
						resultSetImgs.moveToNext();
    				}
    				if(medias.getCount()==0){
    					medias = null;
    				}
					String direccionCompleta;
					// Missing fields get fixed fallbacks: address " ", url "", phone "-", email
					// and video null. The branch without images uses the same fallbacks and only
					// differs in passing null to setMedias.
					if(resultSet.getString(1)!= null){
						direccionCompleta = resultSet.getString(1);
					}else{
						direccionCompleta = " ";
					}
    				atraccion.setAddress(direccionCompleta);
    				atraccion.setDescription(resultSet.getString(0));
    				if(resultSet.getString(2)!=null){
    					atraccion.setUrl(resultSet.getString(2));
    				}else{
    					atraccion.setUrl("");
    				}
    				if(resultSet.getString(3)!=null){
    					atraccion.setPhone(resultSet.getString(3));
    				}else{
    					atraccion.setPhone("-");
    				}
    				if(resultSet.getString(5)!=null){
    					atraccion.setEmail(resultSet.getString(5));
    				}else{
    					atraccion.setEmail(null);
    				}
    				if(resultSet.getString(6)!=null){
    					atraccion.setVideoUrl(resultSet.getString(6));
    				}else{
    					atraccion.setVideoUrl(null);
    				}
    				atraccion.setMedias(medias);
    			}
    			else{
    				String direccionCompleta;
					if(resultSet.getString(1)!= null){
						direccionCompleta = resultSet.getString(1);
					}else{
						direccionCompleta = " ";
					}
    				atraccion.setAddress(direccionCompleta);
    				atraccion.setDescription(resultSet.getString(0));
    				if(resultSet.getString(2)!=null){
    					atraccion.setUrl(resultSet.getString(2));
    				}else{
    					atraccion.setUrl("");
    				}
    				if(resultSet.getString(3)!=null){
    					atraccion.setPhone(resultSet.getString(3));
    				}else{
    					atraccion.setPhone("-");
    				}
    				if(resultSet.getString(5)!=null){
    					atraccion.setEmail(resultSet.getString(5));
    				}else{
    					atraccion.setEmail(null);
    				}
    				if(resultSet.getString(6)!=null){
    					atraccion.setVideoUrl(resultSet.getString(6));
    				}else{
    					atraccion.setVideoUrl(null);
    				}
    				atraccion.setMedias(null);
    			}
    			resultSetImgs.close();
				
				// Only maps reached through a marker of this attraction, and only maps whose own
				// fk_attraction is 0 or NULL.
				String queryMaps = "SELECT map._id, map.url, map.nivel FROM map, marker, attraction WHERE attraction._id="+pos+" AND attraction._id=marker.fk_attraction AND marker.fk_map=map._id AND (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";
    			resultSetImgs = sqliteDb.rawQuery(queryMaps, null);
    			MapList mapList = new MapList();
    			if(resultSetImgs.getCount()>0){
    				resultSetImgs.moveToFirst();
    				while (!resultSetImgs.isAfterLast()) {
	    				
    						mapList.addMapItem(resultSetImgs.getString(1), resultSetImgs.getInt(2), resultSetImgs.getInt(0), null);
						resultSetImgs.moveToNext();
    				}
    			}
    			resultSetImgs.close();
    			
				resultSet.moveToNext();
    		}
			query =  null;
    		resultSet.close();
    		
			// Rates are joined on the language of the localized attraction row, so an attraction
			// with no name in idioma gets no rates. Rows come in rate.rank order.
			query = "SELECT localized_rate.description, rate.admission FROM language, localized_attraction, attraction, rate, localized_rate WHERE language.designator=? AND language._id=localized_attraction.fk_language AND localized_attraction.fk_attraction=attraction._id AND attraction._id="+id+" AND localized_rate.fk_language=localized_attraction.fk_language AND localized_rate.fk_rate=rate._id AND rate.fk_attraction=attraction._id ORDER BY rate.rank";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
			RatesJSON rates = null;
			// rates stays null when there are no rows, and setRates then receives null; the loop
			// is skipped for the same empty-cursor reason as the schedules.
			if(resultSet.getCount()>0){
				rates = new RatesJSON();
			}
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
	    		
				rates.addRateItem(resultSet.getString(0), resultSet.getFloat(1));
				resultSet.moveToNext();
    		}
			atraccion.setRates(rates);
    		
			query = null;
    		resultSet.close();
    		
    		//Schedules
    		query = "SELECT schedule_line.monday, schedule_line.tuesday, schedule_line.wednesday, schedule_line.thursday, schedule_line.friday, schedule_line.saturday, schedule_line.sunday, schedule_line.start_hour, schedule_line.end_hour FROM schedule, schedule_line WHERE schedule.fk_attraction="+id+" AND ((schedule.start_date <= CURRENT_DATE AND schedule.end_date >= CURRENT_DATE) OR (schedule.start_date <= CURRENT_DATE AND schedule.end_date IS NULL)) AND schedule._id=schedule_line.fk_schedule ORDER BY schedule_line.monday DESC, schedule_line.tuesday DESC, schedule_line.wednesday DESC, schedule_line.thursday DESC, schedule_line.friday DESC, schedule_line.saturday DESC, schedule_line.sunday DESC, schedule_line.start_hour ASC";
    		// Only schedules whose range includes today are read, and a NULL end_date means the
    		// range has no end. CURRENT_DATE is the UTC date as 'YYYY-MM-DD' text, so start_date
    		// and end_date must be stored in that form for these text comparisons to work. Lines
    		// open on Monday sort first, then Tuesday and so on, with start_hour breaking ties.
    		resultSet = sqliteDb.rawQuery(query, null);
			SchedulesJSON schedule = null;
			if(resultSet.getCount()>0){
				// Sized by the row count so every schedule line gets a slot. With no rows schedule
				// stays null and the loop below never runs, because moveToFirst on an empty cursor
				// leaves isAfterLast true.
				schedule = new SchedulesJSON(resultSet.getCount(), idioma);
			}
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
	    		
				schedule.addScheduleJSON(schedule.getDayTimes(resultSet.getInt(0), resultSet.getInt(1), resultSet.getInt(2), resultSet.getInt(3), resultSet.getInt(4), resultSet.getInt(5), resultSet.getInt(6)), schedule.getTime(resultSet.getString(7), resultSet.getString(8)));
				resultSet.moveToNext();
    		}
			atraccion.setSchedules(schedule);
    		
			query = null;
    		resultSet.close();
    		
    		//Panorama
    		query = "SELECT panorama.url, panorama.panorama_side, panorama.external_url FROM panorama WHERE panorama.fk_attraction="+id;
    		resultSet = sqliteDb.rawQuery(query, null);
    		PanoramaJSON pano = null;
			// Same null rule: setPanorama gets null when the attraction has no panorama rows,
			// otherwise each row sets one side.
			if(resultSet.getCount()>0){
				pano = new PanoramaJSON();
			}
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				
				pano.setUrlPanoramaSide(resultSet.getString(1), resultSet.getString(2));
				resultSet.moveToNext();
    		}
			atraccion.setPanorama(pano);
			
			query = null;
    		resultSet.close();
    		// Closes the shared database at the end; the next method reaches sqliteDb only after
    		// its own getReadable() or getWritetable() check.
    		sqliteDb.close();
	    	return atraccion;
    	}    	
    	return atraccion;
    }
	
    /**
     * Obtiene el único item del detalle de categoria si category.att_count=1
     * @param idCategory
     * @param lang
     * @return AttractionItem
     */
	public AttractionItem onlyOneCategoryDetailItem(int idCategory, String lang) {
		
		AttractionItem att = null;
		
		if(getReadable()){
			
			query = "SELECT category_attraction.fk_attraction, localized_attraction.name FROM " +
					"category LEFT JOIN category_attraction ON category._id=category_attraction.fk_category " +
					"LEFT JOIN localized_attraction ON category_attraction.fk_attraction=localized_attraction.fk_attraction " +
					"LEFT JOIN language ON language._id=localized_attraction.fk_language " +
					"WHERE category_attraction.fk_category="+idCategory+" AND category.att_count=1 AND language.designator=?";
    		// The WHERE tests on category_attraction and language discard the rows the LEFT JOINs
    		// leave unmatched, so an attraction with no name in lang gives no row.
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang)});
    		resultSet.moveToFirst();

			// An item is built only for exactly one row. Zero rows, or several (for example more
			// than one link or name while att_count is 1), return null.
			if(resultSet.getCount() == 1) {
				
				att = new AttractionItem();
				att.setId(resultSet.getInt(0));
				att.setTitulo(resultSet.getString(1));
				resultSet.moveToNext();
			}
			resultSet.close();
			sqliteDb.close();
		}
			
		return att;
	}
	
	/**
     * Comprobar si existe el id en la base de datos de un localizedAttraction
     * @param idAtt, idLang
     * @return boolean
     */
    public boolean existLocalizedAttraction(int idAtt, int idLang){
		// True when the attraction has a localized row for this language id.
		boolean existLocAtt = false;
    	if(getReadable()){
    		query = "SELECT  1  FROM localized_attraction WHERE localized_attraction.fk_attraction= '" + idAtt + "' AND localized_attraction.fk_language= '" + idLang + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existLocAtt = true;
    		}
    		query = null;
    		resultSet.close();
    	}
    	return existLocAtt;	
    }
    
    /**
     * Comprobar si existe el id en la base de datos de un localizedCategory
     * @param idCat, idLang
     * @return boolean
     */
    public boolean existLocalizedCategory(int idCat, int idLang){
		// True when the category has a localized row for this language id.
		boolean existLocCat = false;
    	if(getReadable()){
    		query = "SELECT  1  FROM localized_category WHERE localized_category.fk_category= '" + idCat + "' AND localized_category.fk_language= '" + idLang + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existLocCat = true;
    		}
    		query = null;
    		resultSet.close();
    	}
		return existLocCat;	
    }
    
    /**
     * Comprobar si existe el id en la base de datos de un localizedAbout
     * @param idAbout, idLang
     * @return boolean
     */
    public boolean existLocalizedAbout(int idAbout, int idLang){
		// True when the about entry has a localized row for this language id.
		boolean existLocCat = false;
    	if(getReadable()){
    		query = "SELECT  1  FROM localized_about WHERE localized_about.fk_about= '" + idAbout + "' AND localized_about.fk_language= '" + idLang + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existLocCat = true;
    		}
    		query = null;
    		resultSet.close();
    	}
		return existLocCat;	
    }
    
    /**
     * Comprobar si existe el id de la atraccion relacionada con el id de la categoria
     * @param idCategory, idAttraction
     * @return boolean
     */
    public boolean existCategoryAttraction(int idCategory, int idAttraction){
		// True when the attraction is linked to this category at least once.
		boolean existAttraction = false;
    	if(getReadable()){    		
    		query = "SELECT  1 FROM category_attraction WHERE category_attraction.fk_attraction=" + idAttraction + " AND category_attraction.fk_category=" + idCategory;
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existAttraction = true;
    		}
    		query = null;
    		resultSet.close();
    	}
		return existAttraction;	
    }
    
    /**
     * Comprobar la cantidad de categorias relacionadas con una atraccion determinada
     * @param idCat, idAtt
     * @return int
     * 		devuelve 0 si existe mas de una categoria relacionada con la atraccion seleccionada
     * 		devuelve 1 si existe una categoria relacionada con la atraccion seleccionada y es la pasada por parámetro
     * 		devuelve -1 en el resto de los casos
     */
    public int getCategoryAttractionCount(int idCat, int idAtt){
    	// Examples: an attraction linked to categories 3 and 7 gives 0 for any idCat. Linked only
    	// to 3, it gives 1 for idCat 3 and -1 for idCat 5. No category, or a database that can't
    	// be read, gives -1.
    	if(getReadable()){
    		query = "SELECT category._id FROM attraction, category_attraction, category WHERE attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND attraction._id=" + idAtt;
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 1){
    			return 0;
    		}else{
    			if (resultSet.getCount() == 1){
    				if(resultSet.getInt(0) == idCat){
    					return 1;
    				}
    			}
    		}
    		query = null;
    		resultSet.close();
    	}
    	return -1;	
    }
    

}//end class
