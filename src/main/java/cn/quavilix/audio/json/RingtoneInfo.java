/*
 * Ringtone record written as a five-key JSON object (id, tt, num, url, sd_pt) whose values are
 * always quoted strings. Unset fields default to "-1", and toString delegates to the JSON form.
 */
package cn.quavilix.audio.json;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public final class RingtoneInfo implements JSONAware {
	public String id = "-1";
	public String title = "-1";
	public String num = "-1";
	public String url = "-1";
	/**
	 * Emitted under the key "sd_pt".
	 */
	public String sdPt = "-1";// sd path

	@Override
	public final String toJSONString() {
		final StringBuffer sb = new StringBuffer("");
		sb.append("{");
		sb.append("\"id\"");
		sb.append(":");
		// Each value goes through JSONObject.escape so quotes and control characters cannot break
		// the hand-built object.
		sb.append("\"" + JSONObject.escape(this.id) + "\"");
		sb.append(",");
		sb.append("\"tt\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.title) + "\"");
		sb.append(",");
		sb.append("\"num\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.num) + "\"");
		sb.append(",");
		sb.append("\"url\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.url) + "\"");
		sb.append(",");
		sb.append("\"sd_pt\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(this.sdPt) + "\"");
		sb.append("");
		sb.append("}");
		return sb.toString().trim();
	}

	@Override
	public final String toString() {
		return this.toJSONString();
	}
}
