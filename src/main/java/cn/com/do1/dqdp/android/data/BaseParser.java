package cn.com.do1.dqdp.android.data;

import android.os.Parcel;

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
		id = in.readString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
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
