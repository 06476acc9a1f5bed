/*
 * Reads a list file and writes placeholder media under an output folder. main reads args[0] line
 * by line, and each line that is neither blank nor a comment names a subfolder of args[1],
 * followed by file names. A name of the form prefixN-M.ext expands to one file per number from N
 * to M. make chooses the content from the name: a name ending in .mp3 gets the bytes from tone,
 * and any other name gets a 64×64 one-colour picture. The hash of the file name sets both the
 * pitch and the hue, so the same name always gives the same pitch or colour.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Build tool: makes the placeholder media that media.txt lists (a short tone per sound, a solid picture per image).
 * Run by the build as a single-file program: java MakeMedia.java media.txt target/media
 */
public class MakeMedia {

    /**
     * Sample rate in hertz. tone writes it as both the sample rate and the byte rate, which match
     * because each sample is one byte in one channel.
     */
    static final int RATE = 8000;

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(new File(args[0]).toPath());
        File out = new File(args[1]);
        // Group 1 is a lazy prefix, groups 2 and 3 are the first and last number, and group 4 is
        // the extension. For example, "a9-11.png" gives a9.png, a10.png and a11.png; "a08-10.png"
        // gives a8.png rather than a08.png, because numbers are not padded.
        Pattern range = Pattern.compile("(.*?)(\\d+)-(\\d+)(\\.\\w+)");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The first token is the subfolder, so a line holding only a folder name just creates
            // that folder.
            String[] parts = line.split("\\s+");
            File folder = new File(out, parts[0]);
            // The folder is created before any file is made in it, so each write has a parent
            // directory.
            folder.mkdirs();
            for (int i = 1; i < parts.length; i++) {
                Matcher m = range.matcher(parts[i]);
                if (m.matches()) {
                    // If the first number is larger than the second, the loop does not run and no
                    // file is made.
                    for (int n = Integer.parseInt(m.group(2)); n <= Integer.parseInt(m.group(3)); n++)
                        make(new File(folder, m.group(1) + n + m.group(4)));
                } else {
                    make(new File(folder, parts[i]));
                }
            }
        }
    }

    static void make(File file) throws IOException {
        String name = file.getName();
        // Masking the sign bit keeps the seed non-negative even for Integer.MIN_VALUE, so the
        // remainders below stay in 0..659 and 0..359.
        int seed = name.hashCode() & 0x7fffffff;
        if (name.endsWith(".mp3")) {
            // Pitch falls between 220 and 879 Hz.
            Files.write(file.toPath(), tone(220 + seed % 660));
        } else {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            // The hue is (seed % 360) degrees expressed as a 0..1 fraction; saturation and
            // brightness are fixed.
            Color color = Color.getHSBColor((seed % 360) / 360f, 0.6f, 0.85f);
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    image.setRGB(x, y, color.getRGB());
            // Names ending in .jpg are encoded as JPEG. Every other name that is not .mp3 is
            // written as PNG, whatever its extension.
            ImageIO.write(image, name.endsWith(".jpg") ? "jpg" : "png", file);
        }
    }

    /** 0.3 s of a sine tone, 8 kHz, 8-bit mono, as a WAV file. */
    static byte[] tone(int hertz) {
        // 8000 × 3 / 10 = 2400 samples, one byte each.
        int samples = RATE * 3 / 10;
        // 44 header bytes plus one byte per sample. WAV fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus the
        // samples.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, sample rate, byte rate, block
        // align 1 and 8 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(samples);
        // 8-bit WAV samples are unsigned with silence at 128, so an amplitude of 100 keeps every
        // byte between 28 and 228.
        for (int i = 0; i < samples; i++)
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / RATE)));
        return b.array();
    }
}
