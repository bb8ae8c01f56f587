/*
 * Stores snow resorts and bathing lakes in an SQLite file on external storage, along with
 * favourites and last-update times per kind. The file is seeded by copying a bundled asset when
 * opening or probing it fails. `initDatabase` must run first, because every query method uses the
 * `db` field it sets. Callers pass the kind as "snow" or "lake", and each method maps it to a
 * table name or to the labels "Schnee"/"See". XML feed elements replace rows in `updateLake` and
 * `updateSnow` by deleting and then inserting under the same id.
 */
package com.velreza.seeschnee;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DbAdapter extends SQLiteOpenHelper{

	/**
	 * Stays null until `initDatabase` runs, so calling any query method before that throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase db;
	private Context myContext;
	
	/**
	 * The full absolute path is passed to the helper as the database name, so `SQLiteOpenHelper`
	 * opens this file instead of a file in the app's private database directory.
	 */
	public static String DATABASE_PATH_EXT = Environment.getExternalStorageDirectory()+"/SeeSchnee/";
	public static String DATABASE_NAME = "data.db";	 
	public static int DATABASE_VERSION = 1;
	
	public DbAdapter(Context context) {
		super(context, DATABASE_PATH_EXT+DATABASE_NAME, null, DATABASE_VERSION);
		this.myContext = context;
	}
	
	/**
	 * If the file is missing, the helper creates an empty database, and the empty `onCreate` adds
	 * no tables. The `settings` probe then throws, and that exception is what triggers the asset
	 * import.
	 */
	public void initDatabase(){
		try {
			this.db = getReadableDatabase();
			test();
		} catch (Exception e){
			// Closing releases the helper's open handle before the file at the same path is
			// overwritten.
			close();
			importDatabase();
		}
		// Reopens after the import. `importDatabase` only logs its failures, so this opens
		// whatever file now exists at the path.
		this.db = getReadableDatabase();
	}
	
	/**
	 * `initDatabase` ignores the count and relies only on whether the query throws.
	 */
	public int test(){
		Cursor cursor = this.db.rawQuery("SELECT * FROM settings", null);
		int c = cursor.getCount();
		cursor.close();
		return c;
	}
	
	/**
	 * Toggles the favourite and returns the new state: true after inserting, false after deleting.
	 * Any kind other than "snow" is stored as "See".
	 */
	public Boolean favorite(String type, int placeId){
		String tableType = "See";
		if(type.equals("snow")){
			tableType = "Schnee";
		}
		if(isFavorite(type, placeId)){
			this.db.execSQL("DELETE FROM favourites WHERE type = '"+tableType+"' AND favourite_id = "+placeId);
			return false;
		} else {
			this.db.execSQL("INSERT INTO favourites (favourite_id, type) VALUES ("+placeId+", '"+tableType+"')");
			return true;			
		}
	}
	
	/**
	 * True when at least one matching row exists.
	 */
	public Boolean isFavorite(String type, int placeId){
		String tableType = "See";
		if(type.equals("snow")){
			tableType = "Schnee";
		}
		Cursor cursor = this.db.rawQuery("SELECT * FROM favourites WHERE type = '"+tableType+"' AND favourite_id = "+placeId, null);
		Boolean ret = false;
		if(cursor.moveToFirst()){
			ret = true;
		}
		cursor.close();
		return ret;		
	}

	/**
	 * Returns 0 when no row exists for the kind, and reads the stored value back with `getInt`.
	 */
	public int getLastUpdate(String type){
		int ret = 0;
		String tableType = "See";
		if(type.equals("snow")){
			tableType = "Schnee";
		}
		Cursor cursor = this.db.rawQuery("SELECT * FROM last_update WHERE type = '"+tableType+"'", null);
		if (cursor.moveToFirst()){
			ret = cursor.getInt(cursor.getColumnIndex("lastupdate"));
		} 
		cursor.close();
		return ret;
	}
	
	public void setLastUpdate(String type, int lastupdate){
		String tableType = "See";
		if(type.equals("snow")){
			tableType = "Schnee";
		}
		// Deleting before inserting keeps at most one row per kind.
		this.db.execSQL("DELETE FROM last_update WHERE type = '"+tableType+"'");
		this.db.execSQL("INSERT INTO last_update (lastupdate, type) VALUES ('"+lastupdate+"', '"+tableType+"')");
	}
	
	/**
	 * Any kind other than "lake" reads `resorts` and returns null when no row has the id. For
	 * lakes, two computed columns are added. The first is whole days since `BerichtDatum`: for
	 * example, 302400 seconds elapsed divided by 86400 gives 3. The second is the date as
	 * dd.mm.yyyy.
	 */
	public Place getPlace(String type, int id){
		Place ret = null;
		String table = "resorts";
		String column = "";
		if(type.equals("lake")){
			table = "badeseen";
			column = ", ( ( strftime('%s','now') - strftime('%s',BerichtDatum) )/86400) as TageSeitAktualisierung, strftime('%d.%m.%Y',BerichtDatum) as BerichtDatumFormatted";
		}
		Cursor cursor = this.db.rawQuery("SELECT *"+column+" FROM "+table+" WHERE id = "+id, null);
		if(cursor.moveToFirst()){
			ret = new Place();
			ret.setId(cursor.getInt(cursor.getColumnIndex("id")));
			ret.setName(cursor.getString(cursor.getColumnIndex("Name")));
			ret.setLocation(new LatLng(cursor.getDouble(cursor.getColumnIndex("GeoBreite")), cursor.getDouble(cursor.getColumnIndex("GeoLaenge"))));
			Map<String, String> data = new HashMap<String, String>();
			String columnNames[] = cursor.getColumnNames();
			// Copies every column, including the computed lake columns, into the data map as a
			// string keyed by column name.
			for(String n : columnNames){
				data.put(n, cursor.getString(cursor.getColumnIndex(n)));
			}
			ret.setData(data);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Here any kind other than "lake" selects resorts and "Schnee". The join drops any favourite
	 * whose id has no row in the place table.
	 */
	public ArrayList<Place> getFavorites(String type){
		ArrayList<Place> ret = new ArrayList<Place>();
		String onType ="Schnee";
		String table = "resorts";
		if(type.equals("lake")){
			onType = "See";
			table = "badeseen";
		}
		Cursor cursor = this.db.rawQuery("SELECT o.* FROM favourites f, "+table+" o WHERE f.favourite_id = o.id AND f.type = '"+onType+"'", null);
		while(cursor.moveToNext()){
			Place p = new Place();
			p.setId(cursor.getInt(cursor.getColumnIndex("id")));
			p.setName(cursor.getString(cursor.getColumnIndex("Name")));
			p.setLocation(new LatLng(cursor.getDouble(cursor.getColumnIndex("GeoBreite")), cursor.getDouble(cursor.getColumnIndex("GeoLaenge"))));
			ret.add(p);
		}
		cursor.close();
		return ret;
		
	}
	
	public ArrayList<Place> getRegions(String type){
		ArrayList<Place> ret = new ArrayList<Place>();
		String table = "resorts";
		if(type.equals("lake")){
			table = "badeseen";
		}
		// Grouping by state yields one row per Austrian state. These entries carry only a name and
		// the type "region", with no id or location.
		Cursor cursor = this.db.rawQuery("SELECT * FROM "+table+" WHERE Name_Staat LIKE 'Österreich' GROUP BY Name_Bundesland ORDER BY Name_Staat DESC, Name_Bundesland ASC", null);
		while(cursor.moveToNext()){
			Place p = new Place();
			p.setName(cursor.getString(cursor.getColumnIndex("Name_Bundesland")));
			p.setType("region");
			ret.add(p);
		}		
		cursor.close();
		return ret;
	}
	
	public ArrayList<Place> getPlaces(String type, Boolean showSectionHeader){
		return getPlaces(type, showSectionHeader, null);
	}
	
	public ArrayList<Place> getPlaces(String type){
		return getPlaces(type, false, null);
	}
	
	/**
	 * A non-null region filters by state through a bound parameter. Otherwise, all Austrian rows
	 * are returned.
	 */
	public ArrayList<Place> getPlaces(String type, Boolean showSectionHeader, String region){
		ArrayList<Place> ret = new ArrayList<Place>();
		String table = "resorts";		
		if(type.equals("lake")){
			table = "badeseen";
		}
		String lastSectionLetter = "";
		// sort key that moves umlauts behind their base letters
		String orderByField = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(Name,'\"',''),'ö','ozz'),'Ä','Azz'),'Ö','Ozz'),'ä','azz'),'ü','uzz'),'Ü','Uzz')";
		Cursor cursor;
		if (region != null){
			cursor = this.db.rawQuery("SELECT * FROM "+table+" WHERE Name_Bundesland = ? ORDER BY "+orderByField, new String[]{region});
		} else {
			cursor = this.db.rawQuery("SELECT * FROM "+table+" WHERE Name_Staat LIKE 'Österreich' ORDER BY "+orderByField, null);
		}
		while(cursor.moveToNext()){
			// Relies on the ordering above. A "section" entry named "SECTION_" plus the uppercased
			// first letter is inserted before the first place with each new initial. For example,
			// "Ötscher" yields "Ö", and the sort key places it after the "O" names, so it starts
			// its own section. An empty name makes `substring` throw.
			if(showSectionHeader){
				String sectionLetter = cursor.getString(cursor.getColumnIndex("Name")).substring(0, 1).toUpperCase();
				if(!sectionLetter.equals(lastSectionLetter)){
					Place section = new Place();
					section.setName("SECTION_"+sectionLetter);
					section.setType("section");
					ret.add(section);
				}
				lastSectionLetter = sectionLetter;
			}
			Place p = new Place();
			p.setId(cursor.getInt(cursor.getColumnIndex("id")));
			p.setName(cursor.getString(cursor.getColumnIndex("Name")));
			p.setLocation(new LatLng(cursor.getDouble(cursor.getColumnIndex("GeoBreite")), cursor.getDouble(cursor.getColumnIndex("GeoLaenge"))));
			ret.add(p);
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Skipped when the id attribute is empty; DOM returns "" for a missing attribute. Every child
	 * of a "Gruppe" is cast to `Element`, so those children must all be elements. For example,
	 * group "Ausstattung" with children Liegewiese=1 and Kiosk=0 adds "\n\nAusstattung\n-
	 * Liegewiese\n" to `props`.
	 */
	public void updateLake(Element el){ 
		String id = el.getAttribute("id");
		if(id != null && !id.equals("")){
			this.db.execSQL("DELETE FROM badeseen WHERE id = ?", new Object[]{id});
			String props = "";
			NodeList nl = ((Element) el.getElementsByTagName("Attribute").item(0)).getElementsByTagName("Gruppe");
			for(int i = 0; i < nl.getLength(); i++){
				NodeList nl2 = ((Element) nl.item(i)).getChildNodes();
				String t = "";
				for(int j = 0; j < nl2.getLength(); j++){
					Element el2 = (Element) nl2.item(j);
					if(el2.getTextContent().equals("1")){
						t += "- "+el2.getAttribute("name")+"\n";
					}
				}
				if(!t.equals("")){
					props += "\n\n"+((Element) nl.item(i)).getAttribute("name")+"\n"+t;
				}
				
			}
			// Values are positional, so their order must match the column order of `badeseen`.
			// Text values are escaped by `getElement`, while the id and `props` are bound
			// parameters. The last column receives the literal text NOW().
			this.db.execSQL("INSERT INTO badeseen VALUES (?, '"
					+ getElement(el, "Name_BadeseenTypen")+"','"
					+ getElement(el, "Name_Bundesland")+"','"
					+ getElement(el, "Name_Staat")+"','"
					+ getElement(el, "Badesee")+"','"
					+ getElement(el, "Homepage")+"','"
					+ getElement(el, "Seehohe")+"','"
					+ getElement(el, "Flaeche")+"','"
					+ getElement(el, "TiefeBis")+"','" 
					+ getElement(el, "SaisonStart")+"','"
					+ getElement(el, "SaisonEnde")+"','"
					+ getElement(el, "BetriebVon")+"','"
					+ getElement(el, "BetriebBis")+"','"
					+ getElement(el, "AnmerkungOeffnungszeiten")+"','"
					+ getElement(el, "Beschreibung")+"','"
					+ getElement(el, "Preise")+"','"
					+ getElement(el, "_timestamp")+"','"
					+ getElement(el, "Temperatur")+"','"
					+ getElement(el, "Wasserqualitaet")+"','"
					+ getElement(el, "BerichtAnmerkungen")+"','"
					+ getElement(el, "BerichtDatum")+"','"
					+ getElement(el, "Firma")+"','"
					+ getElement(el, "Adresse")+"','"
					+ getElement(el, "PLZ")+"','"
					+ getElement(el, "Ort")+"','"
					+ getElement(el, "Telefon1")+"','"
					+ getElement(el, "LinkDetails")+"','"
					+ getElement(el, "GeoBreite")+"','"
					+ getElement(el, "GeoLaenge")+"','"
					+ getElement(el, "Foto")+"',?,'NOW()')", new Object[]{id, props});
		}
	}

	/**
	 * Unlike `updateLake`, this does not check for an empty id, and the positional values must
	 * match the column order of `resorts`.
	 */
	public void updateSnow(Element el){
		String id = el.getAttribute("id");
		this.db.execSQL("DELETE FROM resorts WHERE id = ?", new Object[]{id});
		this.db.execSQL("INSERT INTO resorts VALUES (?, '"
				+ getElement(el, "logo")+"','"
				+ getElement(el, "Name")+"','"
				+ getElement(el, "Bundesland")+"','"
				+ getElement(el, "Staat")+"','"
				+ getElement(el, "AHSchlepp")+"','"
				+ getElement(el, "AHSessel")+"','"
				+ getElement(el, "AHGondel")+"','"
				+ getElement(el, "AHKabinen")+"','" 
				+ getElement(el, "AHSchraeg")+"','"
				+ getElement(el, "kmPistenL")+"','"
				+ getElement(el, "kmPistenM")+"','"
				+ getElement(el, "kmPistenS")+"','"
				+ getElement(el, "kmPistenFreeride")+"','"
				+ getElement(el, "kmPistenGesamt")+"','"
				+ getElement(el, "Preis1TagErw")+"','"
				+ getElement(el, "Preis2TageErw")+"','"
				+ getElement(el, "Preis5TageErw")+"','"
				+ getElement(el, "Preis1TagKnd")+"','"
				+ getElement(el, "Preis2TageKnd")+"','"
				+ getElement(el, "Preis5TageKnd")+"','"
				+ getElement(el, "LetzterSchneefallTage")+"','"
				+ getElement(el, "DatumSchneebericht")+"','"
				+ getElement(el, "SchneehoeheBerg")+"','"
				+ getElement(el, "SchneehoeheTal")+"','"
				+ getElement(el, "Firma")+"','"
				+ getElement(el, "Adresse")+"','"
				+ getElement(el, "PLZ")+"','"
				+ getElement(el, "Ort")+"','"
				+ getElement(el, "Telefon1")+"','"
				+ getElement(el, "TelefonSchnee")+"','"
				+ getElement(el, "Email")+"','"
				+ getElement(el, "LinkDetails")+"','"
				+ getElement(el, "LinkPreise")+"','"
				+ getElement(el, "LinkUnterkuenfte")+"','"
				+ getElement(el, "LinkSkiverleih")+"','"
				+ getElement(el, "LinkWetter")+"','"
				+ getElement(el, "LinkSchneebericht")+"','"
				+ getElement(el, "GeoBreite")+"','"
				+ getElement(el, "GeoLaenge")+"','"
				+ getElement(el, "Beschreibung")+"','NOW()')", new Object[]{id});
	}
	
	/**
	 * Returns the text of the first descendant with the given tag, with single quotes doubled so
	 * it fits inside an SQL string literal: "D'Alpe" becomes "D''Alpe". A missing tag makes
	 * `item(0)` null, and the caught exception leaves "".
	 */
	private String getElement(Element el, String name){
		String ret = "";
		try {
			ret = el.getElementsByTagName(name).item(0).getTextContent().replace("'", "''");
		} catch (Exception ex){}
		return ret;
	}
	
	/**
	 * The schema comes from the copied asset, so creation does nothing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}

	/**
	 * With a fixed version of 1, no upgrade step is run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	/**
	 * Copies the asset in 1024-byte chunks, creating the directory first. Try-with-resources
	 * closes both streams, and any failure is only printed.
	 */
	private void importDatabase() {
		try {
			InputStream is = myContext.getAssets().open(DATABASE_NAME);
			
			File dir = new File(DATABASE_PATH_EXT);
			if(!dir.exists()){
			    dir.mkdirs();
			}

			try (is; OutputStream os = new FileOutputStream(DATABASE_PATH_EXT+DATABASE_NAME)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				os.flush(); 
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
