// Stand-in for the intercom device: one unanswered call the device keeps, with the snapshot it took.
package standin.device;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * A call to a channel that nobody answered, as sent in {@code missed_calls}: the time in epoch
 * seconds, the caller's name, the call type and, when the device took one, a snapshot image
 * (PNG bytes, sent base64 encoded without line breaks).
 */
public final class MissedCall {

    private final long ts;
    private final String caller;
    private final String callType;
    private final byte[] image;

    /**
     * @param callType e.g. "calling_station" (a door panel with a camera) or "intercom"
     * @param image the snapshot's PNG or JPEG bytes, or null when the device took none
     */
    public MissedCall(long ts, String caller, String callType, byte[] image) {
        this.ts = ts;
        this.caller = caller;
        this.callType = callType;
        this.image = image;
    }

    public long getTs() {
        return ts;
    }

    public String getCaller() {
        return caller;
    }

    public String getCallType() {
        return callType;
    }

    /** The snapshot, or null. */
    public byte[] getImage() {
        return image;
    }

    /** The snapshot as the protocol carries it (base64, no line breaks), or null. */
    public String getImageBase64() {
        return image == null ? null : Base64.getEncoder().encodeToString(image);
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("ts", ts);
        json.addProperty("call_type", callType);
        json.addProperty("caller", caller);
        if (image == null) {
            json.addProperty("skip_snapshot", 1);
        }
        return json;
    }

    /**
     * A small camera picture (16x12 RGB PNG) whose colours follow seed, so two snapshots taken at
     * different times differ.
     */
    public static byte[] snapshot(long seed) {
        int width = 16;
        int height = 12;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            pixels.write(0);
            for (int x = 0; x < width; x++) {
                pixels.write((int) (seed * 37 + x * 15));
                pixels.write(y * 20);
                pixels.write((int) (seed >>> 3) + x * y);
            }
        }
        try {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
                deflater.write(pixels.toByteArray());
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.write(new byte[] {8, 2, 0, 0, 0});

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", compressed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
