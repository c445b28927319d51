package com.galtetia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.AttractionsJSON;
import com.galtetia.api.model.CategoriesJSON;
import com.galtetia.api.model.InfosJSON;
import com.galtetia.api.model.PanoramaJSON;
import com.galtetia.api.model.SchedulesJSON;
import com.galtetia.model.ImageList;
import java.util.Vector;

/**
 * Reads the local guide database and builds the API model objects (attractions, categories, infos,
 * schedules, panoramas) from it. Each reader only queries when getReadable() returns true;
 * otherwise it returns its empty or default result.
 */
public class aGuideDatabase extends SQLiteOpenHelper
{
	
	/**
	 * Static, so every instance shares one connection. Some readers close it when done (schedules,
	 * panoramas, infos, categories, attraction lists), while the exist, ID and show methods leave
	 * it open.
	 */
	private static SQLiteDatabase sqliteDb;
	/**
	 * Each method overwrites query and resultSet, so calls on the same instance must not overlap.
	 */
	private Cursor resultSet;
	private String query;	
	
	
	/**
	 * Metodo encargado de extraer los HORARIOS de la atraccion con id= IdAttraction
	 * 
	 */
	public AttractionJSON getScheduleAttractionList (AttractionJSON attItem, int idAttraction, String idioma)   
	{
		if(getReadable()) 
		{
			if (attItem!= null)
			{ 
				// Keeps only schedules in effect today: start_date is on or before CURRENT_DATE,
				// and end_date is either on or after it or NULL (open ended). CURRENT_DATE is
				// 'YYYY-MM-DD' text, so the comparison only orders correctly if the dates are
				// stored in that same format.
				this.query="SELECT schedule_line.monday, schedule_line.tuesday, schedule_line.wednesday, " +
						"schedule_line.thursday, schedule_line.friday, schedule_line.saturday, " +
						"schedule_line.sunday, schedule_line.start_hour, schedule_line.end_hour " +
						"FROM schedule, schedule_line " +
						"WHERE schedule.fk_attraction="+idAttraction+" " +
						"AND ((schedule.start_date <= CURRENT_DATE AND schedule.end_date >= CURRENT_DATE) OR (schedule.start_date <= CURRENT_DATE AND schedule.end_date IS NULL)) " +
						"AND schedule._id=schedule_line.fk_schedule " +
						"ORDER BY schedule_line.monday DESC, schedule_line.tuesday DESC, " +
						           "schedule_line.wednesday DESC, schedule_line.thursday DESC, " +
						           "schedule_line.friday DESC, schedule_line.saturday DESC, " +
						           "schedule_line.sunday DESC, " +
						           "schedule_line.start_hour ASC";

				resultSet= sqliteDb.rawQuery(query, null);
				
				// load the vector
				SchedulesJSON schedule = null;
				// With no rows, schedule stays null, the loop below runs zero times, and the
				// attraction receives a null schedule.
				if (resultSet.getCount()>0)
					schedule = new SchedulesJSON (resultSet.getCount(),idioma);
				resultSet.moveToFirst();  
				while (!resultSet.isAfterLast()) 
				{ 
					// Columns 0 to 6 are the Monday to Sunday flags and 7 and 8 are start_hour and
					// end_hour. These indices must match the SELECT order.
					schedule.addScheduleJSON	(
											schedule.getDayTimes	(
																resultSet.getInt(0), 
																resultSet.getInt(1), 
																resultSet.getInt(2), 
																resultSet.getInt(3), 
																resultSet.getInt(4), 
																resultSet.getInt(5), 
																resultSet.getInt(6)
																),
											schedule.getTime		(
																resultSet.getString(7), 
																resultSet.getString(8)
																)
											);
					
					resultSet.moveToNext(); 
				}
				
				//Set schedule to attraction
				attItem.setSchedules(schedule);
				
				resultSet.close();
				sqliteDb.close();
			}					
		}
		return attItem;	
	}
	
	
	/** 
	 * Metodo encargado de recuperar las imagenes de las diferentes panoramicas de la atraccion indicada
	 * 
	 */
	public AttractionJSON getPanoramaAttractionList(AttractionJSON attItem, int idAttraction)
	{
		if(getReadable()) 
		{
			if (attItem!= null)
			{
				
					this.query="SELECT panorama.url, panorama.panorama_side, panorama.external_url " +
							   "FROM panorama " +
							   "WHERE panorama.fk_attraction="+idAttraction;
					resultSet= sqliteDb.rawQuery(this.query, null);
					
					// load the vector
					PanoramaJSON pano = null;
					// With no panorama rows, pano stays null, the loop does not run, and
					// setPanorama receives null.
					if (resultSet.getCount()>0) 
					{
						pano = new PanoramaJSON();
					}
					resultSet.moveToFirst();  
					while (!resultSet.isAfterLast()) 
					{ 
						// Passes panorama_side (column 1) and external_url (column 2).
						pano.setUrlPanoramaSide(resultSet.getString(1), resultSet.getString(2));

						resultSet.moveToNext(); 
					}
					//Set panoramas to attraction
					attItem.setPanorama(pano);
					
					resultSet.close();
					sqliteDb.close();
			}
		}
		return attItem;
	}
	
	/**
	 *  Metodo encargado de receibir los parametros para proceder al borrado de datos en la base de datos	
	 *  
	 */
	public void deleteValuesFromTable(SQLiteDatabase db, String table, String clausula, String[] clausulaValues) 
	{
		// A null clause makes this a no-op. SQLiteDatabase.delete with a null whereClause would
		// remove every row of the table.
		if (clausula!=null)
			db.delete(table, clausula, clausulaValues);
		
	}
	
	/**
	 * Metodo que comprueba si existe el about con el id indicado
	 * 
	 */
	public boolean existAbout(int id)
	{
		boolean existAbout = false;
		if(getReadable()) 
		{
			// The unconstrained join with guide means this finds a row only if guide also has at
			// least one row.
			query="SELECT  about._id " +
				  "FROM about, guide " +
				  "WHERE about._id= '"+id+"'";
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			if (resultSet.getCount()>0)
				existAbout=true;
			
			query=null;
			resultSet.close();
		}
		return existAbout;
	}
	
	
	/**
	 * Metodo encargado de extraer los id's de Informacion de una bbdd
	 * 
	 */
	public Vector<Integer>  getInfosID(String idioma)   
	{
		Vector<Integer> infoList = new Vector<Integer>();
		
		if(getReadable()) 
		{
			// Only infos that have a localized_about row in the given language are returned. Order
			// is rank first, then title.
			this.query="SELECT about._id " +
					   "FROM about, localized_about, language " +
					   "WHERE about._id=localized_about.fk_about " +
					   		"AND localized_about.fk_language=language._id " +
					   		"AND language.designator=? " +
					   "ORDER BY about.rank, localized_about.title";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				infoList.add(resultSet.getInt(0));	
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}		
		return infoList;	
	}
	
	
	/**
	 * Metodo encargado de mostrar los id's de Informacion de una bbdd
	 * 
	 */
	public void  showDatosInfos()   
	{
		if(getReadable()) 
		{
			this.query="SELECT about._id, about.rank FROM about ORDER BY about.rank";
			
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				Log.v("Cache","about_id: "+resultSet.getInt(0));
				Log.v("Cache","about_rank: "+resultSet.getString(1));
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}				
	}
	
	/**
	 * Metodo encargado de extraer los id's de categorias de una bbdd
	 * 
	 */
	public Vector<Integer>  getCategoriesID(String idioma)   
	{
		Vector<Integer> categoriesList = new Vector<Integer>();
		
		if(getReadable()) 
		{
			// Only categories localized in the given language are returned, ordered by rank and
			// then name.
			this.query="SELECT category._id " +
						"FROM category, localized_category, language " +
						"WHERE category._id=localized_category.fk_category " +
							"AND localized_category.fk_language=language._id " +
							"AND language.designator=? " +
						"ORDER BY category.rank, localized_category.name";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				categoriesList.add(resultSet.getInt(0));	
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}		
		return categoriesList;	
	}
	
	/**
	 * Metodo que comprueba si existe la category con el id indicado
	 * 
	 */
	public boolean existCategory(int id)
	{
		boolean existCategory = false;
		if(getReadable()) 
		{
			query="SELECT  category._id " +
				  "FROM category " +
				  "WHERE category._id= '"+id+"'";
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			if (resultSet.getCount()>0)
				existCategory=true;
			
			query=null;
			resultSet.close();
		}
		return existCategory;
	}
	
	
	/**
	 * Metodo encargado de mostrar los id's de categorias de una bbdd
	 * 
	 */
	public void  showDatosCategories()   
	{
		if(getReadable()) 
		{
			this.query="SELECT category._id, category.rank FROM category ORDER BY category.rank";
			
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				Log.v("Cache","category_id: "+resultSet.getInt(0));
				Log.v("Cache","category_rank: "+resultSet.getInt(1));
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}				
	}
	
	
	
	/**
	 * Metodo encargado de mostrar los id's de las atracciones de una bbdd
	 * 
	 */
	public Vector<Integer> getIDAttractionsByCategory (int categoryID, String idioma)  
	{
		Vector<Integer> attractionList = new Vector<Integer>();
		
		if(getReadable()) 
		{
			// An attraction appears once per matching localized_attraction row in this language.
			this.query="SELECT attraction._id " +
						"FROM attraction, category_attraction, category, localized_attraction, language " +
						"WHERE attraction._id=category_attraction.fk_attraction " +
							"AND category_attraction.fk_category=category._id " +
							"AND category_attraction.fk_category="+categoryID+" " +
							"AND localized_attraction.fk_attraction=attraction._id " +
							"AND fk_language=language._id " +
							"AND language.designator=? " +
						"ORDER BY category_attraction.attraction_rank, category_attraction.category_rank";
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				attractionList.add(resultSet.getInt(0));	
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}	
		return attractionList;	
	}
	
	/**
	 * Metodo encargado de mostrar los id's de las atracciones de una bbdd
	 * 
	 */
	public void  showDatosAttractions()   
	{
		if(getReadable()) 
		{
			this.query="SELECT attraction._id, attraction.rank_featured FROM attraction ORDER BY attraction.rank_featured";
			
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				Log.v("Cache","attraction_id: "+resultSet.getInt(0));
				Log.v("Cache","attraction_rank: "+resultSet.getInt(1));
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}				
	}
	
	
	
	/**
	 * Metodo encargado de extraer las Info de una bbdd
	 * 
	 */
	public InfosJSON getDatosInfosJSON(String idioma) 
	{
		InfosJSON	aboutlist = new InfosJSON();
		
		if(getReadable()) 
		{
			// Columns: 0 _id, 1 title, 2 url, 3 text.
			this.query="SELECT about._id, localized_about.title, localized_about.url, localized_about.text " +
						"FROM about, localized_about, language " +
						"WHERE about._id=localized_about.fk_about " +
						   "AND localized_about.fk_language=language._id " +
						   "AND language.designator=? " +
						"ORDER BY about.rank, localized_about.title";
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 							
				String url=null;
				boolean intern;
				// A non-null url is used as the link and marked intern = true. Otherwise the text
				// column is passed in the url slot with intern = false. For example, url NULL and
				// text "Opening info" gives ("Opening info", false).
				if (resultSet.getString(2)!=null)
				{
					url = resultSet.getString(2);
					intern = true;
				}
				else
				{
					url = resultSet.getString(3);
					intern = false;
				}
				aboutlist.addAboutItem ((int)resultSet.getInt(0),
										resultSet.getString(1), //title
										url,
										intern
										);
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
			sqliteDb.close();
		}		
		return aboutlist;	
	}
	
	/**
	 * Metodo encargado de mostrar las atracciones (id's de una bbdd)
	 * que pertenecen a la categoria indicada
	 * 
	 */
	public void  showDatosAttractionsFromCategory(int category_id,String idioma)   
	{
		if(getReadable()) 
		{
			this.query="SELECT attraction._id " +
						"FROM attraction, category_attraction, category, localized_attraction, language " +
						"WHERE attraction._id=category_attraction.fk_attraction " +
							"AND category_attraction.fk_category=category._id " +
							"AND category_attraction.fk_category="+category_id+" " +
							"AND localized_attraction.fk_attraction=attraction._id " +
							"AND fk_language=language._id " +
							"AND language.designator=? " +
						"ORDER BY category_attraction.attraction_rank, category_attraction.category_rank";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				Log.v("Cache","attraction_id: "+resultSet.getInt(0));
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}				
	}
	
	
	/**
	 * Metodo que comprueba si la atraccion con el id indicado
	 * pertenece a la categoria indicada
	 * 
	 */
	public boolean existAttractionFromCategory(int id_category, int id_attraction)
	{
		boolean existAttraction = false;
		if(getReadable()) 
		{
			query="SELECT  attraction._id " +
					"FROM attraction, category, category_attraction " +
					"WHERE category._id= '"+id_category+"' " +
					"AND category._id=category_attraction.fk_category " +
					"AND category_attraction.fk_attraction=attraction._id " +
					"AND attraction._id='"+id_attraction+"'";
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			if (resultSet.getCount()>0)
				existAttraction=true;
			query=null;
			resultSet.close();
		}
		return existAttraction;
	}
	
	/**
	 * Metodo encargado de devolver el rank de la categoria con
	 * el id indicado.
	 * 
	 */
	public int getRankFromCategory(int idCategory)
	{
		// Stays 0 when the database is not readable or the category is missing. If several rows
		// match, the last one read wins.
		int rank = 0;
		if(getReadable()) 
		{
			this.query="SELECT category.rank " +
					"FROM category " +
					"WHERE category._id='"+idCategory+"'";
			this.resultSet = sqliteDb.rawQuery(this.query, null);	
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				rank = resultSet.getInt(0);
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}
		return rank;		
	}
	
	
	
	/**
	 * Metodo encargado de extraer las atracciones de una bbdd
	 * Pertenecientes a una categoria, por lo tanto rellenará 
	 * un objeto de atracciones scope-category
	 * 
	 */
	public AttractionsJSON getDatosAttractionByCategoryAttractionJSON (int IdCategory, String idioma) 
	{
		AttractionsJSON atracciones= new AttractionsJSON();
		if(getReadable()) 
		{
			// Columns: 0 id, 1 name, 2 address, 3 bundle_prepopulate, 4 latitude, 5 longitude.
			this.query="SELECT localized_attraction.fk_attraction, " +
							  "localized_attraction.name, " +
							  "attraction.address, " +
							  "attraction.bundle_prepopulate, " +
							  "attraction.latitude, " +
							  "attraction.longitude " +
						"FROM attraction, category_attraction, category, localized_attraction, language " +
						"WHERE attraction._id=category_attraction.fk_attraction " +
							"AND category_attraction.fk_category=category._id " +
							"AND category_attraction.fk_category="+IdCategory+" " +
							"AND localized_attraction.fk_attraction=attraction._id " +
							"AND localized_attraction.fk_language=language._id " +
							"AND language.designator=? " +
						"GROUP BY localized_attraction.name " +
						"ORDER BY category_attraction.attraction_rank, localized_attraction.name";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			// An empty result closes everything here and returns the empty AttractionsJSON.
			if (resultSet.getCount() == 0)
			{
				query=null;
				resultSet.close();
				sqliteDb.close();
			}
			else
			{
				resultSet.moveToFirst();
				
				// Both branches below must call resultSet.moveToNext(), otherwise this loop never
				// ends.
				while (!resultSet.isAfterLast()) 
				{
					ImageList imgAtraccion;
					//IMAGES of attraction
					int pos = resultSet.getInt(0);
					String query2;
					Cursor resultSetimges;
					query2="SELECT image.url, image.external_url " +
							"FROM attraction, image " +
							"WHERE attraction._id="+pos+" " +
								"AND attraction._id=image.fk_attraction " +
								"AND image.is_icon=1";
					resultSetimges = sqliteDb.rawQuery(query2, null);
					if (resultSetimges.getCount()>0)
					{	
						imgAtraccion= new ImageList();
						resultSetimges.moveToFirst();
						// When an attraction has several icon images, the last row read sets the
						// icon.
						while (!resultSetimges.isAfterLast()) 
						{
							imgAtraccion.setIcono(resultSetimges.getString(0));
							imgAtraccion.setExternalUrlIcono(resultSetimges.getString(1));
							
							resultSetimges.moveToNext();
						}
						// Longitude (column 5) is passed before latitude (column 4).
						atracciones.addAttractionItem(null,
													0,
													0,
													imgAtraccion.getExternalUrlIcono(),
													null,
													null,
													resultSet.getInt(0),
													resultSet.getString(2),
													null,
													resultSet.getString(1),
													resultSet.getDouble(5),
													resultSet.getDouble(4),
													null,
													false,
													null,
													null);
						resultSet.moveToNext(); 
						resultSetimges.close();
					}
					else
					{
						resultSetimges.close();
						// Fallback when the attraction has no icon image: use its category icon.
						// With several categories and no ORDER BY, whichever row comes last wins.
						query2="SELECT category.icon_url, category.icon_external_url " +
								"FROM attraction, category_attraction, category " +
								"WHERE attraction._id="+pos+" " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id";
						resultSetimges = sqliteDb.rawQuery(query2, null);
						imgAtraccion= new ImageList();
						resultSetimges.moveToFirst();
						while (!resultSetimges.isAfterLast()) 
						{
							imgAtraccion.addImageItem(resultSetimges.getString(0));
							imgAtraccion.setIcono(resultSetimges.getString(0));
							imgAtraccion.setExternalUrlIcono(resultSetimges.getString(1));
							resultSetimges.moveToNext();
						}
						atracciones.addAttractionItem(null,
								0,
								0,
							imgAtraccion.getExternalUrlIcono(),
								null,
								null,
								resultSet.getInt(0),
								resultSet.getString(2),
								null,
								resultSet.getString(1),
								resultSet.getDouble(5),
								resultSet.getDouble(4),
								null,
								false,
								null,
								null);
						resultSet.moveToNext();
						resultSetimges.close();
					}
				}
				query=null;
				resultSet.close();
				sqliteDb.close();
			}
		}		
		return atracciones;	
	}
	
	
	/**
	 * Metodo encargado de extraer las categorias de una bbdd
	 * 
	 */
	public CategoriesJSON getDatosCategoriesJSON(String idioma) 
	{
		CategoriesJSON	categorias = new CategoriesJSON();
		
		if(getReadable()) 
		{
			// Columns: 0 id, 1 name, 2 description, 3 icon_url, 4 visible, 5 att_count, 6
			// icon_external_url. The query already restricts to visible = 1, so the visible flag
			// passed below is always true.
			this.query="SELECT localized_category.fk_category, " +
							  "localized_category.name, " +
							  "localized_category.description, " +
							  "category.icon_url, " +
							  "category.visible, " +
							  "category.att_count, " +
							  "category.icon_external_url " +
						"FROM category, localized_category, language " +
						"WHERE category._id=localized_category.fk_category " +
							"AND category.visible = "+1+" " +
							"AND localized_category.fk_language=language._id " +
							"AND language.designator=? " +
						"ORDER BY category.rank, localized_category.name";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			
			// load the list
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				//num of attractions
				int num=resultSet.getInt(5);
				
				// Categories with no attractions (att_count 0 or less) are left out of the list.
				if (num>0)
					categorias.addCategoryItem ((int)resultSet.getInt(0),
													resultSet.getString(1),
													resultSet.getString(2),
													resultSet.getString(6),
													null,
													num,
													null,
													resultSet.getInt(4)==1?true:false);
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
			sqliteDb.close();
		}


		return categorias;	
	}
	
	
	
	/**
	 * Metodo encargado de extraer las atracciones de una bbdd,
	 * como solo las necesitamos para scope_list, solo extraeremos
	 * id, nombre y coordenadas
	 * 
	 */
	public AttractionsJSON getDatosCategoryAttractionJSON(String idioma, boolean featured) 
	{
		AttractionsJSON atracciones = new AttractionsJSON();
		
		if(getReadable()) 
		{
			
			if (featured)
			{
				//only the featured
				this.query="SELECT localized_attraction.fk_attraction, " +
								  "localized_attraction.name, " +
								  "attraction.bundle_prepopulate, " +
								  "attraction.latitude, " +
								  "attraction.longitude " +
							"FROM localized_attraction, language, localized_category, category, attraction " +
									"LEFT JOIN category_attraction ON localized_category.fk_category=category_attraction.fk_category AND category_attraction.fk_attraction=attraction._id " + 
							"WHERE attraction.featured= 1 " +
								"AND attraction.visible= 1 " +
								"AND attraction._id=localized_attraction.fk_attraction " +
								"AND localized_attraction.fk_language=language._id " +
								"AND language.designator=? " +
								"AND language._id=localized_category.fk_language " +
								"AND localized_category.fk_category=category._id " +
								"AND localized_attraction.fk_language=localized_category.fk_language " +
							"GROUP BY localized_attraction.name " +
							"ORDER BY attraction.rank_featured, localized_attraction.name";
			}
			else
			{
				// Same as the featured query but without the featured filter, ordered by name
				// only.
				this.query="SELECT localized_attraction.fk_attraction, " +
								  "localized_attraction.name, " +
								  "attraction.bundle_prepopulate, " +
								  "attraction.latitude, " +
								  "attraction.longitude " +
							"FROM localized_attraction, language, localized_category, category, attraction " +
									"LEFT JOIN category_attraction ON localized_category.fk_category=category_attraction.fk_category AND category_attraction.fk_attraction=attraction._id " + 
							"WHERE attraction.visible= 1 " +
								"AND attraction._id=localized_attraction.fk_attraction " +
								"AND localized_attraction.fk_language=language._id " +
								"AND language.designator=? " +
								"AND language._id=localized_category.fk_language " +
								"AND localized_category.fk_category=category._id " +
								"AND localized_attraction.fk_language=localized_category.fk_language " +
							"GROUP BY localized_attraction.name " +
							"ORDER BY localized_attraction.name";
			}
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			Cursor resultSetimges;
			
			// load the list			
			resultSet.moveToFirst();
			// Columns: 0 id, 1 name, 2 bundle_prepopulate, 3 latitude, 4 longitude. Each branch
			// below must advance resultSet, otherwise this loop never ends.
			while (!resultSet.isAfterLast()) 
			{
				//IMAGES of attraction
				int pos = resultSet.getInt(0);
				String query2 = "SELECT image.url, image.external_url " +
						"FROM attraction, image " +
						"WHERE attraction._id="+pos+" " +
							"AND attraction._id=image.fk_attraction " +
							"AND image.is_icon=1";
				resultSetimges = sqliteDb.rawQuery(query2, null);
				// Attractions with their own icon image use it. The others fall back to a category
				// icon.
				if (resultSetimges.getCount()>0)
				{
					ImageList imgList = new ImageList();
					resultSetimges.moveToFirst();
					while (!resultSetimges.isAfterLast()) 
					{
						imgList.setIcono(resultSetimges.getString(0));
						imgList.setExternalUrlIcono(resultSetimges.getString(1));
						resultSetimges.moveToNext();
					}
					resultSetimges.close();
					
					// Collects this attraction's category names in the given language, ordered by
					// category_rank.
					query2="SELECT localized_category.name " +
							"FROM attraction, category_attraction, category, localized_category, language " +
							"WHERE attraction._id="+pos+" " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"AND category._id=localized_category.fk_category " +
								"AND localized_category.fk_language=language._id " +
								"AND language.designator=? " +
							"ORDER BY category_attraction.category_rank";
					resultSetimges = sqliteDb.rawQuery(query2, new String[] { String.valueOf(idioma) });
					resultSetimges.moveToFirst();
					String cats="";
					String separador = ", ";
					while (!resultSetimges.isAfterLast()) 
					{
						cats=cats+resultSetimges.getString(0);
						cats+=separador;
						resultSetimges.moveToNext();
					}
					// Drops the trailing separator. For example, "Museums, Parks, " minus 2
					// characters gives "Museums, Parks". With no categories, cats stays "".
					if (!cats.equals(""))
						cats=cats.substring(0, cats.length()-separador.length());
					
					// Longitude (column 4) is passed before latitude (column 3), the same order as
					// the category reader.
					atracciones.addAttractionItem (null,
											0,
											0,
											imgList.getExternalUrlIcono(),
											null,
											null,
											resultSet.getInt(0),
											null,
											null,
											resultSet.getString(1),
											resultSet.getDouble(4),
											resultSet.getDouble(3),
											cats,
											false,
											null,null);
					resultSet.moveToNext(); 
					resultSetimges.close();
				}
				else
				{
					// LIMIT 1 after ordering by category_rank takes the icon of the attraction's
					// first-ranked category.
					query2="SELECT category.icon_url, category.icon_external_url " +
							"FROM attraction, category_attraction, category " +
							"WHERE attraction._id="+pos+" " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"ORDER BY category_attraction.category_rank "+
								"LIMIT 1";
					// Closes the empty icon cursor before it is replaced by the fallback query.
					resultSetimges.close();
					resultSetimges = sqliteDb.rawQuery(query2, null);
					ImageList imgList = new ImageList();
					resultSetimges.moveToFirst();
					while (!resultSetimges.isAfterLast()) 
					{
						imgList.addImageItem(resultSetimges.getString(0));
						imgList.setIcono(resultSetimges.getString(0));
						imgList.setExternalUrlIcono(resultSetimges.getString(1));
						resultSetimges.moveToNext();
					}
					resultSetimges.close();
					
					query2="SELECT localized_category.name " +
							"FROM attraction, category_attraction, category, localized_category, language " +
							"WHERE attraction._id="+pos+" " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"AND category._id=localized_category.fk_category " +
								"AND localized_category.fk_language=language._id " +
								"AND language.designator=? " +
							"ORDER BY category_attraction.category_rank";
					resultSetimges = sqliteDb.rawQuery(query2, new String[] { String.valueOf(idioma) });
					resultSetimges.moveToFirst();
					String cats="";
					String separador = ", ";
					while (!resultSetimges.isAfterLast()) 
					{
						cats=cats+resultSetimges.getString(0);
						cats+=separador;
						resultSetimges.moveToNext();
					}
					if (!cats.equals(""))
						cats=cats.substring(0, cats.length()-separador.length());
						
					atracciones.addAttractionItem (null,
					 							0,
												0,
												imgList.getExternalUrlIcono(),
												null,
												null,
												resultSet.getInt(0),
												null,
												null,
												resultSet.getString(1),
												resultSet.getDouble(4),
												resultSet.getDouble(3),
												cats,
												false,
												null,null);
					resultSet.moveToNext(); 
					resultSetimges.close();
				}
			}
			query=null;
			resultSet.close();
			sqliteDb.close();
		}	
		
		return atracciones;	
	}
	
}
