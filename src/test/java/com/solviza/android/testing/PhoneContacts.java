package com.solviza.android.testing;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.DisplayNameSources;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the host's contacts provider in tests (Robolectric has none): it keeps raw contacts, data rows and
 * aggregation exceptions, answering the URIs the app uses the way the platform's provider does (account filters,
 * data/phones, data/emails, data/ID).
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    /** A fresh, empty one, registered under com.android.contacts. */
    public static PhoneContacts register() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** A phone contact as the user keeps it on the device; one named by its number has that as its name's source. */
    public static void add(long id, String name, String number, int type, String label) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts._ID, id);
        raw.put("display_name", name);
        raw.put("display_name_source", name.equals(number) ? DisplayNameSources.PHONE : DisplayNameSources.STRUCTURED_NAME);
        resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        data.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        data.put(Phone.NUMBER, number);
        data.put(Phone.TYPE, type);
        data.put(Phone.LABEL, label);
        resolver.insert(ContactsContract.Data.CONTENT_URI, data);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type, sync1, display_name,"
                + " display_name_source DEFAULT 40, in_visible_group DEFAULT 1)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3, data4, data5, data6)");
        db.execSQL("CREATE TABLE aggregation_exceptions (type, raw_contact_id1, raw_contact_id2)");
        // A data row the test inserts on its own (no raw contact) is still found by its URI.
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.account_name, r.account_type, r.display_name, r.display_name_source,"
                + " r.in_visible_group, d.raw_contact_id AS contact_id FROM data d LEFT JOIN raw_contacts r ON r._id = d.raw_contact_id");
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The caller's selection, narrowed by the URI the way the platform's provider narrows it. */
    private static String where(Uri uri, String selection, String[] args, List<String> outArgs, boolean view) {
        List<String> parts = new ArrayList<>();
        if (selection != null) parts.add("(" + selection + ")");
        if (args != null) outArgs.addAll(List.of(args));
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 1 && seg.get(1).equals("phones")) parts.add("mimetype='" + Phone.CONTENT_ITEM_TYPE + "'");
        else if (seg.size() > 1 && seg.get(1).equals("emails")) parts.add("mimetype='" + Email.CONTENT_ITEM_TYPE + "'");
        else if (seg.size() > 1) { parts.add("_id=?"); outArgs.add(seg.get(1)); }
        String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        if (name != null) {
            String account = "account_name=? AND account_type=?";
            parts.add(view || table(uri).equals("raw_contacts") ? account : "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + account + ")");
            outArgs.add(name);
            outArgs.add(uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> a = new ArrayList<>();
        String w = where(uri, selection, args, a, true);
        String t = table(uri).equals("data") ? "data_view" : table(uri);
        try (Cursor c = db.query(t, projection, w, a.toArray(new String[0]), null, null, sortOrder)) {
            // What crosses the process boundary on a device is a plain cursor (its columns found in any case): copy it into one.
            MatrixCursor copy = new MatrixCursor(c.getColumnNames());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    int type = c.getType(i);
                    row[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : type == Cursor.FIELD_TYPE_NULL ? null : c.getString(i);
                }
                copy.addRow(row);
            }
            return copy;
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {"mimetype"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (table(uri).equals("aggregation_exceptions")) {
            db.insert("aggregation_exceptions", null, values);
            return 1;
        }
        List<String> a = new ArrayList<>();
        return db.update(table(uri), values, where(uri, selection, args, a, false), a.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> a = new ArrayList<>();
        int n = db.delete(table(uri), where(uri, selection, args, a, false), a.toArray(new String[0]));
        // A raw contact's data rows go with it.
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        return n;
    }
}
