/*
 * Moves app state between Common's static fields, shared preferences and external storage. Login
 * details and highscore race pins are saved by set methods and loaded back into Common by get
 * methods that use the same preference keys. Other methods write a cropped profile bitmap as a
 * PNG, store and read text files, load PT Sans fonts from assets and pick a sample display name.
 */
package opg360.de.kickquiz.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

public class Helper {

	public static void GetSharedPrefs(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		// User email	
		if (settings.getString("user_email", "").equals("")) {
			// Either branch leaves userEmail equal to the stored value, or "" when the key is
			// absent.
			Common.userEmail = "";
		} else {
			Common.userEmail = settings.getString("user_email", "");
		}
				
		editor.commit();
	}
	
	/**
	 * deleteAll clears the stored pins. Otherwise privateHighRaces is joined with ':' between
	 * entries, so ["12", "34"] is saved as "12:34" and an empty list as "".
	 */
	public static void SetHighscoreRacePins(Context context, boolean deleteAll) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		if (deleteAll) {
			editor.putString("pin", "" );
		} else {
			String pins = "";
			for (int i = 0; i < Common.privateHighRaces.size(); i++) {
				if(pins.isEmpty()) {
					pins = String.valueOf(Common.privateHighRaces.get(i));
				} else {
					pins = String.format("%s:%s", pins, String.valueOf(Common.privateHighRaces.get(i)));
				}				
			}
			editor.putString("pin", pins );			
		}
		editor.commit();
	}
	
	public static void GetHighscoreRacePins(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		if (settings.getString("pin", "").equals("")) {			
			Common.pin  = "";
			Common.privateHighRaces = new ArrayList<String>();
		} else {
			Common.pin  = settings.getString("pin", "");
			Common.privateHighRaces = new ArrayList<String>();			
			// The split reverses the ':' join, so "12:34" gives ["12", "34"]; pins must not
			// contain ':' to come back unchanged.
			String[] separated = Common.pin.split(":");
			for (int i = 0; i < separated.length; i++) {
				Common.privateHighRaces.add(separated[i]);
			}
		}
				
		editor.commit();
	}
	
	/**
	 * Writes bmp as a PNG named "profile_kickquiz" + bmp_id + ".png" in the kickquiz_profile_image
	 * folder of external storage, replaces any file of that name and returns the file.
	 */
	public static File WriteBitmapToFile(Bitmap bmp, String bmp_id) throws IOException {
		// create a file on the sdcard to export the bitmap to
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kickquiz_profile_image";
        		
        File dir = new File(file_path);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        	            
        File file = new File(dir, "profile_kickquiz" + bmp_id + ".png");
        // compress bitmap to the new file
        
        FileOutputStream fOut = new FileOutputStream(file);
        // PNG is lossless, so the quality value 85 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
        fOut.flush();
        fOut.close();
        
        return file;
	}
	
	public static void setLoginDetails(Context context) {		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("user_name", Common.userName);
		editor.putString("user_password", Common.userPassword);
		// The access token is stored under "bearer"; getLoginDetails reads the same four keys
		// back.
		editor.putString("bearer", Common.accessToken);		
		editor.putString("login_expire_date", Common.login_expire_date);
		
		editor.commit();		
	}
	
	public static void getLoginDetails(Context context) {		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();		
		Common.userName = settings.getString("user_name", "");
		Common.userPassword = settings.getString("user_password", "");
		Common.accessToken = settings.getString("bearer", "");
		Common.login_expire_date = settings.getString("login_expire_date", "");
		
		editor.commit();
	}
	
	/**
	 * Type 0 and any unlisted value, including 2, give the regular face, while 1 gives bold and 3
	 * gives italic. The regular font is loaded first as the fallback, so for type 0 it is loaded
	 * twice.
	 */
	public static Typeface getTypefacePTSans(Context context, int type) {
		Typeface face = Typeface.createFromAsset(context.getAssets(),
                "pt_sans_regular.ttf");
		switch (type) {
		case 0:
			face = Typeface.createFromAsset(context.getAssets(),
	                "pt_sans_regular.ttf");
			break;
		case 1:
			face = Typeface.createFromAsset(context.getAssets(),
	                "pt_sans_bold.ttf");
			break;		
			
		case 3:
			face = Typeface.createFromAsset(context.getAssets(),
	                "pt_sans_italic.ttf");
			break;

		default:
			break;
		}
		return face;
	}
	
	public static String GetRandomName() {
		String[] names = new String[] {
				"Max Beispiel",
				"Erik Muster",
				"Paul Probe",
				"Jan Demo",
				"Lena Test",				
				"Jan v. d. D",
				"Karl Vorlage"
		};
		
		// nextInt(names.length) returns a value from 0 to 6, one index per name.
		return names[new Random().nextInt(names.length)];
	}
	
	public static void UpdateData(String fileName, String jsonStr, Context context) throws IOException {
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kickquiz";        		
        File dir = new File(file_path);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        // Writes to kickquiz/<fileName>.txt on external storage and replaces earlier content;
        // ReadData reads from the same path.
        File file = new File(dir, fileName + ".txt");
        FileOutputStream fOut = new FileOutputStream(file);
        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
        myOutWriter.append(jsonStr);	        
        myOutWriter.close();
        fOut.close();
	}
	
	public static String ReadData(String fileName, Context context) throws IOException {			
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kickquiz";        		
		File dir = new File(file_path);
		String aBuffer = "";
		if(!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File (dir, fileName + ".txt");
		// Throws FileNotFoundException, which is an IOException, when the file was never written.
		FileInputStream fIn = new FileInputStream(file);
		BufferedReader myReader = new BufferedReader(
				new InputStreamReader(fIn));
		
		String aDataRow = "";
		// readLine drops line endings, so lines are joined without separators: "a\nb" reads back
		// as "ab".
		while ((aDataRow = myReader.readLine()) != null) {
			aBuffer += aDataRow;			            
		}
		myReader.close();
		
		return aBuffer;
	}
}
