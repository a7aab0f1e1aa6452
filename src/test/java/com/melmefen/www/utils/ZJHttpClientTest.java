/*
 * Checks that ZJHttpClient calls back on the main looper with code 0 and the body on success, the
 * HTTP status and null on an error status, and -1 when no connection is made. A loopback server
 * echoes each request's method and decoded form body. The callback records each reply as
 * "code:response", and the order is checked once all 17 have arrived.
 */
package com.melmefen.www.utils;

import static org.junit.Assert.*;

import android.os.Looper;

import com.melmefen.www.AppHost;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZJHttpClientTest {

    @Test
    public void answersOnTheMainThreadWithTheBodyOrTheError() throws Exception {
        // A server on loopback that answers with the method and form it got, or 404, or 500 with it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8")).getBytes("UTF-8");
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            boolean error = exchange.getRequestURI().getPath().equals("/error");
            // A length of -1 sends no body at all, while the 500 reply still carries the echo.
            exchange.sendResponseHeaders(missing ? 404 : error ? 500 : 200, missing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(missing ? new byte[0] : body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> answers = new ArrayList<>();
        ZJHttpClient.ZJHttpCallback callback = (response, code, error) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(code + ":" + response);
        };
        ZJHttpClient.context = RuntimeEnvironment.getApplication();
        ZJHttpClient client = ZJHttpClient.getInstance();
        client.execute(base + "/form", null, Collections.singletonList(new BasicNameValuePair("name", "明天见")), callback);
        client.executeGet(base + "/error", null, callback);
        client.executeGet(base + "/page", null, callback);
        client.executeGet(base + "/missing", null, callback);
        // Nothing normally listens on loopback port 1, so the connect fails and the callback gets
        // -1.
        client.executeGet("http://127.0.0.1:1/", null, callback);
        // More error replies with a body than the pool holds connections, then a page again.
        for (int i = 0; i <= ZJHttpClient.MAX_ROUTE_CONNECTIONS; i++) {
            client.executeGet(base + "/error", null, callback);
        }
        client.executeGet(base + "/page", null, callback);
        // Five single requests, eleven from the loop and one last page make 17; the eleven
        // expected copies mean the loop needs MAX_ROUTE_CONNECTIONS to be 10.
        assertTrue(new AppHost().runUntil(() -> answers.size() == 17, 10000));
        server.stop(0);
        // The ts value changes each run, hence the digit pattern; the body shows ts and appkey
        // sent ahead of the given pair.
        assertTrue(answers.get(0), answers.get(0).matches("0:POST ts=\\d+&appkey=YOUR_APP_KEY&name=明天见"));
        assertEquals("500:null", answers.get(1));
        assertEquals("0:GET ", answers.get(2));
        assertEquals("404:null", answers.get(3));
        assertEquals("-1:null", answers.get(4));
        assertEquals(Collections.nCopies(11, "500:null"), answers.subList(5, 16));
        assertEquals("0:GET ", answers.get(16));
    }
}
