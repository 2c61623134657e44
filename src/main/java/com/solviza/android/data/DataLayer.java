/*
 * Stores and reads contact groups, notification exclusions and post bookmarks in a local SQLite
 * database obtained from a DbHelper. Each public method opens the database itself and closes it in
 * its finally block, so no handle is kept between calls. A group is written as one groups row plus
 * one friends row per contact, keyed by the generated groupId. It is read back by joining the two
 * tables and folding the rows into GroupModel objects. mergeGroup runs removeGroup and insertGroup
 * inside one transaction. The id-list readers return null rather than an empty list.
 */
package com.solviza.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.solviza.android.Extras.DbHelper;
import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.GroupModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Perform CRUD
 */

public class DataLayer {
    /**
     * The column order in these statements fixes the positional bind indexes used in insertGroup,
     * e.g. groupId is parameter 3 of the contact insert.
     */
    private String INSERT_GROUP         = "INSERT INTO groups (name) VALUES (?)";
    private String INSERT_CONTACT       = "INSERT INTO friends (displayName, phone, groupId, contactId) VALUES (?,?,?,?)";
	/**
	 * OR IGNORE turns an insert that conflicts with a uniqueness constraint on the table into a
	 * silent no-op instead of an error.
	 */
	private static final String INSERT_NOTIFICATION_ID = "INSERT OR IGNORE INTO notifications_blacklist (NotificationId, ExpirationDate) VALUES (?,?)";
	private static final String INSERT_POST_BOOKMARK = "INSERT OR IGNORE INTO post_bookmark (PostId, ExpirationDate) VALUES (?,?)";
	/**
	 * SQLite has no TRUNCATE, so an unfiltered DELETE is used to clear every bookmark row.
	 */
	private static final String TRUNCATE_POST_BOOKMARK = "DELETE FROM post_bookmark";

    /**
     * Source of every database handle here; each method gets its own handle and closes it before
     * returning.
     */
    private DbHelper _dbHelper;

    public DataLayer(Context context){
        _dbHelper = new DbHelper(context);
    }

    /**
     * The group row is inserted first because its generated id becomes the groupId of every friend
     * row. An empty contacts list still creates the group row, but the inner joins in the select
     * methods then never return it.
     */
    public void insertGroup(String groupName, List<FriendModel> contacts)
    {
        SQLiteStatement statement = null;
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        try
        {
            statement = db.compileStatement(INSERT_GROUP);
            statement.bindString(1, groupName);
            // executeInsert returns the rowid of the new groups row, which is bound below as each
            // contact's group key.
            Long groupId = statement.executeInsert();
            statement.close();

            statement = db.compileStatement(INSERT_CONTACT);

            for(FriendModel contact : contacts)
            {
                statement.bindString(1, contact.getFullName());
                statement.bindString(2, contact.getPhone());
                statement.bindLong(3, groupId);
                statement.bindLong(4, contact.getContactId());
                statement.execute();
                // One compiled statement is reused for all contacts; clearing bindings after each
                // row keeps values from one contact out of the next.
                statement.clearBindings();
            }
        }
        finally
        {
            if(statement != null) statement.close();
            if(db != null) db.close();
        }
    }

    /**
     * Returns one GroupModel per group that has at least one friend, in HashMap iteration order
     * rather than by groupId.
     */
    public List<GroupModel> selectAllGroups()
    {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();
        Cursor cursor = null;
        HashMap<Long, GroupModel> groupHash = new HashMap<Long, GroupModel>();

        try
        {
            cursor = db.rawQuery("SELECT " +
                                        "g.groupId, " +
                                        "g.name, " +
                                        "f.displayName, " +
                                        "f.phone, " +
                                        "f.contactId " +
                                    "FROM groups g " +
                                    "INNER JOIN friends f " +
                                        "ON g.groupId = f.groupId " +
                                    "order by g.groupId, f.friendId", null);

            // Rows arrive sorted by groupId then friendId. Example: rows (1,A,x), (1,A,y), (2,B,z)
            // yield group 1 with members x and y and group 2 with member z.
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    Long groupId = cursor.getLong(0);

                    // The first row of a group creates its GroupModel, taking the name from column
                    // 1; later rows only append a member. Rows whose groupId is 0 or below are
                    // never added.
                    if(groupId != null && groupHash.containsKey(groupId)) {
                        groupHash.get(groupId).getMembers().add(new FriendModel(cursor.getString(2), null, null, cursor.getString(3), null, null, cursor.getLong(4)));
                    }
                    else if(groupId != null && groupId > 0) {
                        List<FriendModel> contacts = new ArrayList<FriendModel>();
                        contacts.add(new FriendModel(cursor.getString(2), null, null, cursor.getString(3), null, null, cursor.getLong(4)));
                        groupHash.put(groupId, new GroupModel(contacts, cursor.getString(1), groupId.toString()));
                    }
                }
                while (cursor.moveToNext());
            }

            return new ArrayList<GroupModel>(groupHash.values());
        }
        finally
        {
            if(db != null) db.close();
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Runs the same join restricted to one id and returns null when the group does not exist or
     * has no friend rows.
     */
    public GroupModel selectGroup(long groupId)
    {
        GroupModel group = null;
        SQLiteDatabase db = _dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("select " +
                                    "g.groupId, " +
                                    "g.name, " +
                                    "f.displayName, " +
                                    "f.phone, " +
                                    "f.contactId " +
                                 "from groups g " +
                                 "inner join friends f " +
                                    "on g.groupId = f.groupId " +
                                 "where g.groupId = " + String.valueOf(groupId) + " " +
                                 "order by g.groupId, f.friendId", null);
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    // All rows share one groupId, so the first row builds the group and each later
                    // row becomes a member.
                    if(group != null) {
                        group.getMembers().add(new FriendModel(cursor.getString(2), null, null, cursor.getString(3), null, null, cursor.getLong(4)));
                    }
                    else
                    {
                        List<FriendModel> contacts = new ArrayList<FriendModel>();
                        contacts.add(new FriendModel(cursor.getString(2), null, null, cursor.getString(3), null, null, cursor.getLong(4)));
                        group = new GroupModel(contacts, cursor.getString(1), String.valueOf(groupId));
                    }
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            if(db != null) db.close();
            if(cursor != null) cursor.close();
        }

        return group;
    }

    /**
     * The contacts are stored under a newly generated group id, not under the groupId passed in.
     * One transaction covers both steps, so a failed insert leaves the old group as it was.
     */
    public void mergeGroup(String groupName, List<FriendModel> contacts, Long groupId) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        // removeGroup and insertGroup each close the database once, so it is held open for them.
        db.acquireReference();
        db.acquireReference();
        db.beginTransaction();
        try {
            removeGroup(groupId);
            insertGroup(groupName, contacts);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            // The closes in removeGroup and insertGroup release the two extra references, and this
            // close drops the last one.
            db.close();
        }
    }

    /**
     * Friend rows are deleted before the group row so no friend is left pointing at a removed
     * group. Errors are printed and swallowed, so callers cannot tell whether anything was
     * deleted.
     */
    public void removeGroup(long groupId) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        try {
            db.delete("friends", "groupId = (?)", new String[] { String.valueOf(groupId) });
            db.delete("groups", "groupId = (?)", new String[] { String.valueOf(groupId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null) db.close();
        }
    }

	/**
	 * Add the notification id to a list of excluded ids
	 */
	public void addNotificationExclusion(long notificationId, long expirationDate) {
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		try {
			SQLiteStatement statement;
			statement = db.compileStatement(INSERT_NOTIFICATION_ID);
			statement.bindLong(1, notificationId);
			statement.bindLong(2, expirationDate);
			statement.executeInsert();
			statement.clearBindings();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(db != null) db.close();
		}
	}

	/**
	 * Returns null both when the table is empty and when the query fails, so callers must
	 * null-check rather than test for an empty list.
	 */
	public List<Long> getExcludedNotificationIds(){
		ArrayList <Long> notificationIds = null;
		SQLiteDatabase db = _dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select NotificationId from notifications_blacklist", null);
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				notificationIds = new ArrayList <Long>();
				do
				{
					notificationIds.add(cursor.getLong(0));
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// a failed read yields no list, not a partial one
			notificationIds = null;
		}
		finally
		{
			if(db != null) db.close();
			if(cursor != null) cursor.close();
		}
		return notificationIds;
	}

	/**
	 * Follows the same pattern as addNotificationExclusion against post_bookmark: a conflicting
	 * row is ignored and any error is only printed.
	 */
	public void addPostBookmark(long postId, long expirationDate) {
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		try {
			SQLiteStatement statement;
			statement = db.compileStatement(INSERT_POST_BOOKMARK);
			statement.bindLong(1, postId);
			statement.bindLong(2, expirationDate);
			statement.executeInsert();
			statement.clearBindings();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(db != null) db.close();
		}
	}

	public void removePostBookmarks(){
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		try {
			SQLiteStatement statement;
			statement = db.compileStatement(TRUNCATE_POST_BOOKMARK);
			// The count of removed rows returned here is discarded.
			statement.executeUpdateDelete();
			statement.clearBindings();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(db != null) db.close();
		}
	}

	/**
	 * Like getExcludedNotificationIds, this returns null for an empty table as well as on error.
	 * Since the query has no ORDER BY, ids come back in whatever order SQLite reads them.
	 */
	public List<Long> getPostBookmarkIds(){
		ArrayList <Long> postIds = null;
		SQLiteDatabase db = _dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select PostId from post_bookmark", null);
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				postIds = new ArrayList <Long>();

				do
				{
					postIds.add(cursor.getLong(0));
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// a failed read yields no list, not a partial one
			postIds = null;
		}
		finally
		{
			if(db != null) db.close();
			if(cursor != null) cursor.close();
		}
		return postIds;
	}

}
