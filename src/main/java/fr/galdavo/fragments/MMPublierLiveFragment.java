/*
 * Runs the screen for publishing an observation: the user picks a town from a list filtered on the
 * device, taps one of eleven icons to set a numeric type, may attach a photo from the camera or
 * the gallery, and submits. The town list is loaded once by GetVilles into arrayOfVilles, and each
 * keystroke in the town field starts a GetData search over it whose matches fill searchListView. A
 * chosen photo is decoded, rotated, scaled and stored in imageBitmap by GetImage in the
 * background. Submitting needs a picked town (currentVille) and a nonzero type, asks once for a
 * pseudonym if none is stored, and sends an MMLive through Publier. The fields editing,
 * currentVille, type and imageBitmap are shared between the listeners and the tasks.
 */
package fr.galdavo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.adapters.MMVillesAdapter;
import fr.galdavo.models.MMLive;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAppPreferences;
import fr.galdavo.utils.MMAsyncTask;
import fr.galdavo.utils.MMUtils;
import fr.galdavo.webservices.MMWebServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the form state; the background tasks below are inner classes so they read and
 * write its fields directly.
 */
public class MMPublierLiveFragment extends Fragment {
	/**
	 * Set in onAttach by casting the context, so the host must be an MMMainActivity or attaching
	 * fails with ClassCastException.
	 */
	private MMMainActivity activity;
	
	/**
	 * Internal step codes given to GetImage to tell a camera capture from a gallery pick; they are
	 * separate from the request codes REQUEST_CAMERA and SELECT_FILE.
	 */
	public static final int PICK_FROM_CAMERA_ETAPE = 1;
	public static final int PICK_FROM_FILE_ETAPE = 2;
	
	private EditText descriptionPhotoEditText, villeEditText;
	
	private TextView ajoutImageTextView;
	
	/**
	 * Holds the localized label of the action chosen in the photo dialog, so
	 * onRequestPermissionsResult can compare it with the same strings and resume that action.
	 */
	private String userChoosenTask;
	
	public JSONObject actu;
	
	/**
	 * Request codes for the camera and gallery results. The camera is started from the fragment,
	 * the gallery chooser through the activity.
	 */
	public static final int REQUEST_CAMERA = 13;
	public static final int SELECT_FILE = 12;
	/**
	 * For the camera, a file Uri created before capture where the camera writes the image; for a
	 * gallery pick, replaced by the Uri returned in the result.
	 */
	public Uri mImageUri;
	
	private ImageView photoImageView, closeSearchImageView;
	
	/**
	 * The decoded, rotated and scaled photo; null while no photo was chosen or after one fails to
	 * load, in which case the MMLive is sent with a null photo.
	 */
	private Bitmap imageBitmap;

	/**
	 * Number stored by the icon last tapped; 0 means no icon was chosen, and submission is refused
	 * in that case.
	 */
	private int type;
	
    private String pseudo;
    
    /**
     * Guard for the TextWatcher: set true around text set by code so that no search starts and
     * currentVille is not cleared.
     */
    private boolean editing;
    
    private ListView searchListView;
    
    /**
     * The search currently running; each new keystroke cancels it and replaces it, so only the
     * latest text produces results.
     */
    private GetData searchThread;
    
    /**
     * arrayOfVilles is the full list appended by GetVilles; arrayOfResults is replaced by each
     * search and backs the list adapter, so a list click index refers to it.
     */
    private ArrayList<JSONObject> arrayOfVilles = new ArrayList<JSONObject>(), arrayOfResults = new ArrayList<JSONObject>();
    
    /**
     * Set only by picking a row in searchListView and cleared when the field text no longer equals
     * its "nom"; submission requires it.
     */
    private JSONObject currentVille;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for the whole fragment life; every listener and task reaches the loading layout,
		// analytics and navigation through it.
		activity = (MMMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_publier_live, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initView calls getView, so it relies on onCreateView having inflated the layout first.
		initView();

		// Logs a select_content analytics event with item id and name "Publier" each time the view
		// is set up.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Publier");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Publier");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public void initView() {
		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.back(true);
			}
		});
		descriptionPhotoEditText = (EditText) getView().findViewById(R.id.descriptionPhotoEditText);
		villeEditText = (EditText) getView().findViewById(R.id.villeEditText);
		ajoutImageTextView = (TextView) getView().findViewById(R.id.ajoutImageTextView);
		photoImageView = (ImageView) getView().findViewById(R.id.photoImageView);
		final TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
		searchListView = (ListView) getView().findViewById(R.id.searchListView);
		closeSearchImageView = (ImageView) getView().findViewById(R.id.closeSearchImageView);
		
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a result hides the list and the close icon and closes the keyboard
				// before filling the field.
				searchListView.setVisibility(View.GONE);
				closeSearchImageView.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
				
				// The text is set under the guard so the watcher starts no new search;
				// currentVille is assigned after setText so nothing in the watcher can clear the
				// choice afterwards.
				editing = true;
				try {
					// If the row has no "nom", the field keeps its text but the row is still taken
					// as currentVille.
					villeEditText.setText(arrayOfResults.get(position).getString("nom"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				currentVille = arrayOfResults.get(position);
				editing = false;
			}	
		});
		
		// Each user edit clears a stale town, cancels the previous search, hides the close icon
		// and starts a new GetData on the current text. Typing "Par" then "Pari" cancels the "Par"
		// search and only "Pari" fills the list.
		villeEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!editing) {
					editing = true;
					String value = villeEditText.getText().toString();
					// A town chosen earlier no longer holds once the field says something else.
					if(currentVille != null && !value.equals(currentVille.optString("nom")))
						currentVille = null;
					if(searchThread != null) {
						searchThread.cancel(true);
						searchThread = null;
					}
					
					closeSearchImageView.setVisibility(View.GONE);
					
					searchThread = new GetData();
					searchThread.stringData = value;
					searchThread.startTask();
				}
				// Reset on every call, including the calls made while text set by code had the
				// guard raised.
				editing = false;
        	}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });
		
		// Eleven selectable icons; each listener below clears all eleven backgrounds, borders only
		// the tapped icon with border_actu, and stores that icon's number in type.
		final ImageView temps4ImageView = (ImageView) getView().findViewById(R.id.temps4ImageView);
		final ImageView temps6ImageView = (ImageView) getView().findViewById(R.id.temps6ImageView);
		final ImageView temps23ImageView = (ImageView) getView().findViewById(R.id.temps23ImageView);
		final ImageView temps18ImageView = (ImageView) getView().findViewById(R.id.temps18ImageView);
		final ImageView temps11ImageView = (ImageView) getView().findViewById(R.id.temps11ImageView);
		final ImageView temps2ImageView = (ImageView) getView().findViewById(R.id.temps2ImageView);
		final ImageView temps17ImageView = (ImageView) getView().findViewById(R.id.temps17ImageView);
		final ImageView temps9ImageView = (ImageView) getView().findViewById(R.id.temps9ImageView);
		final ImageView temps24ImageView = (ImageView) getView().findViewById(R.id.temps24ImageView);
		final ImageView temps28ImageView = (ImageView) getView().findViewById(R.id.temps28ImageView);
		final ImageView temps29ImageView = (ImageView) getView().findViewById(R.id.temps29ImageView);
		
		// Tapping this icon leaves it as the only bordered one and sets type to 4, replacing any
		// earlier choice.
		View.OnClickListener temps4Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps4ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 4;
			}
		};
		temps4ImageView.setOnClickListener(temps4Listener);
		
		View.OnClickListener temps6Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps6ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 6;
			}
		};
		temps6ImageView.setOnClickListener(temps6Listener);
		
		View.OnClickListener temps23Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps23ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 23;
			}
		};
		temps23ImageView.setOnClickListener(temps23Listener);
		
		View.OnClickListener temps18Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps18ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 18;
			}
		};
		temps18ImageView.setOnClickListener(temps18Listener);
		
		View.OnClickListener temps11Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps11ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 11;
			}
		};
		temps11ImageView.setOnClickListener(temps11Listener);
		
		View.OnClickListener temps2Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps2ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 2;
			}
		};
		temps2ImageView.setOnClickListener(temps2Listener);
		
		View.OnClickListener temps17Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps17ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 17;
			}
		};
		temps17ImageView.setOnClickListener(temps17Listener);
		
		View.OnClickListener temps9Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps9ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 9;
			}
		};
		temps9ImageView.setOnClickListener(temps9Listener);
		
		View.OnClickListener temps24Listener = new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps24ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 24;
			}
		};
		temps24ImageView.setOnClickListener(temps24Listener);
		
		// Same pattern as the listeners above, registered inline; sets type to 28.
		temps28ImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps28ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 28;
			}
		});
		
		// Same pattern; sets type to 29.
		temps29ImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				temps4ImageView.setBackground(null);
				temps6ImageView.setBackground(null);
				temps23ImageView.setBackground(null);
				temps18ImageView.setBackground(null);
				temps11ImageView.setBackground(null);
				temps2ImageView.setBackground(null);
				temps17ImageView.setBackground(null);
				temps9ImageView.setBackground(null);
				temps24ImageView.setBackground(null);
				temps28ImageView.setBackground(null);
				temps29ImageView.setBackground(null);
				
				temps29ImageView.setBackground(getResources().getDrawable(R.drawable.border_actu));
				type = 29;
			}
		});
		
		// Offers camera, gallery or cancel. The fragment is registered on the activity and the
		// permission is checked before the action is recorded in userChoosenTask.
		ajoutImageTextView.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	final CharSequence[] items = { getString(R.string.Prendre_une_photo), getString(R.string.Choisir_une_photo_existante), getString(R.string.Annuler) };

		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        builder.setTitle("");
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	activity.publierLiveFragment = MMPublierLiveFragment.this;
		            	// When this returns false nothing opens here; the recorded action is
		            	// resumed by onRequestPermissionsResult once a grant arrives.
		            	boolean result= MMUtils.checkPermission(activity);
		                if (items[item].equals(getString(R.string.Prendre_une_photo))) {
		                    userChoosenTask = getString(R.string.Prendre_une_photo);
		                	if(result)
		                		cameraIntent();
		                } else if (items[item].equals(getString(R.string.Choisir_une_photo_existante))) {
		                    userChoosenTask = getString(R.string.Choisir_une_photo_existante);
		                	if(result)
		                		galleryIntent();
		                } else if (items[item].equals(getString(R.string.Annuler))) {
		                    dialog.dismiss();
		                }
		            }
		        });
		        builder.show();
	        }
		});
		
		// Same dialog as the add-photo text, so tapping a photo already shown lets the user
		// replace it.
		photoImageView.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	final CharSequence[] items = { getString(R.string.Prendre_une_photo), getString(R.string.Choisir_une_photo_existante), getString(R.string.Annuler) };

		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        builder.setTitle("");
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	activity.publierLiveFragment = MMPublierLiveFragment.this;
		            	boolean result= MMUtils.checkPermission(activity);
		                if (items[item].equals(getString(R.string.Prendre_une_photo))) {
		                    userChoosenTask = getString(R.string.Prendre_une_photo);
		                	if(result)
		                		cameraIntent();
		                } else if (items[item].equals(getString(R.string.Choisir_une_photo_existante))) {
		                    userChoosenTask = getString(R.string.Choisir_une_photo_existante);
		                	if(result)
		                		galleryIntent();
		                } else if (items[item].equals(getString(R.string.Annuler))) {
		                    dialog.dismiss();
		                }
		            }
		        });
		        builder.show();
	        }
		});
		
		// Submission: hides the keyboard for both fields, then checks the town before the type; a
		// photo and a description are optional.
		validerTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(descriptionPhotoEditText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
				
				// Null means the field text was typed but never picked from the search results, or
				// was edited after picking.
				if(currentVille == null) {
					new AlertDialog.Builder(activity)
				    .setMessage(getString(R.string.Merci_de_saisir_la_ville))
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }
				     })
				     .show();
					return ;
				}
				
				if(type == 0) {
					new AlertDialog.Builder(activity)
				    .setMessage(getString(R.string.Merci_de_selectionner_l_image_correspondant_a_votre_observation))
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }
				     })
				     .show();
					return ;
				}
				
				final MMAppPreferences appPreferences = new MMAppPreferences(activity);
				
				// With a stored pseudonym the observation is sent at once; otherwise the pseudonym
				// dialog below decides how it is sent.
				if(appPreferences.getVariable("pseudo_param") != null) {
					activity.mainLoadingLayout.setVisibility(View.VISIBLE);
					pseudo = appPreferences.getVariable("pseudo_param");
					MMLive live = new MMLive();
					// An empty description is replaced by a fixed default message.
					if(descriptionPhotoEditText.getText().toString().length() > 0)
						live.setMessage(descriptionPhotoEditText.getText().toString());
					else
						live.setMessage("Observation non détaillée");
					if(pseudo != null && pseudo.length() > 0)
						live.setPseudo(pseudo);
					else
						live.setPseudo("");
					// Each town field is read separately; a missing key is skipped and leaves that
					// MMLive field as it was.
					try {
						live.setVille(currentVille.getString("nom"));
					} catch (JSONException e) {}
					
					try {
						live.setLatitude(currentVille.getDouble("latitude"));
					} catch (JSONException e) {}
					try {
						live.setLongitude(currentVille.getDouble("longitude"));
					} catch (JSONException e) {}

					// May be null when no photo was chosen or loading failed; the observation is
					// still sent.
					live.setPhoto(imageBitmap);
					live.setType(type);
					
					activity.mainLoadingLayout.setVisibility(View.VISIBLE);
					// The task is given the built MMLive and hides the loading layout when the
					// upload returns.
					Publier task = new Publier();
					task.live = live;
					task.startTask();
				}
				else {
					 // No stored pseudonym: a dialog with an input inflated from view_mail offers
					 // to enter one or to publish without one.
					 final EditText taskEditText = (EditText) activity.getLayoutInflater().inflate(R.layout.view_mail, null);
					 
					 android.view.ContextThemeWrapper ctw = null;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						ctw = new android.view.ContextThemeWrapper( activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar );
					else
						ctw = new android.view.ContextThemeWrapper( activity, android.R.style.Theme_Light_NoTitleBar );
					taskEditText.setHint(getString(R.string.Pseudo));
					 new AlertDialog.Builder(activity)
					    .setTitle("")
					    .setMessage(getString(R.string.Vous_pouvez_saisir_un_pseudo_pour_votre_observation))
					    .setView(taskEditText)
					    .setPositiveButton(getString(R.string.Valider), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	// An empty entry returns without sending; the dialog still closes
					        	// on the button press, so the user must tap submit again.
					        	if (taskEditText.getText().toString().length() == 0)
									return;
								
								InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);
								
								activity.mainLoadingLayout.setVisibility(View.VISIBLE);
								MMAppPreferences appPreferences = new MMAppPreferences(activity);
								// Saved so the next submission takes the branch that sends at once
								// without prompting.
								appPreferences.saveVariable("pseudo_param", taskEditText.getText().toString());
								pseudo = taskEditText.getText().toString();
																
								MMLive live = new MMLive();
								if(descriptionPhotoEditText.getText().toString().length() > 0)
									live.setMessage(descriptionPhotoEditText.getText().toString());
								else
									live.setMessage("Observation non détaillée");
								if(pseudo != null && pseudo.length() > 0)
									live.setPseudo(pseudo);
								else
									live.setPseudo("");
								try {
									live.setVille(currentVille.getString("nom"));
								} catch (JSONException e) {}
								try {
									live.setLatitude(currentVille.getDouble("latitude"));
								} catch (JSONException e) {}
								
								try {
									live.setLongitude(currentVille.getDouble("longitude"));
								} catch (JSONException e) {}
								
								live.setPhoto(imageBitmap);
								live.setType(type);
								
								activity.mainLoadingLayout.setVisibility(View.VISIBLE);
								Publier task = new Publier();
								task.live = live;
								task.startTask();
					        }
					    }).setNegativeButton(getString(R.string.Publier_sans_pseudo), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);

								activity.mainLoadingLayout.setVisibility(View.VISIBLE);
								pseudo = "";
								
								MMLive live = new MMLive();
								if(descriptionPhotoEditText.getText().toString().length() > 0)
									live.setMessage(descriptionPhotoEditText.getText().toString());
								else
									live.setMessage("Observation non détaillée");
								if(pseudo != null && pseudo.length() > 0)
									live.setPseudo(pseudo);
								else
									live.setPseudo("");
								try {
									live.setVille(currentVille.getString("nom"));
								} catch (JSONException e) {}
								try {
									live.setLatitude(currentVille.getDouble("latitude"));
								} catch (JSONException e) {}
								
								try {
									live.setLongitude(currentVille.getDouble("longitude"));
								} catch (JSONException e) {}
								
								live.setPhoto(imageBitmap);
								live.setType(type);
								
								activity.mainLoadingLayout.setVisibility(View.VISIBLE);
								Publier task = new Publier();
								task.live = live;
								task.startTask();
					        }
					    }).create().show();
				}
			}
		});

		// Loads the town list once per initView; until it completes, searches find no matches.
		GetVilles getVilles = new GetVilles();
		getVilles.startTask();
	}

	// Open Camera
	private void cameraIntent() {
		// The camera writes the full image to a timestamped file in the external storage root, for
		// example tmp_principale_vg followed by the current milliseconds and .jpg; GetImage later
		// reads it from mImageUri.
		activity.publierLiveFragment = this;
		mImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_principale_vg" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
	// Open Galery
	private void galleryIntent()
	{
		activity.publierLiveFragment = this;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Started through the activity with an empty chooser title; the result is handled by
        // onActivityResult under SELECT_FILE.
        activity.startActivityForResult(Intent.createChooser(intent, ""), SELECT_FILE);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        // Only the external storage read request is handled; other codes fall through with no
        // action.
        switch (requestCode) {
        case MMUtils.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// userChoosenTask is set before the permission check in the photo dialog, so the
            	// chosen action can be resumed once permission is granted. Annuler sets none, so it
            	// may still be null. Only the first grant result is checked.
            	if(getString(R.string.Prendre_une_photo).equals(userChoosenTask)) {
	            	cameraIntent();
	            } else if(getString(R.string.Choisir_une_photo_existante).equals(userChoosenTask)) {
	            	galleryIntent();
	            }
            }
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so a photo already shown stays in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
            	onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    // Result Get Galery
	private void onSelectFromGalleryResult(Intent data) 
	{
		// The loading layout stays visible until GetImage finishes and hides it.
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		GetImage task = new GetImage();
		task.requestCode = PICK_FROM_FILE_ETAPE;
		task.data = data;
		task.startTask();
		
	}
	
	// Get Camera
	private void onCaptureImageResult(Intent data) 
	{
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		GetImage task = new GetImage();
		task.requestCode = PICK_FROM_CAMERA_ETAPE;
		task.data = data;
		task.startTask();
	}
	
	/**
	 * Resolves a gallery Uri to a file path by querying its DATA column and reading the first row;
	 * returns null when the query gives no cursor. Called from GetImage in the background.
	 */
	public String getPath(Uri uri) 
	{
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return null;
    }
	
	/**
	 * Filters the loaded towns against the text in stringData in the background, then shows the
	 * matches.
	 */
	public class GetData extends MMAsyncTask {
		public String stringData;
		public boolean resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			
			// Reads the field searchThread rather than this task; empty text returns before
			// replacing arrayOfResults, so the previous matches stay.
			if(searchThread.isCancelled() || (stringData.length() <= 0)) {
				return null;
			}
			// A new list is assigned rather than cleared in place, so the adapter already shown
			// keeps its old list until onPostExecute sets a new one.
			arrayOfResults = new ArrayList<JSONObject>();

			if(!searchThread.isCancelled()) {
				for(JSONObject objectTmp : arrayOfVilles) {
					String nomSearch = null, nom = null;
					try {
						nomSearch = objectTmp.getString("nom_search");
						nom = objectTmp.getString("nom");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Case and accent insensitive substring match, first on "nom_search" then on
					// "nom"; a town is added once even if both match. Typing "par" matches a town
					// whose "nom" is "Paris".
					if(MMUtils.removeAccents(nomSearch).toLowerCase().contains(MMUtils.removeAccents(stringData.toLowerCase()))) {
						arrayOfResults.add(objectTmp);
					} else if(MMUtils.removeAccents(nom).toLowerCase().contains(MMUtils.removeAccents(stringData.toLowerCase()))) {
						arrayOfResults.add(objectTmp);
					}
				}
			}
			

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The close icon clears the field under the guard, so clearing starts no search, then
			// hides the list and the keyboard.
			closeSearchImageView.setVisibility(View.VISIBLE);
			closeSearchImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editing = true;
					villeEditText.setText("");
					editing = false;
					searchListView.setVisibility(View.GONE);
					closeSearchImageView.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
				}
			});

			// A new adapter is built over the fresh results on every search.
			MMVillesAdapter adapter = new MMVillesAdapter(getActivity(), R.layout.row_ville, arrayOfResults);
			searchListView.setAdapter(adapter);
			
			searchListView.setVisibility(View.VISIBLE);
		}
	}
	
	public class GetVilles extends MMAsyncTask {
		public MMResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs the request on the background thread; towns are kept only when the result is a
			// success with a non-null dictionary holding a "villes" array.
			resultFlux = MMWebServices.getVilles(activity);
			if(resultFlux.isSuccess()) {
				if(resultFlux.getResultDict() == null)
					return null;

				JSONArray array = null;
				try {
					array = resultFlux.getResultDict().getJSONArray("villes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Array entries that cannot be read are skipped; the rest are appended, so the
				// list grows if this task runs again.
				for(int i = 0; array != null && i < array.length(); i ++) {
					JSONObject dict = null;
					try {
						dict = (JSONObject) array.get(i);
					} catch (JSONException e) {}
					
					if(dict != null)
						arrayOfVilles.add(dict);
				}

			}

			return null;
		}

		/**
		 * Nothing to refresh; the towns are only used by later searches.
		 */
		@Override
		protected void onPostExecute(Void result) {

		}
	}
	
	/**
	 * Loads the chosen photo in the background: finds its path, decodes it at reduced size,
	 * applies the EXIF orientation, limits its width and saves a copy.
	 */
	public class GetImage extends MMAsyncTask 
	{
		public int requestCode;
		public Intent data;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Cleared first, so a photo that cannot be read leaves no bitmap to publish.
			imageBitmap = null;
			try {
				// For the camera the path comes from the file Uri made before capture; for a
				// gallery pick the returned Uri is resolved through getPath.
				String path = "";
				
				switch (requestCode) {
				case PICK_FROM_CAMERA_ETAPE:
					path = mImageUri.getPath();
					break;
				case PICK_FROM_FILE_ETAPE:
					mImageUri = data.getData();
					path = getPath(mImageUri);
					break;
				default:
					break;
				}
				// A provider row without a file path gives nothing to read.
				if(path == null)
					return null;
				
				// Throws IOException when the file cannot be read; the catch below then leaves
				// imageBitmap null.
				ExifInterface exif = new ExifInterface(path);
				// Orientation is read before decoding, from the untouched file, because a camera
				// file at path is rewritten further down.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            Bitmap bm = null;

	            // Manage small devices
	            try
	            {
	            	// Decodes at a reduced size and, on each OutOfMemoryError, retries with the
	            	// next larger sample size up to 10. A 4000 by 3000 photo at sample size 2
	            	// decodes to 2000 by 1500; the decoder rounds sample sizes down to a power of
	            	// two, so 3 behaves like 2.
	            	int SampleSize = 2;
		            options.inSampleSize = SampleSize;
		            bm = BitmapFactory.decodeFile(path, options);
	            } catch (OutOfMemoryError e) {
	            	try
		            {
	            		int SampleSize = 3;
			            options.inSampleSize = SampleSize;
			            bm = BitmapFactory.decodeFile(path, options);
		            } catch (OutOfMemoryError e2) {
		            	try
			            {
		            		int SampleSize = 4;
				            options.inSampleSize = SampleSize;
				            bm = BitmapFactory.decodeFile(path, options);
			            } catch (OutOfMemoryError e3) {
			            	try
				            {
			            		int SampleSize = 5;
					            options.inSampleSize = SampleSize;
					            bm = BitmapFactory.decodeFile(path, options);
				            } catch (OutOfMemoryError e4) {
				            	try
					            {
				            		int SampleSize = 6;
						            options.inSampleSize = SampleSize;
						            bm = BitmapFactory.decodeFile(path, options);
					            } catch (OutOfMemoryError e5) {
					            	try
						            {
					            		int SampleSize = 7;
							            options.inSampleSize = SampleSize;
							            bm = BitmapFactory.decodeFile(path, options);
						            } catch (OutOfMemoryError e6) {
						            	try
							            {
						            		int SampleSize = 8;
								            options.inSampleSize = SampleSize;
								            bm = BitmapFactory.decodeFile(path, options);
							            } catch (OutOfMemoryError e7) {
							            	try
								            {
								            	int SampleSize = 9;
									            options.inSampleSize = SampleSize;
									            bm = BitmapFactory.decodeFile(path, options);
								            } catch (OutOfMemoryError e8) {
								            	int SampleSize = 10;
									            options.inSampleSize = SampleSize;
									            bm = BitmapFactory.decodeFile(path, options);
								            }
							            }
						            }
					            }
				            }
			            }
		            }
	            }
	            // A file that does not decode as an image gives no photo.
	            if(bm == null)
	            	return null;
	            
	            // Width is capped at 1200 with the height keeping the aspect ratio. A 2000 by 1500
	            // image gives 1500 * 1200 / 2000 = 900, so it becomes 1200 by 900; an image
	            // already 1200 wide or narrower is kept as it is.
	            bm = MMUtils.rotateBitmap(bm, orientation);
	            int width = 1200, height = bm.getHeight() * width / bm.getWidth();
	            if (bm.getWidth() > width) {
	            	bm = MMUtils.scaleBitmap(bm, width, height);
	            }
	            imageBitmap = bm;
	            
	            if(imageBitmap != null) {
	            	File outFile = requestCode == PICK_FROM_CAMERA_ETAPE ? new File(path) : new File(activity.getCacheDir(), "tmp_principale_vg.png");
	                // Creates the cache file if absent; an existing file is overwritten by the
	                // stream below.
	                outFile.createNewFile();
	                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
	                // PNG is lossless, so the quality argument 0 has no effect. The scaled bitmap
	                // is written over the camera's file, or for a gallery pick into the app's cache
	                // so the picked image is left as it is.
	                imageBitmap.compress(Bitmap.CompressFormat.PNG, 0 , outstr);
	                byte[] byteArrayImage = outstr.toByteArray();
	                // The stream is closed by try-with-resources even when the write fails; the
	                // IOException then reaches the outer catch and clears the photo.
	                try (FileOutputStream outStream = new FileOutputStream(outFile)) {
	                	outStream.write(byteArrayImage);
	                }
	            }
	            
			} catch (IOException e) {
				imageBitmap = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Hides the loading layout that onSelectFromGalleryResult or onCaptureImageResult
			// showed.
			activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
			// A photo that could not be read is reported, and the form goes back to having none.
			if(imageBitmap == null) {
				photoImageView.setVisibility(View.GONE);
				ajoutImageTextView.setVisibility(View.VISIBLE);
				new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton("OK", null).show();
				return;
			}
			
			// The preview shows the camera file, now rewritten as the scaled PNG, or for a gallery
			// pick the picked Uri itself rather than the cached copy.
			switch (requestCode) {
			case PICK_FROM_CAMERA_ETAPE:
				photoImageView.setImageURI(mImageUri);
				photoImageView.setVisibility(View.VISIBLE);
				ajoutImageTextView.setVisibility(View.GONE);
				break;
			case PICK_FROM_FILE_ETAPE:
				mImageUri = data.getData();
				photoImageView.setImageURI(mImageUri);
				photoImageView.setVisibility(View.VISIBLE);
				ajoutImageTextView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Sends the MMLive built from the form. Its success dialog leads to the live screen once the
	 * user presses OK. A failure shows the error message instead.
	 */
	public class Publier extends MMAsyncTask {
		/**
		 * live is set by the caller before startTask; resultFlux is filled in the background and
		 * read in onPostExecute.
		 */
		public MMLive live;
		public MMResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			// The upload runs on the background thread; the whole MMLive, photo included, is
			// passed to MMWebServices.publierLive.
			resultFlux = MMWebServices.publierLive(activity, live);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			// A failed upload is reported and the form stays open, so it can be sent again.
			if(!resultFlux.isAccepted()) {
				new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton("OK", null).show();
				return;
			}
			new AlertDialog.Builder(activity)
		    .setMessage(getString(R.string.Publier_ok))
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// Leaves this screen for the live screen only after the user confirms the success
		    	// message.
		    	activity.goToLive();
		    }
		     })
		     .show();
		}
	}
    
	/**
	 * Format used by createSaveUri for the file name extension and MIME type.
	 */
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Registers a new image entry in MediaStore and returns its Uri. The name is "scv" plus a
     * yyyyMMdd_HHmmss timestamp plus an extension from getMimeType, placed in getDirPath; when
     * that directory is unavailable the path starts with "/" alone.
     */
    public static Uri createNewUri(Context context, Bitmap.CompressFormat format) {
        long currentTimeMillis = System.currentTimeMillis();

        Date today = new Date(currentTimeMillis);
        String title = new SimpleDateFormat("yyyyMMdd_HHmmss").format(today);
        String dirPath = getDirPath();
        String fileName = "scv" + title + "." + getMimeType(format);
        String path = dirPath + "/" + fileName;
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getMimeType(format));
        values.put(MediaStore.Images.Media.DATA, path);
        // MediaStore date columns are in seconds, so the millisecond time is divided by 1000.
        long time = currentTimeMillis / 1000;
        values.put(MediaStore.MediaColumns.DATE_ADDED, time);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
        // The size is recorded only when a file already exists at the path.
        if (file.exists()) {
            values.put(MediaStore.Images.Media.SIZE, file.length());
        }
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

    }

    /**
     * Returns "jpeg" for JPEG and "png" for every other format; the value serves both as file
     * extension and as MIME subtype.
     */
    public static String getMimeType(Bitmap.CompressFormat format) {
        switch (format) {
            case JPEG:
                return "jpeg";
            default:
                return "png";
        }
    }
    
    /**
     * Uses this fragment's context and the default JPEG format.
     */
    public Uri createSaveUri() {
        return createNewUri(getContext(), mCompressFormat);
    }
    
    /**
     * Returns a "simplecropview" folder under external storage, creating it if needed, or "" when
     * storage or the folder is not writable.
     */
    public static String getDirPath() {
        String dirPath = "";
        File imageDir = null;
        File extDir = Environment.getExternalStorageDirectory();
        if (extDir.canWrite()) {
            imageDir = new File(extDir.getPath() + "/simplecropview");
        }
        if (imageDir != null) {
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            // Checked again after mkdirs, so a folder that could not be created still gives "".
            if (imageDir.canWrite()) {
                dirPath = imageDir.getPath();
            }
        }
        return dirPath;
    }
}
