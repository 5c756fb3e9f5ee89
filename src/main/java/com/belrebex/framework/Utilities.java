/*
 * Static helpers for an Android app: a shared call counter, extraction of a URL's origin, a tagged
 * value holder, file helpers and a text input filter. The file helpers prune old temp files before
 * making a new one, delete directory trees, read and write whole files, and build zip archives.
 * The zip builder can push every entry's bytes through one caller-supplied MessageDigest and stamp
 * the hex result into the archive comment, which readZipComment can read back. The input filter
 * upper-cases typed text when the field's input type asks for it, and replaces surrogate and
 * symbol characters with underscores.
 */
package com.belrebex.framework;

import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@KeepName
public final class Utilities
{
    // Returns an integer counter increasing after each use.
    public static int incrementCounter()
    {
        // Pre-increments the shared static s_counter, so from its default of 0 the first call
        // returns 1; anything assigning s_counter directly changes the sequence.
        return ++s_counter;
    }

    // The origin of a url, its scheme and authority, as a web message's target. For example
    // "file:///a/b.html" gives "file://".
    public static Uri webOrigin(String url)
    {
        Uri page = Uri.parse(url);
        return Uri.parse(page.getScheme() + "://" + page.getEncodedAuthority());
    }

    // Holds a single value of one of several types
    @Keep
    public static class VariantData
    {
        /**
         * Only mType decides which field the getters read; the other fields keep their defaults,
         * and since mType is public, changing it later changes what every getter returns.
         */
        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_INTEGER = 0;
        public static final int TYPE_FLOAT   = 1;
        public static final int TYPE_STRING  = 2;
        public static final int TYPE_BINARY  = 3;

        public int    mType;
        public int    mInt;
        public double mFloat;
        public String mString;
        public byte[] mBinary;

        public VariantData( final int i_type )
        {
            mType = i_type;
        }

        // Requests for an unsupported type return a default value
        public int     getInteger() { return (mType == TYPE_INTEGER) ? mInt      : (mType == TYPE_FLOAT) ? (int)Math.round(mFloat) : 0; }
        /**
         * A string is parsed as a float and then widened, so "0.1" gives 0.10000000149011612
         * rather than 0.1; a non-numeric string throws NumberFormatException, and binary gives
         * 0.0.
         */
        public double  getFloat()   { return (mType == TYPE_FLOAT  ) ? mFloat    : (mType == TYPE_INTEGER) ? mInt : (mType == TYPE_STRING) ? Float.valueOf(mString).floatValue() : 0.0; }
        /**
         * Strings and binary are not parsed and always give false.
         */
        public boolean getBoolean() { return (mType == TYPE_INTEGER) ? mInt != 0 : (mType == TYPE_FLOAT) ? mFloat != 0.0 : false; }
        public String  getString()  { return (mType == TYPE_STRING ) ? mString   : null; }
        public byte[]  getBinary()  { return (mType == TYPE_BINARY ) ? mBinary   : null; }

        public boolean isValid()
        {
            // Only TYPE_UNKNOWN counts as invalid, so a tag outside -1..3 still reports valid.
            return (mType != TYPE_UNKNOWN);
        }

        @Override
        public String toString()
        {
            switch( mType )
            {
                case TYPE_INTEGER: return (Integer.toString(mInt) + " (I)");
                case TYPE_FLOAT:   return (Double.toString(mFloat) + " (F)");
                case TYPE_STRING:  return mString;
                case TYPE_BINARY:  return "<binary>";
                case TYPE_UNKNOWN: return "<invalid>";
            }
            // Reached only for a tag that matches none of the five constants.
            return "<unknown>";
        }
    }

    ///////////////////////

    public static final class Files
    {
        /**
         * Deletes the oldest files matching prefix and suffix so that, with the new file, at most
         * maxFileCount remain; e.g. with 5 matches and maxFileCount 3, the loop deletes 5 - 3 + 1
         * = 3, leaving 2 plus the new one; zero or less disables pruning.
         */
        public static File createPrunedTempFile(String prefix, String suffix, File directory, int maxFileCount ) throws IOException {
            if (maxFileCount > 0) {
                String[] files = directory.list();
                if (files != null) {
                    ArrayList<File> filesToPrune = new ArrayList<>(files.length);
                    for (String filePath : files) {
                        // Matching is by name only, so any entry whose name fits the pattern is
                        // counted, whether or not createTempFile made it.
                        if (filePath.startsWith(prefix) && filePath.endsWith(suffix)) {
                            filesToPrune.add(new File(directory, filePath));
                        }
                    }
                    // Sorts oldest first; the sign is returned rather than casting the long
                    // difference to int, which could overflow and flip the order.
                    Collections.sort(filesToPrune, new Comparator<Object>() {
                        @Override
                        public int compare(Object l, Object r) {
                            File lFile = (File)l;
                            File rFile = (File)r;
                            long difference = lFile.lastModified() - rFile.lastModified();
                            return (difference > 0 ? 1 : (difference < 0 ? -1 : 0));
                        }
                    });

                    // With fewer matches than maxFileCount the bound is zero or negative and
                    // nothing is deleted.
                    for (int f = 0; f < filesToPrune.size() - maxFileCount + 1; ++f) {
                        File deleteFile = filesToPrune.get(f);
                        if (!deleteFile.delete()) {
                            // A failed deletion is ignored
                        }
                    }
                }
            }

            return File.createTempFile(prefix, suffix, directory);
        }

        public static void deleteRecursively(final File i_directory)
        {
            // Only delete the contents if the passed file is a folder
            if( i_directory.isDirectory() )
            {
                // Recursively remove subfolder contents and subfiles
                final String[] entries = i_directory.list();
                // list() gives null on an I/O error; then only the final delete is tried, which
                // fails on a non-empty directory.
                if( entries != null )
                {
                    for( String entry : entries )
                    {
                        File target = new File(i_directory, entry);
                        if( target.isDirectory() )
                        {
                            // The recursive call also deletes the subdirectory itself once it is
                            // emptied.
                            deleteRecursively(target);
                        }
                        else if( !target.delete() )
                        {
                            // A failed deletion is ignored
                        }
                    }
                }
            }

            // Delete the passed file, or the folder whose contents were removed above
            i_directory.delete();
        }

        public static String readFile(File target)
        {
            String response = null;
            try (FileInputStream fs = new FileInputStream(target))
            {
                // Buffer size comes from the length at call time, and one read fills at most that,
                // so bytes appended meanwhile are not read.
                byte[] b = new byte[(int) target.length()];
                int length = fs.read(b);
                // Decodes with the platform default charset, the same one writeString encodes
                // with.
                response = new String(b, 0, length);
            }
            catch (IOException i)
            {
                i.printStackTrace();
            }
            return response;
        }

        public static long bytesToKilobytes(long bytes)
        {
            // Rounds up, so 1025 bytes gives 2, 1024 gives 1 and 0 gives 0.
            return (long)Math.ceil(bytes / 1024.0);
        }

        public static void writeString(File target, String content)
        {
            try (FileOutputStream fs = new FileOutputStream(target))
            {
                // Truncates any existing file; failures are only printed, so the caller cannot
                // tell the write failed.
                fs.write(content.getBytes());
            }
            catch(IOException i)
            {
                i.printStackTrace();
            }
        }

        @SuppressWarnings("unused")
        public static String readZipComment(File i_filePath)
        {
            // Stays "" when the archive cannot be opened; ZipFile.getComment returns null for an
            // archive without a comment.
            String comment = "";

            try (final ZipFile zipFile = new ZipFile(i_filePath))
            {
                comment = zipFile.getComment();
            }
            catch(IOException i)
            {
                i.printStackTrace();
            }

            return comment;
        }

        /**
         * Returns true only if the item list is not empty, no entry raised a ZipException and no
         * IOException occurred; unreadable items are skipped without affecting the result. With a
         * prefix path the item string, subdirectories included, is the entry name; without one
         * only the base name is used, so two items "a/x.txt" and "b/x.txt" collide, and
         * putNextEntry rejects the duplicate.
         */
        @Keep
        public static boolean zipFiles(final File i_filePath, final String[] i_items, final File i_prefix_path, final String i_comment, final MessageDigest i_cs)
        {
            InputStream         inputStream;
            FileInputStream     fileInputStreamTarget;
            ZipEntry            zipEntry;

            final int BUFFER = 1024;

            boolean success = false;
            boolean entryFailed = false;

            // An empty list creates no file and returns false.
            if (i_items.length > 0)
            {
                try
                {
                    FileOutputStream     fileOutputStream     = new FileOutputStream(i_filePath);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    ZipOutputStream      zipOutputStream      = new ZipOutputStream(bufferedOutputStream);

                    try
                    {
                        byte[] data = new byte[BUFFER];

                        // Write each item we're zipping
                        for (String currentFileListingEntry : i_items)
                        {
                            // Fill in the fields of the zip entry from the current item
                            final File     fileTarget = (i_prefix_path != null) ? new File(i_prefix_path, currentFileListingEntry) : new File(currentFileListingEntry);
                            final String   internalFileName = (i_prefix_path != null ? currentFileListingEntry : fileTarget.getName());

                            if (fileTarget.canRead())
                            {
                                try
                                {
                                    zipEntry = new ZipEntry(internalFileName);
                                    zipEntry.setTime(fileTarget.lastModified());

                                    // Write the entry to the zip stream, passing the data through a message digest stream if one was given
                                    zipOutputStream.putNextEntry(zipEntry);
                                    fileInputStreamTarget = new FileInputStream(fileTarget);
                                    // All entries feed the same digest in item order, so it covers
                                    // the uncompressed bytes of every entry concatenated.
                                    inputStream = i_cs != null ? new DigestInputStream(fileInputStreamTarget, i_cs) : fileInputStreamTarget;

                                    // Read and add all data in chunks
                                    int count;
                                    try
                                    {
                                        // Stops at -1 at end of stream; 0 also ends the loop,
                                        // which FileInputStream returns only for an empty buffer.
                                        while ((count = inputStream.read(data)) > 0)
                                        {
                                            zipOutputStream.write(data, 0, count);
                                        }
                                    }
                                    finally
                                    {
                                        // Closing here frees the file handle even if a write
                                        // fails; that IOException then reaches the outer catch and
                                        // the remaining items are skipped.
                                        inputStream.close();
                                    }

                                    // Close this entry
                                    zipOutputStream.closeEntry();
                                }
                                catch (ZipException e)
                                {
                                    // Marks the archive as failed but keeps going with the next
                                    // item.
                                    entryFailed = true;
                                }
                            }
                        }

                        // We're done!
                        success = !entryFailed;

                    }
                    catch (IOException i)
                    {
                        i.printStackTrace();
                    }
                    finally
                    {
                        // Stamp final digest and any comment if supplied
                        if( i_cs != null )
                        {
                            // digest() resets the MessageDigest, so reusing it starts afresh;
                            // after an aborted loop it covers only the bytes read so far.
                            final byte[] digest = i_cs.digest();
                            StringBuilder hex = new StringBuilder( 2 * digest.length );
                            // A negative byte is formatted as unsigned, so -1 gives "ff".
                            for( byte b : digest ) hex.append(String.format("%02x", b));
                            String hexValue = hex.toString().toLowerCase();
                            // The digest comes first, then two blank lines, then the caller's
                            // comment; a SHA-1 digest thus gives 40 hex characters followed by
                            // "\n\n\n".
                            zipOutputStream.setComment((i_comment != null && !i_comment.isEmpty()) ? (hexValue + "\n\n\n" + i_comment) : hexValue);
                        }
                        else if (i_comment != null && !i_comment.isEmpty() )
                        {
                            zipOutputStream.setComment(i_comment);
                        }
                        // The comment must be set before this close, which writes the central
                        // directory; closing the outer stream also closes the wrapped ones, so the
                        // later closes find them already closed.
                        zipOutputStream.close();
                        bufferedOutputStream.close();
                        fileOutputStream.close();
                    }
                }
                catch (IOException i)
                {
                    i.printStackTrace();
                }
            }

            return success;
        }

    } // Files


    ///////////////////////

    public static class CapsInputFilter implements InputFilter
    {
        public boolean _allCaps;

        public CapsInputFilter( int inputTypeFlags )
        {
            // Only the cap-characters flag is read; other capitalisation flags leave text as
            // typed.
            _allCaps = ((inputTypeFlags & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0);
        }


        @Override
        public CharSequence filter( CharSequence source, int inStart, int inEnd, Spanned dest, int spanStart, int spanEnd )
        {
            // InputFilter treats a null result as keeping the input unchanged; result becomes
            // non-null once a character is replaced or upper-casing is on, even if no letter
            // changes. A character outside the basic plane is two surrogate chars, so "a" followed
            // by one gives "a__".
            StringBuilder builtString = new StringBuilder(inEnd - inStart);
            CharSequence result = null;

            for( int inputCount = inStart; inputCount < inEnd; ++inputCount )
            {
                char letter = source.charAt(inputCount);
                int letterType = Character.getType(letter);

                // Surrogates and other symbols are replaced with an underscore
                if( letterType == Character.SURROGATE || letterType == Character.OTHER_SYMBOL )
                {
                    builtString.append('_');
                    result = builtString;
                }
                else
                {
                    if( _allCaps )
                    {
                        letter = Character.toUpperCase(letter);
                        result = builtString;
                    }
                    builtString.append(letter);
                }
            }

            // Keep the spans of the source on the changed text
            if( result != null && source instanceof Spanned )
            {
                // Each output character matches one input character, so spans copied from inStart
                // land at the same offsets starting at 0.
                SpannableString spannedString = new SpannableString(builtString);
                result = spannedString;
                TextUtils.copySpansFrom((Spanned)source, inStart, inEnd, null, spannedString, 0);
            }

            // A source without spans gets the StringBuilder itself back.
            return result;
        }
    }

    ///////////////////////

    public static int s_counter;

    /**
     * Anchored, optional leading minus and ASCII digits only: "-007" matches, "+5", "1.0" and ""
     * do not, and length is not bounded, so a match can exceed int range.
     */
    public static final Pattern integerPattern = Pattern.compile("^-?[0-9]+$");

} // Utilities
