/*
 * Runs a form where the user attaches a photo, writes an observation and a place, and publishes
 * them. Tapping the add-image label or the preview opens a source dialog, which starts the camera
 * or the gallery picker when MMUtils.checkPermission returns true. Otherwise
 * onRequestPermissionsResult repeats the choice once permission is granted. The pick comes back
 * through onActivityResult into GetImage, which fills imageBitmap and mImageUri. The validate
 * button checks the form, gets a nickname from preferences or a dialog, builds an MMPhoto and
 * starts Publier. Publier uploads it and, on success, lets the user move on with goToSuivi.
 */
package fr.galdavo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.galdavo.R;
import fr.galdavo.activities.MMMainActivity;
import fr.galdavo.models.MMPhoto;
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
import java.util.Date;

import org.json.JSONObject;

public class MMPublierFragment extends Fragment {

    /**
     * Set once in onAttach and used by every callback, including the two background tasks, to
     * reach the host's overlay, analytics and navigation.
     */
    private MMMainActivity activity;

    /**
     * Comes from the saved "pseudo_param" preference or from the nickname dialog, and is the empty
     * string when the user publishes without one.
     */
    private String pseudo;

    public JSONObject actu;

    /**
     * These two inputs must both be non-empty before the validate button builds a photo.
     */
    private EditText descriptionPhotoEditText, villeEditText;

    /**
     * The label is shown while no photo is loaded, and is swapped with photoImageView when
     * GetImage succeeds or fails.
     */
    private TextView ajoutImageTextView;

    private ImageView photoImageView;

    /**
     * Written only by GetImage: cleared when it starts, then set to the rotated and resized image.
     * The validate button refuses to publish while it is null.
     */
    private Bitmap imageBitmap;

    /**
     * GetImage uses these to tell the photo source apart. They are separate from REQUEST_CAMERA
     * and SELECT_FILE: onCaptureImageResult maps 13 to 1 and onSelectFromGalleryResult maps 12 to
     * 2.
     */
    public static final int PICK_FROM_CAMERA_ETAPE = 1;
    public static final int PICK_FROM_FILE_ETAPE = 2;

    public static final int REQUEST_CAMERA = 13;

    public static final int SELECT_FILE = 12;

    /**
     * Holds the localized label of the last chosen source, and is compared by text in
     * onRequestPermissionsResult.
     */
    private String userChoosenTask;

    /**
     * For the camera, it is the file URI made in cameraIntent before capture. For the gallery, it
     * is the content URI from the result intent, set by GetImage.
     */
    public Uri mImageUri;

    // File format.
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The cast throws ClassCastException if the host is any other activity, so this fragment
        // can only live in MMMainActivity.
        activity = (MMMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_publier, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // initView calls getView(), which is non-null here because onCreateView has already
        // returned the layout.
        initView();

        // Logs a SELECT_CONTENT event for this screen each time the host activity is created,
        // through the activity's FirebaseAnalytics instance.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Publier");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Publier");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    /**
     * Binds the form views and installs three listeners. The add-image label and the preview open
     * the same source dialog, and the validate button checks the form before publishing.
     */
    public void initView() {

        ((ImageView)getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                activity.back(true);

            }

        });

        descriptionPhotoEditText = (EditText) getView().findViewById(R.id.descriptionPhotoEditText);

        villeEditText = (EditText) getView().findViewById(R.id.villeEditText);

        ajoutImageTextView = (TextView) getView().findViewById(R.id.ajoutImageTextView);

        photoImageView = (ImageView) getView().findViewById(R.id.photoImageView);

        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);

        ajoutImageTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The handler below finds the chosen action by comparing the item's text with the
                // string resources, not by its index.
                final CharSequence[] items = {

                        getString(R.string.Prendre_une_photo),
                        getString(R.string.Choisir_une_photo_existante),
                        getString(R.string.Annuler)

                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("");
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // galleryIntent starts its chooser from the activity, so the result
                        // reaches the activity first. Storing this fragment there before either
                        // intent starts keeps it reachable from the activity.
                        activity.publierFragment = MMPublierFragment.this;
                        // When this is false, only userChoosenTask is recorded for the camera or
                        // gallery choices. The action then runs from onRequestPermissionsResult,
                        // and only if the permission is granted.
                        boolean result = MMUtils.checkPermission(activity);

                        if (items[item].equals(getString(R.string.Prendre_une_photo))) {

                            userChoosenTask = getString(R.string.Prendre_une_photo);

                            if (result) {

                                cameraIntent();

                            }

                        } else if (items[item].equals(getString(R.string.Choisir_une_photo_existante))) {

                            userChoosenTask = getString(R.string.Choisir_une_photo_existante);

                            if (result) {

                                galleryIntent();

                            }

                        } else if (items[item].equals(getString(R.string.Annuler))) {

                            // Cancelling leaves userChoosenTask and the current photo untouched.
                            dialog.dismiss();

                        }

                    }

                });

                builder.show();

            }

        });

        // Same dialog as the add-image label, so tapping the shown photo lets the user replace it
        // with a new capture or pick.
        photoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final CharSequence[] items = {

                        getString(R.string.Prendre_une_photo),
                        getString(R.string.Choisir_une_photo_existante),
                        getString(R.string.Annuler)

                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("");
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        activity.publierFragment = MMPublierFragment.this;
                        boolean result = MMUtils.checkPermission(activity);

                        if (items[item].equals(getString(R.string.Prendre_une_photo))) {

                            userChoosenTask = getString(R.string.Prendre_une_photo);

                            if (result) {

                                cameraIntent();

                            }

                        } else if (items[item].equals(getString(R.string.Choisir_une_photo_existante))) {

                            userChoosenTask = getString(R.string.Choisir_une_photo_existante);

                            if (result) {

                                galleryIntent();

                            }

                        } else if (items[item].equals(getString(R.string.Annuler))) {

                            dialog.dismiss();

                        }

                    }

                });

                builder.show();

            }

        });

        validerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both keyboards are hidden first, so no message or dialog opens under an open
                // keyboard.
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(descriptionPhotoEditText.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);

                // Checks run in this order: description, then place, then photo. The first failure
                // shows its message and returns, so each tap gives at most one message. For
                // example, an empty description with no photo shows only the observation message.
                if (descriptionPhotoEditText.getText().length() == 0) {

                    new AlertDialog.Builder(activity).setMessage(getString(R.string.Merci_de_saisir_une_observation)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        // The empty handler only lets the button close the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                        }

                    }).show();

                    return;

                }

                if (villeEditText.getText().length() == 0) {

                    new AlertDialog.Builder(activity).setMessage(getString(R.string.Merci_de_saisir_la_ville_ou_le_lieu_de_votre_observation)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                        }

                    }).show();

                    return;

                }

                if (imageBitmap == null) {

                    new AlertDialog.Builder(activity).setMessage(getString(R.string.La_photo_est_obligatoire)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                        }

                    }).show();

                    return;

                }

                // A saved nickname means no question is asked. Without one, the nickname dialog
                // below decides what is sent.
                MMAppPreferences preferences = new MMAppPreferences(activity);

                if (preferences.getVariable("pseudo_param") != null) {

                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    pseudo = preferences.getVariable("pseudo_param");

                    // The photo is built from the form as it is now, plus mImageUri and
                    // imageBitmap from the last successful GetImage.
                    MMPhoto photo = new MMPhoto();
                    photo.setPhoto(mImageUri);
                    photo.setTitre(descriptionPhotoEditText.getText().toString());
                    photo.setLieu(villeEditText.getText().toString());
                    if (pseudo != null && pseudo.length() > 0) {

                        photo.setPseudo(pseudo);

                    } else {

                        photo.setPseudo("");

                    }
                    photo.setDeviceuid(MMUtils.deviceuid(activity));
                    photo.setImageBitmap(imageBitmap);

                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    // A new task object is made for each publication, and its photo field must be
                    // set before startTask.
                    Publier publier = new Publier();
                    publier.photo = photo;
                    publier.startTask();

                } else {

                    // The root of the view_mail layout must be an EditText for this cast to work.
                    final EditText taskEditText = (EditText) activity.getLayoutInflater().inflate(R.layout.view_mail, null);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

                        new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

                    } else {

                        new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);

                    }

                    // The input is empty at first, and the hint asks for a nickname.
                    taskEditText.setHint(getString(R.string.Pseudo));

                    // The dialog has two ways to publish. Valider saves the typed nickname and
                    // sends it. The negative button sends an empty nickname and saves nothing.
                    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("").setMessage(getString(R.string.Vous_pouvez_saisir_un_pseudo_pour_votre_observation)).setView(taskEditText).setPositiveButton(getString(R.string.Valider), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // An empty entry returns at once. The builder's button still closes
                            // the dialog, so nothing is saved or published and the user must tap
                            // validate again.
                            if (taskEditText.getText().toString().length() == 0) {

                                return;

                            }

                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);

                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                            MMAppPreferences preferences = new MMAppPreferences(activity);
                            // Saving the nickname makes later publications skip this dialog,
                            // through the preference check above.
                            preferences.saveVariable("pseudo_param", taskEditText.getText().toString());
                            pseudo = taskEditText.getText().toString();

                            MMPhoto photo = new MMPhoto();
                            photo.setPhoto(mImageUri);
                            photo.setTitre(descriptionPhotoEditText.getText().toString());
                            photo.setLieu(villeEditText.getText().toString());
                            if (pseudo != null && pseudo.length() > 0) {

                                photo.setPseudo(pseudo);

                                preferences.saveVariable("pseudo_param", pseudo);

                            } else {

                                photo.setPseudo("");

                            }
                            photo.setDeviceuid(MMUtils.deviceuid(activity));
                            photo.setImageBitmap(imageBitmap);

                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                            Publier publier = new Publier();
                            publier.photo = photo;
                            publier.startTask();

                        }

                    }).setNegativeButton(getString(R.string.Publier_sans_pseudo), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);

                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                            // Nothing is saved here, so the nickname dialog appears again on the
                            // next publication.
                            pseudo = "";

                            MMPhoto photo = new MMPhoto();
                            photo.setPhoto(mImageUri);
                            photo.setTitre(descriptionPhotoEditText.getText().toString());
                            photo.setPseudo("");
                            photo.setLieu(villeEditText.getText().toString());
                            photo.setDeviceuid(MMUtils.deviceuid(activity));
                            photo.setImageBitmap(imageBitmap);

                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                            Publier publier = new Publier();
                            publier.photo = photo;
                            publier.startTask();

                        }

                    }).create();

                    dialog.show();

                }

            }

        });

    }
    
    /**
     * The file name uses the current time in milliseconds, so each capture gets a new file in the
     * external storage root. EXTRA_OUTPUT makes the camera write the full image there, which is
     * why GetImage reads mImageUri rather than the result intent. The intent is started from the
     * fragment, so onActivityResult here receives REQUEST_CAMERA.
     */
    private void cameraIntent() {

    	activity.publierFragment = this;

        mImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_principale_vg" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        startActivityForResult(intent, REQUEST_CAMERA);
    	
    }

    private void galleryIntent() {
    	
    	activity.publierFragment = this;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        activity.startActivityForResult(Intent.createChooser(intent, ""), SELECT_FILE);
    	
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the storage permission request is handled. grantResults is empty when the request
        // was interrupted, and that case, like a denial, does nothing.
        switch (requestCode) {

            case MMUtils.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // userChoosenTask is set before the permission result is used, so this
                    // callback knows which action to redo. It is still null when only Annuler was
                    // chosen, and then nothing is redone.
                    if (getString(R.string.Prendre_une_photo).equals(userChoosenTask)) {

                    	cameraIntent();

                    } else if (getString(R.string.Choisir_une_photo_existante).equals(userChoosenTask)) {

                    	galleryIntent();

                    }

                }

                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled captures or picks are ignored, and the previous photo and form stay as they
        // were.
        if (resultCode == Activity.RESULT_OK) {

            // Maps each activity request code to the matching GetImage source.
            if (requestCode == SELECT_FILE) {

                onSelectFromGalleryResult(data);

            } else if (requestCode == REQUEST_CAMERA) {

                onCaptureImageResult(data);

            }

        }

    }

    /**
     * Shows the loading overlay before decoding starts. GetImage.onPostExecute hides it again.
     */
    private void onSelectFromGalleryResult(Intent data) {

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        GetImage get_image = new GetImage();
        get_image.requestCode = PICK_FROM_FILE_ETAPE;
        get_image.data = data;
        get_image.startTask();

    }

    /**
     * data may carry nothing here, since the camera wrote to mImageUri. GetImage reads only that
     * URI for this source.
     */
    private void onCaptureImageResult(Intent data) {

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        GetImage get_image = new GetImage();
        get_image.requestCode = PICK_FROM_CAMERA_ETAPE;
        get_image.data = data;
        get_image.startTask();

    }

    /**
     * Asks the content provider for the MediaStore DATA column of the URI and returns the value in
     * the first row. It returns null when the query gives no cursor. managedQuery ties the cursor
     * to the activity's lifecycle.
     */
    public String getPath(Uri uri) {

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor != null) {

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);

        } else {

            return null;

        }

    }

    /**
     * The display name is "scv", then the time formatted as yyyyMMdd_HHmmss, then the extension
     * from getMimeType. For JPEG that is "scv" + title + ".jpeg" with MIME type "image/jpeg".
     * Dates are stored in seconds, so a time of 1 500 000 ms gives 1500. SIZE is added only if a
     * file already exists at the path. The result is the new MediaStore content URI, or null if
     * the insert fails.
     */
    public static Uri createNewUri(Context context, Bitmap.CompressFormat format) {

        long currentTimeMillis = System.currentTimeMillis();
        Date today = new Date(currentTimeMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String title = dateFormat.format(today);
        String dirPath = getDirPath();
        String fileName = "scv" + title + "." + getMimeType(format);
        String path = dirPath + "/" + fileName;
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getMimeType(format));
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        long dateSeconds = currentTimeMillis / 1000;
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
        if (file.exists()) {

            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());

        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return uri;

    }

    /**
     * JPEG gives "jpeg". PNG and every other format fall through to "png". The value serves both
     * as the file extension and as the MIME subtype.
     */
    public static String getMimeType(Bitmap.CompressFormat format) {

        switch (format) {

            case JPEG:
                return "jpeg";
            case PNG:
            default:
                return "png";

        }

    }

    /**
     * This is the only use of mCompressFormat.
     */
    public Uri createSaveUri() {
        return createNewUri(getContext(), mCompressFormat);
    }

    /**
     * Returns the "simplecropview" folder under external storage, and creates it if needed. The
     * result is an empty string when external storage is not writable or the folder cannot be
     * written, so callers must allow for "".
     */
    public static String getDirPath() {

        String dirPath = "";
        File imageDir = null;
        File extStorageDir = Environment.getExternalStorageDirectory();
        if (extStorageDir.canWrite()) {

            imageDir = new File(extStorageDir.getPath() + "/simplecropview");

        }

        if (imageDir != null) {

            if (!imageDir.exists()) {

                // The result of mkdirs is not checked. The canWrite test below decides whether the
                // folder is used.
                imageDir.mkdirs();

            }

            if (imageDir.canWrite()) {

                dirPath = imageDir.getPath();

            }

        }

        return dirPath;

    }

    /**
     * Loads the chosen photo, straightens it from its EXIF orientation, caps its width at 1200 and
     * saves it back to the camera's file, or for a gallery pick to the app's cache. requestCode
     * must be one of the ETAPE values, and data is needed only for the gallery case.
     */
    public class GetImage extends MMAsyncTask {

        /**
         * The result intent. Both doInBackground and onPostExecute read its URI in the gallery
         * case.
         */
        public Intent data;

        public int requestCode;

        @Override
        protected Void doInBackground(Void... unused) {

            String path = "";

            // Cleared first, so a photo that cannot be read leaves no bitmap to publish.
            imageBitmap = null;

            // A requestCode outside the two ETAPE values leaves path as the empty string.
            switch (requestCode) {

                case PICK_FROM_CAMERA_ETAPE:

                    // The camera URI is a file URI, so its path is the real file path.
                    path = mImageUri.getPath();

                    break;

                case PICK_FROM_FILE_ETAPE:

                    // A gallery pick gives a content URI, which getPath turns into a file path
                    // through MediaStore.
                    mImageUri = data.getData();

                    path = getPath(mImageUri);

                    break;

            }

            // A provider row without a file path gives nothing to read.
            if (path == null) {

                return null;

            }

            // Any IOException ends this step with imageBitmap null, which onPostExecute reports.
            try {

                // On teste l'orientation de la photo.

                ExifInterface exif = new ExifInterface(path);

                // The EXIF orientation is read from the file before decoding, since the decoded
                // bitmap carries none. A missing tag gives ORIENTATION_UNDEFINED, which goes to
                // MMUtils.rotateBitmap with the image.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // On récupère la photo.

                Bitmap originalBitmap;

                BitmapFactory.Options options = new BitmapFactory.Options();

                // ARGB_8888 uses four bytes per pixel, so sampling decides the memory cost.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // On augmente le sous-échantillonnage tant que la mémoire manque.

                try {

                    // Decoding starts at a sample size of 2, and each OutOfMemoryError retries one
                    // step coarser, up to 10. For example, a 4000x3000 file at size 2 gives about
                    // 2000x1500, or 12 000 000 bytes at four bytes per pixel.
                    options.inSampleSize = 2;

                    originalBitmap = BitmapFactory.decodeFile(path, options);

                } catch (OutOfMemoryError outOfMemoryError) {

                    try {

                        options.inSampleSize = 3;

                        originalBitmap = BitmapFactory.decodeFile(path, options);

                    } catch (OutOfMemoryError outOfMemoryError3) {

                        try {

                            options.inSampleSize = 4;

                            originalBitmap = BitmapFactory.decodeFile(path, options);

                        } catch (OutOfMemoryError outOfMemoryError4) {

                            try {

                                options.inSampleSize = 5;

                                originalBitmap = BitmapFactory.decodeFile(path, options);

                            } catch (OutOfMemoryError outOfMemoryError5) {

                                try {

                                    options.inSampleSize = 6;

                                    originalBitmap = BitmapFactory.decodeFile(path, options);

                                } catch (OutOfMemoryError outOfMemoryError6) {

                                    try {

                                        options.inSampleSize = 7;

                                        originalBitmap = BitmapFactory.decodeFile(path, options);

                                    } catch (OutOfMemoryError outOfMemoryError7) {

                                        try {

                                            options.inSampleSize = 8;

                                            originalBitmap = BitmapFactory.decodeFile(path, options);

                                        } catch (OutOfMemoryError outOfMemoryError8) {

                                            try {

                                                options.inSampleSize = 9;

                                                originalBitmap = BitmapFactory.decodeFile(path, options);

                                            } catch (OutOfMemoryError outOfMemoryError9) {

                                                options.inSampleSize = 10;

                                                originalBitmap = BitmapFactory.decodeFile(path, options);

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

                // A file that does not decode as an image gives no photo.
                if (originalBitmap == null) {

                    return null;

                }

                // On redresse la photo si besoin.

                Bitmap resultImage = MMUtils.rotateBitmap(originalBitmap, orientation);

                // On réduit la taille pour l'envoi sur le serveur.

                int width = resultImage.getWidth();
                // Width and height are taken after rotation, so a portrait photo tagged to rotate
                // is measured upright.
                int height = resultImage.getHeight();

                // The target height keeps the aspect ratio at a width of 1200, with integer
                // division. For example, 2000x1500 gives 1500*1200/2000 = 900. It is computed
                // every time but used only when scaling.
                height = height * 1200 / width;

                // Only the width is capped. A 1000x750 or a 900x1600 image is kept as it is.
                if (resultImage.getWidth() > 1200) {

                    resultImage = MMUtils.scaleBitmap(resultImage, 1200, height);

                }

                // Set before the file is written. An IOException during the write below resets it
                // to null, so the form never holds a bitmap whose file failed to save.
                imageBitmap = resultImage;

                // On enregistre la nouvelle photo.

                if (resultImage != null) {

                    // Writes the resized image as PNG bytes, even when the name ends in .jpg: over
                    // the camera's own file, or for a gallery pick into the app's cache, so the
                    // picked image is left as it is.
                    File photoFile = requestCode == PICK_FROM_CAMERA_ETAPE ? new File(path) : new File(activity.getCacheDir(), "tmp_principale_vg.png");

                    // createNewFile does nothing when the file already exists, as with the
                    // camera's file, and the stream below overwrites it.
                    photoFile.createNewFile();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 0 has no effect on the output.
                    resultImage.compress(Bitmap.CompressFormat.PNG, 0, bos);

                    byte[] bytearray = bos.toByteArray();

                    // try-with-resources closes the stream even if the write throws, and that
                    // IOException then reaches the outer catch.
                    try (FileOutputStream outputStream = new FileOutputStream(photoFile)) {

                        outputStream.write(bytearray);

                    }

                }

            } catch (IOException ioException) {

                imageBitmap = null;

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void unused) {

            // Hides the overlay that onSelectFromGalleryResult or onCaptureImageResult showed.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);

            // A photo that could not be read is reported, and the form goes back to having none.
            if (imageBitmap == null) {

                photoImageView.setVisibility(View.GONE);
                ajoutImageTextView.setVisibility(View.VISIBLE);
                new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton("OK", null).show();
                return;

            }

            // The preview loads from mImageUri. For the camera that is the rewritten file. For the
            // gallery it is the picked image, not the cached resized PNG.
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

            }

        }

    }
    
    /**
     * Sends the photo in the background, then shows the confirmation dialog. OK leads to
     * goToSuivi. A failure shows the error message instead.
     */
    public class Publier extends MMAsyncTask {

        /**
         * Built by the validate handler, then sent as a whole to MMWebServices.publierPhoto.
         */
        public MMPhoto photo;
    	
    	/**
    	 * Written by doInBackground and read in onPostExecute to choose between the error and the
    	 * success dialog.
    	 */
    	public MMResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... unused) {

        	resultFlux = MMWebServices.publierPhoto(activity, photo);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

        	// Hides the overlay the validate handler showed before starting this task.
        	activity.mainLoadingLayout.setVisibility(View.GONE);

            // A failed upload is reported and the form stays open, so it can be sent again.
            if (!resultFlux.isAccepted()) {

                new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton("OK", null).show();
                return;

            }
        	
        	// The host activity's goToSuivi runs only when OK is tapped. Closing the dialog
        	// another way leaves the user on this form.
        	new AlertDialog.Builder(activity).setMessage(getString(R.string.Publier_ok)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    activity.goToSuivi();

                }

            }).show();

        }

    }

}
