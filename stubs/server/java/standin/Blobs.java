/*
 * Stand-in for the publisher's app server (not the real service): serves the app's configuration, issue
 * listing, downloads, ... from the data folder. This file: the binary formats it produces (PDF, PNG, ZIP).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds minimal, deterministic PDF pages, solid-colour PNG images and ZIP archives. */
public final class Blobs {
    /** Fixed modification time of every ZIP entry, so that archives are byte-for-byte reproducible. */
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2020, 1, 1, 0, 0, 0);

    private Blobs() {
    }

    /**
     * A one-page PDF 1.4 file with MediaBox [0 0 width height] showing the page label and the given lines
     * (article titles) in Helvetica.
     */
    public static byte[] pdf(int width, int height, String label, List<String> titles) {
        StringBuilder content = new StringBuilder();
        content.append("BT\n/F1 12 Tf\n40 ").append(height - 40).append(" Td\n(")
                .append(pdfText("Seite " + label)).append(") Tj\nET\n");
        int y = height - 80;
        for (String t : titles) {
            content.append("BT\n/F1 18 Tf\n40 ").append(y).append(" Td\n(").append(pdfText(t)).append(") Tj\nET\n");
            y -= 30;
        }
        byte[] stream = winAnsi(content.toString());

        List<byte[]> objects = new ArrayList<>();
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"));
        objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                + " /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.writeBytes(ascii("<< /Length " + stream.length + " >>\nstream\n"));
        s.writeBytes(stream);
        s.writeBytes(ascii("endstream"));
        objects.add(s.toByteArray());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii("%PDF-1.4\n"));
        out.writeBytes(new byte[] {'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
        int[] offsets = new int[objects.size()];
        for (int n = 0; n < objects.size(); n++) {
            offsets[n] = out.size();
            out.writeBytes(ascii((n + 1) + " 0 obj\n"));
            out.writeBytes(objects.get(n));
            out.writeBytes(ascii("\nendobj\n"));
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder();
        x.append("xref\n0 ").append(objects.size() + 1).append('\n');
        x.append("0000000000 65535 f \n");
        for (int off : offsets) {
            x.append(String.format("%010d 00000 n \n", off));
        }
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\n");
        x.append("startxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(ascii(x.toString()));
        return out.toByteArray();
    }

    /** A width x height PNG (8-bit RGB) filled with one colour given as 0xRRGGBB. */
    public static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + 3 * width)];
        int p = 0;
        for (int yy = 0; yy < height; yy++) {
            raw[p++] = 0; // filter: none
            for (int xx = 0; xx < width; xx++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        ihdr[8] = 8;  // bit depth
        ihdr[9] = 2;  // colour type: truecolour
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A ZIP archive of the given entries (name to bytes, in order) with fixed entry times. */
    public static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            zip.setLevel(Deflater.DEFAULT_COMPRESSION);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTimeLocal(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Convenience: an ordered map for {@link #zip(Map)}. */
    public static Map<String, byte[]> entries() {
        return new LinkedHashMap<>();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.writeBytes(len);
        byte[] t = ascii(type);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.writeBytes(c);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** Encodes text for a WinAnsi-encoded font: Latin-1 plus a few typographic characters, else '?'. */
    private static byte[] winAnsi(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '\u20AC': out.write(0x80); break;
                case '\u201E': out.write(0x84); break;
                case '\u2026': out.write(0x85); break;
                case '\u201C': out.write(0x93); break;
                case '\u201D': out.write(0x94); break;
                case '\u2013': out.write(0x96); break;
                case '\u2014': out.write(0x97); break;
                default: out.write(c < 0x100 && (c < 0x80 || c >= 0xA0) ? c : '?');
            }
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
