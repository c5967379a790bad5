/*
 * Shows the detail screen for one photo: the image, its date, the jaime toggle and count, the
 * optional pseudo and lieu, a comment list and a field for posting a new comment. The caller sets
 * the public photo field before the view is built. onActivityCreated then builds a separately
 * inflated header, adds it to the ListView and starts GetComments, which fills arrayOfComments and
 * binds it through initViews. Each server action is an inner MMAsyncTask: the activity's
 * mainLoadingLayout is shown before the task starts and hidden in its onPostExecute. Tasks that
 * change comments end by starting a fresh GetComments, and the per-photo jaime mark is kept in
 * MMAppPreferences under "photo_aime_" plus the photo id.
 */
package fr.galdavo.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.adapters.MMCommentsAdapter;
import fr.galdavo.models.MMCommentaire;
import fr.galdavo.models.MMPhoto;
import fr.galdavo.models.MMResultFlux;
import fr.galdavo.utils.MMAppPreferences;
import fr.galdavo.utils.MMAsyncTask;
import fr.galdavo.utils.MMKeyboardEditText;
import fr.galdavo.utils.MMUtils;
import fr.galdavo.webservices.MMWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMPhotoFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so this fragment can only attach to an
     * MMMainActivity; every method uses its loading layout, tab bar, analytics or navigation.
     */
    private MMMainActivity activity;

    /**
     * Must be set before onActivityCreated runs, because that method reads it at once. Jaime and
     * JaimePas change its jaime count in place, so the caller's object sees the new count too.
     */
    public MMPhoto photo;

    /**
     * Built in onActivityCreated and used for the header image: cached in memory and on disk, with
     * R.drawable.vide shown while loading, for an empty uri and on failure.
     */
    private DisplayImageOptions options;

    /**
     * Kept as fields, not locals, because Jaime and JaimePas restyle these three views after their
     * request succeeds.
     */
    private TextView jaimeTextView;
    private ImageView jaimeImageView;
    private LinearLayout jaimeLayout;

    /**
     * GetComments replaces it with a new list on each run, filled in the background, and initViews
     * hands that list to a new adapter.
     */
    private ArrayList<MMCommentaire> arrayOfComments;

    /**
     * Kept so closeKeyboardAction can get its window token and the send handlers can read and
     * clear the text; it stays null until onActivityCreated runs.
     */
    private MMKeyboardEditText messageEditText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MMMainActivity)context;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide)
                .build();

        // Logs a SELECT_CONTENT event with the fixed id and name "Detail suivi" each time this
        // view is built, including when it is rebuilt.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Detail suivi");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Detail suivi");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setText(photo.getTitre());

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflated with no parent because it is not placed in the layout; addHeaderView below puts
        // it at the top of the ListView, so it scrolls with the comments.
        LinearLayout headerLayout = (LinearLayout)layoutInflater.inflate(R.layout.hader_photo, null);

        ImageView photoImageView = headerLayout.findViewById(R.id.photoImageView);
        // The URL is MMWebServices.kImage followed by the photo id and ".png"; for id 42 it ends
        // in "42.png".
        ImageLoader.getInstance().displayImage(MMWebServices.kImage + photo.getIdPhoto() + ".png", photoImageView, options);
        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The diaporama screen is given a one-element list that holds only this photo.
                ArrayList<MMPhoto> arrayListPhotos = new ArrayList<MMPhoto>();
                arrayListPhotos.add(photo);
                MMDiaporamaFragment mmDiaporamaFragment = new MMDiaporamaFragment();
                mmDiaporamaFragment.arrayOfPhotos = arrayListPhotos;
                activity.pushFragment(mmDiaporamaFragment, false);
            }
        });

        jaimeLayout = headerLayout.findViewById(R.id.jaimeLayout);
        jaimeImageView = headerLayout.findViewById(R.id.jaimeImageView);
        jaimeTextView = headerLayout.findViewById(R.id.jaimeTextView);
        final MMAppPreferences preferences = new MMAppPreferences(activity);
        // The jaime control is hidden when the device uid matches the photo's; supprimer, further
        // down, is shown only in that same case.
        if (MMUtils.deviceuid(activity).equals(photo.getDeviceuid())) {
            jaimeLayout.setVisibility(View.GONE);
        } else {
            // Any stored value counts as the mark being present; JaimePas clears it by saving
            // null.
            if (preferences.getVariable("photo_aime_" + photo.getIdPhoto()) != null) {
                jaimeTextView.setText(getString(R.string.JAIME_DEJA));
                jaimeTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                jaimeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                jaimeLayout.setBackgroundResource(R.drawable.border_jaime_deja);
            } else {
                jaimeTextView.setText(getString(R.string.JAIME));
                jaimeTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                jaimeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                jaimeLayout.setBackgroundResource(R.drawable.border_jaime);
            }
        }
        jaimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark is read again on every tap, not captured when the header was built, so
                // each tap follows what Jaime or JaimePas last saved.
                if (preferences.getVariable("photo_aime_" + photo.getIdPhoto()) != null) {
                    jaimePasAction();
                } else {
                    jaimeAction();
                }
            }
        });

        TextView dateTextView = headerLayout.findViewById(R.id.dateTextView);
        // photo.getDate() is parsed as "yyyy-MM-dd". If parsing fails the stack trace is printed,
        // date stays null and the date view keeps its layout text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;
        try {
            date = simpleDateFormat.parse(photo.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The day and month names come from the device's default locale, since no Locale is
        // passed.
        simpleDateFormat = new SimpleDateFormat("EEEE d MMMM");
        if (date != null) {
            // Only the first character is upper-cased, because some locales give lower-case day
            // names; "lundi 3 juin" becomes "Lundi 3 juin".
            dateTextView.setText(simpleDateFormat.format(date).substring(0, 1).toUpperCase() + simpleDateFormat.format(date).substring(1, simpleDateFormat.format(date).length()));
        }

        ImageView likeImageView = headerLayout.findViewById(R.id.likeImageView);
        TextView likeTextView = headerLayout.findViewById(R.id.likeTextView);

        // The count text appears only when the count is positive; at zero it is hidden and the
        // icon is tinted black instead of the accent color.
        if (photo.getNbJaime() > 0) {
            likeTextView.setVisibility(View.VISIBLE);
            likeTextView.setText(photo.getNbJaime() + "");
            likeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        } else {
            likeTextView.setVisibility(View.GONE);
            likeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.black), PorterDuff.Mode.SRC_IN);
        }

        ImageView supprimerImageView = headerLayout.findViewById(R.id.supprimerImageView);
        supprimerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supprimerAction();
            }
        });
        // The delete icon stays visible only on the device whose uid matches the photo's.
        if (!MMUtils.deviceuid(activity).equals(photo.getDeviceuid())) {
            supprimerImageView.setVisibility(View.GONE);
        }

        TextView titrePhotoTextView = headerLayout.findViewById(R.id.titrePhotoTextView);
        titrePhotoTextView.setText(photo.getTitre());

        LinearLayout pseudoLayout = headerLayout.findViewById(R.id.pseudoLayout);
        // The pseudo row is hidden when the pseudo is null or empty; otherwise only the value view
        // gets text.
        if (photo.getPseudo() != null && photo.getPseudo().length() > 0) {
            TextView pseudoTextView = headerLayout.findViewById(R.id.pseudoTextView);
            TextView pseudoValueTextView = headerLayout.findViewById(R.id.pseudoValueTextView);
            pseudoValueTextView.setText(photo.getPseudo());
        } else {
            pseudoLayout.setVisibility(View.GONE);
        }

        LinearLayout lieuLayout = headerLayout.findViewById(R.id.lieuLayout);
        // Same rule as the pseudo row: a null or empty lieu hides the whole row.
        if (photo.getLieu() != null && photo.getLieu().length() > 0) {
            TextView lieuTextView = headerLayout.findViewById(R.id.lieuTextView);
            TextView lieuValueTextView = headerLayout.findViewById(R.id.lieuValueTextView);
            lieuValueTextView.setText(photo.getLieu());
        } else {
            lieuLayout.setVisibility(View.GONE);
        }

        TextView commentairesTextView = headerLayout.findViewById(R.id.commentairesTextView);

        ListView listView = getView().findViewById(R.id.photoListView);
        // The header is added once, here; initViews later only swaps the adapter, so the header
        // stays above the comments across reloads.
        listView.addHeaderView(headerLayout);

        messageEditText = getView().findViewById(R.id.messageEditText);

        ImageView sendImageView = getView().findViewById(R.id.sendImageView);
        sendImageView.setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
        sendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is on raw length, so a message of only spaces counts as non-empty and
                // is sent.
                if (messageEditText.getText().toString().length() == 0) {
                    new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.comment_empty))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
                } else {
                    MMAppPreferences preferences = new MMAppPreferences(activity);

                    // With a saved pseudo the comment is posted at once under that pseudo. Without
                    // one, a dialog asks for a pseudo first.
                    if (preferences.getVariable("pseudo_param") != null) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                        Comment comment = new Comment();
                        comment.message = messageEditText.getText().toString();
                        comment.pseudo = preferences.getVariable("pseudo_param");
                        comment.startTask();

                        // The field is cleared as soon as the task starts; Comment keeps its own
                        // copy of the text, which it puts back if posting fails.
                        messageEditText.setText("");

                        closeKeyboardAction();
                    } else {
                        // The view_mail layout must have an EditText as its root, or this cast
                        // throws.
                        final EditText taskEditText = (EditText) activity.getLayoutInflater().inflate(R.layout.view_mail, null);
                        AlertDialog dialog;
                        ContextThemeWrapper ctw;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ctw = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        } else {
                            ctw = new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
                        }
                        taskEditText.setHint(getString(R.string.Pseudo));

                        dialog = new AlertDialog.Builder(activity)
                                .setTitle("")
                                .setMessage(getString(R.string.Vous_pouvez_saisir_un_pseudo_pour_votre_commentaire))
                                .setView(taskEditText)
                                .setPositiveButton(getString(R.string.Valider), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Valider with an empty field posts with an empty pseudo
                                        // and saves nothing, so the dialog comes back for the next
                                        // comment.
                                        if (taskEditText.getText().toString().length() == 0) {
                                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                            Comment comment = new Comment();
                                            comment.message = messageEditText.getText().toString();
                                            comment.pseudo = "";
                                            comment.startTask();

                                            messageEditText.setText("");

                                            closeKeyboardAction();
                                        } else {
                                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                            MMAppPreferences preferences = new MMAppPreferences(activity);
                                            // A non-empty pseudo is saved under "pseudo_param", so
                                            // later comments take the direct path above and skip
                                            // this dialog.
                                            preferences.saveVariable("pseudo_param", taskEditText.getText().toString());

                                            Comment comment = new Comment();
                                            comment.message = messageEditText.getText().toString();
                                            comment.pseudo = taskEditText.getText().toString();
                                            comment.startTask();

                                            messageEditText.setText("");

                                            closeKeyboardAction();
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.Publier_sans_pseudo), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Publier_sans_pseudo posts with an empty pseudo and saves
                                        // nothing, so the dialog comes back next time.
                                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                        Comment comment = new Comment();
                                        comment.message = messageEditText.getText().toString();
                                        comment.pseudo = "";
                                        comment.startTask();

                                        messageEditText.setText("");

                                        closeKeyboardAction();
                                    }
                                })
                                .create();

                        dialog.show();
                    }
                }
            }
        });

        // First load of the comments; the overlay stays up until GetComments finishes.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetComments getComments = new GetComments();
        getComments.startTask();
    }

    private void closeKeyboardAction() {
        // Needs messageEditText, which is set in onActivityCreated; it is called after each post
        // and again from onDestroy.
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    /**
     * True when the server took the request. Otherwise the error message is shown.
     */
    private boolean succeeded(MMResultFlux resultFlux) {
        // The check is on isAccepted, while GetComments checks isSuccess; these are separate flags
        // on MMResultFlux.
        if (resultFlux.isAccepted()) {
            return true;
        }
        new AlertDialog.Builder(activity)
        .setMessage(activity.getString(R.string.error_message))
        .setPositiveButton("OK", null)
        .show();
        return false;
    }

    public void initViews() {
        // Needs a live view, so callers that may run after the screen has closed must check
        // getView() first, as GetComments does. A new adapter is built on each call over the
        // current arrayOfComments.
        ListView listView = getView().findViewById(R.id.photoListView);
        MMCommentsAdapter mmCommentsAdapter = new MMCommentsAdapter(activity, R.layout.row_comments, arrayOfComments);
        mmCommentsAdapter.commentairesFragment = this;
        listView.setAdapter(mmCommentsAdapter);
    }

    public void jaimeAction() {
        // Only the overlay and the task start here; the mark and the count change in
        // Jaime.onPostExecute, and only on success.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        Jaime jaime = new Jaime();
        jaime.startTask();
    }

    /**
     * Like jaimeAction, this shows the loading overlay, which blocks a second tap until JaimePas
     * hides it when it finishes.
     */
    public void jaimePasAction() {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        JaimePas jaimePas = new JaimePas();
        jaimePas.startTask();
    }

    public void supprimerAction() {
        // Deletes the whole photo; the overload below that takes an MMCommentaire deletes a single
        // comment. Nothing is sent until OUI is pressed.
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.Supprimer_ma_photo))
                .setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                        SupprimerPhoto supprimerPhoto = new SupprimerPhoto();
                        supprimerPhoto.startTask();
                    }
                })
                .setNegativeButton("NON", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    public void signalerAction(final MMCommentaire commentaire) {
        // The comment id is copied into the task before it starts, because doInBackground reads
        // only idCommentaire.
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.Signaler_ce_commentaire))
                .setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                        SignalerCommentaire signalerCommentaire = new SignalerCommentaire();
                        signalerCommentaire.idCommentaire = commentaire.getIdCommentaire();
                        signalerCommentaire.startTask();
                    }
                })
                .setNegativeButton("NON", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    public void supprimerAction(final MMCommentaire commentaire) {
        // Same confirmation flow as signalerAction, but it starts SupprimerCommentaire with the
        // comment's id.
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.Supprimer_mon_commentaire))
                .setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                        SupprimerCommentaire supprimerCommentaire = new SupprimerCommentaire();
                        supprimerCommentaire.idCommentaire = commentaire.getIdCommentaire();
                        supprimerCommentaire.startTask();
                    }
                })
                .setNegativeButton("NON", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tab bar stays hidden while this screen is resumed. onDestroy shows it again, and
        // nothing in onPause does.
        activity.tabbarLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides the keyboard before the tab bar comes back.
        closeKeyboardAction();

        activity.tabbarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads this photo's comments into a new arrayOfComments and shows them; on failure no dialog
     * appears and the list is left empty.
     */
    public class GetComments extends MMAsyncTask {

        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Runs in doInBackground, off the main thread, so it touches no views; it only builds
            // the list that onPostExecute shows.
            resultFlux = MMWebServices.getCommentairesForIdPhoto(activity, photo.getIdPhoto());

            // The list is replaced before the result is checked, so a failed request shows an
            // empty comment list, not the previous one.
            arrayOfComments = new ArrayList<MMCommentaire>();

            if (resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
                JSONArray jsonArray = null;
                try {
                    // A missing "commentaires" key leaves jsonArray null, and the loop then adds
                    // nothing.
                    jsonArray = resultFlux.getResultDict().getJSONArray("commentaires");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject)jsonArray.get(i);
                    } catch (JSONException e) {
                    }

                    // Elements that cannot be read are skipped, so the list can be shorter than
                    // the array.
                    if (jsonObject == null) {
                        continue;
                    }

                    MMCommentaire commentaire = new MMCommentaire(jsonObject, activity);
                    arrayOfComments.add(commentaire);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The overlay is hidden first, so it goes away even when the screen has closed and the
            // method returns early.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux.isSuccess()) {
                JSONObject jsonObject = resultFlux.getResultDict();
                if (jsonObject != null) {

                }
            }

            // The screen may have been closed while the comments loaded.
            if (getView() == null) {
                return;
            }

            initViews();
        }
    }

    /**
     * Posts message under pseudo, which may be empty; both fields must be set before startTask.
     */
    public class Comment extends MMAsyncTask {

        public MMResultFlux resultFlux;

        public String message;
        public String pseudo;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = MMWebServices.commenter(activity, photo.getIdPhoto(), message, pseudo);

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A comment that was not posted goes back into the field, to be sent again.
            if (!succeeded(resultFlux)) {
                messageEditText.setText(message);
            }

            // The comments are reloaded whatever the result, so a posted comment shows up and a
            // failed one leaves the list as the server has it.
            GetComments getComments = new GetComments();
            getComments.startTask();
        }
    }

    /**
     * Deletes the photo on the server, then goes back to the suivi screen, since this detail
     * screen no longer applies. A failed deletion stays on this screen.
     */
    public class SupprimerPhoto extends MMAsyncTask {

        /**
         * Read in onPostExecute; a failure shows the error dialog through succeeded.
         */
        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = MMWebServices.supprimerPhoto(activity, photo.getIdPhoto());

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (succeeded(resultFlux)) {
                activity.goToSuivi();
            }
        }
    }

    /**
     * Sends a jaime for this photo; on success it updates the count locally, without reloading
     * from the server.
     */
    public class Jaime extends MMAsyncTask {

        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = MMWebServices.jaime(activity, photo.getIdPhoto());

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A failed like changes nothing here.
            if (!succeeded(resultFlux)) {
                return;
            }

            // The count is bumped locally; a count of 3 shows 4 without another request.
            photo.setNbJaime(photo.getNbJaime() + 1);

            // The screen may have been closed while the request ran: then only the count and the mark
            // below are kept.
            if (getView() != null) {
                jaimeTextView.setText(getString(R.string.JAIME_DEJA));
                jaimeTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                jaimeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                jaimeLayout.setBackgroundResource(R.drawable.border_jaime_deja);

                // Looked up through the fragment's view, which finds them inside the ListView
                // header, because these two views are not kept as fields.
                ImageView likeImageView = getView().findViewById(R.id.likeImageView);
                TextView likeTextView = getView().findViewById(R.id.likeTextView);

                if (photo.getNbJaime() > 0) {
                    likeTextView.setVisibility(View.VISIBLE);
                    likeTextView.setText(photo.getNbJaime() + "");
                    likeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                } else {
                    likeTextView.setVisibility(View.GONE);
                    likeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.black), PorterDuff.Mode.SRC_IN);
                }
            }

            MMAppPreferences preferences = new MMAppPreferences(activity);
            // The mark is saved even if the screen has closed, so the next detail screen for this
            // photo opens as already done.
            preferences.saveVariable("photo_aime_" + photo.getIdPhoto(), "ok");
        }
    }

    /**
     * Reverse of Jaime: on success the count goes down by one, the toggle is restyled and the mark
     * is cleared.
     */
    public class JaimePas extends MMAsyncTask {

        public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = MMWebServices.jaimePas(activity, photo.getIdPhoto());

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A failed unlike changes nothing here.
            if (!succeeded(resultFlux)) {
                return;
            }

            // From 1 the count drops to 0, and the check below then hides the count text and tints
            // the icon black.
            photo.setNbJaime(photo.getNbJaime() - 1);

            // The screen may have been closed while the request ran: then only the count and the mark
            // below are kept.
            if (getView() != null) {
                jaimeTextView.setText(getString(R.string.JAIME));
                jaimeTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                jaimeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                jaimeLayout.setBackgroundResource(R.drawable.border_jaime);

                ImageView likeImageView = getView().findViewById(R.id.likeImageView);
                TextView likeTextView = getView().findViewById(R.id.likeTextView);

                if (photo.getNbJaime() > 0) {
                    likeTextView.setVisibility(View.VISIBLE);
                    likeTextView.setText(photo.getNbJaime() + "");
                    likeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                } else {
                    likeTextView.setVisibility(View.GONE);
                    likeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.black), PorterDuff.Mode.SRC_IN);
                }
            }

            MMAppPreferences preferences = new MMAppPreferences(activity);
            // Saving null removes the mark, so the next tap on the toggle goes to jaimeAction.
            preferences.saveVariable("photo_aime_" + photo.getIdPhoto(), null);
        }
    }

    /**
     * Reports the comment whose id is in idCommentaire, which must be set before startTask.
     */
    public class SignalerCommentaire extends MMAsyncTask {

        public MMResultFlux resultFlux;

        public int idCommentaire;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = MMWebServices.signalerCommentaire(activity, idCommentaire);

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The result only decides whether the error dialog appears; the list is reloaded
            // either way.
            succeeded(resultFlux);

            GetComments getComments = new GetComments();
            getComments.startTask();
        }
    }

    /**
     * Deletes the comment whose id is in idCommentaire, which must be set before startTask.
     */
    public class SupprimerCommentaire extends MMAsyncTask {

        public MMResultFlux resultFlux;

        public int idCommentaire;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = MMWebServices.supprimerCommentaire(activity, idCommentaire);

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // As with reporting, the list is reloaded after success or failure, so it matches what
            // the server now returns.
            succeeded(resultFlux);

            GetComments getComments = new GetComments();
            getComments.startTask();
        }
    }
}
