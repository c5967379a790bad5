/*
 * Static helpers for an Android app. They cover text cleanup (tag stripping, accent folding,
 * capitalizing, escaping form values), screen measurement, height animations for views, bitmap
 * rotation and scaling, and the storage-permission request. They also turn a temperature into
 * colors and a weather condition code into an icon and a French label. No instances are made:
 * internal state is limited to the lazily built accent table and the precompiled tag pattern, plus
 * three public static display fields. Several helpers cast the given Context to Activity, so
 * callers must pass an Activity there, and every log line goes through log, which DEBUG gates.
 */
package fr.galdavo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.galdavo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MMUtils {

	/**
	 * Public mutable statics that nothing in this class writes, so until callers set them they
	 * hold 0 and false.
	 */
	public static int heightforDisplay;
	public static boolean baseIsLocked;
	public static int widthForDisplay;

	/**
	 * Compile-time switch read only by log; while it is true every message reaches Logcat at
	 * verbose level.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Accent-to-plain character table, filled on the first removeAccents call and then shared by
	 * all later calls.
	 */
	private static Map<Character, Character> MAP_NORM;

	/**
	 * Non-greedy pattern, so each match stops at the first '>' after a '<' instead of swallowing
	 * everything up to the last '>' in the string.
	 */
	private static final Pattern REMOVE_TAGS = Pattern.compile("<.+?>");

	/**
	 * Returns the Settings.Secure ANDROID_ID for the device, or an empty string when no context is
	 * given.
	 */
	public static String deviceuid( Context context ) {
		return context == null ? "" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Null and empty input are returned unchanged, so null stays null. Otherwise each "<...>" run
	 * with at least one character inside is deleted, e.g. "<b>Hi</b>" becomes "Hi". "<>" is not
	 * matched, and because '.' skips line breaks, a tag split across lines stays in place.
	 */
	public static String removeTags( String string ) {
		if ( string == null || string.length() == 0 ) {
			return string;
		}
		Matcher m = REMOVE_TAGS.matcher( string );
		return m.replaceAll( "" );
	}

	/**
	 * Masks screenLayout down to its size bits; LARGE and XLARGE both compare greater or equal, so
	 * both count as a tablet, while SMALL, NORMAL and UNDEFINED (0) do not.
	 */
	public static boolean isTablet( Context context ) {
		return ( context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The context must be an Activity or the cast throws ClassCastException; the height comes from
	 * the default display's metrics in pixels.
	 */
	public static int getScreenHeight(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		( (Activity) context ).getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		return displayMetrics.heightPixels;
	}

	/**
	 * Same Activity requirement as getScreenHeight, returning the width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		( (Activity) context ).getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		return displayMetrics.widthPixels;
	}

	/**
	 * Multiplies the argument by the display density and truncates, e.g. 10 at density 2.625 gives
	 * 26.25, returned as 26.
	 */
	public static int getValueInDP( Context context, int valueInPixels ) {
		float scale = context.getResources().getDisplayMetrics().density;
		return ( int )( valueInPixels * scale );
	}

	/**
	 * Single logging path for the class; logLargeString relies on it, so turning DEBUG off
	 * silences both.
	 */
	public static void log( String tag, String msg ) {
		if ( DEBUG ) {
			Log.v( tag, msg );
		}
	}

	/**
	 * Animates the view's layout height from the given pixel value down to 0 over duration
	 * milliseconds, then hides it. The animation is started here and also returned, so callers can
	 * add their own handling.
	 */
	public static Animation collapse( final View view, final int height, final int duration ) {
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation( float interpolatedTime, Transformation t ) {
				// Height falls linearly with interpolated time, e.g. height 200 at 0.25 gives 200
				// - 50 = 150; requestLayout is needed so the new height is measured on each frame.
				view.getLayoutParams().height = height - ( int )( height * interpolatedTime );
				view.requestLayout();
			}

			// Returning true tells the framework the animation changes the view's bounds.
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		anim.setDuration( duration );
		view.startAnimation( anim );
		anim.setAnimationListener( new Animation.AnimationListener() {

			public void onAnimationStart( Animation animation ) {

			}

			public void onAnimationRepeat( Animation animation ) {

			}

			// GONE removes the view from layout once the height reaches 0; the layout params keep
			// height 0, so a later expand must set the height again.
			public void onAnimationEnd( Animation animation ) {
				view.setVisibility( View.GONE );
				
			}
		} );
		return anim;
	}

	/**
	 * Mirror of collapse: grows the layout height from 0 to the given pixel value. The final
	 * height is that fixed number, not a wrap-content size.
	 */
	public static Animation expand( final View view, final int height, final int duration ) {
		// Reset to 0 before the animation starts so the view does not appear at its old height
		// during the first frame.
		view.getLayoutParams().height = 0;
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation( float interpolatedTime, Transformation t ) {
				view.getLayoutParams().height = ( int )( height * interpolatedTime );
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		anim.setDuration( duration );
		view.startAnimation( anim );
		anim.setAnimationListener( new Animation.AnimationListener() {

			// Visibility is switched on only when the animation begins, which lets expand follow a
			// collapse that left the view GONE.
			public void onAnimationStart( Animation animation ) {
				view.setVisibility( View.VISIBLE );
			}

			public void onAnimationRepeat( Animation animation ) {}

			public void onAnimationEnd( Animation animation ) {}
		} );
		return anim;
	}

	/**
	 * Logs a long text in chunks of 1000 characters so Logcat does not truncate it.
	 *
	 * @param toLog: long text to log
	 */
	public static void logLargeString(String toLog) {
		// Runs length/1000 + 1 times, e.g. 2500 characters give chunks 0-1000, 1000-2000 and
		// 2000-2500. A length that is an exact multiple of 1000, or 0, ends with one empty chunk.
		for (int i = 0; i <= toLog.length()/1000; i++) {
			int start = i * 1000;
			int end = (i+1)*1000;
			end = end > toLog.length() ? toLog.length() : end;
			log("23MOBILE",toLog.substring(start, end));
		}
	}


	/**
	 * Resolves a string resource by its name in the app's own package; getIdentifier returns 0 for
	 * an unknown name, which makes the method fall back to R.string.error_message.
	 */
	public static String getStringResourceByName(String aString, Context context) {
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(aString, "string", packageName);
		if (resId > 0)
			return context.getString(resId);
		else
			return context.getString(R.string.error_message);
	}

	public static String removeAccents( String in ) {
		// The table is built on the first call and rebuilt only if it is null or empty, so later
		// calls just look characters up.
		if ( MAP_NORM == null || MAP_NORM.size() == 0 ) {
			MAP_NORM = new HashMap<Character, Character>();
			MAP_NORM.put( 'À', 'A' );
			MAP_NORM.put( 'Á', 'A' );
			MAP_NORM.put( 'Â', 'A' );
			MAP_NORM.put( 'Ã', 'A' );
			MAP_NORM.put( 'Ä', 'A' );
			MAP_NORM.put( 'È', 'E' );
			MAP_NORM.put( 'É', 'E' );
			MAP_NORM.put( 'Ê', 'E' );
			MAP_NORM.put( 'Ë', 'E' );
			MAP_NORM.put( 'Í', 'I' );
			MAP_NORM.put( 'Ì', 'I' );
			MAP_NORM.put( 'Î', 'I' );
			MAP_NORM.put( 'Ï', 'I' );
			MAP_NORM.put( 'Ù', 'U' );
			MAP_NORM.put( 'Ú', 'U' );
			MAP_NORM.put( 'Û', 'U' );
			MAP_NORM.put( 'Ü', 'U' );
			MAP_NORM.put( 'Ò', 'O' );
			MAP_NORM.put( 'Ó', 'O' );
			MAP_NORM.put( 'Ô', 'O' );
			MAP_NORM.put( 'Õ', 'O' );
			MAP_NORM.put( 'Ö', 'O' );
			MAP_NORM.put( 'Ñ', 'N' );
			MAP_NORM.put( 'Ç', 'C' );
			MAP_NORM.put( 'ª', 'A' );
			MAP_NORM.put( 'º', 'O' );
			MAP_NORM.put( '§', 'S' );
			MAP_NORM.put( '³', '3' );
			MAP_NORM.put( '²', '2' );
			MAP_NORM.put( '¹', '1' );
			MAP_NORM.put( 'à', 'a' );
			MAP_NORM.put( 'á', 'a' );
			MAP_NORM.put( 'â', 'a' );
			MAP_NORM.put( 'ã', 'a' );
			MAP_NORM.put( 'ä', 'a' );
			MAP_NORM.put( 'è', 'e' );
			MAP_NORM.put( 'é', 'e' );
			MAP_NORM.put( 'ê', 'e' );
			MAP_NORM.put( 'ë', 'e' );
			MAP_NORM.put( 'í', 'i' );
			MAP_NORM.put( 'ì', 'i' );
			MAP_NORM.put( 'î', 'i' );
			MAP_NORM.put( 'ï', 'i' );
			MAP_NORM.put( 'ù', 'u' );
			MAP_NORM.put( 'ú', 'u' );
			MAP_NORM.put( 'û', 'u' );
			MAP_NORM.put( 'ü', 'u' );
			MAP_NORM.put( 'ò', 'o' );
			MAP_NORM.put( 'ó', 'o' );
			MAP_NORM.put( 'ô', 'o' );
			MAP_NORM.put( 'õ', 'o' );
			MAP_NORM.put( 'ö', 'o' );
			MAP_NORM.put( 'ñ', 'n' );
			MAP_NORM.put( 'ç', 'c' );
		}
		if ( in == null ) {
			return "";
		}
		// Each character is swapped one for one, so the output has the same length as the input,
		// e.g. "Été" gives "Ete". Characters absent from the table pass through unchanged, and
		// null input returns "".
		StringBuilder out = new StringBuilder( in );
		for ( int i = 0; i < in.length(); i++ ) {
			Character c = MAP_NORM.get( out.charAt( i ) );
			if ( c != null ) {
				out.setCharAt( i, c );
			}
		}
		return out.toString();
	}

	/**
	 * Upper-cases only the first character with the default locale and leaves the rest as is; null
	 * and "" come back unchanged.
	 */
	public static String capitalized( String title ) {
		return title == null || title.length() == 0 ? title : title.substring( 0, 1 ).toUpperCase() + title.substring( 1 );
	}

	/**
	 * Reads a text file from the app's assets with the default charset. Returns null if opening or
	 * reading throws IOException, and "" for an empty file.
	 */
	public static String loadAssetTextAsString( Context context, String fileName ) {
		BufferedReader in = null;
		try {
			StringBuilder buf = new StringBuilder();
			InputStream is = context.getAssets().open( fileName );
			in = new BufferedReader( new InputStreamReader( is ) );

			String str;
			boolean isFirst = true;
			// readLine strips line terminators, so lines are joined with '\n' only between them.
			// For example "a\r\nb\n" yields "a\nb", losing the trailing newline.
			while ( ( str = in.readLine() ) != null ) {
				if ( isFirst ) {
					isFirst = false;
				} else {
					buf.append( '\n' );
				}
				buf.append( str );
			}
			return buf.toString();
		} catch ( IOException e ) {
			return null;
		} finally {
			// The reader is null when opening the asset failed, leaving nothing to close; closing
			// it also closes the asset stream under it.
			if ( in != null ) {
				try {
					in.close();
				} catch ( IOException e ) {}
			}
		}
	}

	/**
	 * Request code passed to requestPermissions; the Activity's permission-result callback gets
	 * this value back to match the user's answer to this request.
	 */
	public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

	/**
	 * Reports whether READ_EXTERNAL_STORAGE is already granted. Below API 23 it always returns
	 * true, since permissions are granted at install time. On newer systems a missing grant starts
	 * a request and returns false at once, because the user's answer arrives later through the
	 * Activity callback. The context must be an Activity.
	 */
	public static boolean checkPermission( final Context context ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			int currentAPIVersion = Build.VERSION.SDK_INT;
			if ( currentAPIVersion >= android.os.Build.VERSION_CODES.M ) {
				if ( ContextCompat.checkSelfPermission( context, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
					// When the system says a rationale should be shown, the request is sent only
					// after the user taps the dialog's positive button; cancelling the dialog
					// sends nothing.
					if ( ActivityCompat.shouldShowRequestPermissionRationale( (Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE ) ) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder( context );
						alertBuilder.setCancelable( true );
						alertBuilder.setTitle( "Permission necessary" );
						alertBuilder.setMessage( "External storage permission is necessary" );
						alertBuilder.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) {
								ActivityCompat.requestPermissions( (Activity) context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE );
							}
						} );
						AlertDialog alert = alertBuilder.create();
						alert.show();

					} else {
						ActivityCompat.requestPermissions( (Activity) context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE );
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies an EXIF orientation value to a bitmap. NORMAL and unknown values return the same
	 * object untouched. Otherwise a transformed copy is returned and the input is recycled, so the
	 * caller must stop using it. ROTATE_90 on a 400x300 image gives 300x400.
	 */
	public static Bitmap rotateBitmap( Bitmap bitmap, int orientation ) {
		Matrix matrix = new Matrix();
		switch ( orientation ) {
			case ExifInterface.ORIENTATION_NORMAL :
				return bitmap;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL :
				// A scale of -1 on x mirrors the image left to right.
				matrix.setScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_180 :
				matrix.setRotate( 180 );
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL :
				// A 180-degree turn followed by a horizontal mirror gives the vertical flip.
				matrix.setRotate( 180 );
				matrix.postScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE :
				matrix.setRotate( 90 );
				matrix.postScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_90 :
				matrix.setRotate( 90 );
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE :
				matrix.setRotate( -90 );
				matrix.postScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_270 :
				matrix.setRotate( -90 );
				break;
			default :
				return bitmap;
		}
		try {
			// The last argument turns on filtering so rotated pixels are smoothed.
			Bitmap bmRotated = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
			// Recycle runs only after the copy exists, so on OutOfMemoryError the input stays
			// usable while the method returns null.
			bitmap.recycle();
			return bmRotated;
		} catch ( OutOfMemoryError e ) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Escapes only '+' and '&', e.g. "a+b&c" becomes "a%2Bb%26c"; every other character, '=' and
	 * '%' included, is left as is, and null input throws NullPointerException.
	 */
	public static String encodePostData(String data){
		data = data.replace("+", "%2B");
		data = data.replace("&", "%26");
		return data;
	}

	/**
	 * Draws the source into a new ARGB_8888 bitmap of exactly the target size. Each axis is scaled
	 * on its own, so 200x100 to 100x100 uses factors 0.5 and 1.0 and does not keep the aspect
	 * ratio. The source is not recycled, and the target sizes must be positive for createBitmap.
	 */
	public static Bitmap scaleBitmap( Bitmap mBitmap, int mScaleWidth, int mScaleHeight ) {
		Bitmap scaledBitmap = Bitmap.createBitmap( mScaleWidth, mScaleHeight, Bitmap.Config.ARGB_8888 );
		Canvas scaleCanvas = new Canvas( scaledBitmap );
		Matrix sm = new Matrix();
		// Float casts keep the ratio fractional; integer division would turn 100/200 into 0.
		sm.setScale( ( float ) mScaleWidth / mBitmap.getWidth(), ( float ) mScaleHeight / mBitmap.getHeight() );
		scaleCanvas.drawBitmap( mBitmap, sm, new Paint() );
		return scaledBitmap;
	}

	/**
	 * Maps a whole-degree temperature to a display color running from deep blue through cyan,
	 * green and yellow to red. For example -20 gives (5,0,255), 25 gives (255,200,0) and 41 or
	 * more gives pure red.
	 */
	public static int getColorForTemp( int temp ) {
		if ( temp <= -10 ) {
			return Color.rgb( 5, 0, 255 );
		} else if ( temp >= -9 && temp < -5 ) {
			return Color.rgb( 0, 84, 255 );
		} else if ( temp == -5 ) {
			return Color.rgb( 0, 100, 255 );
		} else if ( temp == -4 ) {
			return Color.rgb( 0, 116, 255 );
		} else if ( temp == -3 ) {
			return Color.rgb( 0, 132, 255 );
		} else if ( temp == -2 ) {
			return Color.rgb( 0, 148, 255 );
		} else if ( temp == -1 ) {
			return Color.rgb( 0, 164, 255 );
		} else if ( temp == 0 ) {
			return Color.rgb( 0, 180, 255 );
		} else if ( temp == 1 || temp == 2 || temp == 3 ) {
			return Color.rgb( 0, 196, 255 );
		} else if ( temp == 4 || temp == 5 || temp == 6 ) {
			return Color.rgb( 0, 212, 255 );
		} else if ( temp == 7 || temp == 8 ) {
			return Color.rgb( 0, 228, 255 );
		} else if ( temp == 9 ) {
			return Color.rgb( 0, 255, 244 );
		} else if ( temp == 10 ) {
			return Color.rgb( 0, 255, 208 );
		} else if ( temp == 11 ) {
			return Color.rgb( 0, 255, 168 );
		} else if ( temp == 12 ) {
			return Color.rgb( 0, 255, 16 );
		} else if ( temp == 13 ) {
			return Color.rgb( 23, 255, 0 );
		} else if ( temp == 14 ) {
			return Color.rgb( 62, 255, 0 );
		} else if ( temp == 15 ) {
			return Color.rgb( 101, 255, 0 );
		} else if ( temp == 16 ) {
			return Color.rgb( 138, 255, 0 );
		} else if ( temp == 17 ) {
			return Color.rgb( 176, 255, 0 );
		} else if ( temp == 18 ) {
			return Color.rgb( 215, 255, 0 );
		} else if ( temp == 19 ) {
			return Color.rgb( 253, 255, 0 );
		} else if ( temp == 20 ) {
			return Color.rgb( 255, 250, 0 );
		} else if ( temp == 21 ) {
			return Color.rgb( 250, 240, 0 );
		} else if ( temp == 22 ) {
			return Color.rgb( 255, 230, 0 );
		} else if ( temp == 23 ) {
			return Color.rgb( 255, 220, 0 );
		} else if ( temp == 24 ) {
			return Color.rgb( 255, 210, 0 );
		} else if ( temp == 25 ) {
			return Color.rgb( 255, 200, 0 );
		} else if ( temp == 26 ) {
			return Color.rgb( 255, 190, 0 );
		} else if ( temp == 27 ) {
			return Color.rgb( 255, 180, 0 );
		} else if ( temp == 28 ) {
			return Color.rgb( 255, 170, 0 );
		} else if ( temp == 29 ) {
			return Color.rgb( 255, 160, 0 );
		} else if ( temp == 30 ) {
			return Color.rgb( 255, 150, 0 );
		} else if ( temp == 31 ) {
			return Color.rgb( 255, 140, 0 );
		} else if ( temp == 32 ) {
			return Color.rgb( 255, 130, 0 );
		} else if ( temp == 33 ) {
			return Color.rgb( 255, 120, 0 );
		} else if ( temp == 34 ) {
			return Color.rgb( 255, 110, 0 );
		} else if ( temp == 35 ) {
			return Color.rgb( 255, 100, 0 );
		} else if ( temp == 36 ) {
			return Color.rgb( 255, 90, 0 );
		} else if ( temp == 37 ) {
			return Color.rgb( 255, 80, 0 );
		} else if ( temp == 38 ) {
			return Color.rgb( 255, 70, 0 );
		} else if ( temp == 39 ) {
			return Color.rgb( 255, 60, 0 );
		} else if ( temp == 40 ) {
			return Color.rgb( 255, 50, 0 );
		} else if ( temp > 40 ) {
			return Color.rgb( 255, 0, 0 );
		} else {
			return Color.WHITE;
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package it cannot find, which is
	 * turned into false.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Compares year, month and day of month as seen in the default time zone, so 23:30 and 00:30
	 * on the next day give false even though they are an hour apart.
	 */
	public static boolean isSameDay( Date date1, Date date2 ) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime( date1 );
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime( date2 );
		return cal1.get( Calendar.MONTH ) == cal2.get( Calendar.MONTH ) && cal1.get( Calendar.YEAR ) == cal2.get( Calendar.YEAR ) && cal1.get( Calendar.DATE ) == cal2.get( Calendar.DATE );
	}

	/**
	 * Text color to draw on top of getColorForTemp: white for 0 and below, black for any positive
	 * value, e.g. 0 gives white and 1 gives black.
	 */
	public static int getColorTextForTemp( int temp ) {
		if ( temp <= 0 ) {
			return Color.WHITE;
		} else if ( temp >= 0 && temp <= 18 ) {
			return Color.BLACK;
		} else if ( temp > 18 ) {
			return Color.BLACK;
		} else {
			return Color.BLACK;
		}
	}

	/**
	 * Maps a weather condition code to a drawable. Ranges cover 40-49, 60-63, 64-68, 70-78,
	 * 100-108, 120-128, 130-138 and 230-232, and all other codes go to the icon also used for code
	 * 0. Icons and labels sit in two separate chains, so a new code has to be added to this method
	 * and to getTempsString.
	 */
	public static int getTempsImage( int code ) {
		if ( code == 0 ) {
			return R.drawable.temps4;
		} else if ( code == 1 ) {
			return R.drawable.temps6;
		} else if ( code == 2 ) {
			return R.drawable.temps6;
		} else if ( code == 3 ) {
			return R.drawable.temps23;
		} else if ( code == 4 ) {
			return R.drawable.temps23;
		} else if ( code == 5 ) {
			return R.drawable.temps23;
		} else if ( code == 6 ) {
			return R.drawable.temps24;
		} else if ( code == 7 ) {
			return R.drawable.temps25;
		} else if ( code == 10 ) {
			return R.drawable.temps12;
		} else if ( code == 11 ) {
			return R.drawable.temps11;
		} else if ( code == 12 ) {
			return R.drawable.temps11;
		} else if ( code == 13 ) {
			return R.drawable.temps20;
		} else if ( code == 14 ) {
			return R.drawable.temps20;
		} else if ( code == 15 ) {
			return R.drawable.temps20;
		} else if ( code == 16 ) {
			return R.drawable.temps20;
		} else if ( code == 20 ) {
			return R.drawable.temps26;
		} else if ( code == 21 ) {
			return R.drawable.temps9;
		} else if ( code == 22 ) {
			return R.drawable.temps7;
		} else if ( code == 28 ) {
			return R.drawable.temps28;
		} else if ( code == 29 ) {
			return R.drawable.temps29;
		} else if ( code == 30 ) {
			return R.drawable.temps21;
		} else if ( code == 31 ) {
			return R.drawable.temps21;
		} else if ( code == 32 ) {
			return R.drawable.temps21;
		} else if ( code >= 40 && code <= 49 ) {
			return R.drawable.temps20;
		} else if ( code >= 60 && code <= 63 ) {
			// 60-63 and 64-68 share the snow-shower family but get different icons, so the split
			// at 64 matters when codes change.
			return R.drawable.temps10;
		} else if ( code >= 64 && code <= 68 ) {
			return R.drawable.temps9;
		} else if ( code >= 70 && code <= 78 ) {
			return R.drawable.temps8;
		} else if ( code >= 100 && code <= 108 ) {
			return R.drawable.temps2;
		} else if ( code >= 120 && code <= 128 ) {
			return R.drawable.temps3;
		} else if ( code >= 130 && code <= 138 ) {
			return R.drawable.temps27;
		} else if ( code == 140 ) {
			return R.drawable.temps2;
		} else if ( code == 141 ) {
			return R.drawable.temps27;
		} else if ( code == 142 ) {
			return R.drawable.temps3;
		} else if ( code == 210 ) {
			return R.drawable.temps12;
		} else if ( code == 211 ) {
			return R.drawable.temps11;
		} else if ( code == 212 ) {
			return R.drawable.temps11;
		} else if ( code == 220 ) {
			return R.drawable.temps10;
		} else if ( code == 221 ) {
			return R.drawable.temps9;
		} else if ( code == 222 ) {
			return R.drawable.temps7;
		} else if ( code >= 230 && code <= 232 ) {
			return R.drawable.temps21;
		} else if ( code == 235 ) {
			return R.drawable.temps11;
		} else {
			return R.drawable.temps4;
		}
	}
	
	/**
	 * Gives the French label for the same condition codes, e.g. 0 gives "Soleil" and 44 gives
	 * "Averses de pluie". Codes are matched one by one, not by range, so a code such as 49 that
	 * has an icon still gets "" here.
	 */
	public static String getTempsString( int code ) {
		if ( code == 0 ) {
			return "Soleil";
		} else if ( code == 1 ) {
			return "Peu nuageux";
		} else if ( code == 2 ) {
			return "Ciel voilé";
		} else if ( code == 3 ) {
			return "Nuageux";
		} else if ( code == 4 ) {
			return "Très nuageux";
		} else if ( code == 5 ) {
			return "Couvert";
		} else if ( code == 6 ) {
			return "Brouillard";
		} else if ( code == 7 ) {
			return "Brouillard givrant";
		} else if ( code == 10 ) {
			return "Pluie faible";
		} else if ( code == 11 ) {
			return "Pluie modérée";
		} else if ( code == 12 ) {
			return "Pluie forte";
		} else if ( code == 13 ) {
			return "Pluie faible verglaçante";
		} else if ( code == 14 ) {
			return "Pluie modérée verglaçante";
		} else if ( code == 15 ) {
			return "Pluie forte verglaçante";
		} else if ( code == 16 ) {
			return "Bruine";
		} else if ( code == 20 ) {
			return "Neige faible";
		} else if ( code == 21 ) {
			return "Neige modérée";
		} else if ( code == 22 ) {
			return "Neige forte";
		} else if ( code == 30 ) {
			return "Pluie et neige mêlées faibles";
		} else if ( code == 31 ) {
			return "Pluie et neige mêlées modérées";
		} else if ( code == 32 ) {
			return "Pluie et neige mêlées fortes";
		} else if ( code == 40 ) {
			return "Averses de pluie locales et faibles";
		} else if ( code == 41 ) {
			return "Averses de pluie locales";
		} else if ( code == 42 ) {
			return "Averses locales et fortes";
		} else if ( code == 43 ) {
			return "Averses de pluie faibles";
		} else if ( code == 44 ) {
			return "Averses de pluie";
		} else if ( code == 45 ) {
			return "Averses de pluie fortes";
		} else if ( code == 46 ) {
			return "Averses de pluie faibles et fréquentes";
		} else if ( code == 47 ) {
			return "Averses de pluie fréquentes";
		} else if ( code == 48 ) {
			return "Averses de pluie fortes et fréquentes";
		} else if ( code == 60 ) {
			return "Averses de neige localisées et faibles";
		} else if ( code == 61 ) {
			return "Averses de neige localisées";
		} else if ( code == 62 ) {
			return "Averses de neige localisées et fortes";
		} else if ( code == 63 ) {
			return "Averses de neige faibles";
		} else if ( code == 64 ) {
			return "Averses de neige";
		} else if ( code == 65 ) {
			return "Averses de neige fortes";
		} else if ( code == 66 ) {
			return "Averses de neige faibles et fréquentes";
		} else if ( code == 67 ) {
			return "Averses de neige fréquentes";
		} else if ( code == 68 ) {
			return "Averses de neige fortes et fréquentes";
		} else if ( code == 70 ) {
			return "Averses de pluie et neige mêlées localisées et faibles";
		} else if ( code == 71 ) {
			return "Averses de pluie et neige mêlées localisées";
		} else if ( code == 72 ) {
			return "Averses de pluie et neige mêlées localisées et fortes";
		} else if ( code == 73 ) {
			return "Averses de pluie et neige mêlées faibles";
		} else if ( code == 74 ) {
			return "Averses de pluie et neige mêlées";
		} else if ( code == 75 ) {
			return "Averses de pluie et neige mêlées fortes";
		} else if ( code == 76 ) {
			return "Averses de pluie et neige mêlées faibles et nombreuses";
		} else if ( code == 77 ) {
			return "Averses de pluie et neige mêlées fréquentes";
		} else if ( code == 78 ) {
			return "Averses de pluie et neige mêlées fortes et fréquentes";
		} else if ( code == 100 ) {
			return "Orages faibles et locaux";
		} else if ( code == 101 ) {
			return "Orages locaux";
		} else if ( code == 102 ) {
			return "Orages fort et locaux";
		} else if ( code == 103 ) {
			return "Orages faibles";
		} else if ( code == 104 ) {
			return "Orages";
		} else if ( code == 105 ) {
			return "Orages forts";
		} else if ( code == 106 ) {
			return "Orages faibles et fréquents";
		} else if ( code == 107 ) {
			return "Orages fréquents";
		} else if ( code == 108 ) {
			return "Orages forts et fréquents";
		} else if ( code == 120 ) {
			return "Orages faibles et locaux de neige ou grésil";
		} else if ( code == 121 ) {
			return "Orages locaux de neige ou grésil";
		} else if ( code == 122 ) {
			return "Orages locaux de neige ou grésil";
		} else if ( code == 123 ) {
			return "Orages faibles de neige ou grésil";
		} else if ( code == 124 ) {
			return "Orages de neige ou grésil";
		} else if ( code == 125 ) {
			return "Orages de neige ou grésil";
		} else if ( code == 126 ) {
			return "Orages faibles et fréquents de neige ou grésil";
		} else if ( code == 127 ) {
			return "Orages fréquents de neige ou grésil";
		} else if ( code == 128 ) {
			return "Orages fréquents de neige ou grésil";
		} else if ( code == 130 ) {
			return "Orages faibles et locaux de pluie et neige mêlées ou grésil";
		} else if ( code == 131 ) {
			return "Orages locaux de pluie et neige mêlées ou grésil";
		} else if ( code == 132 ) {
			return "Orages fort et locaux de pluie et neige mêlées ou grésil";
		} else if ( code == 133 ) {
			return "Orages faibles de pluie et neige mêlées ou grésil";
		} else if ( code == 134 ) {
			return "Orages de pluie et neige mêlées ou grésil";
		} else if ( code == 135 ) {
			return "Orages forts de pluie et neige mêlées ou grésil";
		} else if ( code == 136 ) {
			return "Orages faibles et fréquents de pluie et neige mêlées ou grésil";
		} else if ( code == 137 ) {
			return "Orages fréquents de pluie et neige mêlées ou grésil";
		} else if ( code == 138 ) {
			return "Orages forts et fréquents de pluie et neige mêlées ou grésil";
		} else if ( code == 140 ) {
			return "Pluies orageuses";
		} else if ( code == 141 ) {
			return "Pluie et neige mêlées à caractère orageux";
		} else if ( code == 142 ) {
			return "Neige à caractère orageux";

		} else if ( code == 210 ) {
			return "Pluie faible intermittente";
		} else if ( code == 211 ) {
			return "Pluie modérée intermittente";
		} else if ( code == 212 ) {
			return "Pluie forte intermittente";
		} else if ( code == 220 ) {
			return "Neige faible intermittente";
		} else if ( code == 221 ) {
			return "Neige modérée intermittente";
		} else if ( code == 222 ) {
			return "Neige forte intermittente";
		} else if ( code == 230 ) {
			return "Pluie et neige mêlées";
		} else if ( code == 231 ) {
			return "Pluie et neige mêlées";
		} else if ( code == 232 ) {
			return "Pluie et neige mêlées";
		} else if ( code == 235 ) {
			return "Averses de grêle";
		} else {
			// An unknown code yields an empty string rather than null, so callers can show the
			// result without a null check.
			return "";
		}
	}
}
