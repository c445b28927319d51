/*
 * Collects ImageItem entries together with two icon strings, and builds an array of the items'
 * image paths in list order. cleanList cleans each item, drops the Vector and resets both icon
 * strings to null.
 */
package com.galtetia.model;

import java.util.Vector;

public class ImageList {

	private Vector <ImageItem> imagelist;
	private String icono;
	private String externalUrlIcono;
	
	public ImageList()
	{
		imagelist = new Vector<ImageItem>();
		icono = null;
	}
	
	/**
	 * Leaves icono and externalUrlIcono null. The Vector is shared with the caller, not copied.
	 */
	public ImageList( Vector <ImageItem> imagelist )
	{
		this.imagelist = imagelist;
	}

	public ImageList( Vector <ImageItem> imagelist, String icono )
	{
		this.imagelist = imagelist;
		this.icono = icono;
	}
	
	public Vector <ImageItem> getImagelist() {
		return imagelist;
	}

	public void setImagelist(Vector <ImageItem> imagelist) {
		this.imagelist = imagelist;
	}

	public String getIcono() {
		return icono;
	}

	public void setIcono(String icono) {
		this.icono = icono;
	}
	
	public void addImageItem( ImageItem item )
	{
		this.imagelist.addElement(item);
	}
	
	public void addImageItem( String path )
	{
		this.imagelist.addElement( new ImageItem( path ) );
	}
	
	public String[] getImageItemPaths()
	{
		String[] paths = new String[this.imagelist.size()];
		
		  for( int i  = 0; i< this.imagelist.size(); i++ ){
				
			  paths[i] = this.imagelist.elementAt(i).getImagePath();
			}
		
		return paths;
	}

	public int getCount()
	{
		return this.imagelist.size();
	}
	
	/**
	 * After this call the list is unusable: getCount, the add methods and getImageItemPaths throw
	 * NullPointerException until setImagelist supplies a new Vector.
	 */
	public void cleanList()
	{
		for( int i  = 0; i< this.imagelist.size(); i++ ){
			this.imagelist.elementAt(i).cleanItem();
		}
		
		this.imagelist.clear();
		this.imagelist=null;
		this.icono=null;
		this.externalUrlIcono=null;
	}

	public String getExternalUrlIcono() {
		return externalUrlIcono;
	}

	public void setExternalUrlIcono(String externalUrlIcono) {
		this.externalUrlIcono = externalUrlIcono;
	}
}
