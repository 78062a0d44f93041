/*
 * Contract for writing the contact at a cursor's current position to an XML serializer.
 */
package com.norlenia.contactlibs.strategy;

import android.content.ContentResolver;
import android.database.Cursor;

import org.xmlpull.v1.XmlSerializer;

public interface IBackupBaseContract {
    void writeDataToFile(XmlSerializer serializer, Cursor cur, ContentResolver resolver, String brand, String version);
}
