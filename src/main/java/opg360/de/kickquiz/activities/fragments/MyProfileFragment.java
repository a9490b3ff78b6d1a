/*
 * Shows the signed-in player's profile and uploads a new or removed profile picture. onCreateView
 * wires the views and starts getPlayerDetails, whose background task fills the shared fields that
 * FillView then renders on the UI thread; onStop sets onRestart so that onResume reloads after the
 * player returns. A picture from the gallery or a full-size camera result is shrunk and rotated by
 * getResizedBitmap, written to a file and sent to CropProfileImageActivity. The cropped result
 * comes back through onActivityResult and is sent as a Base64 JPEG by updatePlayerPicture, which
 * also handles removal by sending null.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.ChangeEmailActivity;
import opg360.de.kickquiz.activities.ChangePasswordActivity;
import opg360.de.kickquiz.activities.ClubActivity;
import opg360.de.kickquiz.activities.PersonalStatisticsActivity;
import opg360.de.kickquiz.adapter.CropProfileImageActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen. It loads the player's details each time the view is created, shows them, and
 * lets the player replace the profile picture through camera or gallery plus the crop activity (a
 * camera's small preview is taken as it is), or remove it.
 */
public class MyProfileFragment extends Fragment {

    /**
     * das, bin and ich are only looked up and given PT Sans typefaces in onCreateView; no other
     * code in this class touches them.
     */
    TextView das;
    TextView bin;
    TextView ich;
    TextView registerText;
    TextView playerName;
    ImageView playerImage;
    TextView playerEmail;
    ImageView clubImage;
    TextView clubText;
    TextView club;
    TextView awardText;
    TextView friendsText;
    TextView moreStats;
    TextView changePassword;
    LinearLayout buttonClub;
    LinearLayout buttonFriends;
    LinearLayout buttonAward;
    /**
     * These values are written by the background task in getPlayerDetails and read by FillView on
     * the UI thread after the task finishes; when a load fails they keep their previous values,
     * starting from these defaults.
     */
    int quizzesFinished = 0;
    int quizzesWon = 0;
    String registrationDate = "";
    String picture = "";
    int friendsCount = 0;
    /**
     * Stays -1 until the server sends a non-null FavouriteTeamID, and is passed to ClubActivity
     * unchanged, so that activity can receive -1.
     */
    int favouriteTeamID = -1;
    String favouriteTeamName = "";
    String favouriteTeamLogoURL = "";
    String email = "";
    String userName = "";
    ImageLoader imageLoader;
    Dialog dialog;
    /**
     * Holds the Base64 JPEG to upload, or null when the picture is removed; every path that calls
     * updatePlayerPicture sets it first.
     */
    String changedPlayerImage ="null";
    /**
     * Keeps a reference to the last cropped image file returned by CropProfileImageActivity; it is
     * only assigned here.
     */
    File currFile = null;
    /**
     * False on first display so the progress dialog is shown; set true in onStop and reset to
     * false by the next load's onPreExecute.
     */
    boolean onRestart= false;
    Context context;
    /**
     * Request codes that onActivityResult switches on to tell camera, gallery and crop results
     * apart.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_GALLERY = 2;
    private static final int IMAGECROP =3;

    /**
     * Looks up and styles every view, attaches the click handlers and starts the first details
     * load; the views are filled later by FillView, so until then they show layout defaults and
     * the placeholder avatar.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_profile_activity,container,false);
        context = getActivity();
        imageLoader = ImageLoader.getInstance();
        das = (TextView) view.findViewById(R.id.das);
        das.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        bin = (TextView) view.findViewById(R.id.bin);
        bin.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        ich = (TextView) view.findViewById(R.id.ich);
        ich.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        playerName = (TextView) view.findViewById(R.id.playerName);
        playerName.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        playerEmail = (TextView) view.findViewById(R.id.playerEmail);
        registerText = (TextView) view.findViewById(R.id.registerText);
        awardText = (TextView) view.findViewById(R.id.awardText);
        awardText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        friendsText = (TextView) view.findViewById(R.id.friendsText);
        friendsText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        clubText = (TextView) view.findViewById(R.id.clubText);
        clubText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        club = (TextView) view.findViewById(R.id.club);
        club.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        moreStats = (TextView) view.findViewById(R.id.moreStats);
        moreStats.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        moreStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, PersonalStatisticsActivity.class));
            }
        });
        playerImage = (ImageView) view.findViewById(R.id.playerImage);
        playerImage.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
        // The tag records whether a real picture is shown: "0" for the placeholder, "1" after a
        // server or newly chosen image is displayed.
        playerImage.setTag("0");
        playerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Datei auswählen oder Kamera benutzten
                GetNewImage();
            }
        });
        playerImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Removal is offered only when a real picture is shown, and returning true
                // consumes the long press so a normal click does not follow it.
                if (playerImage.getTag().equals("1")) {
                    confirmRemoveImage();
                }
                return true;
            }
        });
        clubImage = (ImageView) view.findViewById(R.id.clubImage);
        buttonClub = (LinearLayout) view.findViewById(R.id.buttonClub);
        buttonClub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ClubActivity.class);
                intent.putExtra("favouriteTeamID", favouriteTeamID);
                startActivity(intent);
            }
        });
        buttonFriends = (LinearLayout) view.findViewById(R.id.buttonFriends);
        buttonAward = (LinearLayout) view.findViewById(R.id.buttonAward);
        changePassword = (TextView) view.findViewById(R.id.changePassword);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ChangePasswordActivity.class));
            }
        });
        // Started after every view is assigned, because FillView, called when the task finishes,
        // writes to these views.
        getPlayerDetails();
        getActivity().setTitle("MEIN PROFIL");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("MEIN PROFIL");
        // Only reloads after the fragment has been stopped, so the first resume does not load a
        // second time after onCreateView.
        if (onRestart) {
            getPlayerDetails();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Back from another screen (club, e-mail, picture) the details are loaded again in onResume.
        onRestart = true;
    }

    //Spielerdetails holen
    public void getPlayerDetails() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // A first load shows a blocking progress dialog, while a reload after returning
                // from another screen runs quietly and clears the flag.
                if (!onRestart) {
                    dialog = ProgressDialog.show(context, null, "Lädt...", true);
                } else {
                    onRestart = false;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // If the fragment has been detached while the request ran, nothing is dismissed or
                // filled.
                if (getActivity() == null) return;
                dialog.dismiss();

                FillView();
            }

            protected String doInBackground(Void... arg0) {

                JSONParser jsonParser = new JSONParser();
                // Sends a GET with the stored access token as bearer; a null result leaves all
                // fields untouched and FillView shows the previous values.
                JSONObject jsonUserDetails = jsonParser.makeHttpRequestWithBearer(Common.url_get_player_details, "GET", null, Common.accessToken);

                if (jsonUserDetails != null) {
                    try {
                        // Fields are read only when the server reports no error; a missing key
                        // throws JSONException, which stops reading, so fields read before it keep
                        // their new values.
                        if (!jsonUserDetails.getBoolean("IsError")) {
                            quizzesFinished = jsonUserDetails.getInt("QuizzesFinishedCount");

                            quizzesWon = jsonUserDetails.getInt("QuizzesWonCount");

                            registrationDate = jsonUserDetails.getString("RegistrationDate");
                            // Converts the server timestamp to the day.month.year text shown under
                            // the name.
                            registrationDate = parseDate(registrationDate);

                            picture = jsonUserDetails.getString("PictureURL");

                            // A JSON null team ID is skipped so getInt does not throw, and
                            // favouriteTeamID keeps its previous value.
                            if (!jsonUserDetails.isNull("FavouriteTeamID")) {
                                favouriteTeamID = jsonUserDetails.getInt("FavouriteTeamID");
                            }

                            friendsCount = jsonUserDetails.getInt("FriendsCount");

                            favouriteTeamName = jsonUserDetails.getString("FavouriteTeamName");
                            favouriteTeamLogoURL = jsonUserDetails.getString("FavouriteTeamLogoURL");
                            email = jsonUserDetails.getString("EMail");
                            userName = jsonUserDetails.getString("Username");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The result is unused; data reaches the UI only through the fields.
                return null;
            }
        }.execute();
    }

    /**
     * Uploads changedPlayerImage as the Picture value of a JSON POST with the bearer token; the
     * server response is ignored and only the progress dialog is dismissed.
     */
    public void updatePlayerPicture(){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();
            }

            protected String doInBackground(Void... arg0) {
                JSONObject json = new JSONObject();
                try {
                    // With a null value, put removes the key, so removing the picture sends an
                    // object with no Picture entry.
                    json.put("Picture", changedPlayerImage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONParser jsonParser = new JSONParser();
                jsonParser.makeJSONRequest(Common.url_change_player_picture, "POST",
                        json, Common.accessToken);

                return null;
            }
        }.execute();
    }


    /**
     * Renders the fields loaded by getPlayerDetails; it is also rerun after every reload, so each
     * branch sets both the text and the visibility or tag it depends on.
     */
    public void FillView(){
        playerName.setText(userName);
        // The friends button gets a click handler only when there is at least one friend; with
        // zero friends it stays without a handler.
        if (friendsCount > 0) {
            buttonFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, FriendsFragment.class);
                    intent.putExtra("userName", userName);
                    startActivity(intent);
                }
            });
        }
        registerText.setText(String.format("Registriert seit:\n%s", registrationDate));

        SpannableString content;
        // getString turns a JSON null into the text "null", so that string marks a missing e-mail
        // and the prompt to enter one is shown instead.
        if (!email.equals("null")) {
            content = new SpannableString(email);
        } else {
            content = new SpannableString("Gib hier deine E-Mail-Adresse an.");
        }

        // Underlines the whole text, from 0 to its length, so the e-mail line looks like a link to
        // ChangeEmailActivity.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        playerEmail.setText(content);
        playerEmail.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        playerEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ChangeEmailActivity.class));
            }
        });

        // The logo is requested even when there is no team; the view is hidden just below in that
        // case.
        imageLoader.displayImage(favouriteTeamLogoURL, clubImage);
        // Both an empty name and the text "null" count as no favourite team, shown as "keiner".
        if (!favouriteTeamName.isEmpty() && !favouriteTeamName.equals("null")) {
            club.setText(favouriteTeamName);
            clubImage.setVisibility(View.VISIBLE);
        } else {
            club.setText("keiner");
            clubImage.setVisibility(View.GONE);
        }

        if (friendsCount > 0) {
            friendsText.setText(String.format("Du hast aktuell %d Spieler auf deiner Favoritenliste.", friendsCount));
        } else {
            friendsText.setText("Du hast noch keine Spieler auf deiner Favoritenliste.");
        }
        // For example 7 won out of 12 finished gives "Insgesamt hast du 7 von 12 Spielen
        // gewonnen."; with zero finished the fallback text is shown.
        if (quizzesFinished > 0) {
            awardText.setText(String.format("Insgesamt hast du %d von %d Spielen gewonnen.", quizzesWon, quizzesFinished));
        } else {
            awardText.setText("Du hast noch keine Spiele beendet.");
        }


        // A real URL is loaded and tagged "1"; a null or "null" value restores the placeholder and
        // tag "0" so long-press removal is not offered.
        if (picture != null && !picture.equals("null")) {
            imageLoader.displayImage(picture, playerImage);
            playerImage.setTag("1");
        } else {
            playerImage.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            playerImage.setTag("0");
        }
    }



    /**
     * Offers camera, gallery or cancel; the chosen intent is started for a result that arrives in
     * onActivityResult under the matching request code.
     */
    public void GetNewImage() {


        final CharSequence[] options = {"Foto aufnehmen", "Foto aus der Galerie",
                "Abbrechen"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Foto hinzufügen/ändern");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Items are matched by label, so "Abbrechen" matches neither branch and just
                // closes the dialog.
                if (options[item].equals("Foto aufnehmen")) {
                    //Kamera
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, PICK_FROM_CAMERA);
                } else if (options[item].equals("Foto aus der Galerie")) {
                    //Galerie
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICK_FROM_GALLERY);
                }

            }
        });

        builder.show();
    }

    /**
     * Asks before removing; on "Ja" the placeholder and tag "0" are set at once and the removal is
     * sent to the server without waiting for its answer.
     */
    public void confirmRemoveImage() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Setze Dialog Titel
        alertDialogBuilder.setTitle("Bild entfernen:");

        // Setze Dialog Meldung
        alertDialogBuilder
                .setMessage("Möchtest du das Profilbild entfernen?")
                .setCancelable(false)
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        playerImage.setImageResource(R.drawable.avatar_platzhalter);
                        playerImage.setTag("0");
                        // Null marks removal for updatePlayerPicture.
                        changedPlayerImage = null;
                        updatePlayerPicture();

                    }
                })
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Wenn Nein-Button geklickt wurde, Dialog abbrechen
                        dialog.cancel();
                    }
                });

        // Erzeuge Alert Dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // zeige Dialog
        alertDialog.show();

    }

    /**
     * Shared by both image branches of onActivityResult; it is recycled after being written to a
     * file and then only reassigned on the next result.
     */
    private static Bitmap bitmap;

    public void onActivityResult(int requestCode, int resultCode, Intent data)

    {
        // A result without data, as with a cancelled picker, is ignored in every case.
        if (data != null) {


            switch (requestCode) {

                case PICK_FROM_CAMERA:

                    //Datenuri vom Kameraintent
                    Uri photoUriCaptured = data.getData();

                    // When the camera returns a content URI, the file path is read from the
                    // MediaStore DATA column and the image goes through resize and crop like a
                    // gallery image.
                    if (photoUriCaptured != null) {

                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        //-- Query erzeugen
                        Cursor cursor = getActivity().getContentResolver().query(photoUriCaptured, filePathColumn, null, null, null);

                        //-- In erste Spalte des Cursors wechseln und Pfad auslesen
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        //-- Cursor schließen
                        cursor.close();

                        try {
                            // If the path is null or the file cannot be read, the stack trace is
                            // printed and the result is dropped without changing the picture.
                            bitmap = getResizedBitmap(filePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        int bitMapWidth = bitmap.getWidth();
                        int bitMapHeight = bitmap.getHeight();

                        File fileImage = null;
                        try {
                            //Kamerabild zur Datei machen, um es als Extra dem Intent zum Bildschneiden übergeben zukönnen.
                            fileImage = Helper.WriteBitmapToFile(bitmap, "_image_12346321");
                            bitmap.recycle();

                            //Aktivität zum Bild schneiden anlegen.
                            Intent intent = new Intent(context, CropProfileImageActivity.class);
                            intent.putExtra("bitmap_file", fileImage);
                            startActivityForResult(intent, IMAGECROP);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without a URI only the small "data" preview from the extras is
                        // available; it is shown and uploaded at once, skipping resize and crop.
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        playerImage.setTag("1");
                        playerImage.setImageBitmap(bitmap);
                        changedPlayerImage = bitMapToString(bitmap);
                        updatePlayerPicture();

                    }


                    break;

                case IMAGECROP:
                    //IMAGE CROP
                    //abgeschnittenes Bild vom ImageCrop Intent erstellen lassen -> Referenz zurückbekommen
                    File imageFile = (File) data.getExtras().get("profile_image");
                    currFile = imageFile;
                    playerImage.setTag("1");
                    playerImage.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                    // The file is decoded a second time for upload, compressed to JPEG and
                    // Base64-encoded before updatePlayerPicture sends it.
                    changedPlayerImage = bitMapToString(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                    updatePlayerPicture();
                    break;

                // Follows the same path lookup, resize, file write and crop steps as a camera
                // result with a URI; without a URI nothing happens.
                case PICK_FROM_GALLERY:

                    //Datenuri vom Galerieintent
                    Uri photoUri = data.getData();

                    if (photoUri != null) {

                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        //-- Query erzeugen
                        Cursor cursor = getActivity().getContentResolver().query(photoUri, filePathColumn, null, null, null);

                        //-- In erste Spalte des Cursors wechseln und Pfad auslesen
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        //-- Cursor schließen
                        cursor.close();

                        File fileImage;

                        try {
                            bitmap = getResizedBitmap(filePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        int bitMapWidth = bitmap.getWidth();
                        int bitMapHeight = bitmap.getHeight();
                        try {

                            //Bild zur Datei machen, um es als Extra dem Intent zum Bildschneiden übergeben zukönnen.
                            fileImage = Helper.WriteBitmapToFile(bitmap, "_image_12346321");

                            bitmap.recycle();

                            //Aktivität zum Bild schneiden anlegen.
                            Intent intent = new Intent(context, CropProfileImageActivity.class);
                            intent.putExtra("bitmap_file", fileImage);
                            startActivityForResult(intent, IMAGECROP);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    break;
            }
        }

    }

    //Bild Löschen
    public void deleteProfileImage() {
        // Posts to the picture endpoint with no body and the bearer token, ignoring the response;
        // both UI callbacks are empty.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
            }

            protected String doInBackground(Void... arg0) {

                JSONParser jsonParser = new JSONParser();
                jsonParser.makeHttpRequestWithBearer(Common.url_change_player_picture, "POST", null, Common.accessToken);

                return null;
            }
        }.execute();
    }


    /**
     * Parses the server's "yyyy-MM-dd'T'HH:mm:ss" text and formats day, month and year; for
     * example "2016-03-05T14:20:00" becomes "05.03.2016". If parsing fails, the calendar keeps the
     * current time, so today's date is returned.
     */
    public String parseDate(String date) {
        SimpleDateFormat sdf;
        Calendar cal = Calendar.getInstance();
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format("%02d.%02d.%02d", cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
    }

    /**
     * Decodes the image at the given path so that its shorter side is about maxSize pixels, then
     * applies the EXIF rotation; a null path throws FileNotFoundException.
     */
    public Bitmap getResizedBitmap(String pathOfInputImage) throws IOException {
        int maxSize = 500;
        if (pathOfInputImage == null) throw new FileNotFoundException("no file path for the picture");
        InputStream in = new FileInputStream(pathOfInputImage);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;

        // With inJustDecodeBounds only the width and height are read and no pixels are allocated;
        // the stream is then closed and reopened for the real decode.
        BitmapFactory.decodeStream(in, null, onlyBoundsOptions);
        in.close();

        double inWidth = onlyBoundsOptions.outWidth;
        double inHeight = onlyBoundsOptions.outHeight;

        double dstWidth;
        double dstHeight;


        // Die kürzere Seite wird auf maxSize gesetzt, die längere proportional
        if (inWidth > inHeight) {

            // Example: a 4000 x 3000 image gives dstHeight 500 and dstWidth 4000 / 3000 * 500,
            // about 666.7.
            dstHeight = maxSize;
            dstWidth = (inWidth / inHeight) * maxSize;

        } else if (inHeight > inWidth) {
            dstWidth = maxSize;
            dstHeight = (inHeight / inWidth) * maxSize;

        } else {
            dstHeight = maxSize;
            dstWidth = maxSize;
        }

        in = new FileInputStream(pathOfInputImage);
        BitmapFactory.Options options = new BitmapFactory.Options();


        // For 4000 x 3000 both ratios are 6, so inSampleSize is 6; the decoder rounds this down to
        // a power of two, 4, giving a 1000 x 750 rough bitmap that is still larger than the
        // target.
        options.inSampleSize = (int) Math.max(inWidth / dstWidth, inHeight / dstHeight);
        Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);

        // Calculate scale factor based on real size and target size
        Matrix scaleMatr = new Matrix();
        RectF in1 = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
        RectF out = new RectF(0, 0, (int) dstWidth, (int) dstHeight);
        // CENTER picks the smaller of the two scales so the result fits inside the target; for
        // 1000 x 750 into 666 x 500 that is 0.666, taken from values[0] and values[4].
        scaleMatr.setRectToRect(in1, out, Matrix.ScaleToFit.CENTER);

        // Scale the bitmap
        float[] values = new float[9];
        scaleMatr.getValues(values);

        // Continuing the example, 1000 x 750 scaled by 0.666 gives 666 x 499, since the casts
        // truncate.
        Bitmap resizedBm = Bitmap.createScaledBitmap(
                roughBitmap,
                (int) (roughBitmap.getWidth() * values[0]),
                (int) (roughBitmap.getHeight() * values[4]), true);

        Matrix matrix = new Matrix();

        File photoFile = new File(pathOfInputImage);
        try {
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only 90, 180 and 270 degree orientations add a rotation; flipped or unknown values,
            // or a failed EXIF read, leave the matrix as identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Applying the rotation after scaling rotates the smaller bitmap; with 90 or 270 degrees
        // width and height swap, so 666 x 499 becomes 499 x 666.
        resizedBm = Bitmap.createBitmap(resizedBm, 0, 0, resizedBm.getWidth(), resizedBm.getHeight(), matrix, true);
        return resizedBm;
    }


    //Bitmap als Base64-kodiertes JPEG
    public String bitMapToString(Bitmap bitmap) {

        // Compresses at JPEG quality 50 and encodes with Base64.DEFAULT, whose output is wrapped
        // with line breaks; this is the form sent as the Picture value.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] b = baos.toByteArray();

        return Base64.encodeToString(b, Base64.DEFAULT);
    }

}
