/*
 * Collects the device owner's account name, email, contact name and phone number once, during
 * construction. It reads the first Google account, finds contact email rows equal to that account
 * name, and then reads phone rows for the contact id found. All fields start as empty strings, so
 * a value not found reads as "" rather than null, unless a contact row itself holds null. The
 * setters only overwrite the stored values.
 */
package com.dornera.ezgeocapture.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class OwnerInfo {

    // Context
    private Context                     m_context;

    // Account manager
    private AccountManager              m_accountManager;

    // Contact id
    private String                      m_contactId;

    // Email id
    private String                      m_emailId;

    // Phone number
    private String                      m_phoneNum;

    // Contact account informatin
    private String                      m_accountName;

    // Contact name
    private String                      m_OwnerName;

    // Constructor
    public OwnerInfo(Context context) {
        // Empty defaults keep the getters non-null when there is no account or no matching
        // contact.
        m_contactId = "";
        m_emailId = "";
        m_phoneNum = "";
        m_accountName = "";
        m_OwnerName = "";

        m_context = context;
        m_accountManager = AccountManager.get(context);

        // Fetch account details.
        fetchAccountDetails();
    }

    // Fetches the email id of the owner.
    private final void fetchAccountDetails() {
        // Only the first "com.google" account is used; with none, every field stays "".
        Account[] accounts = m_accountManager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            if (accounts[0].name != null) {
                m_accountName = accounts[0].name;

                // Looks up the email rows matching the account name.
                ContentResolver cr = m_context.getContentResolver();
                // Matches email rows whose address equals the account name exactly.
                Cursor emailCur = cr.query(Email.CONTENT_URI, null, Email.DATA + " = ?", new String[] { m_accountName }, null);

                // Runs through all the query results and keeps the contact id and email of the last row.
                while(emailCur.moveToNext()) {
                    // Each row overwrites the id and email, so with several matches the last row's
                    // values remain.
                    m_contactId = emailCur.getString(emailCur.getColumnIndex(Email.CONTACT_ID));
                    m_emailId = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
                    String newName = emailCur.getString(emailCur.getColumnIndex(Email.DISPLAY_NAME));

                    // Fetch the longest name.
                    if (m_OwnerName == null || newName.length() > m_OwnerName.length()) {
                        m_OwnerName = newName;
                    }
                }

                emailCur.close();

                // Using the email contact id, we look up the phone number.
                if (m_contactId != null) {
                    Cursor phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[]{m_contactId}, null);
                    while (phoneCursor.moveToNext()) {
                        // Each phone row overwrites the number, so the last row's number remains.
                        m_phoneNum = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA));
                    }
                    phoneCursor.close();
                }
            }
        }
    }

    public String getEmailId() {
        return m_emailId;
    }

    public void setEmailId(String emailId) {
        this.m_emailId = emailId;
    }

    public String getPhoneNum() {
        return m_phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.m_phoneNum = phoneNum;
    }

    public String getAccountName() {
        return m_accountName;
    }

    public void setAccountName(String accountName) {
        this.m_accountName = accountName;
    }

    public String getOwnerName() {
        return m_OwnerName;
    }

    public void setOwnerName(String ownerName) {
        this.m_OwnerName = ownerName;
    }
}
