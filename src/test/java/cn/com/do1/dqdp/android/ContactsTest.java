/*
 * Robolectric tests of ContactUtil against a contacts content provider registered under
 * ContactsContract.AUTHORITY. Tests build contacts with contact(), store them through ContactUtil,
 * and read them back by mobile number through read(), which looks up the raw contact id and then
 * loads that contact. describe() flattens the compared fields into one string. Batch calls report
 * through handler, which copies each message into messages because the looper recycles the
 * original after dispatch.
 */
package cn.com.do1.dqdp.android;

import static cn.com.do1.dqdp.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import cn.com.do1.dqdp.android.common.ContactInfo;
import cn.com.do1.dqdp.android.common.ContactUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.contacts.ContactsProvider;

/**
 * The address book through ContactUtil, on the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private ContactUtil util;
	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() {
		// Registered again for every test; the counts asserted below show that each test starts
		// with no contacts.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		util = new ContactUtil(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a contact with one phone; an email entry is added only when email is not null, so the
	 * empty string still gives one entry while null gives none.
	 */
	private static ContactInfo contact(String name, String mobile, String shortMobile, String email, String dept, String position) {
		ContactInfo info = new ContactInfo(name);
		ContactInfo.PhoneInfo phone = new ContactInfo.PhoneInfo();
		phone.number = mobile;
		info.getPhoneList().add(phone);
		if (email != null) {
			ContactInfo.EmailInfo mail = new ContactInfo.EmailInfo();
			mail.email = email;
			info.getEmail().add(mail);
		}
		info.setShortMobile(shortMobile);
		info.setDeptName(dept);
		info.setPosition(position);
		return info;
	}

	private ContactInfo read(String mobile) {
		// Looks up the raw id for the number as a string, parses it, then loads the full contact
		// by that id.
		return util.queryContactsById(Integer.parseInt(util.queryRawId(mobile)));
	}

	private static String describe(ContactInfo c) {
		// Fields joined by a bar, with an empty email slot when there is none; only the first
		// phone and the first email are shown.
		return c.getName() + "|" + c.getPhoneList().get(0).number + "|" + c.getShortMobile() + "|" + (c.getEmail().isEmpty() ? "" : c.getEmail().get(0).email) + "|" + c.getDeptName() + "|" + c.getPosition();
	}

	@Test
	public void anAddedContactReadsBack() {
		// Every field written, including short number, dept and position, must read back
		// unchanged.
		assertTrue(util.addLocalContact(contact("张三", "13800000001", "6601", "z@a.cn", "研发", "工程师")));
		assertEquals("张三|13800000001|6601|z@a.cn|研发|工程师", describe(read("13800000001")));
	}

	@Test
	public void queriesFindContactsByNumberAndName() {
		util.addLocalContact(contact("张三", "13800000001", "6601", "z@a.cn", "研发", "工程师"));
		util.addLocalContact(contact("李四", "13900000002", "6602", "", "市场", "经理"));
		List<ContactInfo> all = util.queryContactAll();
		assertEquals(2, all.size());
		// The order of queryContactAll is not relied on.
		ContactInfo li = all.get(0).getName().equals("李四") ? all.get(0) : all.get(1);
		// Two phone entries come back for a contact added with one phone number.
		assertEquals("市场|经理|2", li.getDeptName() + "|" + li.getPosition() + "|" + li.getPhoneList().size());
		assertEquals("13900000002", li.getPhoneList().get(0).number);
		// The first entry holds the mobile number, with type 2.
		assertEquals(2, li.getPhoneList().get(0).type);

		assertEquals("张三", util.queryContactsByNumber("13800000001").get(0).getName());
		assertEquals("李四", util.queryContactsByName("李四").get(0).getName());
		// And needs both number and name to match; Or takes either, so one contact's number and
		// the other's name find both.
		assertEquals(1, util.queryContactsByNumberAndName("13800000001", "张三").size());
		assertEquals(0, util.queryContactsByNumberAndName("13800000001", "李四").size());
		assertEquals(2, util.queryContactsByNumberOrName("13800000001", "李四").size());
		// queryRawId agrees with the row id the full query reports.
		assertEquals(String.valueOf(li.getRowId()), util.queryRawId("13900000002"));
	}

	@Test
	public void updatingByRawIdRewritesRowsAndInsertsMissingKinds() {
		// Starts from a raw contact holding only a name, so the update must insert the phone,
		// email and other kinds it lacks.
		ContentValues name = new ContentValues();
		name.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
		Uri raw = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, name);
		name.clear();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getLastPathSegment());
		name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(ContactsContract.Data.DATA1, "王五");
		util.insert(name);
		util.upateContactByRawID(raw.getLastPathSegment(), contact("王五五", "13700000003", "6603", "w@a.cn", "行政", "主管"));
		ContactInfo stored = read("13700000003");
		assertEquals("王五五|13700000003|6603|w@a.cn|行政|主管", describe(stored));
		stored.getEmail().get(0).email = "x@a.cn";
		// A batch update of the read-back contact changes just the email and reports one contact
		// updated.
		assertEquals(1, util.batchUpdateContact(Arrays.asList(stored)));
		assertEquals("王五五|13700000003|6603|x@a.cn|行政|主管", describe(read("13700000003")));

		// A second update by raw id makes the contact findable under the new number with every
		// field changed.
		util.upateContactByRawID(raw.getLastPathSegment(), contact("王六", "13700000004", "6604", "v@a.cn", "财务", "会计"));
		assertEquals("王六|13700000004|6604|v@a.cn|财务|会计", describe(read("13700000004")));

		// A known number updates that contact's name and position; the unknown number in the next
		// call adds a contact, giving two.
		assertTrue(util.updateAndAddContact(contact("王七", "13700000004", "", null, "财务", "出纳")));
		stored = read("13700000004");
		assertEquals("王七|出纳", stored.getName() + "|" + stored.getPosition());
		assertTrue(util.updateAndAddContact(contact("赵八", "13600000005", "", null, "", "")));
		assertEquals(2, util.queryContactAll().size());
	}

	@Test
	public void aBatchUpdateChangesTheStoredFields() {
		util.addLocalContact(contact("张三", "13800000001", "6601", "z@a.cn", "研发", "工程师"));
		ContactInfo stored = read("13800000001");
		stored.setName("张三丰");
		stored.getPhoneList().get(0).number = "13800000009";
		stored.setShortMobile("6609");
		stored.setDeptName("测试");
		stored.setPosition("组长");
		stored.getEmail().get(0).email = "s@a.cn";
		assertEquals(1, util.batchUpdateContact(Arrays.asList(stored)));
		assertEquals("张三丰|13800000009|6609|s@a.cn|测试|组长", describe(read("13800000009")));
	}

	@Test
	public void batchCompareReportsMergedUpdatesOrNewContacts() throws Exception {
		util.addLocalContact(contact("张三", "13800000001", "6601", "z@a.cn", "研发", "工程师"));
		util.addLocalContact(contact("李四", "13900000002", "6602", "", "市场", "经理"));
		// 张三 differs only in dept, 李四 matches exactly, and 孙九 is not stored.
		List<ContactInfo> incoming = Arrays.asList(contact("张三", "13800000001", "6601", "z@a.cn", "测试", "工程师"),
				contact("李四", "13900000002", "6602", "", "市场", "经理"), contact("孙九", "13500000006", "", null, "", ""));
		// With the last flag false, one message lists the merged updates: only 张三, its dept joined
		// as old and new around the separator.
		util.batchUpdateAndAddContact(handler, incoming, null, false, false);
		waitFor(() -> messages.size() == 1);
		List<?> updates = (List<?>) messages.get(0).obj;
		assertEquals(1, updates.size());
		assertEquals("研发*_*测试", ((ContactInfo) updates.get(0)).getDeptName());

		// With the last flag true, the message has arg1 1 and lists the new contact 孙九.
		util.batchUpdateAndAddContact(handler, incoming, null, false, true);
		waitFor(() -> messages.size() == 2);
		assertEquals(1, messages.get(1).arg1);
		assertEquals("孙九", ((ContactInfo) ((List<?>) messages.get(1).obj).get(0)).getName());
	}

	@Test
	public void batchCompareLeavesTheStoredContactsAsTheyWere() throws Exception {
		util.addLocalContact(contact("张三", "13800000001", "6601", "z@a.cn", "研发", "工程师"));
		// Two incoming contacts share the one stored number; the message has arg1 0 and lists
		// both, and this comparison run leaves the stored contact unchanged.
		util.batchUpdateAndAddContact(handler, Arrays.asList(contact("张三丰", "13800000001", "", "s@a.cn", "研发", "工程师"),
				contact("张小三", "13800000001", "", null, "研发", "工程师")), null, false, true);
		waitFor(() -> messages.size() == 1);
		assertEquals(0, messages.get(0).arg1);
		assertEquals(2, ((List<?>) messages.get(0).obj).size());
		assertEquals("张三|13800000001|6601|z@a.cn|研发|工程师", describe(read("13800000001")));
	}

	@Test
	public void batchInsertsReportProgressAndStoreEveryContact() {
		List<ContactInfo> many = new ArrayList<ContactInfo>();
		for (int i = 0; i < 120; i++) {
			// Numbers run from 15000001000 to 15000001119, all distinct.
			many.add(contact("n" + i, "1500000" + (1000 + i), "", null, "", ""));
		}
		util.batchInsertContact(handler, many);
		// idle runs the posted messages; for 120 contacts the what values read 2, 2, then 3, and
		// every contact is stored.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(2, 2, 3), whats());
		assertEquals(120, util.queryContactAll().size());
		assertEquals("n119", read("15000001119").getName());

		messages.clear();
		// batchInsertContact1 with two contacts reports 2 then 3 and adds both, for 122 in all.
		util.batchInsertContact1(handler, new ArrayList<ContactInfo>(Arrays.asList(contact("a", "1", "", null, "", ""), contact("b", "2", "", null, "", ""))));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(2, 3), whats());
		assertEquals(122, util.queryContactAll().size());
	}

	/**
	 * Collects the what values in arrival order.
	 */
	private List<Integer> whats() {
		List<Integer> whats = new ArrayList<Integer>();
		for (Message message : messages) {
			whats.add(message.what);
		}
		return whats;
	}

	@Test
	public void mergeJoinsValuesAndComparisonsFollowTheirRules() {
		ContactInfo old = contact("张三", "1", "66", "a@b", "研发", null);
		// mergeContact joins each old and new field with the separator; a missing new email leaves
		// nothing after it, and the null old position appears as the text null.
		ContactInfo merged = util.mergeContact(old, contact("张三丰", "2", "67", null, "测试", "经理"));
		assertEquals("张三*_*张三丰|1*_*2|66*_*67|a@b*_*|研发*_*测试|null*_*经理", describe(merged));

		ContactInfo a = contact("张三", "1", "", null, null, "经理");
		ContactInfo b = contact("张三", "2", "", null, null, "经理");
		// Two null depts count as the same dept.
		assertTrue(util.isSameName(a, b) && util.isSameDept(a, b) && util.isSamePosition(a, b));
		assertFalse(util.isSamePhone(a, b));
		// isSamePhone turns true once b holds a's number beside its own.
		b.getPhoneList().add(a.getPhoneList().get(0));
		assertTrue(util.isSamePhone(a, b));
		b.setDeptName("研发");
		assertFalse(util.isSameDept(a, b));
		// The phone object is shared, so b's copy now reads null as well; removing it leaves a
		// with no phones at all.
		a.getPhoneList().get(0).number = "null";
		a.getPhoneList().remove(a.getPhoneList().size() - 1);
		assertFalse(util.isNotEmpPhone(a));
		// b still has its own number 2, so it counts as having a phone.
		assertTrue(util.isNotEmpPhone(b));
	}
}
