/*
 * Static helpers for the contacts provider's groups table. They look up a group by title, create a
 * group, link a raw contact to a group through a membership data row, write a group's title into
 * backup XML, and delete one or all groups. createGroup chains getGroupByTitle, delete and
 * getGroupCount, and deletions use the groups URI with the sync-adapter flag.
 */
package com.norlenia.contactlibs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public class ContentResolverUtils {
    /**
     * Visits every group with this title and keeps the id of the last row. Returns -1 when nothing
     * matched or the last title read was empty.
     */
    public static int getGroupByTitle(ContentResolver resolver, String title) {
        String groupTitle = "";
        int groupId = -1;
        Cursor cursor = resolver.query(
                Groups.CONTENT_URI,
                new String[]{Groups._ID, Groups.TITLE},
                Groups.TITLE + "=?", new String[]{title},
                null);
        Log.d("111", "getCount: " + cursor.getCount());
        while (cursor.moveToNext()) {
            groupId = cursor.getInt(cursor.getColumnIndex(Groups._ID));
            groupTitle = cursor.getString(cursor
                    .getColumnIndex(Groups.TITLE));
        }
        if (TextUtils.isEmpty(groupTitle)) {
            groupId = -1;
        }
        cursor.close();
        return groupId;
    }

    /**
     * A null or empty title returns -1 without touching the provider.
     */
    public static long createGroup(ContentResolver resolver, String title) {
        long groupId = -1;
        if (TextUtils.isEmpty(title)) {
            return groupId;
        }
        // For a title that is found, delete first counts groups with that id. That count is
        // normally at least one, so delete returns false and the existing id is returned without
        // an insert.
        groupId = getGroupByTitle(resolver, title);
        if (groupId != -1) {
            if (delete(resolver, groupId)) groupId = -1;
        }
        if (groupId == -1) {
            ContentValues values = new ContentValues();
            values.put(Groups.TITLE, title);
            Uri uri = resolver.insert(Groups.CONTENT_URI, values);
            groupId = ContentUris.parseId(uri);
        }
        return groupId;
    }

    /**
     * The id given as contactId is stored as the raw contact id of a group-membership data row,
     * and GroupId is stored in DATA1.
     */
    public static void saveRelationship(ContentResolver resolver,
                                        long GroupId, long contactId) {
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.GroupMembership.RAW_CONTACT_ID, contactId);
        values.put(CommonDataKinds.GroupMembership.DATA1, GroupId);
        values.put(Data.MIMETYPE,
                CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        resolver.insert(Data.CONTENT_URI,
                values);
    }

    /**
     * Writes the title under a groupTitle tag only when a group with this id exists; otherwise
     * nothing is serialized.
     */
    public static void findOneById(int groupId,
                                   ContentResolver resolver,
                                   XmlSerializer serializer) {
        Cursor cursor = resolver.query(Groups.CONTENT_URI,
                null, Groups._ID + "=?",
                new String[]{groupId + ""}, null);

        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(Groups._ID));

            String groupTitle = cursor.getString(cursor
                    .getColumnIndex(Groups.TITLE));
            SerializerUtil.serializeData(serializer, groupTitle, "groupTitle");
            Log.d("111", "findOneById: " + groupTitle);
        }
        cursor.close();
    }

    /**
     * Deletes only when getGroupCount finds no group with this id. Returns true only if the
     * provider reports deleted rows.
     */
    public static boolean delete(ContentResolver resolver,
                                 long groupid) {
        int count = getGroupCount(resolver, groupid);
        if (count > 0) {
            return false;
        }
        Uri uri = Uri.parse(Groups.CONTENT_URI
                + "?caller_is_syncadapter=true");
        count = resolver.delete(uri, Groups._ID + " = '"
                + groupid + "'", null);
        return count > 0;
    }

    /**
     * A null selection removes every group the provider returns for this URI.
     */
    public static void deleteAllGroup(ContentResolver resolver) {
        Uri uri = Uri.parse(Groups.CONTENT_URI
                + "?caller_is_syncadapter=true");
        resolver.delete(uri, null, null);

    }

    /**
     * Returns 0 when the query yields no cursor.
     */
    public static int getGroupCount(ContentResolver resolver,
                                    long groupId) {
        int count = 0;
        Cursor dataCusor = resolver.query(Groups.CONTENT_URI,
                new String[]{Groups._ID},
                Groups._ID + "='" + groupId + "'", null, null);
        if (dataCusor != null) {
            count = dataCusor.getCount();
            dataCusor.close();
        }
        return count;
    }
}
