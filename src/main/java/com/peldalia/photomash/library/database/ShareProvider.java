/*
 * Abstract content provider that serves one shared image file. query returns a one-row cursor
 * naming the share image and its PNG MIME type, whatever URI or arguments are passed. openFile
 * opens, read-only, the file named by the URI's last path segment inside the app's private files
 * directory. insert, update, delete and getType throw UnsupportedOperationException, so a client
 * can only query and read, and onCreate does no setup.
 */
package com.peldalia.photomash.library.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A class to provide a COMMON sharing feature
 *
 */
public abstract class ShareProvider extends ContentProvider
{

	public static final String defaultShareImageName = "PhotomashShare.png";
	public static final String defaultMimeType = "image/png";
	
	@Override
	public boolean onCreate() 
	{
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		throw new UnsupportedOperationException("delete Not supported by this provider");
	}

	@Override
	public String getType(Uri uri) 
	{
		throw new UnsupportedOperationException("getType Not supported by this provider");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		throw new UnsupportedOperationException("insert Not supported by this provider");
	}
	
	@Override 
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE });

		// The single row always has _ID 0, a DATA value that is the bare file name rather than a
		// full path, and the PNG MIME type; projection, selection and sort order are ignored.
		matrixCursor.addRow(new Object[] { 0, defaultShareImageName, defaultMimeType});

		MergeCursor mergeCursor = new MergeCursor(new Cursor[] { matrixCursor });

		return mergeCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		throw new UnsupportedOperationException("update Not supported by this provider");
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		//picking the requested file, derived from the URI passed
		String fName = uri.getLastPathSegment();

		//only plain file names inside the files directory may be opened
		if (fName != null && (fName.contains("/") || fName.equals("..")))
		{
			Log.e("photomash", "invalid file name");
			return null;
		}

		ParcelFileDescriptor parcel = null;
		try 
		{
			File file = new File(this.getContext().getFilesDir(), fName);
			// The mode argument is ignored, so a caller asking for write access still gets a
			// read-only descriptor.
			parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} 
		catch (FileNotFoundException e) 
		{
			// A missing file is logged and passed on to the caller.
			Log.e("photomash", e.toString());
			e.printStackTrace();
			throw e;
		}
		//returning the parcel file descriptor
		return parcel;
	}
	
}
