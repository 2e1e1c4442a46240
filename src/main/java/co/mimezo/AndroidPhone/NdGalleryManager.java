/*
 * Pages through the image rows of a content URI, reading each row's id, file path and display name
 * into a JSON object for the phone gallery page. The query has no selection or sort order, so rows
 * come in whatever order the provider returns them.
 */
package co.mimezo.AndroidPhone;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the phone's images from MediaStore for the phone gallery page.
 */
public class NdGalleryManager extends NdBaseClass {

	/**
	 * Skips Start rows of LocationUri and returns at most NumberOfItems of the rest as
	 * {"count":k,"images":[{"id":..,"path":..,"name":..}]}.
	 */
	public static JSONObject fetchImages(Uri LocationUri, int Start, int NumberOfItems) {
		NdPageManager.debug("NdGalleryManager/fetchImages", "LocationUri:" + LocationUri + ",Start:" + Start + ",NumberOfItems:" + NumberOfItems);
		JSONObject obj = new JSONObject();
		JSONArray images = new JSONArray();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
		// A null cursor skips the loop, so the result is count 0 with an empty images array.
		Cursor cursor = NdAndroidPhone.getContext().getContentResolver().query(LocationUri, projection, null, null, null);
		try {
			if (cursor != null) {
				// Placing the cursor on row Start-1 makes the loop's first moveToNext land on row
				// Start, so Start is the number of rows skipped. For example, Start 1 with
				// NumberOfItems 2 returns the rows at indexes 1 and 2.
				cursor.moveToPosition(Start - 1);
				// The loop stops at NumberOfItems or at the last row, whichever comes first; a
				// NumberOfItems of 0 or less gives an empty list.
				while (images.length() < NumberOfItems && cursor.moveToNext()) {
					JSONObject image = new JSONObject();
					image.put("id", cursor.getString(0));
					image.put("path", cursor.getString(1));
					image.put("name", cursor.getString(2));
					images.put(image);
				}
			}
			obj.put("count", images.length());
			obj.put("images", images);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor even when a put throws.
			if (cursor != null)
				cursor.close();
		}
		return obj;
	}
}
