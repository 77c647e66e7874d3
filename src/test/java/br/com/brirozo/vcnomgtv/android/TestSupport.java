package br.com.brirozo.vcnomgtv.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;

import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the app's tasks, the gallery's answer and the stand-in's folder. */
final class TestSupport {

	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
		fail("timed out");
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step while a system property that the stand-in reads (standin.down, standin.refuse) is set. */
	static void whileSet(String property, String value, Step step) throws Exception {
		System.setProperty(property, value);
		try {
			step.run();
		} finally {
			System.clearProperty(property);
		}
	}

	/** The main screen, as a logged-in user whose profile the login saved sees it. */
	static MainActivity mainScreen(String email) {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferencesUtil.putString(context, "nome", "Maria Silva");
		SharedPreferencesUtil.putString(context, "email", email);
		SharedPreferencesUtil.putString(context, "cidade", "Uberaba");
		SharedPreferencesUtil.putBoolean(context, "perfil", true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The view of the main screen's page of that type. */
	static View page(MainActivity main, Class<? extends Fragment> type) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) return fragment.getView();
		}
		throw new AssertionError(type.getSimpleName() + " not created");
	}

	static String unique(String name) {
		return name + System.nanoTime() + "@example.com";
	}

	/** A file of the stand-in's folder, by path under it. */
	static File stored(String path) {
		return new File(System.getProperty("standin.dir"), path);
	}

	/** The items that the stand-in keeps for a table, one JSON line each. */
	static String table(String name) throws Exception {
		File file = stored("dynamodb/" + name + ".jsonl");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** A real image file, as the gallery's picked item names it. */
	static File image() throws Exception {
		File file = File.createTempFile("foto", ".png");
		file.deleteOnExit();
		Files.copy(Paths.get("src/main/res/drawable/placeholder.png"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/** The gallery's answer to a pick: a content Uri whose DATA column names the file. */
	static Uri picked(File file) {
		Gallery.path = file.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		return Uri.parse("content://media/external/images/media/1");
	}

	public static class Gallery extends ContentProvider {

		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
