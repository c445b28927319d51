package com.galtetia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.galtetia.api.model.AttractionsJSON;
import com.galtetia.base64Encoder.Base64Coder;
import com.galtetia.model.ImageList;
import com.galtetia.model.MenuList;
import com.galtetia.model.PropertiesItem;

/**
 * Acceso de lectura a la BBDD de la guia: configuracion, menus, atracciones y enlaces multimedia.
 */
public class aGuideDatabase extends SQLiteOpenHelper{

    /**
     * Decodes the external_url columns, which are stored in Base64.
     */
    private static Base64Coder b64;

    /**
     * Static, so it is shared by every instance; closing it in one method closes it for all of
     * them.
     */
    private static SQLiteDatabase sqliteDb;

    /**
     * query and resultSet are shared by all methods and overwritten on each call, so an instance
     * must run one query method at a time.
     */
    private String query;

    private Cursor resultSet;

    private FavouritesDatabase favouritesDatabase;

	/**
	 * Metodo que obtiene las atracciones con sus categorias asociadas de mi lista de favoritos en BBDD
	 * @param idioma
	 * @return
	 */
	public AttractionsJSON getDatosJSONCategoryAttractionByFavouriteList(String idioma) {
		
		//Inicialmente recorre la lista de favoritos y si existe alguno cuyo id de atraccion ya no existe en la BBDD lo elimina de la lista de
		//favoritos
		this.checkFavourites();
		//Instanciamos un nuevo objeto AttractionsJSON
		AttractionsJSON atracciones = new AttractionsJSON();
		
		// Must come after checkFavourites(), because existsAttractionID() closes sqliteDb on every
		// call. Each public method closes sqliteDb before returning, so each one starts with
		// getReadable() and returns its default when that is false.
		if(this.getReadable()){
			//obtenemos listado de ids favoritos
			int[] idFavouriteAttractionItems = this.selectAllFavourites();
			//Select Query para las columnas  y los datos de la tabla Elementos
			if (idFavouriteAttractionItems != null){
				//Recorremos todos los ids de la lista de favoritos, para cada uno obtendremos sus datos (title, categoria, url de la imagen, etc) y lo introduciremos en un objeto AttractionItem y dicho objeto en el objeto List<AttractionItem>
				for (int idIArray=0; idIArray<idFavouriteAttractionItems.length; idIArray++){
					// The attraction id is an int concatenated into the SQL, while the language
					// goes through the bound parameter. GROUP BY name collapses the rows that the
					// category joins repeat, leaving one row per localized name.
					query = "SELECT " +
				  			"localized_attraction.fk_attraction, " +
				  			"localized_attraction.name, " +
				  			"attraction.bundle_prepopulate, " +
				  			"attraction.latitude, " +
				  			"attraction.longitude " +
				  			"FROM " +
				  			"localized_attraction, " +
				  			"language, " +
				  			"localized_category, " +
				  			"category, " +
				  			"attraction " +
				  			"LEFT JOIN category_attraction ON " +
				  			"localized_category.fk_category=category_attraction.fk_category " +
				  			"AND category_attraction.fk_attraction=attraction._id " +
				  			"WHERE " +
				  			"attraction._id=" + idFavouriteAttractionItems[idIArray]  +" " +
				  			"AND attraction._id=localized_attraction.fk_attraction " +
				  			"AND localized_attraction.fk_language=language._id " +
				  			"AND language.designator=? " +
				  			"AND language._id=localized_category.fk_language " +
				  			"AND localized_category.fk_category=category._id "+
				  			"AND localized_attraction.fk_language=localized_category.fk_language "+
				  			"GROUP BY localized_attraction.name "+				  			
				  			"ORDER BY localized_attraction.name";
					// Each favourite reassigns the shared resultSet field, so only the cursor left
					// in it after the loop is closed at the end.
					resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
	
					
					// With no matching row the cursor is already after the last row, and the while
					// loop is skipped.
					resultSet.moveToFirst();
	
					//Para cada atraccion obtenemos su icono y sus categorias
					while (!resultSet.isAfterLast()) {
						// Column 0 is localized_attraction.fk_attraction, which is the attraction
						// id used by the icon and category queries below.
						int pos = resultSet.getInt(0);
						String queryImgs = "SELECT " +
								"image.url, " +
								"image.external_url " +
								"FROM " +
								"attraction, " +
								"image " +
								"WHERE " +
								"attraction._id=" + pos +" AND "+
								"attraction._id=image.fk_attraction AND "+
								"image.is_icon=1";
						Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
						
						// Attractions with at least one image flagged is_icon=1 take their icon
						// from image. Otherwise the branch below falls back to the icon of the
						// attraction's lowest-ranked category.
						if(resultSetImgs.getCount()>0){
							//ImageList
							//Como icono queda la ultima imagen marcada como icono del elemento
							ImageList imgAtraccion = new ImageList();
							resultSetImgs.moveToFirst();
							while(!resultSetImgs.isAfterLast()){
								// Every row overwrites the previous one, so the last icon row is
								// the one kept. The local name gets the "icon_" prefix here but
								// not in the category fallback.
								imgAtraccion.setIcono("icon_"+resultSetImgs.getString(0));
								imgAtraccion.setExternalUrlIcono(resultSetImgs.getString(1));
								resultSetImgs.moveToNext();
							}
							resultSetImgs.close();
							//buscar las categorias de cada atraccion
							queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, " +
									"localized_category, language WHERE attraction._id="+ pos + " AND " +
									"attraction._id=category_attraction.fk_attraction AND " +
									"category_attraction.fk_category=category._id AND "+
									"category._id=localized_category.fk_category AND "+
									"category._id=localized_category.fk_category AND "+
									"localized_category.fk_language=language._id AND language.designator=? ORDER BY category_attraction.category_rank";
							resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[]{String.valueOf(idioma)});
							
							resultSetImgs.moveToFirst();
							// Names are joined with a trailing separator that is stripped
							// afterwards. For example, "Museos, Parques, " becomes "Museos,
							// Parques". With no categories the result stays "".
							String cats = "";
							String separator = ", ";
							while (!resultSetImgs.isAfterLast()){
								cats += resultSetImgs.getString(0);
								cats += separator;
								resultSetImgs.moveToNext();
							}
							
							if (!cats.equals("")){
								cats = cats.substring(0, cats.length()-separator.length());
							}
							
							//Añadimos el nuevo AttractionItem a nuestro objeto atracciones
							atracciones.addAttractionItem(null, 0, 0, imgAtraccion.getExternalUrlIcono(), null, null, resultSet.getInt(0), null, null, resultSet.getString(1), resultSet.getDouble(4), resultSet.getDouble(3), null, false, null, null);
							
								
							// Both branches must advance resultSet, or the outer while loop never
							// ends.
							resultSet.moveToNext();
							resultSetImgs.close();
						}else{
							//Si no se ha identificado un icono para el item cogemos el de su primera categoria
							//obtendremos las categorias a las que pertenece el elemento
							queryImgs = "SELECT category.icon_url, category.icon_external_url FROM attraction, category_attraction, category WHERE attraction._id="+ pos +
									" AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id "
									+ "ORDER BY category_attraction.category_rank LIMIT 1";
							// The icon cursor is empty here but still has to be closed before the
							// variable is reused.
							resultSetImgs.close();
							resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
							ImageList imgAtraccion = new ImageList();
							resultSetImgs.moveToFirst();
							while(!resultSetImgs.isAfterLast()){
								imgAtraccion.addImageItem(resultSetImgs.getString(0));
								// Category icons are stored as they come from category.icon_url,
								// without the "icon_" prefix used for image icons.
								imgAtraccion.setIcono(resultSetImgs.getString(0));
								imgAtraccion.setExternalUrlIcono(resultSetImgs.getString(1));
								resultSetImgs.moveToNext();
							}
							resultSetImgs.close();
							//buscar las categorias de cada atraccion
							queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, " +
									"localized_category, language WHERE attraction._id="+ pos + " AND " +
									"attraction._id=category_attraction.fk_attraction AND " +
									"category_attraction.fk_category=category._id AND "+
									"category._id=localized_category.fk_category AND "+
									"category._id=localized_category.fk_category AND "+
									"localized_category.fk_language=language._id AND language.designator=? ORDER BY category_attraction.category_rank";
							resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[]{String.valueOf(idioma)});
							
							resultSetImgs.moveToFirst();
							String cats = "";
							String separator = ", ";
							while (!resultSetImgs.isAfterLast()){
								cats += resultSetImgs.getString(0);
								cats += separator;
								resultSetImgs.moveToNext();
							}
							
							if (!cats.equals("")){
								cats = cats.substring(0, cats.length()-separator.length());
							}
							
							//Añadimos el nuevo AttractionItem a nuestro objeto atracciones
							atracciones.addAttractionItem(null, 0, 0, imgAtraccion.getExternalUrlIcono(), null, null, resultSet.getInt(0), null, null, resultSet.getString(1), resultSet.getDouble(4), resultSet.getDouble(3), null, false, null, null);
							resultSet.moveToNext();
							resultSetImgs.close();
						}

					}
				}
				query = null;
				//Cerramos el DataBase
				resultSet.close();
				sqliteDb.close();
			}			
		}
		return atracciones;
	}

	/**
	 * Metodo que elimina de mi lista de favoritos los elementos que ya no existan en BBDD
	 */
	private void checkFavourites(){
		// Check if Database defined
		if (this.favouritesDatabase != null){
			// Each existsAttractionID() call opens and closes the database on its own. Ids missing
			// from attraction are deleted from the favourites store before the list is read again.
			int[] idFavouriteAttractionItems = this.favouritesDatabase.selectAllFavourites();
			// If there are favourites
			if (idFavouriteAttractionItems != null){
				for (int idIArray=0; idIArray<idFavouriteAttractionItems.length; idIArray++){					
					if (!this.existsAttractionID(idFavouriteAttractionItems[idIArray])){
						this.favouritesDatabase.deleteFavouriteItem(idFavouriteAttractionItems[idIArray]);
					}
				}
			}
		}
	}	
		
	/**
	 * Metodo que indica si se deben visualizar todas las atracciones de la App
	 * @return:True->Se deben mostrar todas, False->Se muestran segun destacables
	 */
	
	public boolean getShowAllAttractions(){
		boolean setAllAttractions = false;
		if(this.getReadable()){
			query = "SELECT guide.browse_all_attractions FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			// guide is read as a single row; if it has several, the last one wins. Only the value
			// 1 counts as true, and no row leaves false.
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					setAllAttractions=true;
				}else{
					setAllAttractions=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return setAllAttractions;		
	}
	
	/** 
	 * Metodo que obtiene MenuList con todos los elementos de menu de la aplicacion asi como la configuracion de sus iconos
	 * en el orden de la configuracion de AGUIDE.
	 * @param lang
	 * @return
	 */
	public MenuList getMenuOrderFromGuide(String lang){
		 MenuList menuList = new MenuList();
		//Realizamos la select Query de los items de menu con su label para el idioma dado
		if (this.getReadable()){
			query = "SELECT " +
					//Bajamos la id del item del menu
			  		"menu_item._id, " +
			  		//Bajamos el tipo del item del menu
			  		"menu_item.type, " +
			  		//Bajamos el estado visible del item del menu
			  		"menu_item.visible, " +			  		
			  		//La label por las dudas
			  		"localized_menu_item.label " +
			  		"FROM " +
			  		"menu_item, " +
			  		"localized_menu_item, " +
			  		"language " +
				  	"WHERE " +
				  	//Con la condicion de que la traduccion se haga coincidir con el language del item y al mismo tiempo se traten del mismo item del menu
				  	"localized_menu_item.fk_language=language._id " +
			  		"AND language.designator=? " +
				  	//Continuamos la condicion con que ambos tienen que ser fk del item del menu principal
				  	"AND localized_menu_item.fk_menu_item=menu_item._id "+
			  		"ORDER BY menu_item.rank";
			
			// Rows come in menu_item.rank order, so the MenuList keeps the order configured in the
			// guide. Menu items with no label in lang are left out by the join.
			resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang)});
			resultSet.moveToFirst();
			//Iniciamos el bucle para recorrer todas las filas dadas por la Query
			while (!resultSet.isAfterLast()) {
				//Agregamos elemento de menu
				menuList.addMenuItem(resultSet.getString(1),resultSet.getInt(2)==1);
				//Bajamos el Id del item actual del menu para leer sus datos de iconos anegados
				int pos = resultSet.getInt(0);
				//Construimos la query
				String queryIcons = "SELECT " +
						"menu_item_icon.ldpi, " +
						"menu_item_icon.mdpi, " +
						"menu_item_icon.hdpi, " +
						"menu_item_icon.xdpi, " +
						"menu_item_icon.state " +
						"FROM " +
						"menu_item_icon, " +
						"menu_item " +
						"WHERE " +
						"menu_item_icon.fk_menu_item = menu_item._id "+
				  		"AND menu_item_icon.fk_menu_item = " + pos;
				// A menu item may have several icon rows, one per state; all of them are attached
				// to the same item.
				Cursor resultSetIcons = sqliteDb.rawQuery(queryIcons, null);
				resultSetIcons.moveToFirst();
				while(!resultSetIcons.isAfterLast()){
					menuList.getLastMenuItem().addMenuIcon(resultSetIcons.getString(0), resultSetIcons.getString(1), resultSetIcons.getString(2), resultSetIcons.getString(3), resultSetIcons.getString(4));
					resultSetIcons.moveToNext();
				}
				//Avanzamos a la siguiente fila del conjunto de resultados leidos del item de menu
				resultSet.moveToNext();	
				//Cerramos el conjunto de resultados de iconos del item de menu
				resultSetIcons.close();
			}
			query=null;
			resultSet.close();
			//Cerramos el DataBase
			sqliteDb.close();			
		}
		return menuList;		
	}
    /**
	 * Metodo que indica si existen items de menu asociados al IDIOMA actual
	 * @return:defaultOrder=TRUE:->No existe, se cargará el orden por defecto
	 * 			defaultOrder=FALSE-> Si existe asociación entre items de menu e idioma actual, se cargará el OrdenMenuFromGuide
	 * 
	 */
	public boolean loadDefaultDashboardOrder(String lang){
		//Declaración
		boolean defaultOrder = true;						
		//Realizamos la select Query
		if(this.getReadable()){
            // Here lang is compared with localized_menu_item.fk_language directly, not with
            // language.designator as in the other menu queries. Callers must pass the value stored
            // in that column.
            query = "SELECT " +
                    "1 " +
                    " FROM " +
                    "menu_item, " +
                    "localized_menu_item " +
                    "WHERE " +
                    "localized_menu_item.fk_language=? " +
                    "AND localized_menu_item.fk_menu_item=menu_item._id";
			resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang)});
			resultSet.moveToFirst();
			//Iniciamos el bucle para recorrer todas las filas dadas por la Query
			while (!resultSet.isAfterLast()) {
				// Any single matching row is enough to use the guide's order instead of the
				// default one.
				defaultOrder = false;
				resultSet.moveToNext();
			}
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();			
		}
		return defaultOrder;		
	}				
	
	/** 
	 * Metodo que obtiene MenuList con todos los elementos de menu y su estado visible segun la configuracion de la aplicacion
	 * incluyendo la configuracion de sus iconos y sus labels traducidas
	 * @param lang
	 * @return
	 */
	public MenuList getCustomizedMenuFromGuide(String lang){
		 MenuList menuList = new MenuList();
		//Realizamos la select Query de los items de menu
		if (this.getReadable()){
			query = "SELECT " +
					//Bajamos la id del item del menu
			  		"menu_item._id, " +
			  		//Bajamos el tipo del item del menu
			  		"menu_item.type, " +
			  		//Bajamos el estado visible del item del menu
			  		"menu_item.visible " +			  		
			  		"FROM " +
			  		"menu_item " +
			  		"ORDER BY menu_item.rank"; 
			  		
			// This pass includes every menu item, with or without a translation. Labels are
			// applied afterwards in a second query.
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			//Iniciamos el bucle para recorrer todas las filas dadas por la Query
			//Obtenemos los items de MENU sin traducir
			while (!resultSet.isAfterLast()) {
				//Agregamos elemento de menu
				menuList.addMenuItem(resultSet.getString(1),resultSet.getInt(2)==1);
				//Bajamos el Id del item actual del menu para leer sus datos de iconos anegados
				int pos = resultSet.getInt(0);
				//Construimos la query
				String queryIcons = "SELECT " +
						"menu_item_icon.ldpi, " +
						"menu_item_icon.mdpi, " +
						"menu_item_icon.hdpi, " +
						"menu_item_icon.xdpi, " +
						"menu_item_icon.state " +
						"FROM " +
						"menu_item_icon, " +
						"menu_item " +
						"WHERE " +
						"menu_item_icon.fk_menu_item = menu_item._id "+
				  		"AND menu_item_icon.fk_menu_item = " + pos;
				Cursor resultSetIcons = sqliteDb.rawQuery(queryIcons, null);
				resultSetIcons.moveToFirst();
				while(!resultSetIcons.isAfterLast()){
					menuList.getLastMenuItem().addMenuIcon(resultSetIcons.getString(0), resultSetIcons.getString(1), resultSetIcons.getString(2), resultSetIcons.getString(3), resultSetIcons.getString(4));
					resultSetIcons.moveToNext();
				}
				//Avanzamos a la siguiente fila del conjunto de resultados leidos del item de menu
				resultSet.moveToNext();	
				//Cerramos el conjunto de resultados de iconos del item de menu
				resultSetIcons.close();
			}
			//Cerramos el conjunto de items de menu
			resultSet.close();
			//Iniciamos la nueva lectura de traducciones
			query = "SELECT " +
			  		//La label por las dudas
			  		"localized_menu_item.label " +
			  		"FROM " +
			  		"menu_item, " +
			  		"localized_menu_item, " +
			  		"language " +
				  	"WHERE " +
				  	//Con la condicion de que la traduccion se haga coincidir con el language del item y al mismo tiempo se traten del mismo item del menu
				  	"localized_menu_item.fk_language=language._id " +
			  		"AND language.designator=? " +
				  	//Continuamos la condicion con que ambos tienen que ser fk del item del menu principal
				  	"AND localized_menu_item.fk_menu_item=menu_item._id "+
			  		"ORDER BY menu_item.rank";
			// Labels are assigned by position, not by id. This relies on both queries returning
			// items in the same rank order, with exactly one label in lang per menu item. A
			// missing label moves every later label onto the wrong item.
			resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang)});
			resultSet.moveToFirst();
			int pos = 0;
			while (!resultSet.isAfterLast()) {
				//Agregamos elemento de menu con traduccion
				menuList.getMenuItem(pos).setTitulo(resultSet.getString(0));
				resultSet.moveToNext();
				pos++;
			}
			query=null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();			
		}
		return menuList;		
	}						
	
	/**
	 * Metodo que obtiene el label del elemento de menu localizado
	 * @param type
	 * @param lang
	 * @return
	 */
	public String getTitleFromMenuItem(String type, String lang){
		String title = null;
		if (this.getReadable()){
			 query = "SELECT " +
					  		//La label por las dudas
					  		"localized_menu_item.label " +
					  		"FROM " +
					  		"menu_item, " +
					  		"localized_menu_item, " +
					  		"language " +
						  	"WHERE " +
						  	//Con la condicion de que la traduccion se haga coincidir con el language del item y al mismo tiempo se traten del mismo item del menu
						  	"localized_menu_item.fk_language=language._id " +
					  		"AND language.designator=? " +
						  	//Continuamos la condicion con que ambos tienen que ser fk del item del menu principal
						  	"AND localized_menu_item.fk_menu_item=menu_item._id "+
					  		"AND menu_item.type=?";
			 // If several items share the type, the last row read is returned. Null is returned
			 // when there is no label for lang.
			 resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang), String.valueOf(type)});
			 resultSet.moveToFirst();
			 //Iniciamos el bucle para recorrer todas las filas dadas por la Query
			 while (!resultSet.isAfterLast()) {
				 title= resultSet.getString(0);
				 resultSet.moveToNext();
			 }
			 query = null;
			 resultSet.close();
			//Cerramos el DataBase
			 sqliteDb.close();					 
		}
		return title;		
	}
	
	/**
	 * Metodo que obtiene las URL (locales) de los fondos personalizados (portraint y landscape) de la App
	 * 
	 */
	public String[] getCustomBackground(){
		String[] bgDashboard = null;
		if(this.getReadable()){
			query = "SELECT guide.bg_portrait, guide.bg_landscape FROM guide";
			 resultSet = sqliteDb.rawQuery(query, null);
			 // Both slots stay null when guide has no row.
			 bgDashboard = new String[2];
			 resultSet.moveToFirst();
			 while (!resultSet.isAfterLast()) {
				 	bgDashboard[0]=resultSet.getString(0);
				 	bgDashboard[1]=resultSet.getString(1);					
					resultSet.moveToNext();
			 }
			// The result is null unless a portrait background is set. A landscape value alone is
			// discarded; for example, bg_portrait "" with bg_landscape "fondo.png" gives null.
			if(bgDashboard[0]==null){
				bgDashboard = null;
			}else if(bgDashboard[0].equals("")){
				bgDashboard = null;
			}
			query=null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();					
		}
		return bgDashboard;
	}
	
	/**
	 * Metodo que indica si en la App existen Push Notifications
	 * @return:True->Son Usados, False->No usados
	 */
	public boolean isPushEnabled(){
		boolean existePushNotif = false;
		if(this.getReadable()){
			query = "SELECT guide.push_enabled FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					existePushNotif=true;
				}else{
					existePushNotif=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return existePushNotif;  
	}
	
	/**
	 * Metodo que indica si la App encripta los datos que recibe de BBDD y de APi.
	 * @return:True->Son encriptados, False->No lo son
	 */
	public boolean isEncriptationEnabled(){
		boolean existeEncriptation = false;
		if(this.getReadable()){
			query = "SELECT guide.encryption FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					existeEncriptation=true;
				}else{
					existeEncriptation=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return existeEncriptation;  
	}
	
	/**
	 * Metodo que indica si la App debe usar ADS
	 * @return:True->Usa ADS, False->No incluye ADS
	 */
	public boolean isADSEnabled(){
		boolean adsEnables = false;
		if(this.getReadable()){
			query = "SELECT guide.ads_enabled FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					adsEnables=true;
				}else{
					adsEnables=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return adsEnables;  		
	}
	
	/**
	 * Metodo que indica si la App debe usar Maps
	 * @return:True->Usa Maps, False->No usa Maps
	 */
	public boolean isMapsEnabled(){
		boolean mapsEnabled = false;
		if(this.getReadable()){
			query = "SELECT guide.maps_enabled FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					mapsEnabled=true;
				}else{
					mapsEnabled=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return mapsEnabled;  		
	}		
	
	/**
	 * Metodo que indica si la App dispone de seleccion online/ofline
	 * @return:True->Usa selccion, False->No usa selccion
	 */
	public boolean isConnexionModeEnabled(){
		boolean connModeEnabled = false;
		if(this.getReadable()){
			query = "SELECT guide.connexion_mode_enabled FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					connModeEnabled=true;
				}else{
					connModeEnabled=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return connModeEnabled;  		
	}		
	
	/**
	 * Metodo que permite recuperar de bbdd el modo de conexion por defecto
	 * @return valor de connexion_mode_default (0 si no hay registro)
	 */
	public int getDefaultConnexionMode(){
		// 0 is also returned when getReadable() fails.
		int defConnMode = 0;
		if(this.getReadable()){
			query = "SELECT guide.connexion_mode_default FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				defConnMode = resultSet.getInt(0);
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return defConnMode;  		
	}		
	
	/**
	 * Metodo que indica si en la App existe un item de menu concreto y si ha sido activado
	 * @return:True->Existe y visible, False->No existe o no visible
	 */
	public boolean isMenuItemEnabled(String MenuItem){
		boolean existe = false;
		if(this.getReadable()){
			// Only items with visible = 1 count. An existing hidden item gives false, the same as
			// a missing one.
			query = "SELECT " +
		            "1 " +
                    " FROM " +
                    "menu_item " +
                    "WHERE " +
                    "menu_item.type=? AND menu_item.visible= 1";
			resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(MenuItem)});
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				existe = true;
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return existe;
	}
	
	/**
	 * Metodo que nos indica si existe un ID de una atracción en BBDD
	 * @param idAttractionItem
	 * @return
	 */
	public boolean existsAttractionID(int idAttractionItem){
		boolean existeID = false;
		if(this.getReadable()){
			// This method closes sqliteDb like the others, so it cannot be called in the middle of
			// another method's query loop.
			query = "SELECT " +
                    "1 " +
                    " FROM " +
                    "attraction " +
                    "WHERE " +
                    "attraction._id=" + idAttractionItem;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				existeID = true;
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return existeID;		
	}
	
	/**
	 * Metodo que obtiene el PATH del mapa local (mbtiles) de la BBDD
	 * @return
	 */
	public String getLocalMapPath(){
		String mapPath = null;
		if (this.getReadable()){
			// The stored value is returned as is, including "" or null; existsLocalMapPath()
			// treats both as no map.
			query="SELECT  mbtiles_path FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				mapPath= resultSet.getString(0);
				resultSet.moveToNext();
			}		
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return mapPath;		
	}
	
	/**
	 * Metodo que indica si existe un registro mbtiles_path en la BBDD
	 * @return TRUE-> Si Existe path
	 * 		   FALSE-> No Existe path
	 */
	public boolean existsLocalMapPath(){
		boolean existsMapPath = false;
		if (this.getReadable()){
			query="SELECT  mbtiles_path FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				String mapPath = resultSet.getString(0);
				// Null and "" both count as no path.
				if (mapPath != null){
					if (!mapPath.equals("")){
						existsMapPath = true;
					}
				}
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return existsMapPath;
	}
	
	/**
	 * Metodo que obtiene las propiedades que determinan como debe funcionar la App
	 * @return
	 */
	public PropertiesItem getAppProperties(){
		
		PropertiesItem prop;
		// With no guide row, or when getReadable() fails, the PropertiesItem keeps its own
		// defaults.
		prop = new PropertiesItem();
		if (this.getReadable()){
			
			// The column order here is what the getInt/getString indexes 0 to 10 below rely on.
			query="SELECT " +
					" guide.push_enabled," +
					" guide.encryption," +
					" guide.ads_enabled,"+
					" guide.maps_enabled," +
					" guide.connexion_mode_enabled," +
					" guide.connexion_mode_default," +
					" guide.admob_key," +
					" guide.google_maps_key," +
					" guide.android_bundle_images," +
					" guide.hide_download_content," +
                    " guide.html_url" +
					" FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				//Leemos PushEnable
				if(resultSet.getInt(0)==1){
					prop.setPush(true);
				}else{
					prop.setPush(false);
				}
				
				//Leemos Encription
				if(resultSet.getInt(1)==1){
					prop.setEncrypt(true);
				}else{
					prop.setEncrypt(false);
				}
				
				//Leemos Ads
				if(resultSet.getInt(2)==1){
					prop.setAds(true);
				}else{
					prop.setAds(false);
				}
				
				//Leemos Maps
				if(resultSet.getInt(3)==1){
					prop.setMaps(true);
				}else{
					prop.setMaps(false);
				}
				
				//Leemos ConnectionMode
				if(resultSet.getInt(4)==1){
					prop.setConnMode(true);
				}else{
					prop.setConnMode(false);
				}
				
				//Leemos DefaultConnexionMode
				prop.setDefConnMode(resultSet.getInt(5));				
								
				//Leemos AdmobKey
				prop.setAdmobKey(resultSet.getString(6));				

				//Leemos GmapsKey
				prop.setGmapsKey(resultSet.getString(7));				
				
				//Leemos la configuracion de imagenes del bundle (android_bundle_images)
				prop.setBundleConfig(resultSet.getInt(8));								
				
				//Comprobamos el leido de la columna hide_download_content (para ocultar las pantallas de LoadingDownloadResources y Downloadable Content)
				if(resultSet.getInt(9)==1){
					prop.setHideDownloadContent(true);
				}else{
					prop.setHideDownloadContent(false);
				}

                //Recuperar html_url "About Us" (WebView)
                if (resultSet.getString(10) != null) {
                    prop.setAboutUsHtmlUrl(resultSet.getString(10));
                }
                resultSet.moveToNext();
				
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return prop;				
	}
	
	/**
	 * Metodo que obtiene el valor indicado como el size total de las imagenes de la App
	 * @return
	 */
	public int getTotalSizeImgs(){
		// Returns 0 when there is no row or when getReadable() fails.
		int sizeImgs = 0;
		if (this.getReadable()){
			query="SELECT  img_size FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				sizeImgs= resultSet.getInt(0);
					
				resultSet.moveToNext();
			}		
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return sizeImgs;		
	}	
	
	/**
	 * Metodo que obtiene el valor indicado como el size total del mapa offline de la App
	 * @return
	 */
	public int getTotalSizeOfflineMap(){
		int offMap = 0;
		if (this.getReadable()){
			query="SELECT  offline_map_size FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				offMap= resultSet.getInt(0);
					
				resultSet.moveToNext();
			}		
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return offMap;		
	}		
			
	/**
	 * Metodo que obtiene la External Url de una imagen dado el nombre del elemento (SIN DISTINGUIR SI ES ICONO/LOGO).
	 * @param localName
	 * @return
	 */
	public String getImageExternalUrlFromLocalName(String localName){
		//Definimos el extURL a regresar (sino existe entrada en BBDD regresará null)
		String extURL = null;
		//Query para obtenr la External URL
	    if (this.getReadable()){

			query = "SELECT " +
			" " +
			"external_url " +
			"FROM " +
			"image " +
			"WHERE " +
			"url= ?";

	    	// Matching is by the local file name in image.url. Icons and logos are not told apart,
	    	// and with several matches the last decoded URL is returned.
	    	resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(localName)});
		
	    	resultSet.moveToFirst();
		
	    	//La URL externa se guarda codificada en Base64
	    	while (!resultSet.isAfterLast()) {
	    		extURL=b64.decodeString(resultSet.getString(0));		
	    		resultSet.moveToNext();
	    	}
	    	query = null;
	    	resultSet.close();
	    	sqliteDb.close();
	    }
		return extURL;		
	}	
	
	/**
	 * Metodo que obtiene la External Url de un Panorama dado el nombre del elemento.
	 * @param localName
	 * @return
	 */
	public String getPanoramaExternalUrlFromLocalName(String localName){
		//Definimos el extURL a regresar (sino existe entrada en BBDD regresará null)
		String extURL = null;
		//Query para obtenr la External URL
	    if (this.getReadable()){

			query = "SELECT " +
			" " +
			"external_url " +
			"FROM " +
			"panorama " +
			"WHERE " +
			"url= ?";

	    	// Same lookup as for images but against the panorama table; the value is decoded the
	    	// same way.
	    	resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(localName)});
		
	    	resultSet.moveToFirst();
		
	    	//La URL externa se guarda codificada en Base64
	    	while (!resultSet.isAfterLast()) {
	    		extURL=b64.decodeString(resultSet.getString(0));		
	    		resultSet.moveToNext();
	    	}
	    	query = null;
	    	resultSet.close();
	    	sqliteDb.close();
	    }
		return extURL;		
	}			
}
