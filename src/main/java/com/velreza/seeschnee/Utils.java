/*
 * Provides static helpers shared by the activities. One is an in-memory text cache keyed by URL,
 * whose entries expire after `CACHE_LIFETIME` seconds. Another is a PNG image cache in a
 * `SeeSchnee` folder on external storage, keyed by name. `getUrlData` checks the memory cache,
 * otherwise performs an HTTP GET with timeouts and caches a successful body. `getImageFromUrl`
 * checks the disk cache, otherwise downloads the image twice (once to measure it, once to decode
 * it downsampled) and saves the result. `context` must be assigned before `clearCache` is called.
 */
package com.velreza.seeschnee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils implements Constants{
	
	/**
	 * Needed by `clearCache`, which creates a WebView from it.
	 */
	public static Context context;
	
	/**
	 * Expired entries are not removed. They are replaced by the next successful fetch of the same
	 * URL or dropped by `clearCache`.
	 */
	private static Map<String, Cache> cacheMap = new HashMap<String, Cache>();
	
	/*
	 * Cache lookup for url data: the stored answer while it is younger than CACHE_LIFETIME
	 * seconds, else null
	 */
	public static Object checkCache(String url) {
		Cache cache = cacheMap.get(url);
		// Age in milliseconds is compared with the lifetime in seconds times 1000L. The long
		// factor keeps the product from overflowing `int`; for example, 300 s becomes 300000 ms.
		if(cache != null && System.currentTimeMillis() - cache.date.getTimeInMillis() < CACHE_LIFETIME * 1000L) {
			return cache.data;
		}
		return null;
	}
	
	public static void clearCache() {
		// The WebView exists only to clear the shared WebView cache, and `true` includes disk
		// files.
		WebView wv = new WebView(context);
		wv.clearCache(true);
		wv.invalidate();
		cacheMap.clear();
	}
	
	public static boolean isNumeric(String num) {
		try {
			// A leading sign is accepted, so "-5" is true. "" and "2147483648" (beyond the int
			// range) give false.
			Integer.parseInt(num);
			return true;
		}
		catch(NumberFormatException e) {
			return false;
		}
	}
	
	public static void saveImageCache(String name, Bitmap bm) {
		String root = Environment.getExternalStorageDirectory().toString();
		
		File myDir = new File(root+"/SeeSchnee");
		myDir.mkdirs();
		
		String fname = name+".png";
		
		File file = new File(myDir, fname);
		// Names whose canonical path resolves outside the folder, such as "../x", are not written.
		if(!isInsideDir(myDir, file)) {
			return;
		}
		if(file.exists()) {
			file.delete();
		}
		
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 90 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			
			out.flush();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Bitmap checkImageCache(String name) {
		String root = Environment.getExternalStorageDirectory().toString();
		
		File myDir = new File(root+"/SeeSchnee");
		myDir.mkdirs();
		
		String fname = name+".png";
		
		File file = new File(myDir, fname);
		if(!isInsideDir(myDir, file)) {
			return null;
		}
		// A missing or undecodable file both return null, which `getImageFromUrl` treats as a
		// cache miss.
		if(file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(bitmap != null) {
				return bitmap;
			}
		}
		return null;
	}
	
	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling folder such as `SeeSchneeX` from passing the
			// prefix test.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e) {
			return false;
		}
	}
	
	public static String getHash(String s){
	    String hashNr = "";
	    try {
	    	MessageDigest m = MessageDigest.getInstance("MD5");
	        m.update(s.getBytes(),0,s.length());
	        // Signum 1 keeps the number positive. `toString(16)` drops leading zeros, so the hash
	        // can be shorter than 32 characters, and it is "" if hashing throws.
	        BigInteger nr = new BigInteger(1, m.digest());
	        hashNr = nr.toString(16);
	    }
	    catch (Exception e) {
			e.printStackTrace();
		}

	    return hashNr;
	}
	
	public static Bitmap getImageFromUrl(String url, String name) {
		Bitmap bitmap = checkImageCache(name);
		
		if(bitmap == null) {
			HttpURLConnection connection = null, connection2 = null;
			try {
				URL imageUrl = new URL(url);
				
				connection = (HttpURLConnection)imageUrl.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				
				// With `inJustDecodeBounds` set, only the width and height are read and no bitmap
				// is built.
				BitmapFactory.decodeStream(input, null, o);
				
				int scale = 1;
				
				int size = 500;
				
				// Equals 2 to the power of round(log2(max/500)). For a longest side of 1600, 3.2
				// gives a log2 of about 1.68, which rounds to 2, so `scale` is 4 and the image
				// decodes at 400 px.
				if (o.outHeight > size || o.outWidth > size) {
					scale = (int)Math.pow(2, (int) Math.round(Math.log(size / 
							(double) Math.max(o.outHeight, o.outWidth)) / 
							Math.log(0.5)));
				}
				
				input.close();
				connection.disconnect();
				
				// A second connection is needed because the first stream was consumed by the
				// bounds pass.
				connection2 = (HttpURLConnection)imageUrl.openConnection();
				connection2.setDoInput(true);
				connection2.connect();
				input = connection2.getInputStream();
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				bitmap = BitmapFactory.decodeStream(input, null, o2);
				
				input.close();
				connection2.disconnect();
				
				if(bitmap != null) {
					saveImageCache(name, bitmap);
				}
			}
			catch(Exception e) {
			}
			finally {
				if(connection != null) connection.disconnect();
				if(connection2 != null) connection2.disconnect();
			}
		}
		return bitmap;
	}
	
	public static String getUrlData(String url) {
		String getData = (String) checkCache(url);
		
		if(getData == null) {
			DefaultHttpClient client = null;
			try {
				URI uri = new URI(url);
				HttpGet method = new HttpGet(uri);
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				client = new DefaultHttpClient(httpParameters);
				
				HttpResponse res = client.execute(method);
				int status_code = res.getStatusLine().getStatusCode();
				
				// A non-200 status is routed to the catch block, so the method returns null and
				// caches nothing.
				if (status_code != 200) {
					throw new Exception();
				}
				
				InputStream data = res.getEntity().getContent();
				getData = generateString(data);
				
				if(getData != null) {
					cacheMap.put(url, new Cache(getData));
				}
			}
			catch(Exception e) {
				getData = null;
				e.printStackTrace();
			}
			finally {
				if(client != null) client.getConnectionManager().shutdown();
			}
		}
		return getData;
	}
	
	public static String generateString(InputStream stream) {
		InputStreamReader reader = new InputStreamReader(stream);
		BufferedReader buffer = new BufferedReader(reader);
		StringBuilder sb = new StringBuilder();
		try {
			String cur;
			while ((cur = buffer.readLine()) != null) {
				// Each line gets "\n", so the result ends with a newline and CRLF line endings
				// become LF.
				sb.append(cur + "\n");
			}
			stream.close();
		} catch (Exception e) {
			// Returns null on a read error, and in that case the stream is not closed here.
			return null;
		}
		return sb.toString();
	}
	
	public static boolean copyStream(InputStream is, OutputStream os) {
		try {
			byte[] bytes = new byte[1024];
			
			int count;
			while(true) {
				// Copies in 1024-byte chunks until `read` returns -1. Neither stream is closed,
				// and false may follow a partial write.
				count=is.read(bytes, 0, 1024);
				if(count==-1) break;
				os.write(bytes, 0, count);
			}
		}
		catch(Exception e) {
			return false;
		}
		return true;
	}
}
