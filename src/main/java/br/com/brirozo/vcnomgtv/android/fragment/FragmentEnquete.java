/*
 * Shows one poll at a time from a downloaded XML list and sends the user's answer to a DynamoDB
 * table. onCreateView builds a Cognito-backed DynamoDB client and starts GetEnquetesAsyncTask,
 * which fetches and parses the XML off the main thread. Its onPostExecute picks an unanswered
 * poll, judged against the answered-id list kept in SharedPreferences, and fills the question and
 * the three radio buttons. Tapping confirm encodes the checked option and runs PutItemAsyncTask,
 * whose onPostExecute appends the poll id to that list and moves to the next unanswered poll or to
 * the empty state. The fields enquetes and idEnquete are written by the fetch path and read by the
 * answer path.
 */
package br.com.brirozo.vcnomgtv.android.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brirozo.vcnomgtv.android.R;
import br.com.brirozo.vcnomgtv.android.util.Constants;
import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;
import br.com.brirozo.vcnomgtv.android.xml.Enquete;
import br.com.brirozo.vcnomgtv.android.xml.XmlEnqueteParser;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentEnquete extends Fragment implements View.OnClickListener, Constants {

	private TextView txtTitulo;
	private TextView txtPergunta;
	private RadioGroup rgEnquete;
	private ImageView imgConfirmar;
	private RadioButton rdbAlternativa1;
	private RadioButton rdbAlternativa2;
	private RadioButton rdbAlternativa3;
	/**
	 * Id of the poll on screen, set in setNovaEnquete and sent as id_enquete by onClick.
	 */
	private int idEnquete;
	private InputStream inputXmlEnquete;
	private XmlEnqueteParser xmlParserEnquete;
	/**
	 * Assigned on the background thread by GetEnquetesAsyncTask, then read on the main thread by
	 * both onPostExecute methods.
	 */
	private ArrayList<Enquete> enquetes;
	private CognitoCachingCredentialsProvider credentialsProvider;
	private AmazonDynamoDBClient ddbClient;
	/**
	 * A new dialog is created for each send; PutItemAsyncTask.onPostExecute dismisses the latest
	 * one.
	 */
	private ProgressDialog barProgressDialog;
	private ProgressBar mEnqueteLoading = null;
	private View mRootView = null;

	public static FragmentEnquete newInstance() {
		return new FragmentEnquete();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no container nothing is inflated and no fetch is started.
		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_enquete, container, false);
		imgConfirmar = (ImageView) rootView.findViewById(R.id.img_confirmar);
		imgConfirmar.setOnClickListener(this);
		txtPergunta = (TextView) rootView.findViewById(R.id.txt_pergunta);
		txtTitulo = (TextView) rootView.findViewById(R.id.txt_titulo);
		rgEnquete = (RadioGroup) rootView.findViewById(R.id.rg_enquete);
		rdbAlternativa1 = (RadioButton) rootView.findViewById(R.id.rb_1);
		rdbAlternativa2 = (RadioButton) rootView.findViewById(R.id.rb_2);
		rdbAlternativa3 = (RadioButton) rootView.findViewById(R.id.rb_3);
		
		mEnqueteLoading = (ProgressBar) rootView.findViewById(R.id.enquete_loading);
		mRootView = rootView.findViewById(R.id.root_enquete);

		// The identity pool is resolved in US_EAST_1, while the table client below is pointed at
		// SA_EAST_1; the two regions are set separately.
		credentialsProvider = new CognitoCachingCredentialsProvider(
				getActivity(), ID_POOL,
				Regions.US_EAST_1);

		ddbClient = new AmazonDynamoDBClient(credentialsProvider);
		ddbClient.setRegion(Region.getRegion(Regions.SA_EAST_1));

		// The fetch runs in the background; the views found above are filled only when its
		// onPostExecute runs on the main thread.
		new GetEnquetesAsyncTask().execute();

		return rootView;

	}
	
	/**
	 * Yields true only when the parser reports a non-null document; any other outcome, including
	 * every caught exception, falls through to false.
	 */
	public class GetEnquetesAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				URL url = new URL("http://polls.example/enquetes/enquete.xml");
				URLConnection conn = url.openConnection();
				inputXmlEnquete = conn.getInputStream();
				xmlParserEnquete = new XmlEnqueteParser(getActivity(), inputXmlEnquete);
				if (!xmlParserEnquete.isDocNull()) {
					enquetes = xmlParserEnquete.getEnquetes();
					return true;
				}

			} catch (SocketException e) {
				// Each network or I/O failure is printed and ends in false, so the screen shows
				// the empty state instead of failing.
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The spinner is hidden and the content shown on both outcomes, so a failed fetch
			// still leaves a readable "Sem enquetes" screen.
			mEnqueteLoading.setVisibility(View.GONE);
			mRootView.setVisibility(View.VISIBLE);
			if (result) {
				Enquete enqueteNaoRespondida = getEnqueteNaoRespondida(enquetes);
				if (enqueteNaoRespondida != null) {
					setNovaEnquete(enqueteNaoRespondida);
				} else {
					setSemEnquetes();
				}				
			}else{
				setSemEnquetes();
			}
		}
		
	}
	
	/**
	 * Writes one answer to the VcNoMGTV_enquete table and returns its id_enquete string, so
	 * onPostExecute can record that poll as answered, or null when the write fails.
	 */
	public class PutItemAsyncTask extends AsyncTask<Map<String, AttributeValue>, Void, String> {
		
		@Override
		protected String doInBackground(Map<String, AttributeValue>... params) {
			PutItemRequest putItemRequest = new PutItemRequest(TABLE_ENQUETE, params[0]);
			try {
				ddbClient.putItem(putItemRequest);
			} catch (Exception e) {
				// Offline, or the service refused the write: null leaves the poll unanswered.
				e.printStackTrace();
				return null;
			}
			// The id comes back from the request's own item map, so it is the string built from
			// idEnquete at click time, e.g. poll 7 gives "7".
			return putItemRequest.getItem().get("id_enquete").getS();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before either toast, so the blocking dialog ends whether or not the write
			// succeeded.
			barProgressDialog.dismiss();
			if (result == null) {
				Toast.makeText(getActivity(), "Não foi possível enviar. Tente novamente.", Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(getActivity(), "Resposta enviada!", Toast.LENGTH_LONG).show();
			
			// Read, append and write back: answered ["3"] plus poll 5 becomes ["3", "5"]. The
			// lookup below reads the updated list, so poll 5 is skipped.
			ArrayList<String> ids = SharedPreferencesUtil.getEnqueteIdList(getActivity());
			ids.add(result);
			SharedPreferencesUtil.putEnqueteIdList(getActivity(), KEY_ENQUETES_RESPONDIDAS, ids);
			
			Enquete novaEnquete = getEnqueteNaoRespondida(enquetes);
			
			if (novaEnquete != null) {
				setNovaEnquete(novaEnquete);
			} else {
				setSemEnquetes();
			}
			
		}

	}

	@Override
	public void onClick(View v) {
		String resposta;
		switch (v.getId()) {
		case R.id.img_confirmar:
			// Options are checked in order and encoded as a comma-separated one-hot string: the
			// second option gives "0, 1, 0".
			if (rdbAlternativa1.isChecked()) {
				resposta = "1, 0, 0";
			} else if (rdbAlternativa2.isChecked()) {
				resposta = "0, 1, 0";
			} else if (rdbAlternativa3.isChecked()) {
				resposta = "0, 0, 1";
			} else {
				// With no option checked a toast is shown and nothing is sent.
				Toast.makeText(getActivity(), R.string.enquete_nao_respondida, Toast.LENGTH_SHORT).show();
				return;
			}
			barProgressDialog = new ProgressDialog(getActivity());
			barProgressDialog.setTitle("TV Integração");
			barProgressDialog.setMessage("Enviando resposta...");
			barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the dialog stays until PutItemAsyncTask.onPostExecute dismisses
			// it.
			barProgressDialog.setCancelable(false);
			barProgressDialog.show();
			// The stored email becomes the item's "id"; an empty string is used when none is
			// saved.
			String id = SharedPreferencesUtil.getString(getActivity(), KEY_EMAIL, "");
			new PutItemAsyncTask().execute(createDynamoDBItemEnquete(id, idEnquete, resposta));
			break;

		default:
			break;
		}

	}

	/**
	 * Builds three string attributes; the poll id is stringified, so 12 becomes "12".
	 */
	private Map<String, AttributeValue> createDynamoDBItemEnquete(String id,
			int idEnquete, String resposta) {
		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
		item.put("id", new AttributeValue().withS(id));
		item.put("id_enquete", new AttributeValue()
				.withS(String.valueOf(idEnquete)));
		item.put("resposta", new AttributeValue().withS(resposta));
		return item;
	}

	/**
	 * With no answered ids the first poll is returned. Otherwise, for polls 4, 5, 6 with answered
	 * ["4"], poll 4 is found at each j so the scan moves on, and poll 5 is returned at the inner
	 * check. Returns null when the poll list is empty or no check returns a poll.
	 */
	private Enquete getEnqueteNaoRespondida(ArrayList<Enquete> enquetes) {
		ArrayList<String> enquetesRespondidas;
		Enquete enquete = null;

		enquetesRespondidas = SharedPreferencesUtil.getEnqueteIdList(getActivity());
		for (int i = 0; i < enquetes.size(); i++) {
			int id = enquetes.get(i).getId();
			if (enquetesRespondidas.size() == 0) {
				enquete = enquetes.get(i);
				break;
			}
			for (int j = 0; j < enquetesRespondidas.size(); j++) {
				if (enquetesRespondidas.get(j) == "") {
					enquete = enquetes.get(i);
					return enquete;
				} else {
					if (!containInEnquetesRespondidasList(String.valueOf(id),
							enquetesRespondidas)) {
						enquete = enquetes.get(i);
						return enquete;
					}
				}
			}
		}
		return enquete;
	}

	/**
	 * Exact string match, so an id stored as "05" does not match poll "5".
	 */
	private boolean containInEnquetesRespondidasList(String id,
			ArrayList<String> enquetesRespondidas) {
		boolean found = false;
		for (int i = 0; i < enquetesRespondidas.size(); i++) {
			if (enquetesRespondidas.get(i).equals(id)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void setSemEnquetes() {
		// INVISIBLE hides the radio group and confirm image while keeping their layout space.
		rgEnquete.setVisibility(View.INVISIBLE);
		txtTitulo.setText("Sem enquetes");
		txtPergunta.setText("");
		imgConfirmar.setVisibility(View.INVISIBLE);
	}

	private void setNovaEnquete(Enquete enquete) {
		// Nova enquete
		idEnquete = enquete.getId();
		txtTitulo.setText("Enquetes");
		txtPergunta.setText(enquete.getPergunta());
		rdbAlternativa1.setText(enquete.getAlternativas().get(0));
		rdbAlternativa2.setText(enquete.getAlternativas().get(1));
		rdbAlternativa3.setText(enquete.getAlternativas().get(2));
		rgEnquete.clearCheck();
	}
}
