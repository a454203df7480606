/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * asset folder and sound type from the extras. setSound does the copy, the media-store insert and
 * the default change, and returns true only when every step succeeded. Any IOException or
 * RuntimeException, and any false result, end the same way with the error broadcast, so the caller
 * hears back exactly once per intent.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist's asset track as the default ringtone, notification or alarm sound: copies the
 * asset to that sound type's public folder on external storage, registers the copy with the media
 * store as that kind of sound and makes it the default for the type. Broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	public final static String EXTRA_AUDIO_ITEM = "com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM";
	public final static String EXTRA_AUDIO_FOLDER = "com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public final static String EXTRA_RINGTONE_TYPE = "com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE";
	public final static String BROADCAST_RINGTONE_SET = "com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET";
	public final static String BROADCAST_ERROR = "com.mivorio.dev540217.app705188.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra gives -1, which setSound's switch rejects, so the intent ends in
		// BROADCAST_ERROR.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		boolean set;
		try {
			// A null item short-circuits before setSound is called.
			set = item != null && setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			set = false;
		}
		final Intent broadcast = new Intent();
		broadcast.setAction(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// Because the intent carries CATEGORY_DEFAULT, a receiver's filter must list that category
		// to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		final String directory;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			return false;
		}
		// Example: folder "sounds" and uri "a/b.ogg" open the asset "sounds/a/b.ogg"; a null or
		// empty folder opens "a/b.ogg" as it is.
		final String assetPath = (folder == null || "".equals(folder)) ? item.uri : folder + "/" + item.uri;
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		// Only the last path part names the copy, so the example lands as b.ogg in the public
		// folder, and a file of that name there is overwritten.
		final File file = new File(dir, new File(item.uri).getName());
		// The asset is opened first, so a missing asset leaves nothing behind.
		try (InputStream in = getAssets().open(assetPath)) {
			// The mkdirs result is not checked; a folder that can't be made shows up as the
			// FileOutputStream's IOException.
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			}
		}

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase()));
		// Exactly one of the three sound flags is true: the one that matches type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A null uri means the media store refused the row; the copied file stays on storage.
		if (uri == null) {
			return false;
		}
		// setActualDefaultRingtoneUri fails silently (e.g. for a type it can't read), so the setting is read back.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}
}
