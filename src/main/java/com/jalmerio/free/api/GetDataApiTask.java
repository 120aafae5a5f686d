/*
 * Downloads VPN credentials and the server list with the GetData command, using the base class's
 * account id and key. The parser reads Login, Password, and each Server's ID, Address, Name,
 * Country and Protocols bitmask into fields on the worker thread. onPostExecute then stores them
 * in the shared Account and calls onGetData. A cancelled task instead passes lastApiError to
 * onGetDataError.
 */
package com.jalmerio.free.api;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetDataApiTask extends ApiTask {
    GetDataListener mListener;
    public interface GetDataListener {
        void onGetData();
        void onGetDataError(ApiError apiError);
    }

    /**
     * Reassigned at the start of each parse, so only the servers from the latest reply are kept.
     */
    List<Server> servers = new ArrayList<>();
    String vpnLogin;
    String vpnPassword;

    public GetDataApiTask(GetDataListener listener) {
        mListener = listener;
    }

    @Override
    String getCommand() {
        return "GetData";
    }

    @Override
    void parseResponseDocument(Document doc) throws Exception {
        servers = new ArrayList<>();
        // getElementsByTagName searches the whole document, so the first Login and Password
        // elements anywhere are used.
        vpnLogin = doc.getElementsByTagName("Login").item(0).getTextContent();
        vpnPassword = doc.getElementsByTagName("Password").item(0).getTextContent();
        Element elServers = (Element)doc.getElementsByTagName("Servers").item(0);
        // Walks from the first Server element through its following siblings until none remain,
        // passing over the text between elements that formatted XML holds.
        for (Node node = elServers.getElementsByTagName("Server").item(0); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            Element elServer = (Element)node;
            Server s = new Server();
            // A non-numeric ID or Protocols value throws NumberFormatException, which cancels the
            // whole task instead of skipping that server.
            s.id = Integer.parseInt(elServer.getElementsByTagName("ID").item(0).getTextContent());
            s.address = elServer.getElementsByTagName("Address").item(0).getTextContent();
            s.name = elServer.getElementsByTagName("Name").item(0).getTextContent();
            s.country = elServer.getElementsByTagName("Country").item(0).getTextContent();
            // Starts empty, so a Protocols value of 0 leaves the server with no protocols.
            s.protocols = EnumSet.noneOf(Server.Protocol.class);
            int protocols = Integer.parseInt(elServer.getElementsByTagName("Protocols").item(0).getTextContent());
            for (Server.Protocol f : Server.Protocol.values()) {
                // A protocol whose flag is 2 is added when the value is 3 (binary 11) or 2, but
                // not when it is 1.
                if ((f.getFlag() & protocols) != 0)
                    s.protocols.add(f);
            }
            servers.add(s);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Account acc = Account.getInstance();
        acc.setVpnLogin(vpnLogin);
        acc.setVpnPassword(vpnPassword);
        acc.setServers(servers);

        mListener.onGetData();
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        // Receives either the generic -1 error or the code and description from a server "error|"
        // reply.
        mListener.onGetDataError(lastApiError);
    }
}
