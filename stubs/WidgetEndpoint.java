/*
 * Stand-in for the calendar's widget endpoint, which cannot be had here. It serves what the app
 * reads, computed at each request from the data file named at start:
 *   GET /functions/v1/widget?token=T               the calendar feed: today and the days ahead
 *   GET /functions/v1/widget?token=T&view=weather  the weather card
 * and 404 for a token the file lacks. HTTPS on localhost port 443 (the app's links take no port),
 * with a self-signed localhost certificate that keytool makes in target/localhost.p12 when it is
 * missing; the app's JVM trusts it through -Djavax.net.ssl.trustStore in pom.xml's surefire argLine.
 * Run from the project root: java stubs/WidgetEndpoint.java stubs/sample-data.txt
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IntSummaryStatistics;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WidgetEndpoint {

    static final String KEYSTORE = "target/localhost.p12", PASSWORD = "localhost";
    /** Days the calendar feed covers, today included. */
    static final int SPAN = 14;
    /** Hours shown ahead, and the following days shown, on the weather card. */
    static final int HOURS_AHEAD = 6, NEXT_DAYS = 6;
    /** Minutes after which a sensor's reading is stale, and after which it counts as silent. */
    static final int STALE = 60, SILENT = 24 * 60;

    /** The data file's lines, each split at | into trimmed fields. */
    static List<String[]> data = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            data.add(f);
        }
        if (!new File(KEYSTORE).exists()) {
            new File(KEYSTORE).getParentFile().mkdirs();
            new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD,
                    "-keypass", PASSWORD).inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/functions/v1/widget", WidgetEndpoint::answer);
        server.start();
        System.out.println("Widget endpoint on https://localhost/functions/v1/widget");
    }

    static void answer(HttpExchange exchange) throws IOException {
        String token = null, view = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) token = pair.substring(6);
            if (pair.startsWith("view=")) view = pair.substring(5);
        }
        String body = null;
        for (String[] row : rows("token")) {
            if (row[1].equals(token)) body = "weather".equals(view) ? weather() : calendar();
        }
        byte[] bytes = (body == null ? "{\"error\":\"not_found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The calendar feed: each day of the span with its weekday, events and holidays. */
    static String calendar() {
        LocalDate today = LocalDate.now();
        StringBuilder days = new StringBuilder();
        for (int d = 0; d < SPAN; d++) {
            LocalDate date = today.plusDays(d);
            // All-day events first, then by time.
            List<String[]> events = on(date, "event");
            events.sort(Comparator.comparing(e -> e[2].equals("all-day") ? "" : e[2]));
            StringBuilder list = new StringBuilder();
            for (String[] e : events) {
                boolean allDay = e[2].equals("all-day");
                list.append(list.length() > 0 ? "," : "").append("{\"title\":").append(quote(e[3]))
                        .append(",\"time\":").append(quote(allDay ? "" : e[2]))
                        .append(",\"allDay\":").append(allDay)
                        .append(",\"location\":").append(quote(e[4]))
                        .append(",\"person\":").append(quote(e[5]))
                        .append(",\"color\":").append(quote(e[6]))
                        .append(",\"busy\":").append(e[7].equals("busy"))
                        .append(",\"key\":").append(quote(e[8]))
                        .append(",\"source\":").append(quote(e[9])).append('}');
            }
            StringBuilder holidays = new StringBuilder();
            for (String[] h : on(date, "holiday"))
                holidays.append(holidays.length() > 0 ? "," : "").append("{\"name\":").append(quote(h[2])).append('}');
            days.append(d > 0 ? "," : "").append("{\"date\":\"").append(date)
                    .append("\",\"weekday\":").append(weekday(date))
                    .append(",\"events\":[").append(list).append("],\"holidays\":[").append(holidays).append("]}");
        }
        return "{\"today\":\"" + today + "\",\"days\":[" + days + "]}";
    }

    /** The weather card: today's forecast and this hour's reading, the hours and days ahead, and
     *  the sensors' last readings. */
    static String weather() {
        LocalDate today = LocalDate.now();
        int hour = LocalTime.now().getHour();
        StringBuilder out = new StringBuilder("{");
        for (String[] p : rows("place")) out.append("\"place\":").append(quote(p[1])).append(',');
        String[] day = forecast(today);
        if (day != null) {
            IntSummaryStatistics range = range(day);
            out.append("\"now\":{\"temp\":").append(temps(day)[hour]).append(",\"icon\":").append(quote(day[2]))
                    .append(",\"text\":").append(quote(day[3])).append('}')
                    .append(",\"day\":{\"icon\":").append(quote(day[2])).append(",\"text\":").append(quote(day[3]))
                    .append(",\"max\":").append(range.getMax()).append(",\"min\":").append(range.getMin())
                    .append(",\"rain\":").append(day[4]).append(",\"wind\":").append(day[5]).append("},");
        }
        // The hours after this one, into tomorrow's forecast past midnight.
        StringBuilder hours = new StringBuilder();
        for (int h = hour + 1; h <= hour + HOURS_AHEAD; h++) {
            String[] f = forecast(today.plusDays(h / 24));
            if (f == null) break;
            hours.append(hours.length() > 0 ? "," : "").append("{\"h\":").append(h % 24)
                    .append(",\"icon\":").append(quote(f[2])).append(",\"temp\":").append(temps(f)[h % 24]).append('}');
        }
        StringBuilder next = new StringBuilder();
        for (int d = 1; d <= NEXT_DAYS; d++) {
            String[] f = forecast(today.plusDays(d));
            if (f == null) continue;
            IntSummaryStatistics range = range(f);
            next.append(next.length() > 0 ? "," : "").append("{\"weekday\":").append(weekday(today.plusDays(d)))
                    .append(",\"icon\":").append(quote(f[2])).append(",\"max\":").append(range.getMax())
                    .append(",\"min\":").append(range.getMin()).append('}');
        }
        out.append("\"hours\":[").append(hours).append("],\"next\":[").append(next).append(']');

        // Sensors: a reading older than STALE is marked with its age; none for SILENT makes the
        // sensor silent, named apart from the others.
        StringBuilder outside = new StringBuilder(), inside = new StringBuilder(), silent = new StringBuilder();
        for (String[] s : rows("sensor")) {
            int minutes = Integer.parseInt(s[3]);
            if (minutes >= SILENT) {
                silent.append(silent.length() > 0 ? "," : "").append(quote(s[1]));
                continue;
            }
            StringBuilder group = s[2].equals("outside") ? outside : inside;
            group.append(group.length() > 0 ? "," : "").append("{\"name\":").append(quote(s[1]))
                    .append(",\"temp\":").append(s[4])
                    .append(s[5].isEmpty() ? "" : ",\"humidity\":" + s[5])
                    .append(",\"stale\":").append(minutes > STALE)
                    .append(",\"age\":").append(quote(minutes < 60 ? minutes + " min ago" : minutes / 60 + " h ago"))
                    .append(",\"low\":").append(s[6].equals("low")).append('}');
        }
        out.append(",\"sensors\":{\"outside\":[").append(outside).append("],\"inside\":[").append(inside)
                .append("],\"silent\":[").append(silent).append("]}}");
        return out.toString();
    }

    static List<String[]> rows(String kind) {
        List<String[]> found = new ArrayList<>();
        for (String[] row : data) if (row[0].equals(kind)) found.add(row);
        return found;
    }

    /** The rows of a kind whose second field is the given date. */
    static List<String[]> on(LocalDate date, String kind) {
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows(kind)) if (date(row[1]).equals(date)) found.add(row);
        return found;
    }

    static String[] forecast(LocalDate date) {
        List<String[]> found = on(date, "forecast");
        return found.isEmpty() ? null : found.get(0);
    }

    /** A date is yyyy-mm-dd, or an offset in days from today such as 0, +2 or -1. */
    static LocalDate date(String text) {
        return text.matches("[+-]?\\d+") ? LocalDate.now().plusDays(Integer.parseInt(text)) : LocalDate.parse(text);
    }

    /** 0 for Sunday, as the app counts. */
    static int weekday(LocalDate date) {
        return date.getDayOfWeek().getValue() % 7;
    }

    static String[] temps(String[] forecast) {
        return forecast[6].split("\\s+");
    }

    /** The day's highest and lowest temperature. */
    static IntSummaryStatistics range(String[] forecast) {
        return Arrays.stream(temps(forecast)).mapToInt(Integer::parseInt).summaryStatistics();
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
