/*
 * Stand-in for the app's weather server, which can't be reached from here. It serves the API that
 * the app and its widgets call, computed from a data file (stubs/data/weather.json by default)
 * and from each request: dates from today, a day's hours from that day, search by name, and each
 * session's own list of cities, kept under the session cookie it sets. Pictures come from the
 * media folder beside the data file.
 */
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class WeatherServer extends NanoHTTPD {

    public static final String DEFAULT_DATA = "stubs/data/weather.json";
    private static final String SESSION_COOKIE = "session";
    private static final String[] ROSE = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final int[] HOURS = {2, 5, 8, 11, 14, 17, 20};
    private static final Pattern CITY = Pattern.compile("/api/v2/cities/([^/]+)/(overview\\.json|details\\.json|add|relocate)");
    private static final Pattern DAY = Pattern.compile("/api/v2/cities/([^/]+)/days/(\\d+)\\.json");
    private static final Pattern REMOVE = Pattern.compile("/api/v2/widgets/(\\d+)/remove");
    private static final Pattern WEBCAM = Pattern.compile("/api/v2/webcams/([^/]+)\\.json");
    private static final Pattern MEDIA = Pattern.compile("/media/([\\w.-]+)");

    /** The data the replies are computed from; read on every request. */
    public final JSONObject data;
    private final File mediaDir;
    private final Map<String, List<String>> sessions = new HashMap<>();

    public WeatherServer(File dataFile) throws IOException, JSONException {
        super("127.0.0.1", 0);
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mediaDir = new File(dataFile.getParentFile(), "media");
    }

    /** Starts serving on a free port and returns the base URL, such as http://127.0.0.1:40123. */
    public String begin() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public synchronized Response serve(IHTTPSession request) {
        String session = request.getCookies().read(SESSION_COOKIE);
        boolean newSession = session == null;
        if (newSession) {
            session = UUID.randomUUID().toString();
        }
        String host = request.getHeaders().get("host");
        Response response;
        try {
            response = route(request, session, "http://" + host);
        } catch (JSONException | RuntimeException e) {
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
        if (newSession) {
            response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; Domain=" + host.replaceAll(":\\d+$", ""));
        }
        return response;
    }

    private Response route(IHTTPSession request, String session, String base) throws JSONException {
        String path = request.getUri();
        boolean post = request.getMethod() == Method.POST;
        String lang = request.getParms().containsKey("lang") ? request.getParms().get("lang") : "fr";
        Locale locale = Locale.forLanguageTag(lang);
        Matcher m;
        JSONObject city;
        File file;
        if (!post && path.equals("/2.0/android-tv/lastVersion.json")) {
            JSONObject version = data.getJSONObject("version");
            return json(new JSONObject()
                    .put("currentVersionCode", version.getInt("currentVersionCode"))
                    .put("requiredVersionCode", version.getInt("requiredVersionCode"))
                    .put("release_image", base + "/media/" + version.getString("image"))
                    .put("release_notes", version.getJSONArray("notes")));
        } else if (!post && path.equals("/api/v2/")) {
            return json(services(session, base, lang, locale));
        } else if (!post && path.equals("/api/v2")) {
            JSONObject webcam = data.getJSONObject("webcam");
            JSONObject root = services(session, base, lang, locale);
            root.getJSONArray("widgets").put(new JSONObject().put("type", "webcam")
                    .put("description", webcam.getString("description"))
                    .put("actions", new JSONObject().put("overview", "/api/v2/webcams/" + webcam.getString("city") + ".json")));
            return json(root);
        } else if (!post && path.equals("/api/v2/cities/search/")) {
            return json(search(request.getParms().get("name")));
        } else if (!post && path.equals("/api/androidtv/recommendations")) {
            JSONArray recommendations = new JSONArray();
            JSONArray source = data.getJSONArray("recommendations");
            for (int i = 0; i < source.length(); i++) {
                JSONObject r = source.getJSONObject(i);
                recommendations.put(new JSONObject().put("title", r.getString("title"))
                        .put("description", r.getString("description"))
                        .put("preview", base + "/media/" + r.getString("preview"))
                        .put("src", base + "/media/" + r.getString("file")));
            }
            return json(recommendations);
        } else if ((m = CITY.matcher(path)).matches() && (city = city(resolve(m.group(1), session))) != null) {
            String id = city.getString("id");
            List<String> cities = cities(session);
            switch (m.group(2)) {
                case "overview.json":
                    return post ? notFound() : json(overview(city, locale));
                case "details.json":
                    return post ? notFound() : json(details(city, locale));
                case "add":
                    if (!post) {
                        return notFound();
                    }
                    cities.add(id);
                    return json(cityWidget(city, cities.size() - 1));
                default:
                    if (!post) {
                        return notFound();
                    }
                    cities.remove(id);
                    cities.add(0, id);
                    return json(new JSONObject());
            }
        } else if (!post && (m = DAY.matcher(path)).matches() && (city = city(m.group(1))) != null && Integer.parseInt(m.group(2)) < 10) {
            return json(day(city, Integer.parseInt(m.group(2)), locale));
        } else if (post && (m = REMOVE.matcher(path)).matches()) {
            int position = Integer.parseInt(m.group(1));
            List<String> cities = cities(session);
            if (position < 1 || position >= cities.size()) {
                return notFound();
            }
            cities.remove(position);
            return json(new JSONObject());
        } else if (!post && (m = WEBCAM.matcher(path)).matches() && m.group(1).equals(data.getJSONObject("webcam").getString("city"))) {
            JSONObject webcam = data.getJSONObject("webcam");
            return json(new JSONObject().put("geonameId", Integer.parseInt(webcam.getString("city")))
                    .put("description", webcam.getString("description"))
                    .put("src", base + "/media/" + webcam.getString("picture")));
        } else if (!post && (m = MEDIA.matcher(path)).matches() && (file = new File(mediaDir, m.group(1))).isFile()) {
            try {
                // Sent as bytes: on the JVM, URL.getContent() would turn an image type into an AWT image.
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
            } catch (IOException e) {
                return notFound();
            }
        }
        return notFound();
    }

    /** The session's cities, the home one first; a new session starts with the data file's list. */
    private List<String> cities(String session) throws JSONException {
        List<String> cities = sessions.get(session);
        if (cities == null) {
            cities = new ArrayList<>();
            JSONArray defaults = data.getJSONArray("session");
            for (int i = 0; i < defaults.length(); i++) {
                cities.add(defaults.getString(i));
            }
            sessions.put(session, cities);
        }
        return cities;
    }

    /** "auto" stands for the session's home city. */
    private String resolve(String id, String session) throws JSONException {
        return id.equals("auto") ? cities(session).get(0) : id;
    }

    private JSONObject city(String id) throws JSONException {
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("id").equals(id)) {
                return cities.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject services(String session, String base, String lang, Locale locale) throws JSONException {
        List<String> cities = cities(session);
        JSONObject home = city(cities.get(0));
        LocalDateTime now = LocalDateTime.now();
        JSONObject ads = data.getJSONObject("ads");
        JSONObject services = conditions(home, 0, now.getHour())
                .put("lang", lang)
                .put("description", home.getString("name"))
                .put("displayDate", now.format(DateTimeFormatter.ofPattern("EEEE d MMMM", locale)))
                .put("weekDay", now.format(DateTimeFormatter.ofPattern("EEEE", locale)))
                .put("day", String.valueOf(now.getDayOfMonth()))
                .put("month", now.format(DateTimeFormatter.ofPattern("MMMM", locale)))
                .put("motd", data.getString("motd"))
                // an absent entry (null) stays out of the reply
                .put("ads", new JSONObject().put("vast", ads.opt("vast"))
                        .put("prerollDelay", ads.opt("prerollDelay"))
                        .put("prerollPeriod", ads.opt("prerollPeriod"))
                        .put("companion", ads.has("companion")
                                ? new JSONObject().put("300x250", base + "/media/" + ads.getString("companion")) : null));
        JSONArray playlist = new JSONArray();
        JSONArray videos = data.getJSONArray("playlist");
        for (int i = 0; i < videos.length(); i++) {
            playlist.put(new JSONObject().put("title", videos.getJSONObject(i).getString("title"))
                    .put("src", base + "/media/" + videos.getJSONObject(i).getString("file")));
        }
        JSONArray widgets = new JSONArray();
        for (int i = 0; i < cities.size(); i++) {
            widgets.put(cityWidget(city(cities.get(i)), i));
        }
        widgets.put(new JSONObject().put("type", "search").put("actions", new JSONObject().put("search", "/api/v2/cities/search/")));
        return services.put("playlist", playlist).put("widgets", widgets);
    }

    /** A city widget at a position of the session's list; the home city (0) can't be removed. */
    private JSONObject cityWidget(JSONObject city, int position) throws JSONException {
        String id = city.getString("id");
        JSONObject actions = new JSONObject()
                .put("overview", "/api/v2/cities/" + id + "/overview.json")
                .put("details", "/api/v2/cities/" + id + "/details.json")
                .put("relocate", "/api/v2/cities/" + id + "/relocate");
        if (position > 0) {
            actions.put("remove", "/api/v2/widgets/" + position + "/remove");
        }
        return new JSONObject().put("type", "city").put("description", city.getString("name")).put("actions", actions);
    }

    private JSONObject overview(JSONObject city, Locale locale) throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        JSONArray forecasts = new JSONArray();
        // the next three 3-hour slots, then tomorrow and the day after
        LocalDateTime slot = now.withMinute(0).withHour(now.getHour() / 3 * 3);
        for (int i = 1; i <= 3; i++) {
            LocalDateTime time = slot.plusHours(3 * i);
            int day = (int) (time.toLocalDate().toEpochDay() - now.toLocalDate().toEpochDay());
            forecasts.put(conditions(city, day, time.getHour())
                    .put("displayDate", time.format(DateTimeFormatter.ofPattern("HH:mm"))));
        }
        for (int day = 1; day <= 2; day++) {
            forecasts.put(dayForecast(city, day, locale));
        }
        return new JSONObject().put("geonameId", city.getString("id"))
                .put("description", city.getString("name"))
                .put("observations", conditions(city, 0, now.getHour()))
                .put("forecasts", forecasts);
    }

    private JSONObject details(JSONObject city, Locale locale) throws JSONException {
        JSONArray days = new JSONArray();
        for (int day = 0; day < 10; day++) {
            JSONObject forecast = dayForecast(city, day, locale);
            JSONArray values = city.getJSONArray("days").getJSONArray(day);
            days.put(wind(forecast.put("workday", workday(LocalDate.now().plusDays(day))), values)
                    .put("href", "/api/v2/cities/" + city.getString("id") + "/days/" + day + ".json"));
        }
        return new JSONObject().put("description", city.getString("name")).put("forecasts", days);
    }

    private JSONObject day(JSONObject city, int day, Locale locale) throws JSONException {
        LocalDate date = LocalDate.now().plusDays(day);
        JSONArray values = city.getJSONArray("days").getJSONArray(day);
        JSONArray hours = new JSONArray();
        for (int hour : HOURS) {
            hours.put(wind(conditions(city, day, hour)
                    .put("displayDate", String.format("%02d:00", hour))
                    .put("workday", workday(date)), values));
        }
        return new JSONObject().put("displayDate", date.format(DateTimeFormatter.ofPattern("EEEE d MMMM", locale)))
                .put("forecasts", hours);
    }

    /** Atmosphere, day or night, and the temperature of a city at an hour of a day from today. */
    private JSONObject conditions(JSONObject city, int day, int hour) throws JSONException {
        JSONArray values = city.getJSONArray("days").getJSONArray(Math.min(day, 9));
        int min = values.getInt(1);
        int max = values.getInt(2);
        // coldest at 5 o'clock, warmest at 14
        double warmth = hour < 5 ? 0 : hour <= 14 ? (hour - 5) / 9.0 : (29 - hour) / 15.0;
        return new JSONObject().put("atmosphere", values.getString(0))
                .put("atmosphereBig", values.getString(0))
                .put("daytime", hour >= 7 && hour < 19)
                .put("temp", String.valueOf(Math.round(min + (max - min) * warmth)));
    }

    /** Adds a day's wind (rose, degrees and force) to a forecast. */
    private static JSONObject wind(JSONObject forecast, JSONArray values) throws JSONException {
        return forecast.put("windRose", values.getString(3))
                .put("windDir", String.valueOf(45 * roseIndex(values.getString(3))))
                .put("windForce", values.getString(4));
    }

    private JSONObject dayForecast(JSONObject city, int day, Locale locale) throws JSONException {
        JSONArray values = city.getJSONArray("days").getJSONArray(day);
        return new JSONObject()
                .put("displayDate", LocalDate.now().plusDays(day).format(DateTimeFormatter.ofPattern("EEE d.M.", locale)))
                .put("atmosphere", values.getString(0))
                .put("atmosphereBig", values.getString(0))
                .put("daytime", true)
                .put("tempMin", values.getString(1))
                .put("tempMax", values.getString(2));
    }

    private JSONObject search(String name) throws JSONException {
        JSONArray found = new JSONArray();
        String query = plain(name == null ? "" : name.trim());
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; !query.isEmpty() && i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            String id = city.getString("id");
            if (plain(city.getString("name")).contains(query)) {
                found.put(new JSONObject().put("href", "/api/v2/cities/" + id + "/details.json")
                        .put("name", city.getString("name"))
                        .put("regionCode", city.getString("regionCode"))
                        .put("description", "(" + city.getString("regionCode") + ")")
                        .put("actions", new JSONObject().put("add", "/api/v2/cities/" + id + "/add")
                                .put("relocate", "/api/v2/cities/" + id + "/relocate")));
            }
        }
        return new JSONObject().put("query", name).put("total", found.length()).put("cities", found);
    }

    /** Lower case without accents, so that "zurich" finds Zürich. */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static boolean workday(LocalDate date) {
        return date.getDayOfWeek() != DayOfWeek.SATURDAY && date.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    private static int roseIndex(String rose) {
        for (int i = 0; i < ROSE.length; i++) {
            if (ROSE[i].equals(rose)) {
                return i;
            }
        }
        return 0;
    }

    private static Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body.toString());
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json; charset=utf-8", "{\"error\":\"not found\"}");
    }
}
