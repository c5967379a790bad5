/*
 * Wraps each remote JSON endpoint in a static method that builds a URL, plus a form-encoded body
 * for writes, sends it through one of two private HTTP helpers and parses the reply into an
 * MMResultFlux. Read endpoints go through callHttp as GET and write endpoints go through
 * callHttpWithPostBody as POST. Both helpers install a process-wide default Authenticator built
 * from kLogin and kPassword, and they record the HTTP status on the result object the caller
 * passed in. Each public method except partage sets success true only when a non-null body parses
 * as a JSONObject, which it stores as the result dict. Every call blocks on network I/O on the
 * caller's thread, since nothing here starts a thread.
 */
package fr.galdavo.webservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.models.MMLive;
import fr.galdavo.models.MMPhoto;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAppPreferences;
import fr.galdavo.utils.MMUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MMWebServices {

	public static String kImage = "https://www.meteo-api.example/adminmeteo/photos/";
	/**
	 * Base that each relative kFlux* path below is appended to; it ends with a slash, so the paths
	 * must not start with one. The ephemeris, forecast, vigilance, home, game, share and article
	 * methods build their URLs from their own literals instead.
	 */
	public static String kFluxHost = "https://www.meteo-api.example/adminmeteo/";
	
	/**
	 * Read on each request by the anonymous Authenticator in both helpers; since these are public
	 * static and not final, a new value takes effect on the next request.
	 */
	public static String kLogin = "YOUR_LOGIN";
	public static String kPassword = "YOUR_PASSWORD";
	/**
	 * Relative endpoint paths; query strings or POST bodies are added by the methods that use
	 * them.
	 */
	public static String kFluxGetPhotos = "ws2/getPhotos.php";
	public static String kFluxJaime = "ws2/jaime.php";
	public static String kFluxJaimePas = "ws2/jaimepas.php";
	public static String kFluxGetCommentaires = "ws2/getCommentaires.php";
	public static String kFluxCommenter = "ws2/commenter.php";
	public static String kFluxSupprimerCommentaire = "ws2/deleteCommentaire.php";
	public static String kFluxSignaler = "ws2/signaler.php";
	public static String kFluxPublierPhoto = "ws2/publier.php";
	public static String kFluxGetLive = "ws2/get_observations.php";
	public static String kFluxGetLivePhotos = "ws2/get_observations_photos.php";
	public static String kFluxShowActu = "ws2/show_actu.php";
	public static String kFluxGetVilles = "ws2/get_villes.php";
	public static String kFluxPublierObs = "ws2/publier_obs.php";
	public static String kFluxSupprimerPhoto = "ws2/deletePhoto.php";
	public static String kFluxAddEmail = "ws2/add_email.php";




	/**
	 * Picks the JSON file from the stored "select_ville" preference: 1 gives cg_eph.json, 2
	 * laval_eph.json, 3 mayenne_eph.json. Any other integer leaves fluxUrl as the bare ws/
	 * directory, and that is what gets fetched.
	 */
	public static MMResultFlux getEphemeride(Context context){
		MMResultFlux result = new MMResultFlux();
		
		String fluxUrl = "https://meteo-api.example/adminmeteo/ws/";
	 
		MMAppPreferences appPreferences = new MMAppPreferences(context);
		// If the stored preference is not an integer string, parseInt throws NumberFormatException
		// out of this method before any request is made; the else-if branches parse it again with
		// the same outcome.
		int idVille = Integer.parseInt(appPreferences.getVariable("select_ville"));
		if(idVille==1)
			fluxUrl += "cg_eph.json";
		else if (Integer.parseInt(appPreferences.getVariable("select_ville"))==2)
			fluxUrl += "laval_eph.json";
		else if (Integer.parseInt(appPreferences.getVariable("select_ville"))==3)
			fluxUrl += "mayenne_eph.json";
		
		// Null here means the GET failed, either on I/O or with an error status; in both cases the
		// status, if one was received, is already on result.
		String responseString = callHttp(fluxUrl, result, context);
		// Debug logging of the raw body, gated by the activity's flag.
		if(MMMainActivity.ISDEBUG)
			System.out.println("LOGDEV getEphemeride responseString" + responseString);
		// The try/catch is the single statement of this if, so the else below pairs with the null
		// check.
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				// Success means only that the body was valid JSON; any error flag the server puts
				// inside the JSON is left for the caller to read from the dict.
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	


	/**
	 * Same city selection as getEphemeride, with files named *_prev.json; an unknown city id also
	 * falls back to the bare ws/ URL.
	 */
	public static MMResultFlux getPrevision(Context context){
		MMResultFlux result = new MMResultFlux();
		
		String fluxUrl = "https://meteo-api.example/adminmeteo/ws/";
	 
		MMAppPreferences appPreferences = new MMAppPreferences(context);
		int idVille = Integer.parseInt(appPreferences.getVariable("select_ville"));
		if(idVille==1)
			fluxUrl += "cg_prev.json";
		else if (Integer.parseInt(appPreferences.getVariable("select_ville"))==2)
			fluxUrl += "laval_prev.json";
		else if (Integer.parseInt(appPreferences.getVariable("select_ville"))==3)
			fluxUrl += "mayenne_prev.json";
		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}


	/**
	 * Builds a per-day, per-period file name from the city prefix plus the two ints, then parses
	 * it like the other GET methods.
	 */
	public static MMResultFlux getPrevisionDetailForDay(Context context, int day, int periode){
		MMResultFlux result = new MMResultFlux();
		
		String fluxUrl = "https://meteo-api.example/adminmeteo/ws/";
	 
		MMAppPreferences appPreferences = new MMAppPreferences(context);
		int idVille = Integer.parseInt(appPreferences.getVariable("select_ville"));
		if(idVille==1)
			fluxUrl += "cg_prev_";
		else if (Integer.parseInt(appPreferences.getVariable("select_ville"))==2)
			fluxUrl += "laval_prev_";
		else if (Integer.parseInt(appPreferences.getVariable("select_ville"))==3)
			fluxUrl += "mayenne_prev_";
		
		// For example, city 2 with day 3 and periode 1 gives ws/laval_prev_3_1.json; with an
		// unknown city the prefix is missing and the name is just 3_1.json.
		fluxUrl += day + "_" + periode + ".json";
		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	

	
	/**
	 * Fixed URL with no city or parameters, so every caller gets the same document.
	 */
	public static MMResultFlux getVigilance(Context context){		
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = "https://meteo-api.example/adminmeteo/ws2/get_vigilance.php";		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	

	
	public static MMResultFlux getAccueil(Context context){		
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = "https://meteo-api.example/adminmeteo/ws2/get_accueil.php";		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	
	
	
	public static MMResultFlux getJeu(Context context){		
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = "https://meteo-api.example/adminmeteo/ws2/jeu.php";		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	
	
	
	/**
	 * Fires the request and ignores the body; only the status set by callHttp is written, and
	 * success is never set here, so callers can only check getStatus.
	 */
	public static MMResultFlux partage(Context context){		
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = "https://meteo-api.example/adminmeteo/ws2/partage.php";		
		callHttp(fluxUrl, result, context);
		return result;
	}	
	
	
	public static MMResultFlux getArticles(Context context){		
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = "https://meteo-api.example/adminmeteo/ws2/get_articles.php";		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	
	
	
	/**
	 * The page number is appended as a raw int query parameter with no range check; for example,
	 * page 2 gives ws2/getPhotos.php?page=2.
	 */
	public static MMResultFlux getPhotosForPage(Context context, int page){
		MMResultFlux result = new MMResultFlux();
		String fluxUrl = kFluxHost + kFluxGetPhotos + "?page=" + page;		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	
	
	
	/**
	 * Sends the photo id as a GET query parameter and returns the server's JSON reply.
	 */
	public static MMResultFlux jaime(Context context, int photoId){
		MMResultFlux result = new MMResultFlux();
		String fluxUrl = kFluxHost + kFluxJaime + "?id_photo=" + photoId;		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	
	
	
	/**
	 * Same request shape as jaime, aimed at the jaimepas endpoint.
	 */
	public static MMResultFlux jaimePas(Context context, int photoId){
		MMResultFlux result = new MMResultFlux();
		String fluxUrl = kFluxHost + kFluxJaimePas + "?id_photo=" + photoId;		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * GET with the photo id in the query; the comment list comes back inside the result dict.
	 */
	public static MMResultFlux getCommentairesForIdPhoto(Context context, int photoId){
		MMResultFlux result = new MMResultFlux();
		String fluxUrl = kFluxHost + kFluxGetCommentaires + "?id_photo=" + photoId;		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}	
	
	/**
	 * Sends a form body in the order photo_id, pseudo, texte, deviceuid. The two user strings go
	 * through encodePostData, while the int id and the device uid are appended as they are.
	 */
	public static MMResultFlux commenter(Context context, int idPhoto, String commentaire, String nom){
		MMResultFlux result = new MMResultFlux();		
		String fluxUrl = kFluxHost + kFluxCommenter;		
		String postBody = "photo_id=" + idPhoto;
		postBody += "&pseudo=" + MMUtils.encodePostData(nom);
		postBody += "&texte=" + MMUtils.encodePostData(commentaire);
		postBody += "&deviceuid=" + MMUtils.deviceuid(context);
		String responseString = callHttpWithPostBody(fluxUrl, postBody, result, context);
		
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * Posts a single encoded email field; the reply is parsed like the others.
	 */
	public static MMResultFlux addEmailJeu(Context context, String email){
		MMResultFlux result = new MMResultFlux();		
		String fluxUrl = kFluxHost + kFluxAddEmail;		
		String postBody = "email=" + MMUtils.encodePostData(email);
		String responseString = callHttpWithPostBody(fluxUrl, postBody, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * The comment id is the only field in the POST body.
	 */
	public static MMResultFlux supprimerCommentaire(Context context, int idCommentaire){
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = kFluxHost + kFluxSupprimerCommentaire;		
		String postBody = "id_commentaire=" + idCommentaire;
		String responseString = callHttpWithPostBody(fluxUrl, postBody, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * Posts the photo id alone to the delete-photo endpoint.
	 */
	public static MMResultFlux supprimerPhoto(Context context, int idPhoto){
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = kFluxHost + kFluxSupprimerPhoto;		
		String postBody = "id_photo=" + idPhoto;
		String responseString = callHttpWithPostBody(fluxUrl, postBody, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * Same body shape as supprimerCommentaire, but aimed at the report endpoint.
	 */
	public static MMResultFlux signalerCommentaire(Context context, int idCommentaire){
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = kFluxHost + kFluxSignaler;		
		String postBody = "id_commentaire=" + idCommentaire;
		String responseString = callHttpWithPostBody(fluxUrl, postBody, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * Publishes a photo as one form body with the Base64 JPEG last; getImageBitmap must be
	 * non-null, since encodeImage calls compress on it.
	 */
	public static MMResultFlux publierPhoto(Context context, MMPhoto photo){
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = kFluxHost + kFluxPublierPhoto;		
		String postBody = "titre=" + MMUtils.encodePostData(photo.getTitre());
		postBody += "&lieu=" + MMUtils.encodePostData(photo.getLieu());
		postBody += "&pseudo=" + MMUtils.encodePostData(photo.getPseudo());
		postBody += "&deviceuid=" + MMUtils.deviceuid(context);
		// The whole image is built into this string in memory before the connection is opened.
		postBody += "&image=" + encodeImage(photo.getImageBitmap());
		String responseString = callHttpWithPostBody(fluxUrl, postBody, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * GET of the live observation feed with no parameters.
	 */
	public static MMResultFlux getLive(Context context){
		MMResultFlux result = new MMResultFlux();		
		String fluxUrl = kFluxHost + kFluxGetLive;		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * GET of the photo variant of the live observation feed.
	 */
	public static MMResultFlux getLivePhotos(Context context){
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = kFluxHost + kFluxGetLivePhotos;		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * Fetches the city list; nothing here stores or compares it with the select_ville preference.
	 */
	public static MMResultFlux getVilles(Context context){
		MMResultFlux result = new MMResultFlux();			
		String fluxUrl = kFluxHost + kFluxGetVilles;		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * GET of the news display endpoint with no parameters.
	 */
	public static MMResultFlux showActu(Context context){
		MMResultFlux result = new MMResultFlux();	
		String fluxUrl = kFluxHost + kFluxShowActu;		
		String responseString = callHttp(fluxUrl, result, context);
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	
	
	/**
	 * Posts a live observation; the image field is optional and is only present when the
	 * observation carries a bitmap.
	 */
	public static MMResultFlux publierLive(Context context, MMLive live){
		MMResultFlux result = new MMResultFlux();	
		
		String fluxUrl = kFluxHost + kFluxPublierObs;		
		String postBody = "message=" + MMUtils.encodePostData(live.getMessage()); 
		postBody += "&pseudo=" + MMUtils.encodePostData(live.getPseudo()); 
		postBody += "&ville=" + MMUtils.encodePostData(live.getVille()); 
		// Latitude, longitude and type go in through string concatenation without encodePostData,
		// so their toString form is what the server receives.
		postBody += "&latitude=" + live.getLatitude(); 
		postBody += "&longitude=" + live.getLongitude(); 
		postBody += "&type=" + live.getType(); 
		
		// With no photo, the body ends at the type field and the server gets no image key at all.
		if(live.getPhoto()!=null)
			postBody += "&image=" + encodeImage(live.getPhoto());
		
		String responseString = callHttpWithPostBody(fluxUrl, postBody, result, context);
		
		if(responseString!=null)
			try {
				JSONObject resultDict = new JSONObject(responseString);
				result.setResultDict(resultDict);
				result.setSuccess(true);
			} catch (JSONException e) {
				result.setSuccess(false);
				e.printStackTrace();
			}
		else
			result.setSuccess(false);
		return result;
	}
	 
	
	/**
	 * Compresses at JPEG quality 100 and Base64-encodes with DEFAULT flags, which wrap the output
	 * with line breaks. encodePostData keeps the Base64 '+' from being read as a space.
	 */
	private static String encodeImage(Bitmap bm)
	{
	    // The stream grows in memory; the JPEG bytes and the Base64 text both stay live until the
	    // method returns.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    bm.compress(Bitmap.CompressFormat.JPEG,100,baos);
	    byte[] b = baos.toByteArray();
	    return MMUtils.encodePostData(Base64.encodeToString(b, Base64.DEFAULT));
	}
	
	/**
	 * Sends a form-encoded POST with 15-second timeouts and returns the body read line by line. It
	 * starts from the empty string, so it never returns null: on any caught exception it returns
	 * what it had read, which is usually "". Callers then fail in new JSONObject(""), which throws
	 * JSONException, so success ends up false.
	 */
	private static String callHttpWithPostBody(String urlStr, String postBody, MMResultFlux result, Context context){
		
		String responseString = "";
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlStr);

			urlConnection = (HttpURLConnection)url.openConnection();
			
			// The Authenticator is global to the process and replaced on every call; it is
			// consulted only when the server answers with an authentication challenge, after the
			// request is sent.
			Authenticator.setDefault(new Authenticator() {
			    protected PasswordAuthentication getPasswordAuthentication() {
			        return new PasswordAuthentication(kLogin, kPassword.toCharArray());
			    }
			});

			// Both limits are in milliseconds, so 15 seconds each for connecting and for each
			// read; callHttp sets none and keeps the connection's defaults.
			urlConnection.setReadTimeout(15*1000);
			urlConnection.setConnectTimeout(15*1000);			
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Accept", "application/json");

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			// A null or empty body skips writing, but doOutput is still true and the method is
			// still POST.
			if(postBody!=null  && postBody.length()>0){
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(  new OutputStreamWriter(os, "UTF-8"));
				writer.write(postBody);

				writer.flush();
				// Closing the writer also closes os; the second close on the same stream is
				// harmless.
				writer.close();
				os.close();				
			}

			// getResponseCode sends the request if it has not gone yet and waits for the status
			// line.
			int statusCode = urlConnection.getResponseCode();
			result.setStatus(statusCode);
			// Only exactly 200 takes this branch; 201 or 204, for example, fall to the else
			// branch, where getInputStream still works.
			if (statusCode == 200) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					// readLine strips line terminators, so a multi-line JSON reply is joined into
					// one line before parsing.
					responseString += line;
				}
				return responseString;
			} else {
				// A non-200 body is still returned, and callers mark success true if it parses as
				// JSON. The status stored on result is the only sign the server refused.
				try{
					// For statuses of 400 or more, getInputStream throws FileNotFoundException on
					// Android, which routes the read to the catch below.
					BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String line;
					while ((line = rd.readLine()) != null) {
						responseString += line;
					}
					return responseString;
				}catch(FileNotFoundException e){	
					// error statuses expose their body only through the error stream
					BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
					String line;
					while ((line = rd.readLine()) != null) {
						responseString += line;
					}				
					return responseString;
				}
			}
		} catch (Exception e) {
			// Any failure, including bad URLs, timeouts and write errors, is only printed, so the
			// result keeps whatever status was set before the failure.
			e.printStackTrace();
		} finally {
			// Releases the connection and its streams on every path.
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		
		
		// Reached only after a caught exception, since every successful read returns inside the
		// try.
		return responseString;
	}
	
	/**
	 * Returns null on any IOException, including the one getInputStream throws for error statuses.
	 * So a 4xx/5xx GET yields null, with the status already recorded on result.
	 */
	private static String callHttp(String urlStr, MMResultFlux result, Context context){
		
		// Stays null unless the body is fully read, which is what makes the method return null on
		// failure.
		StringBuilder response = null;
		HttpURLConnection urlConnection = null;
		// MalformedURLException is an IOException, so a bad URL also yields null; unchecked
		// exceptions are not caught and propagate to the caller.
		try { 
			URL url = new URL(urlStr);

			// Set before opening the connection here and after it in the POST helper; either order
			// works, because it is only read when a challenge arrives.
			Authenticator.setDefault(new Authenticator() {
			    protected PasswordAuthentication getPasswordAuthentication() {
			        return new PasswordAuthentication(kLogin, kPassword.toCharArray());
			    }
			});

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Accept", "application/json");

			urlConnection.setDoInput(true);
			// Explicit connect before reading the status; getResponseCode would connect on its own
			// anyway.
			urlConnection.connect();

			// The status is stored before getInputStream, so it is recorded even when
			// getInputStream throws for an error status and the method returns null.
			result.setStatus(urlConnection.getResponseCode());
			InputStream in = urlConnection.getInputStream();

			// No charset is given, so the platform default is used, which is UTF-8 on Android.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			response = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			// The reader is closed only on the success path; on failure the finally block's
			// disconnect releases the connection.
			reader.close();
			
		}catch(IOException e){
		}finally{
			// Releases the connection on every path, the error statuses' too.
			if(urlConnection != null)
				urlConnection.disconnect();
		}

		// Null here is how every GET caller tells failure from an empty but readable body, which
		// would be returned as "".
		return  response==null ? null : response.toString();
	}
}
