/*
 * Stand-in for Twitter's OAuth sign-in and posting service (a sign-in service that is not rebuilt):
 * a plain loopback HTTP server answering the three calls twitter4j makes for the app (request token,
 * access token for the verifier "ver", status update), keeping the tweets it receives. The app reaches it
 * through the "twitter_base_url" setting.
 */
package twitterservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwitterService {

	private final HttpServer server;
	private final List<String> tweets = new CopyOnWriteArrayList<String>();

	/** Starts on the given loopback port (0 picks a free one). */
	public TwitterService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
			String body = in.hasNext() ? in.next() : "";
			String reply = null;
			if (path.equals("/oauth/request_token"))
				reply = "oauth_token=req&oauth_token_secret=reqsecret&oauth_callback_confirmed=true";
			else if (path.equals("/oauth/access_token") && body.contains("oauth_verifier=ver"))
				reply = "oauth_token=tok&oauth_token_secret=toksecret&user_id=7&screen_name=visitor";
			else if (path.equals("/1.1/statuses/update.json")) {
				tweets.add(URLDecoder.decode(body.replaceAll(".*status=([^&]*).*", "$1"), "UTF-8"));
				reply = "{\"id\":" + tweets.size() + ",\"text\":\"t\",\"created_at\":\"Mon Jan 01 10:00:00 +0000 2024\","
						+ "\"user\":{\"id\":7,\"screen_name\":\"visitor\",\"created_at\":\"Mon Jan 01 10:00:00 +0000 2024\"}}";
			}
			byte[] b = (reply == null ? "{}" : reply).getBytes("UTF-8");
			ex.sendResponseHeaders(reply == null ? 404 : 200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<String> getTweets() {
		return tweets;
	}

	public void stop() {
		server.stop(0);
	}
}
