/*
 * Collects up to three photos or videos with a description, place and date, uploads the chosen
 * files to an S3 bucket and then writes one DynamoDB item describing the send. Tapping an image
 * slot records the slot in flagClick and opens a chooser, and onActivityResult stores the returned
 * file path in that slot's selectedPath field and shows a preview. The send button checks that at
 * least one slot and all three text fields are filled. uploadMidia then uploads one file or a
 * batch, drives a progress dialog to 80%, and on completion posts to the UI thread to build the
 * item. PutItemAsyncTask stores the item, fills the last 20% while making thumbnails, and either
 * resets the form or reports failure through sendFailed.
 */
package br.com.brirozo.vcnomgtv.android.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.brirozo.vcnomgtv.android.MapsActivity;
import br.com.brirozo.vcnomgtv.android.R;
import br.com.brirozo.vcnomgtv.android.util.Constants;
import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;
import br.com.brirozo.vcnomgtv.android.util.Utils;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.MultipleFileUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer.TransferState;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is the click and focus listener for its own views, and takes the KEY_EMAIL,
 * KEY_REGIAO, BUCKET, TABLE_MIDIA and ID_POOL values from Constants.
 */
public class FragmentMidia extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, Constants {

    protected static final int CAMERA_REQUEST_PICTURE = 0;
    protected static final int CAMERA_REQUEST_VIDEO = 1;
    protected static final int GALLERY_PICTURE = 2;
    protected static final int GALLERY_VIDEO = 3;
    /**
     * Request codes for the video and photo choosers opened by startDialog; onActivityResult
     * branches on them and acts on either only when the result is RESULT_OK.
     */
    protected static final int VIDEO = 10;
    protected static final int PICTURE = 11;
    /**
     * Share of the progress bar given to the transfer: a 50% transfer shows 50 * 80 / 100 = 40,
     * leaving the last 20 points for the thumbnail step in PutItemAsyncTask.
     */
    private static final int PROGRESS_UPDATE_WEIGTH_IN_PB = 80;
    private static int RESULT_LOAD_IMAGE = 10;

    /**
     * Writes the finished item; it is created in onCreateView and used by PutItemAsyncTask in the
     * background.
     */
    private AmazonDynamoDBClient ddbClient;

    private ImageView imgMidia1, imgMidia2, imgMidia3, imgGetLocation;
    private EditText edtData, edtDescricao, edtLocal;

    private Intent pictureActionIntent = null;
    /**
     * Each selectedPath holds the local file path for one image slot, or "" when the slot is
     * empty, and sending needs at least one non-empty. selectedImagePath carries the camera
     * result's path from the MediaStore query to the slot assignment.
     */
    private String selectedImagePath, selectedPath1 = "", selectedPath2 = "", selectedPath3 = "";
    /**
     * Files of the current upload in slot order. The batch callback sets it to null after its
     * first record so the item is written once, and resetComponents clears it too.
     */
    private ArrayList<File> files;

    /**
     * Holds the date shown in edtData; the picker opens on its fields and writes the chosen day
     * back into it.
     */
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener date;
    /**
     * Recreated on each send; the transfer listeners, sendFailed and PutItemAsyncTask all reach
     * the current dialog through this field.
     */
    private ProgressDialog barProgressDialog;

    private Bitmap bitmap;
    /**
     * City read from preferences when the view is built; while it is empty the item is never
     * written and the send ends as a failure.
     */
    private String mUserCity = null;
    private Button btnEnviar;

    /**
     * Slot, 1 to 3, whose chooser result is awaited. It is -1 until a slot is tapped, and any
     * value outside 1 to 3 makes a returned result update no slot.
     */
    private int flagClick = -1;

    /**
     * Shared by the DynamoDB client and by each TransferManager made in uploadMidia.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * Closes the progress dialog and says that the send failed. A failure reported more than once
     * finds the dialog already closed.
     */
    private final Runnable sendFailed = new Runnable() {
        @Override
        public void run() {
            if (barProgressDialog.isShowing()) {
                barProgressDialog.dismiss();
                Toast.makeText(barProgressDialog.getContext(), "Não foi possível enviar. Tente novamente.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Left out of the cancel toast at the end of onActivityResult.
     */
    private static final int REQUEST_PICK_CITY = 0xBEEF;

    public static FragmentMidia newInstance() {
        return new FragmentMidia();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment shows no view, and none of the view fields below are
        // assigned.
        if (container == null) {
            return null;
        }

        // Read once per view creation, so a city saved later is only seen after the view is
        // rebuilt.
        mUserCity = SharedPreferencesUtil.getString(getActivity(), KEY_REGIAO, "");

        View view = inflater.inflate(R.layout.fragment_midia, container, false);


        edtDescricao = (EditText) view.findViewById(R.id.edt_descricao);
        edtDescricao.setOnFocusChangeListener(this);

        edtLocal = (EditText) view.findViewById(R.id.edt_local);
        edtLocal.setOnFocusChangeListener(this);

        edtData = (EditText) view.findViewById(R.id.edt_data);
        edtData.setOnClickListener(this);
        edtData.setOnFocusChangeListener(this);

        // updateLabel needs both calendar and edtData, so it runs only after both are set; the
        // field starts with today's date.
        calendar = Calendar.getInstance();
        updateLabel();

        Log.e("DEBUG","debug");
        // Stores the picked day in calendar, keeping its time of day, and refreshes the field
        // text.
        date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };

        imgMidia1 = (ImageView) view.findViewById(R.id.img_midia_1);
        imgMidia1.setOnClickListener(this);

        imgMidia2 = (ImageView) view.findViewById(R.id.img_midia_2);
        imgMidia2.setOnClickListener(this);

        imgMidia3 = (ImageView) view.findViewById(R.id.img_midia_3);
        imgMidia3.setOnClickListener(this);

        imgGetLocation = (ImageView) view.findViewById(R.id.img_getlocation);
        imgGetLocation.setOnClickListener(this);

        btnEnviar = (Button) view.findViewById(R.id.btn_enviar);
        btnEnviar.setOnClickListener(this);

        // Initialize the Amazon Cognito credentials provider
        credentialsProvider = new CognitoCachingCredentialsProvider(
                getActivity(), // Application context
                ID_POOL, // Identity Pool ID
                Regions.US_EAST_1 // Region
        );

        // Initialize the DynamoDB client
        ddbClient = new AmazonDynamoDBClient(credentialsProvider);
        // Credentials come from an identity pool in one region while the client sends its requests
        // to the table's region; the two regions are set separately.
        ddbClient.setRegion(Region.getRegion(Regions.SA_EAST_1));


        // Leaves the text fields focusable but without focus when the view first appears.
        resetEditText();
        return view;
    }

    /**
     * Builds the item from string attributes only. The id joins the email and the send timestamp,
     * so it differs per email and per second of sending; links holds one bucket path or several
     * joined by commas.
     */
    private Map<String, AttributeValue> createDynamoDBItemMidia(String localizacao, String cidade,String email, String links, String descricao, String data, String datetime) {

        Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();

        item.put("id", new AttributeValue().withS(email + " - " + datetime));
        item.put("data", new AttributeValue().withS(data));
        item.put("descricao", new AttributeValue().withS(descricao));
        item.put("email", new AttributeValue().withS(email));
        item.put("links", new AttributeValue().withS(links));
        item.put("localizacao", new AttributeValue().withS(localizacao));
        item.put("cidade", new AttributeValue().withS(cidade));

        return item;
    }

    /**
     * Shows calendar with two digits each for day, month and year, separated by slashes; Locale.US
     * keeps the digits Latin.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        edtData.setText(sdf.format(calendar.getTime()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops focus from the text fields each time the fragment returns to the foreground, and
        // again when it pauses.
        resetEditText();
    }

    @Override
    public void onPause() {
        super.onPause();
        resetEditText();
    }

    @Override
    public void onClick(View v) {
        // The three image slots share one flow: the slot number is stored before the chooser
        // opens, so onActivityResult knows which slot the returned media belongs to.
        switch (v.getId()) {

            case R.id.img_midia_1:
                flagClick = 1;
                startDialog();
                break;

            case R.id.img_midia_2:
                flagClick = 2;
                startDialog();
                break;

            case R.id.img_midia_3:
                flagClick = 3;
                startDialog();
                break;

            case R.id.img_getlocation:
                // Opens the map screen; its result fills edtLocal in onActivityResult.
                startActivityForResult(new Intent(getActivity(), MapsActivity.class), MapsActivity.REQUEST_LOCATION);
                break;

            case R.id.edt_data:
                Log.e("DEBUG","onclick");
                // The picker starts at the date now held in calendar, and focus is then dropped
                // from the description and place fields.
                new DatePickerDialog(getActivity(), date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                resetEditText();
                break;

            case R.id.btn_enviar:
                // Files are checked first, then the three text fields, so one message shows per
                // tap; only when both checks pass does the upload start.
                if(selectedPath1.isEmpty() && selectedPath2.isEmpty() && selectedPath3.isEmpty()) {
                    Toast.makeText(getActivity(), "Por favor, selecione os arquivos para envio.", Toast.LENGTH_LONG).show();
                }else{
                    if (edtDescricao.getText().toString().isEmpty() || edtLocal.getText().toString().isEmpty() || edtData.getText().toString().isEmpty()) {
                            Toast.makeText(getActivity(), "Por favor, descreva o que aconteceu, informe o local e a data.", Toast.LENGTH_LONG).show();
                    } else{
                        uploadMidia();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps an empty slot to null; a non-empty path becomes a File without checking that it exists.
     */
    private File getFileFromPath(String selectedPath){
        if(!selectedPath.isEmpty()){
            return new File(selectedPath);
        }
        return null;
    }

    private void uploadMidia() {

        // A new TransferManager per send, built on the same Cognito credentials as the DynamoDB
        // client.
        TransferManager transferManager = new TransferManager(credentialsProvider);

        barProgressDialog = new ProgressDialog(getActivity());
        // Taken now: the transfer callbacks may come after the fragment has left its activity.
        final Activity activity = getActivity();

        // Collects the filled slots in slot order and skips gaps, so slots 1 and 3 filled give a
        // two-file list, which takes the batch branch.
        files = new ArrayList<File>();
        if(getFileFromPath(selectedPath1) != null) files.add(getFileFromPath(selectedPath1));
        if(getFileFromPath(selectedPath2) != null) files.add(getFileFromPath(selectedPath2));
        if(getFileFromPath(selectedPath3) != null) files.add(getFileFromPath(selectedPath3));

        // With no files nothing is uploaded and no dialog shows; the send button's check normally
        // keeps this from happening.
        if(files.size() != 0){
            SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
            Date date = new Date();
            // datetime feeds both the key prefix and the item id, so one send's objects and its
            // record carry the same timestamp.
            final String datetime = dateformat.format(date);
            final String email = SharedPreferencesUtil.getString(getActivity(), KEY_EMAIL, "");
            // basePath is the timestamp, " - " and the email; each object key is this prefix
            // followed by the file's path.
            final String basePath = String.format("%s - %s", datetime, email);

            if( files.size() == 1) {
                Log.e("DEBUG", "transferindo arquivo: " + BUCKET + basePath + String.valueOf(files.get(0)));
                // The key is basePath plus the file's absolute path, e.g. "/sdcard/a.jpg" gives
                // basePath + "/sdcard/a.jpg", and caminho puts the bucket name and a slash before
                // that key.
                final Upload upload = transferManager.upload(BUCKET, basePath + String.valueOf(files.get(0)), files.get(0));

                final String caminho = BUCKET + "/" + (basePath + String.valueOf(files.get(0)));
                Log.e("DEBUG", "caminho: "+caminho);

                    upload.addProgressListener(new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            int percentTransferred = (int) upload.getProgress().getPercentTransferred();
                            barProgressDialog.setProgress(percentTransferred * PROGRESS_UPDATE_WEIGTH_IN_PB / 100);
                            // The record is written once, on the COMPLETED event, so the stored
                            // link points at an object that has finished transferring.
                            if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                                // The record is built inside runOnUiThread because it reads the
                                // EditText fields and may start the AsyncTask.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String descricao = edtDescricao.getText().toString();
                                        String localizacao = edtLocal.getText().toString();
                                        String data = edtData.getText().toString();
                                        String cidade = mUserCity;

                                        // Nothing is stored when the saved city is empty; the
                                        // dialog then closes as a failed send.
                                        if(edtLocal.getText().toString() != ""
                                                && edtDescricao.getText().toString() != ""
                                                && edtData.getText().toString() != ""
                                                && !cidade.isEmpty()){
                                            PutItemData putData = new PutItemData();
                                            putData.values = createDynamoDBItemMidia(localizacao, cidade, email, caminho, descricao, data,datetime);
                                            // A single path, so PutItemAsyncTask makes one
                                            // thumbnail and advances the bar by the whole 20
                                            // points.
                                            putData.paths = new String[]{caminho};
                                            new PutItemAsyncTask().execute(putData);
                                        } else {
                                            sendFailed.run();
                                        }
                                    }
                                });

                            } else if (progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                                // A failed transfer closes the dialog without writing any item.
                                activity.runOnUiThread(sendFailed);
                            }
                        }
                    });
            }else{
                // Uploads all files under the prefix basePath + "/". With "/" as the base
                // directory each key keeps the file's path from the root, e.g. "/sdcard/a.jpg"
                // becomes basePath + "/sdcard/a.jpg", the same form as the single-file key.
                final MultipleFileUpload multipleUpload = transferManager.uploadFileList(BUCKET, basePath + "/", new File("/"), files);
                multipleUpload.addProgressListener(new ProgressListener() {
                    @Override
                    public void progressChanged(ProgressEvent progressEvent) {
                        int percentTransferred = (int) multipleUpload.getProgress().getPercentTransferred();
                        barProgressDialog.setProgress(percentTransferred * PROGRESS_UPDATE_WEIGTH_IN_PB / 100);
                        // For several files, completion is taken from the COMPLETED event together
                        // with the batch's Completed state, not from the percentage alone. isDone()
                        // would also hold for a batch that failed after one file completed.
                        if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE && multipleUpload.getState() == TransferState.Completed) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Builds one bucket path per file in list order and joins them
                                    // with commas for the links attribute, e.g. two files give
                                    // bucket/basePath/sdcard/a.jpg,bucket/basePath/sdcard/b.jpg.
                                    String caminho = "";
                                    // files is null once a record has been made for this batch, so
                                    // a later completion call skips all the work below.
                                    if(files != null){
                                        String[] paths = new String[files.size()];
                                        for (int i = 0; i < files.size(); i++) {
                                            paths[i] = String.format("%s/%s%s", BUCKET, basePath, files.get(i));
                                            if(i == 0){
                                                caminho += paths[i];
                                            }else{
                                                caminho += "," + paths[i];
                                            }
                                            Log.e("DEBUG", "caminho arquivo "+i+": "+paths[i]);
                                        }

                                        Log.e("DEBUG", "caminhos arquivos "+caminho);
                                        String descricao = edtDescricao.getText().toString();
                                        String localizacao = edtLocal.getText().toString();
                                        String data = edtData.getText().toString();
                                        String cidade = mUserCity;

                                        if(edtLocal.getText().toString() != ""
                                                && edtDescricao.getText().toString() != ""
                                                && edtData.getText().toString() != ""
                                                && !cidade.isEmpty()){
                                            Log.e("DEBUG","2209 - PutItemAsyncTask multipleUpload: " +
                                                    localizacao + " - "+
                                                    email + " - "+
                                                    caminho + " - "+
                                                    descricao + " - "+
                                                    data + " - "+
                                                    datetime);

                                            PutItemData putData = new PutItemData();
                                            putData.values = createDynamoDBItemMidia(localizacao, cidade, email, caminho, descricao, data,datetime);
                                            // All paths go to the task, which makes a thumbnail
                                            // for each and splits the last 20 points among them.
                                            putData.paths = paths;
                                            new PutItemAsyncTask().execute(putData);

                                        } else {
                                            sendFailed.run();
                                        }
                                        // The last file's COMPLETED and the batch's both find the
                                        // upload done; only the first one records the item.
                                        files = null;
                                    }
                                }
                            });
                        } else if (progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                            // As with one file, a failed batch closes the dialog and writes
                            // nothing.
                            activity.runOnUiThread(sendFailed);
                        }
                    }
                });
            }
            // The dialog is set up and shown after the listeners are attached; the listeners reach
            // it through the field, which already refers to this new dialog.
            barProgressDialog.setTitle("TV Integração");
            barProgressDialog.setMessage("Enviando arquivos...");
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be dismissed by the user. It stays up until PutItemAsyncTask
            // dismisses it in onPostExecute, or a failed send closes it.
            barProgressDialog.setCancelable(false);
            barProgressDialog.setProgress(0);
            // A null number format hides the count label, leaving the bar and its percentage.
            barProgressDialog.setProgressNumberFormat(null);
            barProgressDialog.show();
        }
    }

    /**
     * Returns the form to its starting state after a successful send: placeholders, empty text,
     * today's date, empty slots and no file list. mUserCity and flagClick are kept.
     */
    private void resetComponents(){
        imgMidia1.setImageResource(R.drawable.placeholder);
        imgMidia2.setImageResource(R.drawable.placeholder);
        imgMidia3.setImageResource(R.drawable.placeholder);
        edtDescricao.setText("");
        edtLocal.setText("");
        calendar = Calendar.getInstance();
        updateLabel();
        selectedPath1 = ""; selectedPath2 = ""; selectedPath3 = "";
        files = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_LOCATION is the MapsActivity launched from img_getlocation. RESULT_FIRST_USER,
        // which it sets when the address lookup fails, is treated as a failure to access location.
        if(requestCode == MapsActivity.REQUEST_LOCATION){
            // The location text comes back in the extra whose name is the R.string.location value.
            if(resultCode == Activity.RESULT_OK){
                String locationStr = getResources().getString(R.string.location);
                String newText = data.getStringExtra(locationStr);
                edtLocal.setText(newText);
            }
            else if(resultCode == Activity.RESULT_FIRST_USER){
                Toast.makeText(getActivity(),getResources().getString(R.string.error_access_location), Toast.LENGTH_LONG).show();
            }

        }else if(requestCode == PICTURE && resultCode == Activity.RESULT_OK) {
            // A "data" extra means the camera returned a small bitmap; the file path is then
            // looked up in MediaStore.
            if (data != null && data.hasExtra("data")) {
                bitmap = (Bitmap) data.getExtras().get("data");

                String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED,
                        MediaStore.Images.ImageColumns.ORIENTATION };

                // Rows come in ascending DATE_ADDED order and the loop keeps the last one, so the
                // path of the most recently added image becomes selectedImagePath.
                Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATE_ADDED, null, MediaStore.Images.Media.DATE_ADDED + " ASC");

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                            selectedImagePath = String.valueOf(uri);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                Log.e("path", selectedImagePath);

                // The preview is set to 300 by 300 without filtering, whatever the bitmap's aspect
                // ratio.
                bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, false);

                // flagClick, set when the slot was tapped, picks the slot; each result branch
                // below uses the same switch.
                switch(flagClick){
                    case 1:
                        imgMidia1.setImageBitmap(bitmap);
                        selectedPath1 = selectedImagePath;
                        break;
                    case 2:
                        imgMidia2.setImageBitmap(bitmap);
                        selectedPath2 = selectedImagePath;
                        break;
                    case 3:
                        imgMidia3.setImageBitmap(bitmap);
                        selectedPath3 = selectedImagePath;
                        break;
                }

            } else if (data != null) {

                // A picked gallery image: its DATA column gives the file path, which feeds both
                // the preview and the upload.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                switch(flagClick){
                    case 1:
                        // getScaledBitmap decodes a downsampled copy, so a large photo is not
                        // loaded at full size for a small preview.
                        imgMidia1.setImageBitmap(getScaledBitmap(picturePath, 300,300));
                        selectedPath1 = picturePath;
                        break;
                    case 2:
                        imgMidia2.setImageBitmap(getScaledBitmap(picturePath, 300,300));
                        selectedPath2 = picturePath;
                        break;
                    case 3:
                        imgMidia3.setImageBitmap(getScaledBitmap(picturePath, 300,300));
                        selectedPath3 = picturePath;
                        break;
                }
            } else {
                // An OK result that carries no data at all is reported as a cancel.
                Log.e("DEBUG", "resultCode: " + resultCode);
                Toast.makeText(getActivity(), "Cancelado", Toast.LENGTH_SHORT).show();
            }

        }else if(requestCode == VIDEO && resultCode == Activity.RESULT_OK) {
            // Both video branches do the same work: resolve the URI to a file path, make a mini
            // thumbnail from that path and store the path in the tapped slot.
            if (data != null && data.hasExtra("data")) {
                Uri videoUri = data.getData();
                String realFilePath = getRealPathFromURI(videoUri);
                bitmap  = ThumbnailUtils.createVideoThumbnail(realFilePath, MediaStore.Images.Thumbnails.MINI_KIND);

                switch(flagClick){
                    case 1:
                        imgMidia1.setImageBitmap(bitmap);
                        selectedPath1 = realFilePath;
                        break;
                    case 2:
                        imgMidia2.setImageBitmap(bitmap);
                        selectedPath2 = realFilePath;
                        break;
                    case 3:
                        imgMidia3.setImageBitmap(bitmap);
                        selectedPath3 = realFilePath;
                        break;
                }
            } else if (data != null) {
                Uri videoUri = data.getData();
                String realFilePath = getRealPathFromURI(videoUri);
                bitmap = ThumbnailUtils.createVideoThumbnail(realFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
                switch (flagClick) {
                    case 1:
                        imgMidia1.setImageBitmap(bitmap);
                        selectedPath1 = realFilePath;
                        break;
                    case 2:
                        imgMidia2.setImageBitmap(bitmap);
                        selectedPath2 = realFilePath;
                        break;
                    case 3:
                        imgMidia3.setImageBitmap(bitmap);
                        selectedPath3 = realFilePath;
                        break;
                }
            } else {
                Toast.makeText(getActivity(), "Cancelado", Toast.LENGTH_SHORT).show();
            }

        }else if(requestCode != REQUEST_PICK_CITY && resultCode == Activity.RESULT_CANCELED) {
            // Reached for a canceled PICTURE or VIDEO request, since their branches need
            // RESULT_OK. A canceled REQUEST_LOCATION is taken by the first branch and shows
            // nothing, and REQUEST_PICK_CITY is left out.
            Toast.makeText(getActivity(), "Cancelado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks whether to send a photo or a video. Each choice opens a chooser offering the gallery
     * pick with the matching camera action as an extra option, and the result returns under
     * PICTURE or VIDEO.
     */
    private void startDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(getActivity());
        myAlertDialog.setTitle("Enviar nova mídia");
        myAlertDialog.setMessage("Como deseja capturar sua mídia?");

        myAlertDialog.setPositiveButton("Foto",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickIntent.setType("image/*");
                        pickIntent.putExtra("return-data", true);
                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        String pickTitle = "Selecione ou tire uma nova foto";
                        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
                        startActivityForResult(chooserIntent, PICTURE);
                    }
                });

        myAlertDialog.setNegativeButton("Vídeo",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {


                        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        pickIntent.setType("video/*");
                        pickIntent.putExtra("return-data", true);
                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        String pickTitle = "Selecione ou grave um novo ví deo";
                        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
                        startActivityForResult(chooserIntent, VIDEO);
                    }
                });

        myAlertDialog.show();
    }

    /**
     * Resolves a content URI to a file path through the first row's DATA column; with no cursor or
     * no such column it falls back to the URI's own path.
     */
    public String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getActivity().getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) { // No content provider row; fall back to the URI path
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            if(idx == -1){
                cursor.close();
                return contentURI.getPath();
            }else{
                String path = cursor.getString(idx);
                cursor.close();
                return path;
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edt_data:
                if (hasFocus) {
                    new DatePickerDialog(getActivity(), date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                    resetEditText();
                    Log.e("DEBUG", "onFocusChange - data");
                }
                break;
        }
    }

    /**
     * Turning focusability off drops any focus the field holds, and turning it back on keeps the
     * field usable for the next tap, so the false calls must come first.
     */
    private void resetEditText(){
        edtDescricao.setFocusableInTouchMode(false);
        edtDescricao.setFocusable(false);
        edtDescricao.setFocusableInTouchMode(true);
        edtDescricao.setFocusable(true);

        edtLocal.setFocusableInTouchMode(false);
        edtLocal.setFocusable(false);
        edtLocal.setFocusableInTouchMode(true);
        edtLocal.setFocusable(true);
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, reads only the dimensions, and
     * the second decodes the pixels with the sample size computed from them.
     */
    private Bitmap getScaledBitmap(String picturePath, int width, int height) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, sizeOptions);

        int inSampleSize = calculateInSampleSize(sizeOptions, width, height);

        sizeOptions.inJustDecodeBounds = false;
        sizeOptions.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFile(picturePath, sizeOptions);
    }

    /**
     * Takes the smaller of the rounded height and width ratios so neither side falls well below
     * the request. For a 4000 by 3000 image and 300 by 300, 4000/300 rounds to 13 and 3000/300 is
     * 10, so 10 is returned; an image within 300 by 300 gives 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Carries one item and its bucket paths from the UI thread to PutItemAsyncTask.
     */
    public static class PutItemData {

        public Map<String, AttributeValue> values = null;
        public String[] paths = null;
    }

    /**
     * Writes the item first, then generates a thumbnail per path while advancing the last 20% of
     * the bar. It returns false when the write fails, else true whether or not each thumbnail
     * succeeds.
     */
    public class PutItemAsyncTask extends AsyncTask<PutItemData, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PutItemData... params) {

            // Only params[0] is used; each send starts one task with one PutItemData.
            PutItemRequest putItemRequest = new PutItemRequest(TABLE_MIDIA, params[0].values);
            try {
                ddbClient.putItem(putItemRequest);
            } catch (Exception e) {
                // Offline, or a service or credential error: no thumbnails, and the send fails.
                e.printStackTrace();
                return false;
            }

            // Integer share of the last 20 points per path: one path gives 20, two give 10 each,
            // and three give 6 each, 18 in all.
            int thumbPbStep = 20 / params[0].paths.length;

            //Generate thumb for each path
            for (String path : params[0].paths) {
                Log.d("VcnoMGTV", "Generating thumb for image: " + path);
                boolean thumbGenerated = Utils.generateThumbImageSync(path);
                if (thumbGenerated) {
                    Log.d("VcnoMGTV", "Thumb generated");
                } else {
                    Log.e("VcnoMGTV", "Error when genereting thumb");
                }

                // Adds to wherever the bar stands after the transfer; it runs once per path
                // whether or not that thumbnail was made.
                barProgressDialog.setProgress(barProgressDialog.getProgress() + thumbPbStep);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                // Dismissing here is the only way the non-cancelable dialog closes after a
                // successful send.
                barProgressDialog.dismiss();
                Toast.makeText(barProgressDialog.getContext(), "Envio completo! Obrigado pela participação.", Toast.LENGTH_LONG).show();
                resetComponents();
                resetEditText();
            } else {
                // A failed write goes through the same close-and-report path as a failed transfer.
                sendFailed.run();
            }
        }
    }
}
