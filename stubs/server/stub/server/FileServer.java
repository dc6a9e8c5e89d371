/*
 * Part of the stand-in for the app's servers (see StubServer): the file server on port 6002,
 * images/small|big/<kind>/<name> and voices/<kind>/<name>. Uploaded files are served under the name the store
 * records (any kind, small and big alike); seeded image names are served as plain solid PNGs made here.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class FileServer implements StubServer.Handler {

	private final Store store;

	public FileServer(Store store) {
		this.store = store;
	}

	public void handle(StubServer.Call call) throws IOException {
		String[] parts = call.path.split("/");
		String name = parts[parts.length - 1];
		boolean known = call.path.startsWith("/images/") || call.path.startsWith("/voices/");
		byte[] data = known ? store.files.get(name) : null;
		if (data != null) {
			call.send(200, store.fileTypes.get(name), data);
		} else if (known && call.path.startsWith("/images/") && store.images.contains(name)) {
			call.send(200, "image/png", png(name.hashCode()));
		} else {
			call.send(404, "text/plain", ("no file " + call.path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A 96x96 PNG of one colour taken from seed. */
	public static byte[] png(int seed) throws IOException {
		int size = 96;
		int rgb = 0x404040 | (seed & 0xbfbfbf);
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0, i = 0; y < size; y++) {
			raw[i++] = 0;
			for (int x = 0; x < size; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(o, "IHDR", ihdr.toByteArray());
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt((int) crc.getValue());
	}
}
