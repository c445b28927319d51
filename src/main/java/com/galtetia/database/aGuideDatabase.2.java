package com.galtetia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.galtetia.model.AttractionList;
import com.galtetia.model.CategoryList;
import com.galtetia.model.ImageList;

/**
 * Read-only query helper over the guide database. Every method runs on the static sqliteDb handle
 * and closes it before returning. The resultSet and query fields are shared, so calls on one
 * instance overwrite each other's state.
 */
public class aGuideDatabase extends SQLiteOpenHelper {

	/** Instancia de la base de datos */
	private static SQLiteDatabase sqliteDb;

	/** Resultado de una query */
	private Cursor resultSet;
	
	/** Query SQL a ejecutar */
	private String query;
	
	/**************************************************************************/
	
	/**
	 * Realiza una búsqueda devolviendo una estructura con todas las categorías
	 * existentes.<br><br>
	 * <b>Nota:</b> Devuelve solo las categorías visibles. 
	 * @param idioma Idioma por el que buscar los datos
	 * @return Retorna una estructura de tipo CategoryList con todas las
	 * categorías
	 */
	public CategoryList checkDatosCategoryList(String idioma) {
		//Estructura a devolver
		CategoryList categorias = new CategoryList();
		
		// When getReadable() returns false, the method returns the empty CategoryList untouched.
		if (getReadable()) {
			//query sql
			query = "" +
					"SELECT category._id, localized_category.name " +
					"FROM category, localized_category, language " +
					"WHERE category._id=localized_category.fk_category AND " +
					"localized_category.fk_language=language._id AND " +
					"language.designator=? " +
					"AND category.visible = 1 " +
					"ORDER BY rank, localized_category.name";	
			
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			// On an empty result, moveToFirst() returns false and isAfterLast() is already true,
			// so the loop is skipped and an empty list is returned.
			resultSet.moveToFirst();
			
			//Guardo todo el resultado en una estructura
			while (!resultSet.isAfterLast()) {
				
				//Nombre de las categorías
				categorias.addCategoryItem(resultSet.getInt(0), resultSet.getString(1), null, null, 0);
				
				resultSet.moveToNext();
			}
			//libero la query por si acaso
			query = null;
		
			//cierro base de datos
			resultSet.close();
			// This closes the shared static handle, so every method here calls getReadable()
			// before touching sqliteDb again.
			sqliteDb.close();
		}
		return categorias;
	}

	/**
	 * Realiza una búsqueda devolviendo una estructura con los datos de las
	 * categorías visibles que tienen atracciones en el idioma pedido.
	 * @param idioma Idioma por el que buscar los datos
	 * @return Retorna una estructura de tipo CategoryList con todos los datos
	 */
	public CategoryList getDatosCategoryAttractionList(String idioma) {
		//Estructura a devolver
		CategoryList categorias = new CategoryList();
		
		if (getReadable()) {
			//Numero de atracciones en la categoría
			int numAttractions = 0;

			//query sql
			query = "" +
					"SELECT category._id, localized_category.name, localized_category.description, category.icon_url " +
					"FROM category, localized_category, language " +
					"WHERE category._id=localized_category.fk_category AND " +
					"localized_category.fk_language=language._id AND " +
					"language.designator=? "+
					"AND category.visible = 1 " +
					"ORDER BY category.rank, localized_category.name";
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			
			//Guardo todo el resultado en una estructura
			while (!resultSet.isAfterLast()) {

				//Query para contar las atracciones de cada categoria
				int category = resultSet.getInt(0);
				// The category id is concatenated as an int. Only the language designator goes in
				// as a bound parameter.
				String queryAux = "" +
						"SELECT COUNT(*) " +
						"FROM localized_category, category, category_attraction, attraction, localized_attraction, language " +
						"WHERE category._id=" + category + " AND " +
							  "localized_category.fk_category=category._id AND " +
							  "category._id=category_attraction.fk_category AND " +
							  "category_attraction.fk_attraction=attraction._id AND " +
							  "attraction._id=localized_attraction.fk_attraction AND " +
							  "localized_attraction.fk_language=localized_category.fk_language AND " +
							  "localized_category.fk_language=language._id AND " +
							  "language.designator=?";
					
				//muevo el cursor a la primera fila
				Cursor resultSetAux = sqliteDb.rawQuery(queryAux, new String[] { String.valueOf(idioma) });
				resultSetAux.moveToFirst();
	
				//Guardo todo el resultado en una estructura
				while (!resultSetAux.isAfterLast()) {
					// COUNT(*) always yields exactly one row, so numAttractions is overwritten for
					// each category and never carries the previous category's value.
					numAttractions = resultSetAux.getInt(0);
					resultSetAux.moveToNext();
				}
				resultSetAux.close();				
				
				// Only categories with at least one attraction localized in the same language are
				// kept. A category with 0 is dropped from the list.
				if (numAttractions > 0) {
					// Guardo la categoría si tiene atracciones
					categorias.addCategoryItem(resultSet.getInt(0),
							resultSet.getString(1),	resultSet.getString(2),
							resultSet.getString(3),	numAttractions);
					
				}
				resultSet.moveToNext();
			}
			//libero la query por si acaso
			query = null;
		
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return categorias;
	}

	/**
	 * Realiza una búsqueda y cuenta todas las atracciones relacionadas con
	 * un idioma.
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna el número de atracciones
	 */
	public int getDatosCategoryAll(String idioma){
		// Stays 0 when getReadable() returns false.
		int numAttractions = 0;

		if (getReadable()) {
			//guardo la query en una variable porque es muy larga
			String query = "" +
				"SELECT COUNT(*) " +
				"FROM attraction, localized_attraction, language " +
				"WHERE attraction._id=localized_attraction.fk_attraction " +
					"AND localized_attraction.fk_language=language._id " +
					"AND language.designator=?";
			//muevo el cursor a la primera fila
			Cursor resultSetAux = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSetAux.moveToFirst();

			//Guardo todo el resultado en una estructura
			while (!resultSetAux.isAfterLast()) {
				// COUNT(*) returns a single row, so this loop runs once.
				numAttractions = resultSetAux.getInt(0);
				resultSetAux.moveToNext();
			}
			resultSetAux.close();

			//cierro base de datos
			sqliteDb.close();
		}
		return numAttractions;
	}
	
	/**
	 * Realiza una búsqueda devolviendo una estructura con todas las
	 * atracciones relacionadas con una categoría.
	 * @param ID ID de la categoría pedida
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna una estructura de tipo AttractionList con todas las
	 * atracciones
	 */
	public AttractionList getDatosAttractionByCategoryAttractionList(int ID, String idioma) {
		//Estructura a devolver
		AttractionList atracciones = new AttractionList();
		
		if (getReadable()) {
			//query sql
			query = "" +
				"SELECT localized_attraction.fk_attraction, localized_attraction.name, attraction.address, " +
					"attraction.bundle_prepopulate " +
				"FROM attraction, localized_attraction, language, localized_category, category, category_attraction " +
				"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=category_attraction.fk_category AND " +
					"category_attraction.fk_attraction=attraction._id AND " +
					"localized_category.fk_category=category._id AND " +
					"category._id=" + ID + " AND " +
					"localized_attraction.fk_language=localized_category.fk_language " +
				// No muestro atracciones repetidas si se relacionan con varias traducciones
				"GROUP BY localized_attraction.name " +
				"ORDER BY category_attraction.attraction_rank, localized_attraction.name";
			
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			// GROUP BY on the localized name means two attractions with the same name in this
			// language come back as one row.
			if (resultSet.getCount() != 0) {
				resultSet.moveToFirst();
				
				//Guardo todo el resultado en una estructura
				while (!resultSet.isAfterLast()) {
					
					//query sql para cargar los iconos de las atracciones
					int attraction = resultSet.getInt(0);
					String queryImgs = "" +
						"SELECT image.url, image.external_url " +
						"FROM attraction, image " +
						"WHERE attraction._id=" + attraction + " AND " +
							"attraction._id=image.fk_attraction AND " +
							"image.is_icon=1";
					// muevo el cursor a la primera fila
					Cursor resultSet2 = sqliteDb.rawQuery(queryImgs, null);
					
					// The choice of icon source hinges on this count: the attraction's own icon
					// rows, or else its category's icon_url.
					if (resultSet2.getCount() > 0){ //Si la atracción tiene al menos una imagen tipo icono
						
						// Obtener icono y externalUrlIcono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							// If several icon images exist, each row overwrites the previous one,
							// so the last row wins. Only the own-image path adds the "icon_"
							// prefix.
							imgAtraccion.setIcono("icon_"+resultSet2.getString(0));	
							imgAtraccion.setExternalUrlIcono(resultSet2.getString(1));	
							resultSet2.moveToNext();
						}
						
						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  resultSet.getString(2),
													  imgAtraccion.getExternalUrlIcono(),
													  resultSet.getInt(3) == 1);
						// Both branches must advance the outer cursor themselves. A new branch
						// that skips this would loop forever on the same row.
						resultSet.moveToNext();					
						resultSet2.close();
						
					} else{ // la atracción no tiene imagenes propias -> se cogen las de la categoria
					
						//query sql para cargar los iconos de la categoria de la atraccion
						queryImgs = "" +
							"SELECT category.icon_url " +
							"FROM attraction, category_attraction, category "+ 
							"WHERE attraction._id=" + attraction + " AND " +
								"attraction._id=category_attraction.fk_attraction AND " +
								"category_attraction.fk_category=category._id";
						
						//muevo el cursor a la primera fila
						resultSet2 = sqliteDb.rawQuery(queryImgs, null);
						
						// Obtener icono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.addImageItem(resultSet2.getString(0));
							// Fallback path: icon and external URL both take the raw category
							// icon_url, without the "icon_" prefix. With several categories, the
							// last row wins.
							imgAtraccion.setIcono(resultSet2.getString(0));	
							imgAtraccion.setExternalUrlIcono(resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						
						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  resultSet.getString(2),
													  imgAtraccion.getExternalUrlIcono(),
													  resultSet.getInt(3) == 1);
						resultSet.moveToNext();
						resultSet2.close();
					}
				}
			}
			//libero la query por si acaso
			query = null;
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return atracciones;
	}
	
	/**
	 * Realiza una búsqueda devolviendo una estructura con todas las
	 * atracciones y sub atracciones relacionadas con una categoria.
	 * @param ID ID de la categoria pedida
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna una estructura de tipo AttractionList con todas las
	 * atracciones
	 */
	public AttractionList getDatosAttractionAndSubAttractionsByCategoryList(int ID, String idioma) {
		//Estructura a devolver
		AttractionList atracciones = new AttractionList();
		
		// Joins through attraction.fk_category, not category_attraction. Only attractions whose
		// own category is ID are returned, and the third column is the category name.
		if (getReadable()) {
			//query sql
			query = "" +
				"SELECT localized_attraction.fk_attraction, localized_attraction.name, localized_category.name " +
				"FROM attraction, localized_attraction, language, localized_category, category " +
				"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=attraction.fk_category AND " +
					"localized_category.fk_category=category._id AND " +
					"category._id=" + ID + " AND " +
					"localized_attraction.fk_language=localized_category.fk_language " +
				"ORDER BY localized_attraction.name";
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			if (resultSet.getCount() != 0){
				resultSet.moveToFirst();
				
				//Guardo todo el resultado en una estructura
				while (!resultSet.isAfterLast()) {
					
					//query sql para cargar los iconos de las atracciones
					int attraction = resultSet.getInt(0);
					String queryImgs = "" +
						"SELECT image.url " +
						"FROM attraction, image " +
						"WHERE attraction._id=" + attraction + " AND " +
							"attraction._id=image.fk_attraction AND " +
							"image.is_icon=1";
					// muevo el cursor a la primera fila
					Cursor resultSet2 = sqliteDb.rawQuery(queryImgs, null);
					
					if (resultSet2.getCount() > 0){ //Si la atracción tiene al menos una imagen tipo icono
						
						//obtengo el icono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							// The last icon row wins, and the stored value gets the "icon_"
							// prefix.
							imgAtraccion.setIcono("icon_"+resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						
						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  resultSet.getString(2));
						// The outer cursor is advanced in both branches, so any added path must do
						// the same.
						resultSet.moveToNext();					
						resultSet2.close();
						
					} else{ // la atracción no tiene imagenes propias -> se cogen las de la categoria
					
						//query sql para cargar los iconos de la categoria de la atraccion
						queryImgs = "" +
							"SELECT category.icon_url " +
							"FROM attraction, category " +
							"WHERE attraction._id=" + attraction + " AND " +
								"attraction.fk_category=category._id";
						//muevo el cursor a la primera fila
						resultSet2 = sqliteDb.rawQuery(queryImgs, null);
						
						//obtengo el icono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.addImageItem(resultSet2.getString(0));
							// The category icon is stored without the "icon_" prefix, unlike the
							// attraction's own icon.
							imgAtraccion.setIcono(resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						
						//guardo registro
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  resultSet.getString(2));
						resultSet.moveToNext();					
						resultSet2.close();
					}
				}
			}
			//libero la query por si acaso
			query = null;			
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return atracciones;
	}
	
	/**
	 * Realiza una búsqueda devolviendo una estructura con todas las
	 * atracciones relacionadas con una list de categorías.
	 * @param ID IDs de la categoría pedida
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna una estructura de tipo AttractionList con todas las
	 * atracciones
	 */
	public AttractionList getDatosAttractionAndSubAttractionsByCategoryAttractionList(int[] ID, String idioma) {
		//Estructura a devolver
		AttractionList atracciones = new AttractionList();
		
		if (getReadable()) {
			//query sql
			query = "" +
				"SELECT DISTINCT localized_attraction.fk_attraction, localized_attraction.name " +
				"FROM attraction, localized_attraction, language, localized_category, category, category_attraction " +
				"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=category_attraction.fk_category AND " +
					"category_attraction.fk_attraction=attraction._id AND " +
					"localized_category.fk_category=category._id AND " +
					"category._id IN (";
			// Builds the IN list from the int array. For example, {3, 7} gives "IN (3, 7)". Ints
			// carry no quoting, so no binding is needed here.
			for (int i=0; i < ID.length; i++) {
				query += ID[i];
				if (i != ID.length-1)
					query += ", ";
			}
			// Grouping by localized name collapses attractions across the requested categories.
			// Two attractions sharing a name in this language yield one row.
			query += ") AND " +
				"localized_attraction.fk_language=localized_category.fk_language " +
					// No muestro atracciones repetidas si se relacionan con varias traducciones
					"GROUP BY localized_attraction.name";
			
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			if (resultSet.getCount() != 0){
				resultSet.moveToFirst();
				//Guardo todo el resultado en una estructura
				while (!resultSet.isAfterLast()) {
					
					//query sql para cargar los iconos de las atracciones
					int attraction = resultSet.getInt(0);
					String queryImgs = "" +
						"SELECT image.url " +
						"FROM attraction, image " +
						"WHERE attraction._id=" + attraction + " AND " +
							"attraction._id=image.fk_attraction AND " +
							"image.is_icon=1";
					// muevo el cursor a la primera fila
					Cursor resultSet2 = sqliteDb.rawQuery(queryImgs, null);
					
					if (resultSet2.getCount() > 0){ //Si la atracción tiene al menos una imagen tipo icono
						
						//obtengo el icono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.setIcono("icon_"+resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						// The icon cursor is closed before the variable is reused for the
						// category-name query.
						resultSet2.close();
						// Obtener el nombre de las categorias del item
						queryImgs = "" +
							"SELECT localized_category.name " +
							"FROM " +
								"attraction, " +
								"category_attraction, " +
								"category, " +
								"localized_category, " +
								"language " +
							"WHERE " +
							"attraction._id=" + attraction + " AND " +
								"attraction._id=category_attraction.fk_attraction AND " +
								"category_attraction.fk_category=category._id AND " +
								"category._id=localized_category.fk_category AND " +
								"category._id=localized_category.fk_category AND " +
								"localized_category.fk_language=language._id AND " +
								"language.designator=? " +
							"ORDER BY category_attraction.category_rank";
						//muevo el cursor a la primera fila
						resultSet2 = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
						resultSet2.moveToFirst();
						String cats = ""; //categorias de la atraccion
						String separator = ", ";
						while (!resultSet2.isAfterLast()) {
							cats += resultSet2.getString(0);
							cats += separator;
							resultSet2.moveToNext();
						}
						// Strips the trailing separator. For example, "A, B, " becomes "A, B".
						// With no rows, cats stays "" and is passed as is.
						if (!cats.equals("") )
							cats = cats.substring(0, cats.length() - separator.length());
						
						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  cats);
						resultSet.moveToNext();					
						resultSet2.close();
						
					} else{ // la atracción no tiene imagenes propias -> se cogen las de la categoria
					
						//query sql para cargar los iconos de la categoria de la atraccion
						queryImgs = "" +
							"SELECT category.icon_url " +
							"FROM attraction, category_attraction, category " +
							"WHERE attraction._id=" + attraction + " AND " +
								"attraction._id=category_attraction.fk_attraction AND " +
								"category_attraction.fk_category=category._id " +
								"ORDER BY category_attraction.category_rank " +
							"LIMIT 1";
						
						//muevo el cursor a la primera fila
						resultSet2.close();
						// The empty icon cursor is closed before reuse. LIMIT 1 with ORDER BY
						// category_rank takes the icon from the first-ranked category only.
						resultSet2 = sqliteDb.rawQuery(queryImgs, null);
						
						//obtengo el icono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.addImageItem(resultSet2.getString(0));
							// The category icon is stored without the "icon_" prefix.
							imgAtraccion.setIcono(resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						resultSet2.close();
						
						// Obtener el nombre de las categorias del item
						queryImgs = "" +
							"SELECT localized_category.name " +
							"FROM " +
								"attraction, " +
								"category_attraction, " +
								"category, " +
								"localized_category, " +
								"language " +
							"WHERE " +
							"attraction._id=" + attraction + " AND " +
								"attraction._id=category_attraction.fk_attraction AND " +
								"category_attraction.fk_category=category._id AND " +
								"category._id=localized_category.fk_category AND " +
								"category._id=localized_category.fk_category AND " +
								"localized_category.fk_language=language._id AND " +
								"language.designator=? " +
							"ORDER BY category_attraction.category_rank";
						//muevo el cursor a la primera fila
						resultSet2 = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
						resultSet2.moveToFirst();
						String cats = ""; //categorias de la atraccion
						String separator = ", ";
						while (!resultSet2.isAfterLast()) {
							cats += resultSet2.getString(0);
							cats += separator;
							resultSet2.moveToNext();
						}
						// Same trimming as the own-icon path: "A, B, " becomes "A, B", and an
						// empty result stays "".
						if (!cats.equals("") )
							cats = cats.substring(0, cats.length() - separator.length());

						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1),
													  imgAtraccion.getIcono(),
													  cats);
						// Advancing here, after both inner cursors are closed, keeps the outer
						// loop moving one attraction per pass.
						resultSet.moveToNext();
						resultSet2.close();
					}
				}
			}
			//libero la query por si acaso
			query = null;			
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return atracciones;
	}

	/**
	 * Comprueba si existe un marker para una atracción concreta.
	 *
	 * @param idAttraction id de la atracción
	 * @return Retorna si existe o no el marcador para esa atracción
	 */
	public boolean existsMarkerFromAttraction(int idAttraction) {
		boolean existMarker = false;

		if (getReadable()) {
			//query sql
			query = "" +
					"SELECT 1 " +
					"FROM attraction, marker " +
					"WHERE attraction._id=" + idAttraction + " AND " +
						"attraction._id=marker.fk_attraction";

			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			// Existence is reported only when the join yields exactly one row.
			if (resultSet.getCount() == 1) {
				existMarker= true;
			}
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return existMarker;
	}
	/**
	 * Realiza una búsqueda devolviendo una estructura con todos los nombres de
	 * las categorías.<br>
	 * <b>Nota:</b> Devuelve todas las categorías.
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna una estructura de tipo CategoryList con todos los datos
	 */
	public CategoryList getDatosNameCategoryList(String idioma) {
		//Estructura a devolver
		CategoryList categorias = new CategoryList();
		
		if (getReadable()) {
			//query sql
			query = "" +
					"SELECT category._id, localized_category.name " +
					"FROM category, localized_category, language " +
					"WHERE category._id=localized_category.fk_category AND " +
					"localized_category.fk_language=language._id AND " +
					"language.designator=? "+
					"ORDER BY category.rank, localized_category.name";
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			
			//Guardo todo el resultado en una estructura
			while (!resultSet.isAfterLast()) {
	
				//Guardar las categorías
				categorias.addCategoryItem(resultSet.getInt(0), resultSet.getString(1), "");
				
				resultSet.moveToNext();
			}
			//libero la query por si acaso
			query = null;
		
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return categorias;
	}

	/**
	 * Return if there are visible featured attractions
	 *
	 * @return Return if visible featured attractions exist
	 */
	public boolean existsFeatured() {
		boolean ret = false;
		if (getReadable()) {
			//query sql
			query = "SELECT COUNT(*) FROM attraction " +
					"WHERE attraction.featured= 1 AND attraction.visible=1";
			
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			
			// COUNT(*) always returns one row, so reading column 0 needs no row check. Any
			// non-zero count of visible featured attractions gives true.
			if (resultSet.getInt(0) != 0) {
				ret = true;
			}
		
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return ret;		
	}

}
