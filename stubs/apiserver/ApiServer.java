/**
 * Stands in for the marketplace REST API (Config.Api, BaseRequest.url), which can't be had here: a
 * small in-memory HTTP server on 127.0.0.1, seeded from stubs/apiserver/data.json, that answers
 * the endpoints in the JSON the app's request classes parse and serves the ads' pictures itself.
 */
package apiserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Start with {@link #start()}; point the app at {@link #baseUrl()} (the app appends the locale and
 * the endpoint, e.g. nl_be/arc/auto). Each endpoint group is one {@link Handler}; a request goes
 * to the first handler that takes it, and one that no handler takes answers 404.
 */
public final class ApiServer {

    /** One group of endpoints. */
    public interface Handler {
        /** Answers the request and returns true, or returns false (sending nothing) when it is not this group's. */
        boolean handle(ApiExchange exchange) throws IOException;
    }

    /** Folder of data.json and pictures/, relative to the working directory (the project root). */
    public static final String DATA_DIR = "stubs/apiserver";

    static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Pattern PICTURE_PATH = Pattern.compile("^/pictures/([A-Za-z0-9_-]+)\\.png$");

    private final HttpServer http;
    private final ExecutorService executor;
    private final DataStore store;
    private final List<Handler> handlers = new ArrayList<>();

    private ApiServer(DataStore store) throws IOException {
        this.store = store;
        handlers.add(new SyiHandler());
        handlers.add(new SearchHandler());
        handlers.add(new ProfileHandler());
        handlers.add(new PreferencesHandler());
        handlers.add(new VipHandler());
        handlers.add(new ChatHandler());
        handlers.add(new PubnubHandler());
        handlers.add(new PlacesHandler());
        handlers.add(new LoginHandler());
        handlers.add(new MyAdsHandler());
        handlers.add(new SavedSearchHandler());
        handlers.add(new BidsHandler());
        handlers.add(this::servePicture);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
    }

    /** Binds a free port of 127.0.0.1 and starts serving; data comes from {@link #DATA_DIR}. */
    public static ApiServer start() throws IOException {
        return start(new File(DATA_DIR));
    }

    public static ApiServer start(File dataDir) throws IOException {
        return new ApiServer(DataStore.load(dataDir));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:&lt;port&gt; */
    public String hostUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** http://127.0.0.1:&lt;port&gt;/pub/v3/ — the app appends the locale, e.g. nl_be. */
    public String baseUrl() {
        return hostUrl() + "/pub/v3/";
    }

    public DataStore store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void dispatch(HttpExchange http) {
        ApiExchange exchange = new ApiExchange(http, this);
        try {
            for (Handler handler : handlers) {
                if (handler.handle(exchange)) {
                    return;
                }
            }
            exchange.sendError(404, "not_found", "No endpoint " + exchange.method() + " " + exchange.path());
        } catch (Exception e) {
            System.err.println("api-server: " + exchange.method() + " " + http.getRequestURI() + " failed");
            e.printStackTrace();
            try {
                exchange.sendError(500, "internal_error", String.valueOf(e));
            } catch (IOException | RuntimeException ignored) {
                // the answer was already (partly) sent
            }
        } finally {
            http.close();
        }
    }

    /** GET /pictures/&lt;name&gt;.png from stubs/apiserver/pictures. */
    private boolean servePicture(ApiExchange exchange) throws IOException {
        Matcher matcher = PICTURE_PATH.matcher(exchange.path());
        if (!matcher.matches()) {
            return false;
        }
        File file = store.pictureFile(matcher.group(1));
        if (!file.isFile()) {
            exchange.sendError(404, "not_found", "No picture " + matcher.group(1));
        } else {
            exchange.sendBytes(200, "image/png", Files.readAllBytes(file.toPath()));
        }
        return true;
    }

    /** Runs the server on its own, e.g. to try it with curl; prints the base URL. */
    public static void main(String[] args) throws Exception {
        ApiServer server = start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}
