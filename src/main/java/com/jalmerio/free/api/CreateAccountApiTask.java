/*
 * Runs the account-creation command. It reuses GetAccountApiTask's login identity, reply parsing
 * and listener callbacks, but encrypts with the account-creation key and adds a Pw element
 * carrying the get-account key.
 */
package com.jalmerio.free.api;

import android.support.annotation.NonNull;
import android.util.Base64;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateAccountApiTask extends GetAccountApiTask {
    @Override
    String getCommand() {
        return "CreateAccount";
    }

    public CreateAccountApiTask(GetAccountListener listener, String userLogin, String userPassword) {
        super(listener, userLogin, userPassword);
    }

    /**
     * Replaces the parent's get-account key for both encrypting and decrypting this exchange.
     */
    @Override
    public byte[] getCurrentKey() {
        Account acc = Account.getInstance();
        return acc.getKeyForCreateAccount();
    }

    @NonNull
    @Override
    protected Document getRequestDocument() throws ParserConfigurationException {
        Document doc = super.getRequestDocument();
        Account acc = Account.getInstance();

        Element pwEl = doc.createElement("Pw");
        // NO_WRAP keeps the Base64 text on one line, with no newline inside the element.
        pwEl.setTextContent(Base64.encodeToString(acc.getKeyForGetAccount(), Base64.NO_WRAP));
        doc.getDocumentElement().appendChild(pwEl);

        return doc;
    }
}
