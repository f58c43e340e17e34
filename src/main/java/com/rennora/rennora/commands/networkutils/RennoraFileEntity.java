/*
 * Writes the file in 4096-byte chunks and, after each chunk, passes the running byte count and the
 * file size to the handler.
 */
package com.rennora.rennora.commands.networkutils;

import org.apache.http.entity.FileEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file upload body that reports how many bytes have been written as it goes.
 */
public class RennoraFileEntity extends FileEntity {

    private static final int BUFFER_SIZE = 4096;

    private final IncrementalUpdateHandler mHandler;

    public RennoraFileEntity(File file, String contentType, IncrementalUpdateHandler handler) {
        super(file, contentType);
        mHandler = handler;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        InputStream in = new FileInputStream(this.file);
        try {
            // The total is fixed before the loop. For example, a 10000-byte file read in full
            // chunks reports 4096, 8192 and then 10000, each out of 10000.
            int total = (int) this.file.length();
            int written = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                outstream.write(buffer, 0, read);
                written += read;
                // The handler is optional; with null the file is uploaded without progress
                // reports.
                if (mHandler != null) {
                    mHandler.sendProgressMessage(written, total);
                }
            }
            outstream.flush();
        } finally {
            // The input stream is closed even when a read or write throws.
            in.close();
        }
    }
}
