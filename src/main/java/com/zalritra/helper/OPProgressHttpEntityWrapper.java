/*
 * Wraps an HTTP entity so that writing it reports upload progress. writeTo routes the body through
 * ProgressOutputStream. That stream forwards each array write to the real stream and then tells
 * the listener what percentage of getContentLength has been sent so far.
 */
package com.zalritra.helper;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OPProgressHttpEntityWrapper extends HttpEntityWrapper {

    private ProgressListener progressListener;

    public OPProgressHttpEntityWrapper(HttpEntity wrapped, ProgressListener progressListener){
        super(wrapped);
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {

        // An already wrapped stream is reused, so the listener is not called twice for the same
        // bytes.
        out = (out instanceof ProgressOutputStream) ? out : new ProgressOutputStream(out, progressListener, getContentLength());
        wrappedEntity.writeTo(out);
    }

    public interface ProgressListener{

        public void transferred(float progress);
    }


    public static class ProgressOutputStream extends FilterOutputStream{

        private final ProgressListener progressListener;
        private long transferred;
        private long total;

        public ProgressOutputStream(final OutputStream out, final ProgressListener progressListener, long total){

            super(out);
            this.progressListener = progressListener;
            this.transferred = 0 ;
            this.total = total;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            transferred += length;
            progressListener.transferred(_getCurrentProgress());

        }

        @Override
        public void write(byte[] buffer) throws IOException {
            // Writes straight to out instead of going through the three-argument overload, so
            // these bytes are counted once.
            out.write(buffer);
            transferred += buffer.length;
            progressListener.transferred(_getCurrentProgress());

        }

        private float _getCurrentProgress(){
            // Gives a percentage of total; for example, 512 of 2048 bytes gives 25.0.
            return ((float) transferred / total) * 100;
        }
    }
}
