/*
 * Lets the user type a suggestion, capped at a length from a resource, and stores it as an item in
 * a DynamoDB table. onCreateView reads the user's region from preferences, sets up the character
 * counter and a TextWatcher that trims overlong text, and builds the Cognito-backed client. The
 * send button rejects empty text, shows a non-cancelable dialog and calls sendPauta. sendPauta
 * stamps the time, reads name and email from preferences and starts PutItemAsyncTask, whose
 * onPostExecute dismisses the dialog. mMaxChars must be loaded before updateCouting first runs,
 * since the counter shows it as the limit.
 */
package br.com.brirozo.vcnomgtv.android.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brirozo.vcnomgtv.android.R;
import br.com.brirozo.vcnomgtv.android.util.Constants;
import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FragmentPauta extends Fragment implements Constants, View.OnClickListener {

	private Button btnEnviar;
	private EditText edtPauta;
	private CognitoCachingCredentialsProvider credentialsProvider;
	private AmazonDynamoDBClient ddbClient;
	private ProgressDialog barProgressDialog;
	private SimpleDateFormat dateformat;
	private TextView mTvCounting = null;
	private int mMaxChars = 0;
	
	private String mUserCity = null;

	public static FragmentPauta newInstance() {
		return new FragmentPauta();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		// Read once per view creation; an empty string is sent as "cidade" when no region is
		// saved.
		mUserCity = SharedPreferencesUtil.getString(getActivity(), KEY_REGIAO, "");

		View rootView = inflater.inflate(R.layout.fragment_pauta, container,
				false);
		
		// Loaded before updateCouting(0) so the first counter reads "0/N" rather than "0/0".
		mMaxChars = getActivity().getResources().getInteger(R.integer.max_chars);
		
		mTvCounting = (TextView) rootView.findViewById(R.id.tv_count_chars);
		updateCouting(0);
		
		edtPauta = (EditText) rootView.findViewById(R.id.edt_pauta);
		edtPauta.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// setText re-triggers this watcher with exactly mMaxChars characters, and that
				// pass takes the else branch and updates the counter. With a limit of 140, pasting
				// up to 150 characters cuts the text to 140 and shows "140/140".
				if (s.length() > mMaxChars) {
					Log.d("VcnoMGTV", "Text is too long. Cutting it");
					edtPauta.setText(s.subSequence(0, mMaxChars).toString());
				}else{
					updateCouting(s.length());
				}
			}
		});
		btnEnviar = (Button) rootView.findViewById(R.id.btn_enviar);
		btnEnviar.setOnClickListener(this);

		credentialsProvider = new CognitoCachingCredentialsProvider(
				getActivity(), ID_POOL,
				Regions.US_EAST_1);

		ddbClient = new AmazonDynamoDBClient(credentialsProvider);
		ddbClient.setRegion(Region.getRegion(Regions.SA_EAST_1));

		// Day-month-year then 24-hour time to the second; the result is part of the item id.
		dateformat = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");

		return rootView;
	}

	private void updateCouting(int strLength) {
		// For 12 characters and a limit of 140 this shows "12/140".
		mTvCounting.setText(String.format("%d/%d", strLength, mMaxChars));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_enviar:
			// Only zero-length text is blocked here; any other text goes on to the send.
			if (edtPauta.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), R.string.preencha_pauta,
						Toast.LENGTH_SHORT).show();
			} else {
				barProgressDialog = new ProgressDialog(getActivity());
				barProgressDialog.setTitle("Enviando");
				barProgressDialog.setMessage("Enviando pauta...");
				barProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so the dialog stays until PutItemAsyncTask.onPostExecute
				// dismisses it.
				barProgressDialog.setCancelable(false);
				barProgressDialog.show();
				sendPauta(edtPauta.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	private void sendPauta(String pauta) {
		Date date = new Date();
		// The timestamp is taken at send time, not at typing time.
		String datetime = dateformat.format(date);
		String nome = SharedPreferencesUtil.getString(getActivity(), KEY_NOME, "");
		String email = SharedPreferencesUtil.getString(getActivity(), KEY_EMAIL, "");
		new PutItemAsyncTask().execute(createDynamoDBItemPauta(nome, email,
				pauta, datetime, mUserCity));
	}

	/**
	 * Runs the put off the main thread. On success it clears the field and resets the counter to
	 * 0; on failure it keeps the text and says so.
	 */
	public class PutItemAsyncTask extends
			AsyncTask<Map<String, AttributeValue>, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Map<String, AttributeValue>... params) {
			PutItemRequest putItemRequest = new PutItemRequest(
					TABLE_PAUTA, params[0]);
			try {
				ddbClient.putItem(putItemRequest);
			} catch (Exception e) {
				// Offline, or a service or credential error: the suggestion stays for a retry.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Dismissed before either toast, so the blocking dialog ends on success and on failure
			// alike.
			barProgressDialog.dismiss();
			if (result) {
				edtPauta.setText("");
				updateCouting(0);
				Toast.makeText(getActivity(),
						"Envio completo! Obrigado por participar.",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), "Não foi possível enviar. Tente novamente.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private Map<String, AttributeValue> createDynamoDBItemPauta(String nome,
			String email, String pauta, String datetime, String cidade) {

		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
		// The id joins email and timestamp, so email E sent at time T gives "E - T"; two sends
		// from the same email in the same second share an id.
		item.put("id", new AttributeValue().withS(email + " - " + datetime));
		item.put("nome", new AttributeValue().withS(nome));
		item.put("email", new AttributeValue().withS(email));
		item.put("pauta", new AttributeValue().withS(pauta));
		item.put("cidade", new AttributeValue().withS(cidade));

		return item;
	}

}
