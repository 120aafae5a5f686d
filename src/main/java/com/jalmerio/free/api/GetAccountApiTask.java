/*
 * Fetches an account for a login and password. The constructor stores the credentials in the
 * shared Account, and the request is identified by the login and encrypted with the get-account
 * key. The reply's Account element yields an id and key, which onPostExecute writes into Account
 * before calling onGetAccount. Any cancellation calls onGetAccountError instead.
 */
package com.jalmerio.free.api;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetAccountApiTask extends ApiTask {
    GetAccountListener mListener;

    public interface GetAccountListener {
        void onGetAccount();
        void onGetAccountError();
    }

    String accountId;
    String accountKey;

    public GetAccountApiTask(GetAccountListener listener, String userLogin, String userPassword) {
        mListener = listener;
        // Stored before execute so that getCurrentId and getCurrentKey can read it later on the
        // worker thread.
        Account.getInstance().setUserLogin(userLogin, userPassword);
    }

    @Override
    public String getCurrentId() {
        Account acc = Account.getInstance();
        return acc.getUserLogin();
    }

    @Override
    public byte[] getCurrentKey() {
        Account acc = Account.getInstance();
        return acc.getKeyForGetAccount();
    }

    @Override
    String getCommand() {
        return "GetAccount";
    }

    @Override
    void parseResponseDocument(Document doc) throws Exception {
        // A missing Account, AccountId or Ak element gives null and a NullPointerException.
        // doInBackground catches it and cancels, so the listener gets onGetAccountError.
        Element elAccount = (Element)doc.getElementsByTagName("Account").item(0);
        accountId = elAccount.getElementsByTagName("AccountId").item(0).getTextContent();
        accountKey = elAccount.getElementsByTagName("Ak").item(0).getTextContent();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs only when the task was not cancelled, so accountId and accountKey were filled by the
     * parser.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Account acc = Account.getInstance();
        acc.setAccountId(accountId);
        acc.setAccountKey(accountKey);

        mListener.onGetAccount();
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        // No ApiError is passed here; callers can read the task's public lastApiError.
        mListener.onGetAccountError();
    }
}
