/*
 * Builds the ViewPager pages from a list of BannersModel entries, inflating one row_banner view
 * per position. instantiateItem fills each page's text, click-through and media, then adds the
 * page to the container at index 0 and returns that same view as the page key. isViewFromObject
 * matches the key by identity, and destroyItem removes it. Each media URL is the stored "domain"
 * value plus "assets/" plus the entry's image name.
 */
package com.obsanix.onlyo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.util.List;

public class BannerAdapter extends PagerAdapter {

    public Context context;
    public LayoutInflater layoutInflater;
    /**
     * The list is kept as passed in, not copied, and getCount reads its size on each call.
     */
    List<BannersModel> data_array;

    public BannerAdapter(Context context, List<BannersModel> data_array) {
        this.context = context;
        this.data_array = data_array;
    }

    @Override
    public int getCount() {
        return data_array.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        TextView txt;
        TextView vidtxt;
        ImageView img;
        VideoView vid;
        LinearLayout play;


        // The row is inflated with no parent and only attached by container.addView further down.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = layoutInflater.inflate(R.layout.row_banner, null);

        txt = itemView.findViewById(R.id.txt);
        vidtxt = itemView.findViewById(R.id.vidtxt);
        img = itemView.findViewById(R.id.img);
        play = itemView.findViewById(R.id.play);
        vid = itemView.findViewById(R.id.vid);
        // Set some text
        try {
            // Non-empty text is rendered as HTML. If the text is null, the exception is swallowed
            // and txt keeps its layout's default visibility.
            if (!data_array.get(position).getText().equals("")) {
                txt.setVisibility(View.VISIBLE);
                txt.setText(Html.fromHtml(data_array.get(position).getText()));
            }
        } catch (Exception e) {
        }
        try {

            // A tap on the page opens the entry's onclick value in an app chooser only when it
            // starts with "http". Any other value does nothing.
            itemView.setOnClickListener(view -> {
                try {
                    if (data_array.get(position).getOnclick().startsWith("http")) {
                        android.net.Uri uri = android.net.Uri.parse(data_array.get(position).getOnclick());
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the stored
                        // context is not an Activity.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        browserIntent.setData(uri);
                        Intent chooser = Intent.createChooser(browserIntent, "Open With");
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(chooser);
                    }

                } catch (Exception e) {
                    // Logs the first stack frame, for example the NullPointerException thrown when
                    // onclick is null.
                    Log.e("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            });

        } catch (Exception e) {
        }

        try {
            // Any image name containing ".mp4" takes the video path, and its text moves from txt
            // to vidtxt.
            if (data_array.get(position).getImage().contains(".mp4")) {
                if (!data_array.get(position).getText().equals("")) {
                    txt.setVisibility(View.GONE);
                    vidtxt.setText(Html.fromHtml(data_array.get(position).getText()));
                }

                // Glide draws a still from the video URL into img and shows ic_launcher if loading
                // fails.
                Glide.with(context).load(MainActivity.getShared("domain") + "assets/" + data_array.get(position).getImage()).error(R.drawable.ic_launcher).into(img);
                itemView.findViewById(R.id.video).setVisibility(View.VISIBLE);
                play.setVisibility(View.VISIBLE);

                // On tap, stores "videoplay" as "true", hides the still and the button, then plays
                // the same URL in vid with a fresh MediaController anchored to it.
                itemView.findViewById(R.id.play).setOnClickListener(view -> {
                    MainActivity.putShared("videoplay", "true");
                    img.setVisibility(View.GONE);
                    play.setVisibility(View.GONE);
                    MediaController mediaController = new MediaController(context);
                    vid.setVideoPath(MainActivity.getShared("domain") + "assets/" + data_array.get(position).getImage());
                    mediaController.setAnchorView(vid);
                    vid.setMediaController(mediaController);
                    vid.start();
                });
            } else {

                // An empty image name loads nothing, so img keeps its layout default. A null name
                // throws, and the catch below skips the whole media step.
                if (!data_array.get(position).getImage().equals("")) {
                    Glide.with(context).load(MainActivity.getShared("domain") + "assets/" + data_array.get(position).getImage()).error(R.drawable.ic_launcher).into(img);
                }
            }

        } catch (Exception e) {

        }
        // Add the page view to the ViewPager
        container.addView(itemView, 0);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the page view from the ViewPager
        container.removeView((View) object);
    }
}
