package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import ralrarex.android.EngineHost;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.util.JarInflater;

import system.install.MyInstall;
import system.install.ui.InstallData;

/** The rules the menu's pop-ups read the install, relation and diary tables by, in both languages. */
@RunWith(RobolectricTestRunner.class)
public class MenuTablesTest {

	private static final String PACKAGE = "[a-z]+(\\.[a-z0-9_]+)+";

	@Test
	public void tablesHoldWhatTheInstallListQuizAndDiaryRead() throws Exception {
		for (Locale locale : new Locale[] {Locale.JAPAN, Locale.US}) {
			Host.setLocale(locale);
			EngineHost.firstForm = null;
			Robolectric.buildActivity(EngineHost.class).create();
			MyInstall.getInstance().loadInstallDatas();
			DataManager.getInstance().loadAll();
			JarInflater icons = new JarInflater(RecordStore.readRecord(1, 3));
			JarInflater visuals = new JarInflater(RecordStore.readRecord(1, 8));
			InstallData[] installs = MyInstall.getInstance().installDatas;

			// a listed app: a package to open, two lines of its own to show, an icon and a visual
			for (InstallData app : installs) {
				String at = locale + " app " + app.rowIndex;
				assertTrue(at, app.getPackageName().matches(PACKAGE));
				assertEquals(at, 2, app.aliases.length);
				assertFalse(at, app.aliases[0].matches(PACKAGE) || app.aliases[1].matches(PACKAGE));
				assertTrue(at, icons.contains("gm" + app.imageIndex + ".png") && visuals.contains("vis_g" + app.imageIndex + ".png"));
			}

			// answers: ids are positions, a child names a top-level parent, a leaf names an app
			RelationData[] relations = DataManager.getInstance().relations;
			for (RelationData answer : relations) {
				String at = locale + " answer " + answer.rowIndex;
				assertTrue(at, relations[answer.rowIndex] == answer);
				assertTrue(at, answer.level == 0 ? answer.parentIndex == -1 : relations[answer.parentIndex].level == 0);
				boolean leaf = true;
				for (RelationData other : relations) {
					leaf &= other.parentIndex != answer.rowIndex;
				}
				assertTrue(at, !leaf || installs[answer.installIndex].names[0].length() > 0 && installs[answer.installIndex].imageIndex != 999);
			}

			// a diary: one to five pages, a text for each, five pictures in show<index/4>.dat
			DiaryData[] diaries = DataManager.getInstance().diaries;
			for (int d = 0; d < diaries.length; d++) {
				String at = locale + " diary " + d;
				assertTrue(at, diaries[d].indices.length >= 1 && diaries[d].indices.length <= 5);
				assertEquals(at, diaries[d].indices.length, diaries[d].pageTexts.length);
				JarInflater pictures = new JarInflater(Storage.readRecord(true, String.format("show%02d.dat", d / 4)));
				for (int i = 0; i < 5; i++) {
					assertTrue(at, pictures.contains(String.format("picture_%02d.png", d * 5 + i)));
				}
			}
		}
	}
}
