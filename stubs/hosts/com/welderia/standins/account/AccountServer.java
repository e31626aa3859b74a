/*
 * Stand-in for the app's account service (a SOAP 1.2 ASMX service, namespace http://tempuri.org/,
 * with an AuthHeader) and for the host of its policy pages, which cannot be reached from this
 * build. It listens on 127.0.0.1 only and
 *  - answers each operation ConnectVbtestServer sends (POST to any path) in SOAP 1.2:
 *    <Op>Response/<Op>Result holding the result text, from its own small user store; a wrong
 *    AuthHeader, a missing field or an unknown operation gets a SOAP Fault (HTTP 500);
 *  - serves the policy pages: GET /Acme/pp/SmartCenter/Acme-SmartCenter-<LANG>.html.
 * Point the app at it with -Dsmartcenter.account.endpoint=<endpointUrl()> and
 * -Dsmartcenter.policy.host=<policyHost()>.
 * Run on its own: java com.welderia.standins.account.AccountServer [port]
 */
package com.welderia.standins.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class AccountServer {
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String TEMPURI = "http://tempuri.org/";
    private static final Pattern POLICY = Pattern.compile("/Acme/pp/SmartCenter/Acme-SmartCenter-([A-Z]{2})\\.html");

    private final HttpServer server;

    /** The latest request: operation, AuthHeader fields and body fields (nil ones as null). */
    public volatile String lastOperation;
    public volatile Map<String, String> lastHeader = Collections.emptyMap();
    public volatile Map<String, String> lastFields = Collections.emptyMap();
    /** Registered users: e-mail -> password. */
    public final Map<String, String> users = new ConcurrentHashMap<>();

    /** Starts listening on 127.0.0.1:port (0: any free port). */
    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for smartcenter.account.endpoint. */
    public String endpointUrl() {
        return "http://127.0.0.1:" + port() + "/SmartHomeServiceTest/SmartHomeService.asmx";
    }

    /** The value for smartcenter.policy.host. */
    public String policyHost() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Matcher policy = POLICY.matcher(exchange.getRequestURI().getPath());
            if (policy.matches()) {
                send(exchange, 200, "text/html; charset=utf-8", policyPage(policy.group(1)));
            } else {
                send(exchange, 404, "text/html; charset=utf-8", "<html><body><h1>Not found</h1></body></html>");
            }
            return;
        }
        Document envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        } catch (Exception e) {
            fault(exchange, "soap:Sender", "The request is not a SOAP envelope.");
            return;
        }
        Element header = child(envelope.getDocumentElement(), SOAP12, "Header");
        Element body = child(envelope.getDocumentElement(), SOAP12, "Body");
        Element operation = body == null ? null : child(body, TEMPURI, null);
        lastHeader = fields(header == null ? null : child(header, TEMPURI, "AuthHeader"));
        lastFields = fields(operation);
        lastOperation = operation == null ? null : operation.getLocalName();
        if (!"AUTH_USERNAME".equals(lastHeader.get("Username")) || !"AUTH_PASSWORD".equals(lastHeader.get("Password"))) {
            fault(exchange, "soap:Sender", "Authentication failed.");
            return;
        }
        if (operation == null) {
            fault(exchange, "soap:Sender", "The request names no operation.");
            return;
        }
        for (Map.Entry<String, String> field : lastFields.entrySet()) {
            if (field.getValue() == null) {
                fault(exchange, "soap:Sender", field.getKey() + " is required.");
                return;
            }
        }
        String op = lastOperation;
        Map<String, String> f = lastFields;
        String result;
        switch (op) {
            case "RegisterNewUserWithCountry2":
                result = users.putIfAbsent(f.get("eMail"), f.get("password")) == null ? "OK" : "EmailAlreadyRegistered";
                break;
            case "LoginWithWelderia":
                result = f.get("password").equals(users.get(f.get("email"))) ? "OK" : "WrongEmailOrPassword";
                break;
            case "UpdateUserInfo":
                result = f.get("password").equals(users.get(f.get("eMail"))) ? "OK" : "WrongEmailOrPassword";
                break;
            case "AcceptPrivacyPolicy":
            case "AcceptMembershipContract":
                result = users.containsKey(f.get("userName")) ? "true" : "false";
                break;
            case "CreateNewPassword":
            case "CreateNewActivationKey":
                result = users.containsKey(f.get("eMail")) ? "OK" : "UserNotFound";
                break;
            case "ChangeCrmPassword":
                result = "OK";
                break;
            case "GetMembershipContract":
                result = "Membership contract (" + f.get("languageCode") + "): by using the account you accept these terms.";
                break;
            default:
                fault(exchange, "soap:Sender", "Unknown operation " + op + ".");
                return;
        }
        send(exchange, 200, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><" + op + "Response xmlns=\"" + TEMPURI + "\"><"
                + op + "Result>" + escape(result) + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>");
    }

    private static String policyPage(String language) {
        return "<html><head><title>Privacy Policy</title></head><body><h3><b>Privacy Policy (" + language + ")</b></h3>"
                + "<p>This policy explains which data the Smart Center app keeps and why.</p>"
                + "<p>Your account data is used only to sign you in and is never sold.</p></body></html>";
    }

    /** The first child element in namespace ns named name (any name when null). */
    private static Element child(Element parent, String ns, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** Child element name -> text, null for xsi:nil. */
    private static Map<String, String> fields(Element parent) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                boolean nil = "true".equals(((Element) n).getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
                fields.put(n.getLocalName(), nil ? null : n.getTextContent());
            }
        }
        return fields;
    }

    private static void fault(HttpExchange exchange, String code, String reason) throws IOException {
        send(exchange, 500, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>" + code
                + "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">" + escape(reason)
                + "</soap:Text></soap:Reason><soap:Detail /></soap:Fault></soap:Body></soap:Envelope>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Account service stand-in: -Dsmartcenter.account.endpoint=" + server.endpointUrl()
                + " -Dsmartcenter.policy.host=" + server.policyHost());
    }
}
