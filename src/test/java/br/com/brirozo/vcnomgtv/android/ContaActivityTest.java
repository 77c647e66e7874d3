/*
 * Robolectric tests of account creation that drive the real screens in order: the login screen's
 * create button, the account form, the city picker's result fed back, an optional photo from the
 * chooser, then confirm. The tests check the stored user record through TestSupport.table, the
 * uploaded profile photo file and the values saved in preferences. Other test classes reuse
 * createAccount to set up users.
 */
package br.com.brirozo.vcnomgtv.android;

import static br.com.brirozo.vcnomgtv.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;
import br.com.brirozo.vcnomgtv.android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContaActivityTest {

	/** From the login screen, as a new user: the form, a city, a photo, then confirm. */
	static ContaActivity createAccount(String email, boolean photo) throws Exception {
		// "segredo" is long enough to be accepted, unlike the five-character "12345" used in the
		// refusal test.
		return createAccount(email, "segredo", "Maria Silva", photo);
	}

	static ContaActivity createAccount(String email, String senha, String nome, boolean photo) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_criar_conta).performClick();
		// The form is built from the intent the login screen actually started, so any extras the
		// login screen sets reach it.
		ContaActivity conta = Robolectric.buildActivity(ContaActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		((EditText) conta.findViewById(R.id.edt_usuario)).setText(nome);
		((EditText) conta.findViewById(R.id.edt_telefone)).setText("34 99999-0000");
		((EditText) conta.findViewById(R.id.edt_email)).setText(email);
		((EditText) conta.findViewById(R.id.edt_senha)).setText(senha);

		conta.findViewById(R.id.edt_regiao).performClick();
		// Clicking the region field starts CityActivity for a result, and the test builds that
		// activity from the same intent.
		Intent pickCity = shadowOf(conta).getNextStartedActivity();
		CityActivity city = Robolectric.buildActivity(CityActivity.class, pickCity).setup().get();
		ListView cities = (ListView) city.findViewById(R.id.lv_cidades);
		// Taps row 1, the second city, with position 1 and id 1; the assertions later expect that
		// city to be Uberaba.
		cities.performItemClick(cities.getAdapter().getView(1, null, cities), 1, 1);
		// Hands the picker's result code and intent back to the form, as the framework would on
		// return.
		shadowOf(conta).receiveResult(pickCity, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());

		if (photo) {
			conta.findViewById(R.id.img_photo_chooser).performClick();
			// The chooser result is RESULT_OK with the URI of a test image as its data.
			shadowOf(conta).receiveResult(shadowOf(conta).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(TestSupport.picked(TestSupport.image())));
		}
		// The toast is reset first, so the wait below ends only on the toast caused by this
		// confirm and not on one from an earlier step.
		ShadowToast.reset();
		conta.findViewById(R.id.btn_confirmar).performClick();
		// The confirm completes asynchronously, so the helper returns only once the outcome toast
		// has appeared.
		await(() -> ShadowToast.getLatestToast() != null);
		return conta;
	}

	@Test
	public void createsAccountWithCityAndPhoto() throws Exception {
		// A unique email keeps this record apart from other tests' users in the shared table.
		String email = TestSupport.unique("maria");
		ContaActivity conta = createAccount(email, true);

		assertEquals(conta.getString(R.string.new_account_created), ShadowToast.getTextOfLatestToast());
		assertTrue(conta.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(conta).getNextStartedActivity().getComponent().getClassName());
		// The table dump is matched as text, and each attribute appears in the {"S":"..."} string
		// form.
		String item = TestSupport.table("VcNaTV_AppUser");
		assertTrue(item.contains("\"email\":{\"S\":\"" + email + "\"}"));
		assertTrue(item.contains("\"cidade\":{\"S\":\"Uberaba\"}"));
		// The record and the preferences hold the Utils.sha512 hash of the password.
		assertTrue(item.contains(Utils.sha512("segredo")));
		assertEquals(Utils.sha512("segredo"), SharedPreferencesUtil.getString(conta, "senha", null));
		assertTrue(TestSupport.stored("s3/tvintegracao-fotosperfil/" + email + "/profile.jpg").isFile());
		assertEquals("Uberaba", SharedPreferencesUtil.getString(conta, "cidade", null));
		// "capa" points to the local copy of the photo under imageDir, not to the uploaded object.
		assertTrue(SharedPreferencesUtil.getString(conta, "capa", "").endsWith("imageDir/profile.jpg"));
	}

	@Test
	public void refusesIncompleteFormShortPasswordAndTakenEmail() throws Exception {
		String email = TestSupport.unique("incompleto");
		// An empty name is refused with the generic fill-all-fields message, and the form stays
		// open.
		ContaActivity conta = createAccount(email, "segredo", "", false);
		assertEquals("Por favor, preencha todos os campos", ShadowToast.getTextOfLatestToast());
		assertFalse(conta.isFinishing());

		conta = createAccount(email, "12345", "Maria Silva", false);
		assertEquals(conta.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
		// The short-password refusal writes nothing for this email.
		assertFalse(TestSupport.table("VcNaTV_AppUser").contains(email));

		createAccount(email, "segredo", "Maria Silva", false);
		// The first call above created the account, so this second one with the same email must
		// fail with error_user_exists.
		conta = createAccount(email, "outrasenha", "Outra Pessoa", false);
		assertEquals(conta.getString(R.string.error_user_exists), ShadowToast.getTextOfLatestToast());
		assertFalse(conta.isFinishing());
		// The absent second name shows that the existing record was not overwritten.
		assertFalse(TestSupport.table("VcNaTV_AppUser").contains("Outra Pessoa"));
	}

	@Test
	public void confirmsAgainAfterTheWriteFailed() throws Exception {
		String email = TestSupport.unique("denovo");
		// A one-element array lets the lambda pass the activity out, since locals captured by a
		// lambda must be effectively final.
		ContaActivity[] conta = new ContaActivity[1];
		// Runs the whole creation with standin.refuse naming the PutItem operation, after which
		// the test expects the failure toast.
		TestSupport.whileSet("standin.refuse", "DynamoDB_20120810.PutItem", () -> conta[0] = createAccount(email, true));
		assertEquals(conta[0].getString(R.string.unable_create_account), ShadowToast.getTextOfLatestToast());
		assertFalse(conta[0].isFinishing());

		ShadowToast.reset();
		// Confirming again on the same form, outside whileSet, succeeds, so the form keeps its
		// fields and photo after a failed write.
		conta[0].findViewById(R.id.btn_confirmar).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(conta[0].getString(R.string.new_account_created), ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.table("VcNaTV_AppUser").contains(email));
	}
}
