package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Calls the server stand-in as other players' clients would, with a plain query, through the JVM's proxy setting. */
public class Web {

	private Web() {
	}

	/** The body answered, or "HTTP " and the status when the request is refused. */
	public static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != 200) {
				return "HTTP " + connection.getResponseCode();
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}

	/** Posts a score to the ranking of category 0 as the player userid, under a name. */
	public static String postScore(String userid, long score, String name) throws IOException {
		return get("http://server.example/android/regist_score.php?cat=0&score=" + score + "&userid=" + userid + "&name="
				+ URLEncoder.encode(name, "UTF-8"));
	}
}
