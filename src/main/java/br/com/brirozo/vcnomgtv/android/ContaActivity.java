/*
 * Collects sign-up details, an optional profile photo and a city, then creates the account in a
 * DynamoDB user table keyed by email. Picking a photo decodes it at reduced size, saves it as a
 * private file and keeps its path. Picking a city fills the region field from CityActivity's
 * result. Confirm runs CreateNewAccountTask, which checks that the email is free, uploads the
 * photo to S3 when a path is set, then writes the item. On success the same values go to shared
 * preferences and MainActivity replaces this screen and the login screen.
 */
package br.com.brirozo.vcnomgtv.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.brirozo.vcnomgtv.android.component.Base;
import br.com.brirozo.vcnomgtv.android.util.Constants;
import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;
import br.com.brirozo.vcnomgtv.android.util.Utils;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ContaActivity extends Base implements View.OnClickListener, Constants {

	/**
	 * Request codes told apart in onActivityResult; the two values must stay distinct.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	private static int RESULT_PICK_CITY = 2;

	private ImageView imgCapa, imgChooserPhoto;
	private Bitmap bitmapCapa;
	private Button btnConfimar;
	private EditText edtUsuario, edtTelefone, edtEmail, edtSenha, edtRegiao;
	/**
	 * Absolute path of the saved profile file, or null when no photo was picked or saving failed;
	 * null makes the task skip the upload and the KEY_CAPA write.
	 */
	private String path;
	private ProgressDialog mPb;
	/**
	 * Non-null while an account task is running; onClick ignores Confirm until onPostExecute sets
	 * it back to null.
	 */
	private CreateNewAccountTask mNewAccountTask;
	private AmazonDynamoDBClient mDbClient;
	private TransferManager mTransferManager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_conta);
		setActionBar(false);

		this.imgCapa = (ImageView) findViewById(R.id.img_capa);
		this.imgChooserPhoto = (ImageView) findViewById(R.id.img_photo_chooser);
		this.imgChooserPhoto.setOnClickListener(this);
		this.btnConfimar = (Button) findViewById(R.id.btn_confirmar);
		this.btnConfimar.setOnClickListener(this);

		this.edtUsuario = (EditText) findViewById(R.id.edt_usuario);
		this.edtTelefone = (EditText) findViewById(R.id.edt_telefone);
		this.edtEmail = (EditText) findViewById(R.id.edt_email);
		this.edtSenha = (EditText) findViewById(R.id.edt_senha);
		this.edtRegiao = (EditText) findViewById(R.id.edt_regiao);
		this.edtRegiao.setOnClickListener(this);
		// Suppress the text selection menu; the region is chosen from a city list
		this.edtRegiao.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(final ActionMode mode) {

			}

			@Override
			public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
				return false;
			}
		});

		// Cognito credentials come from the identity pool in US_EAST_1 and are shared by both
		// clients, while table requests go to SA_EAST_1.
		final CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(this,
				ID_POOL, Regions.US_EAST_1);
		this.mDbClient = new AmazonDynamoDBClient(credentialsProvider);
		this.mDbClient.setRegion(Region.getRegion(Regions.SA_EAST_1));

		// Used only for the profile upload in CreateNewAccountTask.
		this.mTransferManager = new TransferManager(credentialsProvider);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shut down here, not after an upload, so that a retry after a failed write can upload again.
		this.mTransferManager.shutdownNow();
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.edt_regiao: {
				final Intent intent = new Intent(this, CityActivity.class);
				// CityActivity gets the array resource to list and returns the choice under
				// "selected_city", which onActivityResult reads.
				intent.putExtra("data_id", R.array.emissoras_array);
				startActivityForResult(intent, RESULT_PICK_CITY);
			}
			break;

			case R.id.img_photo_chooser: {
				final Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
			break;

			case R.id.btn_confirmar: {
				// A second tap while the task runs does nothing.
				if (this.mNewAccountTask == null) {
					if (isCheckedEdittexts()) {
						// Length counts the raw text, so spaces count toward the six characters,
						// while the empty check trims them.
						if (this.edtSenha.getText().length() >= 6) {
							this.mPb = new ProgressDialog(this);
							this.mPb.setTitle("Nova Conta");
							this.mPb.setMessage("Enviando dados...");
							this.mPb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							// Non-cancelable, so the dialog stays until onPostExecute dismisses
							// it.
							this.mPb.setCancelable(false);
							this.mPb.show();

							this.mNewAccountTask = new CreateNewAccountTask();
							this.mNewAccountTask.execute();
						} else {
							Toast.makeText(this, R.string.password_too_short, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, "Por favor, preencha todos os campos", Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
	}

	/**
	 * True only when all five fields hold some non-whitespace text.
	 */
	private boolean isCheckedEdittexts() {
		return !isEmptyEditText(this.edtUsuario) && !isEmptyEditText(this.edtTelefone) && !isEmptyEditText(this.edtEmail)
				&& !isEmptyEditText(this.edtSenha) && !isEmptyEditText(this.edtRegiao);
	}

	private boolean isEmptyEditText(final EditText edt) {
		return edt.getText().toString().trim().length() == 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns no data, so the earlier photo and path stay.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
			final BitmapFactory.Options profileDecodeOpts = new BitmapFactory.Options();
			// First pass reads only the dimensions, without allocating pixels.
			profileDecodeOpts.inJustDecodeBounds = true;

			final Uri selectedImage = data.getData();
			// Resolves the content URI to a file path through the DATA column so BitmapFactory can
			// read the file from disk.
			final String[] filePathColumn = { MediaStore.Images.Media.DATA };
			final Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

			cursor.moveToFirst();
			final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			final String picturePath = cursor.getString(columnIndex);
			cursor.close();

			BitmapFactory.decodeFile(picturePath, profileDecodeOpts);
			Log.d("VcnoMGTV", String.format("Profile image size (%dx%d)", profileDecodeOpts.outWidth, profileDecodeOpts.outHeight));

			// The returned factor sets the scale of the second decode; the decoder divides each
			// side by it, so a 4000x3000 photo with factor 4 decodes to 1000x750.
			profileDecodeOpts.inSampleSize = Utils.calculateInSampleSize(profileDecodeOpts.outWidth, profileDecodeOpts.outHeight,
					PROFILE_MAX_WIDTH, PROFILE_MAX_HEIGHT);

			// Second pass decodes the pixels; outWidth and outHeight then hold the reduced size
			// logged below.
			profileDecodeOpts.inJustDecodeBounds = false;
			this.bitmapCapa = BitmapFactory.decodeFile(picturePath, profileDecodeOpts);

			// If decoding fails, path and preview keep their earlier values.
			if (this.bitmapCapa != null) {
				Log.d("VcnoMGTV", String.format("Final profile image size (%dx%d)", profileDecodeOpts.outWidth, profileDecodeOpts.outHeight));

				this.path = saveToInternalSorage(this.bitmapCapa);
				this.imgCapa.setImageBitmap(this.bitmapCapa);
			}
		} else if (requestCode == RESULT_PICK_CITY && resultCode == Activity.RESULT_OK) {
			// The chosen city fills the region field, which isCheckedEdittexts needs to be
			// non-empty.
			final String city = data.getStringExtra("selected_city");
			this.edtRegiao.setText(city);
		}
	}

	/**
	 * Writes the bitmap to profile.jpg in the app's private imageDir, replacing any earlier file,
	 * and returns its absolute path; on any exception it returns null, which the account task
	 * reads as no photo.
	 */
	private String saveToInternalSorage(final Bitmap bitmapImage) {
		final ContextWrapper cw = new ContextWrapper(getApplicationContext());
		final File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

		final File mypath = new File(directory, "profile.jpg");

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath);
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		return mypath.getAbsolutePath();
	}

	/**
	 * Runs the remote account creation off the UI thread and hands one of the codes below to
	 * onPostExecute; any code but RESULT_OK shows an error toast.
	 */
	private class CreateNewAccountTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * Result codes for onPostExecute; only RESULT_USER_EXISTS gets its own message.
		 */
		private static final int RESULT_OK = 0;
		private static final int RESULT_UPLOAD_ERROR = 1;
		private static final int RESULT_USER_EXISTS = 2;
		private static final int RESULT_GENERAL_ERROR = Integer.MAX_VALUE;

		public CreateNewAccountTask() {

		}

		@Override
		protected Integer doInBackground(final Void... params) {
			try {
				final String email = ContaActivity.this.edtEmail.getText().toString().trim();
				// The map first holds only the email key for the lookup and later gets the other
				// attributes added for the write, so putItem uses the same key that was checked.
				final HashMap<String, AttributeValue> itensValues = new HashMap<String, AttributeValue>();
				itensValues.put("email", new AttributeValue(email));
				final GetItemResult verifyEmailResult = ContaActivity.this.mDbClient.getItem(TABLE_USER, itensValues);
				if (verifyEmailResult != null) {
					final Map<String, AttributeValue> itens = verifyEmailResult.getItem();
					// An existing item with this email stops the task before any upload or write.
					if (itens != null && itens.size() > 0) {
						return RESULT_USER_EXISTS;
					}
				}
				if (ContaActivity.this.path != null) {
					Log.d("VcnoMGTV", "Profile image path: " + ContaActivity.this.path);
					// The object key is the email followed by "/profile.jpg", the same key
					// LoginActivity downloads from.
					final Upload upload = ContaActivity.this.mTransferManager.upload(BUCKET_PROFILE, String.format("%s/profile.jpg", email),
							new File(ContaActivity.this.path));
					// Blocks until the upload ends; a failed upload throws, so no item is written
					// and the result is RESULT_GENERAL_ERROR.
					upload.waitForCompletion();
				}
				itensValues.put("nome", new AttributeValue(ContaActivity.this.edtUsuario.getText().toString()));
				itensValues.put("telefone", new AttributeValue(ContaActivity.this.edtTelefone.getText().toString()));
				itensValues.put("cidade", new AttributeValue(ContaActivity.this.edtRegiao.getText().toString()));
				// Only the Utils.sha512 result of the password is stored, and LoginActivity
				// compares against that value.
				itensValues.put("senha", new AttributeValue(Utils.sha512(ContaActivity.this.edtSenha.getText().toString())));

				final PutItemRequest putItemRequest = new PutItemRequest(TABLE_USER, itensValues);
				final PutItemResult putItemResult = ContaActivity.this.mDbClient.putItem(putItemRequest);

				// A null result falls through to RESULT_GENERAL_ERROR.
				if (putItemResult != null) {
					return RESULT_OK;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return RESULT_GENERAL_ERROR;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			final ContaActivity activity = ContaActivity.this;
			ContaActivity.this.mPb.dismiss();
			// Setting the field to null lets Confirm start a new task after a failure.
			ContaActivity.this.mNewAccountTask = null;

			if (result == RESULT_OK) {
				SharedPreferencesUtil.putString(activity, KEY_NOME, ContaActivity.this.edtUsuario.getText().toString());
				SharedPreferencesUtil.putString(activity, KEY_TELEFONE, ContaActivity.this.edtTelefone.getText().toString());
				SharedPreferencesUtil.putString(activity, KEY_EMAIL, ContaActivity.this.edtEmail.getText().toString());
				// Preferences get the same hashed password and field values as the table item, the
				// same keys LoginActivity fills after sign-in.
				SharedPreferencesUtil.putString(activity, KEY_SENHA, Utils.sha512(ContaActivity.this.edtSenha.getText().toString()));
				SharedPreferencesUtil.putString(activity, KEY_REGIAO, ContaActivity.this.edtRegiao.getText().toString());
				SharedPreferencesUtil.putBoolean(activity, KEY_HAS_PERFIl, true);

				if (ContaActivity.this.path != null) {
					SharedPreferencesUtil.putString(activity, KEY_CAPA, ContaActivity.this.path);
				}

				final Intent intentMain = new Intent(ContaActivity.this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity forward and removes the activities
				// above it.
				intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ContaActivity.this.startActivity(intentMain);

				// When this screen was opened from the login screen, that screen is still in the
				// back stack; finishing it keeps Back from returning there.
				if (LoginActivity.instance != null) {
					LoginActivity.instance.finish();
				}

				activity.finish();
				Toast.makeText(activity, R.string.new_account_created, Toast.LENGTH_SHORT).show();
			} else {
				// The default message covers general errors; only an existing email gets its own
				// message.
				int resString = R.string.unable_create_account;
				switch (result) {
					case RESULT_USER_EXISTS:
						resString = R.string.error_user_exists;
						break;
				}
				Toast.makeText(activity, resString, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
