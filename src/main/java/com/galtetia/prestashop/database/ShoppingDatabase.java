package com.galtetia.prestashop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtetia.prestashop.model.ItemPedidos;

import java.util.ArrayList;

/**
 * The past cart orders (cart_order) and their lines (cart_order_line), kept in the installed guide
 * database (aguide.mp3). Each call opens its own connection and closes it before returning.
 */
public class ShoppingDatabase {

	private static final String DATABASE_NAME = "aguide.mp3";

	private static ShoppingDatabase instance;
	private Context context;

	private ShoppingDatabase(Context context) {
		this.context = context.getApplicationContext();
	}

	public static final synchronized ShoppingDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ShoppingDatabase(context);
		}
		return instance;
	}

	/**
	 * @return the past orders, newest first, each with its lines
	 */
	public synchronized ArrayList<ItemPedidos> selectHistoricalCarryData() {
		ArrayList<ItemPedidos> pedidos = new ArrayList<ItemPedidos>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = db.rawQuery("SELECT _id, date FROM cart_order ORDER BY date DESC, _id DESC", null);
			while (c.moveToNext()) {
				ItemPedidos pedido = new ItemPedidos(c.getInt(0), c.getString(1));
				Cursor l = db.rawQuery("SELECT _id, name, price, quantity, currency FROM cart_order_line "
						+ "WHERE fk_order=? ORDER BY _id", new String[] { String.valueOf(c.getInt(0)) });
				while (l.moveToNext()) {
					pedido.addItemPedido(l.getInt(0), l.getString(1), l.getFloat(2), l.getInt(3), l.getString(4));
				}
				l.close();
				pedidos.add(pedido);
			}
			c.close();
		} finally {
			db.close();
		}
		return pedidos;
	}

	public void cleanShoppingDatabase() {
		instance = null;
		context = null;
	}
}
