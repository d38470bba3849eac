/*
 * Reads, writes and reconciles device contacts through the Android contacts provider, using
 * ContactInfo records. Each record holds a name, a main phone number, a short number, an email,
 * and a department and title stored in an organization row. New contacts become batches of six
 * ContentProviderOperations applied through the one ContentResolver: a raw contact insert, then
 * five data rows that back-reference it. Updates either go into batches that select rows by raw
 * contact id, mimetype and type, or update each existing Data row by _ID and then insert the kinds
 * that are missing. batchUpdateAndAddContact compares incoming records with all stored contacts on
 * worker threads and reports through a Handler; batchInsertContact and batchUpdateContact then
 * apply the resulting lists.
 */
package cn.com.do1.dqdp.android.common;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import cn.com.do1.common.util.AssertUtil;
import cn.com.do1.common.util.reflation.ConvertUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 获取通讯录中的数据 名字，电话，邮箱
 * 
 */
public class ContactUtil
{
    /**
     * Column names from ContactsContract used in selections and ContentValues. Name, phone number
     * and email value all live in the generic DATA1 column, which is why the by-id reader and
     * updater can read DATA1 directly.
     */
    private static final String COLUMN_CONTACT_ID = ContactsContract.Data.CONTACT_ID;
    private static final String COLUMN_RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;
    private static final String COLUMN_MIMETYPE = ContactsContract.Data.MIMETYPE;
    private static final String COLUMN_NAME = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME;

    /**
     * Phone and email type values are stored in DATA2. This class writes phone type "2" (mobile)
     * for the main number and "1" (home) for the short number, and email type "1". Readers tell
     * the two phone rows apart only by these values.
     */
    private static final String COLUMN_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static final String COLUMN_NUMBER_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
    private static final String COLUMN_EMAIL = ContactsContract.CommonDataKinds.Email.DATA;
    private static final String COLUMN_EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.TYPE;

    /**
     * Mimetype strings that pick the kind of each Data row; every selection and branch below
     * switches on them.
     */
    private static final String MIMETYPE_STRING_NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String MIMETYPE_STRING_PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String MIMETYPE_STRING_EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    /**
     * The single resolver taken from the constructor's context. Every query, update, insert and
     * applyBatch in this class goes through it.
     */
    private ContentResolver resolver;

    /**
     * Static, so it is shared by all instances. It guards updateList, tipList and the per-entry
     * finish counter that the page threads in batchUpdateAndAddContact touch concurrently.
     */
    private static final Object lockObj = new Object();

    /**
     * Only keeps the context's resolver; nothing is read from the provider until a method is
     * called.
     */
    public ContactUtil(Context context)
    {
        resolver = context.getContentResolver();
    }

    /**
     * Updates one Data row chosen by its _ID (not by its raw contact id). Only the columns present
     * in values change. Returns the provider's count of changed rows, which is 0 when the id
     * matches nothing. upateContactByRawID calls this once per recognised row.
     */
    public int updateContact(ContentValues values, String id)

    {
        return resolver.update(ContactsContract.Data.CONTENT_URI, values,
                ContactsContract.Data._ID + "=?",
                new String[]
                { id });
    }

    /**
     * 向手机通讯录中增加一个联系人
     * 
     * @param contactInfo：联系人信息
     * @return 是否成功
     */
    public boolean addLocalContact(ContactInfo contactInfo)
    {
        // A null contact returns false without touching the provider.
        if (contactInfo == null)
        {
            return false;
        }

        try
        {
            ArrayList<ContentProviderOperation> operations =

            new ArrayList<ContentProviderOperation>();

            // rowIndex is 0 because this batch holds only this contact, so the raw contact insert
            // sits at index 0 and every back reference points there.
            addLocalContact(contactInfo, operations, 0);

            // Any exception from building or applying the batch is caught and printed, and the
            // method then returns false.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Appends six operations for one contact to operations without applying them. rowIndex must
     * equal the position in operations where this contact's raw contact insert lands, because the
     * five data inserts take RAW_CONTACT_ID from that operation's result. For example, the third
     * contact in a fresh list uses rowIndex 12. Every data row is inserted even when its value is
     * empty. The organization row stores the department in Organization.DATA (the company column)
     * and the position as TITLE. A null contact appends nothing.
     */
    public void addLocalContact(ContactInfo contactInfo,
            ArrayList<ContentProviderOperation> operations, int rowIndex)
    {
        if (contactInfo == null)
        {
            return;
        }

        // 插入raw_contacts一条空数据，目的为了获得RAW_CONTACT_ID。

        operations.add(ContentProviderOperation
                .newInsert(
                        ContactsContract.RawContacts.CONTENT_URI)
                .withValue(
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        null)
                .withValue(
                        ContactsContract.RawContacts.ACCOUNT_NAME,
                        null).withYieldAllowed(true).build());

        // 插入contacts姓名。

        operations.add(ContentProviderOperation
                .newInsert(
                        ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        rowIndex)
                .withValue(

                ContactsContract.Data.MIMETYPE,
                        MIMETYPE_STRING_NAME)
                .withValue(
                        COLUMN_NAME,
                        contactInfo.getName()).build());

        // 插入contacts TEL(正式号码)
        String phone =
                contactInfo.getPhoneList() != null
                        && !contactInfo.getPhoneList().isEmpty()
                        && contactInfo.getPhoneList().get(0) != null
                        ? contactInfo.getPhoneList().get(0).number
                        : "";

        // The main number is written with type "2" (Phone.TYPE_MOBILE), the short number below
        // with "1" (Phone.TYPE_HOME) and the email with "1" (Email.TYPE_HOME). updateLocalContact
        // and the readers find the rows only by these values.
        operations.add(ContentProviderOperation
                .newInsert(
                        ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        rowIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        MIMETYPE_STRING_PHONE)
                .withValue(
                        COLUMN_NUMBER, phone)
                .
                withValue(COLUMN_NUMBER_TYPE, "2").build());

        // 插入contacts TEL(短号)

        operations.add(ContentProviderOperation
                .newInsert(
                        ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        rowIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        MIMETYPE_STRING_PHONE)
                .withValue(
                        COLUMN_NUMBER,
                        contactInfo.getShortMobile())
                .withValue(
                        COLUMN_NUMBER_TYPE, "1")
                .build());

        // 插入contacts EMAIL

        String email = contactInfo.getEmail() != null && !contactInfo.getEmail().isEmpty()
                && contactInfo.getEmail().get(0) != null
                ?
                contactInfo.getEmail().get(0).email
                : "";

        // The email row is always inserted, with "" when there is no first email, so a later email
        // update selected by type 1 has a row to match.
        operations.add(ContentProviderOperation
                .newInsert(
                        ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        rowIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        MIMETYPE_STRING_EMAIL)
                .withValue(
                        COLUMN_EMAIL,
                        email)
                .withValue(COLUMN_EMAIL_TYPE, "1")
                .build());

        // 插入contacts Organization

        operations.add(ContentProviderOperation
                .newInsert(
                        ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        rowIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.DATA,
                        contactInfo.getDeptName())
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.TITLE,
                        contactInfo.getPosition())
                .build());
    }

    /**
     * Appends update operations for an existing raw contact, whose id is contactInfo.getRowId().
     * Rows are matched by raw contact id and mimetype, and phone and email rows also by their type
     * value. The name, short number and organization updates are always added; the main phone and
     * email updates are added only when the first list entry exists. An update whose selection
     * matches no row changes nothing, and no row is inserted here, so the contact needs the rows
     * addLocalContact creates.
     */
    public void updateLocalContact(ContactInfo contactInfo,
            ArrayList<ContentProviderOperation> operations)
    {
        // A null contact appends no operations.
        if (contactInfo == null)
            return;

        // This is a raw contact id, as set by queryContactAll or queryContactsById, not the
        // aggregate contact _ID.
        int rowId = contactInfo.getRowId();
        // 更新联系人姓名。

        operations.add(ContentProviderOperation
                .newUpdate(
                        ContactsContract.Data.CONTENT_URI)

                .withSelection(

                ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                        +

                        COLUMN_MIMETYPE +
                        " = ?",
                new String[]
                { String.valueOf(rowId), MIMETYPE_STRING_NAME })

                .withValue(

                COLUMN_NAME,
                contactInfo.getName()).build());

        // 更新TEL(正式号码)
        if (contactInfo.getPhoneList() != null && !contactInfo.getPhoneList().isEmpty()
                && contactInfo.getPhoneList().get(0) != null)
            operations
                    .add(
                            ContentProviderOperation
                                    .newUpdate(
                                            ContactsContract.Data.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
                                                    COLUMN_MIMETYPE + " = ? AND " +
                                                    COLUMN_NUMBER_TYPE + "=?",
                                            new String[]
                                            { String.valueOf(rowId), MIMETYPE_STRING_PHONE,
                                                    String.valueOf(
                                                            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) })
                            .withValue(
                                    COLUMN_NUMBER, contactInfo
                                            .getPhoneList().get(0).number)
                            .
                            withValue(COLUMN_NUMBER_TYPE, "2").build());

        // 更新TEL(短号)

        operations
                .add(ContentProviderOperation
                        .newUpdate(
                                ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                                ContactsContract.Data.RAW_CONTACT_ID
                                        + "=? AND "
                                        + COLUMN_MIMETYPE
                                        + " = ? AND "
                                        + COLUMN_NUMBER_TYPE + "=?",
                                new String[]
                                { String.valueOf(rowId),
                                        MIMETYPE_STRING_PHONE, String
                                                .valueOf(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME) })
                        .withValue(
                                COLUMN_NUMBER,
                                contactInfo.getShortMobile())
                        .withValue(
                                COLUMN_NUMBER_TYPE,
                                "1").build());

        // 更新EMAIL

        if (contactInfo.getEmail() != null && !contactInfo.getEmail().isEmpty()
                && contactInfo.getEmail().get(0) != null)
            operations
                    .add(ContentProviderOperation
                            .newUpdate(
                                    ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Data.RAW_CONTACT_ID
                                            + "=? AND "
                                            + COLUMN_MIMETYPE
                                            + " = ? AND "
                                            + COLUMN_EMAIL_TYPE
                                            + "=?",
                                    new String[]
                                    { String.valueOf(rowId),
                                            MIMETYPE_STRING_EMAIL, String
                                                    .valueOf(android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME) })
                            .withValue(
                                    COLUMN_EMAIL, contactInfo
                                            .getEmail().get(0).email)
                            .build());

        // 更新contacts Organization

        operations
                .add(ContentProviderOperation
                        .newUpdate(
                                ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                                ContactsContract.Data.RAW_CONTACT_ID
                                        + "=? AND "
                                        + COLUMN_MIMETYPE
                                        + " = ?",
                                new String[]
                                { String.valueOf(rowId),
                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE })
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.DATA,
                                contactInfo.getDeptName())
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.TITLE,
                                contactInfo.getPosition())
                        .build());
    }

    /**
     * 查找通讯录中的所有人。
     * 
     * @return List列表
     */
    public List<ContactInfo> queryContactAll()
    {
        // 获取所有联系人的姓名
        Map<String, ContactInfo> cm = new HashMap<String, ContactInfo>();

        // Keeps the contacts in the order the first cursor returns them; the map above indexes the
        // same objects by contact _ID so the later passes can attach their rows.
        List<ContactInfo> contactList = new ArrayList<ContactInfo>();
        // First pass reads every aggregate contact's id and display name. HAS_PHONE_NUMBER is
        // projected but not read.
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]
                { ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null, null);

        // A null or empty cursor creates no contacts, so the later passes find nothing in the map
        // and are skipped row by row.
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                ContactInfo ct = new ContactInfo();
                ct.setId(cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID)));
                ct.setName(cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

                contactList.add(ct);
                // The key is the contact _ID as a string, which matches the CONTACT_ID strings
                // read from the phone, email and organization cursors.
                cm.put(ct.getId(), ct);
            }
        }
        cursor.close();

        // Second pass reads all Phone rows of every contact in one query and joins them in memory
        // through the map. Rows whose contact is not in the map are skipped.
        Cursor pCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                null, null, null);

        if (pCur != null && pCur.getCount() > 0)
        {
            while (pCur.moveToNext())
            {
                ContactInfo ct = cm.get(pCur
                        .getString(pCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));

                if (ct == null)
                    continue;
                // Each phone, email and organization row overwrites rowId. For a contact
                // aggregated from several raw contacts, the raw id of the last row read wins.
                ct.setRowId(pCur
                        .getInt(pCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));

                // The existing list is reused when present; a new list is attached only on first
                // use (below), so all numbers of one contact collect in a single list.
                List<ContactInfo.PhoneInfo> phoneInfoList =
                        ct.getPhoneList() == null ? new ArrayList<ContactInfo.PhoneInfo>() : ct.getPhoneList();

                ContactInfo.PhoneInfo phone = new ContactInfo.PhoneInfo();

                phone.number = pCur.getString(pCur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Rows with a blank number are dropped, but rowId has already been set from them
                // above.
                if (AssertUtil.isEmpty(phone.number))
                {
                    // 跳过无号码的数据。
                    continue;
                }

                // Type comes from the string column through ConvertUtil.getInt; the values this
                // class writes ("2" main, "1" short) end up here as ints.
                phone.type =
                        ConvertUtil.getInt(pCur.getString(pCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                phoneInfoList.add(phone);
                if (ct.getPhoneList() == null)
                    ct.setPhoneList(phoneInfoList);
            }
        }
        pCur.close();

        // Third pass reads emails the same way. Unlike phones, entries are kept even when the
        // address is blank.
        Cursor emailCur = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null, null, null, null);

        while (emailCur != null && emailCur.moveToNext())
        {
            ContactInfo ct = cm.get(emailCur.getString(emailCur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)));

            if (ct == null)
                continue;

            ct.setRowId(emailCur.getInt(emailCur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID)));

            List<ContactInfo.EmailInfo> emailInfoList =
                    ct.getEmail() == null ? new ArrayList<ContactInfo.EmailInfo>() : ct.getEmail();

            ContactInfo.EmailInfo emailInfo = new ContactInfo.EmailInfo();

            emailInfo.email = emailCur.getString(emailCur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

            emailInfo.type =

            ConvertUtil.getInt(emailCur.getString(emailCur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));

            emailInfoList.add(emailInfo);

            if (ct.getEmail() == null)
                ct.setEmail(emailInfoList);
        }

        emailCur.close();

        // Fourth pass reads every Data row with the organization mimetype. The department comes
        // from DATA1 and the position from TITLE. A contact with several organization rows keeps
        // the values of the last one read.
        String orgWhere = ContactsContract.Data.MIMETYPE + " = ?";

        String[] orgWhereParams = new String[]
        {
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE }; // 公司

        Cursor orgCur =
                resolver.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams,
                        null);

        while (orgCur != null && orgCur.moveToNext())
        {
            ContactInfo ct = cm.get(orgCur.getString(orgCur
                    .getColumnIndex(ContactsContract.Data.CONTACT_ID)));

            if (ct == null)
                continue;
            ct.setRowId(orgCur.getInt(orgCur
                    .getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)));
            ct.setDeptName(orgCur.getString(orgCur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));
            ct.setPosition(orgCur.getString(orgCur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));

        }
        orgCur.close();

        // Only the lookup map is emptied; contactList still holds the same ContactInfo objects.
        cm.clear();

        return contactList;
    }

    /**
     * Matches Data rows whose DATA1 (Phone.NUMBER) equals number exactly, so the stored formatting
     * such as spaces or "+86" must match. The selection has no mimetype filter, so a name or email
     * row with the same DATA1 text also matches.
     */
    public List<ContactInfo> queryContactsByNumber(String number)
    {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]
                { ContactsContract.Data.RAW_CONTACT_ID }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]
                { number }, null);

        return getContactsFromRowidCursor(cursor);
    }

    /**
     * Collects the raw contact id in column 0 of each row into a HashSet, so several matching rows
     * of one raw contact yield one ContactInfo. The list order follows the set's iteration order,
     * not the cursor's. The cursor is closed before each raw contact is loaded with a separate
     * query through queryContactsById. A null cursor gives an empty list.
     */
    private List<ContactInfo> getContactsFromRowidCursor(Cursor cursor)
    {
        List<ContactInfo> contactList = new ArrayList<ContactInfo>();
        if (cursor == null)
        {
            return contactList;
        }

        // Integers compare by value, so a raw contact matched by, for example, two phone rows
        // appears once.
        Set<Integer> rawSet = new HashSet<Integer>(); // 集合中的对象是不重复的, 对象之间使用equals进行比较

        while (cursor.moveToNext())
        {
            int raw_id = cursor.getInt(0);

            rawSet.add(raw_id);
        }
        cursor.close();

        for (Integer integer : rawSet)
        {
            contactList.add(queryContactsById(integer));
        }

        return contactList;
    }

    /**
     * Both conditions apply to the same Data row: its DATA1 must equal number and the display name
     * of its aggregate contact must equal name.
     */
    public List<ContactInfo> queryContactsByNumberAndName(String number, String name)
    {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]
                { ContactsContract.Data.RAW_CONTACT_ID }, ContactsContract.CommonDataKinds.Phone.NUMBER
                        + "=? AND " + ContactsContract.Data.DISPLAY_NAME + "=?", new String[]
                { number, name }, null);

        return getContactsFromRowidCursor(cursor);
    }

    /**
     * A row matches when its DATA1 equals number or when its contact's display name equals name. A
     * name match selects every data row of that contact, which all share one raw id after
     * de-duplication.
     */
    public List<ContactInfo> queryContactsByNumberOrName(String number, String name)
    {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]
                { ContactsContract.Data.RAW_CONTACT_ID }, ContactsContract.CommonDataKinds.Phone.NUMBER
                        + "=? OR " + ContactsContract.Data.DISPLAY_NAME + "=?", new String[]
                { number, name }, null);

        return getContactsFromRowidCursor(cursor);
    }

    /**
     * Every Data row of a contact with that exact display name matches, and the rows collapse to
     * their distinct raw contact ids.
     */
    public List<ContactInfo> queryContactsByName(String name)
    {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]
                { ContactsContract.Data.RAW_CONTACT_ID }, ContactsContract.Data.DISPLAY_NAME
                        + "=?", new String[]
                { name }, null);

        return getContactsFromRowidCursor(cursor);
    }

    /**
     * Builds one ContactInfo from every Data row of the raw contact, branching on mimetype.
     * Returns null when the raw contact has no rows, because the object is created only when the
     * first row is read. The phone list of new ContactInfo(null) is used without a null check, so
     * that constructor must supply a non-null list; the email list is checked with size() the same
     * way.
     */
    public ContactInfo queryContactsById(int raw_id)
    {
        Cursor dataContacts =
                resolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[]
                        { ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE,
                                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                                ContactsContract.Data.DATA4 }, ContactsContract.Data.RAW_CONTACT_ID
                                + "=?", new String[]
                        { raw_id + "" }, null);

        // Created lazily inside the loop so that "no rows" is reported as null rather than as an
        // empty record.
        ContactInfo contactInfo = null;

        while (dataContacts.moveToNext())
        {
            String DATA1 = dataContacts.getString(dataContacts
                    .getColumnIndex(ContactsContract.Data.DATA1));

            String CONTACT_TYPE = dataContacts.getString(dataContacts
                    .getColumnIndex(ContactsContract.Data.MIMETYPE));

            String ID = dataContacts
                    .getString(dataContacts.getColumnIndex(ContactsContract.Data._ID));

            String DATA2 = dataContacts.getString(dataContacts
                    .getColumnIndex(ContactsContract.Data.DATA2));

            if (contactInfo == null)
                contactInfo = new ContactInfo(null);

            // The name comes from DATA1 of the structured-name row, which is its display name
            // column.
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(CONTACT_TYPE))
            {
                contactInfo.setName(DATA1);
            }

            // DATA2 holds the phone type. Type "2" adds a main number to the list and type "1"
            // sets the short number. Other phone types are ignored, and a row with null DATA2
            // skips both checks.
            if (DATA2 != null)
            {
                // TEL正式号码
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(CONTACT_TYPE)
                        & DATA2.equals("2"))
                {

                    ContactInfo.PhoneInfo info = new ContactInfo.PhoneInfo();

                    info.number = DATA1;

                    contactInfo.getPhoneList().add(info);
                }
                // TEL短号
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(CONTACT_TYPE)
                        & DATA2.equals("1"))
                {
                    // With several type-1 rows, the last row read sets the short number.
                    contactInfo.setShortMobile(DATA1);

                }
            }
            // EMAIL邮箱
            if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(CONTACT_TYPE))
            {
                // An email list that already has entries is extended; otherwise a fresh list is
                // created, and either way it is set back on the contact.
                List<ContactInfo.EmailInfo> emailList = null;
                if (contactInfo.getEmail().size() > 0)
                    emailList = contactInfo.getEmail();
                else
                    emailList = new ArrayList<ContactInfo.EmailInfo>();

                ContactInfo.EmailInfo email = new ContactInfo.EmailInfo();
                email.email = DATA1;
                emailList.add(email);
                contactInfo.setEmail(emailList);
            }
            // DATA1 of an organization row is the company column, read as the department; DATA4 is
            // Organization.TITLE, read as the position.
            if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE

            .equals(CONTACT_TYPE))
            {
                contactInfo.setDeptName(DATA1);
                contactInfo.setPosition(dataContacts.getString(dataContacts
                        .getColumnIndex(ContactsContract.Data.DATA4)));
            }

            // Each row overwrites both fields, so id ends up as the _ID of the last Data row
            // processed, while rowId is the raw contact id passed in.
            contactInfo.setId(ID);
            contactInfo.setRowId(raw_id);
        }
        dataContacts.close();

        return contactInfo;
    }

    /**
     * Returns the raw contact id of the first Data row whose DATA1 equals mobile. At least one row
     * must match: the result of moveToNext is not checked before getString reads column 0.
     */
    public String queryRawId(String mobile)
    {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]
                { ContactsContract.Data.RAW_CONTACT_ID }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]
                { mobile }, null);

        cursor.moveToNext();
        String rawId = cursor.getString(0);
        cursor.close();
        return rawId;
    }

    /**
     * Works in two phases. First, each existing Data row of raw_id whose kind is recognised gets
     * new values from info and is updated by its _ID, and its kind is marked in checkType. Then a
     * row is inserted for each kind never marked. info.getPhoneList() and info.getEmail() are
     * called without null checks whenever the raw contact has phone or email rows, so both must be
     * non-null then. Blank or "null" values are written as "".
     */
    public void upateContactByRawID(String raw_id, ContactInfo info)
    {
        Cursor dataContacts = resolver.query(ContactsContract.Data.CONTENT_URI,
                null, ContactsContract.Data.RAW_CONTACT_ID + "=?",
                new String[]
                { raw_id + "" }, null);

        ContentValues values = new ContentValues();

        // Slots: 0 name, 1 main phone, 2 email, 3 organization, 4 short number. An unset slot
        // after the scan means the second phase inserts that kind.
        boolean[] checkType = new boolean[5];
        while (dataContacts.moveToNext())
        {

            String CONTACT_TYPE = dataContacts.getString(dataContacts
                    .getColumnIndex(ContactsContract.Data.MIMETYPE));

            String ID = dataContacts
                    .getString(dataContacts.getColumnIndex(ContactsContract.Data._ID));

            String DATA2 = dataContacts.getString(dataContacts
                    .getColumnIndex(ContactsContract.Data.DATA2));

            // The name row is updated even if the name is unchanged. DATA1 is the display name
            // column for this kind.
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(CONTACT_TYPE))
            {
                checkType[0] = true;
                values.put(ContactsContract.Contacts.Data.DATA1, isNullOrEmpty(info.getName())
                        ? ""
                        : info.getName());
            }

            // Phone rows are told apart by DATA2: "2" for the main number, "1" for the short
            // number. If several rows share a type, each of them receives the same new value.
            if (DATA2 != null)
            {
                // TEL正式号码
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(CONTACT_TYPE)
                        && info.getPhoneList().size() > 0
                        & DATA2.equals("2"))
                {
                    // Marked only when info has a main number. When info has none, the stored main
                    // number stays and the insert phase also adds nothing, because it checks the
                    // same size.
                    checkType[1] = true;
                    values.put(ContactsContract.Contacts.Data.DATA1,
                            isNullOrEmpty(info.getPhoneList().get(0).number)
                                    ? ""
                                    : info.getPhoneList().get(0).number);

                    values.put(ContactsContract.Contacts.Data.DATA2, "2");
                }

                // TEL短号
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(CONTACT_TYPE)
                        && (!AssertUtil.isEmpty(info.getShortMobile()))
                        & DATA2.equals("1"))
                {
                    // The short number row is updated only when info has a non-empty short number;
                    // otherwise the stored short number stays unchanged.
                    checkType[4] = true;
                    values.put(ContactsContract.Contacts.Data.DATA1, isNullOrEmpty(info.getShortMobile())
                            ? ""
                            : info.getShortMobile());

                    values.put(ContactsContract.Contacts.Data.DATA2, "1");
                }

            }
            // EMAIL邮箱
            if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE

            .equals(CONTACT_TYPE) && info.getEmail().size() > 0)
            {
                // Every email row of the raw contact receives info's first email, but only when
                // info has at least one.
                checkType[2] = true;
                values.put(ContactsContract.Contacts.Data.DATA1,
                        isNullOrEmpty(info.getEmail().get(0).email) ? "" : info.getEmail().get(0).email);

            }

            if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE

            .equals(CONTACT_TYPE))
            {
                // For organization rows, DATA1 is the company column (used for the department) and
                // TITLE holds the position; both are written, with "" for blank input.
                checkType[3] = true;
                values.put(ContactsContract.Contacts.Data.DATA1,
                        isNullOrEmpty(info.getDeptName()) ? "" : info.getDeptName());

                values.put(ContactsContract.CommonDataKinds.Organization.TITLE,
                        isNullOrEmpty(info.getPosition()) ? "" : info.getPosition());

            }

            // Rows of kinds not handled leave values empty and are skipped. Clearing after each
            // update keeps one row's values from leaking into the next row's update.
            if (values.size() > 0)
            {
                updateContact(values, ID);
                values.clear();
            }
        }

        // 插入未填项。
        for (int i = 0; i < checkType.length; i++)
        {
            // Kinds already present were updated in the loop above; only the missing kinds reach
            // this switch.
            if (!checkType[i])
            {
                switch (i)
                {
                // A missing name row is inserted only when info has a non-blank name.
                case 0: // 插入contacts姓名。
                    if (!isNullOrEmpty(info.getName()))
                    {
                        values.clear();
                        values.put(ContactsContract.Data.MIMETYPE,
                                MIMETYPE_STRING_NAME);
                        values.put(COLUMN_NAME, info.getName());
                        // Each insert names its raw contact directly, because these rows are
                        // inserted one at a time outside a batch, with no back reference.
                        values.put(COLUMN_RAW_CONTACT_ID, raw_id);
                        insert(values);
                    }
                    break;
                case 1: // 插入contacts TEL(正式号码)
                    // A main number row is inserted only when info's first phone number is
                    // non-blank.
                    if (info.getPhoneList().size() > 0

                            && !isNullOrEmpty(info.getPhoneList().get(0).number))
                    {
                        values.clear();

                        values.put(ContactsContract.Data.MIMETYPE,
                                MIMETYPE_STRING_PHONE);
                        values.put(COLUMN_NUMBER, info.getPhoneList().get(0).number);
                        values.put(COLUMN_NUMBER_TYPE, "2");

                        values.put(COLUMN_RAW_CONTACT_ID, raw_id);
                        insert(values);
                    }
                    break;
                case 2:// 插入contacts EMAIL

                    // This phase checks the email list for null itself before reading it.
                    if (info.getEmail() != null && info.getEmail().size() > 0)
                    {
                        values.clear();

                        if (!isNullOrEmpty(info.getEmail().get(0).email))
                        {

                            values.put(ContactsContract.Data.MIMETYPE,
                                    MIMETYPE_STRING_EMAIL);
                            values.put(COLUMN_EMAIL, info.getEmail().get(0).email);
                            values.put(COLUMN_EMAIL_TYPE, "1");
                            values.put(COLUMN_RAW_CONTACT_ID, raw_id);
                            insert(values);
                        }
                    }
                    break;
                // A missing organization row is always inserted, with "" for a blank department or
                // position.
                case 3:// 插入contacts Organization

                    values.clear();

                    values.put(ContactsContract.Data.MIMETYPE,

                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    // 部门，职位
                    values.put(ContactsContract.CommonDataKinds.Organization.DATA,
                            isNullOrEmpty(info.getDeptName()) ? "" : info.getDeptName());
                    values.put(ContactsContract.CommonDataKinds.Organization.TITLE,
                            isNullOrEmpty(info.getPosition()) ? "" : info.getPosition());

                    values.put(COLUMN_RAW_CONTACT_ID, raw_id);
                    insert(values);

                    break;
                // A missing short number row is added with type "1", so later reads and updates
                // classify it as the short number.
                case 4: // 插入contacts短号
                    if (!isNullOrEmpty(info.getShortMobile()))
                    {
                        values.clear();

                        values.put(ContactsContract.Data.MIMETYPE,
                                MIMETYPE_STRING_PHONE);
                        values.put(COLUMN_NUMBER, info.getShortMobile());
                        values.put(COLUMN_NUMBER_TYPE, "1");

                        values.put(COLUMN_RAW_CONTACT_ID, raw_id);
                        insert(values);
                    }
                    break;
                }
            }
        }
        dataContacts.close();
    }

    /**
     * Inserts one Data row. values must already carry MIMETYPE and RAW_CONTACT_ID, as the insert
     * phase of upateContactByRawID sets. A null values does nothing.
     */
    public void insert(ContentValues values)
    {
        // 插入联系人数据
        if (values == null)
            return;

        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    // 更新本地通讯录联系人，没有则添加
    public boolean updateAndAddContact(ContactInfo contactInfo)
    {
        // 查询通讯录中是否有此联系人
        List<ContactInfo> contactInfos =

        queryContactsByNumber(contactInfo.getPhoneList().get(0).number);

        // The lookup uses contactInfo's first phone number, so that list must hold at least one
        // entry. When matches exist, only the first match with a phone list is updated and the
        // method returns true. If no match has a phone, it returns false and adds nothing. With no
        // match at all, the contact is added in one batch.
        if (contactInfos.size() > 0)
        {
            for (ContactInfo info : contactInfos)
            {
                if (info.getPhoneList() == null || info.getPhoneList().size() == 0)
                    continue;
                // 用新数据更新通讯录中的旧数据
                String raw_id = queryRawId(info.getPhoneList().get(0).number);

                // raw_id is looked up again by the match's first number. With several raw contacts
                // sharing that number, the first row the provider returns decides which one is
                // updated.
                upateContactByRawID(raw_id, contactInfo);
                return true;
            }
        }
        else
        {
            return addLocalContact(contactInfo);
        }

        return false;
    }

    /** 去掉号码中的空白、'+86'和'-'，比如'+86 123-456' ==> '123456' */
    private String getPureTelNum(String tel)
    {
        // Null or blank input, by AssertUtil's test, gives "".
        if (AssertUtil.isEmpty(tel))
        {
            return "";
        }
        // Each replaceAll removes its pattern at every position, so a "+86" in the middle of the
        // text is removed as well as one at the start.
        return tel.replaceAll("\\b", "").replaceAll("\\s", "").replaceAll("\\+86", "")
                .replaceAll("-", "");
    }

    // 比较两个contactinfo
    public boolean isSameDept(ContactInfo ct1, ContactInfo ct2)
    {

        // Null-safe equality: two nulls count as the same, one null as different. Otherwise the
        // comparison is String.equals, so case and "" versus null matter.
        if (ct1.deptName == null && ct2.deptName == null)
        {
            return true;
        }
        else if (ct1.deptName == null || ct2.deptName == null)
        {
            return false;
        }
        else
        {
            return ct1.deptName.equals(ct2.deptName);
        }

    }

    public boolean isNotEmpPhone(ContactInfo ct1)
    {

        // True when any entry's number is non-blank under isNullOrEmpty, which also treats the
        // literal text "null" as blank. Both a null list and an empty list give false.
        if (ct1.phoneList != null)
        {
            for (int i = 0; i < ct1.phoneList.size(); i++)
            {
                if (!isNullOrEmpty(ct1.phoneList.get(i).number))
                    return true;
            }
            return false;
        }

        return false;
    }

    public boolean isSamePhone(ContactInfo ct1, ContactInfo ct2)
    {

        // Two null lists count as the same phone. Otherwise it is true as soon as any number in
        // ct1's list equals any number in ct2's list. The comparison is exact text, so "138 0000"
        // and "1380000" differ. Two empty lists give false because the loops never run.
        if (ct1.phoneList == null && ct2.phoneList == null)
        {
            return true;
        }
        else if (ct1.phoneList == null || ct2.phoneList == null)
        {
            return false;
        }
        else
        {
            for (int i = 0; i < ct1.phoneList.size(); i++)
            {
                for (int j = 0; j < ct2.phoneList.size(); j++)
                {
                    // A pair of null numbers counts as a match.
                    if (ct1.phoneList.get(i).number == null && ct2.phoneList.get(j).number == null)
                        return true;

                    if (ct1.phoneList.get(i).number.equals(ct2.phoneList.get(j).number))

                        return true;

                }
            }
            return false;
        }

    }

    public boolean isSameName(ContactInfo ct1, ContactInfo ct2)
    {

        // Same null rule as isSameDept, applied to the name field.
        if (ct1.name == null && ct2.name == null)
        {
            return true;
        }
        else if (ct1.name == null || ct2.name == null)
        {
            return false;
        }
        else
        {
            return ct1.name.equals(ct2.name);
        }

    }

    public boolean isSamePosition(ContactInfo ct1, ContactInfo ct2)
    {

        // Same null rule as isSameDept, applied to the position field.
        if (ct1.position == null && ct2.position == null)
        {
            return true;
        }
        else if (ct1.position == null || ct2.position == null)
        {
            return false;
        }
        else
        {
            return ct1.position.equals(ct2.position);
        }

    }

    /**
     * Shared across runs. The comparison worker clears it at the start of each run, page threads
     * add to it under lockObj, and the same list object is sent in Handler messages 1 and 3, so
     * receivers see it live.
     */
    public List<ContactInfo> updateList = new ArrayList<ContactInfo>();

    /**
     * True from the moment a comparison run is accepted until just before its result message is
     * sent. A call while it is true returns 0 and starts nothing.
     */
    public boolean running = false;

    /**
     * Always returns 0 at once; the result arrives later as Handler message 1. Each incoming entry
     * is compared with every stored contact, split into up to five pages that are scanned on
     * parallel threads, and the worker waits for all pages before taking the next entry. Message 1
     * carries, in arg1, the number of new entries when addNew is set (otherwise 0), and in obj the
     * add list when addNew is set and it is non-empty (otherwise updateList).
     */
    public int batchUpdateAndAddContact(final Handler h,
            final List<ContactInfo> list, final Activity activity, final boolean alertAllUpdate, final boolean addNew)
    {
        int success = 0;

        if (running)
            return success;

        running = true;

        new Thread()
        {
            @Override
            public void run()
            {
                long time = System.currentTimeMillis();
                Log.e("dqdp-android", "总量查询时间：" + (System.currentTimeMillis() - time));
                // Cleared on the worker thread, so results from a previous run disappear once the
                // new run starts.
                updateList.clear();
                List<ContactInfo> addlist = new ArrayList<ContactInfo>();
                List<ContactInfo> tipList = new ArrayList<ContactInfo>();
                // 查询列表
                List<ContactInfo> contactInfos = queryContactAll();
                Log.e("dqdp-android", "总量查询时间：" + (System.currentTimeMillis() - time));
                // One-element arrays let the anonymous page threads change these values while the
                // captured variables stay final. The counter must reach the number of started page
                // threads before the worker moves on.
                final int[] runed = new int[1]; // 查询完成次数。
                // Set by whichever page thread first finds a match for the current entry. The
                // other threads check it before each contact and stop early.
                final boolean[] isUpdated = new boolean[1]; // 是否完成更新。
                // 分页大小。（分5页）
                int pageMax = contactInfos.size() / 5;
                // Page size is the contact count divided by five, rounded up. For example, 12
                // contacts give 12/5 = 2 with remainder 2, so the page size is 3.
                if (contactInfos.size() % 5 > 0)
                {
                    pageMax++;
                }
                // 至少1页。
                if (pageMax < 1)
                {
                    // With no stored contacts the page size is 1, but the comparison block below
                    // is skipped in that case anyway.
                    pageMax = 1;
                }

                List<Thread> pageThreads = new ArrayList<Thread>();

                for (ContactInfo listinfo : list)
                {

                    Log.e("dqdp-android",
                            "总量:" + contactInfos.size() + ";离上一次比较时间："
                                    + (System.currentTimeMillis() - time));

                    // With no stored contacts, nothing is compared and the match flag keeps its
                    // initial false, so when addNew is set every incoming entry is added.
                    if (contactInfos != null && contactInfos.size() > 0)
                    {
                        // Both shared values are reset for each incoming entry, before its page
                        // threads are created.
                        runed[0] = 0;
                        isUpdated[0] = false;

                        pageThreads.clear();

                        // Builds pages [start, end), capping end at the contact count. When a page
                        // reaches the end, i is set past the limit to stop the loop. For example,
                        // 12 contacts with page size 3 give [0,3), [3,6), [6,9), [9,12): four
                        // threads.
                        for (int i = 0; i < 6; i++)
                        {
                            final int start = i * pageMax;
                            int end = start + pageMax;
                            if (end > contactInfos.size())
                            {
                                end = contactInfos.size();
                            }
                            final int finalEnd = end;
                            if (finalEnd == contactInfos.size())
                            {
                                i = 7; // 最后一页。
                            }
                            // A final copy of the loop variable is needed so the anonymous thread
                            // can capture it.
                            final ContactInfo listinfo_t = listinfo;
                            Thread thread = new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    // Scans only this thread's page. Every way out of run, whether
                                    // it stops because another thread matched, finds a match
                                    // itself, or reaches the end of the page, increments the
                                    // counter exactly once under lockObj, which the waiting loop
                                    // depends on.
                                    ContactInfo contactInfo = null;

                                    for (int j = start; j < finalEnd; j++)
                                    {
                                        contactInfo = contactInfos.get(j);
                                        // 如果已经更新完成。
                                        if (isUpdated[0])
                                        {
                                            synchronized (lockObj)
                                            {
                                                runed[0]++;
                                            }
                                            return;
                                        }

                                        boolean sameName = isSameName(contactInfo, listinfo_t);
                                        boolean samePhone = isSamePhone(contactInfo, listinfo_t);
                                        boolean sameDept = isSameDept(contactInfo, listinfo_t);
                                        boolean samePosition = isSamePosition(contactInfo, listinfo_t);

                                        // Same name and at least one shared number. If department
                                        // and position also match, nothing is queued; otherwise a
                                        // merged copy goes to updateList.
                                        if (sameName && samePhone) // 完全相同
                                        {
                                            // 已经更新。
                                            isUpdated[0] = true;
                                            if (sameDept && samePosition) // 且已部门，职位相同。
                                            {
                                                // 不更新。
                                            }
                                            else
                                            {
                                                // mergeContact runs on the object returned by
                                                // clone(), not on the entry in contactInfos, which
                                                // later incoming entries are still compared against.
                                                ContactInfo temp = contactInfo.clone();
                                                mergeContact(temp, listinfo_t);
                                                synchronized (lockObj)
                                                {
                                                    updateList.add(temp);
                                                }
                                            }
                                            synchronized (lockObj)
                                            {
                                                runed[0]++;
                                            }
                                            return;
                                        }
                                        else if (sameName || (samePhone && isNotEmpPhone(contactInfo)))
                                        {
                                            boolean shouldUpdate =
                                                    alertAllUpdate ? true : (sameDept && samePosition);

                                            ContactInfo temp = contactInfo.clone();
                                            mergeContact(temp, listinfo_t);
                                            synchronized (lockObj)
                                            {
                                                if (shouldUpdate)
                                                {
                                                    updateList.add(temp);
                                                }
                                                else
                                                {
                                                    tipList.add(temp);
                                                }
                                            }
                                            // 已经更新。
                                            isUpdated[0] = true;
                                            synchronized (lockObj)
                                            {
                                                runed[0]++;
                                            }
                                            return;
                                        }
                                    }

                                    synchronized (lockObj)
                                    {
                                        runed[0]++;
                                    }
                                }
                            };

                            pageThreads.add(thread);
                        }

                        // All pages are started before waiting, so they scan at the same time.
                        for (int i = 0; i < pageThreads.size(); i++)
                        {
                            pageThreads.get(i).start();
                        }

                        // 是否完成。
                        while (runed[0] != pageThreads.size())
                        {
                            try
                            {
                                // Polls every 5 ms until the counter equals the number of page
                                // threads for this entry.
                                sleep(5);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Only entries that no page matched become additions.
                    if (addNew && !isUpdated[0])
                    { // 未存在更新。
                        addlist.add(listinfo); // 新增。
                    }

                }
                Log.e("dqdp-android", "总共有更新：" + updateList.size() + "新增:" + addlist.size());

                // When there are additions, the message object is the add list instead of
                // updateList; the updates can still be reached through the updateList field.
                Object obj = updateList;
                if (addNew && addlist.size() > 0)
                {
                    obj = addlist;// 显示
                }
                // Cleared before the message is sent, so the Handler may start another run at
                // once.
                running = false;

                h.obtainMessage(1, addNew ? addlist.size() : 0, 0, obj).sendToTarget();

            }
        }.start();

        return success;
    }

    /**
     * Combines two records for display by joining each field with "*_*", stored value first. For
     * example, names "A" and "B" become "A*_*B". String concatenation turns a null field into the
     * text "null", so a missing department gives "null*_*B". The phone and email lists get a
     * placeholder first entry when empty, so get(0) has something to read. The method changes
     * contactInfo itself and returns it.
     */
    public ContactInfo mergeContact(ContactInfo contactInfo, ContactInfo listinfo)
    {
        contactInfo.setName(contactInfo.getName() + "*_*" + listinfo.getName());

        if (contactInfo.getPhoneList() == null)
        {
            contactInfo.setPhoneList(new ArrayList<ContactInfo.PhoneInfo>());
        }
        if (contactInfo.getPhoneList().isEmpty())
        {
            contactInfo.getPhoneList().add(new ContactInfo.PhoneInfo());
        }
        if (listinfo.getPhoneList() == null || listinfo.getPhoneList().isEmpty())
        {
            // When listinfo has no phone, the separator is still appended, for example "123"
            // becomes "123*_*". A placeholder entry contributes "null" as its stored part.
            contactInfo.getPhoneList().get(0).number = contactInfo.getPhoneList().get(0).number
                    + "*_*";
        }
        else
        {

            contactInfo.getPhoneList().get(0).number = contactInfo.getPhoneList().get(0).number +
                    "*_*" + listinfo.getPhoneList().get(0).number;
        }

        if (contactInfo.getEmail() == null)
        {
            contactInfo.setEmail(new ArrayList<ContactInfo.EmailInfo>());
        }
        if (contactInfo.getEmail().isEmpty())
        {
            contactInfo.getEmail().add(new ContactInfo.EmailInfo());
        }
        // Emails follow the same rule as phones: only the first entry of each list takes part, and
        // the separator is always added.
        if (listinfo.getEmail() == null || listinfo.getEmail().isEmpty())
        {
            contactInfo.getEmail().get(0).email = contactInfo.getEmail().get(0).email
                    + "*_*";
        }
        else
        {
            contactInfo.getEmail().get(0).email = contactInfo.getEmail().get(0).email
                    + "*_*" + listinfo.getEmail().get(0).email;
        }

        // Department, position and short number are joined the same way, with no null handling
        // beyond string concatenation.
        contactInfo.setDeptName(contactInfo.getDeptName() + "*_*" + listinfo.getDeptName());

        contactInfo.setPosition(contactInfo.getPosition() + "*_*" + listinfo.getPosition());

        contactInfo.setShortMobile(contactInfo.getShortMobile() + "*_*" + listinfo.getShortMobile());

        return contactInfo;

    }

    /**
     * Applies additions in chunks and always returns 0. total starts at 1 and grows by one per
     * contact, so it is one ahead of the count added. A chunk is applied when total reaches a
     * multiple of 50 other than the list size, that is after 49, 99, 149… contacts. For example,
     * 120 contacts are applied as 49, then 50, and the remaining 21 after the loop. Progress goes
     * out as message 2 with arg1 = total and arg2 = size; completion goes out as message 3 with
     * updateList. An exception skips message 3 and the clear, but chunks already applied remain.
     */
    public int batchInsertContact(Handler h, List<ContactInfo> addlist)
    {
        int success = 0;
        try
        {
            // 批量新增。
            if (!addlist.isEmpty())
            { // 操作列表。
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                int rowIndex = 0; // 行索引。
                int total = 1;
                for (ContactInfo contactInfo : addlist)
                { // 新增通讯录。
                    addLocalContact(contactInfo, ops, rowIndex);
                    // Each contact adds exactly six operations, so the next contact's raw contact
                    // insert is at the old index plus 6.
                    rowIndex += 6; // 每个联系人6个操作。
                    // 总数 + 1.
                    total++;
                    // 每次操作50条。
                    if (total > 49 && total % 50 == 0 && (total != addlist.size()))
                    {
                        // 提交本批新增
                        resolver.applyBatch(

                        ContactsContract.AUTHORITY, ops);
                        ops.clear();
                        // The operation list was just cleared, so back references restart at index
                        // 0.
                        rowIndex = 0;
                        h.obtainMessage(2, total, addlist.size()).sendToTarget();
                    }
                }
                // 最后不完整的操作信息。
                if ((total % 50 != 0) || (total == addlist.size()))
                {
                    // 提交剩余新增
                    resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                }

                // Sent only when every chunk was applied without an exception.
                h.obtainMessage(3, addlist.size(), addlist.size(), updateList).sendToTarget();

                // Empties the caller's list after a complete run.
                addlist.clear();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Adds each contact in its own applyBatch and counts only the successes. Progress goes out as
     * message 2 while the count is below the list size, and message 3 with updateList when it
     * reaches it. If any add fails, the count never reaches the size, so only message 2 is sent.
     */
    public int batchInsertContact1(Handler h, List<ContactInfo> addlist)
    {
        int success = 0;
        // 批量新增。
        if (!addlist.isEmpty())
        {
            for (ContactInfo contactInfo : addlist)
            { // 新增通讯录。
                success = addLocalContact(contactInfo) ? success + 1 : success;
                if (success < addlist.size())
                {
                    // 新增进度。
                    h.obtainMessage(2, success, addlist.size()).sendToTarget();
                }
                else
                {
                    // 新增全部成功。
                    h.obtainMessage(3, success, 0, updateList)
                            .sendToTarget();
                }
            }
            // The caller's list is emptied whether or not every add succeeded.
            addlist.clear();
        }

        return success;
    }

    /**
     * All updates go into one batch. The returned count is the size of list, or 0 when the batch
     * fails; the failure is logged.
     */
    public int batchUpdateContact(List<ContactInfo> list)
    {

        // 批量更新。
        ArrayList<ContentProviderOperation> ops =

        new ArrayList<ContentProviderOperation>();
        // Each entry selects its raw contact through getRowId(), so it must carry the raw id set
        // by queryContactAll or queryContactsById.
        for (ContactInfo listinfo : list)
        { // 更新指定的通讯录。
            updateLocalContact(listinfo, ops);
        }
        try
        {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (Exception e)
        {
            Log.e("dqdp-android", e.getMessage(), e);
            return 0;
        }

        return list.size();
    }

    /**
     * 删除未实现，始终返回true
     * 
     * @param raw_id :raw_id由通讯录中获取
     * @return true
     */
    public boolean delete(int raw_id)
    {
        return true;
    }

    public static boolean isNullOrEmpty(String str)
    {
        // Tests "null" first because equalsIgnoreCase(null) returns false rather than throwing,
        // and str == null short-circuits before trim. null, "null" in any case, "" and
        // whitespace-only strings such as "  " all count as empty.
        return "null".equalsIgnoreCase(str) || str == null || "".equals(str.trim());
    }

}
