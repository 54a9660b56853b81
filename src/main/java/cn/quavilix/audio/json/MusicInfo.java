/*
 * Music track record serialized by hand into a compact JSON object with short keys. Every field
 * defaults to "-1", so an unset field still yields a string value rather than a missing key.
 * toString returns the same JSON, so the object can be logged or concatenated directly.
 */
package cn.quavilix.audio.json;

import android.util.Log;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public final class MusicInfo implements JSONAware {
	public String id = "-1";
	public String title = "-1";
	public String album = "-1";
	public String albumId = "-1";
	public String artist = "-1";
	public String artistId = "-1";
	public String duration = "-1";
	public String size = "-1";
	public String mimeType = "-1";
	public String icon = "-1";// icon path
	public String url = "-1";

	@Override
	public final String toJSONString() {
		final StringBuffer sb = new StringBuffer("");
		// Key order is fixed (id, tt, ab, abid, at, atid, sz, dur, mt, ic, url), and every value
		// is emitted as a quoted string, even numeric ones.
		sb.append("{");
		sb.append("\"id\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.id) + "\"");
		sb.append(",");
		sb.append("\"tt\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.title) + "\"");
		sb.append(",");
		sb.append("\"ab\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.album) + "\"");
		sb.append(",");
		sb.append("\"abid\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.albumId) + "\"");
		sb.append(",");
		sb.append("\"at\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.artist) + "\"");
		sb.append(",");
		sb.append("\"atid\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.artistId) + "\"");
		sb.append(",");
		sb.append("\"sz\"");
		sb.append(":");
		// Note that sz is written before dur, unlike the field declaration order.
		sb.append("\"" + JSONObject.escape(this.size) + "\"");
		sb.append(",");
		sb.append("\"dur\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.duration) + "\"");
		sb.append(",");
		sb.append("\"mt\"");
		sb.append(":");
		// Only the subtype is emitted; the default "-1" has no slash, so mt comes out as "null"
		// rather than "-1".
		sb.append("\"" + JSONObject.escape(mimeSubtype(this.mimeType)) + "\"");
		sb.append(",");
		sb.append("\"ic\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.icon) + "\"");
		sb.append(",");
		sb.append("\"url\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.url) + "\"");
		sb.append("");
		sb.append("}");
		return sb.toString().trim();
	}

	// "audio/mpeg" -> "mpeg"; "null" if there is no subtype
	private static String mimeSubtype(String mimeType) {
		String tmp = null;
		try {
			// Example: "-1".split("/") gives one element, so index 1 throws and is caught;
			// "audio/x/y" gives "x"; a null mimeType throws NullPointerException, which is caught
			// as well.
			tmp = mimeType.split("/")[1];
		} catch (Exception e) {
			Log.e("images", "e=" + e);
			tmp = "null";
		}
		return tmp;
	}

	@Override
	public final String toString() {
		return this.toJSONString();
	}
}
