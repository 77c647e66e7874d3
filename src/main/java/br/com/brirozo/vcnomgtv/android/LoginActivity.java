/*
 * Signs a user in by looking up the email in the DynamoDB user table and comparing the stored
 * password hash with the hash of the typed password. LoginTask does the lookup off the UI thread.
 * It downloads the profile image from S3 into the same private file ContaActivity uses and copies
 * the user's fields into shared preferences before MainActivity opens. The static instance lets
 * ContaActivity close this screen after sign-up; onCreate sets it and finish clears it.
 */
package br.com.brirozo.vcnomgtv.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.brirozo.vcnomgtv.android.component.Base;
import br.com.brirozo.vcnomgtv.android.util.Constants;
import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;
import br.com.brirozo.vcnomgtv.android.util.Utils;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Base implements View.OnClickListener, Constants {

	/**
	 * Set in onCreate and cleared in finish, so it is non-null only while this screen has not
	 * finished.
	 */
	public static LoginActivity instance = null;

	private Button btnEntrar, btnCriarConta;
	private EditText edtUsuario, edtSenha;
	private AmazonDynamoDBClient mDdbClient;
	private TransferManager mTransferManager;
	private ProgressDialog mPb;
	private LoginTask mLoginTask;

	@Override
	protected void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_login);

		LoginActivity.instance = this;

		this.btnEntrar = (Button) findViewById(R.id.btn_entrar);
		this.btnEntrar.setOnClickListener(this);
		this.btnCriarConta = (Button) findViewById(R.id.btn_criar_conta);
		this.btnCriarConta.setOnClickListener(this);

		this.edtUsuario = (EditText) findViewById(R.id.edt_usuario);
		this.edtSenha = (EditText) findViewById(R.id.edt_senha);

		final CognitoCachingCredentialsProvider credentialProvider = new CognitoCachingCredentialsProvider(this,
				ID_POOL, Regions.US_EAST_1);
		this.mDdbClient = new AmazonDynamoDBClient(credentialProvider);
		this.mDdbClient.setRegion(Region.getRegion(Regions.SA_EAST_1));

		this.mTransferManager = new TransferManager(credentialProvider);
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.btn_entrar: {
				final String login = this.edtUsuario.getText().toString().trim();
				// The login is trimmed but the password is not, matching ContaActivity, which
				// hashes the password untrimmed.
				final String password = this.edtSenha.getText().toString();
				// A tap while mLoginTask is set does nothing; onPostExecute sets it back to null.
				if (this.mLoginTask == null) {
					if (!login.isEmpty() && !password.isEmpty()) {
						this.mPb = new ProgressDialog(this);
						this.mPb.setTitle("Logando");
						this.mPb.setMessage("Carregando...");
						this.mPb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						this.mPb.setCancelable(false);
						this.mPb.show();

						this.mLoginTask = new LoginTask(login, password);
						this.mLoginTask.execute();
					} else {
						Toast.makeText(this, "Por favor, preencha todos os campos", Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

			case R.id.btn_criar_conta: {
				startActivity(new Intent(this, ContaActivity.class));
			}
			break;

			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mTransferManager.shutdownNow();
	}

	@Override
	public void finish() {
		super.finish();
		LoginActivity.instance = null;
	}

	/**
	 * Returns RESULT_NO_USER when no item has this email, RESULT_WRONG_PASSWORD when the hashes
	 * differ, and RESULT_GENERAL_ERROR when an exception reaches the outer catch.
	 */
	private class LoginTask extends AsyncTask<Void, Integer, Integer> {

		public static final int RESULT_OK = 0;
		public static final int RESULT_NO_USER = 1;
		public static final int RESULT_WRONG_PASSWORD = 2;
		public static final int RESULT_GENERAL_ERROR = Integer.MAX_VALUE;

		private String mLogin = null;
		private String mPassword = null;

		public LoginTask(final String login, final String password) {
			this.mLogin = login;
			this.mPassword = password;
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			try {
				final HashMap<String, AttributeValue> attrValues = new HashMap<String, AttributeValue>();
				attrValues.put("email", new AttributeValue(this.mLogin));

				final GetItemResult userInfoResult = LoginActivity.this.mDdbClient.getItem(TABLE_USER, attrValues);
				final Map<String, AttributeValue> items = userInfoResult.getItem();

				if (items != null && items.size() != 0) {
					final String hashedPassword = items.get("senha").getS();
					// The comparison ignores case, so the same hex hash in upper or lower case
					// matches.
					if (!hashedPassword.equalsIgnoreCase(Utils.sha512(this.mPassword))) {
						return RESULT_WRONG_PASSWORD;
					}

					final String email = items.get("email").getS();

					try {
						// Cleared first, so a failed or empty download leaves no image path from
						// an earlier user.
						SharedPreferencesUtil.putString(LoginActivity.this, KEY_CAPA, null);
						final ContextWrapper cw = new ContextWrapper(getApplicationContext());
						final File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
						final File imageProfilePath = new File(directory, "profile.jpg");
						final Download download = LoginActivity.this.mTransferManager.download(BUCKET_PROFILE,
								String.format("%s/profile.jpg", email), imageProfilePath);
						download.waitForCompletion();

						// The path is saved only when the downloaded object has content.
						if (download.getObjectMetadata().getInstanceLength() > 0) {
							SharedPreferencesUtil.putString(LoginActivity.this, KEY_CAPA, imageProfilePath.getAbsolutePath());
						}
					} catch (final Exception e) {
						Log.d("VcnoMGTV", "Unable to download profile image");
					}

					// Written from the background thread before onPostExecute runs; a missing
					// attribute throws and the result becomes RESULT_GENERAL_ERROR.
					SharedPreferencesUtil.putString(LoginActivity.this, KEY_NOME, items.get("nome").getS());
					SharedPreferencesUtil.putString(LoginActivity.this, KEY_TELEFONE, items.get("telefone").getS());
					SharedPreferencesUtil.putString(LoginActivity.this, KEY_EMAIL, email);
					SharedPreferencesUtil.putString(LoginActivity.this, KEY_SENHA, hashedPassword);
					SharedPreferencesUtil.putString(LoginActivity.this, KEY_REGIAO, items.get("cidade").getS());
					SharedPreferencesUtil.putBoolean(LoginActivity.this, KEY_HAS_PERFIl, true);

					return RESULT_OK;
				}
			} catch (final Exception e) {
				Log.d("VcnoMGTV", "DynamoDB error when logging");
				e.printStackTrace();

				return RESULT_GENERAL_ERROR;
			}

			return RESULT_NO_USER;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			LoginActivity.this.mPb.dismiss();
			LoginActivity.this.mPb = null;
			// Setting this to null lets the next tap start a new attempt.
			LoginActivity.this.mLoginTask = null;

			if (result == LoginTask.RESULT_OK) {
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				LoginActivity.this.finish();
			} else {
				// No user and wrong password show the same message; other codes show the general
				// error.
				int resString = R.string.login_general_error;
				switch (result) {
					case RESULT_NO_USER:
					case RESULT_WRONG_PASSWORD:
						resString = R.string.wrong_credentials;
						break;
				}
				Toast.makeText(LoginActivity.this, resString, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
