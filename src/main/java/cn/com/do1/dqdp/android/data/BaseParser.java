/*
 * Parser base that holds the bound id and writes it to, and reads it back from, a Parcel.
 * Subclasses chain these calls and use writeJson and readJson for their JSON fields.
 */
package cn.com.do1.dqdp.android.data;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析器的基类, 保存绑定的id
 */
public abstract class BaseParser {

	private String id;

	public BaseParser() {
	}

	/**
	 * Reads what writeToParcel writes.
	 */
	public BaseParser(Parcel in) {
		// Fields must be read in the order writeToParcel wrote them; a subclass that writes after
		// super must also read after super.
		id = in.readString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
	}

	/**
	 * Writes a JSON object as its text, since a JSONObject cannot be written as a parcel value.
	 */
	protected static void writeJson(Parcel out, JSONObject json) {
		out.writeString(json == null ? null : json.toString());
	}

	/**
	 * Reads what writeJson writes; a null stays null.
	 */
	protected static JSONObject readJson(Parcel in) {
		String json = in.readString();
		try {
			return json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			// A malformed string surfaces as an unchecked IllegalArgumentException, so callers
			// need not declare JSONException.
			throw new IllegalArgumentException(e);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
