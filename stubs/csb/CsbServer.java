/*
 * Stand-in for the Civil Service Bureau's job vacancy site, which these machines can't reach.
 * It serves the pages that DataManager reads, each computed from the data file it was started
 * with, read again for every request. From the project root, after a build:
 *
 *     java -cp target/classes stubs/csb/CsbServer.java stubs/csb/jobs.tsv 8089
 *
 * Port 0 takes a free port; the port is printed either way.
 *
 * The data file is UTF-8 and tab-separated: a header line, then one line per job and language:
 * languageType (1 Traditional Chinese, 2 English, 3 Simplified Chinese), table (cs or ncs),
 * academic requirement, then the 18 fields in JobDetailTag's order. The two characters \n in a
 * value stand for a line break.
 *
 * .../JVE_001_text.action?languageType=N    the csTable and ncsTable lists of that language
 * .../JVE_003_text.action?languageType=N&jobid=J    the deltab table of one job's fields
 */
import com.elteren.common.Lang;
import com.elteren.csb.career.JobDetailTag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsbServer {

    static final Lang[] LANGUAGE_TYPES = { null, Lang.TChinese, Lang.English, Lang.SChinese };
    static final int FIELDS = 3;
    static final JobDetailTag[] SUMMARY_COLUMNS = { JobDetailTag.Department, JobDetailTag.JobTitle,
            JobDetailTag.JobNumber, JobDetailTag.Salary, null, JobDetailTag.AdvertisingDate,
            JobDetailTag.ClosingDate, JobDetailTag.ApplicationViaInternet };

    public static void main(String[] args) throws Exception {
        String dataFile = args[0];
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dataFile);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("CsbServer listening on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange, String dataFile) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String languageType = query.getOrDefault("languageType", "");
        String body = null;
        if (languageType.matches("[123]")) {
            List<String[]> jobs = new ArrayList<>();
            List<String> lines = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
            for (String line : lines.subList(1, lines.size())) {
                String[] columns = line.split("\t", -1);
                if (columns[0].equals(languageType))
                    jobs.add(columns);
            }
            if (path.endsWith("/JVE_001_text.action"))
                body = summary(jobs);
            else if (path.endsWith("/JVE_003_text.action"))
                body = detail(jobs, LANGUAGE_TYPES[Integer.parseInt(languageType)], query.get("jobid"));
        }

        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String summary(List<String[]> jobs) {
        StringBuilder page = new StringBuilder("<html><body>");
        for (String table : new String[] { "cs", "ncs" }) {
            page.append("<table id=\"").append(table).append("Table\"><tbody><tr class=\"thread\">");
            for (JobDetailTag column : SUMMARY_COLUMNS)
                page.append("<td>").append(column == null ? "Academic Requirement" : column.name()).append("</td>");
            page.append("</tr>");
            for (String[] job : jobs) {
                if (!job[1].equals(table))
                    continue;
                page.append("<tr>");
                for (JobDetailTag column : SUMMARY_COLUMNS)
                    page.append("<td>").append(cell(column == null ? job[2] : job[FIELDS + column.ordinal()])).append("</td>");
                page.append("</tr>");
            }
            page.append("</tbody></table>");
        }
        return page.append("</body></html>").toString();
    }

    static String detail(List<String[]> jobs, Lang lang, String jobId) {
        StringBuilder page = new StringBuilder("<html><body><table id=\"deltab\"><tbody>");
        for (String[] job : jobs) {
            if (!job[FIELDS + JobDetailTag.JobNumber.ordinal()].equals(jobId))
                continue;
            for (JobDetailTag tag : JobDetailTag.values())
                page.append("<tr><td>").append(cell(tag.getTag(lang))).append("</td><td>")
                        .append(cell(job[FIELDS + tag.ordinal()])).append("</td></tr>");
            break;
        }
        return page.append("</tbody></table></body></html>").toString();
    }

    static String cell(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\\n", "<br>");
    }
}
