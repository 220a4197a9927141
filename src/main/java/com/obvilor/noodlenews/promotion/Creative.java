/*
 * Base type for promotional creatives: it reads the fields shared by every creative from a JSON
 * object and leaves readiness and display to subclasses. A subclass's show is expected to call
 * startShow, which copies the creative's ids, branding and button texts into a Bundle and creates
 * the View that tracks this display. The dialog fragments carry those values through their
 * arguments and saved state. On a button press or cancel, they find the Creative again through
 * NoodleNewsClient.internal(key) by campaign and creative id. They then finish or abort its View
 * and clear it.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Creatives sort by their order field, smallest first.
 */
public abstract class Creative implements Comparable<Creative> {

    public static final String TAG = "[NN]Creative";

    public enum Type {
        TEXT("textalert_creative"),
        IMAGE("image_creative"),
        VIDEO("video_creative"),
        NATIVE("native_creative"),
        UNKNOWN("unknown_creative");

        private String key;
        Type(String key) { this.key = key; }
        @Override
        public String toString() { return key; }

        /**
         * Linear scan over all constants. A key that matches none, including null, yields UNKNOWN,
         * so an unrecognised server type never throws.
         */
        public static Type fromString(String key) {
            for (Type t : EnumSet.allOf(Type.class)) {
                if (t.toString().equals(key)) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * InternalKey's constructor is private, so code outside Creative cannot build one. Calls to
     * NoodleNewsClient.internal here pass this shared instance.
     */
    protected static InternalKey key = new InternalKey();
    public static class InternalKey {
        private InternalKey() {}
    }

    public final Type type;
    public final int id;
    public final Campaign campaign;

    final public String positiveText;
    public String positiveAction;
    public String negativeText;
    private final boolean mIsBranded;
    private final boolean mIsPersistent;

    public int viewCount;
    public int order;
    /**
     * Set by startShow and set back to null by each doAbortView, doNegativeAction or
     * doPositiveAction. A second handler call for the same display therefore dereferences null.
     */
    private View mView;

    public abstract boolean isReady();

    public abstract void show(Activity activity);

    /**
     * Each of id, branded, persistent, positive_action, positive_text and negative_text must be
     * present, or the JSON getters throw JSONException. org.json's getString returns a JSON null
     * as the text "null", which is mapped back to Java null below.
     */
    public Creative(Type t, Campaign c, JSONObject src) throws JSONException {
        type = t;
        campaign = c;
        id = src.getInt("id");
        mIsBranded = src.getBoolean("branded");
        mIsPersistent = src.getBoolean("persistent");

        String posAction = src.getString("positive_action");
        if (posAction.equals("null")) {
            positiveAction = null;
        } else {
            positiveAction = posAction;
        }
        String posText = src.getString("positive_text");
        positiveText = posText.equals("null") ? null : posText;

        String negText = src.getString("negative_text");
        if (negText.equals("null")) {
            negativeText = null;
        } else {
            negativeText = negText;
        }

        // A new creative counts as unviewed, so hasBeenViewed is false until viewCount is raised.
        // The order field keeps its default of 0.
        viewCount = 0;
    }

    /**
     * A null args skips the Bundle writes but still creates a new View, replacing any earlier one.
     * The keys written here are the ones CreativeFragment reads.
     */
    protected void startShow(Activity activity, Bundle args) {
        if (args != null) {
            args.putInt("creative_id", id);
            args.putInt("campaign_id", campaign.id);
            args.putBoolean("branded", mIsBranded);
            args.putString("positive_text", positiveText);
            args.putString("negative_text", negativeText);
        }
        mView = new View(this);
    }


    public boolean hasBeenViewed() {
        return viewCount > 0;
    }

    public boolean isPersistent() {
        return mIsPersistent;
    }

    /**
     * org.json drops a key whose value is put as null, so null texts or action are left out of the
     * output rather than written as null. If building the JSON fails, this returns "{}".
     */
    public String toString() {
        try {
            JSONObject out = new JSONObject();
            out.put("nnid", id);
            out.put("type", type.toString());
            out.put("positive_text", positiveText);
            out.put("negative_text", negativeText);
            out.put("positive_action", positiveAction);
            out.put("is_branded", mIsBranded);
            out.put("is_persistent", mIsPersistent);
            out.put("view_count", viewCount);
            out.put("order", order);
            return out.toString();
        } catch (JSONException e) {
            Timber.e(e.getStackTrace().toString());
            return "{}";
        }
    }

    /////////////////// CreativeFragment ////////////////
    public static class CreativeFragment extends DialogFragment {
        /**
         * These stay -1 only until arguments or saved state are applied. A Bundle missing a key
         * gives 0 instead.
         */
        int campaignId = -1;
        int creativeId = -1;
        boolean branded;
        String positiveText;
        String negativeText;

        /**
         * Reads the same keys that onSaveInstanceState writes, so a recreated fragment can restore
         * its ids from saved state.
         */
        protected void parseBundle(Bundle b) {
            campaignId = b.getInt("campaign_id");
            creativeId = b.getInt("creative_id");
            branded = b.getBoolean("branded");
            positiveText = b.getString("positive_text");
            negativeText = b.getString("negative_text");
        }

        /**
         * The fields are copied before the Bundle is stored, so they are usable as soon as
         * arguments are set.
         */
        @Override
        public void setArguments(Bundle b) {
            creativeId = b.getInt("creative_id");
            campaignId = b.getInt("campaign_id");
            branded = b.getBoolean("branded");
            positiveText = b.getString("positive_text");
            negativeText = b.getString("negative_text");
            super.setArguments(b);
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("creative_id", creativeId);
            outState.putInt("campaign_id", campaignId);
            outState.putBoolean("branded", branded);
            outState.putString("positive_text", positiveText);
            outState.putString("negative_text", negativeText);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NoodleNewsDialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstance) {
            // The dialog uses the theme chosen by setStyle in onCreate.
            Dialog dialog = new Dialog(getActivity(), getTheme());

            Window window = dialog.getWindow();
            if (window != null) {
                // Any failure while changing window flags is only logged, and the dialog is still
                // returned.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        attributes.layoutInDisplayCutoutMode =  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }

                    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                } catch (Exception e) {
                    Timber.e(e.getMessage());
                }
            }

            return dialog;
        }

        /**
         * The dialog is dismissed first, then the creative's View is aborted through the id
         * lookup.
         */
        protected void abortView() {
            getDialog().dismiss();
            doAbortView(campaignId, creativeId);
        }

        /**
         * The positive action runs while the activity is still attached. dismiss does not trigger
         * onCancel, so the negative action is not also recorded.
         */
        protected void positiveClicked() {
            doPositiveAction(campaignId, creativeId, getActivity());
            getDialog().dismiss();
        }

        /**
         * Reached by back or outside touches and by the close and negative buttons, which all call
         * cancel. Each of these ends the View as NEGATIVE.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            doNegativeAction(campaignId, creativeId);
        }
    }

    @Override
    public int compareTo(Creative creative) {
        // Subtraction gives the sign of the comparison. For example, order 2 against order 5 gives
        // -3, so the first sorts earlier.
        return order - creative.order;
    }

    /////////////////////// VisualCreativeFragment ///////////////////////
    public static class VisualCreativeFragment extends CreativeFragment {

        int selectedVisualId = -1;

        public void applyBranding(android.view.View fragmentLayout) {
            if (branded) {
                ImageButton closeButton = fragmentLayout.findViewById(R.id.close_button);
                closeButton.setVisibility(android.view.View.GONE);
            } else {
                fragmentLayout.findViewById(R.id.branded_top_bar).setVisibility(android.view.View.GONE);
                fragmentLayout.findViewById(R.id.branded_bottom_bar).setVisibility(android.view.View.GONE);
            }
        }

        public android.view.View setupDialog(LayoutInflater inflater, int visualId) {
            android.view.View content = inflater.inflate(R.layout.news_visual_layout, null);
            selectedVisualId = visualId;

            // Hide whichever of image/video is not the selected visual
            int notVisualID = R.id.news_image;
            // Only news_image selects the image. Any other id, such as news_video, hides the image
            // and keeps the video.
            if (selectedVisualId == R.id.news_image) notVisualID = R.id.news_video;
            content.findViewById(notVisualID).setVisibility(android.view.View.GONE);
            ImageButton closeButton = content.findViewById(R.id.close_button);
            // Cancelling routes through onCancel, so closing counts as a negative response.
            closeButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    getDialog().cancel();
                }
            });

            Button positiveButton = content.findViewById(R.id.positive_button);
            // A null text means no button. It is disabled as well as hidden, so it cannot be
            // clicked.
            if (positiveText == null) {
                positiveButton.setEnabled(false);
                positiveButton.setVisibility(android.view.View.GONE);
            } else {
                positiveButton.setText(positiveText);
                positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        positiveClicked();
                    }
                });
            }

            Button negativeButton = content.findViewById(R.id.negative_button);
            if (negativeText == null) {
                negativeButton.setEnabled(false);
                negativeButton.setVisibility(android.view.View.GONE);
            } else {
                negativeButton.setText(negativeText);
                negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        getDialog().cancel();
                    }
                });
            }
            return content;
        }
    }

    /**
     * A missing campaign or a View already cleared throws NullPointerException, which is caught so
     * that a late or repeated callback does nothing. A null creative is handled by the overload.
     */
    protected static void doAbortView(int campId, int creativeId) {
        try {
            Creative c = NoodleNewsClient.internal(key).getCampaignById(campId).getCreativeById(creativeId);
            doAbortView(c);
        } catch (NullPointerException e) {
            // Campaign, creative or its view is gone
        }
    }

    /**
     * Same lookup as doAbortView, ending the View as NEGATIVE instead.
     */
    protected static void doNegativeAction(int campId, int creativeId) {
        try {
            Creative c = NoodleNewsClient.internal(key).getCampaignById(campId).getCreativeById(creativeId);
            doNegativeAction(c);
        } catch (NullPointerException e) {
            // Campaign, creative or its view is gone
        }
    }

    /**
     * Same lookup again. The activity is passed through so the positive URI can be opened.
     */
    protected static void doPositiveAction(int campId, int creativeId, Activity activity) {
        try {
            Creative c = NoodleNewsClient.internal(key).getCampaignById(campId).getCreativeById(creativeId);
            doPositiveAction(c, activity);
        } catch (NullPointerException e) {
            // Campaign, creative or its view is gone
        }
    }

    /**
     * The View is cleared after aborting so that later handlers for this display do nothing.
     */
    protected static void doAbortView(Creative c) {
        if (c == null) {
            return;
        }

        c.mView.abort();
        c.mView = null;
    }

    /**
     * A null creative, from a failed lookup, is ignored. Otherwise the View ends as NEGATIVE and
     * is cleared.
     */
    protected static void doNegativeAction(Creative c) {
        if (c == null) {
            return;
        }

        c.mView.finish(View.Action.NEGATIVE);
        c.mView = null;
    }

    protected static void doPositiveAction(Creative c, Activity activity) {
        if (c == null) {
            return;
        }

        // A view still finishes as POSITIVE when there is no URI to open, no activity to open it
        // from or no app that handles it.
        if (c.positiveAction != null) {
            // positiveAction is parsed as a URI and opened with ACTION_VIEW, so the system chooses
            // which app handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.positiveAction));
            try {
                activity.startActivity(intent);
            } catch (NullPointerException | ActivityNotFoundException e) {
                // No activity to start from, or none that handles the URI
            }
        }

        // Clearing mView here pairs with the null-pointer catch in the id-based overloads, so a
        // second click for the same display ends nothing.
        c.mView.finish(View.Action.POSITIVE);
        c.mView = null;
    }
}
