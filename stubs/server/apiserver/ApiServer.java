// Stand-in for the app's API server (the maker's, which can't be had): a small working server on
// 127.0.0.1 that speaks the app's protocol. A request is "id|body|salt|iv", each part in Base64:
// the id is AES-encrypted with the static key, the body with a key made from the salt and the key
// that belongs to that id (PHPStringCipher's scheme). Replies are encrypted the same way, or are
// plain "error|<code>|<description>". Accounts live in memory while it runs; the VPN servers are
// read from servers.txt beside this file.
// Run alone from the project folder: java stubs/server/apiserver/ApiServer.java [port]
package apiserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    /** The port of the app's api_url setting. */
    public static final int PORT = 8765;
    // Shared with the app: ApiTask's static key and Account's salt for the CreateAccount key
    static final String STATIC_KEY = "JalmeRio-Static!";
    static final String SALT_CREATE_ACCOUNT = "jalmerio-create-account";
    static final int MAX_MACHINES = 3;

    static class Account {
        String id;
        String login;
        byte[] loginKey;
        byte[] key;
        String vpnPassword;
        Set<String> machines = new HashSet<>();
    }

    private final Map<String, Account> byId = new HashMap<>();
    private final Map<String, Account> byLogin = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String reply;
            try {
                reply = handle(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                reply = "error|-1|Bad request";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Each command comes encrypted with its own key: GetData with the account's key, GetAccount
     * with the key that CreateAccount kept for the login, CreateAccount with one made from the
     * login. A body that none of them opens belongs to no account that this server knows.
     */
    synchronized String handle(String request) throws Exception {
        String[] parts = request.split("\\|");
        byte[] iv = decode(parts[3]);
        String id = new String(aes(Cipher.DECRYPT_MODE, STATIC_KEY.getBytes(), iv, decode(parts[0])));
        Map<String, byte[]> keys = new HashMap<>();
        if (byId.containsKey(id)) keys.put("GetData", byId.get(id).key);
        if (byLogin.containsKey(id)) keys.put("GetAccount", byLogin.get(id).loginKey);
        keys.put("CreateAccount", sha256((id + "||" + SALT_CREATE_ACCOUNT).getBytes()));
        for (Map.Entry<String, byte[]> key : keys.entrySet()) {
            String text;
            try {
                text = new String(aes(Cipher.DECRYPT_MODE, bodyKey(key.getValue(), decode(parts[2])), iv, decode(parts[1])));
            } catch (GeneralSecurityException wrongKey) {
                continue;
            }
            if (key.getKey().equals(field(text, "Command"))) {
                return answer(key.getKey(), id, text, key.getValue());
            }
        }
        return "error|16|Unknown account";
    }

    private String answer(String command, String id, String request, byte[] key) throws Exception {
        String xml;
        if (command.equals("CreateAccount")) {
            if (byLogin.containsKey(id)) return "error|20|Login already exists";
            Account acc = new Account();
            acc.id = Integer.toString(1001 + byId.size());
            acc.login = id;
            acc.loginKey = decode(field(request, "Pw"));
            acc.key = randomBytes(16);
            acc.vpnPassword = Base64.getEncoder().encodeToString(randomBytes(9));
            byId.put(acc.id, acc);
            byLogin.put(id, acc);
            xml = accountXml(acc);
        } else if (command.equals("GetAccount")) {
            xml = accountXml(byLogin.get(id));
        } else {
            Account acc = byId.get(id);
            String muid = field(request, "MUID");
            if (!acc.machines.contains(muid) && acc.machines.size() >= MAX_MACHINES) {
                return "error|19|Too many devices";
            }
            acc.machines.add(muid);
            StringBuilder servers = new StringBuilder();
            for (String line : Files.readAllLines(Paths.get("stubs/server/apiserver/servers.txt"))) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                servers.append("<Server><ID>").append(f[0]).append("</ID><Address>").append(f[1])
                        .append("</Address><Name>").append(f[2]).append("</Name><Country>").append(f[3])
                        .append("</Country><Protocols>").append(f[4]).append("</Protocols></Server>");
            }
            xml = "<Response><Login>vpn" + acc.id + "</Login><Password>" + acc.vpnPassword
                    + "</Password><Servers>" + servers + "</Servers></Response>";
        }
        byte[] iv = randomBytes(16);
        byte[] salt = randomBytes(16);
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(aes(Cipher.ENCRYPT_MODE, STATIC_KEY.getBytes(), iv, id.getBytes()))
                + "|" + b64.encodeToString(aes(Cipher.ENCRYPT_MODE, bodyKey(key, salt), iv, xml.getBytes(StandardCharsets.UTF_8)))
                + "|" + b64.encodeToString(salt) + "|" + b64.encodeToString(iv);
    }

    private static String accountXml(Account acc) {
        return "<Response><Account><AccountId>" + acc.id + "</AccountId><Ak>"
                + Base64.getEncoder().encodeToString(acc.key) + "</Ak></Account></Response>";
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** sha256(salt + "|" + sha256(key)), as PHPStringCipher.getKeyAES makes it. */
    private static byte[] bodyKey(byte[] key, byte[] salt) throws GeneralSecurityException {
        byte[] hash = sha256(key);
        byte[] both = new byte[salt.length + 1 + hash.length];
        System.arraycopy(salt, 0, both, 0, salt.length);
        both[salt.length] = '|';
        System.arraycopy(hash, 0, both, salt.length + 1, hash.length);
        return sha256(both);
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new ApiServer(port);
        System.out.println("API server stand-in on 127.0.0.1:" + port);
    }
}
