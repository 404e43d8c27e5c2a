/*
 * Shows VK audio search results as song rows and lets the user expand one row at a time to reveal
 * a control strip for that song. The fragment hands in the result list and the clicked position;
 * the adapter keeps the expanded index and redraws all rows whenever it changes. The strip's two
 * actions either add the song to the account through the shared VkActivity.api on a background
 * task, or start DownloadService to fetch the file.
 */
package com.norvetro.sfnp.vk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.KException;
import com.norvetro.help.Preferences;
import com.norvetro.sfnp.DownloadService;
import com.norvetro.sfnp.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class SearchAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<Audio> audios;
    private final LayoutInflater inflater;
    /**
     * Index of the single expanded row; -1 matches no row because positions start at 0. It starts
     * from the "controll_position" int in the "settings" preferences, or -1 when that key is
     * absent.
     */
    private int controllPosition = -1;

    public SearchAdapter(ArrayList<Audio> audios,Context context){
        inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        this.audios = audios;
        this.context = context;
        this.controllPosition = Preferences.getIntPreferences(context,"settings","controll_position",-1);
    }

    /**
     * The list is swapped and the strip hidden through updateData(-1), so an index from the old
     * results cannot open a row in the new ones.
     */
    public void changeData(ArrayList<Audio> audios)
    {
        this.audios = audios;
        updateData(-1);
    }

    /**
     * Only one row is expanded at a time. Notifying rebinds every visible row, so expanding 5
     * after 3 hides row 3's strip and shows row 5's.
     */
    public void updateData(int controllPosition)
    {
        this.controllPosition = controllPosition;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return audios.size();
    }

    @Override
    public Object getItem(int position) {
        return audios.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when changeData swaps the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // A recycled row already carries its ViewHolder in its tag, which saves repeating the
        // findViewById lookups on every scroll.
        if (view == null) {
            view = inflater.inflate(R.layout.item_song, parent, false);
            holder = new ViewHolder();
            holder.textArtist = ((TextView) view.findViewById(R.id.textSongArtist));
            holder.textTitle = ((TextView) view.findViewById(R.id.textSongName));
            holder.linearControll = ((LinearLayout)view.findViewById(R.id.item_songLinearLayoutControll));
            holder.textDownload = (TextView)view.findViewById(R.id.item_songTextViewDownload);
            holder.textDelete = (TextView)view.findViewById(R.id.item_songTextViewAddDelete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Audio data = audios.get(position);

        // Listeners are rebuilt on each bind of the expanded row because a recycled view may still
        // hold listeners for another song. Collapsed rows keep stale listeners, but their strip is
        // GONE and cannot be tapped.
        if (controllPosition == position)
        {
            holder.linearControll.setVisibility(View.VISIBLE);
            holder.textDelete.setText("Добавить");
            holder.textDelete.setOnClickListener(new AddClickListener(data));
            holder.textDownload.setOnClickListener(new DownloadClickListener(data));
        }else
            holder.linearControll.setVisibility(View.GONE);

        holder.textArtist.setText(data.artist);
        holder.textTitle.setText(data.title);

        return view;
    }

    class AddClickListener implements View.OnClickListener
    {
        private final Audio data;

        AddClickListener(Audio data)
        {
            this.data = data;
        }

        @Override
        public void onClick(View view) {
            new AddTask().execute(data);
        }
    }

    /**
     * Runs the add request off the UI thread behind a dialog the user cannot dismiss, then closes
     * the dialog and reports the outcome in a toast.
     */
    public class AddTask extends AsyncTask<Audio,Void,Boolean>
    {

        private ProgressDialog progress;
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(context);
            progress.setCancelable(false);
            progress.setMessage("добавление...");
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Audio... audios) {
            try {
                // Only the first argument is used. The request goes through the static api held by
                // VkActivity.
                response = VkActivity.api.addAudio(audios[0].aid,audios[0].owner_id,null,null,null);

                return true;
            } catch (JSONException | IOException | KException e) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progress.dismiss();
            // Success needs both a true result and a non-null response; anything else shows the
            // error toast.
            if (aBoolean&&response!=null)
                Toast.makeText(context,"Композиция добавлена",Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context,"Произошла ошибка",Toast.LENGTH_SHORT).show();

        }
    }

    static class ViewHolder {
        TextView textTitle;
        TextView textArtist;
        LinearLayout linearControll;
        TextView textDownload;
        TextView textDelete;
    }

    class DownloadClickListener implements android.view.View.OnClickListener {
        private final Audio data;

        DownloadClickListener(Audio data)
        {
            this.data = data;
        }
        @Override
        public void onClick(View v) {

            Intent downloadIntent = new Intent(context, DownloadService.class);
            downloadIntent.putExtra("_file_url",data.url);
            downloadIntent.putExtra("_file_name",data.title+".mp3");
            downloadIntent.putExtra("_file_type","mp3");
            downloadIntent.putExtra("_file_image", "drawable://"+ R.drawable.ic_audio);
            context.startService(downloadIntent);
        }
    }

    class DownloadClickListener2 implements android.view.View.OnClickListener {

        private final Audio data;

        DownloadClickListener2(Audio data)
        {
            this.data = data;
        }

        @Override
        public void onClick(View v) {

            Intent downloadIntent = new Intent(context, DownloadService.class);
            downloadIntent.putExtra("_file_url",data.url);
            downloadIntent.putExtra("_file_name",data.title+".mp3");
            downloadIntent.putExtra("_file_type","mp3");
            downloadIntent.putExtra("_file_image", "drawable://"+ R.drawable.ic_audio);
            context.startService(downloadIntent);
        }
    }
}
