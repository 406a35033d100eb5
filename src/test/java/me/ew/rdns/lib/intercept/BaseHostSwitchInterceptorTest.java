/*
 * Drives BaseHostSwitchInterceptor against MockWebServer hosts that answer with queued status
 * codes, and against a host that cannot be reached. A subclass supplies the host list and the
 * extra codes, and records each attempted request in seen. A second mock server stands in for the
 * table source behind Rdns, and its request count shows when a table load happened.
 */
package me.ew.rdns.lib.intercept;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.util.*;
import me.ew.rdns.lib.Rdns;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseHostSwitchInterceptorTest {
    private static final String DEAD = "http://dead.invalid";
    private final List<Request> seen = new ArrayList<>();
    private final MockWebServer rdns = new MockWebServer();

    @Before
    public void setUp() {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // With an empty queue, the table server returns an error reply at once rather than
        // blocking, so an unexpected load cannot hang a test.
        dispatcher.setFailFast(true);
        rdns.setDispatcher(dispatcher);
        // Rdns is a singleton, so each test points it at this test's table server.
        Rdns.getInstance().setServerUrl(rdns.url("/rdns").toString());
    }

    private static MockWebServer server(int... codes) {
        MockWebServer server = new MockWebServer();
        for (int code : codes) {
            server.enqueue(new MockResponse().setResponseCode(code).setBody("r" + code));
        }
        return server;
    }

    private static String host(MockWebServer server) {
        return "http://localhost:" + server.getPort();
    }

    private OkHttpClient client(final List<String> codes, final String... hosts) {
        return new OkHttpClient.Builder().addInterceptor(new BaseHostSwitchInterceptor() {
            protected List<String> onAddHosts() {
                return Arrays.asList(hosts);
            }
            protected List<String> addExternalCode() {
                return codes;
            }
            protected void onPreProcess(Request request) {
                seen.add(request);
            }
        }).build();
    }

    private static String call(OkHttpClient client) throws Exception {
        // Path and query must survive a host switch, which the assertion on seen.get(2) checks.
        return client.newCall(new Request.Builder().url("http://app/v1/x?q=1").build()).execute().body().string();
    }

    @Test
    public void failsOverToTheFirstHostThatAnswers() throws Exception {
        String ok = host(server(200, 201));
        OkHttpClient client = client(null, DEAD, host(server(503)), ok);
        assertEquals("r200", call(client));
        // Only the 503 host and the answering host opened connections; the dead host never
        // connected.
        assertEquals(2, client.connectionPool().idleConnectionCount());
        assertEquals(ok + "/v1/x?q=1", seen.get(2).url().toString());
        assertEquals("r201", call(client));
        // Four requests in total means the second call went straight to the host that answered
        // before.
        assertEquals(4, seen.size());
    }

    @Test
    public void noHostAnsweringThrowsLoadsTheTableAndStartsOver() throws Exception {
        MockWebServer second = server(200);
        OkHttpClient client = client(null, host(server(503, 200)), host(second), DEAD);
        call(client);
        second.shutdown();
        try {
            // This call starts at the stopped second host, then fails on DEAD, so it throws after
            // one table load.
            call(client);
            fail();
        } catch (ConnectException expected) {
            assertEquals(1, rdns.getRequestCount());
        }
        // After the failure, the next call starts again at the first host, whose queued 200
        // answers.
        assertEquals("r200", call(client));
    }

    @Test
    public void rdnsTableReplacesHostsAndSurvivesAnUnreadableReply() throws Exception {
        rdns.enqueue(new MockResponse().setBody("{\"http://gone.invalid\":\"" + host(server(200)) + "\"}"));
        rdns.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        Rdns.getInstance().loadRDnsFromServer();
        // The 500 reply leaves the first table in place, so gone.invalid still maps to the live
        // server.
        Rdns.getInstance().loadRDnsFromServer();
        assertEquals("r200", call(client(null, "http://gone.invalid", DEAD)));
    }

    @Test
    public void externalCodeFromAHostBeforeTheLastLoadsTheTable() throws Exception {
        String first = host(server(202, 202));
        call(client(Arrays.asList("202"), first, DEAD));
        assertEquals(1, rdns.getRequestCount());
        // Without 202 listed as an external code, the same reply triggers no further load.
        call(client(null, first, DEAD));
        assertEquals(1, rdns.getRequestCount());
    }
}
