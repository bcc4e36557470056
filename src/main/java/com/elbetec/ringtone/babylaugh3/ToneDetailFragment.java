/*
 * Shows one tone's detail screen: onCreate looks the item up in TonesData.ITEM_MAP by the argument
 * id, and onCreateView starts its download when the file is missing and loads a banner ad sized to
 * the screen height. The play button drives a MediaPlayer whose state is copied into the item's
 * progress, visibility and drawable fields, which updatePlayerView then pushes onto the views. The
 * UpdateTime runnable polls the play position every 100 ms on the handler and resets the item when
 * playback stops. The default ringtone, notification and alarm buttons write a MediaStore row
 * through uriForRingtonManager and set it as the system default, while the contact button opens a
 * picker whose result onActivityResult stores as that contact's custom ringtone. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, refreshes the player view when this
 * item's download completes.
 */
package com.elbetec.ringtone.babylaugh3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.elbetec.ringtone.babylaugh3.data.TonesData;

import java.io.File;

/**
 * A fragment representing a single Ringtone detail screen.
 */
public class ToneDetailFragment extends Fragment  {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The ringtone item this fragment is presenting.
     */
    private TonesData.ToneItem mItem;
    /**
     * Request code shared by the contact button's startActivityForResult and the switch in
     * onActivityResult; the two must match for the pick result to be handled.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 3729;
    /**
     * Created only in onCreateView, yet onPause, onResume and onDestroy call it without a null
     * check, so they rely on onCreateView having run first.
     */
    private AdViewHelper mAdViewHelper;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * UpdateTime runs there and may touch the progress bar.
     */
    private Handler handler = new Handler();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ToneDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without ARG_ITEM_ID, mItem stays null and onCreateView hides the content layout instead
        // of showing the player.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = TonesData.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
        }

        /* Register for received local broadcasts */
        LocalBroadcastManager.getInstance(MyApplicaton.getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(MyApplicaton.DOWNLOAD_COMPLETE_NOTIFICATION));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_tone_detail, container, false);
        AdSize bannerSize;

        // Banner Ad.
        // should show medium_rectangle or smart banner ad ...
        View mrLayout = rootView.findViewById(R.id.mrLayout);

        DisplayMetrics display = this.getActivity().getResources().getDisplayMetrics();
        // Converts the screen height from pixels to dp; for example 1920 px at density 3.0 gives
        // 640 dp.
        int screenHeight = (int) (display.heightPixels / display.density);

        // Half the dp height picks the ad size: 640 dp gives 320, at least 260, so a medium
        // rectangle; 480 px at density 1.5 gives 320 dp, half is 160, so a smart banner.
        if ((screenHeight / 2) >= 260) {
            bannerSize = AdSize.MEDIUM_RECTANGLE;
        } else {
            // scale size of the layout, and use smart banner
            bannerSize = AdSize.SMART_BANNER;
            // The cast requires mrLayout to sit inside a LinearLayout; the container is then
            // shrunk to 100 dp, which is 200 px at density 2.0.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mrLayout.getLayoutParams();
            params.height = (int) (100 * display.density);
            mrLayout.setLayoutParams(params);
        }

        // The helper fills mrLayout with a banner of the chosen size, using the ad unit id from
        // resources, and refresh starts the first load.
        mAdViewHelper = new AdViewHelper(this.getActivity(), (LinearLayout) mrLayout, bannerSize, this.getResources().getString(R.string.admob_banner_list));
        mAdViewHelper.refresh();


        // These fields must be set before updatePlayerView below, which reads both of them.
        playButton = (ImageButton) rootView.findViewById(R.id.playButton);
        progressBar = (ProgressBar) rootView.findViewById(R.id.playProgressBar);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButtonClicked(view);
            }
        });


        // Show the ringtone name and player state.
        if (mItem != null) {
            // The download runs on its own; its completion arrives as the local broadcast handled
            // by mMessageReceiver, which redraws the player.
            if (!mItem.isFileDownloaded()) {
                mItem.download();
            }

            TextView nameTextView = (TextView) rootView.findViewById(R.id.ringtone_name_textview);
            nameTextView.setText(mItem.getName());
            // The item object comes from the static ITEM_MAP and keeps its player fields across
            // screens, so it is reset before updatePlayerView draws it.
            mItem.resetStatus();
            updatePlayerView();
            rootView.findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.contentLayout).setVisibility(View.GONE);
        }

        // background gradient
        rootView.setBackgroundDrawable(MyApplicaton.myGradientDrawable);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached here rather than in onCreateView because setupButtonActions reads
        // getView(), which is only set once onCreateView has returned; each start replaces the
        // previous listeners.
        if (mItem != null) {
            setupButtonActions();
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so the ad is
        // only active between the two calls.
        this.mAdViewHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mAdViewHelper.resume();
    }

    @Override
    public void onDestroy() {
        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(MyApplicaton.getContext()).unregisterReceiver(mMessageReceiver);
        // Releasing here stops any sound and, on the max-volume path, puts the alarm stream volume
        // back.
        this.releaseMediaPlayer();
        this.mAdViewHelper.destroy();
        super.onDestroy();
    }

    private void setupButtonActions() {

        // Called from onStart, when the view built in onCreateView exists, so rootView is not null
        // here.
        View rootView = this.getView();

        final Button standardButton = (Button) rootView.findViewById(R.id.standardButton);
        standardButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null file path means the tone is not on disk yet; every button below makes the
                // same check before doing anything.
                File ring = mItem.getFilePath();
                if ( ring == null) {
                    Toast.makeText(getActivity(), "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT ).show();
                } else {
                    try {
                        // Any exception from the MediaStore write or the settings update lands in
                        // the catch and is shown as a long toast.
                        Uri  newUri  = uriForRingtonManager(RingtoneType.RINGTONE);
                        RingtoneManager.setActualDefaultRingtoneUri(MyApplicaton.getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                        Toast.makeText(getActivity(),  "Standard Ringtone Set - OK", Toast.LENGTH_SHORT).show();

                    } catch ( Exception ex) {
                        Toast.makeText(getActivity(), "Standard Ringtone Setting Failed: \n"+ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        final Button contactButton = (Button) rootView.findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File ring = mItem.getFilePath();
                if ( ring == null) {
                    Toast.makeText(getActivity(), "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT ).show();
                } else {

                    // Picks one contact; the chosen contact's Uri returns in onActivityResult
                    // under CONTACT_CHOOSER_ACTIVITY_CODE.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("vnd.android.cursor.dir/contact");
                    startActivityForResult(intent, CONTACT_CHOOSER_ACTIVITY_CODE);
                }
            }
        });


        final Button notificationButton = (Button) rootView.findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File ring = mItem.getFilePath();
                if ( ring == null) {
                    Toast.makeText(getActivity(), "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Uri newUri  = uriForRingtonManager(RingtoneType.NOTIFICATION);
                        RingtoneManager.setActualDefaultRingtoneUri(MyApplicaton.getContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);
                        Toast.makeText(getActivity(),  "Notification Ringtone Set - OK", Toast.LENGTH_SHORT).show();
                    } catch ( Exception ex) {
                        Toast.makeText(getActivity(), "Notification Ringtone Setting Failed: \n"+ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        Button alarmButton = (Button) rootView.findViewById(R.id.alarmButton);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File ring = mItem.getFilePath();
                if ( ring == null) {
                    Toast.makeText(getActivity(), "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Uri newUri  = uriForRingtonManager(RingtoneType.ALARM);
                        RingtoneManager.setActualDefaultRingtoneUri(MyApplicaton.getContext(),RingtoneManager.TYPE_ALARM, newUri);
                        Toast.makeText(getActivity(),  "Alarm Ringtone Set - OK", Toast.LENGTH_SHORT).show();
                    } catch ( Exception ex) {
                        Toast.makeText(getActivity(), "Alarm Ringtone Setting Failed: \n"+ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        Button shareButton = (Button) rootView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File ring = mItem.getFilePath();
                if ( ring == null) {
                    Toast.makeText(getActivity(), "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Sharing gives the file's MediaStore row (inserted without ringtone flags
                        // when it has none) these values and shares its content Uri as the stream.
                        ContentValues values = new ContentValues();
                        // Same columns as uriForRingtonManager writes, but without the four IS_
                        // flags.
                        values.put(MediaStore.MediaColumns.DATA, ring.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, mItem.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                        values.put(MediaStore.MediaColumns.SIZE, ring.length());
                        values.put(MediaStore.Audio.Media.ARTIST, ToneDetailFragment.this.getString(R.string.app_name));
                        // getContentUriForPath chooses the internal or external audio table from
                        // the file's path.
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ring.getAbsolutePath());
                        Uri newUri = MyApplicaton.mediaRowFor(uri, values);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("audio/mp3");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, newUri);
                        // createChooser always shows the app picker, even when one app could take
                        // the share.
                        ToneDetailFragment.this.startActivity(Intent.createChooser(shareIntent, "Share Ringtone"));
                    } catch ( Exception e) {
                        Toast.makeText(getActivity(), "Share Failed with Error: \n" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    /**
     * Selects which of the three MediaStore flags uriForRingtonManager sets to true.
     */
    enum RingtoneType { RINGTONE, NOTIFICATION, ALARM }

    /**
     * Each call marks the MediaStore audio row of the item's file (inserted when it has none) and
     * returns its Uri. mItem.getFilePath() must be non-null, which every caller checks first.
     */
    Uri uriForRingtonManager( RingtoneType rt) {
        // For each of the three constants exactly one flag becomes true, and the other two are
        // still written as false; a null rt throws at the switch.
        Boolean IS_ALARM = false;
        Boolean IS_NOTIFICATION = false;
        Boolean IS_RINGTONE = false;

        switch( rt ) {
            case RINGTONE:
                IS_RINGTONE = true;
                break;
            case NOTIFICATION:
                IS_NOTIFICATION = true;
                break;
            case ALARM:
                IS_ALARM = true;
                break;
        }
        File ring = mItem.getFilePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ring.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, mItem.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, ring.length());
        values.put(MediaStore.Audio.Media.ARTIST, this.getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, IS_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, IS_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, IS_ALARM);
        // The row is also marked as not music, whichever type is requested.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ring.getAbsolutePath());
        return MyApplicaton.mediaRowFor(uri, values);
    }

    // ----- MARK: Player Actions  ------

    private MediaPlayer mediaPlayer;

    /**
     * Holds the alarm stream volume read before it is forced to maximum; releaseMediaPlayer writes
     * it back.
     */
    private int originalVolume = 3;
    private int maxTime;
    private int curTime;
    /**
     * When true, playback goes through the alarm stream at full volume instead of
     * MediaPlayer.create.
     */
    private Boolean shouldUseMaxVolume = false;

    private ImageButton playButton = null;
    private ProgressBar progressBar = null;

    /**
     * The item carries the player state, so the view can be redrawn from it at any time, including
     * from the broadcast receiver.
     */
    private void updatePlayerView() {

        progressBar.setVisibility(mItem.progressBarVisibility);
        playButton.setImageResource(mItem.buttonImageDrawable);
    }

    /**
     * Clicks do nothing until the file is downloaded; otherwise it has three branches: no player
     * creates and starts one, a playing one pauses, and a paused or finished one restarts.
     */
    private void playButtonClicked(View button) {
        if (mItem.isFileDownloaded()) {

            if (mediaPlayer == null) {
                CreateMeidaPlayerForItem(mItem);
            } else {
                if (mediaPlayer.isPlaying()) {
                    // After pause, isPlaying is false, so the next UpdateTime run resets the item
                    // and stops rescheduling itself.
                    pauseMediaplayerForItem(mItem);
                } else {
                    // Restart always seeks to 0, so resuming after a pause plays from the
                    // beginning rather than from where it stopped.
                    restartMediaplayerForItem(mItem);
                }
            }

            updatePlayerView();
            // Starts the polling loop that moves the progress bar; it only runs while a player
            // exists.
            updateProgressOfProgressBar();
        }
    }

    private void pauseMediaplayerForItem(TonesData.ToneItem item){
        mediaPlayer.pause();
        item.progress = 0;
        item.progressBarVisibility = View.GONE;
        item.buttonImageDrawable = R.drawable.play;
    }


    private void restartMediaplayerForItem(TonesData.ToneItem item){
        mediaPlayer.seekTo(0);
        mediaPlayer.start();

        item.progress = 0;
        item.progressBarVisibility = View.VISIBLE;
        item.buttonImageDrawable = R.drawable.pause;
    }

    /**
     * Any earlier player is released first, so at most one is held at a time.
     */
    private void CreateMeidaPlayerForItem (TonesData.ToneItem item) {

        releaseMediaPlayer();

        String toneFileName = item.getFileName();
        File cacheDir = MyApplicaton.getContext().getCacheDir();
        // The file is read from the app cache directory under the item's file name.
        File targetFile = new File(cacheDir + "/" + toneFileName);

        if (shouldUseMaxVolume == false ) {
            // MediaPlayer.create returns an already prepared player, or null if the source cannot
            // be opened.
            mediaPlayer =  MediaPlayer.create(MyApplicaton.getContext(), Uri.parse(targetFile.toString()));
        } else {
            AudioManager amanager =( AudioManager )(MyApplicaton.getContext().getSystemService(Context.AUDIO_SERVICE));
            int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            originalVolume = amanager.getStreamVolume(AudioManager.STREAM_ALARM);

            // Flag 0 changes the alarm volume without showing the system volume UI.
            amanager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            try {
                mediaPlayer.setDataSource(MyApplicaton.getContext(), Uri.parse(targetFile.toString()));
                mediaPlayer.prepare();
            }  catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        // A file that does not decode gives no player: nothing plays and the button stays on play.
        if (mediaPlayer == null)
            return;
        // Starting from 0 and setting the pause icon makes a newly created player look the same as
        // a restarted one.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();

        item.progress = 0;
        item.progressBarVisibility = View.VISIBLE;
        item.buttonImageDrawable = R.drawable.pause;
    }


    /**
     * Setting the field to null makes the next play click build a new player; the volume is
     * restored only when a player existed.
     */
    public void releaseMediaPlayer() {
        if (  mediaPlayer != null ) {
            mediaPlayer.release();
            mediaPlayer = null;

            if ( shouldUseMaxVolume ) {
                // put back the original volume
                AudioManager amanager =( AudioManager )(MyApplicaton.getContext().getSystemService(Context.AUDIO_SERVICE));
                amanager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
            }
        }
    }

    public void updateProgressOfProgressBar() {
        if (mediaPlayer == null)
            return;
        // Progress is kept in tenths of a second: a 5300 ms tone gives a maximum of 53, and a
        // position of 2100 ms gives a progress of 21.
        maxTime = mediaPlayer.getDuration();
        curTime = mediaPlayer.getCurrentPosition()/100;
        progressBar.setMax(maxTime/100);
        progressBar.setProgress(curTime);
        // Runs UpdateTime on the handler's thread, which then keeps itself going every 100 ms.
        handler.post(UpdateTime);
    }

    Runnable UpdateTime = new Runnable() {
        public void run() {
            // The 100 ms delay matches the 100 ms unit of the progress values, so each tick can
            // move the bar one step.
            if ( mediaPlayer != null && mediaPlayer.isPlaying()) {
                curTime = mediaPlayer.getCurrentPosition()/100;
                progressBar.setProgress(curTime);
                handler.postDelayed(this, 100);
            } else {
                // When playback has finished, been paused or released, the item and views return
                // to the idle state and the loop ends because nothing is posted again.
                mItem.resetStatus();
                updatePlayerView();
            }
        }
    };


    // Our handler for received Intents. This will be called whenever an Intent
    // with the action "DOWNLOAD_COMPLETE_NOTIFICATION" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String id = intent.getStringExtra(MyApplicaton.DOWNLOADED_ITEM_ID_KEY);
            // Both this lookup and onCreate read the same ITEM_MAP, so the same id yields the same
            // object and the identity check picks out this screen's item.
            TonesData.ToneItem item = TonesData.ITEM_MAP.get(id);

            if ( item == mItem) {
                updatePlayerView();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the contact chooser result is handled; other request codes pass through after
        // super.
        switch (requestCode) {
            case CONTACT_CHOOSER_ACTIVITY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri contactData = data.getData();
                        // The last segment of the picked contact Uri, e.g. "42" from a Uri ending
                        // in /contacts/42.
                        String contactId = contactData.getLastPathSegment();

                        final String[] PROJECTION = {
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.Contacts.HAS_PHONE_NUMBER };

                        Cursor cursor = getActivity().getContentResolver().query(contactData, PROJECTION, null, null, null);
                        // The return value is not checked. On an empty cursor the getString call
                        // throws, and the exception lands in the catch below as a toast, after the
                        // cursor is closed.
                        String contactID, contactDisplayName;
                        try {
                            cursor.moveToFirst();
                            contactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            contactDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        } finally {
                            cursor.close();
                        }
                        // The contact row to update is addressed by the _ID read from the cursor.
                        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactID);

                        ContentValues values = new ContentValues();
                        File filePath = mItem.getFilePath();
                        String fileValue = Uri.fromFile(filePath).toString();
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
                        values.put(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, fileValue );

                        // The update on the contact row writes the ringtone value; any exception
                        // on the way is shown as a toast with its message.
                        getActivity().getContentResolver().update(contactUri, values, null, null);
                        Toast.makeText(getActivity(), "Ringtone assigned to: "+contactDisplayName, Toast.LENGTH_SHORT).show();
                    } catch ( Exception ex ) {
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
                break;
        }
    }
}
