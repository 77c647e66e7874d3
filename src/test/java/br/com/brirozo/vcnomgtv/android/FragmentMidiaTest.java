/*
 * Robolectric tests of the media page. A slot is filled by tapping it, choosing a button in the
 * dialog that opens and returning a picked file. The date field uses a date picker, and a send
 * uploads the files and writes one record. The tests read uploaded files through
 * TestSupport.stored, the records as table text, and log lines that count thumbnails. JUnit builds
 * main and page anew for each test, and one test replaces them to load a user whose city is empty.
 */
package br.com.brirozo.vcnomgtv.android;

import static br.com.brirozo.vcnomgtv.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.brirozo.vcnomgtv.android.fragment.FragmentMidia;
import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FragmentMidiaTest {

	private final String email = TestSupport.unique("midia");
	private MainActivity main = TestSupport.mainScreen(email);
	private View page = TestSupport.page(main, FragmentMidia.class);

	/** Taps the slot and the photo or video button; gives the chooser's intent. */
	private Intent choose(int slot, int button) {
		page.findViewById(slot).performClick();
		// The slot click opens an AlertDialog, and the chosen button starts the chooser activity.
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.getButton(button).performClick();
		// Idling the main looper runs the work the click posted, so the started intent is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	private File pick(int slot) throws Exception {
		Intent chooser = choose(slot, DialogInterface.BUTTON_POSITIVE);
		File photo = TestSupport.image();
		// The chooser's result is fed back as RESULT_OK with the picked file's URI, and the slot
		// must then show a drawable.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(TestSupport.picked(photo)));
		assertTrue(((ImageView) page.findViewById(slot)).getDrawable() != null);
		return photo;
	}

	private void fill(String descricao, String local) {
		((EditText) page.findViewById(R.id.edt_descricao)).setText(descricao);
		((EditText) page.findViewById(R.id.edt_local)).setText(local);
	}

	private String send() throws Exception {
		ShadowToast.reset();
		page.findViewById(R.id.btn_enviar).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** How many thumbnails the thumbnail service said it made. */
	private static long thumbs() {
		// Counts log entries under the "VcnoMGTV" tag whose message is exactly "Thumb generated";
		// the count covers every send made so far in the test.
		return ShadowLog.getLogsForTag("VcnoMGTV").stream().filter(log -> log.msg.equals("Thumb generated")).count();
	}

	private int itemsOfUser(String items) {
		// Splitting with limit -1 keeps trailing empty parts, so n matches give n + 1 parts; a
		// dump with the attribute twice splits into 3 parts and the method returns 2.
		// Pattern.quote keeps the braces and dots of the email from acting as regex syntax.
		return items.split(Pattern.quote("\"email\":{\"S\":\"" + email + "\"}"), -1).length - 1;
	}

	@Test
	public void sendsOnePhotoWithDatePlaceAndDescription() throws Exception {
		EditText data = (EditText) page.findViewById(R.id.edt_data);
		// The date field starts as today's date in dd/MM/yy.
		assertEquals(new SimpleDateFormat("dd/MM/yy", Locale.US).format(new Date()), data.getText().toString());
		data.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so month 0 shows as 01 in the dd/MM/yy text.
		picker.updateDate(2026, 0, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, and idling lets it write the chosen date into the
		// field.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("05/01/26", data.getText().toString());

		File photo = pick(R.id.img_midia_1);
		fill("Alagamento na avenida", "Av. Rondon Pacheco, Uberlândia");
		assertEquals("Envio completo! Obrigado pela participação.", send());

		String items = TestSupport.table("VcNoMGTV");
		// Takes the object key from the "links" attribute, removing the "tvintegracao/" bucket
		// prefix.
		String key = items.replaceFirst("(?s).*\"links\":\\{\"S\":\"tvintegracao/([^\"]*)\"}.*", "$1");
		// The key is a two-digit, two-digit, four-digit date, " - ", an hh:mm:ss time, " - ", the
		// email, then the photo's absolute path with no separator.
		assertTrue(key, key.matches("\\d\\d-\\d\\d-\\d{4} - \\d\\d:\\d\\d:\\d\\d - " + email.replace(".", "\\.")
				+ photo.getAbsolutePath().replace(".", "\\.")));
		assertTrue(TestSupport.stored("s3/tvintegracao/" + key).isFile());
		for (String value : new String[] { "\"data\":{\"S\":\"05/01/26\"}", "\"descricao\":{\"S\":\"Alagamento na avenida\"}",
				"\"localizacao\":{\"S\":\"Av. Rondon Pacheco, Uberlândia\"}", "\"cidade\":{\"S\":\"Uberaba\"}",
				"\"id\":{\"S\":\"" + email + " - " + key.substring(0, 21) + "\"}" }) {
			assertTrue(value, items.contains(value));
		}
		assertEquals(1, itemsOfUser(items));
		assertEquals(1, thumbs());
		// After a successful send the description is cleared so the form is ready for the next
		// one.
		assertEquals("", ((EditText) page.findViewById(R.id.edt_descricao)).getText().toString());
	}

	@Test
	public void sendsTwoPhotosAsOneList() throws Exception {
		// Slots 1 and 3 are filled and slot 2 is left empty, so the files need not be in adjacent
		// slots.
		File first = pick(R.id.img_midia_1), second = pick(R.id.img_midia_3);
		fill("Show na praça", "Praça Tubal Vilela");
		assertEquals("Envio completo! Obrigado pela participação.", send());

		String items = TestSupport.table("VcNoMGTV");
		String links = items.replaceFirst("(?s).*\"links\":\\{\"S\":\"([^\"]*)\"}.*", "$1");
		// A single record's "links" holds both bucket/key paths, joined by commas in slot order.
		String[] paths = links.split(",");
		assertEquals(2, paths.length);
		assertTrue(paths[0].endsWith(" - " + email + first.getAbsolutePath()));
		assertTrue(paths[1].endsWith(" - " + email + second.getAbsolutePath()));
		for (String path : paths) assertTrue(path, TestSupport.stored("s3/" + path).isFile());
		// One thumbnail is generated per photo, for one record.
		assertEquals(2, thumbs());
		assertEquals(1, itemsOfUser(items));
	}

	@Test
	public void sendIsRecordedAfterThePageLeaves() throws Exception {
		pick(R.id.img_midia_1);
		fill("Feira livre", "Praça Rui Barbosa");
		ShadowToast.reset();
		page.findViewById(R.id.btn_enviar).performClick();
		// The page is removed while the send is still running, and the send must still finish and
		// write its record.
		FragmentManager fragments = main.getSupportFragmentManager();
		for (Fragment fragment : fragments.getFragments()) {
			if (fragment instanceof FragmentMidia) fragments.beginTransaction().remove(fragment).commitNow();
		}
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Envio completo! Obrigado pela participação.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, itemsOfUser(TestSupport.table("VcNoMGTV")));
	}

	/**
	 * After a failed send the progress dialog is closed and the typed description is kept, so the
	 * user can send again.
	 */
	private void assertSendFails() throws Exception {
		assertEquals("Não foi possível enviar. Tente novamente.", send());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Queda de árvore", ((EditText) page.findViewById(R.id.edt_descricao)).getText().toString());
	}

	@Test
	public void failedUploadOrWriteOrMissingCityClosesTheDialog() throws Exception {
		pick(R.id.img_midia_1);
		fill("Queda de árvore", "Rua Bahia");
		// The send is tried once with standin.down set and once with standin.refuse naming
		// PutItem, and both must fail in the same way.
		TestSupport.whileSet("standin.down", "true", this::assertSendFails);
		TestSupport.whileSet("standin.refuse", "DynamoDB_20120810.PutItem", this::assertSendFails);
		// Neither failed send produced a thumbnail.
		assertEquals(0, thumbs());

		// The saved city is set to empty and a new main screen is built to read it; the send must
		// then fail and write nothing, even with a valid file and fields.
		SharedPreferencesUtil.putString(main, "cidade", "");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		page = TestSupport.page(main, FragmentMidia.class);
		pick(R.id.img_midia_1);
		fill("Queda de árvore", "Rua Bahia");
		assertSendFails();
		assertEquals(0, itemsOfUser(TestSupport.table("VcNoMGTV")));
	}

	@Test
	public void cameraResultWithoutDataIsTakenAsCancelled() throws Exception {
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			ShadowToast.reset();
			// A RESULT_OK with null data from either button is reported as "Cancelled", and no
			// file is kept, as the send below shows.
			shadowOf(main).receiveResult(choose(R.id.img_midia_2, button), Activity.RESULT_OK, null);
			assertEquals("Cancelado", ShadowToast.getTextOfLatestToast());
		}
		fill("Descrição", "Local");
		assertEquals("Por favor, selecione os arquivos para envio.", send());
	}

	@Test
	public void refusesNoFileAndEmptyFields() throws Exception {
		fill("Descrição", "Local");
		assertEquals("Por favor, selecione os arquivos para envio.", send());
		pick(R.id.img_midia_2);
		// Each of the two text fields is left empty in turn, and both cases get the same message.
		for (String[] fields : new String[][] { { "", "Local" }, { "Descrição", "" } }) {
			fill(fields[0], fields[1]);
			assertEquals("Por favor, descreva o que aconteceu, informe o local e a data.", send());
		}
		fill("Descrição", "Local");
		((EditText) page.findViewById(R.id.edt_data)).setText("");
		assertEquals("Por favor, descreva o que aconteceu, informe o local e a data.", send());
		// The sleep gives any write that was wrongly started time to land before the table is
		// checked.
		Thread.sleep(500);
		assertEquals(0, itemsOfUser(TestSupport.table("VcNoMGTV")));
	}
}
