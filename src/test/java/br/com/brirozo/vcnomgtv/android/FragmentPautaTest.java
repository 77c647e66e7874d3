/*
 * Robolectric tests of the suggestion page. The text box holds at most 140 characters and has a
 * live "n/140" counter. A send writes a row with the user's name, city and email under an id made
 * of the email and a timestamp, and then clears the box and the counter. A failed send keeps the
 * text, and an empty suggestion is refused without a write.
 */
package br.com.brirozo.vcnomgtv.android;

import static br.com.brirozo.vcnomgtv.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.brirozo.vcnomgtv.android.fragment.FragmentPauta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FragmentPautaTest {

	private final String email = TestSupport.unique("pauta");
	private final MainActivity main = TestSupport.mainScreen(email);
	private final View page = TestSupport.page(main, FragmentPauta.class);
	private final EditText edtPauta = (EditText) page.findViewById(R.id.edt_pauta);
	private final TextView counter = (TextView) page.findViewById(R.id.tv_count_chars);

	@Test
	public void sendsSuggestionWithCounterCappedAt140() throws Exception {
		char[] longText = new char[150];
		Arrays.fill(longText, 'a');
		edtPauta.setText(new String(longText));
		// 150 characters are cut to 140, and the counter reflects what the box holds, not what was
		// set.
		assertEquals(140, edtPauta.length());
		assertEquals("140/140", counter.getText().toString());
		edtPauta.setText("Buraco na avenida");
		// "Buraco na avenida" is 17 characters long: 6 + 1 + 2 + 1 + 7.
		assertEquals("17/140", counter.getText().toString());

		page.findViewById(R.id.btn_enviar).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Envio completo! Obrigado por participar.", ShadowToast.getTextOfLatestToast());
		assertEquals("", edtPauta.getText().toString());
		assertEquals("0/140", counter.getText().toString());
		String items = TestSupport.table("VcNoMGTV_pauta");
		// The id is the email, " - ", and then the date and time in dd-dd-dddd - dd:dd:dd form;
		// dots in the email are escaped so they match only dots.
		assertTrue(items, items.matches("(?s).*\"id\":\\{\"S\":\"" + email.replace(".", "\\.")
				+ " - \\d\\d-\\d\\d-\\d{4} - \\d\\d:\\d\\d:\\d\\d\"}.*"));
		for (String value : new String[] { "\"pauta\":{\"S\":\"Buraco na avenida\"}", "\"nome\":{\"S\":\"Maria Silva\"}",
				"\"cidade\":{\"S\":\"Uberaba\"}", "\"email\":{\"S\":\"" + email + "\"}" }) {
			assertTrue(value, items.contains(value));
		}
	}

	@Test
	public void failedSendClosesTheDialogAndKeepsTheText() throws Exception {
		edtPauta.setText("Falta de luz no bairro");
		// The send runs with standin.down set, and the test waits for the toast it produces.
		TestSupport.whileSet("standin.down", "true", () -> {
			page.findViewById(R.id.btn_enviar).performClick();
			await(() -> ShadowToast.getLatestToast() != null);
		});
		assertEquals("Não foi possível enviar. Tente novamente.", ShadowToast.getTextOfLatestToast());
		// On failure the progress dialog is closed and the text stays, ready to send again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Falta de luz no bairro", edtPauta.getText().toString());
		assertFalse(TestSupport.table("VcNoMGTV_pauta").contains(email));
	}

	@Test
	public void emptySuggestionIsRefused() throws Exception {
		page.findViewById(R.id.btn_enviar).performClick();
		assertEquals(main.getString(R.string.preencha_pauta), ShadowToast.getTextOfLatestToast());
		// The sleep gives any write that was wrongly started time to land before the table is
		// checked.
		Thread.sleep(500);
		assertFalse(TestSupport.table("VcNoMGTV_pauta").contains(email));
	}
}
