// OrgServer: a small working replacement for the organizations' server, not the real thing. It serves the phonebook,
// login (password, token, OAuth, device token), logout, billing (stored cards, bill and copay payments) and plain pages
// for the account-management and sign-in URLs, all computed from its data file (org-server.properties) and its state.
// Run: java stubs/OrgServer.java [port] [dataFile]   (defaults 8411 and stubs/org-server.properties)
// Tests: stubs.OrgServer.start(0, path) starts it in-process on a free port; stop() ends it.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every request goes through one synchronized handler, which routes on method and path: a GET of
 * /phonebook, then for an organization known to the data the paths under /org/{id}/. Answers come
 * back as JSON, XML or HTML, and any exception becomes a 400. The handler and the public getters
 * lock the same object around shared state. That state is the data loaded once from the file,
 * which payments change only in memory, plus the session and failed-attempt maps, which last only
 * while the process runs.
 */
public class OrgServer {
    private static final String[] BRANDS = {"", "Visa", "Mastercard", "American Express", "Discover", "Diners Club"};
    private static final String[] COLORS = {"primary", "secondary", "statusBar", "tint", "loginButton", "loginButtonText",
            "headerText", "background"};
    private static final Pattern PAIR = Pattern.compile(
            "\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false|null|-?[\\d.]+))");

    private final Properties data = new Properties(); // the data; accounts, cards and copays change with payments
    private final Map<String, String[]> sessions = new HashMap<>(); // session token -> {org, user}
    private final Map<String, Integer> failures = new HashMap<>(); // "org.user" -> failed password attempts in a row
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        OrgServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8411,
                Path.of(args.length > 1 ? args[1] : "stubs/org-server.properties"));
        System.out.println("Organizations' server stand-in: http://localhost:" + server.getPort() + "/phonebook");
    }

    public static OrgServer start(int port, Path dataFile) throws IOException {
        OrgServer server = new OrgServer();
        try (Reader in = Files.newBufferedReader(dataFile)) {
            server.data.load(in);
        }
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // outstanding balance of a billing account, or null if there is no such account
    public synchronized BigDecimal getBalance(String orgId, String accountId) {
        String[] account = record("account." + orgId + "." + accountId);
        return account == null ? null : new BigDecimal(account[4]);
    }

    public synchronized boolean isCopayPaid(String orgId, String appointmentDat) {
        String[] appt = record("appt." + orgId + "." + appointmentDat);
        return appt != null && appt.length > 6 && appt[6].equals("paid");
    }

    public synchronized List<String> getStoredCardIds(String orgId, String username) {
        List<String> ids = new ArrayList<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("card." + orgId + ".") && record(key)[0].equals(username)) {
                ids.add(key.substring(key.lastIndexOf('.') + 1));
            }
        }
        ids.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        return ids;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            if (!post && path.equals("/phonebook")) {
                send(ex, 200, "application/json", json(Map.of("organizations", phonebook(base))));
                return;
            }
            String[] parts = path.split("/", 4); // "", "org", id, rest
            String org = parts.length == 4 && parts[1].equals("org") ? parts[2] : "";
            if (data.getProperty("org." + org + ".name") != null) {
                String rest = parts[3];
                String session = ex.getRequestHeaders().getFirst("X-Session");
                if (post && rest.equals("login")) {
                    send(ex, 200, "application/json", json(login(org, parseJson(body))));
                    return;
                }
                if (post && rest.equals("logout")) {
                    sessions.remove(session);
                    send(ex, 200, "application/json", json(Map.of("result", "Success")));
                    return;
                }
                if (post && rest.startsWith("billing/")) {
                    String[] owner = sessions.get(session);
                    if (owner == null || !owner[0].equals(org)) {
                        send(ex, 401, "text/plain", "No session");
                        return;
                    }
                    String answer = billing(org, owner[1], rest.substring(8), parseXml(body));
                    send(ex, answer == null ? 404 : 200, "application/xml", answer == null ? "Not found" : answer);
                    return;
                }
                if (rest.equals("covidstatus") && !("token=" + org(org, "preloginStatusToken")).equals(ex.getRequestURI().getQuery())) {
                    send(ex, 403, "text/plain", "Wrong status token"); // the status page opens with the org's token only
                    return;
                }
                String title = post ? null : pages(org).get(rest);
                if (title != null) {
                    send(ex, 200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
                            + "</h1><p>" + org(org, "name") + ": this page stands in for the organization's page.</p></body></html>");
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not found");
        } catch (Exception e) {
            send(ex, 400, "text/plain", "Bad request: " + e);
        }
    }

    // ---- phonebook

    private List<Object> phonebook(String base) {
        List<Object> orgs = new ArrayList<>();
        for (String id : list(data.getProperty("orgs"), ",")) {
            String orgUrl = base + "org/" + id + "/";
            Map<String, Object> o = new LinkedHashMap<>();
            for (String key : new String[] {"id", "name", "brandName", "url", "usernameLabel", "passwordLabel"}) {
                o.put(key, key.equals("id") ? id : key.equals("url") ? orgUrl : org(id, key));
            }
            Map<String, Object> colors = new LinkedHashMap<>();
            List<String> values = list(org(id, "colors"), ",");
            for (int i = 0; i < COLORS.length; i++) {
                colors.put(COLORS[i], values.get(i));
            }
            o.put("colors", colors);
            for (String key : new String[] {"resetPasswordUrl", "signUpUrl", "forgotUsernameUrl"}) {
                o.put(key, expand(org(id, key), base, orgUrl));
            }
            for (String key : new String[] {"usernamePasswordLogin", "passcodeLogin", "biometricLogin"}) {
                o.put(key, flag("org." + id + "." + key));
            }
            String[][] lists = {{"loginMethods", "name", "uri"}, {"loginFeatures", "name", "uri"}, {"supportOptions", "label", "uri"}};
            for (String[] l : lists) {
                List<Object> entries = new ArrayList<>();
                for (String entry : list(org(id, l[0]), ";")) {
                    String[] f = entry.split("\\|");
                    String uri = expand(f[1], base, orgUrl);
                    if (l[0].equals("loginMethods")) { // login-method URIs carry the page URL encoded
                        uri = uri.substring(0, uri.length() - pageUrl(uri).length())
                                + URLEncoder.encode(pageUrl(uri), StandardCharsets.UTF_8);
                    }
                    entries.add(Map.of(l[1], f[0], l[2], uri));
                }
                o.put(l[0], entries);
            }
            if (!org(id, "banner.text").isEmpty()) {
                Map<String, Object> banner = new LinkedHashMap<>();
                banner.put("text", org(id, "banner.text"));
                banner.put("warning", flag("org." + id + ".banner.warning"));
                if (!org(id, "banner.moreInfoUrl").isEmpty()) {
                    banner.put("moreInfoUrl", expand(org(id, "banner.moreInfoUrl"), base, orgUrl));
                }
                o.put("banner", banner);
            }
            if (!org(id, "preloginStatusToken").isEmpty()) {
                o.put("preloginStatusToken", org(id, "preloginStatusToken"));
            }
            orgs.add(o);
        }
        return orgs;
    }

    // pages under the organization's URL that its data links to (path relative to the org URL -> page title)
    private Map<String, String> pages(String org) {
        Map<String, String> pages = new HashMap<>();
        pages.put(relative(org(org, "resetPasswordUrl")), "Reset your password");
        pages.put(relative(org(org, "signUpUrl")), "Sign up");
        pages.put(relative(org(org, "forgotUsernameUrl")), "Find your username");
        pages.put(relative(org(org, "banner.moreInfoUrl")), "More information");
        for (String key : new String[] {"loginMethods", "loginFeatures", "supportOptions"}) {
            for (String entry : list(org(org, key), ";")) {
                String[] f = entry.split("\\|");
                pages.put(relative(pageUrl(f[1])), f[0]);
            }
        }
        if (!org(org, "loginMethods").isEmpty()) { // where the sign-in pages redirect to when done
            pages.put("sso/samlloggedin", "Signed in");
            pages.put("sso/oidccallback", "Signed in");
        }
        if (!org(org, "preloginStatusToken").isEmpty()) { // the pre-login status page, opened with the status token
            pages.put("covidstatus", "COVID-19 status");
        }
        pages.remove(null);
        return pages;
    }

    // the page a URI leads to: the value of its "url=" parameter (login methods), else the URI itself
    private static String pageUrl(String uri) {
        int i = uri.indexOf("url=");
        return i < 0 ? uri : uri.substring(i + 4);
    }

    private static String relative(String url) {
        return url.startsWith("{orgUrl}") ? url.substring(8).replaceAll("\\?.*", "") : null;
    }

    // ---- login

    private Map<String, Object> login(String org, Map<String, String> request) {
        String user = request.get("username") == null ? null : request.get("username").toLowerCase();
        String token = request.get("token");
        switch (String.valueOf(request.get("method"))) {
            case "password":
                String key = org + "." + user;
                int max = Integer.parseInt(org(org, "maxFailedAttempts"));
                int failed = failures.getOrDefault(key, 0);
                if (failed >= max) {
                    return result("MaxAttemptsExceededCanResetPassword");
                }
                String password = data.getProperty("user." + key + ".password");
                if (password == null || !password.equals(request.get("password"))) {
                    failures.put(key, ++failed);
                    return result(failed >= max ? "MaxAttemptsExceededCanResetPassword" : "Failed");
                }
                failures.remove(key);
                return flag("user." + key + ".passwordExpired") ? result("PasswordExpired") : success(org, user);
            case "token":
            case "oauth":
                String owner = data.getProperty(request.get("method") + "." + org + "." + token);
                if (owner == null || user != null && !user.equals(owner)) {
                    return result("SecondaryLoginInvalidAuthToken");
                }
                return success(org, owner);
            case "device":
                String[] device = record("device." + org + "." + token);
                if (device == null || !device[0].equals(user) || !device[1].equals(request.get("kind"))) {
                    return result("SecondaryLoginDeviceNotFound");
                }
                return device[2].equals("active") ? success(org, user) : result("SecondaryLoginDeviceInActive");
            default:
                return result("SecondaryLoginUnknownError");
        }
    }

    private Map<String, Object> success(String org, String user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder session = new StringBuilder();
        for (byte b : bytes) {
            session.append(String.format("%02x", b));
        }
        sessions.put(session.toString(), new String[] {org, user});
        String u = "user." + org + "." + user + ".";
        List<Object> patients = new ArrayList<>();
        for (String p : list(data.getProperty(u + "patients"), ",")) {
            List<Object> meds = new ArrayList<>();
            for (String med : list(data.getProperty("patient." + org + "." + p + ".medications"), ";")) {
                String[] f = med.split("\\|");
                meds.add(Map.of("key", f[0], "name", f[1], "instructions", f[2]));
            }
            patients.add(Map.of("name", data.getProperty("patient." + org + "." + p + ".name"), "medications", meds));
        }
        Map<String, Object> answer = result("Success");
        answer.put("session", session.toString());
        answer.put("user", Map.of("id", data.getProperty(u + "id"), "name", data.getProperty(u + "name")));
        answer.put("patients", patients);
        answer.put("proxy", patients.size() > 1);
        answer.put("selfOnlyBilling", flag(u + "selfOnlyBilling"));
        return answer;
    }

    private static Map<String, Object> result(String result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        return answer;
    }

    // ---- billing: answers the XML response, or null for an unknown endpoint or an item that isn't the user's

    private String billing(String org, String user, String endpoint, Element request) {
        switch (endpoint) {
            case "storedcards":
                String account = text(request, "BillingAccountID");
                String dat = text(request, "AppointmentDAT");
                String pharmacy = text(request, "PharmacyID");
                if (account != null && !owned("account." + org + "." + account, user)
                        || dat != null && !owned("appt." + org + "." + dat, user)
                        || pharmacy != null && data.getProperty("pharmacy." + org + "." + pharmacy) == null) {
                    return null;
                }
                StringBuilder x = new StringBuilder("<StoredCardsAndSettingsResponse><CvvRequired>")
                        .append(flag("org." + org + ".cvvRequired")).append("</CvvRequired><SavingCardAllowed>")
                        .append(flag("org." + org + ".savingCardAllowed")).append("</SavingCardAllowed><AllowedCardBrands>");
                for (String brand : list(org(org, "allowedBrands"), ",")) {
                    x.append("<Category><Value>").append(brand).append("</Value><Title>")
                            .append(BRANDS[Integer.parseInt(brand)]).append("</Title></Category>");
                }
                x.append("</AllowedCardBrands><Cards>");
                for (String id : getStoredCardIds(org, user)) {
                    String[] c = record("card." + org + "." + id);
                    x.append("<CreditCard><CardId>").append(id).append("</CardId><Brand>").append(c[1])
                            .append("</Brand><LastDigits>").append(c[2]).append("</LastDigits><Name>").append(escapeXml(c[3]))
                            .append("</Name><Expiration>").append(c[4]).append("</Expiration></CreditCard>");
                }
                return x.append("</Cards></StoredCardsAndSettingsResponse>").toString();
            case "makebillpayment":
                return pay(org, user, request, "account." + org + "." + text(request, "AccountID"));
            case "makepayment":
                return pay(org, user, request, "appt." + org + "." + text(request, "AppointmentDAT"));
            default:
                return null;
        }
    }

    // pays a bill (account.*) or a copay (appt.*) with a stored or a new card
    private String pay(String org, String user, Element request, String itemKey) {
        BigDecimal amount = new BigDecimal(text(request, "Amount"));
        String code = Objects.toString(text(request, "SecurityCode"), "");
        boolean checkCode = flag("org." + org + ".cvvRequired") || !code.isEmpty();
        String[] item = record(itemKey);
        boolean bill = itemKey.startsWith("account.");
        boolean ok = amount.signum() > 0 && owned(itemKey, user) && (bill || item.length < 7);
        String storedId = text(request, "StoredCardID");
        NodeList newCards = request.getElementsByTagNameNS("*", "NewCard");
        Element newCard = newCards.getLength() > 0 ? (Element) newCards.item(0) : null;
        if (storedId != null) {
            String[] card = record("card." + org + "." + storedId);
            ok &= card != null && card[0].equals(user) && (!checkCode || card[5].equals(code));
        } else {
            ok &= newCard != null && list(org(org, "allowedBrands"), ",").contains(text(newCard, "Brand"))
                    && (!checkCode || code.matches("\\d{3,4}"));
        }
        String confirmation = "";
        if (ok) {
            if (bill) {
                item[4] = new BigDecimal(item[4]).subtract(amount).toPlainString();
                item[5] = new BigDecimal(item[5]).subtract(amount).max(BigDecimal.ZERO).toPlainString();
                data.setProperty(itemKey, String.join("|", item));
            } else {
                data.setProperty(itemKey, data.getProperty(itemKey) + "|paid");
            }
            if (newCard != null && "true".equals(text(request, "SaveCard")) && flag("org." + org + ".savingCardAllowed")) {
                int id = 0;
                for (String key : data.stringPropertyNames()) {
                    id = key.startsWith("card.") ? Math.max(id, Integer.parseInt(key.substring(key.lastIndexOf('.') + 1))) : id;
                }
                String number = text(newCard, "Number");
                data.setProperty("card." + org + "." + (id + 1), String.join("|", user, text(newCard, "Brand"),
                        number.substring(Math.max(0, number.length() - 4)), text(newCard, "Name"), text(newCard, "Expiration"), code));
            }
            confirmation = String.format("%08d", random.nextInt(100_000_000));
        }
        return "<PaymentResponse><Status>" + (ok ? "Accepted" : "Declined") + "</Status><ConfirmationNumber>" + confirmation
                + "</ConfirmationNumber><Amount>" + amount.setScale(2).toPlainString() + "</Amount></PaymentResponse>";
    }

    private boolean owned(String key, String user) {
        String[] item = record(key);
        return item != null && item[0].equals(user);
    }

    // ---- data and formats

    private String org(String org, String key) {
        return data.getProperty("org." + org + "." + key, "");
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(data.getProperty(key));
    }

    private String[] record(String key) {
        String value = data.getProperty(key);
        return value == null ? null : value.split("\\|", -1);
    }

    private static List<String> list(String value, String separator) {
        List<String> items = new ArrayList<>();
        for (String item : (value == null ? "" : value).split(separator)) {
            if (!item.isBlank()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static String expand(String value, String base, String orgUrl) {
        return value.replace("{orgUrl}", orgUrl).replace("{base}", base);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            map.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (value instanceof List<?> list) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            list.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (value instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        return String.valueOf(value);
    }

    // a flat JSON object (the login requests) -> its string, number and boolean members
    private static Map<String, String> parseJson(String body) {
        Map<String, String> members = new HashMap<>();
        Matcher m = PAIR.matcher(body);
        while (m.find()) {
            members.put(m.group(1), m.group(2) != null ? unescapeJson(m.group(2)) : m.group(3).equals("null") ? null : m.group(3));
        }
        return members;
    }

    private static String unescapeJson(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            c = s.charAt(++i);
            if (c == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
                continue;
            }
            b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
        }
        return b.toString();
    }

    private static Element parseXml(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagNameNS("*", name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
