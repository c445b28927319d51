/*
 * Keeps one MediaPlayer for a list of tracks and rebuilds the controls each time restorePlayer is
 * given a layout, so playback outlives the views. The first play creates the player and prepares
 * it asynchronously; onPrepared starts playback, and later calls resume it. An error releases the
 * player and shows a toast. updateControls refreshes the button icon and the "n/total" text after
 * each change of state.
 */
package com.galtetia.customdialog;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetia.makeapp.R;
import com.galtetia.utils.AssetsUtils;

import java.io.File;
import java.io.IOException;

/**
 * Audio guide of an attraction: play/pause and next-track controls over a MediaPlayer, built into
 * the layout given to restorePlayer. A track is a url, a file in the media folder or an asset.
 */
public class AudioPlayerLayout {

	private Activity context;
	private String[] tracks;
	/**
	 * A zero-based index into tracks, changed only by selectTrack.
	 */
	private int current;
	private MediaPlayer player;
	/**
	 * Set only in onPrepared and cleared by closePlayer; start and isPlaying depend on it.
	 */
	private boolean prepared;
	private ImageButton playButton;
	private TextView trackText;

	public AudioPlayerLayout(Activity context, String[] tracks) {
		this.context = context;
		this.tracks = tracks;
	}

	/**
	 * Builds the controls into the layout and shows it; the player keeps its state.
	 */
	public void restorePlayer(Activity activity, LinearLayout layout) {
		// Switches to the new activity so that toasts and file and asset lookups use the live one.
		context = activity;
		layout.removeAllViews();
		playButton = new ImageButton(activity);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying()) {
					pausePlayer();
				} else {
					play();
				}
			}
		});
		ImageButton next = new ImageButton(activity);
		next.setImageResource(android.R.drawable.ic_media_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps to the first track, e.g. with 3 tracks index 2 goes to 0; selectTrack
				// releases the player, so play builds a new one.
				selectTrack((current + 1) % tracks.length);
				play();
			}
		});
		trackText = new TextView(activity);
		layout.addView(playButton);
		layout.addView(next);
		layout.addView(trackText);
		layout.setVisibility(View.VISIBLE);
		updateControls();
	}

	public boolean isPlaying() {
		// Stays false while preparing, so a tap in that time calls play, which does nothing
		// because the player exists but is not prepared.
		return player != null && prepared && player.isPlaying();
	}

	public void play() {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					mp.start();
					updateControls();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					updateControls();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					closePlayer();
					if (context != null) {
						Toast.makeText(context, R.string.notification_list_error, Toast.LENGTH_LONG).show();
					}
					// Returning true marks the error as handled, so the player does not go on to
					// call the completion listener.
					return true;
				}
			});
			try {
				setSource(tracks[current]);
				// Playback starts in onPrepared, not here.
				player.prepareAsync();
			} catch (IOException e) {
				closePlayer();
				if (context != null) {
					Toast.makeText(context, R.string.notification_list_error, Toast.LENGTH_LONG).show();
				}
			}
		} else if (prepared) {
			// Resumes a paused player from where it stopped.
			player.start();
		}
		updateControls();
	}

	public void pausePlayer() {
		if (isPlaying()) {
			player.pause();
		}
		updateControls();
	}

	public void closePlayer() {
		if (player != null) {
			player.release();
			// Set to null so the next play creates and prepares a new player.
			player = null;
		}
		prepared = false;
		updateControls();
	}

	private void selectTrack(int index) {
		closePlayer();
		current = index;
	}

	private void setSource(String track) throws IOException {
		// The local path is the media folder path with the track string appended.
		File local = context != null ? new File(AssetsUtils.getSDPath(context) + track) : null;
		// Sources are tried in order: an http or https url, then a file in the media folder, then
		// an asset of the same name.
		if (track.startsWith("http://") || track.startsWith("https://")) {
			player.setDataSource(track);
		} else if (local != null && local.exists()) {
			player.setDataSource(local.getAbsolutePath());
		} else {
			AssetFileDescriptor fd = context.getAssets().openFd(track);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// The descriptor is closed once setDataSource has been given its file, offset and
			// length.
			fd.close();
		}
	}

	private void updateControls() {
		if (playButton != null) {
			playButton.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		}
		if (trackText != null) {
			// Shown one-based, e.g. index 0 of 3 tracks reads "1/3".
			trackText.setText((current + 1) + "/" + tracks.length);
		}
	}
}
