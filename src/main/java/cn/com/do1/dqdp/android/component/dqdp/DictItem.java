/*
 * Dictionary entry pairing a key with its description; toString returns the description, so an
 * adapter shows it while code reads getKey.
 */
package cn.com.do1.dqdp.android.component.dqdp;

/**
 * 数据字典项, 显示其描述
 */
public class DictItem {

	private String key;
	private String desc;

	public DictItem(String key, String desc) {
		this.key = key;
		this.desc = desc;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The text the spinner shows.
	 */
	@Override
	public String toString() {
		return desc;
	}
}
