import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Small helpers: random numbers, angles, rectangles ({x1, y1, x2, y2}), array splicing and the
 * saved game record.
 */
public final class Util {

	private static final Random generator = new Random();

	/**
	 * Returns a whole number from 0 to n inclusive, or 0 when n is 0 or less.
	 */
	public static int random(int n) {
		return n <= 0 ? 0 : generator.nextInt(n + 1);
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	/**
	 * Brings an angle in degrees into 0 to 359. -60 gives 300.
	 */
	public static int normalizeAngle(int angle) {
		return (angle % 360 + 360) % 360;
	}

	/**
	 * Sine of an angle in degrees, times 10000. Y grows downward, so 90 falls.
	 */
	public static int sin(int angle) {
		return (int)Math.floor(Math.sin(Math.toRadians(angle)) * 10000 + 0.5);
	}

	/**
	 * Cosine of an angle in degrees, times 10000.
	 */
	public static int cos(int angle) {
		return (int)Math.floor(Math.cos(Math.toRadians(angle)) * 10000 + 0.5);
	}

	public static boolean intersects(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	public static int[] intersection(int[] a, int[] b) {
		return new int[]{max(a[0], b[0]), max(a[1], b[1]), Math.min(a[2], b[2]), Math.min(a[3], b[3])};
	}

	/**
	 * Returns a new array in which removeCount entries from at are replaced by insert.
	 */
	public static short[] spliceShorts(short[] array, short[] insert, int at, int removeCount) {
		return (short[])splice(array, array.length, insert, insert.length, at, removeCount, new short[array.length - removeCount + insert.length]);
	}

	public static int[] spliceInts(int[] array, int[] insert, int at, int removeCount) {
		return (int[])splice(array, array.length, insert, insert.length, at, removeCount, new int[array.length - removeCount + insert.length]);
	}

	private static Object splice(Object array, int length, Object insert, int insertLength, int at, int removeCount, Object result) {
		System.arraycopy(array, 0, result, 0, at);
		System.arraycopy(insert, 0, result, at, insertLength);
		System.arraycopy(array, at + removeCount, result, at + insertLength, length - at - removeCount);
		return result;
	}

	/**
	 * Returns where a new type-0 entry of stride values goes: just after the first entry (the
	 * player), or 0 in an empty array.
	 */
	public static int insertIndex(int length, int stride) {
		return length == 0 ? 0 : stride;
	}

	public static boolean recordExists(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) return true;
		}
		return false;
	}

	/**
	 * Stores the stream's bytes as record 1 of the named store, created or replaced.
	 */
	public static void saveRecord(ByteArrayOutputStream bos, String name) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		byte[] data = bos.toByteArray();
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}
}
