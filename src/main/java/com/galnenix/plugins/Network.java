/*
 * Uploads a file as a multipart/form-data POST and downloads a URL to a file, each on its own new
 * thread. Results are reported by sending successCB or failCB with the filename through
 * Platform.SendMessage. An upload counts as a success only for HTTP 200 when the first response
 * line equals "success", ignoring case. Downloads are deduplicated by filename through
 * downloadCache: a request for a filename already in progress does nothing and sends neither
 * callback.
 */
package com.galnenix.plugins;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class Network {

    /**
     * These pieces frame the request body: "--*****\r\n" opens the single part and "--*****--\r\n"
     * closes the body.
     */
    public final static String boundary = "*****";
    public final static String lineEnd = "\r\n";
    public final static String twoHyphens = "--";

    /**
     * Holds the filenames whose downloads are in progress; membership decides whether a new
     * download request runs.
     */
    private final static Vector<String> downloadCache = new Vector<String>();

    public static void upload(String filename, String filepath, String url, String successCB, String failCB) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                DataOutputStream outputStream = null;
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(filepath);
                    URL connectURL = new URL(url);
                    urlConnection = (HttpURLConnection) connectURL.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(60000);
                    urlConnection.setReadTimeout(60000);
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    // The filename is also sent as a request header named uploaded_file, in
                    // addition to the part header below.
                    urlConnection.setRequestProperty("uploaded_file", filename);
                    outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    // The part header names the form field uploaded_file and carries the client
                    // filename.
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\""
                            + filename + "\"" + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    // Chunks are at most 1048576 bytes (1 MiB) and sized by available(). A 2.5 MiB
                    // file is read as 1 MiB, 1 MiB and 0.5 MiB; then available() is 0, a
                    // zero-length read returns 0 and the loop ends. An empty file sends an empty
                    // part.
                    int maxBufferSize = 1048576;
                    int bytesAvailable = fileInputStream.available();
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    // getResponseCode completes the request and blocks until the status line
                    // arrives or the 60 s read timeout expires.
                    int serverResponseCode = urlConnection.getResponseCode();
                    Platform.log("Upload Response: " + serverResponseCode);
                    // Any status other than 200 is reported as a failure without reading the body.
                    if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                        String response = getResponseString(urlConnection.getInputStream());
                        if (response.equalsIgnoreCase("success"))
                            Platform.SendMessage(successCB, filename);
                        else 
                            Platform.SendMessage(failCB, filename);
                    } else
                        Platform.SendMessage(failCB, filename);
                    fileInputStream.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception ex) {
                    Platform.printStackTrace(ex);
                    Platform.SendMessage(failCB, filename);
                } finally {
                    try {
                        if (outputStream != null)
                            outputStream.close();
                        if (fileInputStream != null)
                            fileInputStream.close();
                    } catch (Exception ex) {

                    }
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Parent folders are created on the calling thread; any failure here is ignored, including an
     * output path with no parent folder.
     */
    public static void download(final String filename, final String url, final String output, final String successCB, final String failCB) {
        try {
            File fileTarget = new File(output);
            fileTarget.getParentFile().mkdirs();
        } catch (Exception ex) {
            
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean fresh;
                // Checking and adding under one lock means only one of two concurrent calls for
                // the same filename sees fresh as true.
                synchronized (downloadCache) {
                    fresh = !downloadCache.contains(filename);
                    if (fresh)
                        downloadCache.addElement(filename);
                }
                if (fresh) {
                    HttpURLConnection urlConnection = null;
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        URL u = new URL(url);
                        urlConnection = (HttpURLConnection) u.openConnection();
                        urlConnection.connect();
                        // Both 200 and 304 are treated as having a body to save.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                                || urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            is = urlConnection.getInputStream();
                            // FileOutputStream truncates any existing file at output before the
                            // copy.
                            os = new FileOutputStream(output);
                            byte data[] = new byte[1024];
                            int count;
                            // Copies in 1 KiB blocks until read returns -1 at end of stream.
                            while ((count = is.read(data)) != -1) {
                                os.write(data, 0, count);
                            }
                            os.flush();
                            os.close();
                            is.close();
                            Platform.SendMessage(successCB, filename);
                        } else {
                            Platform.SendMessage(failCB, filename);
                        }
                    } catch (Exception ex) {
                        Platform.printStackTrace(ex);
                        Platform.SendMessage(failCB, filename);
                    } finally {
                        // Only the thread that added the name reaches this point, and it removes
                        // the name on success or failure so the file can be requested again.
                        downloadCache.removeElement(filename);
                        try {
                            if (os != null)
                                os.close();
                            if (is != null)
                                is.close();
                        } catch (Exception ex) {
                            
                        }
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns only the first line of the body, or "" on an exception. An empty body makes readLine
     * return null; equalsIgnoreCase in upload then throws, and its catch sends failCB.
     */
    private static String getResponseString(InputStream is) {
        String ret = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            ret = reader.readLine();
        } catch (Exception ex) {
            // ignore
        }
        return ret;
    }

}
