/*
 * Reads a url on top of the common creative fields and shows image and video creatives in one
 * dialog fragment. show packs the url and the id of the view to display into the fragment's
 * arguments. The fragment reads them back in onCreateView, so they are still there after
 * recreation. A video that fails to play ends the showing through abortView rather than counting
 * it.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.obvilor.noodlenews.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image or video creative, shown as the visual dialog.
 */
public class VisualCreative extends Creative {

    public final String url;

    public VisualCreative(Type t, Campaign c, JSONObject src) throws JSONException {
        super(t, c, src);
        String u = src.getString("url");
        // The feed writes the text null for a missing url; it becomes a real null, so isReady
        // reports false.
        if (u.equals("null")) {
            url = null;
        } else {
            url = u;
        }
    }

    @Override
    public boolean isReady() {
        return url != null;
    }

    @Override
    public void show(Activity activity) {
        Bundle args = new Bundle();
        // startShow fills the bundle first; url and visual_id are added after it and travel in the
        // same arguments.
        startShow(activity, args);
        args.putString("url", url);
        args.putInt("visual_id", type == Type.VIDEO ? R.id.news_video : R.id.news_image);
        VisualFragment fragment = new VisualFragment();
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), TAG);
    }

    public static class VisualFragment extends VisualCreativeFragment {

        @Override
        public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            Bundle args = getArguments();
            android.view.View content = setupDialog(inflater, args.getInt("visual_id"));
            Uri uri = Uri.parse(args.getString("url"));
            if (selectedVisualId == R.id.news_image) {
                ImageView image = content.findViewById(R.id.news_image);
                image.setImageURI(uri);
            } else {
                VideoView video = content.findViewById(R.id.news_video);
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error handled, so VideoView shows no error
                        // dialog of its own.
                        abortView();
                        return true;
                    }
                });
                video.setVideoURI(uri);
                video.start();
            }
            applyBranding(content);
            return content;
        }
    }
}
