/*
 * Binds VK video entries to rows that show the title, the player URL, a duration in hours, minutes
 * and seconds, and a preview image. changeData swaps the whole list and redraws. The image is
 * fetched by the shared Universal Image Loader instance.
 */
package com.norvetro.sfnp.vk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvaza.kate.api.Video;
import com.norvetro.sfnp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class VideoAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<Video> videos;
    private final LayoutInflater inflater;
	/**
	 * ImageLoader.getInstance() returns one process-wide loader, so every adapter shares its
	 * configuration and cache.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();

    public VideoAdapter(ArrayList<Video> videos,Context context){
        inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        this.videos = videos;
        this.context = context;
    }

    public void changeData(ArrayList<Video> videos)
    {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.description_video, parent, false);
            holder = new ViewHolder();
            holder.titleText =(TextView) view.findViewById(R.id.titleText);
            holder.lenghtText =(TextView) view.findViewById(R.id.lenghtText);
            holder.sourceText =(TextView) view.findViewById(R.id.sourceText);
            holder.descriptionImage =(ImageView) view.findViewById(R.id.descriptionImage);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Video data = videos.get(position);

        holder.titleText.setText(data.title);
        holder.sourceText.setText(data.player);
        
        String duration = ConvertSecondToHHMMString(data.duration);
        holder.lenghtText.setText(duration);
        
        // The load is requested on every bind, so a recycled ImageView is pointed at the current
        // row's image rather than the previous one.
        imageLoader.displayImage(data.image_big, holder.descriptionImage);

        return view;
    }
    
    /**
     * Seconds are turned into milliseconds and formatted in UTC, so no local offset is added. For
     * example, 3725 becomes 3725000 ms, which gives "01:02:05". HH is the hour of the day, so
     * 90000 s (25 h) is shown as "01:00:00".
     */
    private String ConvertSecondToHHMMString(long secondtTime) {
        String retVel = "";
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(tz);
        retVel = sdf.format(new Date(secondtTime * 1000));
        return retVel;
    }

    static class ViewHolder {
        public TextView titleText;
        public TextView lenghtText;
        public TextView sourceText;
        public ImageView descriptionImage;
    }
}
