package com.galtetia.database;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.galtetia.model.AttractionInfo;
import com.galtetia.model.AttractionList;
import com.galtetia.model.ImageList;
import com.galtetia.model.MapList;
import com.galtetia.model.MarkerList;
import com.galtetia.model.RateList;
import com.galtetia.model.ScheduleList;

/**
 * Clase para realizar todas las acciones con la base 
 * de datos SQLite
 */
public class aGuideDatabase extends SQLiteOpenHelper
{	
	/**
	 * Static, so every instance shares this one handle, and every query method closes it at the
	 * end. Each call therefore relies on getReadable() to make it usable again before running its
	 * query.
	 */
	private static SQLiteDatabase sqliteDb;
	/**
	 * Instance fields reused and overwritten by most methods. A method's value here is only
	 * meaningful until that method closes the cursor.
	 */
	private String query;
	private Cursor resultSet;
	
	/**
	 * Obtener el listado de atracciones con su icono y sus categorias
	 * @param idioma String el idioma del usuario
	 * @param featured boolean si solo se obtienen las atracciones destacadas
	 * @return AttractionList con todos los datos
	 */
	public AttractionList getDatosCategoryAttractionList(String idioma, boolean featured)
	{
		
		AttractionList atracciones = new AttractionList();
		
		if (getReadable())
		{
		
			if (featured)
			{
				// GROUP BY name folds the one-row-per-category join into one row per localized
				// name. Two attractions sharing a name in this language also fold into one.
				// Featured items sort by rank_featured, then name.
				query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, attraction.bundle_prepopulate FROM " +
					"attraction, localized_attraction, language, localized_category, category, category_attraction " +
					"WHERE attraction.featured= 1 AND attraction.visible= 1 AND " +
					"attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=category_attraction.fk_category AND " +
					"category_attraction.fk_attraction=attraction._id AND " +
					"localized_category.fk_category=category._id " +
					"AND localized_attraction.fk_language=localized_category.fk_language " +
					"GROUP BY localized_attraction.name " +
					"ORDER BY attraction.rank_featured, localized_attraction.name";
			}
			else
			{
				// Same join as the featured query, without the featured filter, ordered only by
				// name.
				query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, attraction.bundle_prepopulate FROM " +
					"attraction, localized_attraction, language, localized_category, category, category_attraction " + 
					"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"attraction.visible= 1 AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=category_attraction.fk_category AND " +
					"category_attraction.fk_attraction=attraction._id AND " +
					"localized_category.fk_category=category._id " +
					"AND localized_attraction.fk_language=localized_category.fk_language " +
					"GROUP BY localized_attraction.name " +
					"ORDER BY localized_attraction.name";
			}
			// idioma is bound as a parameter. String.valueOf turns a null language into the text
			// "null", which is then compared to language.designator.
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			
			// Both branches below advance resultSet. Any new branch must also call moveToNext(),
			// or this loop never ends.
			while ( !resultSet.isAfterLast() )
			{
				
				Cursor resultSetImgs;
				int pos = resultSet.getInt(0);
				String queryImgs = "SELECT image.url, image.external_url " +
									"FROM attraction, image " +
									"WHERE attraction._id=" + pos + " " +
									"AND attraction._id=image.fk_attraction " +
									"AND image.is_icon=1";
				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
				if (resultSetImgs.getCount() > 0)
				{
					/**
					 * Hay un icono asociado a la atraccion
					 */
					ImageList imgList = new ImageList();
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// The "icon_" prefix is added only to attraction icons. The category
						// fallback below stores icon_url unprefixed. With several icon rows,
						// setIcono runs once per row.
						imgList.setIcono("icon_" + resultSetImgs.getString(0));
						imgList.setExternalUrlIcono(resultSetImgs.getString(1));
						resultSetImgs.moveToNext();
					}
					resultSetImgs.close();
					
					/**
					 * Obtenemos las categorias
					 */
					queryImgs = "SELECT localized_category.name " +
								"FROM attraction, category_attraction, category, localized_category, language " +
								"WHERE attraction._id=" + pos + " " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"AND category._id=localized_category.fk_category " +
								"AND category._id=localized_category.fk_category " +
								"AND localized_category.fk_language=language._id " +
								"AND language.designator=? " +
								"ORDER BY category_attraction.category_rank";
					resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
					resultSetImgs.moveToFirst();
					String cats = "";
					String separator = ", ";
					while ( !resultSetImgs.isAfterLast() )
					{
						cats += resultSetImgs.getString(0);
						cats += separator;
						resultSetImgs.moveToNext();
					}
					// Drops the trailing separator. For example, "Museo, Parque, " becomes "Museo,
					// Parque". With no categories, cats stays "".
					if (!cats.equals(""))
					{
						cats = cats.substring(0,cats.length() - separator.length());						
					}
					
					// bundle_prepopulate counts as true only when it equals 1. Any other value,
					// including 0, gives false.
					atracciones.addAttractionItem(resultSet.getInt(0), resultSet.getString(1), imgList.getIcono(), cats, imgList.getExternalUrlIcono(), (resultSet.getInt(2)==1) ? true : false);
					resultSet.moveToNext();
					resultSetImgs.close();
				}
				else
				{
					/******************
					 * NO ICONO
					 ******************/
					queryImgs = "SELECT category.icon_url " +
								"FROM attraction, category_attraction, category " +
								"WHERE attraction._id=" + pos + " " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"ORDER BY category_attraction.category_rank " +
								"LIMIT 1";
					// The empty icon cursor is closed before the variable is pointed at the
					// fallback query.
					resultSetImgs.close();
					resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
					ImageList imgList = new ImageList();
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						imgList.addImageItem(resultSetImgs.getString(0));
						imgList.setIcono(resultSetImgs.getString(0));
						// In the fallback, the external URL is set to the same category icon_url
						// as the icon.
						imgList.setExternalUrlIcono(resultSetImgs.getString(0));
						resultSetImgs.moveToNext();
					}
					resultSetImgs.close();
					
					
					/**
					 * Obtenemos las categorias
					 */
					queryImgs = "SELECT localized_category.name " +
								"FROM attraction, category_attraction, category, localized_category, language " +
								"WHERE attraction._id=" + pos + " " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"AND category._id=localized_category.fk_category " +
								"AND category._id=localized_category.fk_category " +
								"AND localized_category.fk_language=language._id " +
								"AND language.designator=? " +
								"ORDER BY category_attraction.category_rank";
					resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
					resultSetImgs.moveToFirst();
					String cats = "";
					String separator = ", ";
					while ( !resultSetImgs.isAfterLast() )
					{
						cats += resultSetImgs.getString(0);
						cats += separator;
						resultSetImgs.moveToNext();
					}
					if (!cats.equals(""))
					{
						cats = cats.substring(0,cats.length() - separator.length());						
					}						
					atracciones.addAttractionItem(resultSet.getInt(0), resultSet.getString(1), imgList.getIcono(), cats, imgList.getExternalUrlIcono(), (resultSet.getInt(2)==1) ? true : false);
					
					resultSet.moveToNext();
					resultSetImgs.close();
				}

			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return atracciones;
		
	}	
	
	/**
	 * Obtener la informacion detallada de una atraccion
	 * @param idioma String el idioma del usuario
	 * @param id int el id de la atraccion
	 * @return AttractionInfo con todos los datos, o null si la base de datos no esta disponible
	 */
	public AttractionInfo getMasInfoAttractionList(String idioma, int id)
	{
		
		// Stays null only when getReadable() fails. If the query finds no rows, an empty
		// AttractionInfo is returned instead.
		AttractionInfo info = null;
		
		if (getReadable())
		{
			query = "SELECT localized_attraction.description, attraction.address, attraction.url, attraction.phone, attraction.show_icon, attraction.mail FROM " +
					"attraction, localized_attraction, language " +
					"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_attraction=" + id + " AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? " +					
					"ORDER BY localized_attraction.name";
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			
			
			info = new AttractionInfo();
			resultSet.moveToFirst();

			// If several localized rows match, each pass overwrites the fields, so the last row in
			// name order wins.
			while ( !resultSet.isAfterLast() ) 
			{		
	
				/**
				 * Obtener las imagenes asociadas con la atraccion
				 */
				Cursor resultSetImgs;
				// Image and map lookups use the id argument, not a column from the current row.
				int pos = id;
				String queryImgs = "SELECT image._id, image.url, image.is_icon FROM attraction, image WHERE attraction._id=" + pos + " AND attraction._id=image.fk_attraction ORDER BY image.rank";
				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);

				ImageList imgList = new ImageList();
				
				if (resultSetImgs.getCount() > 0)
				{
					/**
					 * Si se encuentran imagenes (los iconos no se incluyen)
					 */
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// Icons (is_icon = 1) are left out of the gallery.
						if (resultSetImgs.getInt(2)!=1)
						{
							imgList.addImageItem(resultSetImgs.getString(1));
						}
						resultSetImgs.moveToNext();
					}
					// If only icons were found, setImagenes gets null, the same as when there are
					// no images at all.
					if (imgList.getCount() == 0)
					{
						imgList = null;
					}

					/**
					 * Actualizamos los valores de AttractionInfo
					 */
					
					String direccionCompleta;
					if (resultSet.getString(1)!=null)
					{
						direccionCompleta = resultSet.getString(1);
					}
					else
					{
						// A missing address becomes a single space, not null.
						direccionCompleta = " ";
					}
					info.setDireccion(direccionCompleta);
					info.setDescripcion(resultSet.getString(0));
					if (resultSet.getString(2)!=null)
					{
						info.setUrl(resultSet.getString(2));
					}
					else
					{
						// Missing url becomes "", missing phone becomes "-", and missing mail
						// stays null.
						info.setUrl("");
					}

					if (resultSet.getString(3)!=null)
					{
						info.setPhone(resultSet.getString(3));
					}
					else
					{
						info.setPhone("-");
					}
					if (resultSet.getString(5)!=null)
					{
						info.setEmail(resultSet.getString(5));
					}
					else
					{
						info.setEmail(null);
					}						
					info.setImagenes(imgList);
					
				}
				else
				{
					/**
					 * No se encontraron imagenes
					 */
					String direccionCompleta;
					if (resultSet.getString(1)!=null)
					{
						direccionCompleta = resultSet.getString(1);
					}
					else
					{
						direccionCompleta = " ";
					}
					
					info.setDireccion(direccionCompleta);
					info.setDescripcion(resultSet.getString(0));

					
					if (resultSet.getString(2)!=null)
					{
						info.setUrl(resultSet.getString(2));
					}
					else
					{
						info.setUrl("");
					}						
					if (resultSet.getString(3)!=null)
					{
						info.setPhone(resultSet.getString(3));
					}
					else
					{
						info.setPhone("-");
					}	
					if (resultSet.getString(5)!=null)
					{
						info.setEmail(resultSet.getString(5));
					}
					else
					{
						info.setEmail(null);
					}						

					info.setImagenes(null);
				}	
				resultSetImgs.close();
	
				/**
				 * Verificar si hay mapas para mostrar
				 */
				queryImgs = "SELECT map._id, map.url, map.nivel FROM map, marker, attraction WHERE attraction._id=" + pos + " AND attraction._id=marker.fk_attraction AND marker.fk_map=map._id AND (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";
				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
				
				
				MapList mapList = new MapList();
				
				if (resultSetImgs.getCount() > 0)
				{
					/**
					 * Si se encuentran mapas
					 */
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// Arguments are passed as url, nivel, id, null, which is not the column
						// order of the SELECT.
						mapList.addMapItem(resultSetImgs.getString(1), resultSetImgs.getInt(2), resultSetImgs.getInt(0),null);
						resultSetImgs.moveToNext();
					}
					/**
					 * Actualizamos los mapas de AttractionInfo
					 */
					info.setMapList(mapList);					
				}
				else
				{
					/**
					 * No se encontraron mapas
					 */
					info.setMapList(null);						
				}
				
				resultSetImgs.close();
				
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return info;
	}		
	
	/**
	 * Obtener los mapas generales
	 * @return MapList con los mapas generales
	 */
	public MapList getGeneralMaps()
	{		
		MapList mapList = new MapList();
		
		if (getReadable())
		{
			// A map counts as general when fk_attraction is either 0 or NULL. existsMaps uses the
			// same rule.
			query = "SELECT map._id, map.url, map.nivel FROM map WHERE (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{		
				mapList.addMapItem(resultSet.getString(1), resultSet.getInt(2), resultSet.getInt(0),null);
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return mapList;
	}
	
	/**
	 * Obtener los mapas de una atraccion
	 * @param IDAtrac el id de la atraccion
	 * @return MapList con los mapas de la atraccion
	 */
	public MapList getMapsFromAttraction(int IDAtrac)
	{		
		MapList mapList = new MapList();
		
		if (getReadable())
		{
			// Only maps owned by this attraction through map.fk_attraction. General maps are
			// excluded.
			query = "SELECT map._id, map.url, map.nivel FROM map, attraction WHERE attraction._id=" + IDAtrac + " AND attraction._id=map.fk_attraction";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{		
				mapList.addMapItem(resultSet.getString(1), resultSet.getInt(2), resultSet.getInt(0),null);
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return mapList;
	}	
	
	/**
	 * Existen mapas para una atraccion?
	 * @param IDAttrac el id de la atraccion
	 * @return boolean si existen mapas
	 */
	public boolean existsMapsFromAttraction(int IDAttrac)
	{		
		boolean existsMaps = false;
		
		if (getReadable())
		{
			// True if at least one row matches. Each extra row only sets the same flag again.
			query = "SELECT 1  FROM map WHERE map.fk_attraction=" + IDAttrac;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{		
				existsMaps = true;
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return existsMaps;
	}	
	
	/**
	 * Existen mapas generales?
	 * @return boolean si existen mapas
	 */
	public boolean existsMaps()
	{		
		boolean existsMaps = false;
		
		if (getReadable())
		{
			// Same general-map condition as getGeneralMaps, so the two stay consistent.
			query = "SELECT 1  FROM map WHERE (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{		
				existsMaps = true;
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return existsMaps;
	}			
	
	/**
	 * Obtener una lista de marcadores a partir de un mapa
	 * @param idMap el id del mapa
	 * @param idioma el idioma del usuario
	 * @return MarkerList con los datos
	 */
	public MarkerList getMarkersListFromMap(int idMap, String idioma)
	{		
		MarkerList markerList = new MarkerList();

		/**
		 * Si la base de datos esta lista
		 */
		if (getReadable())
		{

			/**
			 * Ejecutamos la query
			 */
			String queryMarkers = "SELECT marker.x_offset, marker.y_offset, localized_attraction.name, localized_attraction.fk_attraction FROM marker, map, attraction, localized_attraction, language " +
							   		"WHERE attraction._id=localized_attraction.fk_attraction " +
							   		"AND localized_attraction.fk_language=language._id " +
							   		"AND language.designator=? " +
							   		"AND attraction._id=marker.fk_attraction " +
							   		"AND marker.fk_map=map._id " +
							   		"AND map._id=" + idMap + " " +
							   		"ORDER BY marker.x_offset ASC, marker.y_offset ASC";				
			Cursor resultSetMarkers = sqliteDb.rawQuery(queryMarkers, new String[] { String.valueOf(idioma) });
			
			
			/**
			 * Si hubo algun resultado...
			 */
			if (resultSetMarkers.getCount()>0)
			{
				/**
				 * Hubo resultados...
				 */
				resultSetMarkers.moveToFirst();
				while ( !resultSetMarkers.isAfterLast() )
				{
					/**
					 * Agendamos en la lista con markerList.addMarkerItem
					 */
					markerList.addMarkerItem(resultSetMarkers.getInt(0), resultSetMarkers.getInt(1), resultSetMarkers.getString(2),  resultSetMarkers.getInt(3));
					resultSetMarkers.moveToNext();
				}		
			}
			
			/**
			 * Cerramos la conexion
			 */
			resultSetMarkers.close();
			sqliteDb.close();
		}
		
		return markerList;
	}	
	
	/**
	 * Obtener una lista de marcadores a partir de un mapa de una atraccion
	 * @param idMap el id del mapa
	 * @param idAtrac el id de la atraccion duena del mapa
	 * @param idioma el idioma del usuario
	 * @return MarkerList con los datos
	 */
	public MarkerList getMarkersListFromMap(int idMap, int idAtrac, String idioma)
	{		
		MarkerList markerList = new MarkerList();
		
		
		
		/**
		 * Si la base de datos esta lista
		 */
		if (getReadable())
		{

			/**
			 * Ejecutamos la query
			 */
			String queryMarkers = "SELECT marker.x_offset, marker.y_offset, localized_attraction.name, localized_attraction.fk_attraction FROM marker, map, attraction, localized_attraction, language " +
							   		"WHERE attraction._id=localized_attraction.fk_attraction " +
							   		"AND localized_attraction.fk_language=language._id " +
							   		"AND language.designator=? " +
							   		"AND attraction._id=marker.fk_attraction " +
							   		"AND marker.fk_map=map._id " +
							   		"AND map._id=" + idMap + " " +
							   		"AND map.fk_attraction=" + idAtrac + " " +
							   		"ORDER BY marker.x_offset ASC, marker.y_offset ASC";				
			Cursor resultSetMarkers = sqliteDb.rawQuery(queryMarkers, new String[] { String.valueOf(idioma) });
			
			
			/**
			 * Si hubo algun resultado...
			 */
			if (resultSetMarkers.getCount()>0)
			{
				/**
				 * Hubo resultados...
				 */
				resultSetMarkers.moveToFirst();
				while ( !resultSetMarkers.isAfterLast() )
				{
					/**
					 * Agendamos en la lista con markerList.addMarkerItem
					 */
					markerList.addMarkerItem(resultSetMarkers.getInt(0), resultSetMarkers.getInt(1), resultSetMarkers.getString(2),  resultSetMarkers.getInt(3));
					resultSetMarkers.moveToNext();
				}		
			}
			/**
			 * Cerramos la conexion
			 */
			resultSetMarkers.close();
			sqliteDb.close();
		}
		return markerList;
	}
	
	/**
	 * Obtener la informacion de tarifas asociadas a una atraccion
	 * @param attractionID int el id de la atraccion
	 * @param idioma String el idioma del usuario
	 * @return RateList con todos los datos
	 */
	public RateList getRatesAttractionList(int attractionID, String idioma)
	{
		RateList rates = new RateList();
		
		if (getReadable())
		{
			// A rate appears only if the attraction has a localized_attraction row in the same
			// language as localized_rate.
			query = "SELECT localized_rate.description, rate.admission " +
					"FROM language, localized_attraction, attraction, rate, localized_rate " +
					"WHERE language.designator=? " +
					"AND language._id=localized_attraction.fk_language " +
					"AND localized_attraction.fk_attraction=attraction._id " + 
					"AND attraction._id=" + attractionID + " " +
					"AND localized_rate.fk_language=localized_attraction.fk_language " +
					"AND localized_rate.fk_rate=rate._id " +
					"AND rate.fk_attraction=attraction._id " +
					"ORDER BY rate.rank";
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			
			/**
			 * Limpiar la lista antes de almacenar
			 */
			rates.cleanList();
			// Replaces the list with one sized from the row count. The cleanList() call above acts
			// on the object discarded here.
			rates = new RateList(resultSet.getCount());
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{
				rates.addRateItem(resultSet.getString(0), resultSet.getString(1));
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return rates;
	}
	
	
	/**
	 * Obtener la informacion de horarios asociados a una atraccion
	 * @param attractionID int el id de la atraccion
	 * @param idioma String el idioma del usuario
	 * @return ScheduleList con todos los datos
	 */
	public ScheduleList getScheduleAttractionList(int attractionID, String idioma)
	{
		ScheduleList schedule = new ScheduleList();

		
		if (getReadable())
		{
			query = "SELECT schedule_line.monday, schedule_line.tuesday, schedule_line.wednesday, schedule_line.thursday, schedule_line.friday, schedule_line.saturday, schedule_line.sunday, schedule_line.start_hour, schedule_line.end_hour " +
					"FROM schedule, schedule_line " +
					"WHERE schedule.fk_attraction=" + attractionID + " " +
					"AND ((schedule.start_date <= CURRENT_DATE AND schedule.end_date >= CURRENT_DATE) OR (schedule.start_date <= CURRENT_DATE AND schedule.end_date IS NULL)) " +
					"AND schedule._id=schedule_line.fk_schedule " +
					"ORDER BY schedule_line.monday DESC, " +
					"schedule_line.tuesday DESC, " +
					"schedule_line.wednesday DESC, " +
					"schedule_line.thursday DESC, " +
					"schedule_line.friday DESC, " +
					"schedule_line.saturday DESC, " +
					"schedule_line.sunday DESC, " +
					"schedule_line.start_hour ASC";
			resultSet = sqliteDb.rawQuery(query, null);
			
			/**
			 * Limpiar la lista antes de almacenar
			 */
			schedule.cleanList();
			
			/**
			 * Obtenemos los horarios
			 */
			schedule = new ScheduleList(resultSet.getCount(), idioma);
			// ScheduleList is rebuilt with the user language, which getDayTimes and getTime may
			// use to format each line.
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() )
			{
				schedule.addScheduleItem(schedule.getDayTimes(resultSet.getInt(0), resultSet.getInt(1), resultSet.getInt(2), resultSet.getInt(3), resultSet.getInt(4), resultSet.getInt(5), resultSet.getInt(6)), schedule.getTime(resultSet.getString(7), resultSet.getString(8)));
				resultSet.moveToNext();
			}
			resultSet.close();
			sqliteDb.close();
		}
		return schedule;
	}	
	
	
	/**
	 * Obtener la ubicacion de una atraccion desde la base de datos
	 * @param idAttract el id de la atraccion
	 * @return double[] con los datos: latitud = array[0] y longitud = array[1]
	 */
	public double[] getLocationAtraction(int idAttract)
	{
		// Stays {0, 0} when the attraction is missing or the database is not readable. Callers
		// cannot tell this from a real location at 0,0.
		double[] loc = new double[2];
		
		if (getReadable())
		{
			query = "SELECT attraction.latitude, attraction.longitude " +
					"FROM attraction " +
					"WHERE attraction._id=" + idAttract;
			resultSet = sqliteDb.rawQuery(query, null);
			
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() )
			{
				loc[0] = resultSet.getDouble(0);
				loc[1] = resultSet.getDouble(1);					
				resultSet.moveToNext();
			}			
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return loc;
	}
	
	/**
	 * Obtener el campo id_maps de una atraccion
	 * @param attractionID el id de la atraccion
	 * @return String con los id maps
	 */
	public String getMapAttractionItem(int attractionID)
	{
		// Stays null when there is no matching row or the database is not readable. If several
		// rows matched, the last one would be kept.
		String idMap = null;
		
		if (getReadable())
		{
			query = "SELECT attraction.id_maps FROM attraction WHERE attraction._id=" + attractionID;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() )
			{
				idMap = resultSet.getString(0);
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return idMap;
	}	
	
	/**
	 * Obtener todas las subatracciones de una atraccion
	 * @param id el id de la atraccion
	 * @param idioma
	 * @return AttractionList con los datos
	 */
	public AttractionList getSubAttractionsFromAttraction(int id, String idioma)
	{
		AttractionList subAttractionsList = new AttractionList();
		
		if (getReadable())
		{
			// Sub-attractions are children through attraction.fk_attraction. Their category comes
			// from the single attraction.fk_category, not from category_attraction, and there is
			// no GROUP BY.
			query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, localized_category.name FROM " +
					"attraction, localized_attraction, language, localized_category, category " +
					"WHERE attraction.fk_attraction IS NOT NULL AND attraction.fk_attraction = " + id + " AND "+
					"attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? " +
					"AND language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=attraction.fk_category AND " +
					"localized_category.fk_category=category._id " +
					"AND localized_attraction.fk_language=localized_category.fk_language " +
					"ORDER BY localized_attraction.name";			
			
			
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() )
			{
				
				Cursor resultSetImgs;
				int pos = resultSet.getInt(0);
				String queryImgs = "SELECT image.url FROM attraction, image WHERE attraction._id=" + pos + " AND attraction._id=image.fk_attraction AND image.is_icon=1";
				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
				if (resultSetImgs.getCount() > 0)
				{
					/**
					 * Si hay icono...
					 */
					ImageList imgList = new ImageList();
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// The attraction icon gets the "icon_" prefix. The category fallback below
						// does not.
						imgList.setIcono("icon_" + resultSetImgs.getString(0));						
						resultSetImgs.moveToNext();
					}
					subAttractionsList.addAttractionItem(resultSet.getInt(0), resultSet.getString(1), imgList.getIcono(), resultSet.getString(2));
					resultSet.moveToNext();
					resultSetImgs.close();
				}
				else
				{
					/**
					 * No hay icono, usar el icono de la categoria
					 */
					queryImgs = "SELECT category.icon_url FROM attraction, category WHERE attraction._id=" + pos + " AND attraction.fk_category=category._id";
					// The empty icon cursor is closed before the variable is reused.
					resultSetImgs.close();
					resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
					ImageList imgList = new ImageList();
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						imgList.addImageItem(resultSetImgs.getString(0));
						imgList.setIcono(resultSetImgs.getString(0));						
						resultSetImgs.moveToNext();
					}
					subAttractionsList.addAttractionItem(resultSet.getInt(0), resultSet.getString(1), imgList.getIcono(), resultSet.getString(2));
					
					resultSet.moveToNext();
					resultSetImgs.close();
				}				
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
			
		}
		return subAttractionsList;
	}	

	
}
