package com.solviza.android.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

import org.robolectric.Robolectric;

/** The host's gallery (media store), as far as a picker's answer needs it: one picture, its file path and type. */
public class Gallery extends ContentProvider {
    private static File file;

    /** Registers a gallery holding just this picture and returns the URI a picker answers with. */
    public static Uri picture(File picture) {
        file = picture;
        Robolectric.setupContentProvider(Gallery.class, "media");
        return Uri.parse("content://media/external/images/media/7");
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        c.addRow(new Object[] {file.getAbsolutePath()});
        return c;
    }
    @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(file.getName()); }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
