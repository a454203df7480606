package com.mivorio.dev540217.app705188;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, as the row click listener that starts
 * playback through onItemClick, and as the builder of each row's context menu through
 * onCreateTrackMenu; the adapter is created with this activity passed for those roles in
 * refreshTrackList.
 */
public class Audio225354 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.TrackMenuListener
{
    /* Task to sync the track list with the cache. */
    final class PlaylistSyncTask
        extends AsyncTask
    {
        /**
         * Must be assigned before execute() is called, because doInBackground dereferences it
         * without a check; cacheConnection sets it right after creating the task.
         */
        Audio225354 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            final int             count;
            boolean               listChanged;
            CacheItem             cacheItem;
            AudioItem             item;
            AudioItem             currentItem;
            boolean               currentPlaylist;
            boolean               isMatchingTrack;
            CacheItem.CacheState  cacheState;
            boolean               isSaved;
            String                uri;

            // With no playlist or no bound cache service there is nothing to compare, so the task
            // reports no change and the adapter is left alone.
            if (owner.playlist == null || owner.cacheService == null)
            {
                listChanged = false;
            }
            else
            {
                // The saved flag of a cached item survives only when this cache preference is on
                // and the file at the cache path still exists; autoDownload decides whether queued
                // items are restarted below.
                final boolean autoDelete = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // The service's current track only counts when the service plays this same
                    // playlist; otherwise an empty item is used for the per-item isSameTrack
                    // comparison, so no row is treated as the one playing.
                    currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    currentItem = (currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    count = owner.playlist.size();
                    listChanged = false;

                    for (int i = 0; i < count; i++)
                    {
                        // onStop cancels the task, so the loop checks on every item and stops
                        // early; a cancelled task still returns its partial flag but onPostExecute
                        // ignores it.
                        if (isCancelled()) { break; }

                        item = owner.playlist.getItem(i);
                        // A null entry is skipped without affecting the change flag.
                        if (item == null) { continue; }

                        uri = item.uri;
                        isMatchingTrack = item.isSameTrack(currentItem);

                        // Only items already known to the cache have a cache record whose saved
                        // flag and state can be checked and corrected.
                        if (owner.cacheService.isInCache(uri))
                        {
                            cacheItem = owner.cacheService.getCacheItem(uri);

                            isSaved = cacheItem.saved;
                            // Example: an item marked saved whose file was deleted from the cache
                            // folder fails the exists() test, so its saved flag is cleared and the
                            // list is marked for redraw; with the preference off the flag is
                            // cleared even when the file is still there.
                            if (isSaved &&
                                !(autoDelete && owner.cacheService != null &&
                                  uri != null && uri.length() > 0 && new File(owner.cacheService.getItemPath(uri)).exists()))
                            {
                                owner.cacheService.setItemSaved(uri, false);
                                listChanged = true;
                            }

                            cacheState = cacheItem.state;
                            // Queued entries are restarted only for downloadable items that are
                            // not live streams, since a live stream has no finite file to cache;
                            // the arguments match those used by the Save menu action.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                /* Only the current track may stay playing or streaming. */
                                if (!currentPlaylist || !isMatchingTrack)
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        // For the track the service is on, the cache state is overwritten from the
                        // live player: streaming playback becomes STREAMING, other playback
                        // PLAYING, a pause PAUSED; a stopped player leaves the record untouched.
                        // The change flag is set in these branches even when the state was already
                        // equal, so a playing or paused track always causes one redraw per sync.
                        if (currentPlaylist && isMatchingTrack)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    listChanged = true;
                                }
                                else
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    listChanged = true;
                                }
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    /* Without a service only the saved state of the cached items is verified. */
                    count = owner.playlist.size();
                    // Without a bound audio service no row can be the playing one, so only the
                    // saved-flag check from the branch above is repeated.
                    listChanged = false;

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) { break; }

                        item = owner.playlist.getItem(i);
                        if (item == null) { continue; }

                        uri = item.uri;
                        // Items the cache does not know are skipped before getCacheItem is called.
                        if (!owner.cacheService.isInCache(uri)) { continue; }

                        if (!owner.cacheService.getCacheItem(uri).saved) { continue; }

                        // Same rule as in the service branch: keep the saved flag only when the
                        // cache preference is on and the cached file exists.
                        if (!(autoDelete && owner.cacheService != null &&
                              uri != null && uri.length() > 0 && new File(owner.cacheService.getItemPath(uri)).exists()))
                        {
                            owner.cacheService.setItemSaved(uri, false);
                            listChanged = true;
                        }
                    }
                }
            }

            // The task is a raw AsyncTask, so the result travels as an Object and is unboxed again
            // in onPostExecute.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object objectResult)
        {
            Boolean         listChanged = (Boolean)objectResult;
            RecyclerView.Adapter adapter;

            if (!isCancelled() && listChanged && owner.trackList != null)
            {
                adapter = owner.trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /* Detect and respond to playlist manager events. */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager service: a loaded or expanded playlist replaces the
         * activity's playlist, a failed load starts an expansion from resources, and an expansion
         * error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist                    playlist;
            String                      action = intent.getAction();
            PlaylistStatus              playlistStatus;
            Playlist.RepeatMode         repeatMode;
            Playlist.ShuffleMode        shuffleMode;
            String                      statusName;
            boolean                     currentPlaylist;

            if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, because the comparison must use
                // the old playlist. Result is false when the service is not bound, true when the
                // service has no playlist, and otherwise true only when the service plays the
                // playlist this screen showed until now.
                currentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !Audio225354.this.audioService.getPlaylist().isSamePlaylist(Audio225354.this.playlist)));

                // The stored user modes win over whatever modes the loaded file carried, so both
                // are read from preferences before the new playlist is installed.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                playlist = Audio225354_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio225354.this.playlist = playlist;
                    Audio225354.this.playlist.repeatMode = repeatMode;
                    Audio225354.this.playlist.shuffleMode = shuffleMode;

                    // Order matters: applyPlaylist needs the new object already in the field so
                    // its isSameObject test compares the service's playlist with the new one, and
                    // refreshTrackList then rebinds the adapter to it before the indicators are
                    // redrawn.
                    applyPlaylist(Audio225354.this.playlist);
                    refreshTrackList();
                    updateIndicators();
                    // Publishes the playlist to the manager and asks it to save, so the file
                    // reflects the modes just applied.
                    savePlaylist();

                    if (currentPlaylist)
                    {
                        // Only when this screen owned the service's playback is the service
                        // switched over to the new playlist instance.
                        Audio225354.this.audioService.setPlaylist(Audio225354.this.playlist);
                        Audio225354.this.audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service was paused on this playlist while the load ran, the elapsed
                    // time blinks again as it would after a pause broadcast.
                    if (Audio225354.this.audioService != null && Audio225354.this.isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the playlist from the resource arrays
                // through the manager; its answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install sequence as for a loaded playlist, but without savePlaylist because
                // expandPlaylist already asks the manager to save after expanding, and without the
                // seek bar refresh.
                currentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !Audio225354.this.audioService.getPlaylist().isSamePlaylist(Audio225354.this.playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                playlist = Audio225354_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio225354.this.playlist = playlist;
                    Audio225354.this.playlist.repeatMode = repeatMode;
                    Audio225354.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio225354.this.playlist);
                    refreshTrackList();
                    updateIndicators();

                    if (currentPlaylist)
                    {
                        Audio225354.this.audioService.setPlaylist(Audio225354.this.playlist);
                        Audio225354.this.audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh spinner started by
                // expandPlaylist ends in both cases.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusName = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send enum names unchanged.
                    playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                    // Only an expansion error has a visible effect here: the spinner started by
                    // expandPlaylist is stopped; other statuses are ignored.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    /* Detect RINGTONE_SET and ERROR events. */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone-service outcomes registered in onStart are recognised here; neither
            // branch changes the screen.
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /* Detect and respond to STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, POSITION_CHANGED and ERROR broadcasts. */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Mirrors the audio service's state in the control bar and in the list rows.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String                  action = intent.getAction();
            String                  stateName;
            AudioService.PlaybackState  state;
            int                     seekTo;
            String                  nowPlaying;
            String                  errorMessage;
            RecyclerView.Adapter    adapter;

            // Broadcasts are ignored unless the bound service plays this activity's playlist, so
            // playback of any other playlist cannot alter these controls.
            if (!isPlaylistActive()) { return; }

            if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action))
            {
                stateName = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name, so the service must always send a
                // valid state name.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                case Paused:
                    /* Go back to displaying the play button. */
                    updatePlayPauseVisibility(false);
                    startBlinking();
                    break;
                case Playing:
                    updateSeekBar();
                    /* Display the pause button. */
                    updatePlayPauseVisibility(true);
                    stopBlinking();
                    break;
                case Preparing:
                    // Preparing a new track shows its title at once and zeroes the progress,
                    // because no position broadcast has arrived for it yet.
                    if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
                    /* Display the pause button. */
                    updatePlayPauseVisibility(true);
                    stopBlinking();
                    /* Reset the progress indicators. */
                    if (seekBar != null) { seekBar.setProgress(0); }
                    setCurrentTimeText("0:00");

                    break;
                case Stopped:
                    // Stopped resets progress, shows the play button and ends any pause blinking.
                    resetProgress();
                    /* Go back to displaying the play button. */
                    updatePlayPauseVisibility(false);
                    stopBlinking();

                    // The title is blanked only when it shows real text; an empty title or the
                    // no-track message is left as it is.
                    if (statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                    }
                    else
                    {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // The rows draw their own playing or paused markers, so every state change redraws
                // the list; the list view is used without a null check and must exist by the time
                // receivers are registered.
                adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position shares its unit with the duration that updateSeekBar sets as
                    // the seek bar maximum; a missing extra reads as 0.
                    seekTo = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                }
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message; while the player is stopped, any
                // other text replaces a real title with an empty one, matching the Stopped
                // handling of STATE_CHANGED.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) { nowPlaying = ""; }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action))
            {
                // An error message from the service is shown in the title line in place of the
                // track name.
                errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                if (errorMessage != null) { setTrackTitle(errorMessage); }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the playlist inside the audio
     * service, redraws the indicator, persists the choice and optionally shows ack as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode    shuffleMode, String ack)
    {
        SharedPreferences   prefs;
        SharedPreferences.Editor    editor;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the playlist immediately; SEQUENTIAL only changes the mode
            // field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }

        Playlist    currentPlaylist = null;

        if (audioService != null) { currentPlaylist = audioService.getPlaylist(); }

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the activity's
            // playlist, so when both hold the same order, for example the same object just
            // shuffled above, the order is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true))
            {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored in the shared named preferences file, which getShuffleMode reads before looking
        // at any playlist; commit() writes synchronously so a read right after sees the new value.
        prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu items pass null here so no toast appears; the on-screen shuffle button passes a
        // confirmation text.
        if (ack != null && ack.length() > 0) { showToast(ack); }
    }

    /**
     * SHUFFLE keeps whatever icon the button has and only tints it with the active color; every
     * other mode restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode   shuffleMode)
    {
        ImageButton     shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) { return; }

        switch (shuffleMode)
        {
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode   repeatMode)
    {
        ImageView   repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage == null) { return; }

        switch (repeatMode)
        {
        case OFF:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            // The SRC_IN filter set here replaces the filter from the previous call, so the final
            // tint is activeColor.
            repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Sends the repeat mode to the service and to the playlist, redraws the indicator and persists
     * the mode under REPEAT_MODE in the same preferences file used for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode     repeatMode, String ack)
    {
        SharedPreferences   prefs;
        SharedPreferences.Editor    editor;

        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        updateRepeatIndicator(repeatMode);

        prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (ack != null && ack.length() > 0) { showToast(ack); }
    }

    /**
     * Second step of the set-as-sound chain: needs storage permission before setItemAsSound runs.
     * The group constant doubles as the permission request code, and the pending fields carry the
     * track to onRequestPermissionsResult, which runs later in a separate callback.
     */
    private void requestStorageThenApply(final int sound, final int trackIndex)
    {
        pendingRequestCode = sound;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, a confirm dialog explains the request first;
            // only its OK button asks for the permission, and any other button or a cancel clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialogInterface, int which)
                                      {
                                          switch (which)
                                          {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(Audio225354.this,
                                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingRequestCode);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialogInterface)
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else
            {
                // No rationale needed: the system permission dialog is shown directly and the
                // answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
            }
        }
        else
        {
            // Permission already held: the chosen group maps straight to the sound type, the sound
            // is applied now, and the pending fields are reset because no callback will follow.
            switch (sound)
            {
            case GROUP_RINGTONE:
                setItemAsSound(trackIndex, TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION:
                setItemAsSound(trackIndex, TYPE_NOTIFICATION_SOUND);
                break;
            case GROUP_ALARM:
                setItemAsSound(trackIndex, TYPE_ALARM_SOUND);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 no special grant exists, so the method returns true; from API 23 on,
     * Settings.System.canWrite decides whether system sound settings may be changed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Audio225354.this) : true;
    }

    /**
     * First step of the set-as-sound chain when write-settings access is missing. After
     * confirmation the system settings screen opens for this package; on return onActivityResult
     * checks the grant again and continues with requestStorageThenApply using the pending fields
     * stored here.
     */
    private void requestWriteSettings(final int sound, final int trackIndex)
    {
        pendingRequestCode = sound;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialogInterface, int which)
                              {
                                  Intent  intent;

                                  switch (which)
                                  {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                                      startActivityForResult(intent, MANAGE_WRITE_SETTINGS_CODE);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialogInterface)
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Derives the active and inactive tints for the control bar and applies them. A foreground of
     * -1 means no color was supplied, so the active color comes from the toolbar theme's text
     * color; if the theme attribute resolves to 0 the previous active color is kept.
     */
    private void applyToolbarColors(int toolbarForeground)
    {
        int     themeResId;

        if (toolbarForeground == -1)
        {
            themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) { activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId)); }
        }
        else
        {
            activeColor = toolbarForeground;
        }

        // The inactive tint defaults to the active one and becomes the theme's secondary text
        // color when the toolbar theme is found; the shuffle and repeat indicators start in it
        // until updateIndicators picks their real state.
        inactiveColor = activeColor;
        themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) { inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor); }

        ImageView   imageView;
        TextView    textView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(activeColor); }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(activeColor); }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) { imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) { imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(activeColor); }
    }

    /**
     * Reuses one Toast object, so quick repeated taps replace the visible text instead of queueing
     * a line of toasts; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() == 0) { return; }

        if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument; a cancel through back or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
    {
        new AlertDialog.Builder(this).
            setMessage(text).
            setPositiveButton(android.R.string.ok, click).
            setNegativeButton(android.R.string.cancel, click).
            setOnCancelListener(cancel).
            create().show();
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml; onPrepareDialog uses this
     * to decide whether a live stream's metadata is fetched or default info is shown.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    // The steps the track-info helpers (ShoutcastCallback, NTMRLoaderCallback) take around filling
    // the fields: the finished task and the pending item are dropped, and the dialog opens scrolled
    // to the top.
    void dismissTrackInfoProgress()
    {
        // With the task reference gone, a later cancel of the progress dialog skips its cancel
        // logic, since that listener acts only while infoTask is set.
        infoTask = null;
    }

    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        pendingInfoItem = null;
    }

    /**
     * Fills the fields that onPrepareDialog shows in the info dialog. Without metadata only the
     * item title is used and the stream section stays empty; with metadata a non-empty song title
     * is appended after a blank line, for example a title "Radio" and song "Tune" give "Radio", a
     * blank line, then "Tune".
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metaData)
    {
        String  newLine = System.getProperty("line.separator");

        // The empty metadata is recognised by reference comparison with TrackMetadata.empty(),
        // next to the null case.
        if (metaData == null || metaData == TrackMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            if (metaData.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + metaData.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Builds a five-line stream section: online or offline from streamStatus being
            // non-zero or zero, then current and unique listeners, peak, maximum and bitrate,
            // joined with the platform line separator.
            trackInfoShoutcast =
                (metaData.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + newLine +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + newLine +
                getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + newLine +
                getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
        }

        // Artist, album and year are cleared on every call, so onPrepareDialog hides those
        // sections; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callable from a background callback: the work is posted to uiHandler, which belongs to the
     * UI thread. It replaces the progress dialog with the info dialog and clears the fetch state
     * first so the progress-dialog cancel logic no longer applies.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (uiHandler != null) { uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog both dismisses the progress dialog and discards it, so the next
                    // track-info request builds a fresh one.
                    removeDialog(3);

                    setTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog returns early for the info
                    // dialog unless this flag is true; the dialog's OK and cancel handlers reset
                    // it.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the maximum age passed to the manager when loading the
     * saved playlist file in onCreate and onRestart.
     */
    private static final long               PLAYLIST_TTL = 1000 * 60 * 60 * 24; /* 24 hours. */
    /**
     * Preference keys inside the shared named preferences file; the stored values are enum names
     * read back with valueOf.
     */
    private static final String             PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String             REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code of the system write-settings screen; onActivityResult matches it to continue
     * the set-as-sound chain.
     */
    private static final int                MANAGE_WRITE_SETTINGS_CODE = 50;

    /**
     * Sent as the RINGTONE_TYPE extra; 1, 2 and 4 are the values of RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int                TYPE_RINGTONE = 1;
    private static final int                TYPE_NOTIFICATION_SOUND = 2;
    private static final int                TYPE_ALARM_SOUND = 4;

    private static boolean                  firstLaunch = true;

    /**
     * Static, so one helper instance is shared by all instances of this activity;
     * isParentReachable asks it with a fixed key.
     */
    private static MivorioActivity.ParentReachability    navigationHelper = new MivorioActivity.ParentReachability();

    private Playlist                        playlist;

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names the base activity uses for parent navigation come from a string-array
        // resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Set when playerConnection connects; onServiceDisconnected only clears serviceBound, and this
     * reference is cleared in onDestroy, so code after onStop may still see the old service
     * object.
     */
    private AudioService                    audioService;
    int                                     themeIndex = -1;

    /**
     * True between cacheConnection connecting and onStop unbinding; onStart binds again only while
     * it is false.
     */
    private boolean                         cacheServiceBound;
    private AudioCacheService               cacheService;
    private CacheClient                     cacheClient;

    /**
     * The running track-info fetch started by onPrepareDialog for the progress dialog; cancelled
     * by that dialog's cancel listener or by onDestroy.
     */
    TrackInfoTask                           infoTask;

    /**
     * Mirrors the text last passed to setTrackTitle; saved in the instance state and compared with
     * the no-track string when deciding whether to blank the title.
     */
    private String                          statusText;

    private SetRingtoneReceiver             ringtoneReceiver;
    private PlaylistManagerReceiver         playlistReceiver;
    private AudioServiceReceiver            audioServiceReceiver;
    private PlaylistSyncTask                syncTask;

    /**
     * Group constant and track index of a set-as-sound request waiting for a permission answer; -1
     * in both means nothing pending, and every end of the chain resets them.
     */
    private int                             pendingRequestCode = -1;
    private int                             pendingTrackIndex = -1;
    private int                             activeColor = -536870913;
    private int                             inactiveColor = -536870913;
    /**
     * serviceBindRequested stops onStart from binding twice while a bind is requested but not yet
     * connected; onStop resets both after unbinding.
     */
    private boolean                         serviceBound = false;
    private boolean                         serviceBindRequested = false;

    /**
     * True while the info dialog is meant to be visible; saved and restored so the dialog's
     * contents can be refilled after recreation.
     */
    boolean                                 showingTrackInfo;

    /**
     * Content view of the info dialog, created in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View                            infoDialogView;

    /**
     * Per-action switches for the context menu; onCreateTrackMenu adds and onContextItemSelected
     * honours an entry only while its flag is true.
     */
    private boolean                         ringtoneMenuEnabled = false;
    private boolean                         notificationMenuEnabled = false;
    private boolean                         alarmMenuEnabled = false;
    private boolean                         shareMenuEnabled = true;

    /**
     * Current phase of the pause blinking; the blinker runnable flips it on every tick.
     */
    private boolean                         blinkOn = false;

    /**
     * Created with the thread that constructs the activity, the UI thread, so runnables posted
     * from task callbacks touch views safely on that thread.
     */
    private final Handler                   uiHandler = new Handler();

    /**
     * Refresh menu item; null until onCreateOptionsMenu runs or whenever the refresh entry was
     * removed.
     */
    private MenuItem                        refreshMenuItem;

    private boolean                         shareActionVisible = true;

    /**
     * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean                         progressWhenReady;
    /**
     * When true, the first successful service connection or list refresh starts track 0; onCreate
     * resets it to false.
     */
    private boolean                         pendingResume;
    private boolean                         retainingInstance;
    /**
     * True when the track arrays need expansion by the playlist manager; decides between load or
     * expand and a playlist built inline, and whether onStop saves.
     */
    private boolean                         playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; removed otherwise.
     */
    private boolean                         refreshNeeded;
    private int                             displayRotation = -1;

    /**
     * Item whose info the progress dialog fetches; stored as a parcelable in the saved state so a
     * recreated activity can resume the request.
     */
    AudioItem                               pendingInfoItem;
    /**
     * Volatile so a background thread writing it is seen by the UI thread's isNewHtml check.
     */
    volatile String                         lastBadHtml;

    /**
     * Texts shown by the info dialog; filled by setTrackInfo, read by onPrepareDialog and carried
     * across recreation in the saved state.
     */
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;

    protected RecyclerView                  trackList;
    protected LinearLayoutManager           layoutManager;

    /**
     * Vertical scroll position of the info dialog, saved in onSaveInstanceState and reapplied
     * after the dialog lays out.
     */
    int                                     trackInfoScrollY;
    private Toast                           toast = null;

    private PlayerType                      playerType = PlayerType.STREAM;

    private ServiceConnection playerConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                RecyclerView.Adapter                adapter;
                ServiceBinder                       binder = (ServiceBinder)service;
                Playlist                            newPlaylist;

                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                updateSeekBar();

                // A paused player makes the elapsed time blink right after connecting, as a Paused
                // broadcast would.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }

                if (playlist != null && audioService != null)
                {
                    newPlaylist = audioService.getPlaylist();
                    // A service without a playlist or with an empty one receives this screen's
                    // playlist, positioned at the start and with autoplay off so nothing begins
                    // playing by itself.
                    if (newPlaylist == null || newPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // A different playlist in the service is left untouched, so binding does
                        // not interrupt playback started elsewhere.
                        if (!playlist.isSamePlaylist(newPlaylist))
                        {
                        }
                        else
                        {
                            // For the same playlist the service's instance replaces the local one
                            // so rows show the service's current index and states; the adapter is
                            // switched to it too.
                            playlist = newPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                ((PlaylistAdapter)adapter).setPlaylist(newPlaylist);
                            }
                        }
                    }

                    // A queued resume request starts track 0 once a playlist is in place and then
                    // clears itself.
                    if (pendingResume)
                    {
                        playTrackAt(0);
                        pendingResume = false;
                    }
                }

                updateIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;

                cacheService = (AudioCacheService)binder.serviceRef.get();
                cacheServiceBound = true;
                cacheService.queueSave("Audio225354_cache.dat");
                syncTask = new PlaylistSyncTask();
                syncTask.owner = Audio225354.this;
                syncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheServiceBound = false;
                cacheClient = null;
            }
        };

    /* Toggles the elapsed time display while playback is paused. */
    private BlinkTimer                  blinker = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkOn)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        });

    /* Updates the seek bar and time counter once per second while playing. */
    private Runnable                    progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                int pos;

                if (audioService == null) { return; }

                if (seekBar != null)
                {
                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title reported to analytics, shared with the toolbar title resource.
        return getString(R.string.Audio225354_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns "audio_event": the literal lowered to "audio" plus the suffix.
     */
    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackIndex, TYPE_RINGTONE);
            }
            break;
        case GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
            }
            break;
        case GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackIndex, TYPE_ALARM_SOUND);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared for every request code, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a telephony radio. Each failure shows a toast; success hands the
     * item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setItemAsSound(int trackIndex, int soundType)
    {
        String          state = Environment.getExternalStorageState();
        AudioItem       item;
        Intent          intent;

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }
            else
            {
                item = null;
            }

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && soundType == TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a TYPE_ constant to its localized name for toasts; any other value throws
     * IllegalArgumentException, and setItemAsSound only passes these constants.
     */
    private String getSoundTypeName(int soundType)
    {
        String  soundTypeName;

        switch (soundType)
        {
        case TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        case TYPE_NOTIFICATION_SOUND:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case TYPE_ALARM_SOUND:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /* A device without a phone radio cannot use a ringtone. */
    private boolean hasTelephony()
    {
        TelephonyManager    telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // PHONE_TYPE_NONE rules ringtones out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looked up lazily and cached; onCreate attaches this activity as their click listener.
     */
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    /**
     * The pause button shows only when isPlaying is true and the service plays this activity's
     * playlist; otherwise the play button shows, so exactly one of the two found buttons is
     * visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean         playbackActive = isPlaying && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playbackActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playbackActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cached once found; unlike the title and seek bar views, onStop keeps these references.
     */
    private TextView                          totalTimeView;
    private TextView                          currentTimeView;
    /**
     * Looks the elapsed-time view up once and then reuses it; missing views are skipped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private TextView                        trackTitleView;
    /**
     * Stores the text in statusText first, so it is saved for recreation even while the title view
     * cannot be found.
     */
    private void setTrackTitle(final String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes the given row current in the playlist, gives the whole playlist to the service and
     * sends a play intent carrying the row index. Returns without action when the adapter has no
     * item at that position or when the service is not yet bound.
     */
    private void playTrackAt(int position)
    {
        PlaylistAdapter     adapter;
        AudioItem           audioItem;
        Intent              intent;

        if (playlist != null) { playlist.setCurrentIndex(position); }

        adapter = (PlaylistAdapter)trackList.getAdapter();
        audioItem = (adapter != null ? adapter.getItem(position) : null);
        if (audioItem == null) { return; }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, Audio225354.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes updateSeekBar look it up again and fill it with
            // the service's now-playing text.
            trackTitleView = null;

            // If the connection dropped, the service is bound again with the same play intent;
            // otherwise the seek bar is refreshed now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private SeekBar                         seekBar;
    /**
     * Looks the seek bar up afresh on each call, since onStop drops the reference. It is disabled
     * unless the service plays this playlist; otherwise maximum, position, elapsed and total time
     * come from the service, with -1 from the service shown as 0:00.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) { return; }

        if (audioService == null || !isPlaylistActive())
        {
            seekBar.setEnabled(false);
        }
        else
        {
            seekBar.setEnabled(true);

            int                 pos;
            int                 duration;

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }

                pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                // Starts the once-per-second progress loop while the service is playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is installed again on every call; only user drags act, and they seek
            // the service only while this playlist is active, though the elapsed text follows the
            // drag either way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist counts as
     * the same one; most service-facing controls and receivers depend on this test.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds share text for an item and wraps it in the listening_to format string. An item
     * without a title uses its uri alone, and without a uri an empty string; a titled item gets
     * its non-empty artist, album and year in parentheses, and a shareable uri appended after a
     * space.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String      value;
        String      song;
        String      artist;
        String      album;
        String      year;
        boolean     hasArtist;
        boolean     hasAlbum;
        boolean     hasYear;

        if (item == null)
        {
            song = "";
        }
        else
        {
            song = item.title;
            if (song == null || song.length() == 0)
            {
                if (item.uri == null || item.uri.length() == 0)
                {
                    song = "";
                }
                else
                {
                    song = item.uri;
                }
            }
            else
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    value = song + " (";

                    if (hasArtist)
                    {
                        value = value + artist;
                        if (hasAlbum) { value = value + ", " + album; }
                        if (hasYear) {  value = value + ", " + year; }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            value = value + album;
                            if (hasYear) { value = value + ", " + year; }
                        }
                        else if (hasYear)
                        {
                            value = value + year;
                        }
                    }

                    song = value + ")";
                }

                if (item.hasShareableUri())
                {
                    if (song.length() > 0) { song = song + " "; }
                    song = song + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, song);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking only once the elapsed-time view has been looked up, and leaves that view
     * visible so the time is not stuck hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the elapsed time without touching the total time.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators follow the stored preferences, not the playlist fields.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onClick(View view)
    {
        RecyclerView.Adapter    adapter;
        Intent                  intent;

        if (view == null) { return; }

        switch (view.getId())
        {
        case R.id.play:
            // Play hands the playlist to the service first so the TRACK_INDEX, the playlist's
            // current row or 0, refers to this list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, Audio225354.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, Audio225354.this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, Audio225354.this, audioService.getClass()));
            }
            break;
        case R.id.prev:
            // Previous and next act through the service while it plays this playlist; otherwise
            // only the local current row moves and the list redraws, without starting playback.
            if (isPlaylistActive())
            {
                startService(
                    new Intent(audioService.getPreviousAction(), null, Audio225354.this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio225354.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlaylistActive())
            {
                startService(
                    new Intent(audioService.getNextAction(), null, Audio225354.this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio225354.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // The shuffle button toggles between the two modes with a confirmation toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            Playlist.RepeatMode   repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with
            // its own toast.
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackId)
    {
        AudioItem   item;

        if (playlist != null && playlist.isValidIndex(trackId))
        {
            item = playlist.getItem(trackId);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item just gets the generic
                // menu title.
                contextMenu.add(GROUP_TRACK_INFO, trackId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, matching the check setItemAsSound
            // repeats later.
            if (ringtoneMenuEnabled && hasTelephony()) { contextMenu.add(GROUP_RINGTONE, trackId, 0,
                R.string.audio_context_menu_ringtone); }
            if (notificationMenuEnabled) { contextMenu.add(GROUP_NOTIFICATION, trackId, 0,
                R.string.audio_context_menu_notification_sound); }
            if (alarmMenuEnabled) { contextMenu.add(GROUP_ALARM, trackId, 0, R.string.audio_context_menu_alarm_sound); }
            if (shareMenuEnabled) { contextMenu.add(GROUP_SHARE, trackId, 0, R.string.audio_context_menu_share); }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent      intent;
        String      nowPlaying;
        AudioItem   audioItem;

        int trackId = item.getItemId();
        if (trackId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        case GROUP_RINGTONE:
            if (ringtoneMenuEnabled)
            {
                // Write-settings access is checked first; only with it does the flow go on to the
                // storage permission, otherwise the system settings screen is requested and the
                // chain resumes in onActivityResult.
                if (canWriteSettings())
                {
                    requestStorageThenApply(GROUP_RINGTONE, trackId);
                }
                else
                {
                    requestWriteSettings(GROUP_RINGTONE, trackId);
                }
            }
            break;
        case GROUP_NOTIFICATION:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStorageThenApply(GROUP_NOTIFICATION, trackId);
                }
                else
                {
                    requestWriteSettings(GROUP_NOTIFICATION, trackId);
                }
            }
            break;
        case GROUP_ALARM:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStorageThenApply(GROUP_ALARM, trackId);
                }
                else
                {
                    requestWriteSettings(GROUP_ALARM, trackId);
                }
            }
            break;
        case GROUP_SHARE:
            if (shareMenuEnabled)
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackId);
                    if (audioItem != null)
                    {
                        // Falls back to a label for the app when the share text comes back empty.
                        nowPlaying = getNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0)
                        {
                            nowPlaying = getString(R.string.listening_to, IconLabels.getLabel(this, themeIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }

                if (intent != null) { startActivity(intent); }
            }
            break;
        case GROUP_TRACK_INFO:
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackId);
                if (audioItem != null)
                {
                    // Stores the item before showDialog so onPrepareDialog for the progress dialog
                    // can start the matching info task.
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case GROUP_DOWNLOAD:
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // With a bound cache the download is started directly; otherwise
                    // AudioCacheService gets a DOWNLOAD intent with AUTOPLAY true, the intent
                    // counterpart of this menu choice.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, true);
                    }
                    else
                    {
                        intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                        startService(intent);
                    }

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case GROUP_SAVE:
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Same as the download entry but with AUTOPLAY false in the intent path, so
                    // the file is only stored.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, false);
                    }
                    else
                    {
                        intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case GROUP_CANCEL:
            // Cancelling a download needs a bound cache service; without one the entry does
            // nothing.
            if (playlist != null && cacheService != null)
            {
                audioItem = playlist.getItem(trackId);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case GROUP_PLAY:
        case GROUP_RESUME:
            playTrackAt(trackId);

            getAudioEventName();
            getActivityTitleForAnalytics();
            break;
        case GROUP_PAUSE:
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, Audio225354.this, audioService.getClass());
                startService(intent);
            }
            break;
        case GROUP_STOP:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, Audio225354.this, audioService.getClass()));
            }
            break;
        case GROUP_RESTART:
            if (audioService != null && playlist != null)
            {
                boolean refresh;

                // For the playing row the service seeks to 0 and the cached progress is reset; for
                // any other row only the cached progress is reset, which needs the cache service;
                // the list redraws only if something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) { cacheService.setItemProgress(playlist.getUri(trackId), 0); }
                    refresh = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(trackId), 0);
                    refresh = true;
                }
                else
                {
                    refresh = false;
                }

                if (refresh)
                {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
            }
            break;
        case GROUP_DELETE:
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackId);
                if (audioItem != null)
                {
                    // Deletion goes to the bound cache service or, without one, to
                    // AudioCacheService as a DELETE intent.
                    if (cacheService != null)
                    {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Context-menu group ids; the first three also serve as permission request codes in
     * requestStorageThenApply and onRequestPermissionsResult.
     */
    private static final int            GROUP_RINGTONE = 1;
    private static final int            GROUP_NOTIFICATION = 2;
    private static final int            GROUP_ALARM = 3;
    private static final int            GROUP_SHARE = 4;
    private static final int            GROUP_TRACK_INFO = 6;
    private static final int            GROUP_DOWNLOAD = 11;
    private static final int            GROUP_SAVE = 12;
    private static final int            GROUP_CANCEL = 13;
    private static final int            GROUP_PLAY = 14;
    private static final int            GROUP_RESUME = 15;
    private static final int            GROUP_PAUSE = 16;
    private static final int            GROUP_STOP = 17;
    private static final int            GROUP_RESTART = 18;
    private static final int            GROUP_DELETE = 19;

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when none is stored, so the fallback to the
     * playlist or service mode runs only when no preferences object is returned. A stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences   prefs;
        String              value;
        Playlist.ShuffleMode  shuffleMode = null;

        prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            value = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode for repeat, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences   prefs;
        String              value;
        Playlist.RepeatMode   repeatMode = null;

        prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playlist's
     * player state and current index, in the activity's own preferences, which are separate from
     * the named mode file; refreshTrackList scrolls back to that row.
     */
    private void saveListPosition()
    {
        int                 index;
        SharedPreferences   prefs;
        SharedPreferences.Editor    editor;

        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) { index = 0; }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean     reloadWebPage = false;
        Display     display;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225354_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control bar keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            View    view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, letting RecyclerView skip relayout of
        // itself on item changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // An open info dialog or an info request in flight before recreation forces a fresh
            // load below.
            reloadWebPage = (pendingInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingResume = false;

        // Only starts work when the manager is neither loading nor expanding; otherwise the
        // running job will broadcast its result to the receiver registered in onStart.
        if (!Audio225354_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225354_track_types, R.array.Audio225354_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // A max age of 0 replaces the 24-hour PLAYLIST_TTL when track info was showing or
                // being fetched.
                long    maxAge = (showingTrackInfo || reloadWebPage ? 0 : PLAYLIST_TTL);
                loadPlaylist(maxAge);
            }
            else
            {
                // Plain arrays need no manager: the playlist is built here with the stored modes
                // and shown at once.
                Playlist.PlaylistExpander  playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio225354/playlist_705188_540217_225354";
                Playlist.PlaylistExpander  resourceExpander =
                    playlistExpander.fromResources(this, R.array.Audio225354_track_files, R.array.Audio225354_track_titles, R.array.Audio225354_track_descriptions, R.array.Audio225354_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        }
        else
        {
            // With the manager busy, the flags are computed only on a fresh start, since a
            // restored state already carries them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225354_track_types, R.array.Audio225354_track_files);
                refreshNeeded = playlistExpandable;
            }

            // startRefreshAnimation defers the spinner through progressWhenReady when the menu
            // does not exist yet.
            if (Audio225354_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { displayRotation = display.getRotation(); }

        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than ttl; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ttl)
    {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.action.LOAD", null, Audio225354.this, Audio225354_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225354_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);

        startService(intent);
    }

    /* Hand the loaded playlist to the audio service, keeping its current track where possible. */
    private void applyPlaylist(Playlist newPlaylist)
    {
        Playlist    servicePlaylist;
        int         index;
        AudioItem   currentItem;

        // Nothing is handed over without a bound service or a playlist.
        if (audioService == null || newPlaylist == null) { return; }

        servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // Receivers assign the field before calling, so this compares the service's playlist
            // with the new object. When the service plays a different playlist the method returns
            // without changing the service.
            if (!servicePlaylist.isSameObject(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) { return; }

                // Keeps the service's position: its current index is reused if that row still
                // holds the track the service is on; otherwise the track is searched in the new
                // playlist by item, then by uri. Example: index -1 in the service with its track
                // at row 3 of the new list makes row 3 current.
                index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) { index = newPlaylist.indexOfUri(currentItem.uri); }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
            }

            // Copies the live player state so rows of the new playlist show the right state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by saveListPosition.
     */
    private void refreshTrackList()
    {
        SharedPreferences   prefs;
        int                 index;
        boolean             currentPlaylist;
        RecyclerView.Adapter adapter;

        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                trackList.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225354));
            }
            else
            {
                adapter = trackList.getAdapter();
                if (adapter != null) { ((PlaylistAdapter)adapter).setPlaylist(playlist); }
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingResume && playlist != null && audioService != null)
            {
                currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A queued resume plays track 0 when the service is stopped, or paused on another
                // playlist; in every case the request is then cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                {
                    playTrackAt(0);
                }

                pendingResume = false;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog  dialog;

        switch (id)
        {
        case 2:                         /* Display song info. */
            // Kept in a field because onPrepareDialog and onSaveInstanceState read views inside
            // it.
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                setCancelable(true).
                setView(infoDialogView).
                setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int index)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                create();
            break;
        case 3:
            {
                ProgressDialog  progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                /* Cancelling the dialog also cancels the track info task. */
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancels the running fetch and discards the dialog; when no task is
                            // set the cancel only dismisses it.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView                        textView;
        View                            heading;
        View                            line;

        if (id == 2)
        {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || infoDialogView == null) { return; }

            textView = (TextView)infoDialogView.findViewById(R.id.title_text);
            if (textView != null)
            {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                {
                    textView.setText(getString(R.string.track_has_no_title));
                }
                else
                {
                    textView.setText(trackInfoTitle);
                }
            }

            heading = infoDialogView.findViewById(R.id.artist_heading);
            line = infoDialogView.findViewById(R.id.artist_line);
            textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            heading = infoDialogView.findViewById(R.id.album_heading);
            line = infoDialogView.findViewById(R.id.album_line);
            textView = (TextView)infoDialogView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            heading = infoDialogView.findViewById(R.id.year_heading);
            line = infoDialogView.findViewById(R.id.year_line);
            textView = (TextView)infoDialogView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            heading = infoDialogView.findViewById(R.id.shoutcast_heading);
            line = infoDialogView.findViewById(R.id.shoutcast_line);
            textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            heading = infoDialogView.findViewById(R.id.description_heading);
            line = infoDialogView.findViewById(R.id.description_line);
            textView = (TextView)infoDialogView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after layout, when the restored offset can be
                    // applied.
                    final ScrollView  scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }
        }
        else if (id == 3)
        {
            final AudioItem    newPending = pendingInfoItem;

            if (newPending != null)
            {
                if (newPending.type.isLiveStream())
                {
                    // A live stream fetches stream metadata only when isNewHtml accepts its uri;
                    // otherwise default info is shown without a request.
                    if (isNewHtml(newPending.uri))
                    {
                        pendingInfoItem = newPending;
                        OOTB_Callback  listener = new OOTB_Callback(this, newPending);
                        MetadataFetchTask   task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[] {newPending.uri});
                    }
                    else
                    {
                        /* Show default track info. */
                        showTrackInfo(newPending, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingInfoItem = newPending;
                    ShoutcastCallback  listener = new ShoutcastCallback(this, newPending);

                    // An asset's name gets the playlist folder as prefix when one is set, for
                    // example folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                    // AssetManager.openFd fails with an IOException for compressed assets, which
                    // leads to the callback posted below instead of a task.
                    if (newPending.isAsset())
                    {
                        AssetInfoTask   task = new AssetInfoTask(listener);

                        infoTask = task;

                        try
                        {
                            String      assetName = newPending.uri;
                            String      folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                        }
                        catch (IOException exc)
                        {
                            exc.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (uiHandler != null) { uiHandler.post(
                                    new NTMRLoaderCallback(this, newPending)); }
                        }
                    }
                    else
                    {
                        // Any other non-stream item is fetched remotely by its uri.
                        RemoteTrackInfoTask   task = new RemoteTrackInfoTask(listener);

                        infoTask = task;
                        task.execute(new String[] {newPending.uri});
                    }
                }
            }
            else
            {
                // With no pending item the error callback is posted to the UI thread.
                if (uiHandler != null) { uiHandler.post(
                    new ErrorCallback(this)); }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater    inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem    item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) { startRefreshAnimation(); }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request is
     * remembered in progressWhenReady.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner does not start later after the work ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem    item;
        SubMenu     subMenu;
        MenuItem    subItem;
        Playlist.ShuffleMode  shuffleMode;
        Playlist.RepeatMode   repeatMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = getShuffleMode();

                subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = getRepeatMode();

                int itemId;
                switch (repeatMode)
                {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                subItem = subMenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case MANAGE_WRITE_SETTINGS_CODE:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStorageThenApply(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes the playlist to the manager before starting SAVE, since the manager saves its
     * current playlist and not data from the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.action.SAVE", null, Audio225354.this, Audio225354_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225354_playlist.json");

        Audio225354_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null) {   infoTask.cancel(true);           infoTask = null; }

        pendingInfoItem = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean     consumed = false;
        Intent      intent;

        switch (menuItem.getItemId())
        {
        case R.id.share:
            String      nowPlaying = "";
            if (audioService != null && audioService.hasTrack())
            {
                String  songTitle = audioService.getNowPlayingText();

                if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, songTitle);
                }

                AudioItem   item = audioService.getCurrentItem();
                if (item != null && item.hasShareableUri())
                {
                    if (nowPlaying.length() > 0) { nowPlaying = nowPlaying + " "; }
                    nowPlaying = nowPlaying + item.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0)
            {
                nowPlaying = getString(R.string.listening_to, IconLabels.getLabel(Audio225354.this, themeIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

            startActivity(intent);
            consumed = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, Audio225354.this, audioService.getClass());
                startService(intent);
            }

            consumed = true;
            break;

        case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();

                consumed = true;
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat choices act only with a playlist; without one the selection falls through to
            // the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(Audio225354.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            consumed = true;
            break;
        default:
            break;
        }

        if (!consumed) { consumed = super.onOptionsItemSelected(menuItem); }

        return consumed;
    }

    private void expandPlaylist()
    {
        Intent  intent = new Intent("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.action.EXPAND",
                                            null,
                                            getApplicationContext(),
                                            Audio225354_PlaylistManager.class);
        Playlist.PlaylistExpander  playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio225354/playlist_705188_540217_225354";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio225354_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225354_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225354_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225354_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225354_track_types);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225354_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        PlaylistStatus status;

        if (playlistExpandable)
        {
            AdManager.refresh();
            status = Audio225354_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) { expandPlaylist(); }
            else if (status == PlaylistStatus.SAVED) { loadPlaylist(PLAYLIST_TTL); }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState)
    {
        final ScrollView    scrollView;

        super.onSaveInstanceState(instanceState);

        if (pendingInfoItem != null)
        {
            instanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null)
        {
            scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        instanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        instanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        IntentFilter    audioFilter;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, Audio225354.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            audioFilter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            audioFilter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, ringtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null)
        {
            audioFilter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, playlistReceiver, audioFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio225354_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (syncTask != null) {   syncTask.cancel(true);           syncTask = null; }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updateSeekBar and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground)
    {
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) { layout.setBackgroundColor(toolbarColor); }
        }

        applyToolbarColors(toolbarForeground);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
}
