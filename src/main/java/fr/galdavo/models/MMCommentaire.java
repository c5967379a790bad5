package fr.galdavo.models;

import android.content.Context;

import org.json.JSONObject;

/**
 * A comment on a photo, as the server sends it.
 */
public class MMCommentaire {

	private int idCommentaire;
	private String pseudo;
	private String texte;
	/**
	 * As the server sends it, "yyyy-MM-dd HH:mm:ss".
	 */
	private String date;
	/**
	 * The device that posted the comment: only that device may delete it.
	 */
	private String deviceuid;

	/**
	 * A missing field leaves 0 for numbers and "" for texts.
	 */
	public MMCommentaire(JSONObject object, Context context) {
		idCommentaire = object.optInt("id_commentaire");
		pseudo = object.optString("pseudo");
		texte = object.optString("texte");
		date = object.optString("date");
		deviceuid = object.optString("deviceuid");
	}

	public int getIdCommentaire() {
		return idCommentaire;
	}

	public String getPseudo() {
		return pseudo;
	}

	public String getTexte() {
		return texte;
	}

	public String getDate() {
		return date;
	}

	public String getDeviceuid() {
		return deviceuid;
	}
}
