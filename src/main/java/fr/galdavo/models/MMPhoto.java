package fr.galdavo.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONObject;

/**
 * A photo of the feed. Built from a server photo object, or empty and then filled by the publish
 * form, which also sets the picked image (Uri and scaled Bitmap; the Bitmap is what is sent).
 */
public class MMPhoto {

	private int idPhoto;
	private String titre;
	private String lieu;
	private String pseudo;
	/**
	 * As the server sends it, "yyyy-MM-dd".
	 */
	private String date;
	private String deviceuid;
	private int nbJaime;
	private Uri photo;
	private Bitmap imageBitmap;

	public MMPhoto() {
	}

	/**
	 * A missing field leaves 0 for numbers and "" for texts.
	 */
	public MMPhoto(JSONObject object, Context context) {
		idPhoto = object.optInt("id_photo");
		titre = object.optString("titre");
		lieu = object.optString("lieu");
		pseudo = object.optString("pseudo");
		date = object.optString("date");
		deviceuid = object.optString("deviceuid");
		nbJaime = object.optInt("nb_jaime");
	}

	public int getIdPhoto() {
		return idPhoto;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getLieu() {
		return lieu;
	}

	public void setLieu(String lieu) {
		this.lieu = lieu;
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

	public String getDeviceuid() {
		return deviceuid;
	}

	public void setDeviceuid(String deviceuid) {
		this.deviceuid = deviceuid;
	}

	public int getNbJaime() {
		return nbJaime;
	}

	public void setNbJaime(int nbJaime) {
		this.nbJaime = nbJaime;
	}

	public void setPhoto(Uri photo) {
		this.photo = photo;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}
}
