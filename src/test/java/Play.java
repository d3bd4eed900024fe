import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Game;
import host.Host;
import host.Lobi;
import host.Web;

import ralrarex.android.form.FormBase;

import server.GameServer;

import com.melvodor.lobi.libnakamap.net.LobiServer;

/**
 * Starts the game in its host and plays a script: mvn -q test -Dtest=Play -Dplay.script=FILE.
 * Script steps, one a line (# starts a comment): tap X Y, hold X Y MS (logical 240-wide units),
 * key UP|DOWN|LEFT|RIGHT|FIRE|SOFT1|SOFT2, wait N (frames), type TEXT (answers a text entry),
 * answer N (a native dialog's button: 1 positive, 2 negative, 3 neutral, 0 back), shot NAME,
 * locale ja|en, install PACKAGE (an app on the device), start ACTIVITY [ACTION] [key=value, key:int=N, key:long=N ...] (a later start
 * closes the running activity first), back (the player comes back from a screen the game opened), open CLASS (opens a
 * form by class name over the form in front, e.g. open system.form.MatchForm), web URL (another
 * player's client calls the server stand-in with a plain query, e.g. http://server.example/android/login.php?userid=p2); for the Lobi SDK screens: lobi SEED (seeds
 * the Lobi API stand-in, see host.Lobi.seed), press X Y (pixels of the window in front), drag X Y X2 Y2, keys TEXT
 * (types into the screen's text field, a key a frame), link URL (follows a link on the front web page);
 * host.LobiViews holds the SDK views no bundled screen holds (start host.LobiViews ACTION page=PAGE). Without a start step Main is started
 * before the first other step. -Dplay.server=off runs without the server stand-in. After each
 * step it prints what the player sees and saves the screen under target/play/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	private final Game game = new Game();
	private GameServer server;
	private int shots;
	private int requestsShown;
	private int lobiRequestsShown;
	private Dialog lastDialog;
	private String lastPage;

	@Test
	public void play() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("play.script")));
		if (!"off".equals(System.getProperty("play.server"))) {
			server = GameServer.start();
		}
		File shotsDir = new File("target/play");
		shotsDir.mkdirs();
		for (File old : shotsDir.listFiles()) {
			old.delete();
		}
		try {
			for (String raw : lines) {
				String line = raw.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] w = line.split("\\s+");
				if (game.activity == null && !Arrays.asList("start", "locale", "lobi", "install").contains(w[0])) {
					game.start("Main", Intent.ACTION_MAIN);
					game.idle(20 * Game.FRAME);
				}
				step(w, line);
				report(line, w[0].equals("shot") ? w[1] : null);
			}
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private void step(String[] w, String line) throws Exception {
		switch (w[0]) {
		case "start":
			if (game.activity != null) {
				game.stop();
			}
			Intent intent = new Intent(w.length > 2 ? w[2] : Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
					w[1].contains(".") ? w[1] : "net.pelratra.android.kairoclub." + w[1]);
			for (String extra : Arrays.copyOfRange(w, Math.min(3, w.length), w.length)) {
				String[] kv = extra.split("=", 2);
				if (kv[0].endsWith(":int")) {
					intent.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
				} else if (kv[0].endsWith(":long")) {
					intent.putExtra(kv[0].substring(0, kv[0].length() - 5), Long.parseLong(kv[1]));
				} else {
					intent.putExtra(kv[0], kv[1]);
				}
			}
			game.start(intent);
			game.idle(20 * Game.FRAME);
			break;
		case "install":
			Host.install(w[1]);
			break;
		case "locale":
			Host.setLocale(w[1].equals("ja") ? Locale.JAPAN : Locale.US);
			break;
		case "wait":
			game.idle(Integer.parseInt(w[1]) * Game.FRAME);
			break;
		case "tap":
			game.touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]), 2 * Game.FRAME);
			break;
		case "hold":
			game.touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
			break;
		case "key":
			game.key(w[1]);
			break;
		case "type":
			game.type(line.substring(line.indexOf(' ') + 1));
			break;
		case "answer":
			game.answer(Integer.parseInt(w[1]));
			break;
		case "lobi":
			Lobi.seed(Arrays.copyOfRange(w, 1, w.length));
			break;
		case "press":
			Lobi.press(game, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			break;
		case "drag":
			Lobi.drag(game, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
			break;
		case "link":
			Lobi.link(game, w[1]);
			break;
		case "keys":
			Lobi.keys(game, line.substring(line.indexOf(' ') + 1));
			break;
		case "web":
			System.out.println("answer: " + Web.get(w[1]).replace('\n', ' '));
			break;
		case "back":
			game.comeBack();
			break;
		case "open":
			game.open((FormBase) Class.forName(w[1]).getDeclaredConstructor().newInstance());
			game.idle(20 * Game.FRAME);
			break;
		case "shot":
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + line);
		}
	}

	private void report(String step, String name) throws Exception {
		StringBuilder out = new StringBuilder("== " + step + "\n");
		out.append("forms: ").append(game.forms()).append('\n');
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog) {
			lastDialog = dialog;
			out.append("dialog: ");
			if (dialog instanceof AlertDialog) {
				out.append(shadowOf((AlertDialog) dialog).getTitle()).append(" / ").append(shadowOf((AlertDialog) dialog).getMessage());
			}
			out.append(dialog.isShowing() ? "" : " (closed)").append('\n');
		}
		if (ShadowToast.getLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			ShadowToast.reset();
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			out.append("opened: ").append(started.getAction()).append(' ')
				.append(started.getData() != null ? started.getData() : started.getComponent()).append('\n');
		}
		String page = game.webPage() != null ? game.webPage() : Lobi.webPage(game.activity);
		if (page != null && !page.equals(lastPage)) {
			lastPage = page;
			out.append("web page: ").append(page).append('\n');
		}
		if (game.activity != null && game.activity.isFinishing()) {
			Intent result = shadowOf(game.activity).getResultIntent();
			out.append("activity finished, result ").append(shadowOf(game.activity).getResultCode())
				.append(result != null ? " " + result.getExtras() : "").append('\n');
		}
		if (server != null) {
			List<String> requests = server.requests();
			for (; requestsShown < requests.size(); requestsShown++) {
				out.append("server: ").append(requests.get(requestsShown)).append('\n');
			}
		}
		List<String> lobiRequests = LobiServer.requests();
		for (; lobiRequestsShown < lobiRequests.size(); lobiRequestsShown++) {
			out.append("lobi api: ").append(lobiRequests.get(lobiRequestsShown)).append('\n');
		}
		if (game.activity != null) {
			String file = String.format("target/play/%02d-%s", ++shots, name != null ? name : step.split(" ")[0]);
			out.append("screen: ").append(save(game.activity.getWindow().getDecorView(), file + ".png")).append('\n');
			View front = Lobi.front(game.activity);
			if (front != game.activity.getWindow().getDecorView()) {
				out.append("dialog screen: ").append(save(front, file + "-dialog.png")).append('\n');
			}
		}
		System.out.print(out);
	}

	private static String save(View root, String file) throws Exception {
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		try (FileOutputStream png = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		return file;
	}
}
