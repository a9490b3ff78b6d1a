/*
 * Lets the user zoom and pan a picture inside a square crop view, then saves the visible part as a
 * PNG and hands that file back to the caller. onCreate decodes the file passed in the starting
 * intent and shows it, and onWindowFocusChanged makes the view square once its width is known. The
 * crop button captures the zoomed image into bitmapProfile and calls cutImage, which writes the
 * file in the background, sets the result and finishes the activity.
 */
package opg360.de.kickquiz.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class CropProfileImageActivity extends Activity {

	Dialog dialog;
	File imageFile;
	TouchImageViewCenterCrop cropImage1;
	Button buttonCrop;
	ImageView image;
	Bitmap bitmapList, bitmapProfile;
	Bitmap notZoomedBitmap;
	RelativeLayout rlParent;
	TextView textView;
	Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_profile_image_view_controller);
		// The starting intent must carry a File under "bitmap_file"; with no extras at all,
		// getExtras() returns null and this line throws.
		imageFile = (File) getIntent().getExtras().get("bitmap_file");
		notZoomedBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

		rlParent = (RelativeLayout) findViewById(R.id.rlParent);

		textView = (TextView) findViewById(R.id.tv1);
		cropImage1 = (TouchImageViewCenterCrop) findViewById(R.id.imageCrop1);
		cropImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		cropImage1.setMaxZoom(3f);
		cropImage1.setImageBitmap(notZoomedBitmap);

		buttonCrop = (Button) findViewById(R.id.buttonCrop);
		buttonCrop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The image is captured here on the UI thread, so the background task only writes
				// a bitmap that already exists.
				bitmapProfile = cropImage1.getZoomedImage();
				textView.setVisibility(View.INVISIBLE);
				cropImage1.setVisibility(View.INVISIBLE);
				cutImage();
			}
		});
		image = (ImageView) findViewById(R.id.image);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// keep the crop area square, using its current width for both sides
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
				cropImage1.getWidth(),
				cropImage1.getWidth());
		// Margins are in pixels: 40 on the left and right and 20 above, which places the square
		// just under textView.
		parms.setMargins(40, 20, 40, 0);
		parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		parms.addRule(RelativeLayout.BELOW, textView.getId());
		cropImage1.setLayoutParams(parms);
	}

	public void cutImage() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(CropProfileImageActivity.this,null, "Bild wird zugeschnitten...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				// doInBackground has already called setResult by now, so the caller receives the
				// "profile_image" extra when this activity closes.
				finish();
			}

			@Override
			protected String doInBackground(Void... params) {

				File fileProfileImage = null;
				try {
					fileProfileImage = Helper.WriteBitmapToFile(bitmapProfile,"_profile_image_12346321");
				} catch (IOException e) {
					e.printStackTrace();
				}
				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				bmpFactoryOptions.inJustDecodeBounds = true;
				Intent returnIntent = new Intent();
				returnIntent.putExtra("profile_image", fileProfileImage);
				setResult(RESULT_OK, returnIntent);
				return null;
			}
		}.execute();
	}
}
