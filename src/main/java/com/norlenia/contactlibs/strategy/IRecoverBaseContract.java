/*
 * Contract for restoring contacts: parse a backup file into ContactInfo objects, then append
 * provider insert operations for each one to a shared batch.
 */
package com.norlenia.contactlibs.strategy;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.norlenia.contactlibs.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public interface IRecoverBaseContract {

    List<ContactInfo> getContactInfo(String brand, String version, String fromFilePath, String aesEncryption);

    void recoverDataToContactsDB(ContactInfo info, int rawContactInsertIndex, ContentResolver resolver, ArrayList<ContentProviderOperation> operations, String brand, String version);
}
