/*
 * Background task that fetches an image from a URL and writes it to a file as a JPEG. It stops the
 * server held by the BookInformation once the work ends, whether it succeeded or failed.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;

    class CoverDownloadTask extends AsyncTask<String, Void, Void> {
        final BookInformation information;
        CoverDownloadTask(BookInformation information) { this.information = information; }
        /**
         * Expects params[0] to be the image URL and params[1] the output file path.
         */
        protected Void downloadCover(String... params) {
            try{
                String imageUrl = params[0];
                String imagePath = params[1];
                Bitmap bitmap = BookInformation.getBitmapFromURL(imageUrl);
                // No bitmap means nothing is written, and the method returns after stopping the
                // server.
                if (bitmap == null) {
                    information.stopServer();
                    return null;
                }
                FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
                // Quality 90 on the 0 to 100 JPEG scale. The bitmap is recycled only after the
                // stream is closed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.close();
                bitmap.recycle();
            }catch(IOException e){e.printStackTrace(); information.stopServer();}
            // Reached after success and also after an IOException, because the catch falls through
            // to here. On that path stopServer is called twice.
            information.stopServer();
            return null;
        }
        @Override
        protected Void doInBackground(String... params) {
            return downloadCover(params);
        }
    }
