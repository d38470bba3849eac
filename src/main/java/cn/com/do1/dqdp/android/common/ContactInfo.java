/*
 * Holds one mutable contact: name, id, department, position, short number, photo id, bitmap and
 * lists of phone numbers and emails. Every field is public and also has accessors. The setters for
 * name, phone list and email return this so calls can be chained. clone gives a copy whose lists
 * and entries are new objects, sharing only the bitmap.
 */
package cn.com.do1.dqdp.android.common;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ContactInfo {
	
	public String getName() {
		return name;
	}

	private long photoid ;


	public long getPhotoid() {
		return photoid;
	}

	public void setPhotoid(long photoid) {
		this.photoid = photoid;
	}

	public String getDeptName() {
		return deptName;
	}
	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	/**
	 * Department, position and short number start as empty strings, while name and id start as
	 * null.
	 */
	public  String deptName = ""; // 部门名称
	public String position = ""; // 职位名称
	public Bitmap logoBitmap;
	public String id;
	public String shortMobile = ""; // 短号码
	public int rowId;
	public void setRowId(int rowId) {
		this.rowId = rowId;
	}
	public int getRowId() {
		return rowId;
	}
	public Bitmap getLogoBitmap() {
		return logoBitmap;
	}
	public void setLogoBitmap(Bitmap logoBitmap) {
		this.logoBitmap = logoBitmap;
	}
	public ContactInfo(String name) {
		this.name = name;
	}
	
	public ContactInfo() {
		
	}
	
	public String getShortMobile() {
		return shortMobile;
	}
	public void setShortMobile(String shortMobile) {
		this.shortMobile = shortMobile;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Returns this, as setPhoneList and setEmail do, so a contact can be built in one chained
	 * expression.
	 */
	public ContactInfo setName(String name) {
		this.name = name;
		return this;
	}
	public List<PhoneInfo> getPhoneList() {
		return phoneList;
	}
	public ContactInfo setPhoneList(List<PhoneInfo> phoneList) {
		this.phoneList = phoneList;
		return this;
	}
	public List<EmailInfo> getEmail() {
		return email;
	}
	public ContactInfo setEmail(List<EmailInfo> email) {
		this.email = email;
		return this;
	}
	public static class PhoneInfo {
		public int type;
		public String number;
	}
	public static class EmailInfo {
		public int type;
		public String email;
	}
	
	public String name;
	/**
	 * Both lists start empty, but the setters store whatever list they are given.
	 */
	public List<PhoneInfo> phoneList = new ArrayList<>();
	public List<EmailInfo> email = new ArrayList<>();
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The lists print through their own toString; the nested info classes declare none, so
		// each entry shows in Object's default form.
		sb.append("{name: ").append(name).append(", number: ").append(phoneList)
		.append(", email: ").append(email).append("}");
		return sb.toString();
	}
	
	@Override
	public ContactInfo clone() {
		ContactInfo temp = new ContactInfo();
		temp.setId(this.getId());
		temp.setRowId(this.getRowId());
		temp.setPosition(this.getPosition());
		temp.setDeptName(this.getDeptName());
		temp.setShortMobile(this.getShortMobile());
		// Numbers and emails are copied too, so that mergeContact on the clone leaves this one unchanged.
		if (this.getEmail() != null) {
			temp.setEmail(new ArrayList<EmailInfo>());
			for (EmailInfo email : this.getEmail()) {
				EmailInfo copy = new EmailInfo();
				copy.type = email.type;
				copy.email = email.email;
				temp.getEmail().add(copy);
			}
		}
		// The bitmap is shared, not copied, so both contacts refer to the same image object.
		temp.setLogoBitmap(this.getLogoBitmap());
		temp.setName(this.getName());
		List<PhoneInfo> phoneInfos = new ArrayList<>();
		for (PhoneInfo phone : this.getPhoneList()) {
			PhoneInfo copy = new PhoneInfo();
			copy.type = phone.type;
			copy.number = phone.number;
			phoneInfos.add(copy);
		}
		temp.setPhoneList(phoneInfos);
		temp.setPhotoid(this.getPhotoid());
		return temp;
	}
	
}
