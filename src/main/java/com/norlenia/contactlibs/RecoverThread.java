/*
 * Restores a range of a contact list into the device contacts database on its own thread. The
 * constructor stores an index range, a shared operation list and a per-model strategy. For each
 * contact, run has the strategy append that contact's insert operations to the list, submits the
 * list as one batch, and then empties it. Each contact therefore goes in its own batch, so a
 * failure in one does not undo the others.
 */
package com.norlenia.contactlibs;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.norlenia.contactlibs.strategy.IRecoverBaseContract;
import com.norlenia.utillib.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分发每个手机自己的
 */
public class RecoverThread extends Thread {

    ContactService.IProgressListner listner;
    private int end;
    private List<ContactInfo> contactInfos;
    int rawContactInsertIndex;
    /**
     * Filled by the strategy for one contact, then cleared after that contact's batch.
     */
    private ArrayList<ContentProviderOperation> ops;
    private int num;
    private Context mContext;
    private String systemModel;
    private String systemVersion;
    /**
     * Builds the model-specific operations for one contact; run reaches it only through
     * recoverDataToContactsDB.
     */
    private IRecoverBaseContract recoverBaseStragey;

    public RecoverThread(int start, int end, List<ContactInfo> contactInfos, int rawContactInsertIndex, ArrayList<ContentProviderOperation> ops, int num, Context mContext, String systemModel, String systemVersion, IRecoverBaseContract recoverBaseContract) {
        this.start = start;
        this.end = end;
        this.contactInfos = contactInfos;
        this.rawContactInsertIndex = rawContactInsertIndex;
        this.ops = ops;
        this.num = num;
        this.mContext = mContext;
        this.systemModel = systemModel;
        this.systemVersion = systemVersion;
        this.recoverBaseStragey = recoverBaseContract;
        LogUtil.e("111", "start: " + start);
        LogUtil.e("111", "legnth: " + end);
    }

    private int start;

    @Override
    public void run() {
        super.run();
        // Half-open range: start=0, end=3 handles indices 0, 1 and 2, giving three applyBatch
        // calls; end above contactInfos.size() makes get throw.
        for (int i = start; i < end; i++) {
//           加入数组;
            recoverDataToContactsDB(contactInfos, i, rawContactInsertIndex, null, ops, num, mContext, systemModel, systemVersion);
            try {
                // A failure is only printed, so the loop moves on and the failed contact is not
                // retried.
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } finally {
                // Clearing in finally keeps a failed batch's operations from being resubmitted
                // with the next contact.
                ops.clear();
            }
            LogUtil.e("111", "run: index " + i);
        }
    }

    private void recoverDataToContactsDB(List<ContactInfo> contactInfos, int index, int rawContactInsertIndex, ContentResolver cr, ArrayList<ContentProviderOperation> operations, int num, Context context, String systemModel, String systemVersion) {

        ContactInfo contactInfo = contactInfos.get(index);
        // The strategy receives whatever cr holds; run always passes null for it.
        recoverBaseStragey.recoverDataToContactsDB(contactInfo, rawContactInsertIndex, cr, operations, systemModel, systemVersion);
    }

}
