/*
 * Turns image bytes into a list of full-size Frame bitmaps and plays them on the main thread.
 * fromFile reads the whole file into memory and passes it to load, which tries loadApng and falls
 * back to decoding one still frame. loadApng splits the APNG into Control records and rebuilds
 * each frame as a standalone PNG for BitmapFactory. It then composes each frame onto a canvas the
 * size of the animation and stores a copy of the result, so playback only swaps bitmaps. start
 * posts nextFrame, which advances currentFrame, counts loops and reposts itself, and draw paints
 * the frame at currentFrame into the bounds.
 */
package com.norvotix.widgets.imageView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * The picture of a word or phrase as a frame animation: an animated PNG (APNG: acTL / fcTL / fdAT
 * chunks) plays its frames with their delays, composed as the format says (dispose and blend
 * operations); a plain PNG or JPEG is one still frame. fromFile never fails: a file that cannot be
 * read gives a drawable without frames. start() plays the loops set by setLoopLimit (0: forever)
 * and tells the registered callbacks when it starts and ends.
 */
public class FrameAnimationDrawable extends Drawable implements Animatable, Animatable2Compat {

    /** One frame: its picture on the whole canvas and how long it shows (ms). */
    public static class Frame {
        public final Bitmap bitmap;
        /**
         * 0 for a still picture; APNG frames get at least 10.
         */
        public final int delay;

        public Frame(Bitmap bitmap, int delay) {
            this.bitmap = bitmap;
            this.delay = delay;
        }
    }

    public final ArrayList<Frame> frames = new ArrayList<>();
    /**
     * Told on start and end; the list is copied before each notification so a callback may
     * unregister itself while it is being called.
     */
    public final ArrayList<Animatable2Compat.AnimationCallback> callbacks = new ArrayList<>();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Main-thread handler, so frame steps and invalidateSelf run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Canvas size of the animation from IHDR, or the still picture's size.
     */
    public int width, height;
    public int loopLimit = 0;
    /**
     * Index into frames of the picture that draw shows.
     */
    public int currentFrame = 0;
    /**
     * Full passes completed since start.
     */
    public int loopsDone = 0;
    public boolean running = false;

    public final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // A step posted before stop does nothing.
            if (!running) return;
            currentFrame++;
            // Wrapping past the last frame ends a loop. Example: with 3 frames and loopLimit 2,
            // the step after the last frame of the second pass makes loopsDone 2, so the last
            // frame stays shown and finish runs.
            if (currentFrame >= frames.size()) {
                loopsDone++;
                if (loopLimit > 0 && loopsDone >= loopLimit) {
                    currentFrame = frames.size() - 1;
                    finish();
                    return;
                }
                currentFrame = 0;
            }
            invalidateSelf();
            // Waits for the delay of the frame now shown before the next step.
            handler.postDelayed(this, frames.get(currentFrame).delay);
        }
    };

    public static FrameAnimationDrawable fromFile(String path) {
        FrameAnimationDrawable drawable = new FrameAnimationDrawable();
        // A null path, or any read or decode failure including running out of memory, leaves a
        // drawable with no frames, which draws nothing.
        if (path == null) return drawable;
        try (InputStream in = new FileInputStream(new File(path))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            drawable.load(out.toByteArray());
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
        }
        return drawable;
    }

    public final void load(byte[] data) {
        if (!loadApng(data)) {
            // Not an APNG: BitmapFactory decodes it as one still frame, and undecodable data
            // leaves frames empty.
            Bitmap still = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (still != null) {
                width = still.getWidth();
                height = still.getHeight();
                frames.add(new Frame(still, 0));
            }
        }
    }

    /**
     * Big-endian 32-bit value at p, as PNG stores numbers.
     */
    static int readInt(byte[] d, int p) {
        return ((d[p] & 0xff) << 24) | ((d[p + 1] & 0xff) << 16) | ((d[p + 2] & 0xff) << 8) | (d[p + 3] & 0xff);
    }

    /**
     * Big-endian 16-bit value at p.
     */
    static int readShort(byte[] d, int p) {
        return ((d[p] & 0xff) << 8) | (d[p + 1] & 0xff);
    }

    /**
     * Writes one PNG chunk: a 4-byte length, a 4-byte type, the data and a CRC-32 over type and
     * data.
     */
    static void writeChunk(ByteArrayOutputStream out, String type, byte[] data, int offset, int length) {
        byte[] len = {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
        byte[] name = type.getBytes();
        out.write(len, 0, 4);
        out.write(name, 0, 4);
        out.write(data, offset, length);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data, offset, length);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }

    /** Frame control of an fcTL chunk. */
    static class Control {
        /**
         * Frame region size (w, h) and its offset (x, y) on the canvas, the delay in ms, and the
         * dispose and blend operations.
         */
        int w, h, x, y, delay, dispose, blend;
        /**
         * The frame's compressed image data, in file order.
         */
        ArrayList<byte[]> data = new ArrayList<>();
    }

    /**
     * Plays an APNG: each frame is rebuilt as a PNG of its own (the IHDR with the frame's size,
     * the shared chunks, its image data as IDAT) and drawn on the canvas of the animation.
     * Returns false when the data is no APNG (no acTL chunk).
     */
    public final boolean loadApng(byte[] d) {
        // Checks only the first four signature bytes; the whole 8-byte signature is copied into
        // each rebuilt frame.
        if (d.length < 8 || (d[0] & 0xff) != 0x89 || d[1] != 'P' || d[2] != 'N' || d[3] != 'G') return false;
        byte[] ihdr = null;
        ArrayList<byte[]> shared = new ArrayList<>();
        ArrayList<String> sharedTypes = new ArrayList<>();
        ArrayList<Control> controls = new ArrayList<>();
        boolean animated = false;
        Control current = null;
        int p = 8;
        // p is the start of a chunk: 4 bytes of length, 4 of type, the data, then 4 of CRC.
        while (p + 8 <= d.length) {
            int length = readInt(d, p);
            String type = new String(d, p + 4, 4);
            int start = p + 8;
            // A truncated chunk stops parsing; the chunks read before it still count.
            if (start + length > d.length) break;
            switch (type) {
                case "IHDR":
                    // Width and height are its first two 4-byte values.
                    ihdr = java.util.Arrays.copyOfRange(d, start, start + length);
                    width = readInt(d, start);
                    height = readInt(d, start + 4);
                    break;
                case "acTL":
                    animated = true;
                    break;
                case "fcTL":
                    current = new Control();
                    // fcTL data begins with a 4-byte sequence number, hence the offsets counted
                    // from start + 4.
                    current.w = readInt(d, start + 4);
                    current.h = readInt(d, start + 8);
                    current.x = readInt(d, start + 12);
                    current.y = readInt(d, start + 16);
                    int num = readShort(d, start + 20);
                    int den = readShort(d, start + 22);
                    // The delay is num/den seconds, with a den of 0 counted as 100: num 1 and den
                    // 10 give 100 ms.
                    current.delay = num * 1000 / (den == 0 ? 100 : den);
                    current.dispose = d[start + 24];
                    current.blend = d[start + 25];
                    controls.add(current);
                    break;
                case "IDAT":
                    // IDAT after an fcTL is the first frame's data. IDAT before any fcTL belongs
                    // to no frame and is skipped.
                    if (current != null) current.data.add(java.util.Arrays.copyOfRange(d, start, start + length));
                    break;
                case "fdAT":
                    // fdAT carries a 4-byte sequence number before its data; it is dropped so the
                    // rest can be written as IDAT.
                    if (current != null) current.data.add(java.util.Arrays.copyOfRange(d, start + 4, start + length));
                    break;
                case "IEND":
                    break;
                default:
                    // Other chunks between IHDR and the first fcTL, such as a palette, are copied
                    // into every rebuilt frame; later ones are dropped.
                    if (current == null && ihdr != null) {
                        shared.add(java.util.Arrays.copyOfRange(d, start, start + length));
                        sharedTypes.add(type);
                    }
                    break;
            }
            // Skips the data and the 4-byte CRC.
            p = start + length + 4;
        }
        // Without acTL this is a plain PNG, left to load's still decoding.
        if (!animated || ihdr == null || controls.isEmpty() || width <= 0 || height <= 0) return false;

        // The composed canvas carries the result of earlier frames into later ones.
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Paint source = new Paint();
        source.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        for (Control control : controls) {
            // An fcTL without image data adds no frame.
            if (control.data.isEmpty()) continue;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(d, 0, 8);
            // The shared IHDR with its width and height replaced by the frame's own, so the
            // rebuilt PNG decodes at the region's size.
            byte[] header = ihdr.clone();
            header[0] = (byte) (control.w >>> 24); header[1] = (byte) (control.w >>> 16);
            header[2] = (byte) (control.w >>> 8); header[3] = (byte) control.w;
            header[4] = (byte) (control.h >>> 24); header[5] = (byte) (control.h >>> 16);
            header[6] = (byte) (control.h >>> 8); header[7] = (byte) control.h;
            writeChunk(png, "IHDR", header, 0, header.length);
            for (int i = 0; i < shared.size(); i++) {
                writeChunk(png, sharedTypes.get(i), shared.get(i), 0, shared.get(i).length);
            }
            for (byte[] part : control.data) {
                writeChunk(png, "IDAT", part, 0, part.length);
            }
            writeChunk(png, "IEND", new byte[0], 0, 0);
            byte[] bytes = png.toByteArray();
            Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // A frame that fails to decode is skipped; later frames still compose on the canvas.
            if (frame == null) continue;

            // Dispose op 2 restores the canvas as it was before this frame, so the canvas is saved
            // first.
            Bitmap previous = control.dispose == 2 ? canvasBitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
            // Blend op 0 (SRC) replaces the region's pixels, transparency included; otherwise a
            // null paint draws source-over.
            canvas.drawBitmap(frame, control.x, control.y, control.blend == 0 ? source : null);
            // The stored frame is a snapshot taken before disposal, so it shows this frame; delays
            // below 10 ms become 10.
            frames.add(new Frame(canvasBitmap.copy(Bitmap.Config.ARGB_8888, false), Math.max(control.delay, 10)));
            // Dispose op 1 clears the frame's region to transparent for the next frame; op 0
            // leaves the canvas as drawn.
            if (control.dispose == 1) {
                canvas.drawRect(control.x, control.y, control.x + control.w, control.y + control.h, clear);
            } else if (previous != null) {
                canvas.drawBitmap(previous, 0, 0, source);
            }
        }
        return !frames.isEmpty();
    }

    // --- the names the screens use

    public int getFrameCount() {
        return frames.size();
    }

    /** One loop in ms (0 for a still picture). */
    public int getLoopDuration() {
        // A still picture has no loop.
        if (frames.size() < 2) return 0;
        int total = 0;
        for (Frame frame : frames) total += frame.delay;
        return total;
    }

    public void setLoopLimit(int loops) {
        this.loopLimit = loops;
    }

    /** From the first frame again. */
    public void reset() {
        // stop ends a running play and calls onAnimationEnd before the restart calls
        // onAnimationStart.
        stop();
        currentFrame = 0;
        loopsDone = 0;
        invalidateSelf();
        start();
    }

    @Override
    public void start() {
        // An empty drawable or a single still frame never runs, so callbacks are not called for
        // it; a second start while running is ignored.
        if (running || frames.size() < 2) return;
        running = true;
        loopsDone = 0;
        currentFrame = 0;
        for (Animatable2Compat.AnimationCallback callback : new ArrayList<>(callbacks)) callback.onAnimationStart(this);
        invalidateSelf();
        // The first step comes after the first frame's delay.
        handler.postDelayed(nextFrame, frames.get(0).delay);
    }

    @Override
    public void stop() {
        if (!running) return;
        // Drops the pending step so no further frame change follows.
        handler.removeCallbacks(nextFrame);
        finish();
    }

    /**
     * Ends playback on the frame shown: the last frame after the loop limit, the current frame
     * after stop.
     */
    public final void finish() {
        running = false;
        invalidateSelf();
        for (Animatable2Compat.AnimationCallback callback : new ArrayList<>(callbacks)) callback.onAnimationEnd(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void registerAnimationCallback(@NonNull Animatable2Compat.AnimationCallback callback) {
        // A callback registered twice is kept once.
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    @Override
    public boolean unregisterAnimationCallback(@NonNull Animatable2Compat.AnimationCallback callback) {
        return callbacks.remove(callback);
    }

    @Override
    public void clearAnimationCallbacks() {
        callbacks.clear();
    }

    // --- drawing

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (frames.isEmpty()) return;
        // Clamped so that an index past the end still draws the last frame.
        Bitmap bitmap = frames.get(Math.min(currentFrame, frames.size() - 1)).bitmap;
        Rect bounds = getBounds();
        // Scales the frame into the bounds; with no bounds set it draws at its own size at the
        // origin.
        canvas.drawBitmap(bitmap, null, bounds.isEmpty() ? new Rect(0, 0, width, height) : bounds, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells the view there is no intrinsic size while frames is empty.
        return frames.isEmpty() ? -1 : width;
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.isEmpty() ? -1 : height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Frames may hold transparency.
        return PixelFormat.TRANSLUCENT;
    }
}
