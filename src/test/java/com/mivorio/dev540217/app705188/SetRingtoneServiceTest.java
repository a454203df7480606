/*
 * Calls SetRingtoneService's onHandleIntent directly on the test thread, then checks the one
 * broadcast it sends and what it left behind: the copied file in the public directory for that
 * type, the row it inserted, and the default sound. setUp registers MediaStoreStub under
 * MediaStore.AUTHORITY so the service's media store calls land in its list. It also makes storage
 * read as mounted and maps wav to a MIME type.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService through its own intent, built as the screens build it (their extra and broadcast strings). The media store is a test-only provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Test-only stand-in for the media store: keeps inserted rows, answers their type and opens their file. */
	public static class MediaStoreStub extends ContentProvider {
		/**
		 * Holds inserted values in order, and a row's id is its 1-based place in this list.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert returns the given URI with id 1, which the success test expects as
			// the new default ringtone.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		private ContentValues row(Uri uri) {
			// A URI without an id, with id 0, or with an id past the list's end throws
			// IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public String getType(Uri uri) {
			// Returns the MIME type the service stored with the row, not one worked out from the
			// file.
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the stored DATA path read-only, whatever mode is asked for.
			return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Nothing is ever removed, updated or found: delete and update report 0 rows, and
			// query returns null.
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private Application app;
	private MediaStoreStub media;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's MimeTypeMap starts with no mappings, so without this a .wav lookup would
		// give null.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		media = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
	}

	private String setSound(String file, int type) {
		final Intent intent = new Intent(app, SetRingtoneService.class);
		// The extras use the service's full key strings, and the item is an ASSET track named by
		// the file.
		intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", new AudioItem(file, "Tone", null, AudioItem.TrackType.ASSET));
		intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", "Audio225347");
		intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", type);
		// The service is built and created, but onHandleIntent is called here, so all its work is
		// done before the broadcast check.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Exactly one broadcast must go out, with the default category, and its action tells
		// success from error.
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		return sent.get(0).getAction();
	}

	@Test
	public void assetTrackBecomesDefaultRingtone() throws Exception {
		assertEquals("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET", setSound("tone_a.wav", RingtoneManager.TYPE_RINGTONE));

		// The copy keeps the asset's file name inside the public Ringtones directory, and its
		// bytes must match Audio225347/tone_a.wav, the folder extra joined with the file name.
		final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a.wav");
		try (InputStream asset = app.getAssets().open("Audio225347/tone_a.wav")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		assertEquals(1, media.rows.size());
		final ContentValues row = media.rows.get(0);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		// TYPE_RINGTONE sets only IS_RINGTONE. The other two flags must be stored as false, since
		// a missing value would unbox null here and throw.
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// The default points at EXTERNAL_CONTENT_URI with id 1, the id MediaStoreStub gave the
		// first insert.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void missingAssetEndsInErrorWithNothingSet() {
		// An alarm for an asset that does not exist ends in the ERROR broadcast.
		assertEquals("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR", setSound("missing.wav", RingtoneManager.TYPE_ALARM));

		// No copy stays in the Alarms directory, no row is inserted, and the alarm default stays
		// unset.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
		assertTrue(media.rows.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
