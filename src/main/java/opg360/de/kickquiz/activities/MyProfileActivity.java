/*
 * Shows the signed-in player's profile. onCreate binds the views and click handlers, then
 * getPlayerDetails fetches the player record in the background, stores the values in fields and
 * calls FillView on the UI thread to render them. Tapping the picture offers camera or gallery;
 * onActivityResult resizes a picked file with getResizedBitmap and hands it to the crop screen,
 * and when the crop returns it encodes the result with bitMapToString and uploads it through
 * updatePlayerPicture. The playerImage tag ("0" placeholder, "1" real picture) is state shared
 * across these steps and decides whether a long press offers removal. onRestart reloads the
 * details without the progress dialog.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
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
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import opg360.de.kickquiz.activities.fragments.FriendsFragment;
import opg360.de.kickquiz.adapter.CropProfileImageActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends Activity {

	TextView bin, das, ich, meinAccount, playerName, registerText, awardText, friendsText,
			clubText, club, moreStats, playerEmail,changePassword;
	Context context;
	ImageLoader imageLoader;
	ImageView clubImage;

	ImageView playerImage;
	Dialog dialog;
	LinearLayout buttonClub, buttonFriends, buttonAward;
	/**
	 * getPlayerDetails fills these on a background thread and FillView reads them afterwards; the
	 * defaults stay in place when the request fails or reports IsError.
	 */
	int quizzesFinished = 0, quizzesWon = 0;
	String registrationDate = "", picture = "";
	int friendsCount = 0, favouriteTeamID = -1;
	String favouriteTeamName = "", favouriteTeamLogoURL = "", email = "",
			userName = "";
	/**
	 * Base64 JPEG text for the next upload; set from the camera preview or the cropped file, or to
	 * null when the picture is removed.
	 */
	String changedPlayerImage = "null";
	File currFile = null;
	/**
	 * Set by onRestart so the next getPlayerDetails skips the progress dialog; onPreExecute clears
	 * it again, so later loads show the dialog.
	 */
	boolean onRestart = false;
	/**
	 * Holds the resized bitmap between getResizedBitmap and writing it to a file; it is recycled
	 * right after the write.
	 */
	private static Bitmap bitmap;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_GALLERY = 2;
	private static final int IMAGECROP = 3;

	ImageView back, search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile_activity);

		context = this;
		imageLoader = ImageLoader.getInstance();

		das = (TextView) findViewById(R.id.das);
		das.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		bin = (TextView) findViewById(R.id.bin);
		bin.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		ich = (TextView) findViewById(R.id.ich);
		ich.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchActivity.class);
				startActivity(intent);
			}
		});

		playerName = (TextView) findViewById(R.id.playerName);
		playerName.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		playerEmail = (TextView) findViewById(R.id.playerEmail);

		registerText = (TextView) findViewById(R.id.registerText);

		awardText = (TextView) findViewById(R.id.awardText);
		awardText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		friendsText = (TextView) findViewById(R.id.friendsText);
		friendsText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		friendsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendsFragment.class);
				startActivity(intent);
			}
		});

		clubText = (TextView) findViewById(R.id.clubText);
		clubText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		club = (TextView) findViewById(R.id.club);
		club.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		moreStats = (TextView) findViewById(R.id.moreStats);
		moreStats.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		moreStats.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,
						PersonalStatisticsActivity.class);
				startActivity(intent);

			}
		});

		playerImage = (ImageView) findViewById(R.id.playerImage);
		playerImage.setImageDrawable(getResources().getDrawable(
				R.drawable.avatar_platzhalter));
		// The tag records whether a real picture is shown: "0" for the placeholder, "1" once a
		// picture is loaded or chosen; only "1" lets a long press offer removal.
		playerImage.setTag("0");

		playerImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GetNewImage();
			}
		});

		playerImage.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (playerImage.getTag().equals("1"))
					confirmRemoveImage();

				return true;
			}
		});

		clubImage = (ImageView) findViewById(R.id.clubImage);
		buttonClub = (LinearLayout) findViewById(R.id.buttonClub);
		// favouriteTeamID stays -1 until a details load returns a non-null FavouriteTeamID, so a
		// tap before then, or for a player without a team, passes -1.
		buttonClub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, ClubActivity.class);
				intent.putExtra("favouriteTeamID", favouriteTeamID);
				startActivity(intent);
			}
		});

		buttonFriends = (LinearLayout) findViewById(R.id.buttonFriends);
		buttonFriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(context, "buttonFriends", Toast.LENGTH_SHORT)
						.show();
			}
		});

		buttonAward = (LinearLayout) findViewById(R.id.buttonAward);
		buttonAward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(context, "buttonAward", Toast.LENGTH_SHORT)
						.show();
			}
		});

		changePassword=(TextView) findViewById(R.id.changePassword);
		changePassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, ChangePasswordActivity.class);
				startActivity(intent);
			}
		});

		// First load; the returned values appear once the background request finishes and FillView
		// runs.
		getPlayerDetails();
	}

	/**
	 * Runs when the activity comes back to the front after being stopped, for example after
	 * ChangeEmailActivity, so changes made there are reloaded without a dialog.
	 */
	protected void onRestart() {
		super.onRestart();
		onRestart = true;
		getPlayerDetails();
	}

	public void getPlayerDetails() {

		// The work is split across threads: doInBackground only writes fields, and FillView
		// touches views in onPostExecute on the UI thread. The String result is always null and is
		// not read.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				if (!onRestart) {
					dialog = ProgressDialog.show(context, null, "Lädt...", true);
				} else {
					onRestart = false;
				}

			}

			@Override
			protected void onPostExecute(final String result) {
				dialog.dismiss();
				FillView();
			}

			@Override
			protected String doInBackground(Void... arg) {

				JSONParser jsonParser = new JSONParser();
				JSONObject jsonUserDetails = jsonParser
						.makeHttpRequestWithBearer(Common.url_get_player_details,
								"GET", null, Common.accessToken);

				// Fields change only when a response exists and IsError is false; a missing key
				// throws JSONException, which stops the assignments at that key and leaves the
				// remaining fields at their previous values.
				if (jsonUserDetails != null)
					try {
						if (!jsonUserDetails.getBoolean("IsError")) {
							quizzesFinished = jsonUserDetails
									.getInt("QuizzesFinishedCount");
							quizzesWon = jsonUserDetails.getInt("QuizzesWonCount");
							registrationDate = parseDate(jsonUserDetails
									.getString("RegistrationDate"));
							picture = jsonUserDetails.getString("PictureURL");
							// A JSON null team keeps the previous favouriteTeamID (initially -1),
							// since getInt would throw on null.
							if (!jsonUserDetails.isNull("FavouriteTeamID"))
								favouriteTeamID = jsonUserDetails
										.getInt("FavouriteTeamID");
							friendsCount = jsonUserDetails.getInt("FriendsCount");
							favouriteTeamName = jsonUserDetails
									.getString("FavouriteTeamName");
							favouriteTeamLogoURL = jsonUserDetails
									.getString("FavouriteTeamLogoURL");
							email = jsonUserDetails.getString("EMail");
							userName = jsonUserDetails.getString("Username");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				return null;
			}
		}.execute();
	}

	/**
	 * Uploads whatever changedPlayerImage holds when doInBackground runs, behind a blocking
	 * progress dialog; the server response is not read.
	 */
	public void updatePlayerPicture() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, null, "Lädt...", true);
			}

			@Override
			protected void onPostExecute(final String result) {
				dialog.dismiss();
			}

			@Override
			protected String doInBackground(Void... arg) {

				// org.json's put with a null value removes the key, so after confirmRemoveImage
				// the request goes out as an empty object.
				JSONObject request = new JSONObject();
				try {
					request.put("Picture", changedPlayerImage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONParser jsonParser = new JSONParser();
				jsonParser.makeJSONRequest(Common.url_change_player_picture,
						"POST", request, Common.accessToken);
				return null;
			}
		}.execute();

	}

	/**
	 * Renders the fields loaded by getPlayerDetails; it runs on the UI thread from onPostExecute,
	 * and each reload sets the texts again from the current field values.
	 */
	public void FillView() {

		playerName.setText(userName);
		registerText.setText(String.format("Registriert seit:\n%s",
				registrationDate));
		SpannableString s = null;
		// org.json turns a JSON null into the text "null", so that text means no address is stored
		// and the prompt is shown instead; either text is underlined so it reads as a link to
		// ChangeEmailActivity.
		if (!email.equals("null"))
			s = new SpannableString(email);
		else
			s = new SpannableString("Gib hier deine E-Mail-Adresse an.");

		s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
		playerEmail.setText(s);
		playerEmail.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		playerEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(context, ChangeEmailActivity.class);
				startActivity(intent);

			}
		});

		imageLoader.displayImage(favouriteTeamLogoURL, clubImage);

		// Both an empty name and "null" count as no favourite team: the label reads "keiner" and
		// the logo view is hidden.
		if (!favouriteTeamName.isEmpty() && !favouriteTeamName.equals("null"))
			club.setText(favouriteTeamName);
		else {
			club.setText("keiner");
			clubImage.setVisibility(View.GONE);
		}

		// For example, friendsCount 3 gives "Du hast aktuell 3 Spieler auf deiner
		// Favoritenliste."; zero shows the empty-list sentence.
		if (friendsCount > 0)
			friendsText.setText(String.format(
					"Du hast aktuell %d Spieler auf deiner Favoritenliste.",
					friendsCount));
		else
			friendsText
					.setText("Du hast noch keine Spieler auf deiner Favoritenliste.");

		// The guard avoids a "0 von 0" sentence; for example, 4 won out of 10 finished reads
		// "Insgesamt hast du 4 von 10 Spielen gewonnen.".
		if (quizzesFinished > 0)
			awardText.setText(String.format(
					"Insgesamt hast du %d von %d Spielen gewonnen.", quizzesWon,
					quizzesFinished));
		else
			awardText.setText("Du hast noch keine Spiele beendet.");

		// A Java null or the text "null" both mean no picture, so the placeholder is shown and
		// tagged "0"; otherwise the URL is loaded asynchronously and tagged "1".
		if (picture == null || picture.equals("null")) {
			playerImage.setImageDrawable(getResources().getDrawable(
					R.drawable.avatar_platzhalter));
			playerImage.setTag("0");
		} else {

			imageLoader.displayImage(picture, playerImage);
			playerImage.setTag("1");
		}

	}

	/**
	 * Both camera and gallery results come back through onActivityResult, which resizes the image
	 * and hands it to cropping before any upload; a camera's small preview is uploaded as it is.
	 */
	public void GetNewImage() {

		final CharSequence[] options = { "Foto aufnehmen",
				"Foto aus der Galerie", "Abbrechen" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Foto hinzufügen/ändern");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (options[item].equals("Foto aufnehmen")) {

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, PICK_FROM_CAMERA);

				} else if (options[item].equals("Foto aus der Galerie")) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, PICK_FROM_GALLERY);

				}

			}
		});

		builder.show();

	}

	/**
	 * Reached only from a long press while the tag is "1". "Ja" swaps in the placeholder locally
	 * first, then uploads a null picture; "Nein" only closes the dialog.
	 */
	public void confirmRemoveImage() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle("Bild entfernen:");
		alertDialogBuilder
				.setMessage("Möchtest du das Profilbild entfernen?")
				.setCancelable(false)
				.setPositiveButton("Ja",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								playerImage
										.setImageResource(R.drawable.avatar_platzhalter);
								playerImage.setTag("0");
								changedPlayerImage = null;
								updatePlayerPicture();

							}
						})
				.setNegativeButton("Nein",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

	}

	/**
	 * Only the presence of data is checked, not resultCode. Camera and gallery results that carry
	 * a URI follow the same path: look up the file path through the MediaStore DATA column,
	 * resize, write to a file and start CropProfileImageActivity with IMAGECROP. The crop result
	 * is then shown and uploaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (data != null) {
			switch (requestCode) {

				case (PICK_FROM_CAMERA):

					// A camera app may return a content URI or only a small bitmap in the "data"
					// extra; the else branch handles the bitmap and skips cropping.
					Uri photoUriCaptured = data.getData();
					if (photoUriCaptured != null) {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(photoUriCaptured,
								filePathColumn, null, null, null);
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String filePath = cursor.getString(columnIndex);
						cursor.close();

						try {
							bitmap = getResizedBitmap(filePath);
						} catch (IOException e) {
							e.printStackTrace();
							// A missing path or an unreadable file ends the handling here, leaving
							// the current picture and changedPlayerImage unchanged.
							return;
						}

						int w = bitmap.getWidth();
						int h = bitmap.getHeight();

						File fileImage = null;
						try {
							fileImage = Helper.WriteBitmapToFile(bitmap,
									"_image_12346321");
							// The static bitmap is recycled once written, because the crop screen
							// receives only the File.
							bitmap.recycle();
							Intent i = new Intent(context, CropProfileImageActivity.class);
							i.putExtra("bitmap_file", fileImage);
							startActivityForResult(i, IMAGECROP);
						} catch (IOException e) {
							e.printStackTrace();
						}

					} else {

						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						playerImage.setTag("1");
						playerImage.setImageBitmap(bitmap);
						changedPlayerImage = bitMapToString(bitmap);
						updatePlayerPicture();

					}

					break;

				case (PICK_FROM_GALLERY):
					Uri photoUri = data.getData();
					if (photoUri != null) {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(photoUri,
								filePathColumn, null, null, null);
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String filePath = cursor.getString(columnIndex);
						cursor.close();

						try {
							bitmap = getResizedBitmap(filePath);
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}

						int w = bitmap.getWidth();
						int h = bitmap.getHeight();

						File fileImage = null;
						try {
							fileImage = Helper.WriteBitmapToFile(bitmap,
									"_image_12346321");
							bitmap.recycle();
							Intent i = new Intent(context, CropProfileImageActivity.class);
							i.putExtra("bitmap_file", fileImage);
							startActivityForResult(i, IMAGECROP);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					break;

				// The crop screen returns a File in the "profile_image" extra. It is decoded
				// twice, once for the view and once for the Base64 upload text, before
				// updatePlayerPicture sends it.
				case (IMAGECROP):

					File imageFile = (File) data.getExtras().get("profile_image");
					currFile = imageFile;
					playerImage.setTag("1");
					playerImage.setImageBitmap(BitmapFactory.decodeFile(imageFile
							.getAbsolutePath()));
					changedPlayerImage = bitMapToString(BitmapFactory
							.decodeFile(imageFile.getAbsolutePath()));
					updatePlayerPicture();

					break;

			}
		}
	}

	/**
	 * Posts to the picture endpoint with no body and no feedback on screen; the response is not
	 * read.
	 */
	public void deleteProfileImage() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected void onPostExecute(final String result) {

			}

			@Override
			protected String doInBackground(Void... arg) {

				JSONParser jsonParser = new JSONParser();
				jsonParser.makeHttpRequestWithBearer(
						Common.url_change_player_picture, "POST", null,
						Common.accessToken);
				return null;
			}
		}.execute();
	}

	/**
	 * Turns a timestamp of the form yyyy-MM-dd'T'HH:mm:ss into day.month.year. Calendar months
	 * start at zero, hence the +1; %02d pads day and month to two digits, while the year keeps all
	 * its digits. If parsing fails, the calendar keeps the current time, so today's date is
	 * returned.
	 */
	public String parseDate(String time) {

		Calendar c = Calendar.getInstance();
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
					Locale.GERMANY);
			c.setTime(df.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return String.format("%02d.%02d.%02d", c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
	}

	/**
	 * Resize the bitmap so that its shorter side is 500 pixels while keeping the
	 * aspect ratio, then rotate it according to the exif orientation of the original image.
	 *
	 * @param pathOfInputImage an absolute path to the location of the image on disk
	 * @return the resized and rotated image
	 * @throws IOException in case getting the file from the path does not work, or there is no path
	 */
	public Bitmap getResizedBitmap(String pathOfInputImage) throws IOException {
		// Decoding takes two passes: the first reads only the bounds, to choose inSampleSize, and
		// the second decodes the subsampled pixels.
		if (pathOfInputImage == null) throw new FileNotFoundException("no file path for the picture");
		//just decode the bounds of the file
		InputStream in = new FileInputStream(pathOfInputImage);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, opts);
		in.close();

		//get the original size
		double origWidth = opts.outWidth;
		double origHeight = opts.outHeight;

		//the shorter side is scaled to this size
		int targetSize = 500;
		double destHeight;
		double destWidth;

		// Worked example: a 4000x3000 photo is wider than tall, so destHeight is 500 and destWidth
		// is 500*4000/3000 = 666.67. inSampleSize is then (int) max(6, 6) = 6, and the decoder may
		// round that down to a power of two, giving a rough bitmap of about 1000x750.
		if (origWidth > origHeight) {
			destHeight = targetSize;
			destWidth = targetSize * (origWidth / origHeight);
		} else if (origHeight > origWidth) {
			destWidth = targetSize;
			destHeight = targetSize * (origHeight / origWidth);
		} else {
			destWidth = targetSize;
			destHeight = targetSize;
		}

		//setup the input stream
		InputStream inputStream = new FileInputStream(pathOfInputImage);

		//setup the options
		opts = new BitmapFactory.Options();

		//scale as well as possible by setting sample size
		opts.inSampleSize = (int) Math.max(origWidth / destWidth,
				origHeight / destHeight);

		//create the true bitmap
		Bitmap roughBitmap = BitmapFactory.decodeStream(inputStream, null, opts);

		//create the matrix to get the bitmap to the correct size
		Matrix resizeMatrix = new Matrix();

		//setup the src rect
		RectF src = new RectF(0, 0, roughBitmap.getWidth(),
				roughBitmap.getHeight());

		//setup the destination rect
		RectF dest = new RectF(0, 0, (int) destWidth, (int) destHeight);

		//set and correct the matrix
		resizeMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);

		// With ScaleToFit.CENTER the matrix scales uniformly, so dst[0] (x scale) and dst[4] (y
		// scale) are equal. For a 1000x750 rough bitmap against a 666x500 rectangle, both are
		// 0.666, giving 666x499 after truncation.
		float[] dst = new float[9];
		resizeMatrix.getValues(dst);

		//create the correctly scaled bitmap

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(roughBitmap,
				(int) (roughBitmap.getWidth() * dst[0]),
				(int) (roughBitmap.getHeight() * dst[4]), true);

		//now rotate the bitmap according to exif data of the original photo

		//set up the matrix for modification
		Matrix rotateMatrix = new Matrix();
		// Orientation is read from the original file because the decoded bitmap carries no EXIF
		// data. Values other than the three rotations, such as mirrored orientations, leave the
		// matrix as identity, and an unreadable EXIF block only skips the rotation.
		File photoFile = new File(pathOfInputImage);

		try {
			//create the exifinterface for the absolute path of the image
			ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());

			//get the orientation of the image from the interface
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			//check orientation and rotate as necessary
			switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					//not necessary here--orientation OK
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					//set rotate to 90
					rotateMatrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					//set rotate to 180
					rotateMatrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					//set rotate to 270
					rotateMatrix.postRotate(270);
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		//rotate the final bitmap
		scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
				scaledBitmap.getWidth(), scaledBitmap.getHeight(), rotateMatrix,
				true);

		return scaledBitmap;
	}

	/**
	 * A quality-50 JPEG keeps the upload text small; Base64.DEFAULT inserts line breaks into the
	 * output, which is sent unchanged as the Picture value.
	 */
	public String bitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte[] b = baos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}
}
