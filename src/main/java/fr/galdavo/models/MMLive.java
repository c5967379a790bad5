package fr.galdavo.models;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * A live weather observation. Built from a server observation object, or empty and then filled
 * by the publish form, which may attach a photo.
 */
public class MMLive {

	private int idObservation;
	// Texts start empty, so a field the form could not fill is sent as "" rather than null.
	private String ville = "";
	private String message = "";
	private String pseudo = "";
	/**
	 * As the server sends it, "yyyy-MM-dd HH:mm:ss".
	 */
	private String date = "";
	/**
	 * Weather code: the icon is the drawable "temps" + type.
	 */
	private int type;
	private double latitude;
	private double longitude;
	private Bitmap photo;

	public MMLive() {
	}

	/**
	 * A missing field leaves 0 for numbers and "" for texts.
	 */
	public MMLive(JSONObject object, Context context) {
		idObservation = object.optInt("id_observation");
		ville = object.optString("ville");
		message = object.optString("message");
		pseudo = object.optString("pseudo");
		date = object.optString("date");
		type = object.optInt("type");
		latitude = object.optDouble("latitude", 0);
		longitude = object.optDouble("longitude", 0);
	}

	public int getIdObservation() {
		return idObservation;
	}

	public String getVille() {
		return ville;
	}

	public void setVille(String ville) {
		this.ville = ville;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPseudo() {
		return pseudo;
	}

	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}

	public String getDate() {
		return date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
