/*
 * Builds a catalogue of tones by pull-parsing the Data.xml asset, and downloads each tone's audio
 * into the app cache when asked. LoadFeed replaces the shared static ITEMS list and ITEM_MAP with
 * new objects, so code still holding the old references keeps the old data. Each Row element
 * becomes a ToneItem whose ID, Name and FileName children set its fields. A ToneItem picks its
 * play-button drawable from whether its file exists in the cache dir. download fetches a missing
 * file into the temp dir, moves it into the cache, and announces the item id by local broadcast.
 */
package com.elbetec.ringtone.babylaugh3.data;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.elbetec.ringtone.babylaugh3.MyApplicaton;
import com.elbetec.ringtone.babylaugh3.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TonesData {
	/**
	 * One client instance is shared by every ToneItem download.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static List<ToneItem> ITEMS = new ArrayList<ToneItem>();
	public static Map<String, ToneItem> ITEM_MAP = new HashMap<String, ToneItem>();

	public static void LoadFeed(){
		ITEMS = new ArrayList<ToneItem>();
		ITEM_MAP = new HashMap<String, ToneItem>();
		XmlPullParserFactory pullParserFactory;
		InputStream is = null;
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser = pullParserFactory.newPullParser();

			is = MyApplicaton.getContext().getAssets().open("Data.xml");
			parser.setInput(new InputStreamReader(is));

			int eventType = parser.getEventType();

			// A placeholder item, so field end tags that appear before any Row start tag have an
			// object to write into.
			ToneItem feed = new ToneItem();
			// Holds the most recent TEXT event, which can be whitespace between tags; an element
			// with no text, such as <Name></Name>, therefore takes whatever text came before it.
			String text = "";
			while (eventType != XmlPullParser.END_DOCUMENT){
				// getName is null for TEXT events, but tagname is only used in the tag cases.
				String tagname = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagname.equalsIgnoreCase("Row")) {
						feed = new ToneItem();
					}
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (tagname.equalsIgnoreCase("Row")) {
						// With duplicate ids, ITEMS keeps both items while ITEM_MAP keeps only the
						// later one.
						addItem(feed);
					}else if (tagname.equalsIgnoreCase("ID")) {
						feed.setId(text);
					}else if (tagname.equalsIgnoreCase("Name")) {
						feed.setName(text);
					}else if(tagname.equalsIgnoreCase("FileName")){
						feed.setFileName(text);
					}
					break;
				default:
					break;
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// closing the asset stream releases the reader on it too
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void addItem(ToneItem item) {
		// Resetting here makes the button image match the cache at load time: play if the file is
		// cached, play_dim if not.
		item.resetStatus();
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	public static class ToneItem {
		/**
		 * Defaults kept by any field whose element is absent from a Row.
		 */
		private String id = "-1";
		private String name = "Invalid";
		private String fileName = "Invalid.mp3";
		
		/**
		 * These public fields hold per-row UI state for the list, apart from the tone's data.
		 */
		public int progressBarVisibility = View.GONE;
		public int buttonImageDrawable = R.drawable.play_dim;
		public int progress = 0;
		public int positionInList = 0;		

		public ToneItem() {
		}

		public ToneItem(String id, String name, String fileName) {
			this.id = id;
			this.name = name;
			this.fileName = fileName;
		}
		
		public void resetStatus(){
			this.progressBarVisibility = View.GONE;
			this.progress = 0;
			if(isFileDownloaded())
				this.buttonImageDrawable = R.drawable.play;
			else
				this.buttonImageDrawable = R.drawable.play_dim;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		
		/**
		 * Looks for cacheDir/fileName; the check uses the same path that download moves finished
		 * files into.
		 */
		public Boolean isFileDownloaded(){
			File fileDir = MyApplicaton.getContext().getCacheDir();
			File targetFile = new File(fileDir + "/" + fileName);
			if(!targetFile.exists()){
				return false;
			}
			return true;
		}
		
		/**
		 * Returns null rather than a path when the tone has not been downloaded.
		 */
		public File getFilePath(){
			File fileDir = MyApplicaton.getContext().getCacheDir();
			File targetFile = new File(fileDir + "/" + fileName);
			if(!targetFile.exists()){
				return null;
			}
			return targetFile;
		}

		public void download() {
			try{
				MyApplicaton context = ((MyApplicaton)MyApplicaton.getContext());
				String targetUrl = context.getString(R.string.base_address) + fileName;
				File tempDir = context.getTempDir();
				File cacheDir = context.getCacheDir();

				File tempFile = new File(tempDir + "/" + fileName);
				File targetFile = new File(cacheDir + "/" + fileName);
				
				// Already-cached files are not fetched again, and no broadcast is sent for them.
				if(!targetFile.exists()){

					// Download to the temp dir first, then move into the cache dir on success
					client.get(targetUrl, new FileAsyncHttpResponseHandler(tempFile) {

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
							Log.w("jdoe", "Failed to download file:" + file.getName());
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, File response) {
							MyApplicaton context = ((MyApplicaton)MyApplicaton.getContext());
							// The temp file was created as tempDir/fileName, so this name equals
							// the item's fileName.
							String fileName = response.getName();
							File cacheDir = context.getCacheDir();
							File targetFile = new File(cacheDir + "/" + fileName);
							try{
								// If another download already put the file in the cache, this one
								// neither moves its file nor sends a broadcast.
								if(!targetFile.exists()){
									response.renameTo(targetFile);
									ToneItem.this.buttonImageDrawable = R.drawable.play;

									// Listeners receive the item id under DOWNLOADED_ITEM_ID_KEY
									// and can find the item in ITEM_MAP.
									Intent intent = new Intent(MyApplicaton.DOWNLOAD_COMPLETE_NOTIFICATION);
									intent.putExtra(MyApplicaton.DOWNLOADED_ITEM_ID_KEY, ToneItem.this.getId());
									LocalBroadcastManager.getInstance(context).sendBroadcast(intent); 
								}
							}catch(Exception error){
								Log.e("jdoe", "Failed while renaming " + fileName, error);
							}
						}
					});
				}
			}catch(Exception error){
				// Failures while setting up the request are logged here; failures of the request
				// itself arrive in onFailure.
				Log.w("jdoe", "Failed while downloading " + fileName, error);
			}
		}
	}
}
