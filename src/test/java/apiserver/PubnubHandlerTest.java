package apiserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The PubNub paths as the SDK calls them: access by auth key, subscribe with timetokens, history pages. */
public class PubnubHandlerTest {

    private static final String BIKE_CHAT = "1002-1000202-1001";     // seeded: Sofie (1002) sells to Jan (1001)
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void accessFollowsTheAuthKey() throws Exception {
        assertEquals(403, get("/v2/subscribe/sub-c-local/user-1001/0?tt=0&auth=auth-1002").statusCode());
        assertEquals(403, get("/v2/history/sub-key/sub-c-local/channel/" + BIKE_CHAT + "?count=1&auth=auth-1007").statusCode());
        assertEquals(200, publish(BIKE_CHAT, "auth-1001", "{\"id\":\"a\"}").statusCode());
        server.store().chat().conversation(BIKE_CHAT).mutedBy = 1002;      // muted: nobody writes there any more
        assertEquals(403, publish(BIKE_CHAT, "auth-1001", "{\"id\":\"b\"}").statusCode());
    }

    @Test
    public void aPollGetsTheNextMessageWithItsTimetokenAndHistoryPagesBackwards() throws Exception {
        Map<?, ?> first = json(get("/v2/subscribe/sub-c-local/user-1001%2C" + BIKE_CHAT + "/0?tt=0&auth=auth-1001"));
        String connected = (String) ((Map<?, ?>) first.get("t")).get("t");
        assertTrue(((List<?>) first.get("m")).isEmpty());

        List<?> sent = (List<?>) json(publish(BIKE_CHAT, "auth-1002", "{\"id\":\"x\",\"payload\":\"a+b/c\"}"));
        Map<?, ?> poll = json(get("/v2/subscribe/sub-c-local/user-1001%2C" + BIKE_CHAT + "/0?tt=" + connected + "&auth=auth-1001"));
        assertEquals(sent.get(2), ((Map<?, ?>) poll.get("t")).get("t"));
        Map<?, ?> envelope = (Map<?, ?>) ((List<?>) poll.get("m")).get(0);
        assertEquals(BIKE_CHAT, envelope.get("c"));
        assertEquals("a+b/c", ((Map<?, ?>) envelope.get("d")).get("payload"));

        // 4 messages now: the newest 2, then the 2 before the oldest of those
        List<?> page = (List<?>) json(get("/v2/history/sub-key/sub-c-local/channel/" + BIKE_CHAT + "?count=2&auth=auth-1001"));
        assertEquals(2, ((List<?>) page.get(0)).size());
        List<?> older = (List<?>) json(get("/v2/history/sub-key/sub-c-local/channel/" + BIKE_CHAT + "?count=2&start=" + page.get(1) + "&auth=auth-1001"));
        assertEquals(2, ((List<?>) older.get(0)).size());
        assertTrue(((Number) older.get(2)).longValue() < ((Number) page.get(1)).longValue());
    }

    @Test
    public void onlyTheBuyerStartsAConversationAndMyNeedsALogin() throws Exception {
        assertEquals(401, get("/pub/v3/nl_be/my/conversations?display_buyer=1").statusCode());
        HttpRequest bySeller = HttpRequest.newBuilder(URI.create(server.hostUrl() + "/pub/v3/nl_be/my/conversations/1007/1000105/1001"))
                .header("X-TWH-Auth-Token", "token-1007").build();
        assertEquals(403, HttpClient.newHttpClient().send(bySeller, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private HttpResponse<String> publish(String channel, String auth, String message) throws Exception {
        return get("/publish/pub-c-local/sub-c-local/0/" + channel + "/0/"
                + URLEncoder.encode(message, StandardCharsets.UTF_8).replace("+", "%20") + "?uuid=u&auth=" + auth);
    }

    private HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.hostUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static <T> T json(HttpResponse<String> response) throws Exception {
        @SuppressWarnings("unchecked")
        T value = (T) ApiServer.MAPPER.readValue(response.body(), Object.class);
        return value;
    }
}
