package opg360.de.kickquiz.activities;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Replaces one of Typeface's static faces (named as the field, or by its first part: "SANS" is
 * SANS_SERIF) with a font from the assets, so that every view without a face of its own uses it.
 */
public final class FontsOverride {

	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		replaceFont(staticTypefaceFieldName, regular);
	}

	protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
		for (Field field : Typeface.class.getDeclaredFields()) {
			String name = field.getName();
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == Typeface.class
					&& (name.equals(staticTypefaceFieldName) || name.startsWith(staticTypefaceFieldName + "_"))) {
				try {
					field.setAccessible(true);
					field.set(null, newTypeface);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}
}
