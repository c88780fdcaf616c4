import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs src/main/res and the manifest with Debian's aapt into target/resources.ap_, keeping the
 * ids that R.java pins. aapt always puts attr at type 1, so it is given every type one id higher
 * and the ids are lowered back in what it wrote; the empty attr type takes the last id.
 */
public class ResApk {
    public static void main(String[] args) throws Exception {
        Path res = Path.of("src/main/res"), shifted = Path.of("target/res-shifted");
        try (var walk = Files.walk(res)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path q = shifted.resolve(res.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path pub = shifted.resolve("values/public.xml");
        Files.writeString(pub, Pattern.compile("0x7f(\\p{XDigit}{2})").matcher(Files.readString(pub))
            .replaceAll(m -> String.format("0x7f%02x", Integer.parseInt(m.group(1), 16) + 1)));
        Path raw = Path.of("target/aapt.ap_");
        int rc = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
            "-S", shifted.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", raw.toString()).inheritIO().start().waitFor();
        if (rc != 0) System.exit(rc);
        try (var in = new ZipFile(raw.toFile());
             var out = new ZipOutputStream(new FileOutputStream("target/resources.ap_"))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] b = in.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) arsc(b);
                else if (e.getName().endsWith(".xml")) xml(b);
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
            }
        }
    }

    private static void arsc(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        for (int pkg = bb.getShort(2); pkg < b.length; pkg += bb.getInt(pkg + 4)) {
            if (bb.getShort(pkg) != 0x200) continue;
            int pool = pkg + bb.getInt(pkg + 268), n = bb.getInt(pool + 8), offsets = pool + bb.getShort(pool + 2);
            int attr = bb.getInt(offsets);
            for (int i = 0; i < n - 1; i++) bb.putInt(offsets + 4 * i, bb.getInt(offsets + 4 * i + 4));
            bb.putInt(offsets + 4 * (n - 1), attr);
            for (int c = pkg + bb.getShort(pkg + 2); c < pkg + bb.getInt(pkg + 4); c += bb.getInt(c + 4)) {
                if (bb.getShort(c) == 0x201 || bb.getShort(c) == 0x202) b[c + 8] = (byte) lowered(b[c + 8], n);
                if (bb.getShort(c) == 0x201) entries(bb, c, n);
            }
        }
    }

    /** Lowers the references in a type chunk's entries: plain values, and a bag's parent, names and values. */
    private static void entries(ByteBuffer bb, int c, int n) {
        for (int i = 0, start = c + bb.getInt(c + 16); i < bb.getInt(c + 12); i++) {
            int off = bb.getInt(c + bb.getShort(c + 2) + 4 * i);
            if (off == -1) continue;
            int e = start + off, items = e + bb.getShort(e);
            if ((bb.getShort(e + 2) & 1) == 0) {
                value(bb, items, n);
                continue;
            }
            lower(bb, e + 8, n);
            for (int m = 0; m < bb.getInt(e + 12); m++) {
                lower(bb, items + 12 * m, n);
                value(bb, items + 12 * m + 4, n);
            }
        }
    }

    private static void value(ByteBuffer bb, int v, int n) {
        if (bb.get(v + 3) == 1) lower(bb, v + 4, n);
    }

    /** Lowers an id of this package as its type chunk was lowered. */
    private static void lower(ByteBuffer bb, int at, int n) {
        int id = bb.getInt(at), type = id >>> 16 & 0xff;
        if (id >>> 24 == 0x7f) bb.putInt(at, id & 0xff00ffff | lowered(type, n) << 16);
    }

    /** A type id as aapt gave it, back to the one R.java pins: attr, at 1, takes the last id. */
    private static int lowered(int type, int n) {
        return type == 1 ? n : type - 1;
    }

    /** Lowers the type of every reference value (size 8, type TYPE_REFERENCE) into this package. */
    private static void xml(byte[] b) {
        for (int i = 0; i + 8 <= b.length; i++) {
            if (b[i] == 8 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1 && b[i + 7] == 0x7f) b[i + 6]--;
        }
    }
}
